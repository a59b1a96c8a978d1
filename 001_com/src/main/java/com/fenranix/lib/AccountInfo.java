/*
 * Holds one saved account's id, name and password through getters and setters whose names differ
 * from the fields, such as getAccountName for account.
 */
package com.fenranix.lib;

public class AccountInfo {

	private String _id;
	private String account;
	private String password;
	public String getId() {
		return _id;
	}
	public void setId(String _id) {
		this._id = _id;
	}
	public String getAccountName() {
		return account;
	}
	public void setAccountName(String account) {
		this.account = account;
	}
	public String getAccountPassword() {
		return password;
	}
	public void setAccountPassword(String password) {
		this.password = password;
	}

}
