/*
 * Activity that opens the SDK member center for a server id taken from its "serverId" intent
 * extra, or from the saved bundle under the same key, then registers close callbacks.
 */
package com.fenranix.lib.provision;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MemberCenterAct extends BaseGameActivity {
	String serverId;
	/**
	 * GameProxy.openMemberCenterAct passes the server id here. It is stored under "serverId"
	 * and later handed to openMemberCenter.
	 */
	public Intent createIntent(Context context, String serverId) {
		Intent intent = new Intent(context, this.getClass());
		intent.putExtra("serverId", serverId);
		return intent;
	}
	
	@Override
	public void saveState(Bundle savedInstanceState) {
		if(serverId != null) savedInstanceState.putString("serverId", serverId);
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			serverId = savedInstanceState.getString("serverId");
		} else {
			serverId = getIntent().getStringExtra("serverId");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// openMemberCenter stores this id in Session before its login checks, so even the
		// logged-out and guest dialog paths update it.
		GameProxy.openMemberCenter(serverId);
		registerCloseCallbacks();
	}
	
	@Override
	void registerCloseCallbacks() {
		super.registerCloseCallbacks();
	}
}
