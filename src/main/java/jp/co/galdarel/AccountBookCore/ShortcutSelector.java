/*
 * Shows the books from AccData.getRealBookCursor in a single-choice dialog and returns a
 * home-screen shortcut for the chosen book to the caller through setResult. Picking a row reads a
 * BookRecord from the cursor, closes it and builds the result. Cancelling closes the cursor and
 * finishes without setting a result, so the caller receives RESULT_CANCELED.
 */
package jp.co.galdarel.AccountBookCore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.pririlix.bugreport.Log;

public class ShortcutSelector extends Activity {
    private static final String TAG = "ShortcutSelector";
    private AccData mAccData;
    private static final int BOOKDIALOG = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setOrientation(this);
        mAccData = AccData.getInstance(this);
        // showDialog with BOOKDIALOG routes to onCreateDialog, which builds the book list.
        showDialog(BOOKDIALOG);
    }
   
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        if (id == BOOKDIALOG) {
             final Cursor c = mAccData.getRealBookCursor();
             d =  new AlertDialog.Builder(this)
             .setSingleChoiceItems(c, -1, "bookName",
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int item) {
                             // The cursor must be moved to the tapped row before BookRecord reads
                             // it, and is closed only after that read. removeDialog, rather than
                             // dismiss, discards the dialog so it is not kept with its closed
                             // cursor.
                             c.moveToPosition(item);
                             AccRecords.BookRecord record = new AccRecords.BookRecord(c);
                             c.close();
                             createEditShortcut(record);
                             removeDialog(BOOKDIALOG);
                         }
                     })
                     
             .setOnCancelListener( new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					c.close();
					finish();
				}
             })
             .create();
        } else {
            // we shouldn't get here.
            d = super.onCreateDialog(id);
        }
        
        return d;                       
    }

	private void createEditShortcut(AccRecords.BookRecord record) {
        // The shortcut's target is an intent whose action is the package name plus
        // ".EditShortcut", carrying bookid and bookname. The result puts the icon bitmap, that
        // intent and the book name in the standard shortcut extras, with the book name as the
        // shortcut label.
        Intent shortcutIntent = new Intent(getPackageName()+".EditShortcut");
        Log.i(TAG,"createEditShortcut: "+getPackageName()+".EditShortcut");
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        shortcutIntent.putExtra("bookid", record.bookId);
        shortcutIntent.putExtra("bookname", record.name);

        Intent result = new Intent();        
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.shortcut_icon);
        result.putExtra(Intent.EXTRA_SHORTCUT_ICON, b);
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, record.name);
        setResult(RESULT_OK,result);
        finish();
	}
    
}
