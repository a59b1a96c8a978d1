/*
 * Base full-screen activity for the SDK screens. onCreate binds the activity into BaseMethod, lets
 * the subclass restore its fields, inflates the base layout and registers close handlers. Activity
 * results and key presses go to GameProxy first, and reach the Activity default only when
 * GameProxy returns false; permission results go to both. Receivers registered through
 * listenForBroadcast are recorded by action, so onDestroy can hand them to
 * BaseMethod.removeReceivers. Subclasses supply saveState and restoreState.
 */
package com.fenranix.lib.provision;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseGameActivity extends Activity {

	/**
	 * Receivers keyed by broadcast action, at most one per action; this map is what onDestroy
	 * passes to BaseMethod.removeReceivers.
	 */
	Map<String, BroadcastReceiver> receivers = new HashMap<String, BroadcastReceiver>();

    public void addReceiver(String action, BroadcastReceiver receiver) {
        BroadcastReceiver existing = receivers.get(action);
        if ( existing != null ) {
            // keep the first receiver stored for an action
            return;
        }
        receivers.put(action, receiver);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the recorded receivers once the activity is being torn down.
		BaseMethod.removeReceivers(receivers);
		System.gc();
	}

	public Intent createIntent(Context context) {
		// getClass() is the runtime class, so a subclass such as PaymentAct gets an intent that
		// launches that subclass.
		return new Intent(context, getClass());
	}

	/**
	 * Subclasses write their fields into the outgoing bundle; called after the framework has saved
	 * its own state.
	 */
	public abstract void saveState(Bundle savedInstanceState);
	/**
	 * Called from onCreate with a bundle that is null on a fresh launch, and again from
	 * onRestoreInstanceState, so implementations must accept null.
	 */
	public abstract void restoreState(Bundle savedInstanceState);

	RelativeLayout rootView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The context is set first, before restoreState and the layout work below run.
		BaseMethod.setContext(this);
		restoreState(savedInstanceState);

		// Android requires window features to be requested before setContentView, otherwise it
		// throws; the flag then hides the status bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.base);

		// Must come after setContentView, since R.layout.base is what provides R.id.root_view.
		rootView = (RelativeLayout) findViewById(R.id.root_view);
        registerCloseCallbacks();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores subclass fields from the saved bundle before the views restore their own state.
		restoreState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState);
	}
	
	// Results are handed to GameProxy first; only unhandled ones reach the default handling
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!GameProxy.onActivityResult(this, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// GameProxy sees every permission result, after the default handling has run.
		GameProxy.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( !GameProxy.onKeyDown(keyCode, event) ) {
			return super.onKeyDown(keyCode, event);
		} else {
			// Returning true marks the key as consumed, so the default handling, such as Back
			// finishing the activity, does not run.
			return true;
		}
	}
	
	// Finish the activity when the SDK closes or asks for the activity to be closed
	void registerCloseCallbacks() {
        listenForBroadcast("afterCloseSDK", new ApiCallBack() {
			@Override
			public void run() {
				finish();
			}
		});
        listenForBroadcast("closeActivity", new ApiCallBack() {
			@Override
			public void run() {
				finish();
			}
		});
	}
	
	// Registers a local broadcast receiver that passes the "info" extra on to the callback
	public BroadcastReceiver listenForBroadcast(final String action, final ApiCallBack callback) {
		IntentFilter filters = new IntentFilter();
		filters.addAction(action);
		BroadcastReceiver receiver = new BroadcastReceiver(){

	        @Override
	        public void onReceive(Context context, Intent intent) {
	            // Only broadcasts with the registered action and a non-null extras bundle reach
	            // the callback; a broadcast without extras is dropped.
	            if (intent.getAction().equals(action)) {
	            	String tpl = null;
	                if ( intent.getExtras() != null ) {
	                	// The "info" extra is cast to String, so an extra of another type throws
	                	// ClassCastException; a missing extra stores null.
	                	tpl = (String) intent.getExtras().get("info");
	                	callback.getInfo().put("info", tpl);
	                	callback.run();
	                }
	            }
	        }

	    };
	    BaseMethod.getLocalBroadcastManager().registerReceiver(receiver, filters);
	    // Recording the receiver is what lets onDestroy unregister it later.
	    addReceiver(action, receiver);
	    return receiver;
	}
}
