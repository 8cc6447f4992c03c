/*
 * Stand-in for the Dropbox Core SDK: com.dropbox.client2.session.Session, the base of
 * AndroidAuthSession. It keeps the access token pair; the app keys and access type are taken
 * but not used, since the stand-in server has a single folder for every app.
 */
package com.dropbox.client2.session;

public abstract class Session {

	public enum AccessType {
		APP_FOLDER, DROPBOX
	}

	private AccessTokenPair mAccessTokenPair;

	protected Session(AppKeyPair appKeyPair, AccessType accessType) {
	}

	public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
		mAccessTokenPair = accessTokenPair;
	}

	public AccessTokenPair getAccessTokenPair() {
		return mAccessTokenPair;
	}

	/** Linked means a token pair with both parts present. */
	public boolean isLinked() {
		return mAccessTokenPair != null && mAccessTokenPair.key != null
				&& mAccessTokenPair.secret != null;
	}
}
