// Stand-in for the aggregator framework's plug-in configuration (the host): the config map that the
// host gives each plug-in by its class name (setMapByName), handed back by getMapByName.
package com.mellerel.framework.data;

import java.util.HashMap;
import java.util.Map;

public class SdkConfig {
	private static final SdkConfig instance = new SdkConfig();
	private final Map<String, Map<String, String>> maps = new HashMap<String, Map<String, String>>();

	public static SdkConfig getInstance() {
		return instance;
	}

	public Map<String, String> getMapByName(String name) {
		return maps.get(name);
	}

	public void setMapByName(String name, Map<String, String> map) {
		maps.put(name, map);
	}
}
