/*
 * Runs one Dropbox operation chosen by the launching intent's action (linking, uploading or
 * downloading file pairs, listing a folder, or creating folders), reports the outcome with
 * setResult and then finishes. onCreate builds an API session from the app key, secret and access
 * type in this activity's manifest metadata. The first onResume either applies the tokens stored
 * in default shared preferences under "dbkey" and "dbsecret" or starts authentication, and
 * performAction runs once tokens exist. Network work runs on background threads that post toasts
 * and the final result back through mHander. The static helpers silentUpload, autoDelete, isLinked
 * and unlink use the same stored tokens without showing this activity.
 */
package com.pririlix.dropbox;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session.AccessType;
import com.pririlix.bugreport.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class DropboxActivity extends Activity {

	/**
	 * Intent actions dispatched by performAction; every result intent is built with the same
	 * action string.
	 */
	public static final String ACTION_LINK = "ACTION_LINK";
	public static final String ACTION_UPLOAD = "ACTION_UPLOAD";
	public static final String ACTION_DOWNLOAD = "ACTION_DOWNLOAD";
	public static final String ACTION_DIR = "ACTION_DIR";
	public static final String ACTION_MAKEDIRS = "ACTION_MAKEDIRS";
	public static final String TAG = "DropboxActivity";
	/**
	 * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int HORIZONTAL_PROGRESS = 0;
	private static final int SPIN_PROGRESS = 1;
	/**
	 * Read from EXTRA_MODE, defaulting to MODE_NO_OVERRIDE. For uploads, MODE_NO_OVERRIDE uses
	 * putFile and the other modes use putFileOverwrite, and MODE_SYNC also skips remote files that
	 * already exist with nonzero size. For downloads, an existing local file is skipped in
	 * MODE_NO_OVERRIDE and MODE_SYNC, and deleted and fetched again in MODE_OVERRIDE.
	 */
	public static final int MODE_NO_OVERRIDE = 0;
	public static final int MODE_OVERRIDE = 1;
	public static final int MODE_SYNC = 2;
	/**
	 * EXTRA_FILEPAIRS carries an ArrayList of FilePair for upload and download. EXTRA_FILES
	 * carries the folder names for ACTION_MAKEDIRS and is also the key for the names returned by
	 * ACTION_DIR. EXTRA_DIR is the remote folder to list.
	 */
	public static final String EXTRA_FILEPAIRS = "EXTRA_FILEPAIRS";
	public static final String EXTRA_DIR = "EXTRA_DIR";
	public static final String EXTRA_FILES = "EXTRA_FILES";
	public static final String ACCESS_TYPE_DROPBOX = "DROPBOX";
	public static final String ACCESS_TYPE_APPFOLDER = "APP_FOLDER";

	public static final String EXTRA_MODE = "EXTRA_MODE";

	/**
	 * Created on the UI thread in performAction, so postToast and postFinish can only be used
	 * after performAction has run.
	 */
	private Handler mHander;
	/**
	 * True from onCreate until the first onResume, so tokens are loaded or authentication is
	 * started only once per activity instance.
	 */
	private boolean mInitial;
	private ProgressDialog mPd;

	private SharedPreferences mPref;
	private String mAction;
	/**
	 * Set when authentication is started, so that the onResume after the user returns completes
	 * it.
	 */
	private boolean mWaitForAuth = false;
	DropboxAPI<AndroidAuthSession> mDBApi;
	private int mMode;

	/**
	 * Serializable so that a list of pairs can travel as a single intent extra.
	 */
	public static class FilePair implements Serializable {
		private static final long serialVersionUID = 1L;
		public String localPath;
		public String dbPath;

		public FilePair() {
		}

		public FilePair(String local, String remote) {
			localPath = local;
			dbPath = remote;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dropboxactivity);

		// メタデータを取得
		mAction = getIntent().getAction();
		mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_NO_OVERRIDE);
		ActivityInfo ai = null;
		try {
			ai = getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		final String mAppKey = ai.metaData.getString("APPKEY");
		final String mAppSecret = ai.metaData.getString("APPSECRET");
		String accessType = ai.metaData.getString("ACCESS_TYPE");

		// If the ACCESS_TYPE metadata matches neither constant, mAccessType stays null when the
		// session is built.
		AccessType mAccessType = null;
		if (accessType.equals(ACCESS_TYPE_APPFOLDER)) {
			mAccessType = AccessType.APP_FOLDER;
		} else if (accessType.equals(ACCESS_TYPE_DROPBOX)) {
			mAccessType = AccessType.DROPBOX;
		}
		// Dropboxセッション開始
		AppKeyPair appKeys = new AppKeyPair(mAppKey, mAppSecret);
		AndroidAuthSession session = new AndroidAuthSession(appKeys,
				mAccessType);
		mDBApi = new DropboxAPI<AndroidAuthSession>(session);

		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mInitial = true;

	}

	/**
	 * Dispatches on the intent action; an action matching none of the constants starts no work and
	 * does not finish the activity.
	 */
	private void performAction() {
		// セッショントークンの設定
		setAccessToken();
		mHander = new Handler();
		if (mAction.equals(ACTION_LINK)) {
			// Linking needs no network call, because reaching this point means tokens are already
			// in place.
			setResult(RESULT_OK, new Intent(mAction));
			finish();
		} else if (mAction.equals(ACTION_UPLOAD)) {
			uploadFiles();
		} else if (mAction.equals(ACTION_DOWNLOAD)) {
			downloadFiles();
		} else if (mAction.equals(ACTION_DIR)) {
			dir();
		} else if (mAction.equals(ACTION_MAKEDIRS)) {
			createDirs();
		}

	}

	// ディレクトリ内のファイルリスト取得
	private void dir() {
		final String dir = getIntent().getStringExtra(EXTRA_DIR);
		showDialog(SPIN_PROGRESS);
		new Thread(new Runnable() {
			@Override
			public void run() {
				DropboxAPI.Entry dirEntry = null;
				try {
					// Lists the folder's children, asking for at most 1000 entries. A path that is
					// not a folder finishes with RESULT_FIRST_USER and shows no toast.
					dirEntry = mDBApi.metadata(dir, 1000, null, true, null);
					if (!dirEntry.isDir) {
						postFinish(RESULT_FIRST_USER);
					} else {
						final ArrayList<String> fnames = new ArrayList<String>();
						for (DropboxAPI.Entry ent : dirEntry.contents) {
							fnames.add(ent.fileName());
						}
						// The file names go back to the caller under EXTRA_FILES together with
						// RESULT_OK.
						removeDialog(SPIN_PROGRESS);
						mHander.post(new Runnable() {
							@Override
							public void run() {
								Intent it = new Intent(mAction);
								it.putExtra(EXTRA_FILES, fnames);
								setResult(RESULT_OK, it);
								finish();
							}
						});
					}
				} catch (DropboxException e) {
					postToast(R.string.DBError);
					postFinish(RESULT_FIRST_USER);
				}
			}
		}).start();
	}

	// アップロード
	@SuppressWarnings("unchecked")
	private void uploadFiles() {
		final ArrayList<FilePair> files = (ArrayList<FilePair>) getIntent()
				.getSerializableExtra(EXTRA_FILEPAIRS);
		// An absent or empty list finishes with RESULT_FIRST_USER, whereas downloadFiles uses
		// RESULT_CANCELED for the same case.
		if (files == null || files.size() == 0) {
			setResult(RESULT_FIRST_USER, new Intent(mAction));
			finish();
			return;
		}
		// The maximum is the number of pairs; a single file uses an indeterminate bar instead of a
		// bar that jumps straight from 0 to 1.
		showDialog(HORIZONTAL_PROGRESS);
		if (mPd != null) {
			mPd.setMax(files.size());
			if (files.size() == 1) {
				mPd.setIndeterminate(true);
			} else {
				mPd.setIndeterminate(false);
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Progress counts only completed transfers. Pairs whose local file is missing are
				// skipped without advancing cnt. For example, with three pairs and one missing
				// file, the bar ends at 2 of 3.
				int cnt = 1;
				for (FilePair fp : files) {
					File f = new File(fp.localPath);
					if (!f.exists()) {
						continue;
					}
					// The first failed upload stops the loop, so later pairs are not attempted and
					// the caller receives RESULT_FIRST_USER after an error toast.
					boolean res = upload(f, fp.dbPath);
					if (!res) {
						postToast(R.string.DBError);
						postFinish(RESULT_FIRST_USER);
						return;
					}
					if (mPd != null) {
						mPd.setProgress(cnt++);
					}
				}
				removeDialog(HORIZONTAL_PROGRESS);
				postFinish(RESULT_OK);
			}
		}).start();
	}

	// ダウンロード
	@SuppressWarnings("unchecked")
	private void downloadFiles() {
		final ArrayList<FilePair> files = (ArrayList<FilePair>) getIntent()
				.getSerializableExtra(EXTRA_FILEPAIRS);
		if (files == null || files.size() == 0) {
			setResult(RESULT_CANCELED, new Intent(mAction));
			finish();
			return;
		}
		showDialog(HORIZONTAL_PROGRESS);
		if (mPd != null) {
			mPd.setMax(files.size());
			if (files.size() == 1) {
				mPd.setIndeterminate(true);
			} else {
				mPd.setIndeterminate(false);
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				int cnt = 1;
				for (FilePair fp : files) {
					File f = new File(fp.localPath);
					if (f.exists()) {
						// Only an existing local file reaches this switch. MODE_OVERRIDE deletes
						// it and falls through to the download; the other two modes leave it
						// untouched.
						switch(mMode){
						case MODE_NO_OVERRIDE:
							continue;
						case MODE_OVERRIDE:
							f.delete();
							break;
						case MODE_SYNC:
							continue;
						}
					}
					// Pairs skipped by the switch do not advance cnt, so the bar can end below its
					// maximum, as in uploadFiles.
					boolean res = download(f, fp.dbPath);
					if (!res) {
						postToast(R.string.DBError);
						postFinish(RESULT_FIRST_USER);
						return;
					}
					if(mPd != null){
						mPd.setProgress(cnt++);
					}
				}
				removeDialog(HORIZONTAL_PROGRESS);
				postFinish(RESULT_OK);
			}
		}).start();
	}

	// ディレクトリ作成
	@SuppressWarnings("unchecked")
	private void createDirs() {
		final ArrayList<String> dirs = (ArrayList<String>) getIntent()
				.getSerializableExtra(EXTRA_FILES);
		if (dirs == null || dirs.size() == 0) {
			setResult(RESULT_FIRST_USER, new Intent(mAction));
			finish();
			return;
		}
		showDialog(SPIN_PROGRESS);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Folders are created in list order, and the first failure ends the run with
				// RESULT_FIRST_USER.
				for (String dir : dirs) {
					boolean res = createDir(dir);
					if (!res) {
						postToast(R.string.DBError);
						postFinish(RESULT_FIRST_USER);
						return;
					}
				}
				removeDialog(SPIN_PROGRESS);
				postFinish(RESULT_OK);
			}
		}).start();
	}

	// トースト表示
	private void postToast(final int resId) {
		// Posted through mHander so that the toast is shown on the UI thread even when called from
		// a worker thread.
		mHander.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(DropboxActivity.this, resId, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	/**
	 * Builds a fresh session the same way onCreate does, but from any Context, reading the
	 * metadata of the DropboxActivity component and applying the stored tokens directly. The
	 * callers check isLinked first, so both tokens are non-empty here.
	 */
	private static DropboxAPI<AndroidAuthSession> getStaticSession(
			Context context) {
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		final String key = pref.getString("dbkey", null);
		final String secret = pref.getString("dbsecret", null);

		// メタデータを取得
		ActivityInfo ai = null;
		try {
			ai = context.getPackageManager().getActivityInfo(
					new ComponentName(context, DropboxActivity.class), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		final String mAppKey = ai.metaData.getString("APPKEY");
		final String mAppSecret = ai.metaData.getString("APPSECRET");
		String accessType = ai.metaData.getString("ACCESS_TYPE");
		AccessType mAccessType = null;
		if (accessType.equals(ACCESS_TYPE_APPFOLDER)) {
			mAccessType = AccessType.APP_FOLDER;
		} else if (accessType.equals(ACCESS_TYPE_DROPBOX)) {
			mAccessType = AccessType.DROPBOX;
		}
		// Dropboxセッション開始
		AppKeyPair appKeys = new AppKeyPair(mAppKey, mAppSecret);
		AndroidAuthSession session = new AndroidAuthSession(appKeys,
				mAccessType);
		DropboxAPI<AndroidAuthSession> dbApi = new DropboxAPI<AndroidAuthSession>(
				session);
		AccessTokenPair access = new AccessTokenPair(key, secret);
		dbApi.getSession().setAccessTokenPair(access);
		return dbApi;
	}

	/**
	 * Uploads synchronously on the calling thread with putFile, whatever the mode, and shows no
	 * UI. It does nothing when no tokens are stored, and failures are only logged.
	 */
	public static void silentUpload(Context context, String localPath,
			String dbPath) {
		if (isLinked(context)) {
			DropboxAPI<AndroidAuthSession> dbApi = getStaticSession(context);
			File f = new File(localPath);
			try (FileInputStream stream = new FileInputStream(f)) {
				DropboxAPI.Entry newEntry = dbApi.putFile(dbPath, stream,
						f.length(), null, null);
				Log.i(TAG, "The uploaded file's rev is: " + newEntry.rev);
			} catch (DropboxUnlinkedException e) {
				e.printStackTrace();
				Log.e(TAG, "User has unlinked.");
			} catch (DropboxException e) {
				e.printStackTrace();
				Log.e(TAG, "Something went wrong while uploading.");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps at most limit backup files in remoteDir and deletes the ones whose names sort first.
	 * If the listing fails, dirEntry stays null, no names are collected and the method returns at
	 * the limit check.
	 */
	public static void autoDelete(Context context, String remoteDir, int limit) {
		if (isLinked(context)) {
			Log.i(TAG, "IN: autoDelete");
			DropboxAPI<AndroidAuthSession> dbApi = getStaticSession(context);
			DropboxAPI.Entry dirEntry = null;
			try {
				dirEntry = dbApi.metadata(remoteDir, 1000, null, true, null);
			} catch (DropboxException e1) {
				e1.printStackTrace();
			}
			final ArrayList<String> fnames = new ArrayList<String>();
			if (dirEntry != null) {
				for (DropboxAPI.Entry ent : dirEntry.contents) {
					String fname = ent.fileName();
					// Names are upper-cased before matching, so lower-case names also match the
					// pattern.
					if (fname.toUpperCase(Locale.JAPAN).matches(
							"^AUTO[0-9]+-[0-9]+.BAK$")) {
						fnames.add(fname);
					}
				}
			}
			if (fnames.size() <= limit) {
				Log.i(TAG, "Skip autoDelete Count:" + fnames.size() + " <= Limit:" + limit);
				return;
			} else {
				Log.i(TAG, "Do autoDelete Count:" + fnames.size() + " > Limit:" + limit);
				Collections.sort(fnames);
				// Deletes the first size minus limit names after sorting. For example, five
				// matches and a limit of 3 delete the names at indexes 0 and 1. A failed delete is
				// logged and the loop continues.
				for (int i = 0; i < fnames.size() - limit; i++) {
					try {
						dbApi.delete(remoteDir + "/" + fnames.get(i));
						Log.i(TAG, "Delete " + remoteDir + "/" + fnames.get(i));
					} catch (DropboxException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Applies the stored pair to mDBApi only when one of the two stored values is null;
	 * openSeesion has already applied it when both are present.
	 */
	private void setAccessToken() {
		final String key = mPref.getString("dbkey", null);
		final String secret = mPref.getString("dbsecret", null);
		if (key == null || secret == null) {
			AccessTokenPair access = new AccessTokenPair(key, secret);
			mDBApi.getSession().setAccessTokenPair(access);
		}
	}

	/**
	 * Reuses stored tokens when both exist. Otherwise it starts the authentication flow, which
	 * leaves this activity, and sets mWaitForAuth so that the next onResume completes it.
	 */
	public void openSeesion() {
		final String key = mPref.getString("dbkey", null);
		final String secret = mPref.getString("dbsecret", null);
		if (key != null && secret != null) {
			AccessTokenPair access = new AccessTokenPair(key, secret);
			mDBApi.getSession().setAccessTokenPair(access);
		} else {
			mWaitForAuth = true;
			mDBApi.getSession().startAuthentication(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On the first resume, the action runs right away only if tokens were already stored;
		// otherwise it waits for the return from authentication.
		if (mInitial) {
			mInitial = false;
			openSeesion();
			if (isLinked(this)) {
				performAction();
			}
		} else if (mWaitForAuth) {
			mWaitForAuth = false;
			// This branch is reached on the resume after the authentication flow returns. Success
			// stores the new pair under the same keys that isLinked and getStaticSession read.
			if (mDBApi.getSession().authenticationSuccessful()) {
				try {
					// Mandatory call to complete the auth
					mDBApi.getSession().finishAuthentication();

					// Store it locally in our app for later use
					AccessTokenPair tokens = mDBApi.getSession()
							.getAccessTokenPair();
					mPref.edit().putString("dbkey", tokens.key).commit();
					mPref.edit().putString("dbsecret", tokens.secret).commit();
					performAction();
				} catch (IllegalStateException e) {
					Log.i("DbAuthLog", "Error authenticating", e);
					// Clearing both keys makes isLinked false, so the next launch starts
					// authentication again.
					mPref.edit().remove("dbkey").commit();
					mPref.edit().remove("dbsecret").commit();
					Toast.makeText(this, R.string.DBAuthError, Toast.LENGTH_LONG).show();
					finish();
				}
			} else {
				// The activity finishes without calling setResult, so the caller receives the
				// default RESULT_CANCELED.
				Toast.makeText(this, R.string.DBAuthError, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	// ファイルのアップロード
	private boolean upload(File file, String dbpath) {
		boolean result = false;
		// In MODE_SYNC, a non-deleted remote entry with nonzero size counts as already uploaded. A
		// 404 falls through to the upload, and any other server or API error returns false. A
		// zero-byte remote file is uploaded again.
		if(mMode == MODE_SYNC) {
			try {
				DropboxAPI.Entry existingEntry = mDBApi.metadata(dbpath, 1, null, false, null);
				if(existingEntry != null && !existingEntry.isDeleted && existingEntry.bytes != 0) {
					return true; //既に存在する場合
				}
			} catch (DropboxServerException e) {
				if(e.error != 404) {
					return result;
				}
			} catch (DropboxException e1) {
				e1.printStackTrace();
				return result;
			}
		}
		// Every failure below is logged and leaves result false, which makes uploadFiles stop with
		// an error.
		try (FileInputStream stream = new FileInputStream(file)) {
			DropboxAPI.Entry newEntry;
			if(mMode == MODE_NO_OVERRIDE) {
				newEntry = mDBApi.putFile(dbpath, stream,
						file.length(), null, null);
			} else {
				newEntry = mDBApi.putFileOverwrite(dbpath, stream,
						file.length(), null);
			}
			Log.i("DbExampleLog", "The uploaded file's rev is: " + newEntry.rev);
			result = true;
		} catch (DropboxUnlinkedException e) {
			e.printStackTrace();
			Log.e("DbExampleLog", "User has unlinked.");
		} catch (DropboxException e) {
			e.printStackTrace();
			Log.e("DbExampleLog", "Something went wrong while uploading.");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	// ファイルダウンロード
	private boolean download(File file, String dbpath) {
		boolean result = false;
		// Opening the output stream creates or truncates the local file before the remote contents
		// are written into it.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			mDBApi.getFile(dbpath, null, fos, null);
			result = true;
		} catch (DropboxException e) {
			Log.e("DbExampleLog", "Something went wrong while downloading.");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	// ディレクトリ作成
	public boolean createDir(String dbpath) {
		// Treats any existing non-deleted entry at dbpath as success without creating anything. A
		// 404 or a deleted entry leads to createFolder, and any other error returns false.
		boolean result = false;
		DropboxAPI.Entry existingEntry;
		try {
			existingEntry = mDBApi
					.metadata(dbpath, 1, null, false, null);
		} catch (DropboxServerException e) {
			if (e.error != 404) {
				return result;
			}
			existingEntry = null;
		} catch (DropboxException e1) {
			e1.printStackTrace();
			return result;
		}
		if (existingEntry != null && !existingEntry.isDeleted) {
			result = true;
		} else {
			try {
				mDBApi.createFolder(dbpath);
				result = true;
			} catch (DropboxUnlinkedException e) {
				e.printStackTrace();
			} catch (DropboxException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// 結果を設定して終了
	private void postFinish(final int res) {
		// Posts the result and finish to the UI thread; the result intent carries only the action
		// string.
		mHander.post(new Runnable() {
			@Override
			public void run() {
				setResult(res, new Intent(mAction));
				finish();
			}
		});
	}

	/**
	 * Removing both keys makes isLinked false and causes openSeesion to start authentication on
	 * the next launch.
	 */
	public static void unlink(Context context) {
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Clear our stored keys
		pref.edit().remove("dbkey").commit();
		pref.edit().remove("dbsecret").commit();
	}

	public static boolean isLinked(Context context) {
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A missing key reads as an empty string, so the result is true only when both stored
		// values are non-empty.
		final String dbkey = pref.getString("dbkey", "");
		final String dbsecret = pref.getString("dbsecret", "");
		return !(dbkey.equals("") || dbsecret.equals(""));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The horizontal dialog is reset to 0 of 1 on every showDialog, so a reused dialog does
		// not show old progress; uploadFiles and downloadFiles set the real maximum right after
		// showing it.
		switch (id) {
		case HORIZONTAL_PROGRESS: {
			ProgressDialog pd = ((ProgressDialog) dialog);
			pd.setMax(1);
			pd.setProgress(0);
			break;
		}
		default:
			super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case HORIZONTAL_PROGRESS:
			// The horizontal dialog is kept in mPd so that the transfer methods can set its
			// maximum and progress; the spinner dialog is not kept.
			mPd = new ProgressDialog(this);
			mPd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mPd.setIndeterminate(false);
			mPd.setTitle(R.string.syncDB);
			mPd.setMax(1);
			mPd.setProgress(0);
			mPd.setCancelable(false);
			dialog = mPd;
			break;
		case SPIN_PROGRESS:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setTitle(R.string.syncDB);
			((ProgressDialog) dialog).setMessage(getString(R.string.pleaseWait));
			((ProgressDialog) dialog)
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(false);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
}
