/*
 * Lets the user choose a local file, a local directory or a remote file fetched through
 * DropboxActivity, and returns the choice as a result intent carrying the mode and an absolute
 * path. onCreate reads the mode, start path and extension from the launching intent, then listDir
 * fills the list. Local modes scan the directory directly, while the remote mode asks
 * DropboxActivity for a listing that arrives later in onActivityResult. Item taps either descend
 * into a directory or open a confirm dialog through one of the two pick overloads.
 */
package jp.co.galdarel.AccountBookCore;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pririlix.dropbox.DropboxActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FilePicker extends ListActivity implements AdapterView.OnItemClickListener {
	
	public static final String FILE_EXTRA = "Dir";
	public static final String MODE_EXTRA = "Mode";
	public static final String EXTENTION_EXTRA = "Ext";

	public static final int ERROR = -1, MODE_FILE = 0, MODE_DIR = 1, MODE_DROPBOX_FILE = 2;
	private static final int ACTIVITY_DROPBOX = 0;
	/**
	 * One of these is stored in mWaitCode before each DropboxActivity launch, because both
	 * launches share ACTIVITY_DROPBOX and onActivityResult must tell a listing from a download.
	 */
	private static final int WAIT_DIR = 0, WAIT_DOWNLOAD = 1;

	/**
	 * dbCache is set in pick(String) as the local download target and read back in
	 * onActivityResult as the returned path.
	 */
	private File dir, dbCache;
	private TextView dirLabel;
	/**
	 * fileEntries and nameEntries are index-aligned, so row pos shows nameEntries[pos] and
	 * onItemClick maps it back to fileEntries[pos].
	 */
	private ArrayList<File> fileEntries;
	private List<String> nameEntries;
	private int mode, mWaitCode;
	private String mExt, mImportFile;
	private FileFilter filefilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Util.setOrientation(this);
		setContentView(R.layout.filepicker);
		
		mode = getIntent().getIntExtra(MODE_EXTRA, ERROR);
		String dirPath = getIntent().getStringExtra(FILE_EXTRA);
		mExt = getIntent().getStringExtra(EXTENTION_EXTRA);
		if (mExt != null) {
			// Uppercased once here so later comparisons only need to uppercase the file side.
			mExt = mExt.toUpperCase(Locale.US);
		}
		
		filefilter = new FileFilter() {
			public boolean accept(File f) {
				boolean accept = f.isFile();
				// Example: mExt "CSV" gives ".CSV", and "data.csv" ends in ".csv", which
				// uppercases to a match; a name shorter than four characters is rejected. A null
				// or empty mExt accepts every regular file, and directories are never accepted
				// here.
				if (accept && mExt != null && !mExt.equals("")) {
					String ext = "." + mExt;
					if (ext.length() <= f.getName().length()) {
						String actExt =
							f.getName().substring(f.getName().length() - ext.length());
						accept = actExt.toUpperCase(Locale.US).equals(ext);
					}else {
						accept = false;
					}
				}
				return accept;
			};
		};
		
		dir = new File(dirPath);
		// The remote mode keeps the path as given because it names a remote directory; local modes
		// fall back to the backup directory.
		if(mode != MODE_DROPBOX_FILE && (!dir.exists() || !dir.isDirectory())){
			dir = new File(AccData.getBackupDir(this));
		}
		dirLabel = (TextView)findViewById(R.id.CurrentDir);
		View pickDirButton = findViewById(R.id.PickDirButton);
		// Any other mode, including ERROR, is treated as directory picking, where the button
		// confirms the directory currently shown.
		if(mode == MODE_FILE || mode == MODE_DROPBOX_FILE){
			pickDirButton.setVisibility(View.GONE);
			setTitle(R.string.selectFile);
		}else{
			setTitle(R.string.selectDir);
			pickDirButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pick(dir);
				}
			});
		}
		getListView().setOnItemClickListener(this);
		
		listDir();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTIVITY_DROPBOX:
			if(mWaitCode == WAIT_DIR){
				if(resultCode == RESULT_OK){
					ArrayList<String> allFiles = (ArrayList<String>)data.getSerializableExtra("EXTRA_FILES");
					listDropboxDir(allFiles);
				}
			}else if(mWaitCode == WAIT_DOWNLOAD){
				// Only a successful download finishes the picker; otherwise it stays open on the
				// remote listing.
				if(resultCode == RESULT_OK){
					Intent intent = new Intent();
					intent.putExtra(MODE_EXTRA, mode);
					intent.putExtra(FILE_EXTRA, dbCache.getAbsolutePath());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void listDropboxDir(ArrayList<String> allFiles) {
		List<String> targetFiles = new ArrayList<String>();
		for(String path : allFiles){
			if(mExt != null){
				// Compares the last mExt.length() characters with no dot added, so "CSV" keeps
				// "/b/a.csv".
				if(path.length() >= mExt.length()){
					String ext = path.substring(path.length() - mExt.length()).toUpperCase(Locale.US);
					if(ext.equals(mExt)){
						targetFiles.add(path);
					}
				}
			}else{
				targetFiles.add(path);
			}
		}
		Collections.sort(targetFiles);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1,
				targetFiles);

		setListAdapter(adapter);
	}

	private static FileFilter dirfilter = new FileFilter() { 
		public boolean accept(File f){
			return f.isDirectory();
		};
	};
	private void listDir() {
		if(mode == MODE_DROPBOX_FILE){
			dirLabel.setText(getString(R.string.DropboxRoot)+dir.getAbsolutePath());			
			Intent intent = new Intent(this, DropboxActivity.class);
			intent.setAction("ACTION_DIR");
			intent.putExtra("EXTRA_DIR", dir.getAbsolutePath());
			mWaitCode = WAIT_DIR;
			startActivityForResult(intent, ACTIVITY_DROPBOX);
		}else{
			// Expects dir to lie under the storage root and strips that prefix for display; the
			// root itself becomes empty and is shown as "/".
			String dispName = dir.getAbsolutePath()
                    .substring(Environment.getExternalStorageDirectory().getAbsolutePath().length());
			if (dispName.equals("")) {
				dispName = "/";
			}
			dirLabel.setText(dispName);

			fileEntries = new ArrayList<File>();

			File root = Environment.getExternalStorageDirectory();
			// Without a parent entry at the storage root, the list offers no way to move above it.
			if (!dir.equals(root)) {
				fileEntries.add(dir.getParentFile());
			}
			// listFiles returns null when the directory can't be read, hence the checks.
			File[] dirlist = dir.listFiles(dirfilter);
			if(dirlist != null){
				for (File f : dirlist) {
					fileEntries.add(f);
				}
			}
			// Files are listed only in MODE_FILE, so directory mode shows directories alone.
			if (mode == MODE_FILE) {
				File[] fileList = dir.listFiles(filefilter);
				if(fileList != null){
					for (File f : fileList) {
						fileEntries.add(f);
					}
				}
			}
			// Gives the order parent entry, then directories, then files.
			Collections.sort(fileEntries, new FileComparator());

			nameEntries = new ArrayList<String>();
			for (File f : fileEntries) {
				if (f.equals(dir.getParentFile())) {
					nameEntries.add(getString(R.string.parentFolder));
				} else {
					if (f.isDirectory()) {
						nameEntries.add("[" + f.getName() + "]");
					} else {
						nameEntries.add(f.getName());
					}
				}
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1,
					nameEntries);

			setListAdapter(adapter);
		}
	}
	

	private void pick(String filename) {
		new AlertDialog.Builder(this)
				.setMessage(String.format(getString(R.string.PickMessage), filename))
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<DropboxActivity.FilePair> flist = new ArrayList<DropboxActivity.FilePair>();
						// Reuses the remote name for the cache file and deletes any copy left from
						// an earlier download first.
						dbCache = new File(getCacheDir(), mImportFile);
						dbCache.delete();
						File dbRemote = new File(dir, mImportFile);
						flist.add(new DropboxActivity.FilePair(dbCache.getAbsolutePath(), dbRemote.getAbsolutePath()));
						Intent intent = new Intent(FilePicker.this, DropboxActivity.class);
						intent.setAction("ACTION_DOWNLOAD");
						intent.putExtra("EXTRA_MODE", DropboxActivity.MODE_OVERRIDE);
						intent.putExtra("EXTRA_FILEPAIRS", flist);
						// Set before launching so the result is routed to the download branch.
						mWaitCode = WAIT_DOWNLOAD;
						startActivityForResult(intent, ACTIVITY_DROPBOX);
					}
				})
				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//do nothing
					}
				})
				.show();
	}

	private void pick(File file){
		String msg;
		// Directory mode shows the path relative to the storage root; file mode shows only the
		// name.
		if(mode == MODE_DIR){
			msg = file.getAbsolutePath()
				.substring(Environment.getExternalStorageDirectory().getAbsolutePath().length());
			if(msg.equals("")){
				msg = "/";
			}
		} else {
			msg = file.getName();
		}
		new AlertDialog.Builder(this)
				.setMessage(String.format(getString(R.string.PickMessage), msg))
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.putExtra(MODE_EXTRA, mode);
						intent.putExtra(FILE_EXTRA, file.getAbsolutePath());
						setResult(RESULT_OK, intent);
						finish();
					}
				})
				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//do nothing
					}
				})
				.show();
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if(mode == MODE_DROPBOX_FILE){
			// Kept in a field because the dialog's OK callback reads it later to build both paths.
			mImportFile = parent.getItemAtPosition(pos)+"";
			pick(mImportFile);
		}else{

			File file = fileEntries.get(pos);
			// The parent entry is a directory too, so tapping it moves up by the same path.
			if (file.isDirectory()) {
				dir = file;
				listDir();
			} else {
				pick(file);
			}
		}
	}
	
	private class FileComparator implements Comparator<File>{

		public int compare(File lhs, File rhs) {
			// Skipped when dir has no parent, as at the filesystem root.
			if(dir.getParentFile() != null){
				if(lhs.equals(dir.getParentFile())){
					return -1;
				}else if(rhs.equals(dir.getParentFile())){
					return 1;
				}
			}
			if(lhs.isDirectory() == rhs.isDirectory()){
				// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
				return lhs.getName().compareTo(rhs.getName());
			}else if(lhs.isDirectory()){
				return -1;
			}else {
				return 1;
			}
		}
		
	}

}
