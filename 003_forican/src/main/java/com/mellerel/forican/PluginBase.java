/*
 * Builds the JSON object passed to PluginTools.loginVerify after an SDK login; it carries only the
 * session, with null stored as an empty string.
 */
package com.mellerel.forican;

import com.mellerel.framework.util.MelleRelLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginBase { 
	
	

    public static JSONObject assembleLoginPlatformParam(String session) {
        JSONObject obj = new JSONObject();
        try {

            obj.put("session", session != null ? session : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MelleRelLog.d("ComSdkUtil", "assembleLoginPlatformParam");
        return obj;
    }

    
}
