/*
 * Backs up the app's database file to an S3 bucket and restores it, naming the S3 object with
 * Util.getMD5 of the entered e-mail address followed by the password. Save and restore first check
 * the two fields and commit the user name and a DES-encrypted password to the default shared
 * preferences, so initView can refill them on the next visit. Each then runs an AsyncTask that
 * shows a progress dialog while it reaches S3 with credentials from a Cognito identity pool. A
 * restore downloads to a cache file and stores the file and its last-modified time in backupFile
 * and backupDate, which showRestoreConfirmation reads before passing the file to
 * AccData.restoreDB. After a successful download, needReboot makes the final OK restart the app's
 * launch activity.
 */
package jp.co.galdarel.AccountBookCore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.io.FileUtils;

/**
 * <p/>
 * ユーザー移行ページ。AWSのS3にアカウント単位でデータをバックアップ・復元する。
 * 復元時は、取得したバックアップの日時を表示して確認してから復元する。
 */
public class MigrationActivity extends Activity implements View.OnClickListener {

    private static final String encKey = "ENC_KEY_PLACEHOLDER";
    private static final String encSalt = "ENC_SALT_PLACEHOLDER";

    private static final byte[] iv = {(byte) 0xA7, (byte) 0xED, 0x11, (byte) 0xAD, 0x56, 0x6A,
            (byte) 0xE1, 0x1E, (byte) 0xFB, (byte) 0x91, 0x3D, (byte) 0xB5, (byte) 0xAC, 0x5F, 0x78, (byte) 0xCB};

    /**
     * The UTF-8 bytes of this value form the DES key used by both encryptIt and decryptIt, so
     * changing it means passwords already saved in preferences can no longer be read back.
     */
    private static String cryptoPass = "CRYPTO_PASS_PLACEHOLDER";

    private EditText user;
    private EditText pass;

    /**
     * showProgress creates a new dialog in each task's onPreExecute, and onPostExecute dismisses
     * whatever this field holds, so it refers only to the most recently shown dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Written by MigrateRestore on its worker thread and read on the UI thread by
     * showRestoreConfirmation, which runs only after onPostExecute reports success.
     */
    private Date backupDate;
    private File backupFile;
    /**
     * Set by each task's onPostExecute: false after an upload, and the download result after a
     * restore. The OK button in showConfirmation reads it.
     */
    private boolean needReboot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migration);
        initView();
    }

    /**
     * Connects the three buttons to onClick and fills the fields from the values that
     * validiateUserId saved earlier.
     */
    private void initView() {
        user = (EditText) findViewById(R.id.login_name);
        pass = (EditText) findViewById(R.id.login_password);

        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.restore).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        ((CheckBox) findViewById(R.id.login_check)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Each toggle of the check box switches the password field between these two input
                // types.
                if (checked) {
                    pass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        // Initialize Passwords
        String lastUser = PreferenceManager.getDefaultSharedPreferences(this).getString("migrateUser", "");
        user.setText(lastUser);

        // An absent preference and a value that decryptIt cannot decode (null) both leave the
        // password field empty.
        String encPass = PreferenceManager.getDefaultSharedPreferences(this).getString("migratePass", null);
        if (encPass != null) {
            String decPass = decryptIt(encPass);
            if (decPass != null) {
                pass.setText(decPass);
            } else {
                pass.setText("");
            }
        } else {
            pass.setText("");
        }
    }

    @Override
    public void onClick(View view) {
        // Save and restore both require validiateUserId to pass. The key is computed from the
        // fields at click time and handed to the task, so editing the fields afterwards does not
        // change which object the task uses.
        int id = view.getId();
        if (id == R.id.save) {
            // データをアップロード
            if (validiateUserId()) {
                new MigrateUpload(getKey()).execute();
            }
        } else if (id == R.id.restore) {
            // データをダウンロード
            if (validiateUserId()) {
                new MigrateRestore(getKey()).execute();
            }
        } else if (id == R.id.back) {
            finish();
        }
    }
    
    /**
     * The key depends only on the two field values. The same account and password entered on
     * another device therefore name the object that save uploaded there, and a different password
     * names a different object.
     */
    public String getKey() {
    	String password = pass.getText().toString();
    	String username = user.getText().toString();
    	return Util.getMD5(username + password);
    }

    /**
     * Accepts a user name that matches Patterns.EMAIL_ADDRESS and a password of at least 4
     * characters ("abc" fails, "abcd" passes). On success both are committed before any transfer
     * starts, so they are kept even if that transfer later fails. The password is stored only if
     * encryptIt returns non-null. On failure a toast is shown and preferences are left as they
     * were.
     */
    private boolean validiateUserId() {
        String password = pass.getText().toString();
        String username = user.getText().toString();
        if (isValidEmail(username) && password.length() >= 4) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("migrateUser", username).commit();
            String encPass = encryptIt(password);
            if (encPass != null) {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("migratePass", encPass).commit();
            }
        } else {
            Toast.makeText(this, getString(R.string.migrate_username_error), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * validate your email address format. Ex-yourname@example.com
     */
    public static final boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty is true for both null and "", so the matcher is never given null.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * OK always finishes this activity. When needReboot is true it first starts the package's
     * launch intent with CLEAR_TOP and NEW_TASK, so the app's entry activity opens again after a
     * restore.
     */
    private void showConfirmation(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (needReboot) {
                            Intent i = getBaseContext().getPackageManager()
                                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                        finish();
                    }
                });
        builder.show();
    }

    /**
     * Shows backupDate in yyyy/MM/dd HH:mm form, for example 2 p.m. becomes 14:00. Cancel does
     * nothing and leaves the downloaded file in the cache. OK calls restoreDB on the UI thread.
     * needReboot is still true here, so the following OK restarts the app whether restoreDB
     * succeeded or threw IOException.
     */
    private void showRestoreConfirmation() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String message = String.format(Locale.getDefault(), getString(R.string.migrate_restore_confirmation_message, sdf.format(backupDate)));
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.migrate_restore_confirmation)
                .setMessage(message)
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {}
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            AccData.restoreDB(MigrationActivity.this, backupFile.getAbsolutePath());
                            showConfirmation(getString(R.string.migrate), getString(R.string.migrate_restore_success));
                        } catch (IOException e) {
                            e.printStackTrace();
                            showConfirmation(getString(R.string.migrate), getString(R.string.migrate_restore_error));
                        }
                    }
                });
        builder.show();
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.migrate_checking));
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    /**
     * Sends the file at AccData.getDBPath to the bucket under key. S3 replaces any object already
     * stored under the same key, so each account keeps one backup.
     */
    private class MigrateUpload extends AsyncTask<Void, Void, Boolean> {

        private String key;

        MigrateUpload(String hash) {
            key = hash;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected Boolean doInBackground(Void... args) {
        	
            // Credentials come from a Cognito identity pool
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    getApplicationContext(),
                    "ap-northeast-1:COGNITO_IDENTITY_POOL_ID",
                    Regions.AP_NORTHEAST_1
            );

            try {
                AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider);
                File srcFile = new File(AccData.getDBPath(MigrationActivity.this));
                PutObjectRequest por = new PutObjectRequest("example-backup-bucket", key, srcFile);
                s3Client.putObject(por);
            } catch (AmazonClientException ex) {
                ex.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);
            progressDialog.dismiss();
            // Clearing needReboot means OK after an upload only closes this screen and does not
            // restart the app.
            needReboot = false;
            showConfirmation(getString(R.string.migrate), getString(res ? R.string.migrate_save_success : R.string.migrate_save_error));
        }
    }

    /**
     * Downloads the object named key into a local file and records its date. The UI thread asks
     * for confirmation before restoring, so the download alone changes no app data.
     */
    private class MigrateRestore extends AsyncTask<Void, Void, Boolean> {

        private String key;

        MigrateRestore(String hash) {
            key = hash;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected Boolean doInBackground(Void... args) {

            // Credentials come from a Cognito identity pool
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    getApplicationContext(),
                    "ap-northeast-1:COGNITO_IDENTITY_POOL_ID",
                    Regions.AP_NORTHEAST_1
            );

            AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider);

            GetObjectRequest gor = new GetObjectRequest("example-backup-bucket", key);

            try {
                S3Object object = s3Client.getObject(gor);
                if (object != null) {
                    // getExternalCacheDir returns null when external storage is unavailable; the
                    // internal cache directory is used instead. The file is named by the key, so
                    // repeated restores of one account overwrite the same cache file.
                    File dir = getExternalCacheDir();
                    if (dir == null) dir = getCacheDir();
                    backupFile = new File(dir, key);
                    FileUtils.copyInputStreamToFile(object.getObjectContent(), backupFile);
                    // The S3 last-modified time, which is the upload time of the backup, is the
                    // date the confirmation dialog shows.
                    backupDate = object.getObjectMetadata().getLastModified();
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);
            progressDialog.dismiss();
            // needReboot follows the download result, so a restart is offered only after a backup
            // was actually retrieved.
            needReboot = res;
            if (res) {
                showRestoreConfirmation();
            } else {
                showConfirmation(getString(R.string.migrate), getString(res ? R.string.migrate_restore_success : R.string.migrate_restore_error));
            }
        }
    }

    /**
     * Uses the "DES" transformation with the provider's default mode and padding, keyed from
     * cryptoPass. Returns the ciphertext as Base64 text with DEFAULT flags, which may include line
     * breaks, or null if any step throws.
     */
    public static String encryptIt(String value) {
        String ret = null;
        try {
            DESKeySpec keySpec = new DESKeySpec(cryptoPass.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);

            byte[] clearText = value.getBytes("UTF8");

            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            ret = Base64.encodeToString(cipher.doFinal(clearText), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reverses encryptIt: Base64 decoding, then DES decryption with the same key. Returns null on
     * any exception, such as text that is not valid Base64 or a padding error from data encrypted
     * under another key.
     */
    public static String decryptIt(String value) {
        String ret = null;
        try {
            DESKeySpec keySpec = new DESKeySpec(cryptoPass.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);

            byte[] encrypedPwdBytes = Base64.decode(value, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypedValueBytes = (cipher.doFinal(encrypedPwdBytes));

            ret = new String(decrypedValueBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
