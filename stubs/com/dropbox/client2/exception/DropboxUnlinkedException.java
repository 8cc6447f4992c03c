/*
 * Stand-in for the Dropbox Core SDK: com.dropbox.client2.exception.DropboxUnlinkedException,
 * thrown by the stand-in DropboxAPI when its session holds no access token pair.
 */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
	private static final long serialVersionUID = 1L;

	public DropboxUnlinkedException() {
		super("The session has no access token pair.");
	}
}
