/*
 * Stand-in for the Dropbox Core SDK: com.dropbox.client2.exception.DropboxException, the base of
 * every error the stand-in DropboxAPI reports.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	private static final long serialVersionUID = 1L;

	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(String message, Throwable cause) {
		super(message, cause);
	}
}
