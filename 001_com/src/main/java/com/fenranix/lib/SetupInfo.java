/*
 * Holds one setup row as read by DbHelper.getSetupInfo: an id, two Boolean flags that stay null
 * until set, and a position.
 */
package com.fenranix.lib;

public class SetupInfo {

	private String _id;	
	private Boolean autologin;
	private int position;
	private Boolean savepassword;
	public String getId() {
		return _id;
	}
	public void setId(String _id) {
		this._id = _id;
	}
	public Boolean getAutoLogin() {
		return autologin;
	}
	public void setAutoLogin(Boolean autologin) {
		this.autologin = autologin;
	}
	public Boolean getSavePassword() {
		return savepassword;
	}
	public void setSavePassword(Boolean savepassword) {
		this.savepassword = savepassword;
	}

	public void setPosition(int position){
		this.position = position;
	}

	public int getPosition(){
		// An unset or zero position is reported as 1 and also written back as 1.
		if(this.position==0) {
			this.position = 1;
		}
		return this.position;
	}
	
}
