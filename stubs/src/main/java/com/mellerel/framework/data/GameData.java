// Stand-in for the aggregator framework's game data (the host): the login data, account, server and
// other values that the host sets and a plug-in reads.
package com.mellerel.framework.data;

import java.util.HashMap;
import java.util.Map;

public class GameData {
	private String loginData;
	private String accountId;
	private String serverId;
	private final Map<String, String> data = new HashMap<String, String>();

	public String getLoginData() {
		return loginData;
	}

	public void setLoginData(String loginData) {
		this.loginData = loginData;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getData(String key, String defaultValue) {
		String value = data.get(key);
		return value != null ? value : defaultValue;
	}

	public void setData(String key, String value) {
		data.put(key, value);
	}
}
