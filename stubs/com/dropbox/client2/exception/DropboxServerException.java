/*
 * Stand-in for the Dropbox Core SDK: com.dropbox.client2.exception.DropboxServerException, an
 * error answer from the (stand-in) server. error holds the HTTP status: 404 means the path does
 * not exist, 403 that a folder to create is already there.
 */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
	private static final long serialVersionUID = 1L;

	public final int error;

	public DropboxServerException(int error, String message) {
		super(error + " " + message);
		this.error = error;
	}
}
