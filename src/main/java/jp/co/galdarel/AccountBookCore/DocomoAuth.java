/*
 * Binds to an external LMS service, asks it to initialize this app by package name, and reports
 * the outcome to a DocomoAuthListener. bind starts the process: if binding fails, onDocomoBindFail
 * is posted; once connected, initializeContentsApp is called with a callback whose response is
 * posted back through mHandler. Success needs both result true and errCode 0. unbind releases the
 * service, and getDocomoInstallDialog offers to download the missing app or to finish the
 * activity.
 */
package jp.co.galdarel.AccountBookCore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.docomozemi.lms.navi.service.ILMSService;
import com.docomozemi.lms.navi.service.ILMSServiceCallback;
import com.pririlix.bugreport.Log;

/**
 * dAccountの認証を行うクラス
 */
public class DocomoAuth {
	
	private static final String TAG = "DocomoAuth";
	private ILMSService mServiceIF;
    private Activity mActivity;
    private DocomoAuthListener mListner;
    private boolean isBound = false;
    /**
     * Created with the object, so it uses the constructing thread's Looper; every listener call is
     * posted through it.
     */
    private Handler mHandler = new Handler();

	public interface DocomoAuthListener {
		void onDocomoAuthSuccess();
		void onDocomoAuthFail();
		void onDocomoBindFail();
	}
	
	public DocomoAuth(Activity activity, DocomoAuthListener listener)
	{
		mActivity = activity;
		mListner = listener;
	}

	public void bind() {
		// d-account接続
		Log.i(TAG, "Start binding to service");
		// An implicit intent whose action is the AIDL interface's class name.
		Intent service = new Intent(ILMSService.class.getName());
		isBound = mActivity.bindService(service, mConnection, Context.BIND_AUTO_CREATE);
		if (!isBound) {
			Log.w(TAG, "Binding Failed. No LMS OS Application.");
			// Posting means the listener runs after bind has returned.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mListner.onDocomoBindFail();
				}
			});
		} else {
			Log.i(TAG, "Binding Success");
		}
	}

    
    /** サービスとの接続を行うインスタンス **/
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v(TAG, "onServiceConnected");
            mServiceIF = ILMSService.Stub.asInterface(service);
            
            // コールバック処理
            ILMSServiceCallback.Stub callback = new ILMSServiceCallback.Stub() {

                // Called on a binder thread, so the result is handed to mHandler rather than given
                // to the listener directly.
                public void onResponse(final boolean result, final int errCode, Bundle params)
                        throws RemoteException {
                	mHandler.post(new Runnable() {			
						@Override
						public void run() {
							if (result && errCode == 0) {
								Log.i(TAG, "Auth Success");
								mListner.onDocomoAuthSuccess();
							} else {
								Log.w(TAG, "Auth Failed: result="+result+" errCode="+errCode);
								mListner.onDocomoAuthFail();
							}
						}
					});
                }
            };

            try {
                // A RemoteException is only logged; no listener method is called in that case.
                mServiceIF.initializeContentsApp(mActivity.getPackageName(), callback);
            } catch (RemoteException e) {
                Log.w(TAG, "initializeContentsApp request failed.");
                e.printStackTrace();
            }
        }
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "onServiceDisconnected");
			// Only the interface reference is dropped; isBound and the listener are left as they
			// are.
			mServiceIF = null;
		}
    };
    
	public void unbind() {
		Log.i(TAG, "Unbinding LMS service");
		isBound  = false;
		// An exception from unbinding, such as when the service was never bound, is swallowed.
		try {
			mActivity.unbindService(mConnection);
		} catch (Exception e) {	//不正なケースもOK
		}
	}

	/**
	 * The dialog cannot be cancelled, and both buttons finish mActivity, not the activity
	 * argument; the download button first opens the URL held in a string resource as a new task.
	 */
	public Dialog getDocomoInstallDialog(final Activity activity) {
		return new AlertDialog.Builder(activity)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.title_os_not_found)
        .setMessage(R.string.message_os_not_found)
        .setCancelable(false)
        .setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int whichButton){
        		Intent intent = new Intent(Intent.ACTION_VIEW,
        				Uri.parse(mActivity.getString(R.string.OSAPP_DOWNLOAD_URL)));
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		mActivity.startActivity(intent);        		
        		mActivity.finish();
        	}
        })
		.setNegativeButton(R.string.button_finish, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mActivity.finish();
			}
		})
		.create();
        
	}
	
}
