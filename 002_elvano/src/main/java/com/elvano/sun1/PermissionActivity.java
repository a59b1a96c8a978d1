/*
 * Full-screen landscape screen kept over MainActivity until every permission in PermissionUtils'
 * list is granted. Tapping the image closes the screen once all are granted, or asks for the
 * missing ones with request code 1. onResume closes it as soon as a check passes, which covers
 * grants made in system settings. Each closing path first clears MainActivity.permissionIntent and
 * removes this activity from AcManager, so MainActivity can open a new screen later. A denial
 * shows a dialog that cannot be dismissed, which either asks again, opens the app's settings page,
 * or exits through AcManager.
 */
package com.elvano.sun1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.facebook.R;

public class PermissionActivity extends Activity {
	protected Activity mRoot = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("PermissionActivity", "PermissionActivity onCreate");
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must come before setContentView, which follows; after content is added the window
		// feature can no longer be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.permission_activity); 
		mRoot = this;
		
		ImageView img =findViewById(R.id.imageView);
		Activity activity = this;
		class btn_listener implements View.OnClickListener{
				
			@Override
			public void onClick(View v) {
				if (PermissionUtils.checkPermission(activity, 1))
				{
					MainActivity.permissionIntent = null;
					AcManager.getInstance().removeActivity(mRoot);
					finish();
				}
				else
					PermissionUtils.requirePermission(activity, 1);
			}
		};	
		img.setOnClickListener(new btn_listener());
		AcManager.getInstance().addActivity(this);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (PermissionUtils.checkPermission(mRoot, 1))
		{
			MainActivity.permissionIntent = null;
			AcManager.getInstance().removeActivity(mRoot);
			finish(); 
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d("PermissionActivity", "onRequestPermissionsResult");
		switch (requestCode) {
		// When the request is interrupted, the permissions array arrives empty, the loop does
		// nothing, and the screen stays open.
		case 1:
			// The first denial opens the dialog and ends the loop. The screen closes only when every
			// entry, the last included, is granted.
			for(int i=0; i< permissions.length; i++){
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					if(i == permissions.length - 1){
						MainActivity.permissionIntent = null;
						AcManager.getInstance().removeActivity(mRoot);
						this.finish();
					}
				} else {
					ShowPermissionConfirm(); // notice user permission not bee granted
					break;
				}
				
			}
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;

		default:
			break;
		}
	}
	
	public void ShowPermissionConfirm(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(mRoot);
		dialog.setTitle("tip");
		dialog.setMessage("The game execution needs to get the necessary permissions to continue,please regain permission.");
		dialog.setCancelable(false);
		dialog.setPositiveButton("GO SETTINGS", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// While every missing permission can still be prompted for, the system dialog is
				// shown again; otherwise only the settings page can grant it, and onResume closes
				// this screen on return once all are granted.
				if (!PermissionUtils.checkIsPermissionBlocked(mRoot)){
					PermissionUtils.requirePermission(mRoot, 1);
					
				}else{
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", mRoot.getPackageName(), null);
                    intent.setData(uri);
                    mRoot.startActivityForResult(intent,2);  
				}
				
			}
		}).setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            	// Cleared before exiting so that MainActivity.permissionIntent does not keep a
            	// stale screen reference.
            	MainActivity.permissionIntent = null;
            	AcManager.getInstance().doExit();  
            }
        });
        dialog.show();
	}
}
