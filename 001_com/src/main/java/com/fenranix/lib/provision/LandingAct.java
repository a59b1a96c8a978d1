/*
 * Activity that shows the SDK login panel on creation and finishes itself when GameProxy.openLogin
 * refuses. It keeps the game id, key, public key, product ids and OnCreateExtra across recreation:
 * saveState writes them to the bundle, with the list and options as Gson JSON. restoreState reads
 * them back from a saved bundle or, without one, from the launching intent's extras.
 */
package com.fenranix.lib.provision;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.fenranix.lib.BaseMethod;

import java.util.ArrayList;

public class LandingAct extends BaseGameActivity {

	String gameId;
	String gameKey;
	String publicKey;
	ArrayList<String> productIds;
	OnCreateExtra extra;
	
	@Override
	public void saveState(Bundle savedInstanceState) {
		// Null fields are skipped, so their keys are missing from the bundle and restoreState
		// reads them back as null.
		if(gameId != null) savedInstanceState.putString("gameId", gameId);
		if(gameKey != null) savedInstanceState.putString("gameKey", gameKey);
		if(publicKey != null) savedInstanceState.putString("publicKey", publicKey);
		if(extra != null) savedInstanceState.putString("extra", BaseMethod.getGson().toJson(extra));
		if(productIds != null) savedInstanceState.putString("productIds", BaseMethod.getGson().toJson(productIds));
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			gameId = savedInstanceState.getString("gameId");
			gameKey = savedInstanceState.getString("gameKey");
			publicKey = savedInstanceState.getString("publicKey");
			
			String json = savedInstanceState.getString("extra");
			if(json != null) {
				extra = BaseMethod.getGson().fromJson(json, OnCreateExtra.class);
			}
			json = savedInstanceState.getString("productIds");
			if(json != null) {
				// The TypeToken supplies the full ArrayList<String> type, which a class literal
				// cannot express.
				productIds = BaseMethod.getGson().fromJson(json, new TypeToken<ArrayList<String>>(){}.getType());
			}
		} else {
			// With no saved bundle, the values come from the launching intent under the same keys
			// and JSON encoding.
			gameId = getIntent().getStringExtra("gameId");
			gameKey = getIntent().getStringExtra("gameKey");
			publicKey = getIntent().getStringExtra("publicKey");
			
			String json = getIntent().getStringExtra("extra");
			if(json != null) {
				extra = BaseMethod.getGson().fromJson(json, OnCreateExtra.class);
			}
			json = getIntent().getStringExtra("productIds");
			if(json != null) {
				productIds = BaseMethod.getGson().fromJson(json, new TypeToken<ArrayList<String>>(){}.getType());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// openLogin returns false when a page is already open or the user is a logged-in
		// non-guest, after sending its after-login notification. finish() does not return early,
		// so registerCloseCallbacks still runs.
		if(!GameProxy.openLogin()) {
			finish();
		}
		registerCloseCallbacks();
	}

	@Override
	void registerCloseCallbacks() {
		super.registerCloseCallbacks();
	}
}
