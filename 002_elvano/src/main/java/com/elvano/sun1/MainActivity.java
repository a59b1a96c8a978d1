/*
 * Hosts the Unity player as a landscape activity, keeps a permission screen in front of it while
 * permissions are missing, and offers device helpers that return values or send messages to Unity.
 * onCreate registers the activity with AcManager, starts PermissionActivity when a check fails,
 * then runs init to set up the SDKs and crash reporting. onResume repeats the check. The static
 * permissionIntent is shared with PermissionActivity: it is set here when the screen is started
 * and cleared there when it closes, so only one screen is started at a time. Results go back to
 * Unity as return values, such as JSON strings and byte counts, or through
 * UnityPlayer.UnitySendMessage calls on named game objects.
 */
package com.elvano.sun1;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import com.mellerel.framework.MelleRelPublicVariables;
import com.tencent.bugly.agent.GameAgent;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.elvano.android.framework.json.JSONException;
import com.elvano.android.framework.json.JSONObject;
import com.elvano.android.framework.util.LogUtils;
import com.elvano.unity3d.YzForUnity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends UnityPlayerActivity{
	/**
	 * Set to this in onCreate and used as the Context when building the permission screen intent.
	 */
	protected Context mRoot = null;
	static Activity CurActivity;
	/**
	 * Non-null from the moment a permission screen is started until PermissionActivity clears it
	 * on closing or exiting, which lets a later failed check start the screen again.
	 */
	static Intent permissionIntent = null;
	public boolean checkPermission() {
		return PermissionUtils.checkPermission(this, 1);
	}
	/**
	 * Code 1 is the only request code PermissionActivity acts on in onRequestPermissionsResult.
	 */
	public void requirePermission() {
		PermissionUtils.requirePermission(this, 1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);
		mRoot = this;
		// When a permission is missing, the screen is started on top, but init still runs right
		// after, so the SDKs start before the user answers.
		boolean bpermission = PermissionUtils.checkPermission(this, 1);
		Log.e("MainActivity", "onCreate " + Build.VERSION.SDK_INT + " " + bpermission);
		AcManager.getInstance().addActivity(this);
		if (bpermission == false)
		{
			showPermissionActivity();
		}
		init();
	}

	protected void showPermissionActivity() {
		// startActivity returns at once and this activity keeps running underneath; the null check
		// stops onCreate followed by onResume from starting a second copy while the first is still
		// open.
		if (permissionIntent == null)
		{
			permissionIntent = new Intent(mRoot, PermissionActivity.class);
			startActivity(permissionIntent);
			Log.d("MainActivity", "showPermissionActivity");
		}
	}

	/**
	 * Sets up YzForUnity and its ads with the China URL type, turns on SDK and Bugly logging, and
	 * starts crash reporting with the application context.
	 */
	protected void init(){
		super.onStop();
		Log.e("mellerel", "unity init");
		YzForUnity.init(this, MelleRelPublicVariables.SP_URL_TYPE_CHINA);
		YzForUnity.initAd(this, MelleRelPublicVariables.SP_URL_TYPE_CHINA);
		YzForUnity.isOpenLog(true);
		GameAgent.setLogEnable(true);
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
		LogUtils.allowE = true;
	}

	/**
	 * Each lifecycle override from here down calls the superclass first and then the matching
	 * YzForUnity hook.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.e("mellerel", "unity onStop");
		YzForUnity.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.e("mellerel", "unity onStart");
		YzForUnity.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		YzForUnity.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		YzForUnity.onResume();
		// Runs on every resume, so a permission revoked in system settings while the game was in
		// the background brings the screen back when the game returns.
		if (PermissionUtils.checkPermission(this, 1) == false)
		{
			showPermissionActivity();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		YzForUnity.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e("mellerel", "unity onPause");
		YzForUnity.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		YzForUnity.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		YzForUnity.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		YzForUnity.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		YzForUnity.onActivityResult(requestCode, resultCode, data);
	}
	

	/**支持物理按键的方法OnBackPress*/
	@Override
	public void onBackPressed() {
		Log.e("mellerel", "pressed exit");
		super.onBackPressed();
	}
	
	public boolean checkLocal(String userId)
	{		
		return true;
	}
	public String getLocalRoles(String userId)
	{
		return "";
	}
	public void getRemoteRoles(String gameId,String userId)
	{
		
	}
	public void getAllRoles(String gameId,String userId,String opId)
	{
		
	}
	public void enterGame(String gameId,String userId,String serverId,String roleId,String roleName,String Grade,String opId,String extend,String vipLevel)
	{
		
	}
	public void createRole(String gameId,String userId,String serverId,String roleId,String roleName,String Grade,String opId,String extend,String ctime,String vipLevel)
	{
		
	}
	public void updateRole(String gameId,String userId,String serverId,String roleId,String roleName,String Grade,String opId,String extend,String vipLevel)
	{
		
	}
	public void deleteRole(String gameId,String userId,String serverId,String roleId)
	{
		Log.e("roleSDK", "deleteRole begin");
	}
	/**
	 * finish only schedules teardown, and System.exit(0) then ends the process at once, so
	 * onDestroy and its YzForUnity hook may not run.
	 */
	public void QuitGame(){
		Log.i("Unity", "QuitGame");
		finish();
		System.exit(0);
	}
    
	public void InitUPush(String oldsdkID)
	{
		
	}

    /**获取外置sd卡的总容量大小 */
     
    public  long getSDTotalSize() { 
        File path = Environment.getExternalStorageDirectory(); 
        StatFs stat = new StatFs(path.getPath()); 
        long blockSize = stat.getBlockSize(); 
        long totalBlocks = stat.getBlockCount(); 
        // Bytes are block size times block count; for example, 4096-byte blocks times 1,000,000
        // blocks gives 4,096,000,000 bytes. Holding both values in longs keeps the product out of
        // int overflow.
        return blockSize*totalBlocks; 
    }
     
     /** 获取外置sd卡剩余可用容量 */
     
     public  long getSDAvailableSize() { 
         File path = Environment.getExternalStorageDirectory(); 
         StatFs stat = new StatFs(path.getPath()); 
         long blockSize = stat.getBlockSize(); 
         // Available blocks leave out those reserved for the system, so this can be lower than the
         // free-block count.
         long availableBlocks = stat.getAvailableBlocks(); 
         return blockSize*availableBlocks; 
     }
  
     /** 获取系统总容量 */
     
     public  long getSysTotalSize(){ 
         // Same calculation as the external-storage pair, but on the system partition from
         // getRootDirectory.
         File path = Environment.getRootDirectory(); 
         StatFs stat = new StatFs(path.getPath()); 
         long blockSize = stat.getBlockSize(); 
         long totalBlocks = stat.getBlockCount(); 
         return blockSize*totalBlocks; 
     }
     
     /** 获取系统剩余可用容量 */
     
    public  long getSysAvailableSize(){ 
        File path = Environment.getRootDirectory(); 
        StatFs stat = new StatFs(path.getPath()); 
        long blockSize = stat.getBlockSize(); 
        long availableBlocks = stat.getAvailableBlocks(); 
        return blockSize*availableBlocks; 
    } 
    
    public byte[] getFromAssets(String fileName){
        try {
                InputStream in=getAssets().open(fileName);
                int length=in.available();
                byte[] buffer=new byte[length];
                in.read(buffer);
                in.close();
                return buffer;
        }catch (Exception e){
                e.printStackTrace();
        }
        // Reached only when opening or reading the asset threw, for example when the name is
        // missing; callers get null, not an empty array.
        return null;
   }
    
  //设置屏幕亮度
    public void SetBrightness(float val){
    	WindowManager.LayoutParams lp = getWindow().getAttributes();
    	// screenBrightness is a per-window override from 0 to 1, and a negative value hands
    	// control back to the system setting. The attributes must be set back on the window before
    	// the change applies.
    	lp.screenBrightness = Float.valueOf(val); 
    	getWindow().setAttributes(lp);
    }
    
    //获取屏幕亮度
    public float GetBrightness(){
    	WindowManager.LayoutParams lp = getWindow().getAttributes();
    	// Reads this window's override, not the system brightness; it stays at the negative
    	// default until SetBrightness stores a value.
    	float nowBrightnessValue = lp.screenBrightness;
    	return nowBrightnessValue;
    }
    
    // 返回屏幕可见区域的宽高和起始坐标（x:left, y:top）
    public String getWindowVisibleDisplayFrame() {
    	Rect r = new Rect();
    	// The frame leaves out areas covered by system bars or the soft keyboard; for example, a
    	// 1920x1080 screen with a 400-pixel keyboard at the bottom gives x 0, y 0, width 1920,
    	// height 680.
    	getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
    	JSONObject jsonObj = new JSONObject();
    	try {
			jsonObj.put("x", r.left);
			jsonObj.put("y", r.top);
			jsonObj.put("width", r.width());
			jsonObj.put("height", r.height());
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return jsonObj.toString();
    }
    
    //通知电量充电状态
    public void registerBatteryReceiver(){
    	// A single receiver handles both actions. It is registered on the application context, so
    	// it keeps delivering after this activity is gone.
    	BroadcastReceiver batteryReceive = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			 if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
    				 UnityPlayer.UnitySendMessage("UGameManager", "DevicePowerConnect", "sucess");
    			 }
    			 else if(Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
    				 UnityPlayer.UnitySendMessage("UGameManager", "DevicePowerConnect", "failure");
    			 }
    			}
    		};
    	
    	getApplicationContext().registerReceiver(batteryReceive, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
    	getApplicationContext().registerReceiver(batteryReceive, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
    	
    }
    //获取电量的充电状态BatteryManager.EXTRA_STATUS；
    public int getBatteryState(){
    	IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);    
    	// A null receiver registers nothing and just returns the last sticky
    	// ACTION_BATTERY_CHANGED broadcast, so this is a one-time read; a missing status extra
    	// yields 0.
    	Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);
    	int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);    	
    	
    	return status;
    }
    //获取电量的当前电量值BatteryManager.EXTRA_LEVEL
    public int getBatteryLevel(){
    	IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);    
    	Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);
    	// The level is raw and must be read against getBatteryTotalLevel: level 45 of scale 100 is
    	// 45 percent, and level 90 of scale 200 is also 45 percent.
    	int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);    	
    	return level;
    }          
    //获取电量的总电量值BatteryManager.EXTRA_SCALE;
    public int getBatteryTotalLevel(){
    	IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);    
    	Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);
    	// Defaults to 100 when the extra is missing, so level divided by this still reads as a
    	// percentage.
    	int totallevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE,100);    	
    	
    	return totallevel;
    }
    
    //保存截屏
    public void ShowImageInAlbum(String path){
    	Log.i("ShowImageInAlbum  111 ","ShowImageInAlbum" );
    	Log.i("ShowImageInAlbum  222",path);
    	//定义目录 保存到的目录
    	File appDir = new File(Environment.getExternalStorageDirectory(), "sun");
    	// Copies go into a sun folder at the top of external storage, created on first use; each
    	// file is named after the current time in milliseconds with a .png suffix.
    	if (!appDir.exists()){
    		appDir.mkdir();
    	}
    	//定义文件名
    	String  fileName = System.currentTimeMillis() + ".png";
    	//将源文件路径保存到srcfile
    	File srcfile = new File(path);
       //将要保存到文件路径保存到dstfile
    	File dstfile = new File(appDir, fileName);
       //将文件复制到图库文件夹 
    	
    	copyFile(srcfile,dstfile);
    	
    	 // Runs after copyFile. When the copy did not produce dstfile, insertImage throws
    	 // FileNotFoundException and Unity gets the failure callback; otherwise insertImage
    	 // decodes dstfile into a new MediaStore image titled fileName and Unity gets the success
    	 // callback.
    	 try {
 			 MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), dstfile.getAbsolutePath(), fileName, null);
 			 getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
 		   	 UnityPlayer.UnitySendMessage("PhotoProcess", "SaveImageToPhotosAlbumCallBackSucess", "sucess");
 		   	
 		   } catch (FileNotFoundException e) {
 		        e.printStackTrace();
 		     	UnityPlayer.UnitySendMessage("PhotoProcess", "SaveImageToPhotosAlbumCallBackFailure", "failure");
 		       
 		   } 
        
        final String photoPath = path;
    final File file = new File ( photoPath );
    // A second scan request for the source path is posted to the UI thread through
    // UnityPlayer.currentActivity, and only while that file still exists.
    if (file.exists()) {
        UnityPlayer.currentActivity.runOnUiThread ( new Runnable() {
            @Override
            public void run() {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File f = new File(photoPath);
                Uri contentUri = Uri.fromFile(f);
                mediaScanIntent.setData(contentUri);
                UnityPlayer.currentActivity.sendBroadcast(mediaScanIntent);
            }
        } );
    }
    }
    
    //复制文件
    public static void copyFile(File srcFile, File dstFile) {    
    	
    	// When the source is missing, a directory or unreadable, nothing is copied and the caller
    	// gets no signal beyond dstFile being absent.
    	if (srcFile.exists() && srcFile.isFile() && srcFile.canRead()){
    		if (!dstFile.exists()){
    			dstFile.delete();
    		}
    		Log.i("ShowImageInAlbum  333 ","copyFile" );
    		try (FileInputStream fIS = new FileInputStream(srcFile);
    			FileOutputStream fOS = new FileOutputStream(dstFile)) {
    			// Copies in 1 KB chunks until read returns -1 at end of file; for example, a
    			// 2,500-byte file goes across as 1024, 1024 and 452 bytes.
    			byte[] bt = new byte[1024];
    			while(true){
    				int c = fIS.read(bt); 
    				if (c <= 0){
    					break;
    				}
    				fOS.write(bt, 0, c);
    			}
    		}catch(FileNotFoundException e) {
    			// Thrown when either file cannot be opened, for example when the destination
    			// folder does not exist.
    			e.printStackTrace();
    		}catch(IOException e) { 
    			e.printStackTrace(); 
    			// No partial copy is left, so the caller's insertImage fails and Unity gets the failure.
    			dstFile.delete();
    		}
    	}      
    }  
    
    /**
     * Delivers msg to the DeviceCallUnity method of the UGameManager object in the Unity scene.
     */
    public static void androidCallUnity(String msg) {
    	Log.d("tsjy", "java androidCallUnity msg = " + msg);
		UnityPlayer.UnitySendMessage("UGameManager", "DeviceCallUnity", msg);
	}
    
    public String unityCallAndroid(String msg) {
		Log.d("tsjy", "java unityCallAndroid msg = " + msg);
		return null;
	}
    
    public static Uri getImageContentUri(Context context, String filePath) {
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);

		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor
					.getColumnIndex(MediaStore.MediaColumns._ID));
			// The cursor is closed on both branches before returning. When no row matches, a new
			// row with only DATA set is inserted, and its Uri is returned; this may be null if the
			// insert fails.
			cursor.close();
			Uri baseUri = Uri.parse("content://media/external/images/media");
			return Uri.withAppendedPath(baseUri, "" + id);
		} else {
			if (cursor != null) cursor.close();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			return context.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
	}
    
    /**
	 * @param fromFile
	 *            assets下文件
	 * @param toFile
	 *            要复制到的文件路径
	 * @param lengthEachTime
	 *            每次读取的字节数
	 */
	public void CopyAssetsFile(String fromFile, String toFile, String lengthEachTime) {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			// A non-numeric lengthEachTime throws NumberFormatException, which neither catch
			// handles, so it reaches the caller before any stream is opened.
			int buff_len = Integer.valueOf(lengthEachTime);
			Log.e("tsjy", "java CopyFile fromFile = " + fromFile);
			Log.e("tsjy", "java CopyFile toFile = " + toFile);
			Log.e("tsjy", "java CopyFile lengthEachTime = " + lengthEachTime);
			InputStream ins = getResources().getAssets().open(fromFile);// 通过AssetManager获得ASSETS包下的文件，然后得到InputStream，通过封装，转化为BufferedInputStream。
			bis = new BufferedInputStream(ins);
			// Creates or truncates toFile; its parent directory must already exist, or
			// FileNotFoundException is logged and nothing is copied.
			bos = new BufferedOutputStream(new FileOutputStream(new File(toFile)));// 获得外部文件的输出流
			Log.e("tsjy", "java CopyFile init stream ");
			byte[] bys = null;

			// 0 selects a 1024-byte buffer; any other value sets the buffer size directly, and a
			// negative one throws NegativeArraySizeException.
			if (buff_len == 0) {
				bys = new byte[1024];
			} else {
				bys = new byte[buff_len];
			}
			int len;

			while (true) {
				len = bis.read(bys); // 读取Assert目录下文件
				if (len == -1) { // 读到文件结束
					Log.e("tsjy", "java CopyFile copy stream ");
					break;
				}
				bos.write(bys, 0, len); // 写入应用的file文件夹的文件中
			}
			// Closing bos flushes its buffered tail into the file, so data written just before end
			// of file reaches disk only here.
			bos.close();
			bis.close();
			Log.e("tsjy", "java CopyFile end ");

		} catch (FileNotFoundException e) {
			Log.e("tsjy", "java CopyFile FileNotFoundException " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("tsjy", "java CopyFile IOException " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Closes whatever an exception left open; a second close after the normal path, or any
			// IOException here, is ignored.
			try {
				if (bis != null) bis.close();
				if (bos != null) bos.close();
			} catch (IOException e) {
			}
		}

	}
    
}
