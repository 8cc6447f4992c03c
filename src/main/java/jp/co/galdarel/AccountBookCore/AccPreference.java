/*
 * Presents the app's settings screen from an XML preference resource and adds custom handling for
 * password protection, automatic backups, account unlinking and opening the terms page. The
 * password is stored only as the hashCode of the typed text, and the hash of the empty string
 * means no password is set. Clicks on the password preferences set isEraseMode and rebuild a
 * shared dialog, whose OK handler checks the hashes, writes the new one and syncs the mPassword
 * checkbox. Turning on cloud backup without a linked account starts DropboxActivity, and
 * onActivityResult unchecks the box if linking did not succeed.
 */
package jp.co.galdarel.AccountBookCore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pririlix.dropbox.DropboxActivity;

import java.util.Locale;

public class AccPreference extends PreferenceActivity {
    /**
     * Dialog id passed to showDialog and onCreateDialog.
     */
    private static final int PASSWORD_DLG=0;
    /**
     * Request code for the linking activity, checked in onActivityResult.
     */
    private static final int ACTIVITY_DROPBOX = 0;
    /**
     * Chosen before each password dialog is built: true hides the new and confirm fields so that
     * OK clears the password.
     */
    private boolean isEraseMode;
    private SharedPreferences mPref;
    private boolean isDocomo;
    private boolean isSoftbank;
    private CheckBoxPreference mPassword,autobackup;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.setOrientation(this);

        mPref=PreferenceManager.getDefaultSharedPreferences(this);
        isDocomo =mPref.getBoolean("isDocomo", false);
        isSoftbank =mPref.getBoolean("isSoftbank", false);

        // Runs once per install: the first visit turns AutoRotate on for tablets only, and the
        // initAutoRotate flag stops later visits from overwriting the user's choice.
        if(!mPref.getBoolean("initAutoRotate", false)){
            mPref.edit().putBoolean("initAutoRotate", true).commit();
            mPref.edit().putBoolean("AutoRotate", Util.isTablet(this)).commit();
        }
        
        setContentView(R.layout.preference_view);
        addPreferencesFromResource(R.xml.preferences);

        Util.setTheme(this,AccData.getInstance(this).getDefaultBook().theme);

        findViewById(R.id.BCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((ListView)findViewById(android.R.id.list)).setSelector(R.drawable.state_list);

        mPassword=(CheckBoxPreference)findPreference("PasswordCheck");
        // The checkbox shows whether a password exists, meaning the stored hash differs from the
        // empty-string hash. That hash is also the default when nothing has been saved.
        final int savedPw=mPref.getInt("Password", "".hashCode());
        mPassword.setChecked(savedPw!="".hashCode());

        setupPrefs(); // set application version

        final CheckBoxPreference useAutoBackup = (CheckBoxPreference) findPreference("UseAutoBackup");
        // Returning true lets the framework store newValue at once. The alarm callback may then
        // overwrite both the checkbox and the stored flag with false if the alarm could not be
        // enabled.
        useAutoBackup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, final Object newValue) {
                AccReceiver.enableAlarmIfNot(AccPreference.this, new AccReceiver.AccAlarmStateListener() {
                    @Override
                    public void OnArarmStateChanged(boolean isEnabled) {
                        if(isEnabled){
                            useAutoBackup.setChecked((Boolean)newValue);
                            mPref.edit().putBoolean("UseAutoBackup",(Boolean)newValue).commit();
                        }else{
                            useAutoBackup.setChecked(false);
                            mPref.edit().putBoolean("UseAutoBackup",false).commit();
                        }
                    }
                });
                return true;
            }
        });

        autobackup =(CheckBoxPreference)findPreference("autobackupDB");
        autobackup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                autobackup.setChecked((Boolean)newValue); // toggle
                // Linking is only offered when the box has just been turned on. Cancel leaves it
                // checked with no linked account.
                if(autobackup.isChecked()&&!DropboxActivity.isLinked(AccPreference.this)){
                    new AlertDialog.Builder(AccPreference.this)
                    .setTitle(R.string.autobackupDB_dlg_Title)
                    .setMessage(R.string.autobackupDB_dlg_Message)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(AccPreference.this,DropboxActivity.class);
                            intent.setAction("ACTION_LINK");
                            startActivityForResult(intent, ACTIVITY_DROPBOX );
                        }
                    }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
                return true;
            }
        });
        
        // Free mode and either carrier flag remove both the cloud backup option and the unlink
        // option. The checkbox is cleared first so that no stale true value remains stored once it
        // is hidden.
        if(AccData.isFreeMode(this) || isDocomo || isSoftbank){
            autobackup.setChecked(false);
            PreferenceCategory pc=(PreferenceCategory)findPreference("BackupCategory");
            pc.removePreference(autobackup);
            
            pc=(PreferenceCategory)findPreference("passwordCategory");
            pc.removePreference(findPreference("unlinkDB"));
        }

    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Any result other than RESULT_OK from the linking activity, such as the user backing out,
        // leaves no linked account, so automatic backup is switched off again.
        if(requestCode==ACTIVITY_DROPBOX && resultCode!=RESULT_OK)
            autobackup.setChecked(false);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        
        boolean ret=true;
        String key=preference.getKey();
        
        // removeDialog discards the cached managed dialog so that onCreateDialog runs again.
        // Otherwise the old field visibility and the savedPw captured earlier would be reused.
        if(key.equals("PasswordPref")){
            isEraseMode=false;
            removeDialog(PASSWORD_DLG);
            showDialog(PASSWORD_DLG);
        }else if(key.equals("PasswordCheck")){
            int savedPw=mPref.getInt("Password", "".hashCode());
            // Tapping the checkbox with a password set opens the dialog in erase mode. With no
            // password set, it opens the set-password form.
            isEraseMode=(savedPw!="".hashCode()); // when pw exist, set erase mode
            removeDialog(PASSWORD_DLG);
            showDialog(PASSWORD_DLG);
        }else if(preference.getTitle().equals(this.getString(R.string.unlinkDB))){
            DropboxActivity.unlink(this);
            Toast.makeText(this, R.string.unlinkDBDone, Toast.LENGTH_SHORT).show();
            CheckBoxPreference backupdb = (CheckBoxPreference) findPreference("autobackupDB");
            backupdb.setChecked(false);
        }else if(key.equals("terms")){
            // The isSoftbank flag is read again from preferences, and only when it is set does the
            // user confirm before the browser opens. Both branches show a toast if no app can
            // handle the URL.
            mPref=PreferenceManager.getDefaultSharedPreferences(this); 
            boolean isSoftbank =mPref.getBoolean("isSoftbank", false); 
            if(isSoftbank){ 
                new AlertDialog.Builder(this) 
                .setTitle("外部サイトへの接続")
                .setMessage("App Pass外のサイトへ接続します\r\nよろしいですか")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://www.vendor-site.example/corp/userpolicy.html"));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(AccPreference.this, R.string.CannotOpen, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("いいえ", null)
                .show();
            }else{
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.vendor-site.example/corp/userpolicy.html"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(AccPreference.this, R.string.CannotOpen, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }else{
            // Other preferences keep the default behaviour, such as opening nested screens.
            ret=super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        
        return ret;
    }

    /**
     * Builds the "about" summary as the app name, versionName and #versionCode, for example "MyApp
     * 1.2 #15". If the package lookup fails, the summary stays empty. The isDocomo flag adds an
     * extra label in front.
     */
    private void setupPrefs() {
        PreferenceScreen about=(PreferenceScreen)this.getPreferenceManager().findPreference("about");
        String summary="";
        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            String version = pi.versionName;
            int build = pi.versionCode;
            summary = String.format(Locale.getDefault(), "%s %s #%d", 
                    getString(R.string.app_name),version,build);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(isDocomo) summary=getString(R.string.DocomoZemi)+" "+summary;
        about.setSummary(summary);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch(id){
        case PASSWORD_DLG:
            // One layout holds the old, new and confirm fields. Visibility chooses the mode: with
            // no saved password the old field is hidden, and in erase mode the new and confirm
            // fields are hidden.
            final View dlgView = getLayoutInflater().inflate(R.layout.passwordpref, null);

            // The hash is captured when the dialog is built, and each button handler compares
            // against this value.
            final int savedPw=mPref.getInt("Password", "".hashCode());

            if(savedPw=="".hashCode()){
                ((EditText)dlgView.findViewById(R.id.OldPw)).setVisibility(View.GONE);
            }else if(isEraseMode){
                ((EditText)dlgView.findViewById(R.id.NewPw)).setVisibility(View.GONE);
                ((EditText)dlgView.findViewById(R.id.ConfPw)).setVisibility(View.GONE);
            }

            final Context activity=this;

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setView(dlgView)
            .setTitle(getString(isEraseMode?R.string.PasswordErase:R.string.PasswordMenu))
            .setPositiveButton(R.string.OK  
                    , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Hidden fields stay empty and hash to the no-password value, so one check
                    // covers all modes. Setting a first password works because the hidden old
                    // field matches a saved empty hash. Erasing works because the hidden new and
                    // confirm fields match each other and store the empty hash. Changing a
                    // password needs the correct old text and two equal new entries.
                    int oldPw=((EditText)dlgView.findViewById(R.id.OldPw)).getText().toString().hashCode();
                    int newPw=((EditText)dlgView.findViewById(R.id.NewPw)).getText().toString().hashCode();
                    int confPw=((EditText)dlgView.findViewById(R.id.ConfPw)).getText().toString().hashCode();

                    if(savedPw==oldPw && newPw==confPw){
                        mPref.edit().putInt("Password", newPw).commit();
                        // Saving an empty new password also counts as erasing, even outside erase
                        // mode, so the checkbox and the message follow what was actually stored.
                        boolean isEraseMode=newPw=="".hashCode();
                        mPassword.setChecked(!isEraseMode);
                        Toast.makeText(activity,
                                activity.getString(isEraseMode?R.string.PasswordErased:R.string.PwChanged)
                                ,Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(activity,
                                activity.getString(R.string.PwError)
                                ,Toast.LENGTH_LONG).show();
                        // On a mismatch, Cancel or a back-press, the checkbox is restored to match
                        // the password that is still stored. This undoes the toggle the click made
                        // before the dialog opened.
                        mPassword.setChecked(savedPw!="".hashCode());
                    }
                }
            })
            .setNegativeButton(getString(R.string.Cancel)
                    , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mPassword.setChecked(savedPw!="".hashCode());
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mPassword.setChecked(savedPw!="".hashCode());
                }
            });
            dlg=builder.create();
            break;

        default:
            dlg=super.onCreateDialog(id);
        }
        return dlg;
    }
}
