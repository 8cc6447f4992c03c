/*
 * Shows the records of the current filter as a list, with summary totals above it. The host
 * activity passes in a cursor through updateCursor, which swaps it into the inner
 * RecordListAdapter and refreshes the totals in updateView. The adapter builds each row from the
 * cursor. It can also scan neighbouring rows to draw a group header with day or tag subtotals.
 * Tapping a row opens it for editing. Long-pressing offers edit, delete or a move to another book,
 * and delete and move finish by calling reload so the activity re-queries. All totals and the
 * current filter come from the shared AccData instance, and display options come from the default
 * SharedPreferences.
 */
package jp.co.galdarel.AccountBookCore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.pririlix.bugreport.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.co.galdarel.AccountBookCore.AccRecords.AccRecord2;
import jp.co.galdarel.AccountBookCore.AccRecords.AccViewRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.BookRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.FilterRecord;

public class RecordListFragment extends ListFragment implements AdapterView.OnItemLongClickListener, FragmentCursorListener
{
	private static final String TAG = "RecordListFragment";
	
	/**
	 * Summary views found once in initView and written on every updateView; the income, spend,
	 * balance and card slots get new labels when the default book is a credit book.
	 */
	private TextView vIncomeSum;
	private TextView vIncomeLabel;
	private TextView vSpendSum;
	private TextView vSpendLabel;
	private TextView vBalance;
	private TextView vBalanceLabel;
	private TextView vSpendCard;
	private TextView vCardLabel;
	private TextView vPrevBal;
	private TextView vPrevBalLabel;
	private TextView vTotalBal;
	private TextView vTotalBalLabel;
	/**
	 * Row holding the previous and total balance, hidden by updateView depending on a preference
	 * or the book type.
	 */
	private TableRow vTotalRow;

	/**
	 * Shared data source for totals, filter, books and record edits; it must be set in
	 * onActivityCreated before updateCursor or updateView run.
	 */
	private AccData mAccData;
	private SharedPreferences mPref;
	View mView;
	ListView mListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		Log.i(TAG, "IN: onCreateView");
		mView = inflater.inflate(R.layout.list_fragment, null);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, "IN: onActivityCreated");
		mAccData = AccData.getInstance(getActivity());
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// The adapter must exist before initView and updateCursor, because updateCursor casts
		// getListAdapter() and swaps its cursor; it starts empty with a null cursor.
		setListAdapter(new RecordListAdapter(null));

		initView();
		
		// Loads whatever cursor the activity already holds, so a recreated fragment shows data
		// without waiting for the next query.
		updateCursor(((AccountBook2)getActivity()).getCurCusor());
	}

	@Override
	public void onDestroy()
	{
		Log.i(TAG, "IN: onDestroy");
		// Detaches the cursor so the adapter stops referring to it; any exception, such as a
		// missing adapter, is only printed so super.onDestroy still runs.
		try
		{
			((RecordListAdapter) getListAdapter()).swapCursor(null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		super.onDestroy();
	}

	private void initView()
	{
		// Long presses go to onItemLongClick, which opens the options dialog; ordinary taps go to
		// onListItemClick.
		getListView().setOnItemLongClickListener(this);

		vIncomeSum = (TextView) mView.findViewById(R.id.SumIncome);
		// Amounts use the robot_bk typeface and labels robot_r, the same split used for each pair
		// below.
		vIncomeSum.setTypeface(AccFonts.robot_bk);
		vIncomeLabel = (TextView) mView.findViewById(R.id.IncomeLabel);
		vIncomeLabel.setTypeface(AccFonts.robot_r);
		
		vSpendSum = (TextView) mView.findViewById(R.id.SumSpend);
		vSpendSum.setTypeface(AccFonts.robot_bk);
		vSpendLabel = (TextView) mView.findViewById(R.id.SpendLabel);
		vSpendLabel.setTypeface(AccFonts.robot_r);
		
		vBalance = (TextView) mView.findViewById(R.id.SumBalance);
		vBalance.setTypeface(AccFonts.robot_bk);
		vBalanceLabel = (TextView) mView.findViewById(R.id.BalanceLabel);
		vBalanceLabel.setTypeface(AccFonts.robot_r);

		vSpendCard = (TextView) mView.findViewById(R.id.SumCard);
		vSpendCard.setTypeface(AccFonts.robot_bk);
		vCardLabel = (TextView) mView.findViewById(R.id.CardLabel);
		vCardLabel.setTypeface(AccFonts.robot_r);

		vPrevBal = (TextView) mView.findViewById(R.id.PrevBal);
		vPrevBal.setTypeface(AccFonts.robot_bk);
		vPrevBalLabel = (TextView) mView.findViewById(R.id.PrevBalLabel);
		vPrevBalLabel.setTypeface(AccFonts.robot_r);

		vTotalBal = (TextView) mView.findViewById(R.id.TotalBal);
		vTotalBal.setTypeface(AccFonts.robot_bk);
		vTotalBalLabel = (TextView) mView.findViewById(R.id.TotalBalLabel);
		vTotalBalLabel.setTypeface(AccFonts.robot_r);
		
		vTotalRow = (TableRow) mView.findViewById(R.id.TableRow03);

		// init hint for slide menu
		int count = mPref.getInt("slideHintCount", -1);
		if ( count == -1 )
		{
			mPref.edit().putInt("slideHintCount", 2).commit();
		}
		else if ( count > 0 )
		{
			mView.findViewById(R.id.helpView).setVisibility(View.VISIBLE);
			mPref.edit().putInt("slideHintCount", --count).commit();
		}
		else
			mView.findViewById(R.id.helpView).setVisibility(View.GONE);
	}

	/**
	 * Fills the summary from AccData totals, with separate layouts for normal books and credit
	 * books; any exception is printed and leaves the views half updated.
	 */
	private void updateView()
	{
		try 
		{
			double curIncome = mAccData.getTotalIncome();
			double curSpend = mAccData.getTotalSpend();
			double curCardExpense = mAccData.getTotalCreditSpend();		
			double curCreditRepay = mAccData.getTotalCreditRepaymentsIncome();
			double prevBal = mAccData.getPrevBalance();
			double prevCreditRepay = mAccData.getPrevRepaymentsIncome();
			BookRecord book = mAccData.getDefaultBook();
			FilterRecord filter = mAccData.getCurFilter();
			
			boolean excludeCredit;
			
			// Excluding credit only applies to non-credit books, so for a credit book the
			// preference is ignored.
			if ( book.isCredit )
				excludeCredit = false;
			else
				excludeCredit = mPref.getBoolean("ExcludeCredit", false);
		
			if ( !book.isCredit )
			{
				// With more than one book in the filter and credit excluded, credit repayments are
				// removed from income and the previous balance; e.g. income 50000 with repayments
				// 8000 shows 42000.
				if ( filter.bookFilter.size() > 1 && excludeCredit )
				{
					curIncome -= curCreditRepay;
					prevBal -= prevCreditRepay;
				}
				
				vIncomeLabel.setText(R.string.IncomeLabel);
				vIncomeSum.setText(Util.formatCurrencyString(curIncome, book.currencyCode));
				
				vCardLabel.setText(R.string.CardLabel);
				vSpendCard.setText(Util.formatCurrencyString(curCardExpense, book.currencyCode));
				
				vSpendLabel.setText(R.string.SpendLabel);
				vSpendSum.setText(Util.formatCurrencyString(curSpend, book.currencyCode));
				
				vBalanceLabel.setText(R.string.BalanceLabel);	
				// Balance is income minus spend for the period; the total adds the previous
				// balance, e.g. prev 10000 + 42000 - 30000 = 22000.
				vBalance.setText(Util.formatCurrencyString(curIncome - curSpend, book.currencyCode));
				
				vPrevBal.setText(Util.formatCurrencyString(prevBal, book.currencyCode));
				
				vTotalBal.setText(Util.formatCurrencyString(prevBal + curIncome - curSpend, book.currencyCode));
				
				if ( excludeCredit )
					vSpendCard.setTextColor(Color.parseColor("#909090"));
				
				if ( mPref.getBoolean("ShowPrevBalance", true) )
					vTotalRow.setVisibility(View.VISIBLE);
				else
					vTotalRow.setVisibility(View.GONE);
			}
			else
			{
				vSpendLabel.setText(R.string.CardExpense);
				vSpendSum.setText(Util.formatCurrencyString(curSpend, book.currencyCode));
				
				
				vIncomeLabel.setText(R.string.Repayments);
				// Simple credit books show no repayment amount, and their total row is hidden
				// below.
				if ( book.isSimpleCredit )
					vIncomeSum.setText("--");
				else
					vIncomeSum.setText(Util.formatCurrencyString(curIncome, book.currencyCode));
				
				
				vCardLabel.setText(R.string.DeductionDate);
				// Resets the card slot colour, because the non-credit branch may have set it to a
				// dimmed colour.
				vSpendCard.setTextColor(Color.WHITE);
				if ( book.autoPay )
				{
					// find auto pay record for target settlement month
					vBalanceLabel.setText(R.string.AutoDeductionValue);
					
					// Looks up the auto-pay record for the year and month of the filter start; it
					// is shown only when the filter is a single month.
					AccRecord2 rep = mAccData.getAutoPayRecord(book, filter.startDate.get(Calendar.YEAR), filter.startDate.get(Calendar.MONTH));
					if ( rep != null && filter.dateFilterMode == FilterRecord.DATEFILTER_MONTH )
					{
						
						vSpendCard.setText(String.format("%s/%s", 
								rep.date.get(Calendar.MONTH)+1, rep.date.get(Calendar.DAY_OF_MONTH)));
						
						vBalance.setText(Util.formatCurrencyString(rep.value, rep.currency));
					}
					else
					{
						vSpendCard.setText("--");
						vBalance.setText("--");
					}
					
				}
				else
				{
					vBalanceLabel.setText(R.string.DeductionValue);
					if ( filter.dateFilterMode != FilterRecord.DATEFILTER_MONTH )
					{
						// for period filter, credit deduction date can not be determined.
						vSpendCard.setText("--");
						vBalance.setText("--");
					}
					else
					{
						// calc payment date from credit setting.
						Calendar pay = Calendar.getInstance();
						pay.setTime(filter.endDate.getTime());
						// Calendar.add clamps the day, so Jan 31 plus one month gives Feb 28 or 29
						// rather than rolling into March.
						pay.add(Calendar.MONTH, book.creditPayMonth);
						// For example creditPayDate 30 gives day 31; in a 28-day February that
						// value is larger than the month end, so day 28 is used.
						int day = book.creditPayDate+1;
						int eom = Util.getEOM(pay);
						if ( eom < day )
							day = eom;
						pay.set(Calendar.DAY_OF_MONTH, day);
						Util.moveToNextBizDay(pay);
						
						vSpendCard.setText(String.format("%s/%s", 
								pay.get(Calendar.MONTH)+1, pay.get(Calendar.DAY_OF_MONTH)));
						
						vBalance.setText(Util.formatCurrencyString(curSpend, book.currencyCode));
					}
				}

				vPrevBal.setText(Util.formatCurrencyString(prevBal, book.currencyCode));
				
				// Uses the same prev + income - spend formula as the normal layout, with income
				// here being repayments.
				vTotalBal.setText(Util.formatCurrencyString(prevBal + curIncome - curSpend, book.currencyCode));
				
				if ( book.isSimpleCredit)
				{
					vTotalRow.setVisibility(View.GONE);
				}
				else
				{
					vTotalRow.setVisibility(View.VISIBLE);				
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Called by the activity when a new query result is ready; it replaces the adapter cursor and,
	 * when a filter exists, redraws the totals.
	 */
	@Override
	public void updateCursor(Cursor c)
	{
		Log.i(TAG, "IN: updateCursor");
		if ( c != null )
		{
			// A closed cursor is replaced with null so the adapter shows an empty list instead of
			// reading a closed cursor.
			if ( c.isClosed() )
			{
				Log.e(TAG, "Error: updateCursor - Cursor is closed!");
				c = null;
			}
		}
		((RecordListAdapter) getListAdapter()).swapCursor(c);
		
		// updateView dereferences the current filter, so it is skipped until AccData has one.
		if ( mAccData.getCurFilter() != null )
			updateView();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Cursor c = ((RecordListAdapter) getListAdapter()).getCursor();
		// moveToPosition fails for a position outside the cursor, in which case the tap does
		// nothing.
		if ( c != null && !c.isClosed() && c.moveToPosition(position))
		{
			AccRecord2 rec = new AccRecord2(c);
			((AccountBook2) getActivity()).editRecord(rec, null);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> l, View v, final int pos, long id)
	{
		new AlertDialog.Builder(getActivity())
		.setSingleChoiceItems(R.array.LongClickOptions, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Choice indices follow R.array.LongClickOptions: 0 edits the record as a tap
				// does, 1 deletes after confirmation, 2 moves it to another book.
				switch(which)
				{
				case 0:
				{
					Cursor c = ((RecordListAdapter) getListAdapter()).getCursor();
					if ( c != null && !c.isClosed() && c.moveToPosition(pos))
					{
						AccRecord2 rec = new AccRecord2(c);
						((AccountBook2) getActivity()).editRecord(rec, null);
					}
					break;
				}
				case 1:
				{
					delete(pos);
					break;
				}
				case 2:
				{
					changeBook(pos);
					break;
				}
				}
				dialog.dismiss();
			}
		}).show();
		return true;
	}
	
	/**
	 * Builds the record from the cursor row before showing the confirmation, so the dialog acts on
	 * that snapshot even if the cursor changes meanwhile.
	 */
	private void delete(int pos)
	{
		Cursor c = ((RecordListAdapter) getListAdapter()).getCursor();

		if ( c != null && !c.isClosed() && c.moveToPosition(pos))
		{
			final AccRecord2 rec = new AccRecord2(c);
					
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		
			alertDialogBuilder.setMessage(getString(R.string.deleteConfirmation))
				.setCancelable(false)
				.setPositiveButton(R.string.Yes,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {

						// Transfer modes 1 and 2 have a paired record in another book; it is
						// deleted first so neither half of the transfer is left alone.
						if ( rec.transMode == 1 || rec.transMode == 2)
						{
							AccRecord2 rec2 = mAccData.getPairRecord(rec);
							if ( rec2 != null )
								mAccData.deleteRecord(rec2);
						}

						mAccData.deleteRecord(rec);
						// Asks the activity to re-query via reload so the list and totals reflect
						// the deletion.
						reload();
					}
				  })
				.setNegativeButton(R.string.No,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});

			alertDialogBuilder.show();
		}
	}

	/**
	 * Moves a normal record to another book chosen from a single-choice dialog; records of any
	 * other transMode only get a toast.
	 */
	protected void changeBook(int pos)
	{
		Cursor c = ((RecordListAdapter) getListAdapter()).getCursor();

		if ( c != null && !c.isClosed() && c.moveToPosition(pos))
		{
			final AccRecord2 rec = new AccRecord2(c);
					
			if ( rec.transMode == AccRecord2.MODE_NORMAL)
			{
				final Cursor bookCursor = mAccData.getRealBookCursor();
				
				int i = 0;
				
				// Finds the index of the record's current book to preselect it; if none matches, i
				// ends equal to the book count and nothing is preselected.
				while( bookCursor.moveToNext() )
				{
					BookRecord book = new BookRecord(bookCursor);
					if ( rec.bookId == book.bookId)
						break;
					
					i++;
				}
				
				new AlertDialog.Builder(getActivity()).setTitle(R.string.ChangeEditBook)
				.setSingleChoiceItems(bookCursor, i, "bookName", new AlertDialog.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						if ( bookCursor.moveToPosition(which)) 
						{
							BookRecord book = new BookRecord(bookCursor);
							rec.bookId = book.bookId;
							
							// The credit flag follows the new book, so card-related totals count
							// the record under that book's type.
							rec.isCredit = book.isCredit;
							
							// Saves the changed record under its existing id, then reloads so the
							// row appears in its new book.
							mAccData.newOrUpdateRecord(rec, false, rec.id);
	
							reload();
						}
	
						// The book cursor is closed here when an item is picked, and by the cancel
						// listener below when the dialog is dismissed another way.
						bookCursor.close();
						dialog.dismiss();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) { bookCursor.close(); }
				})
				.show();
			}
			else
			{
				Toast.makeText(getActivity(), R.string.CannotMove, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Re-runs the activity's query with setPeriod(0); the new cursor comes back through
	 * updateCursor.
	 */
	protected void reload()
	{
		((AccountBook2) getActivity()).setPeriod(0);
	}

	/**
	 * Binds each cursor row to the recordview_row layout itself in getView; the column and view
	 * mapping given to the superclass is not used for the row content.
	 */
	protected class RecordListAdapter extends SimpleCursorAdapter
	{
		/**
		 * Day-of-week names for date headers, indexed by Calendar.DAY_OF_WEEK minus 1, so index 0
		 * is Sunday.
		 */
		private String[] titleDays = getResources().getStringArray(R.array.TitleDayOfWeek); 
	
		public RecordListAdapter(Cursor c)
		{
			super(getActivity(), R.layout.recordview_row, c, new String[]
			             {"_id"}, new int[]
			            {R.id.RViewRoot}, 0);
		}

		@Override
		public long getItemId(int position)
		{
			long itemId = 0;
			
			// If the superclass lookup throws, for example on a closed cursor, the id falls back
			// to 0 instead of crashing the list.
			try	{	itemId = super.getItemId(position);	}
			catch ( Exception e) {	e.printStackTrace(); }
			
			return itemId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder vh;
			BookRecord mDefaultBook = mAccData.getDefaultBook();
		
			if ( convertView == null)
			{
				// New rows get a ViewHolder stored in the view's tag; recycled rows reuse that
				// holder, so findViewById runs once per row view.
				vh = new ViewHolder(convertView = getActivity()
						.getLayoutInflater()
						.inflate(R.layout.recordview_row, null), !mDefaultBook.lightColor);
			}
			else
			{
				vh = (ViewHolder) convertView.getTag();
			}
			
			// Rows alternate between two backgrounds by position parity, chosen by the default
			// book's lightColor setting.
			if ( position%2 == 0 )
				vh.mainLayout.setBackgroundColor(mDefaultBook.lightColor ? Color.WHITE : Color.parseColor("#B0000000"));
			else
				vh.mainLayout.setBackgroundColor(mDefaultBook.lightColor ? Color.parseColor("#D0FFFFFF") : Color.parseColor("#D0000000"));
			
			int textColor = mDefaultBook.lightColor ? Color.BLACK : Color.WHITE;

			vh.category.setTextColor(textColor);
			vh.date.setTextColor(textColor);
			vh.value.setTextColor(textColor);
			vh.calc.setTextColor(textColor);
			vh.rate.setTextColor(textColor);
			vh.memo.setTextColor(textColor);
			
			// Header subtotals move this cursor to neighbouring rows, so every call first moves
			// back to its own position.
			Cursor c2 = getCursor();
			
			if ( c2 == null || c2.isClosed() )
			{
				Log.e(TAG, "Assert: getView: Cursor is closed");
				return convertView;
			}
				
			c2.moveToPosition(position);
			
			AccViewRecord rec = new AccViewRecord(c2);

			FilterRecord filter = mAccData.getCurFilter();
			
			double totalOfType = 0.0;
			
			// Credit spending is left out only when the default book is not a credit book and the
			// ExcludeCredit preference is on; this matches updateView.
			boolean excludeCredit = !mDefaultBook.isCredit && mPref.getBoolean("ExcludeCredit", false);
			
			Calendar today = Calendar.getInstance();
			// Today is pushed to 23:59:59.999, so after(today) is true only for records on a later
			// calendar day.
			today.set(Calendar.HOUR_OF_DAY, 23);
			today.set(Calendar.MINUTE, 59);
			today.set(Calendar.SECOND, 59);
			today.set(Calendar.MILLISECOND, 999);
			
			vh.tag.setText(rec.tagName);
			vh.category.setText(rec.categoryName);

			// Hidden by default because recycled rows may still show a header from an earlier
			// position.
			vh.header.setVisibility(View.GONE);
			
			if ( filter.showHeader )
			{
				if ( filter.sortOrder == FilterRecord.SORTBY_DATE_ASC || filter.sortOrder == FilterRecord.SORTBY_DATE_DESC )
				{
					// set title
					boolean needHeader = false;

					// In date order a header starts each day: the first row always gets one, and
					// any other row gets one when the previous row's date differs.
					if ( c2.getPosition() == 0 )
						needHeader = true;
					else if ( c2.moveToPrevious() )
					{
						AccViewRecord prev = new AccViewRecord(c2);
						if ( !isSameDate(rec.date, prev.date) )
							needHeader = true;
						// Steps back to this row after reading the previous one, so the forward
						// scan below starts from the current record.
						c2.moveToNext();
					}						
					
					if ( needHeader )
					{
						vh.header.setVisibility(View.VISIBLE);
	
						vh.header.setBackgroundColor(Util.getThemeColor2(mDefaultBook.theme));
	
						SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.simpleFormat), Locale.getDefault());
						
						vh.headerTitle.setText(sdf.format(rec.date.getTime())+" "+ titleDays[rec.date.get(Calendar.DAY_OF_WEEK)-1]);
						vh.headerTitle.setBackgroundColor(Color.parseColor("#00000000"));
						vh.headerTitle.setTextColor(Color.WHITE);
	
						double expenseTotal = 0.0;
						double incomeTotal = 0.0;
						
						if ( rec.isIncome )
							incomeTotal += rec.totalValue;
						else
						{
							if ( !excludeCredit || !rec.isCredit )
								expenseTotal += rec.totalValue;
						}
						
						// Sums the rest of the same day by scanning forward; e.g. rows of 1200
						// spend, 300 spend and 5000 income on one date give a header of 1500 spend
						// and 5000 income.
						while(c2.moveToNext())
						{
							AccViewRecord rec2 = new AccViewRecord(c2);
							
							if ( !isSameDate(rec.date, rec2.date) )
								break;
							
							if ( rec2.isIncome )
								incomeTotal += rec2.totalValue;
							else
							{
								if ( !excludeCredit || !rec2.isCredit )
									expenseTotal += rec2.totalValue;
							}
						}
	
						int color = Color.WHITE;
						
						// Future days are drawn in a dimmed header colour only when the filter
						// excludes future items.
						if ( filter.excludeFutureItems )
						{
							if ( rec.date.after(today) )
								color = Color.parseColor("#c0c0c0");
						}
						
						// expense
						if ( expenseTotal == 0.0 )
						{
							vh.headerValue.setVisibility(View.GONE);
						}
						else
						{
							vh.headerValue.setVisibility(View.VISIBLE);
							vh.headerValue.setTextColor(color);
							vh.headerValue.setText(Util.formatCurrencyString(expenseTotal, mDefaultBook.currencyCode));
							vh.headerValue.setBackgroundColor(getResources().getColor(R.color.expense_text));
						}
	
						// income
						if ( incomeTotal == 0.0 )
						{
							vh.headerValue2.setVisibility(View.GONE);
						}
						else
						{	
							vh.headerValue2.setVisibility(View.VISIBLE);
							vh.headerValue2.setTextColor(color);
							vh.headerValue2.setText(Util.formatCurrencyString(incomeTotal, mDefaultBook.currencyCode));
							vh.headerValue2.setBackgroundColor(getResources().getColor(R.color.income_text));
						}
					}
				}
				else if (  filter.sortOrder == FilterRecord.SORTBY_CATEGOTY )
				{
					// set title
					boolean needHeader = false;

					// In tag order a new header starts whenever the tag name differs from the
					// previous row's.
					if ( c2.getPosition() == 0 )
						needHeader = true;
					else if ( c2.moveToPrevious() )
					{
						AccViewRecord prev = new AccViewRecord(c2);
						if ( !rec.tagName.equals(prev.tagName) )
							needHeader = true;
						c2.moveToNext();
					}						
					
					if ( needHeader )
					{
						vh.header.setVisibility(View.VISIBLE);
	
						vh.header.setBackgroundColor(Util.getThemeColor2(mDefaultBook.theme));

						vh.headerTitle.setText(rec.tagName);
						vh.headerTitle.setBackgroundColor(rec.tagColor);
						// Picks text colour from the green channel of the tag colour; e.g.
						// 0xFF40C080 has green 0xC0 = 192, above 128, so black text is used.
						int grn = (rec.tagColor&0x0000ff00)>>8;
						vh.headerTitle.setTextColor(grn > 128 ? Color.BLACK : Color.WHITE);
	
						double total = 0.0;
						
						// The tag subtotal counts income always and counts spending unless it is
						// credit spending that is excluded; income and spending are added into one
						// figure.
						if ( rec.isIncome || !excludeCredit || !rec.isCredit )
							total += rec.totalValue;
						
						while(c2.moveToNext())
						{
							AccViewRecord rec2 = new AccViewRecord(c2);
							
							if ( !rec.tagName.equals(rec2.tagName) )
								break;
							
							if ( rec2.isIncome || !excludeCredit || !rec2.isCredit )
								total += rec2.totalValue;
						}
						
						vh.headerValue.setVisibility(View.VISIBLE);
						vh.headerValue2.setVisibility(View.GONE);
						vh.headerValue.setText(Util.formatCurrencyString(total, mDefaultBook.currencyCode));
						
						// The header colour follows the first record of the group, as income or
						// expense.
						int color = rec.isIncome ? 
								getResources().getColor(R.color.income_text)
								: getResources().getColor(R.color.expense_text);
					
						vh.headerValue.setBackgroundColor(color);
					}
				}
			}
			
			// The type total is the denominator of this row's share of all income or all spending.
			if ( rec.isIncome )
			{
				totalOfType = mAccData.getTotalIncome();
				vh.income.setText(getString(R.string.income));
				vh.income.setTextColor(getResources().getColor(R.color.income_text));
			}
			else
			{
				totalOfType = mAccData.getTotalSpend();
				vh.income.setText(getString(R.string.spending));
				vh.income.setTextColor(getResources().getColor(R.color.expense_text));
			}
			
			// 入力日付
			Calendar yesterday = (Calendar) today.clone();
			yesterday.add(Calendar.DATE, -1);
			// Compares day of year and year, so a record from the same day in another year is not
			// shown as Today or Yesterday.
			if ( rec.date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
					&& rec.date.get(Calendar.YEAR) == today.get(Calendar.YEAR))
			{
				vh.date.setText(R.string.Today);
			}
			else if ( rec.date.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)
					&& rec.date.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR))
			{
				vh.date.setText(R.string.Yesterday);
			}
			else
			{
				vh.date.setText(Util.formatMediumDate(rec.date));
			}
			
			// Future dates get their own date colour, applied after the default text colour set
			// above.
			if ( rec.date.after(today) )
			{
				vh.date.setTextColor(Color.parseColor("#55bbdd"));
			}
			
			if ( rec.reminder )
				vh.reminderIcon.setVisibility(View.VISIBLE);
			else
				vh.reminderIcon.setVisibility(View.GONE);

			// A nonzero fixedId marks a record linked to a fixed item and shows the repeat icon.
			if ( rec.fixedId != 0 )
				vh.recursiveIcon.setVisibility(View.VISIBLE);
			else
				vh.recursiveIcon.setVisibility(View.GONE);
			
			// 金額
			vh.value.setText(Util.formatCurrencyString(rec.value, rec.currency));
			if ( filter.excludeFutureItems )
			{
				if ( rec.date.after(today) )
					vh.value.setTextColor(Color.parseColor("#808080"));
			}
			
			// 為替相場			
			if ( rec.currency.equals(mDefaultBook.currencyCode))
			{
				vh.calc.setVisibility(View.GONE);
			}
			else
			{
				vh.calc.setVisibility(View.VISIBLE);
				String rate = String.format(Locale.getDefault(), "@%.4f", rec.rate);
				String calc = Util.formatCurrencyString(rec.totalValue, mDefaultBook.currencyCode);
				vh.calc.setText(calc+rate);
			}
			
			// カード支払いかどうか
			if ( rec.isCredit )
			{
				vh.cardIcon.setVisibility(View.VISIBLE);

				// Excluded credit spending is dimmed and its type total set to 0, which forces the
				// share below to 0%.
				if ( excludeCredit )
				{
					totalOfType = 0.0;
					vh.value.setTextColor(Color.parseColor("#808080"));
				}
			}
			else
				vh.cardIcon.setVisibility(View.GONE);
			
			// The income side of a transfer is dimmed when credit is excluded and several books
			// are filtered.
			if ( excludeCredit && rec.transMode == 2
					&& rec.isIncome && filter.bookFilter != null && filter.bookFilter.size() > 1 )
				vh.value.setTextColor(Color.parseColor("#808080"));		
			
			double rate; 
			
			// Share is the converted value over the type total; e.g. 3000 at rate 1.0 out of 12000
			// gives 25.00%, and future rows count as 0 when future items are excluded.
			if ( totalOfType == 0.0
					|| ( filter.excludeFutureItems && rec.date.after(today) ))
				rate = 0.0;
			else
				rate = rec.value * rec.rate/totalOfType*100;
			
			vh.rate.setText(String.format("%.2f%%", rate));
			
			// 率グラフ
			ViewGroup.LayoutParams params = vh.rateBar.getLayoutParams();
			// Bar width is twice the percentage in pixels, so 25% gives 50 and 100% gives 200.
			params.width = (int)(rate*2);
			vh.rateBar.setLayoutParams(params);
			
			if ( rec.isIncome )
				vh.rateBar.setBackgroundColor(getResources().getColor(R.color.income_text));
			else
				vh.rateBar.setBackgroundColor(getResources().getColor(R.color.expense_text));
			
			TextView bookTv = ((TextView)convertView.findViewById(R.id.RViewBook));
			bookTv.setVisibility(View.GONE);

			// Transfers show the book of their paired record as a label.
			if ( rec.transMode == 1 || rec.transMode == 2)
			{
				AccRecord2 rec2 = mAccData.getPairRecord(rec);
				if ( rec2 != null )
				{
					BookRecord book = mAccData.getBook(rec2.bookId);
					if ( book != null )
					{
						String bookStr = book.name;
						if ( bookStr != null )
						{
							bookTv.setVisibility(View.VISIBLE);
							bookTv.setText(bookStr);
							bookTv.setBackgroundColor(Util.getThemeColor2(book.theme));
						}
					}
				}
			}

			// Other records show their own book only when it is not the default book, which
			// happens when several books are filtered.
			if ( bookTv.getVisibility() == View.GONE && !rec.bookName.equals(mDefaultBook.name) )
			{
				bookTv.setVisibility(View.VISIBLE);
				bookTv.setText(rec.bookName);
				bookTv.setBackgroundColor(Util.getThemeColor2(rec.bookTheme));
			}

			bookTv.setTextColor(Color.WHITE);
			
			// Newlines become spaces so the memo stays on one line in the row.
			vh.memo.setText(rec.memo.replace('\n', ' '));
			
			int grn = (rec.tagColor&0x0000ff00)>>8;
			vh.tag.setTextColor(grn > 128 ? Color.BLACK : Color.WHITE);
			vh.tag.setBackgroundColor(rec.tagColor);

			// INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift.
			if ( rec.photo != null )
				vh.photoIcon.setVisibility(View.VISIBLE);
			else
				vh.photoIcon.setVisibility(View.INVISIBLE);
				
			return convertView;
		}
			
		
	
		/**
		 * Same-day test used for grouping; it ignores time of day and compares year and day of
		 * year.
		 */
		private boolean isSameDate(Calendar d1, Calendar d2)
		{
			if ( d1.get(Calendar.YEAR) != d2.get(Calendar.YEAR)
					|| d1.get(Calendar.DAY_OF_YEAR) != d2.get(Calendar.DAY_OF_YEAR) )
				return false;
			else
				return true;
		}

		/**
		 * Caches row child views and their typefaces; getView overrides the text colours set here
		 * on every call.
		 */
		private class ViewHolder
		{
			public TextView tag;
			public View header;
			public View mainLayout;
			public TextView headerTitle;
			public TextView headerValue;
			public TextView headerValue2;
			public TextView income;
			public View reminderIcon;
			public View recursiveIcon;
			public TextView date;
			public View cardIcon;
			public TextView category;
			public View photoIcon;
			public TextView value;
			public TextView rate;
			public View rateBar;
			public TextView calc;
			public TextView book;
			public TextView memo;

			public ViewHolder(View convertView, boolean lightText)
			{
				mainLayout = convertView.findViewById(R.id.RViewRL);
				tag = (TextView) convertView.findViewById(R.id.RViewTag);
				tag.setTypeface(AccFonts.robot_b);
				income = (TextView) convertView.findViewById(R.id.RViewIncome);
				income.setTypeface(AccFonts.robot_r);
				category = (TextView) convertView.findViewById(R.id.RViewCategory);
				category.setTypeface(AccFonts.robot_r);
				date = (TextView) convertView.findViewById(R.id.RViewDate);
				date.setTypeface(AccFonts.robot_l);
				reminderIcon = convertView.findViewById(R.id.RViewReminder);
				recursiveIcon = convertView.findViewById(R.id.RViewRecursive);
				value = (TextView) convertView.findViewById(R.id.RViewValue);
				value.setTypeface(AccFonts.robot_bk);
				calc = (TextView) convertView.findViewById(R.id.RViewCalc);
				calc.setTypeface(AccFonts.robot_r);
				rate = (TextView) convertView.findViewById(R.id.RViewRate);
				rate.setTypeface(AccFonts.robot_l);
				book = (TextView) convertView.findViewById(R.id.RViewBook);
				book.setTypeface(AccFonts.robot_b);
				memo = (TextView) convertView.findViewById(R.id.RViewMemo);
				memo.setTypeface(AccFonts.robot_r);

				cardIcon = convertView.findViewById(R.id.RViewCard);
				photoIcon = convertView.findViewById(R.id.RViewAttach);
				rateBar = convertView.findViewById(R.id.RViewRateBar);
				header = convertView.findViewById(R.id.RViewHeader);
				headerTitle = (TextView) convertView.findViewById(R.id.RViewHTitle);
				headerTitle.setTypeface(AccFonts.robot_r);
				headerValue = (TextView) convertView.findViewById(R.id.RViewHValue);
				headerValue.setTypeface(AccFonts.robot_bk);
				headerValue2 = (TextView) convertView.findViewById(R.id.RViewHValue2);
				headerValue2.setTypeface(AccFonts.robot_bk);
				
				// The caller passes the negated lightColor, so a light book (lightText false)
				// starts with black body text and white header text.
				if ( !lightText )
				{
					headerTitle.setTextColor(Color.WHITE);
					headerValue.setTextColor(Color.WHITE);
					headerValue2.setTextColor(Color.WHITE);
					category.setTextColor(Color.BLACK);
					date.setTextColor(Color.BLACK);
					value.setTextColor(Color.BLACK);
					calc.setTextColor(Color.BLACK);
					rate.setTextColor(Color.BLACK);
					memo.setTextColor(Color.BLACK);
				}
				else
				{
					headerTitle.setTextColor(Color.WHITE);
					headerValue.setTextColor(Color.WHITE);
					headerValue2.setTextColor(Color.WHITE);
					category.setTextColor(Color.WHITE);
					date.setTextColor(Color.WHITE);
					value.setTextColor(Color.WHITE);
					calc.setTextColor(Color.WHITE);
					rate.setTextColor(Color.WHITE);
					memo.setTextColor(Color.WHITE);
				}
				
				// Stored in the view's tag so getView can take it back from a recycled
				// convertView.
				convertView.setTag(this);
			}
			
		}
	}


}
