/*
 * Loader base that runs a subclass's query on a background thread and owns the resulting Cursor in
 * mCursor. deliverResult swaps in each new cursor and only then closes the old one. onCanceled and
 * late deliveries close unused results unless they are the held cursor, and onReset closes the
 * held one.
 */
package jp.co.galdarel.AccountBookCore;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * ContentProvider を使わずに Cursor を読み込む Loader。
 * 読み込んだ Cursor は次の結果に置き換わるか、リセットされるまで保持して閉じる。
 * AccData は同じ Cursor を返し続けることがあるため、同一オブジェクトは閉じない。
 */
public abstract class SimpleCursorLoader extends AsyncTaskLoader<Cursor> {
    private Cursor mCursor;

    public SimpleCursorLoader(Context context) {
        super(context);
    }

    @Override
    public abstract Cursor loadInBackground();

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            // リセット後に届いた結果は使わない
            if (cursor != null && cursor != mCursor && !cursor.isClosed()) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        // The old cursor is closed after the new one has been handed on, so the receiver never
        // holds a closed cursor in between.
        if (isStarted()) {
            super.deliverResult(cursor);
        }

        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached cursor is shown at once; a new query runs only if the content changed or
        // nothing is cached.
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && cursor != mCursor && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
