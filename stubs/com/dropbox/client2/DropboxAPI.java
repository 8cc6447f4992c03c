/*
 * Stand-in for the Dropbox Core SDK: com.dropbox.client2.DropboxAPI together with the Dropbox
 * server behind it. The account is a folder on this machine, named by the system property
 * "dropbox.stub.root" (default: java.io.tmpdir + "/dropbox-stub"); Dropbox paths such as
 * "/Backup/a.bak" are relative to it. Only the calls com.pririlix.dropbox.DropboxActivity makes
 * are here. Every call needs a session holding an access token pair, else it throws
 * DropboxUnlinkedException.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {
	public static final String ROOT_PROPERTY = "dropbox.stub.root";

	private final SESS_T mSession;

	/** A file or folder on the server. rev is the last-modified time in hex. */
	public static class Entry {
		public String path;
		public boolean isDir;
		public boolean isDeleted;
		public long bytes;
		public String rev;
		/** The folder's entries when metadata was asked to list, else null. */
		public List<Entry> contents;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	public DropboxAPI(SESS_T session) {
		mSession = session;
	}

	public SESS_T getSession() {
		return mSession;
	}

	/** The folder that holds the account; created when missing. */
	private static File getRoot() {
		File root = new File(System.getProperty(ROOT_PROPERTY,
				System.getProperty("java.io.tmpdir") + "/dropbox-stub"));
		root.mkdirs();
		return root;
	}

	/**
	 * Describes path; throws DropboxServerException 404 when nothing is there. With list set, a
	 * folder's entries (at most fileLimit, by name) go into contents. hash and rev are ignored.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
			throws DropboxException {
		checkLinked();
		String p = normalize(path);
		File f = existing(p);
		Entry entry = entry(p, f);
		if (list) {
			entry.contents = new ArrayList<Entry>();
			if (f.isDirectory()) {
				File[] children = f.listFiles();
				Arrays.sort(children);
				for (File child : children) {
					if (entry.contents.size() >= fileLimit) {
						break;
					}
					entry.contents.add(entry(child(p, child.getName()), child));
				}
			}
		}
		return entry;
	}

	/**
	 * Stores length bytes from is at path. An existing file is kept and the new one goes under
	 * the first free name "name (n).ext"; the returned entry carries the name used.
	 */
	public Entry putFile(String path, InputStream is, long length, String parentRev,
			ProgressListener listener) throws DropboxException {
		checkLinked();
		String p = normalize(path);
		String name = p.substring(p.lastIndexOf('/') + 1);
		String parent = p.substring(0, p.lastIndexOf('/'));
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int n = 1; local(p).exists(); n++) {
			p = parent + "/" + base + " (" + n + ")" + ext;
		}
		return write(p, is, length, listener);
	}

	/** Stores length bytes from is at path, replacing any file there. */
	public Entry putFileOverwrite(String path, InputStream is, long length,
			ProgressListener listener) throws DropboxException {
		checkLinked();
		return write(normalize(path), is, length, listener);
	}

	/**
	 * Writes the file at path into os (os is flushed, not closed). Throws DropboxServerException
	 * 404 when there is no file at path. rev is ignored.
	 */
	public Entry getFile(String path, String rev, OutputStream os, ProgressListener listener)
			throws DropboxException {
		checkLinked();
		String p = normalize(path);
		File f = existing(p);
		if (!f.isFile()) {
			throw new DropboxServerException(404, "Not a file: " + p);
		}
		try {
			InputStream in = new FileInputStream(f);
			try {
				copy(in, os, f.length());
				os.flush();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DropboxException("Download failed: " + p, e);
		}
		if (listener != null) {
			listener.onProgress(f.length(), f.length());
		}
		return entry(p, f);
	}

	/**
	 * Creates the folder and any missing parents. Throws DropboxServerException 403 when
	 * something is already at path.
	 */
	public Entry createFolder(String path) throws DropboxException {
		checkLinked();
		String p = normalize(path);
		File f = local(p);
		if (f.exists()) {
			throw new DropboxServerException(403, "Already exists: " + p);
		}
		if (!f.mkdirs()) {
			throw new DropboxException("Cannot create folder: " + p);
		}
		return entry(p, f);
	}

	/** Deletes a file, or a folder with everything in it. 404 when nothing is there. */
	public void delete(String path) throws DropboxException {
		checkLinked();
		String p = normalize(path);
		File f = existing(p);
		if (!deleteAll(f)) {
			throw new DropboxException("Cannot delete: " + p);
		}
	}

	private void checkLinked() throws DropboxUnlinkedException {
		if (mSession == null || !mSession.isLinked()) {
			throw new DropboxUnlinkedException();
		}
	}

	/** "/" followed by the path, without a trailing "/" (the root is "/"). */
	private static String normalize(String path) {
		String p = path.startsWith("/") ? path : "/" + path;
		while (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	private static String child(String dir, String name) {
		return dir.equals("/") ? "/" + name : dir + "/" + name;
	}

	private static File local(String p) {
		return new File(getRoot(), p);
	}

	private static File existing(String p) throws DropboxServerException {
		File f = local(p);
		if (!f.exists()) {
			throw new DropboxServerException(404, "Not found: " + p);
		}
		return f;
	}

	private static Entry entry(String p, File f) {
		Entry entry = new Entry();
		entry.path = p;
		entry.isDir = f.isDirectory();
		entry.isDeleted = false;
		entry.bytes = entry.isDir ? 0 : f.length();
		entry.rev = Long.toHexString(f.lastModified());
		return entry;
	}

	private static Entry write(String p, InputStream is, long length, ProgressListener listener)
			throws DropboxException {
		File f = local(p);
		f.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(f);
			try {
				copy(is, out, length);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new DropboxException("Upload failed: " + p, e);
		}
		if (listener != null) {
			listener.onProgress(f.length(), length);
		}
		return entry(p, f);
	}

	/** Copies at most length bytes. */
	private static void copy(InputStream in, OutputStream out, long length) throws IOException {
		byte[] buf = new byte[8192];
		long left = length;
		while (left > 0) {
			int n = in.read(buf, 0, (int) Math.min(buf.length, left));
			if (n < 0) {
				break;
			}
			out.write(buf, 0, n);
			left -= n;
		}
	}

	private static boolean deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		return f.delete();
	}
}
