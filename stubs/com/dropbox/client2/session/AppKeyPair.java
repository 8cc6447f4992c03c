/*
 * Stand-in for the Dropbox Core SDK: com.dropbox.client2.session.AppKeyPair, the app key and
 * secret read from the manifest. The stand-in server never checks them.
 */
package com.dropbox.client2.session;

public class AppKeyPair {
	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
