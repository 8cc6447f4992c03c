/*
 * Launch screen that reads the log level from the app's manifest meta-data, installs the
 * bug-report exception handler, turns FreeMode off, applies the last saved theme, and then either
 * opens AccountBook2 at once or first asks for a password. onFinishSubmit makes that choice; it
 * runs at the end of onCreate and also serves as the BugReport submit callback. The password
 * dialog compares the hash of the typed text with the int saved under "Password". A wrong entry
 * rebuilds the same dialog with a new title.
 */
package jp.co.galdarel.AccountBook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.pririlix.bugreport.BugReport;
import com.pririlix.bugreport.Log;

import jp.co.galdarel.AccountBookCore.AccountBook2;
import jp.co.galdarel.AccountBookCore.Util;

public class AccountBookPro extends Activity implements BugReport.OnBugSubmitListener {
    private final int PASSWORD_DLG = 0;

    private SharedPreferences mPref;
    private Handler mHandler;
    private Activity mActivity;
    private String mPasswordTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ログレベル設定
        try {
            // GET_META_DATA is needed for info.metaData to be filled; if the package lookup fails,
            // logging falls back to SILENT.
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String logLevel = info.metaData.getString("logLevel");
            Log.setLogLevel(logLevel);
        } catch (PackageManager.NameNotFoundException e) {
            Log.setLogLevel(Log.SILENT);
        }

        // bug report処理
        BugReport bp = new BugReport(this);
        // The handler is registered before the layout and preferences are touched, so exceptions
        // from the rest of onCreate are already caught.
        bp.registerExceptionHandler();

        setContentView(R.layout.launch);

        mActivity = this;
        mHandler = new Handler();
        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        // 「無料版モード」を無効化
        mPref.edit().putBoolean("FreeMode", false).commit();

        // 前回の色設定を取得
        String defTheme = getString(R.string.defaultTheme);
        // The theme is applied before any password check, so the dialog already uses the saved
        // colours.
        Util.setTheme(this, mPref.getString("LastTheme", defTheme));

        onFinishSubmit();
    }

    @Override
    public void onFinishSubmit() {
        // パスワードが設定されているか
        mPasswordTitle = getString(R.string.Password);
        // Only an int hash of the password is stored. The empty string's hash is both the default
        // and the "no password" value, so saving an empty password acts the same as having none.
        final int savedPw = mPref.getInt("Password", "".hashCode());

        if (savedPw != "".hashCode()) {
            // パスワード入力画面を表示
            mActivity.showDialog(PASSWORD_DLG);
        } else {
            startApplication();
        }
    }

    private void startApplication() {
        Intent intent = new Intent(this, AccountBook2.class);
        // CLEAR_TOP together with finish() takes this launch screen off the stack, so Back from
        // the main screen does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;

        if (id == PASSWORD_DLG) {
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.passworddlg, null);

            // The value is read again here because the framework calls onCreateDialog on its own,
            // apart from onFinishSubmit.
            final int savedPw = mPref.getInt("Password", "".hashCode());
            final EditText pwEdit = (EditText) view.findViewById(R.id.password);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setView(view)
            .setTitle(mPasswordTitle)
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    int pw = pwEdit.getText().toString().hashCode();

                    if (pw == savedPw) {
                        startApplication();
                    } else {
                        // パスワードが間違っている
                        mPasswordTitle = getString(R.string.WrongPassword);
                        // removeDialog drops the cached dialog so that showDialog calls
                        // onCreateDialog again with the new title. Posting the call delays it
                        // until this click handler has returned and the dismiss below has run.
                        mHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(PASSWORD_DLG);
                                showDialog(PASSWORD_DLG);
                            }
                        });
                        dialog.dismiss();
                    }
                }
            })
            .setNegativeButton(getString(R.string.Finish), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Finish closes this activity without starting AccountBook2. Because the
                    // dialog can't be cancelled, this and OK are the only ways out.
                    mActivity.finish();
                }
            });
            dialog = builder.create();
        }
        return dialog;
    }
}
