package com.fenranix.lib.provision;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;

import org.json.JSONObject;

/**
 * Game role creation. The instance (BaseMethod.getGamePlay) keeps one receiver for the server's
 * answers for the life of the process, so page closes do not drop it.
 */
public class GamePlay {

	public GamePlay() {
		BaseMethod.listenAlways("api_sdkuser_create", new ApiCallBack() {
			@Override
			public void run() {
				JSONObject obj = ProvisionApi.parseResponse(getInfo());
				boolean success = obj != null && "0".equals(obj.optString("status"));
				BaseMethod.fireNotification(success ? "afterRoleCreateSuccess" : "afterRoleCreateFailed", getInfo().get("info"));
			}
		});
	}

	public static void createRole(String account, String serverId) {
		ProvisionApi.createUser(account, serverId);
	}

}
