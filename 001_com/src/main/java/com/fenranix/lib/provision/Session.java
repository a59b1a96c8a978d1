package com.fenranix.lib.provision;

import java.util.ArrayList;

/**
 * All state is static, so there is one session per process and every setter overwrites it for all
 * callers.
 */
public class Session {
	public enum UserType {
		ICAN_USER, FACEBOOK_USER, GUEST, NOT_LOGIN
	}

	private static OnCreateExtra.PaymentChannel loginCallback;
	private static String token;
	private static String userId;
	private static UserType userType;
	private static String sessionKey;
	private static String displayName;
	private static String refreshToken;
	private static String email;
	private static ArrayList<String> entries = new ArrayList<String>();
	private static boolean ready;
	private static boolean enabled;

	public static OnCreateExtra.PaymentChannel getLoginCallback() {
		return loginCallback;
	}

	public static void setLoginCallback(OnCreateExtra.PaymentChannel loginCallback) {
		Session.loginCallback = loginCallback;
	}

	public static boolean isReady() {
		return ready;
	}

	public static void setReady(boolean ready) {
		Session.ready = ready;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		Session.enabled = enabled;
	}

	public static String getDisplayName() {
		return displayName;
	}

	public static void setDisplayName(String displayName) {
		Session.displayName = displayName;
	}

	public static String getUserId() {
		return userId;
	}

	/**
	 * These checks return false until login has stored a non-null userId, whatever userType holds.
	 */
	public static boolean isIcanUser() {
		if (userId != null && userType == UserType.ICAN_USER) {
			return true;
		}
		return false;
	}

	public static boolean isFacebookUser() {
		if (userId != null && userType == UserType.FACEBOOK_USER) {
			return true;
		}
		return false;
	}

	public static boolean isGuest() {
		if (userId != null && userType == UserType.GUEST) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces id, type and token together; sessionKey, refreshToken and email are left as they
	 * were.
	 */
	public static void login(String userId, UserType userType, String accessToken) {
		Session.userId = userId;
		Session.userType = userType;
		Session.token = accessToken;
	}

	public static String getToken() {
		return token;
	}

	/**
	 * Throws instead of returning null while no key has been set.
	 */
	public static String getSessionKey() throws ProvisionException {
		if (sessionKey == null) {
			throw new ProvisionException();
		}
		return sessionKey;
	}

	public static void setSessionKey(String sessionKey) {
		Session.sessionKey = sessionKey;
	}

	/**
	 * Throws instead of returning null while no refresh token has been set.
	 */
	public static String getRefreshToken() throws SigningException {
		if (refreshToken == null) {
			throw new SigningException();
		}
		return refreshToken;
	}

	public static void setRefreshToken(String refreshToken) {
		Session.refreshToken = refreshToken;
	}

	public static String getEmail() {
		return email;
	}

	public static void setEmail(String email) {
		Session.email = email;
	}

	public static void addEntry(String entryId) {
		entries.add(entryId);
	}

	/**
	 * Returns the live list, so changes by callers alter the session; duplicates are kept and
	 * nothing in this class clears it.
	 */
	public static ArrayList<String> getEntries() {
		return entries;
	}

}
