/*
 * Stand-in for the Dropbox Core SDK: com.dropbox.client2.android.AndroidAuthSession. Signing in
 * needs no browser and no server: startAuthentication marks the session as authenticated at once
 * and opens AuthActivity, which closes itself, so the calling activity is paused and resumed as
 * after a real sign-in (when AuthActivity is not in the manifest, nothing is opened and the
 * caller's next onResume finishes the link). finishAuthentication then hands out a fixed token
 * pair.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession extends Session {
	public static final String TOKEN_KEY = "dropbox-stub-key";
	public static final String TOKEN_SECRET = "dropbox-stub-secret";

	private boolean mAuthenticated = false;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
		super(appKeyPair, accessType);
	}

	public void startAuthentication(Context context) {
		mAuthenticated = true;
		Intent intent = new Intent(context, AuthActivity.class);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// AuthActivity is not declared; the caller resumes on its own later.
		}
	}

	public boolean authenticationSuccessful() {
		return mAuthenticated;
	}

	/** Throws IllegalStateException when startAuthentication was not called first. */
	public void finishAuthentication() {
		if (!mAuthenticated) {
			throw new IllegalStateException("Authentication was not started.");
		}
		setAccessTokenPair(new AccessTokenPair(TOKEN_KEY, TOKEN_SECRET));
	}
}
