/*
 * Shows the account books in a list, lets the user pick the default book, add a book or group, and
 * edit, clear, delete or move a book up or down from a long-press menu. Each onResume reloads the
 * book cursor and starts a background pass that computes every book's income minus expense, record
 * count and per-currency totals, then hands them to the UI thread. setViewValue draws each row
 * from the cursor plus those maps, showing "--" until a pass has delivered. Button clicks and
 * leaving the screen first wait for the running pass to end.
 */
package jp.co.galdarel.AccountBookCore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

import com.pririlix.bugreport.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.co.galdarel.AccountBookCore.AccRecords.BookRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.FilterRecord;

/**
 * Acts as its own click listener, long-click listener and view binder, so every row is drawn by
 * setViewValue.
 */
public class BookManager2 extends ListActivity implements View.OnClickListener,
ViewBinder, OnItemLongClickListener {
	private static final String tag = "BookManager";
	/**
	 * Request codes for the book and group editors; when an editor returns, onResume reloads the
	 * list and balances.
	 */
	private static final int ACTIVITY_BOOKEDITOR = 0;
	private static final int ACTIVITY_GROUPEDITOR = 1;
	
	private Context mContext;
	private Drawable mCardIcon;
	private TextView mViewTotalAsset;
	private AccData mAccData;
	private Cursor mListCursor;
	private Handler mHandler;
	
	private FilterRecord mCurFilter;
	
	/**
	 * Balances and record counts are keyed by bookId and totals by currency code; each balance
	 * pass replaces all three, and only the UI thread reads them.
	 */
	private Map<Long, Double> balanceMap;
	private Map<Long, Integer> numRecordsMap;
	private Map<String, Double> totalMap;
	
	/**
	 * The latest balance pass; each new pass joins this one before using mCurFilter.
	 */
	private Thread updateBookBalancesThread;
	private boolean isFreeMode;
	private SharedPreferences mPref;
	
	private boolean isDocomo, isKDDI;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
		Util.setOrientation( this );
		setProgressBarIndeterminateVisibility(false);

		Log.d(tag, "IN onCreate");
		setTitle( getString(R.string.BookManagerTitle) );
		
		setContentView(R.layout.bookmanager2);
		mContext = this;
		mHandler = new Handler();

		mPref = PreferenceManager.getDefaultSharedPreferences( this );
		isFreeMode = mPref.getBoolean("FreeMode", true);

		mCardIcon = getResources().getDrawable(R.drawable.card);
		mCardIcon.setBounds( new Rect(0, 0, 25, 25) );
		
		mAccData = AccData.getInstance(this);
		mAccData.fixBookOrder(); // 順番が壊れていることがあるのを修復する
		
		mCurFilter = new FilterRecord();

		// The range runs from millisecond 0 of the epoch to 23:59:59.999 today, so totals cover
		// every record up to the end of the current day and none dated later.
		mCurFilter.dateFilterMode = FilterRecord.DATEFILTER_CUSTOM;
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(0);
		Calendar end = Calendar.getInstance();
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		end.set(Calendar.MILLISECOND, 999);
		mCurFilter.startDate = start;
		mCurFilter.endDate = end;

		// The shared filter is used by every balance pass, so this setting applies to all book
		// balances and totals.
		if (mPref.getBoolean("ExcludeCredit", false)) {
			mCurFilter.isCredit = false;
		}
		
		isDocomo = mPref.getBoolean("isDocomo", false);
		isKDDI = mPref.getBoolean("isKDDI", false);
		
		initView();
		
		getListView().setChoiceMode( ListView.CHOICE_MODE_SINGLE );
		
		// Only bookId is bound, so setViewValue runs once per row and fills the whole row layout;
		// the cursor starts as null and updateAdapter supplies it.
		String[] from = new String[] {"bookId"};
		int[] to = new int[] {R.id.bookItemLayout};
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				mContext, R.layout.bookmanager_item, null, from , to );
		adapter.setViewBinder(this);
		setListAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// テーマ適用
		Util.setTheme(this, mAccData.getDefaultBook().theme );

		// updateAdapter must come first, because updateBookBalances reads its books from
		// mListCursor.
		updateAdapter();
		
		updateBookBalances();
	}

	@Override
	protected void onPause() {
		// スレッドが終了してから終了させるようにする。
		if ( this.isFinishing() ) {
			if ( updateBookBalancesThread != null && updateBookBalancesThread.isAlive() ) {
				try {
					updateBookBalancesThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			mListCursor = null;
			((SimpleCursorAdapter)getListAdapter()).changeCursor(null);			
		}
		super.onPause();
	}

	private void updateAdapter() {
		// changeCursor closes the old cursor, so mListCursor always refers to the open cursor the
		// list is showing.
		mListCursor = mAccData.getBookCursor();
		((SimpleCursorAdapter)getListAdapter()).changeCursor(mListCursor);					
	}

	private void initView() {
		// A cache color hint of 0 is transparent, so the window background shows through while
		// scrolling.
		getListView().setCacheColorHint(0);
		findViewById(R.id.BCancel).setOnClickListener(this);		
		findViewById(R.id.BAdd).setOnClickListener(this);
		View help = findViewById(R.id.BHint);
		if (isDocomo || isKDDI)
			help.setVisibility(View.GONE);
		else
			help.setOnClickListener(this);
		
		mViewTotalAsset = (TextView)findViewById(R.id.TotalAsset);
		
		getListView().setOnItemLongClickListener( this );
		
		
		// First launch stores 2 and leaves helpView as the layout set it; the next two launches
		// show it and count 2→1→0; after that it stays hidden.
		int cnt = mPref.getInt("bookHintCount", -1);
		// 最低2回表示する.
		if ( cnt == -1 ) {
			mPref.edit().putInt("bookHintCount", 2).commit();
		} else if ( cnt > 0 ) {
			findViewById(R.id.helpView).setVisibility(View.VISIBLE);
			mPref.edit().putInt("bookHintCount", cnt-1).commit();			
		} else
			findViewById(R.id.helpView).setVisibility(View.GONE);
	}

	public void onClick(View v) {
		// Blocks the UI thread until the pass ends; join returns at once if the thread has already
		// finished.
		if ( updateBookBalancesThread != null ) {
			try {
				updateBookBalancesThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		int id = v.getId();
		if ( id == R.id.BCancel ) {
			back();
		} else if ( id == R.id.BAdd ) {
			// Choice 0 opens BookEditor for a new book, 1 opens GroupEditor with no Book extra;
			// the indices follow R.array.AddBookChoices.
			new AlertDialog.Builder( mContext )
			.setSingleChoiceItems(R.array.AddBookChoices, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if ( which == 0) {
								addNewBook();
							} else if ( which == 1 ) {
								startActivityForResult( new Intent( BookManager2.this, GroupEditor.class ),
										ACTIVITY_GROUPEDITOR );
							}
							dialog.dismiss();
						}
					}
					)
					.show();
		} else if ( id == R.id.BHint ) {
			mPref = PreferenceManager.getDefaultSharedPreferences( this );		
			// When this preference is true, a confirmation dialog must be accepted before the hint
			// URL is opened in a viewer.
			if (mPref.getBoolean("isSoftbank", false)) {
				// ソフトバンク向けの説明
				new AlertDialog.Builder( this )
				.setTitle("外部サイトへの接続")
				.setMessage("App Pass外のサイトへ接続します\nよろしいですか")
				.setPositiveButton("はい", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData( Uri.parse(getString(R.string.bookHintUrl)) );
						startActivity( intent );
					}
				})
				.setNegativeButton("いいえ", null)
				.show();
			} else {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData( Uri.parse(getString(R.string.bookHintUrl)) );
				startActivity( intent );			
			}
		}
	}

	private void addNewBook() {
		startActivityForResult( new Intent( this, BookEditor.class ),
				ACTIVITY_BOOKEDITOR );
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Routes the Back key through back(), so it waits for the pass and sets the result just
		// like the Cancel button.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back() {
		// スレッドが終了してから終了させるようにする。
		if ( updateBookBalancesThread != null && updateBookBalancesThread.isAlive() ) {
			try {
				updateBookBalancesThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		setResult( RESULT_OK );
		finish();		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// デフォルトを変更
		BookRecord record = (BookRecord) v.getTag();
		mAccData.setDefaultBook(record);
		updateAdapter();

		Util.setTheme( this, mAccData.getDefaultBook().theme );
	}

	private void clearBook(final BookRecord record) {
		new AlertDialog.Builder(this)
		.setMessage( getString( R.string.ClearBookWarnning ) )		
		.setPositiveButton( R.string.Yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mAccData.clearAllRecords( record );
						updateAdapter();
						updateBookBalances();
					}
				} )
		.setNegativeButton( R.string.No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.show();
	}
	
	private void deleteBook(final BookRecord record) {
		// A default book cannot simply vanish: the first other book becomes default, and this
		// happens before the confirmation dialog is shown. If it is the only book, a toast is
		// shown and nothing is deleted.
		if ( record.isDefault ) {
			// デフォルトがdeleteされるときは、他の家計簿を探す
			Cursor c = mAccData.getOtherBookCursor(record);
			
			if ( c.moveToNext() ) {
				BookRecord b = new BookRecord(c);
				c.close();
				mAccData.setDefaultBook(b);
			} else { // 他に家計簿がないので削除できない
				c.close();
				Toast.makeText(mContext, getString(R.string.DeleteBookError), Toast.LENGTH_LONG)
				.show();
				return;
			}
		}
		
		new AlertDialog.Builder(mContext)
		.setMessage( String.format( getString( R.string.DeleteBookWarnning 
				), record.name ) )		
				.setPositiveButton( R.string.Yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// fixBookOrder runs after the delete to renumber the remaining
								// books' order; the adapter is reloaded before the balances
								// because the pass reads the new cursor.
								mAccData.deleteBook( record );
								mAccData.fixBookOrder();
								
								updateAdapter();
								updateBookBalances();
							}
						} )
						.setNegativeButton( R.string.No, 
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
	}
	
	private void updateBookBalances() {
		mViewTotalAsset.setText("--");
		setProgressBarIndeterminateVisibility(true);
		
		balanceMap = new HashMap<Long, Double>();  
		
		numRecordsMap = new HashMap<Long, Integer>();
		totalMap = new HashMap<String, Double>();
		// The books are copied out on the UI thread so the worker never touches the cursor, which
		// updateAdapter may swap. moveToPosition(-1) rewinds a cursor that may already have been
		// read.
		final BookRecord[] books = new BookRecord[ mListCursor.getCount() ];
		mListCursor.moveToPosition(-1);
		int i = 0;
		while ( mListCursor.moveToNext() ) {
			books[i++] = new BookRecord( mListCursor );
		}

		// The worker reuses mCurFilter for every book, changing bookFilter and isIncome between
		// calls, so only one balance thread may use it at a time: each pass first waits for the
		// one before it. A pass fills maps of its own, and the UI thread takes them only if no
		// later pass has started; until then setViewValue shows "--" from the maps just replaced.
		final Map<Long, Double> balances = new HashMap<Long, Double>();
		final Map<Long, Integer> counts = new HashMap<Long, Integer>();
		final Map<String, Double> totals = new HashMap<String, Double>();
		final Thread prevThread = updateBookBalancesThread;
		updateBookBalancesThread = new Thread( new Runnable() {
			public void run() {
				if ( prevThread != null ) {
					try {
						prevThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Captured so the posted runnable can tell whether a newer pass has replaced this
				// one.
				final Thread thisThread = Thread.currentThread();
				for ( BookRecord record : books ) {
					mCurFilter.bookFilter = new ArrayList<BookRecord>();
					mCurFilter.bookFilter.add( record );
					mCurFilter.isIncome = true;
					double totalIncome = mAccData.getTotal( mCurFilter );
					mCurFilter.isIncome = false;
					double totalExpense = mAccData.getTotal( mCurFilter );
					// For example, income 5000 and expense 3200 give a balance of 1800.
					double balance = totalIncome-totalExpense;

					balances.put( record.bookId, balance );
					
					// Group books still get a balance entry, but only non-group books add to the
					// currency totals and get a record count.
					if ( !record.isGroup ) {
						// Totals are summed per currency: two books in the same currency at 1800
						// and -500 give 1300 for that code.
						if ( ! totals.containsKey( record.currencyCode )) {
							totals.put( record.currencyCode, 0.0 );
						}
						
						totals.put( record.currencyCode,
								totals.get( record.currencyCode ) + balance );
						
						counts.put( record.bookId,
								mAccData.getRecordsCount( record ));					
					}
				}

				// Joins each currency's formatted total with ", " in HashMap order, so the order
				// of currencies is not fixed; with no non-group books the text is empty.
				String text = "";
				String sep = "";
				Set<String> set = totals.keySet();
				for ( String key : set ) {
					text += sep
							+ Util.formatCurrencyString( totals.get(key), key );
					sep = ", ";
				}
				final String totalText = text;
				mHandler.post( new Runnable() {
					public void run() {
						// A stale pass drops its results, so the screen only shows the newest
						// figures and the spinner stays on until that pass delivers.
						if ( updateBookBalancesThread != thisThread ) {
							return;
						}
						balanceMap = balances;
						numRecordsMap = counts;
						totalMap = totals;
						try {
						mViewTotalAsset.setText( totalText );
						SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
						
						// Rebinding the rows makes setViewValue read the maps just installed.
						if (adapter != null)
							adapter.notifyDataSetChanged();
						setProgressBarIndeterminateVisibility(false);
						} catch ( Exception e ) {
							e.printStackTrace();
						}
					}		
				});
			}
		});
		updateBookBalancesThread.start();
	}
	
	/**
	 * Always returns true, even after an exception, so the adapter never binds the row itself; the
	 * row is tagged with its BookRecord for the click handlers.
	 */
	public boolean setViewValue(View view, Cursor c, int columnIndex) {
		try {

			TextView title = (TextView)view.findViewById(R.id.Title);
			BookRecord book = new BookRecord(c);
			view.setTag(book);
			title.setText(book.name);
			title.setBackgroundColor( Util.getThemeColor2(book.theme) );

			TextView bookTypeLabel = (TextView)view.findViewById(R.id.bookTypeLabel);
			if ( book.isCredit ) {
				bookTypeLabel.setText( mContext.getString( R.string.BookCredit ) );
			} else if ( book.isGroup ) {
				bookTypeLabel.setText( mContext.getString( R.string.BookGroup ) );
			} else {
				bookTypeLabel.setText( mContext.getString( R.string.BookNormal ) );				
			}
			
			TextView bal = (TextView)view.findViewById(R.id.Balance);
			Double balance = balanceMap.get( book.bookId );
			// A missing balance means no pass has delivered since the maps were last replaced.
			if ( balance == null ) {
				bal.setText( "--" );
				bal.setTextColor(Color.GRAY);
			} else {
				// A row's shown balance is its own plus each listed book's balance; ids without an
				// entry are skipped. Own 100 with members at 1800 and -500 shows 1400.
				if ( book.aggrigateBooks != null ) {
					for ( long id : book.aggrigateBooks ) {
						Double val = balanceMap.get( id );
						if ( val != null ) {
							balance += val;
						}
					}
				}
				bal.setText( Util.formatCurrencyString( balance, book.currencyCode ) );
				// Group balances are gray; other books are red below zero and green at zero or
				// above.
				if ( book.isGroup ) {
					bal.setTextColor(Color.GRAY);					
				} else {
					bal.setTextColor( 
							balance < 0 ? Color.parseColor("#c00000") : Color.parseColor("#008000") );
				}
			}
			
			TextView groups = (TextView)view.findViewById(R.id.GroupBooks);
			// A group lists the names of its member books, skipping ids that getBook cannot find;
			// other rows show the record count, or nothing until a pass delivers.
			if ( book.isGroup && book.aggrigateBooks != null ) {
				String groupNames = "";
				String sep = "";
				for ( long id : book.aggrigateBooks ) {
					BookRecord b = mAccData.getBook(id);
					if ( b != null ) {
						groupNames += sep + b.name;
						sep = ", ";
					}
				}
				groups.setText( groupNames );
			} else { 
				Integer i = numRecordsMap.get( book.bookId );
				if ( i == null ) {
					groups.setText("");
				} else {
					groups.setText( i + " " + mContext.getString(R.string.Records) );
				}
			}
			// INVISIBLE keeps the marker's space, so the rows stay aligned whether or not a book
			// is the default.
			if ( book.isDefault ) {
				view.findViewById(R.id.CurrentBook).setVisibility( View.VISIBLE );
			} else {
				view.findViewById(R.id.CurrentBook).setVisibility( View.INVISIBLE );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return true;
	}

	public boolean onItemLongClick(AdapterView<?> l, View v, int pos, long id) {
		// The menu index chosen here is passed to performAction together with the row's record.
		final String[] bookMenu = getResources().getStringArray( R.array.BookMenu );
		final BookRecord record = (BookRecord) v.getTag();
		new AlertDialog.Builder(this)
		.setTitle(record.name)
		.setSingleChoiceItems( bookMenu, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				performAction( which, record );
				dialog.dismiss();
			}
		})
		.setNegativeButton( R.string.Cancel, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
		return true;
	}

	/**
	 * Indices follow R.array.BookMenu: 0 edit, 1 clear, 2 delete, 3 up, 4 down; any other index
	 * does nothing. Each action is posted to the handler, so it runs on the UI thread after the
	 * menu dialog has been dismissed.
	 */
	private void performAction(int which, final BookRecord record ) {
		switch ( which ) {
		case 0: // Edit
			mHandler.post(new Runnable() {
				public void run() {
					if ( record.isGroup ) {
						Intent intent = new Intent( BookManager2.this, GroupEditor.class );
						intent.putExtra( "Book", record );
						startActivityForResult( intent, ACTIVITY_GROUPEDITOR );
					} else {
						Intent intent = new Intent( BookManager2.this, BookEditor.class );
						intent.putExtra( "Book", record ); 
						startActivityForResult( intent, ACTIVITY_BOOKEDITOR );
					}
				}
			});
			break;
		case 1: // Clear
			mHandler.post(new Runnable() {
				public void run() {
					clearBook( record );
				}
			});
			break;
		case 2: // Delete
			mHandler.post(new Runnable() {
				public void run() {
					deleteBook( record );
				}
			});
			break;
		case 3: // up order
			mHandler.post(new Runnable() {
				public void run() {
					switchOrder( record, true );
				}
			});
			break;
		case 4: // down
			mHandler.post(new Runnable() {
				public void run() {
					switchOrder( record, false );
				}
			});
			break;
		}
	}

	/**
	 * Walks a fresh cursor to the target's row and steps one row back (up) or forward (down) to
	 * its neighbour. The two order values are swapped: a target at 3 with a neighbour at 2 becomes
	 * 2 and 3. At the first or last row there is no neighbour, so nothing changes.
	 */
	protected void switchOrder(BookRecord target, boolean isUp) {
		Cursor c = mAccData.getBookCursor();
		while ( c.moveToNext() ) {
			BookRecord record = new BookRecord( c );
			if ( record.bookId == target.bookId ) {
				break;
			}
		}

		BookRecord record = null;
		if ( isUp ) {
			if ( c.moveToPrevious() ) {
				record = new BookRecord( c );
			}
		} else {
			if ( c.moveToNext() ) {
				record = new BookRecord( c );
			}			
		}
		// The cursor is closed before any write, and fixBookOrder then renumbers the orders before
		// the list is reloaded.
		c.close();

		if ( record != null ) {
			int saveOrder = record.order;
			record.order = target.order;
			mAccData.updateBook( record );
			
			target.order = saveOrder;
			mAccData.updateBook( target );

			mAccData.fixBookOrder();
			
			updateAdapter();
		}
	}
}
