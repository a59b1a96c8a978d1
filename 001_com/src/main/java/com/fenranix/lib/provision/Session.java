/*
 * Holds the login and game configuration for the whole process in static fields, so every caller
 * reads and writes the same single session. login sets user id, type and token together, and the
 * isIcanUser, isFacebookUser and isGuest checks need both a non-null id and the matching type.
 * getGameId and getGameKey throw while their values are unset. Product ids build up in one shared
 * list.
 */
package com.fenranix.lib.provision;

import java.util.ArrayList;

public class Session {
	/**
	 * Only login assigns the session's type, so NOT_LOGIN is held only when a caller passes it
	 * there.
	 */
	public enum UserType {
		ICAN_USER, FACEBOOK_USER, GUEST, NOT_LOGIN
	}

	private static OnCreateExtra.PaymentChannel paymentChannel;
	private static String token;
	private static String userId;
	private static UserType userType;
	private static String gameId;
	private static String serverId;
	private static String gameKey;
	private static String publicKey;
	/**
	 * Created once and never replaced or cleared here, so ids build up for the life of the
	 * process, duplicates included.
	 */
	private static ArrayList<String> productIds = new ArrayList<String>();
	/**
	 * Only setReady changes this flag; no other state in the class sets or clears it.
	 */
	private static boolean ready;
	private static boolean showGooglePlay;

	public static OnCreateExtra.PaymentChannel getPaymentChannel() {
		return paymentChannel;
	}

	public static void setPaymentChannel(OnCreateExtra.PaymentChannel paymentChannel) {
		Session.paymentChannel = paymentChannel;
	}

	public static boolean isReady() {
		return ready;
	}

	public static void setReady(boolean ready) {
		Session.ready = ready;
	}

	public static boolean isShowGooglePlay() {
		return showGooglePlay;
	}

	public static void setShowGooglePlay(boolean showGooglePlay) {
		Session.showGooglePlay = showGooglePlay;
	}

	public static String getServerId() {
		return serverId;
	}

	public static void setServerId(String serverId) {
		Session.serverId = serverId;
	}

	public static String getUserId() {
		return userId;
	}

	/**
	 * Both parts must hold: login(null, UserType.ICAN_USER, t) still gives false because the id is
	 * null.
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
	 * Replaces id, type and token together; gameId, gameKey and publicKey are left as they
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
	 * Throws instead of returning null while no game id has been set.
	 */
	public static String getGameId() throws ProvisionException {
		if (gameId == null) {
			throw new ProvisionException();
		}
		return gameId;
	}

	public static void setGameId(String gameId) {
		Session.gameId = gameId;
	}

	/**
	 * Throws instead of returning null while no game key has been set.
	 */
	public static String getGameKey() throws SigningException {
		if (gameKey == null) {
			throw new SigningException();
		}
		return gameKey;
	}

	public static void setGameKey(String gameKey) {
		Session.gameKey = gameKey;
	}

	public static String getPublicKey() {
		return publicKey;
	}

	public static void setPublicKey(String publicKey) {
		Session.publicKey = publicKey;
	}

	public static void addProductId(String productId) {
		// Appends without checking, so adding the same id twice stores it twice.
		productIds.add(productId);
	}

	/**
	 * Returns the shared list itself, so a caller that adds to or removes from it changes the
	 * session's list.
	 */
	public static ArrayList<String> getProductIds() {
		return productIds;
	}

}
