/*
 * Abstract runnable task carrying a mutable string map that run() implementations can read or
 * fill.
 */
package com.fenranix.lib;

import java.util.HashMap;
import java.util.Map;

public abstract class ApiCallBack {

	public Map<String,String> info = new HashMap<String,String>() ;
	
	public abstract void run() ;
	
	public Map<String,String> getInfo(){
		return this.info ;
	}
	
}
