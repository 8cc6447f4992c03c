/*
 * Grid that turns a drag past its top or bottom edge into a single previous or next callback.
 * dispatchTouchEvent clears mNotified at each new touch, and overScrollBy sets it on the first
 * touch-driven vertical overscroll. As a result the listener fires at most once between
 * touch-downs.
 */
package jp.co.galdarel.AccountBookCore;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * 端を越えて引っ張ると前後への移動を通知する GridView。
 * 上端で下に引くと onOverscrollPrev、下端で上に引くと onOverscrollNext を、1回のタッチにつき1度だけ呼ぶ。
 */
public class OverScrollGridView extends GridView {
    private OnOverscrollListener mListener;
    private boolean mNotified;

    public interface OnOverscrollListener {
        void onOverscrollPrev();
        void onOverscrollNext();
    }

    public OverScrollGridView(Context context) {
        super(context);
    }

    public void setOnOverscrollListener(OnOverscrollListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Cleared before the event is passed on, so the first overscroll of the new gesture
            // can notify.
            mNotified = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent) {
        // isTouchEvent leaves out overscroll that a finger drag did not cause, such as a fling;
        // the default overscroll handling below runs in every case.
        if (isTouchEvent && !mNotified && mListener != null && deltaY != 0) {
            mNotified = true;
            if (deltaY < 0) {
                mListener.onOverscrollPrev();
            } else {
                mListener.onOverscrollNext();
            }
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
}
