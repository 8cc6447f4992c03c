/*
 * Runs one background upload for each start request. onStart copies a DropboxActivity.FilePair and
 * a delete count from the intent into fields, and an UploadTask then calls
 * DropboxActivity.silentUpload and, for a positive count, DropboxActivity.autoDelete on "/Backup".
 * The task reads those shared fields when it runs, so a later start overwrites them even for a
 * task already in progress. The service stops itself only when the task that finishes is still the
 * newest one in mTask.
 */
package jp.co.galdarel.AccountBookCore;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.pririlix.bugreport.Log;
import com.pririlix.dropbox.DropboxActivity;

public class UploadService extends Service {
	private static final String TAG = "UploadService";
	 
    private final IBinder mBinder = new LocalBinder();
    private UploadTask mTask;
    private String mSrc;
    private String mDest;
    private int mDeleteCount;
    
    @Override
    public void onCreate() {
    	// The new task is still PENDING, so the first onStart can execute it directly. An
    	// AsyncTask instance can be executed only once.
    	mTask = new UploadTask();
    }

	@Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i(TAG,"onStart");
        // The intent must carry a FilePair under "EXTRA_FILES"; without one, getSerializableExtra
        // returns null and reading localPath throws.
        final DropboxActivity.FilePair files = (DropboxActivity.FilePair) intent.getSerializableExtra("EXTRA_FILES");
		mSrc = files.localPath;
		mDest = files.dbPath;
		// A count of 0, which is also the default, makes the task skip autoDelete.
		mDeleteCount = intent.getIntExtra("DeleteCount", 0);
		// 前のアップロード中にもう一度開始されたときは、新しいタスクで実行する
		if (mTask.getStatus() != AsyncTask.Status.PENDING) mTask = new UploadTask();
		mTask.execute();
    }
    
    private void stop() {
    	stopSelf();
    }

    @Override
    public void onDestroy() {
	    Log.i(TAG,"onDestroy");
	    try {
			// A cancelled AsyncTask does not get onPostExecute, so a task cancelled here never
			// calls stop.
			mTask.cancel(true);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
    }

	@Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
    	UploadService getService() {
            return UploadService.this;
        }
    }
    
    private class UploadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			Log.i(TAG,"UploadTask Started");
			DropboxActivity.silentUpload(getApplicationContext(), mSrc, mDest);
			if (mDeleteCount > 0) DropboxActivity.autoDelete(getApplicationContext(),"/Backup",mDeleteCount);
			return null;
		}
    	
		@Override
		protected void onPostExecute(Void res) {
			super.onPostExecute(res);
			// 後から開始されたタスクが残っている間はサービスを止めない
			if (this == mTask) stop();
		}
    }
    
}
