/*
 * Stand-in for the Dropbox Core SDK: the transfer progress listener that DropboxAPI's putFile,
 * putFileOverwrite and getFile take (the app always passes null). It is told once, when a
 * transfer has ended.
 */
package com.dropbox.client2;

public interface ProgressListener {
	void onProgress(long bytes, long total);
}
