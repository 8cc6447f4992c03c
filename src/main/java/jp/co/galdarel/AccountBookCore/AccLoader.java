/*
 * Cursor loader that runs AccData's record query and its three total queries on a background
 * thread, then returns AccData's record cursor, or null when no filter is set. Listener callbacks
 * go through a Handler made in onStartLoading, so they run on the thread that started loading. The
 * listener must be set before loading begins. AccData.lock stays true while the queries run.
 */
package jp.co.galdarel.AccountBookCore;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;

import com.pririlix.bugreport.Log;

public class AccLoader {
    /**
     * 記録一覧を読み込むSimpleCursorLoader
     */
    public static class RecordLoader extends SimpleCursorLoader {
        private static final String TAG = "RecordLoader";

        private Handler mHandler;
        private AccData mData;
        private Context mContext;
        private OnLoadingListener mListener;

        public void setOnLoadingListener(OnLoadingListener listener) {
            mListener = listener;
        }

        public static interface OnLoadingListener {
            void onStartLoading();
            void onFinishLoading();
        }

        public RecordLoader(Context context, Bundle args) {
            super(context);
            Log.i(TAG, "IN: Constructor");

            mContext = context;
        }

        @Override
        protected void onStartLoading() {
            Log.i(TAG, "IN: onStartLoading");
            // loadInBackground posts through this Handler and does not create one itself, so
            // onStartLoading must run before any background load.
            mHandler = new Handler();
            super.onStartLoading();
        }

        @Override
        public Cursor loadInBackground() {
            Log.i(TAG, "IN: loadInBackground");

            // The shared AccData instance is fetched on every load instead of once in the
            // constructor.
            mData = AccData.getInstance(mContext);

            Cursor result = null;
            // With no current filter, no queries run and no listener callbacks are posted, and
            // null is returned.
            if (mData.getCurFilter() != null) {
                // 開始を知らせるのはフィルタがあって読み込むときだけで、終了は例外でもfinallyで知らせる
                if (mListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onStartLoading();
                        }
                    });
                }

                Long invoked = Long.valueOf(System.currentTimeMillis());
                // The finally block clears lock even if a query throws, so a failed load never
                // leaves AccData locked.
                mData.lock = true;
                try {
                    Long start, end;

                    start = System.currentTimeMillis();
                    // The record query runs first, then the totals by tag, by category and by day.
                    // The cursor is taken only after all four have finished.
                    mData.execQuery();
                    end = System.currentTimeMillis();
                    Log.i(TAG, "execQuery: " + (end - start) + " mils.");

                    start = System.currentTimeMillis();
                    mData.execTotalByTagQuery();
                    end = System.currentTimeMillis();
                    Log.i(TAG, "execTotalByTagQuery: " + (end - start) + " mils.");

                    start = System.currentTimeMillis();
                    mData.execTotalByCategoryQuery();
                    end = System.currentTimeMillis();
                    Log.i(TAG, "execTotalByCategoryQuery: " + (end - start) + " mils.");

                    start = System.currentTimeMillis();
                    mData.execDailyTotalQuery();
                    end = System.currentTimeMillis();
                    Log.i(TAG, "execDailyTotalQuery: " + (end - start) + " mils.");

                    result = mData.getRecordCursor();
                } finally {
                    mData.lock = false;
                    // The finish callback is posted whenever the start callback was, including
                    // after an exception, so a progress indicator shown at start is always told to
                    // stop.
                    if (mListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onFinishLoading();
                            }
                        });
                    }
                }

                Log.i(TAG, "Load Finished. Took " + (System.currentTimeMillis() - invoked.longValue()) + " mils.");
                // If the loader was reset during the load, AccData is closed here before the
                // result is returned.
                if (isReset()) {
                    mData.close();
                }
            }
            return result;
        }
    }
}
