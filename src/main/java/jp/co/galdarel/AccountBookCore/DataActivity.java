/*
 * Drives one screen that exports or imports CSV files and backs up or restores the database, with
 * the job chosen by the int passed under MODE_EXTRA. onCreate reads the mode and an optional
 * filter, and initView shows only the widgets that job needs. updateView then switches the
 * directory rows for SD or Dropbox storage. DirButton opens FilePicker through selectFile, and
 * onActivityResult stores the chosen directory label or pickedFile. DoButton runs doAction, which
 * shows a progress dialog and does the work on a new thread. Finished SD jobs post a result
 * dialog; Dropbox jobs write into the cache dir and start an upload, whose result opens the
 * dialog.
 */
package jp.co.galdarel.AccountBookCore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pririlix.dropbox.DropboxActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The activity is the click listener for the directory, action and cancel buttons and the item
 * listener for the mode spinner. The storage spinner has its own anonymous listener.
 */
public class DataActivity extends Activity implements View.OnClickListener, AccReceiver.AccAlarmStateListener,
		AdapterView.OnItemSelectedListener {
	/**
	 * Request codes that onActivityResult routes on. ACTIVITY_DROPBOX (1) is declared further down
	 * and must stay different from this one.
	 */
	private static final int ACTIVITY_FILEPICKER = 0;
	/**
	 * Ids for the managed dialogs built in onCreateDialog. They are a separate numbering from the
	 * request codes, so sharing values with them is harmless.
	 */
	private static final int PROGRESS_DIALOG = 0;
	private static final int SUCCESS_DIALOG = 1;
	private static final int ERROR_DIALOG = 2;
	/**
	 * These equal the storage spinner positions, because the spinner listener assigns its position
	 * straight to mStorage.
	 */
	private static final int STORAGE_SD = 0;
	private static final int STORAGE_DROPBOX = 1;
	
	public static final String MODE_EXTRA = "Mode";
	public static final String FILTER_EXTRA = "Filter";
	public static final int MODE_EXPORT = 0;
	public static final int MODE_IMPORT = 1;
	public static final int MODE_BACKUP = 2;
	public static final int MODE_RESTORE = 3;
	public static final int MODE_MIGRATION = 4;
	public static final int ERROR = -1;
	
	private TextView title;
	private Spinner storageSpin;
	/**
	 * Stays 0 (SD) unless the storage spinner is shown and reports a selection.
	 */
	protected int mStorage;
	private TextView dirLabel;
	private View dirLayout;
	private View dirPickLayout;
	private EditText nameEdit;
	private TextView nameExt;
	private View nameLayout;
	private View filePickLayout;
	private TextView fileLabel;
	private Spinner modeSpin;
	private View modeLayout;
	private CheckBox autoBackupCheck;
	private Button actionButton;
	private AccData mAccData;
	private Context mContext;
	private Handler mHandler;
	private int mode;
	/**
	 * Set only by a file pick with picker mode 0 or 2. Import and restore refuse to run while it
	 * is null or the file does not exist.
	 */
	private File pickedFile;
	private AccRecords.FilterRecord filter;
	private SharedPreferences mPref;
	/**
	 * Holds the mode spinner position, read on the UI thread before the worker thread starts, so
	 * the worker sees a fixed value.
	 */
	private int option;
	private boolean isDocomo;
	private boolean isSoftbank;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOrientation(this);
		setContentView(R.layout.data_activity);
		mAccData = AccData.getInstance(this);
		mContext = this;
		mHandler = new Handler();
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		isDocomo = mPref.getBoolean("isDocomo", false);
		isSoftbank = mPref.getBoolean("isSoftbank", false);
		
		Util.setTheme(this, mAccData.getDefaultBook().theme);
		mode = getIntent().getIntExtra(MODE_EXTRA, ERROR);
		if (mode == ERROR) finish();
		// May be null when the caller sent no filter. Only detailed export uses it.
		filter = (AccRecords.FilterRecord) getIntent().getSerializableExtra(FILTER_EXTRA);
		initView();
	}
	
	private void initView() {
		// With free mode or either preference flag set, the storage row is hidden and every job
		// uses SD storage.
		if (AccData.isFreeMode(this) || isDocomo || isSoftbank) {
			findViewById(R.id.StorageLayout).setVisibility(View.GONE);
			mStorage = STORAGE_SD;
		} else {
			findViewById(R.id.StorageLayout).setVisibility(View.VISIBLE);
			storageSpin = (Spinner) findViewById(R.id.StorageSpinner);
			String[] choices = getResources().getStringArray(R.array.storageChices);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
					choices);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			storageSpin.setAdapter(adapter);
			// Restores the last chosen storage. The listener below saves each new choice under
			// "DataStorage" and refreshes the directory rows.
			storageSpin.setSelection(mPref.getInt("DataStorage", 0));
			storageSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							mStorage = position;
							mPref.edit().putInt("DataStorage", position).commit();
							updateView();
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							mStorage = STORAGE_SD;
						}
					});
		}

		dirLabel = (TextView) findViewById(R.id.DirLabel);
		String backupDir = mPref.getString("backupDir", AccData.getBackupDir(this));
		// Strips the external storage root so only the part below it is shown, e.g. root
		// "/mnt/sdcard" and backupDir "/mnt/sdcard/AccountBook" show "/AccountBook". selectFile
		// and doAction prepend the root again, so backupDir must start with that root.
		String dispName = backupDir.substring(Environment.getExternalStorageDirectory().getPath().length());
		dirLabel.setText(dispName);
		dirLayout = findViewById(R.id.DirLayout);
		dirPickLayout = findViewById(R.id.dirPickLayout);
		
		findViewById(R.id.DirButton).setOnClickListener(this);
		
		nameLayout = findViewById(R.id.NameLayout);
		nameEdit = (EditText) findViewById(R.id.NameEdit);
		nameExt = (TextView) findViewById(R.id.NameExtention);
		
		filePickLayout = findViewById(R.id.FilePickLayout);
		fileLabel = (TextView) findViewById(R.id.FileLabel);
		
		modeLayout = findViewById(R.id.ModeLayout);
		modeSpin = (Spinner) findViewById(R.id.ModeSpinner);
		// Lets a change of export kind rename the proposed file (see onItemSelected).
		modeSpin.setOnItemSelectedListener(this);
		
		autoBackupCheck = (CheckBox) findViewById(R.id.AutobackupCheck);
		autoBackupCheck.setChecked(mPref.getBoolean("UseAutoBackup", false));
		autoBackupCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Ticking or unticking only asks AccReceiver to enable the alarm. The
						// checkbox and preference are settled in the OnArarmStateChanged callback.
						AccReceiver.enableAlarmIfNot(DataActivity.this, DataActivity.this);
					}
				});

		title = (TextView) findViewById(R.id.RETitle);
		actionButton = (Button) findViewById(R.id.DoButton);
		actionButton.setOnClickListener(this);
		findViewById(R.id.CancelButton).setOnClickListener(this);
		findViewById(R.id.dirTitle).requestFocus();
		
		// Export and backup show a name field with a timestamped default and hide the file label.
		// Import and restore hide the name and show the picked file. Only export and import keep
		// the mode spinner, and only backup and restore keep the auto-backup checkbox.
		switch (mode) {
		case MODE_EXPORT:
			title.setText(R.string.exportCsvMenu);
			filePickLayout.setVisibility(View.GONE);
			nameEdit.setText("book" + generateFileNameByDate());
			nameExt.setText(".csv");
			autoBackupCheck.setVisibility(View.GONE);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
					getResources().getStringArray(R.array.ExportModeChices));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			modeSpin.setAdapter(adapter);
			actionButton.setText(R.string.exportCsvAction);
			break;
		case MODE_IMPORT:
			title.setText(R.string.importCsvMenu);
			nameLayout.setVisibility(View.GONE);
			autoBackupCheck.setVisibility(View.GONE);
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
					getResources().getStringArray(R.array.ImportModeChices));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			modeSpin.setAdapter(adapter);
			fileLabel.setText(R.string.FileNameHint);
			actionButton.setText(R.string.importCsvAction);
			break;
		case MODE_BACKUP:
			title.setText(R.string.backupMenu);
			filePickLayout.setVisibility(View.GONE);
			nameEdit.setText("book" + generateFileNameByDate());
			nameExt.setText(".bak");
			modeLayout.setVisibility(View.GONE);
			actionButton.setText(R.string.backupAction);
			break;
		case MODE_RESTORE:
			title.setText(R.string.restoreMenu);
			nameLayout.setVisibility(View.GONE);
			modeLayout.setVisibility(View.GONE);
			fileLabel.setText(R.string.FileNameHint);
			actionButton.setText(R.string.restoreAction);
			break;
		case MODE_MIGRATION:
			title.setText(R.string.restoreMenu);
			nameLayout.setVisibility(View.GONE);
			modeLayout.setVisibility(View.GONE);
			fileLabel.setText(R.string.FileNameHint);
			actionButton.setText(R.string.restoreAction);
			break;
		}
		updateView();
	}
	
	/**
	 * For Dropbox, writing jobs (backup, export) hide the directory label and keep the picker row;
	 * reading jobs do the opposite. For SD, both rows are shown.
	 */
	protected void updateView() {
		if (mStorage == STORAGE_DROPBOX) {
			if (mode == MODE_BACKUP || mode == MODE_EXPORT) {
				dirLayout.setVisibility(View.GONE);
				dirPickLayout.setVisibility(View.VISIBLE);
			} else {
				dirLayout.setVisibility(View.VISIBLE);
				dirPickLayout.setVisibility(View.GONE);
			}
		} else {
			dirPickLayout.setVisibility(View.VISIBLE);
			dirLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.DirButton) {
			selectFile();
		} else if (id == R.id.DoButton) {
			doAction();
		} else if (id == R.id.CancelButton) {
			finish();
		}
	}
	
	private static final int ACTIVITY_DROPBOX = 1;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTIVITY_FILEPICKER:
			if (resultCode == RESULT_OK) {
				// Matched against the Mode values selectFile sends: 1 picks a directory, 0 an SD
				// file, 2 a Dropbox path.
				int pickMode = data.getIntExtra("Mode", 0);
				if (pickMode == FilePicker.MODE_DIR) {
					String path = data.getStringExtra("Dir");
					String dispName = path.substring(Environment.getExternalStorageDirectory().getPath().length());
					dirLabel.setText(dispName);
				} else if (pickMode == FilePicker.MODE_FILE || pickMode == FilePicker.MODE_DROPBOX_FILE) {
					String path = data.getStringExtra("Dir");
					File f = new File(path);
					// A Dropbox path is not under external storage, so the directory label is
					// updated only for SD picks.
					if (mStorage == STORAGE_SD) {
						String dispName = f.getParent().substring(Environment.getExternalStorageDirectory().getPath().length());
						dirLabel.setText(dispName);
					}
					fileLabel.setText(f.getName());
					pickedFile = f;
				}
			}
			break;
		case ACTIVITY_DROPBOX:
			// Only upload results are handled. Without data, or with any other action, no dialog
			// is shown.
			if (data == null || !data.getAction().equals("ACTION_UPLOAD"))
				return;
			if (resultCode == RESULT_OK) {
				showDialog(SUCCESS_DIALOG);
			} else {
				showDialog(ERROR_DIALOG);
			}
			break;
		default: super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void selectFile() {
		Intent intent = new Intent(this, FilePicker.class);
		switch (mode) {
		case MODE_EXPORT:
			intent.putExtra("Mode", FilePicker.MODE_DIR);
			// The full SD directory is rebuilt as storage root plus the displayed label.
			intent.putExtra("Dir", Environment.getExternalStorageDirectory().getPath() + dirLabel.getText().toString());
			break;
		case MODE_IMPORT:
			if (mStorage == STORAGE_SD) {
				intent.putExtra("Mode", FilePicker.MODE_FILE);
				intent.putExtra("Dir", Environment.getExternalStorageDirectory().getPath() + dirLabel.getText().toString());
			} else {
				intent.putExtra("Mode", FilePicker.MODE_DROPBOX_FILE);
				// Dropbox CSV picks start in /CSV, the folder that export uploads into.
				intent.putExtra("Dir", "/CSV");
			}
			intent.putExtra("Ext", "csv");
			break;
		case MODE_BACKUP:
			intent.putExtra("Mode", FilePicker.MODE_DIR);
			intent.putExtra("Dir", Environment.getExternalStorageDirectory().getPath() + dirLabel.getText().toString());
			break;
		case MODE_RESTORE:
			if (mStorage == STORAGE_SD) {
				intent.putExtra("Mode", FilePicker.MODE_FILE);
				intent.putExtra("Dir", Environment.getExternalStorageDirectory().getPath() + dirLabel.getText().toString());
			} else {
				intent.putExtra("Mode", FilePicker.MODE_DROPBOX_FILE);
				// Dropbox restore picks start in /Backup, where backup uploads go.
				intent.putExtra("Dir", "/Backup");
			}
			intent.putExtra("Ext", "bak");
			break;
		}
		
		startActivityForResult(intent, ACTIVITY_FILEPICKER);
	}
	
	private void doAction() {
		switch (mode) {
		case MODE_EXPORT:
			// Position 0 is a plain export, 1 an export with detail using the current filter, and
			// 2 the category CSV.
			option = modeSpin.getSelectedItemPosition();
			showDialog(PROGRESS_DIALOG);
			new Thread(new Runnable() {
				@Override
				public void run() {
					String dirName;
					if (mStorage == STORAGE_DROPBOX) {
						// For Dropbox the file is first written to the cache dir and uploaded
						// afterwards.
						dirName = getCacheDir().getAbsolutePath();
					} else {
						dirName = Environment.getExternalStorageDirectory() + dirLabel.getText().toString();
					}
					// The extension is appended before normalizing, so it goes through the same
					// character replacement as the name.
					String fileName = normalizeFileName(nameEdit.getText().toString() + ".csv");
					File file = new File(dirName, fileName);
					ImportExport2 ie = new ImportExport2(mContext, mHandler, mAccData);
					boolean res;
					if (option != 2) {
						boolean withDetail = (option == 0) ? false : true;
						if (withDetail) { //現在のフィルタを設定
							// The caller's filter is applied and the query re-run, so the detailed
							// export covers the filtered records.
							mAccData.setCurFilter(filter);
							mAccData.execQuery();
						}
						res = ie.exportCsvToSD(withDetail, file.getAbsolutePath());
					} else {
						res = ie.exportCategoryCsvToSD(file.getAbsolutePath());
					}
					dismissDialog(PROGRESS_DIALOG);
					if (mStorage == STORAGE_DROPBOX && res) {
						Intent intent = new Intent(mContext, DropboxActivity.class);
						intent.setAction("ACTION_UPLOAD");
						intent.putExtra("EXTRA_MODE", DropboxActivity.MODE_OVERRIDE);
						ArrayList<DropboxActivity.FilePair> files = new ArrayList<DropboxActivity.FilePair>();
						try {
							// The upload source is the file just written, and the remote path
							// is "/CSV/" plus that file's name. The result arrives in
							// onActivityResult under ACTIVITY_DROPBOX.
							files.add(new DropboxActivity.FilePair(file.getAbsolutePath(), "/CSV/" + file.getName()));
							intent.putExtra("EXTRA_FILEPAIRS", files);
							startActivityForResult(intent, ACTIVITY_DROPBOX);
						} catch (Exception e) {
							e.printStackTrace();
							postDialog(ERROR_DIALOG);
						}
					} else {
						// On SD, or when the export failed, the result dialog is posted to the UI
						// thread, because this code runs on the worker thread.
						postDialog(res ? SUCCESS_DIALOG : ERROR_DIALOG);
					}
				}
			}).start();
			break;
		case MODE_IMPORT:
			if (pickedFile == null || !pickedFile.exists()) {
				Toast.makeText(this, R.string.PleaseSelectFile, Toast.LENGTH_SHORT).show();
				return;
			}
			option = modeSpin.getSelectedItemPosition();
			showDialog(PROGRESS_DIALOG);
			new Thread(new Runnable() {
				@Override
				public void run() {
					ImportExport2 ie = new ImportExport2(mContext, mHandler, mAccData);
					boolean res;
					if (option != 2) {
						// Position 0 passes true as the second ImportCsvFromSD argument; position
						// 1 passes false.
						res = ie.ImportCsvFromSD(pickedFile.getAbsolutePath(), option == 0 ? true : false);
					} else {
						res = ie.ImportCategoryCsvFromSD(pickedFile.getAbsolutePath());
					}
					dismissDialog(PROGRESS_DIALOG);
					postDialog(res ? SUCCESS_DIALOG : ERROR_DIALOG);
				}
			}).start();
			break;
		case MODE_BACKUP:
			showDialog(PROGRESS_DIALOG);
			new Thread(new Runnable() {
				@Override
				public void run() {
					String dirName;
					if (mStorage == STORAGE_DROPBOX) {
						dirName = getCacheDir().getAbsolutePath();
					} else {
						dirName = Environment.getExternalStorageDirectory() + dirLabel.getText().toString();
					}
					String fileName = normalizeFileName(nameEdit.getText().toString() + ".bak");
					File file = new File(dirName, fileName);
					// Stays SUCCESS_DIALOG unless backupDB throws IOException.
					int dlgid = SUCCESS_DIALOG;
					try {
						AccData.backupDB(mContext, file);
					} catch (IOException e) {
						e.printStackTrace();
						dlgid = ERROR_DIALOG;
					}
					dismissDialog(PROGRESS_DIALOG);
					if (mStorage == STORAGE_DROPBOX && dlgid == SUCCESS_DIALOG) {
						Intent intent = new Intent(mContext, DropboxActivity.class);
						intent.setAction("ACTION_UPLOAD");
						intent.putExtra("EXTRA_MODE", DropboxActivity.MODE_OVERRIDE);
						ArrayList<DropboxActivity.FilePair> files = new ArrayList<DropboxActivity.FilePair>();
						// The backup is uploaded under "/Backup/" with the same file name it got
						// in the cache dir.
						files.add(new DropboxActivity.FilePair(file.getAbsolutePath(), "/Backup/" + file.getName()));
						intent.putExtra("EXTRA_FILEPAIRS", files);
						startActivityForResult(intent, ACTIVITY_DROPBOX);
					} else {
						postDialog(dlgid);
					}
				}
			}).start();
			break;
		case MODE_RESTORE:
			if (pickedFile == null || !pickedFile.exists()) {
				Toast.makeText(this, R.string.PleaseSelectFile, Toast.LENGTH_SHORT).show();
				return;
			}
			showDialog(PROGRESS_DIALOG);
			new Thread(new Runnable() {
				@Override
				public void run() {
					int dlgid = SUCCESS_DIALOG;
					try {
						// The open database is closed before restoreDB replaces it from the picked
						// file.
						mAccData.close();
						AccData.restoreDB(mContext, pickedFile.getAbsolutePath());
					} catch (IOException e) {
						e.printStackTrace();
						dlgid = ERROR_DIALOG;
					}
					dismissDialog(PROGRESS_DIALOG);
					postDialog(dlgid);
				}
			}).start();
			break;
		}
	}
	
	/**
	 * showDialog has to run on the main thread. mHandler is created in onCreate on that thread, so
	 * posting through it moves the call there from the workers.
	 */
	private void postDialog(final int id) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showDialog(id);
			}
		});
	}
	
	/**
	 * The Activity caches each managed dialog by id, so each is built once and shown again on
	 * later showDialog calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case SUCCESS_DIALOG:
			dialog = new AlertDialog.Builder(mContext)
						.setTitle(R.string.Confirmation)
						.setMessage(R.string.CompletedSuccess)
						.setCancelable(false)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
                                //インテントを使用して再起動
                                Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                // The launch activity of this package is started in a new task
                                // with everything above it cleared, and this screen finishes, so
                                // the app reopens with the restored or imported data.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
							}
						}).create();
			break;
		case ERROR_DIALOG:
			dialog = new AlertDialog.Builder(mContext)
			.setTitle(R.string.Confirmation)
			.setMessage(R.string.CompletedError)
			.setCancelable(false)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    //インテントを使用して再起動
                    Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                    // On error the launch activity is brought back with only CLEAR_TOP, and this
                    // activity does not call finish here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
				}
			}).create();
			break;
		case PROGRESS_DIALOG:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			// Indeterminate and not cancelable, so the user cannot leave while the worker thread
			// runs. The worker dismisses it when done.
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.setMessage(getString(R.string.PleaseWait));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	private String generateFileNameByDate() {
		// Produces six digits, a hyphen and six more digits in the default locale. It follows
		// "book" in the proposed file name.
		final SimpleDateFormat df = new SimpleDateFormat("yyMMdd-HHmmss", Locale.getDefault());
		String fileName = df.format(Calendar.getInstance().getTime());
		return fileName;
	}

	@Override
	public void OnArarmStateChanged(boolean enabled) {
		autoBackupCheck.setChecked(enabled ? autoBackupCheck.isChecked() : false);
		mPref.edit().putBoolean("UseAutoBackup", autoBackupCheck.isChecked()).commit();
	}
	
	/**
	 * Each listed character is replaced wherever it occurs. '<' and '>' become ']' and '[', and
	 * the rest become '_', e.g. "my book?.csv" becomes "my_book_.csv".
	 */
	public static String normalizeFileName(String filename) {
		return filename.replace("<", "]").replace(">", "[").replace(":", "_")
						.replace("*", "_").replace("?", "_").replace("\"", "_")
						.replace("/", "_").replace("\\", "_").replace("|", "_").replace(" ", "_")
						.replace("\ufffd@", "_");
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Only export reacts. Choosing position 2 (category) turns every "book" in the name into
		// "category", and any other position turns it back, e.g. "book-x" and "category-x". The
		// regex patterns are plain words, so they match literally.
		switch (mode) {
		case MODE_EXPORT:
			String path = nameEdit.getText().toString();			
			if (position != 2) {
				path = path.replaceAll("category", "book");
			} else {
				path = path.replaceAll("book", "category");
			}
			nameEdit.setText(path);
			break;
		default:
			break;
		}

	}

	/**
	 * The spinner always keeps a selection, so there is nothing to reset.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
