/*
 * Callback contract for receiving a replacement Cursor from another component.
 */
package jp.co.galdarel.AccountBookCore;

import android.database.Cursor;

public abstract interface FragmentCursorListener {
    public abstract void updateCursor(Cursor paramCursor);
}
