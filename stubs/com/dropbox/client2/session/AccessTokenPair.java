/*
 * Stand-in for the Dropbox Core SDK: com.dropbox.client2.session.AccessTokenPair, the token pair
 * a linked session holds. Either part may be null; such a pair does not count as linked.
 */
package com.dropbox.client2.session;

public class AccessTokenPair {
	public final String key;
	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
