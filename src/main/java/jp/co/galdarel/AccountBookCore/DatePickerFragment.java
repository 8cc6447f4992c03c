/*
 * Shows a month calendar that lets the user pick one day or, in span mode, a start and an end day,
 * and reports the choice through OnDateSelectedListener. A Gallery of month tiles centred on the
 * date given to setDate decides which month the 42-cell grid shows. Selecting a tile switches the
 * month after a 500 ms pause, or at once if the tile was tapped. setDate must run after
 * onActivityCreated, since it uses the views found by initView, and it builds the gallery adapter
 * and the first grid. Grid cells read mCalDays, which updateCalendar rebuilds from mCal each time.
 */
package jp.co.galdarel.AccountBookCore;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririlix.bugreport.Log;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DatePickerFragment extends Fragment 
				implements AdapterView.OnItemClickListener,AdapterView.OnItemSelectedListener,View.OnClickListener {

	private static final String TAG = "DatePickerFragment";
	
	public interface OnDateSelectedListener {
		public void onDateSelected(Util.DateSpan span);
	}
	
	private Context mContext;
	/**
	 * Anchor month: gallery position numGalleryItems/2 shows it, and every month change is an
	 * offset from it.
	 */
	private Calendar mOrgCal;			//オリジナルのカレンダー
	private Calendar mCal;
	private View mView;
	private Gallery mMonthGarelly;		//月切替用ギャラリー
	private GridView mCalLabelGrid;		//カレンダーラベル部分
	private GridView mCalGrid;			//カレンダー本体
	private View mSpanLayout;			//期間選択ビュー
	private EditText mViewStart;		
	private EditText mViewEnd;
	private Util.DateSpan mSpan;
	private boolean isSpanMode;
	/**
	 * The 42 days shown, in grid order, read by CalendarAdapter and onItemClick.
	 */
	private List<Calendar> mCalDays;

	private boolean mGalleryInit;
	private boolean isStartOnMonday;
	/**
	 * Set by a tap on a gallery tile so that the next selection switches the month without the
	 * delay.
	 */
	protected boolean forceUpdate;
	/**
	 * Pending delayed month switch; a newer selection interrupts it so only the latest one
	 * applies.
	 */
	private Thread waitThread;
	/**
	 * Stays zero until the GalleryAdapter constructor sets it in setDate.
	 */
	public int numGalleryItems;
	private OnDateSelectedListener mListener;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.datepicker_fragment, null);
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mContext = getActivity();
		// Read before initView so that the label adapter and updateCalendar both see the same week
		// start.
		isStartOnMonday = PreferenceManager.getDefaultSharedPreferences(
				mContext).getBoolean("StartOnMonday", false);
		
	    initView();
	}

	public void setOnDateSelectedListener(OnDateSelectedListener listener) {
		mListener = listener;
	}
	
	private void initView() {
		//カレンダー本体
		 FrameLayout gridFrame = (FrameLayout) mView.findViewById(R.id.calGridLayout);
		 // On API 9 and later, an overscroll past the grid's top or bottom moves the gallery one
		 // tile back or forward, which goes through onItemSelected like a swipe.
		 if (Build.VERSION.SDK_INT >= 9) {
			 mCalGrid = new OverScrollGridView(getActivity());
			 ((OverScrollGridView) mCalGrid).setOnOverscrollListener(
					 new OverScrollGridView.OnOverscrollListener() {
						
						@Override
						public void onOverscrollPrev() {
							mMonthGarelly.setSelection(mMonthGarelly.getSelectedItemPosition()-1,true);
						}
						
						@Override
						public void onOverscrollNext() {
							mMonthGarelly.setSelection(mMonthGarelly.getSelectedItemPosition()+1,true);
						}
					});
			 // setOverScrollMode is called by reflection; if that fails, the stack trace is
			 // printed and the grid keeps its default mode.
			 try {
				 Method m = mCalGrid.getClass().getMethod("setOverScrollMode", new Class[] { int.class });
				 m.invoke(mCalGrid, View.OVER_SCROLL_ALWAYS);
			} catch (Exception e) {
				e.printStackTrace();
			}
				
		}else {
			mCalGrid = new GridView(getActivity());
		}
        mCalGrid.setOnItemClickListener(this);	
        mCalGrid.setCacheColorHint(0);
        mCalGrid.setHorizontalSpacing(0);
        mCalGrid.setVerticalSpacing(0);
	    mCalGrid.setSelector(R.drawable.state_list);
		// Seven columns make the 42 cells six full weeks.
		mCalGrid.setNumColumns(7);
		gridFrame.addView(mCalGrid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		//ラベル
		mCalLabelGrid = (GridView) mView.findViewById(R.id.calLabeldp);
		mCalLabelGrid.setAdapter(new CalendarLabelAdapter(getActivity()));
		//月選択ギャラリー
        mMonthGarelly = (Gallery)mView.findViewById(R.id.monthGarelly);
        mMonthGarelly.setOnItemSelectedListener(this);
        mMonthGarelly.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				forceUpdate = true;
			}
        });
        //期間選択画面
        mSpanLayout = mView.findViewById(R.id.SpanLayout);
        mSpanLayout.setVisibility(View.GONE);
        mViewStart = (EditText)mView.findViewById(R.id.cvStart);
        // With no key listener the fields cannot be typed into but can still take focus, and focus
        // decides which end of the span a tapped day fills.
        mViewStart.setKeyListener(null);
        mViewEnd = (EditText)mView.findViewById(R.id.cvEnd);
        mViewEnd.setKeyListener(null);
        mView.findViewById(R.id.cvOk).setOnClickListener(this);
	}
	
	
	/**
	 * Holds offsets -50 to 49; position p shows mOrgCal plus (p - 50) months, so position 50 is
	 * the original month and 51 the next.
	 */
	private class GalleryAdapter extends ArrayAdapter<Integer> {
		private static final int NUM_ITEMS = 100;
		
		public GalleryAdapter() {
			super(mContext, R.layout.actionbar,R.id.acdYear);
			
			numGalleryItems = NUM_ITEMS;
			for (int i=0; i<numGalleryItems; i++){
					add(i - numGalleryItems/2);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.actionbar, null);
				vh = new ViewHolder(convertView);
				// The 72 by 64 dp tile is converted to pixels, e.g. density 2.0 gives 144 by 128
				// px.
				int sizex = (int)(72.0f * getResources().getDisplayMetrics().density);
				int sizey = (int)(64.0f * getResources().getDisplayMetrics().density); 
				convertView.setLayoutParams(new Gallery.LayoutParams(sizex,sizey));

			} else {
				vh = (ViewHolder)convertView.getTag();
			}
			Calendar start = Calendar.getInstance();
			start.setTime(mOrgCal.getTime());
			start.add(Calendar.MONTH, position - numGalleryItems/2);
			
			SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.monthFormat), Locale.getDefault());
			vh.vDetails.setText(sdf.format(start.getTime()));
			vh.vYear.setText(""+start.get(Calendar.YEAR));
			
	        return convertView;
			
		}
		public class ViewHolder {
	        TextView vYear;
	        TextView vDetails;
			ViewHolder(View convertView) {
				vYear = (TextView) convertView.findViewById(R.id.acdYear);
		        vYear.setTypeface( AccFonts.robot_bk);
		        String theme = AccData.getInstance(getActivity()).getDefaultBook().theme;
		        int color = Util.getThemeColor2(theme);
		        vYear.setBackgroundColor(color);
				
		        vDetails = (TextView) convertView.findViewById(R.id.acdDetails);
		        vDetails.setTypeface( AccFonts.robot_r);
		        vDetails.setBackgroundColor(Color.parseColor("#a0202020"));

		        convertView.setTag(this);
			}
			
		}
		
	}

    /**
     * Offsets from mOrgCal, not from the current mCal, so each gallery position maps to a fixed
     * month: delta -1 from March gives February.
     */
    private void setPeriod(int delta) {
 	mCal = (Calendar) mOrgCal.clone();
 	mCal.add(Calendar.MONTH, delta);
 	updateCalendar();
	}
	
	/**
	 * Resets both mCal and mOrgCal, rebuilds the gallery, which sets numGalleryItems, and selects
	 * the middle tile; focusing the start field makes the first tap in span mode fill the start.
	 */
	public void setDate(Calendar date)
	{
		mCal = (Calendar) date.clone();
		mOrgCal = (Calendar) date.clone();
		
		mMonthGarelly.setAdapter(new GalleryAdapter());
		mMonthGarelly.setSelection(numGalleryItems/2);
		mViewStart.requestFocus();
		
		updateCalendar();
	}
	
	public Calendar getDate()
	{
		return mCal;
	}
	
	/**
	 * Fills mCalDays with 42 days starting on the week start on or before the 1st of mCal's month,
	 * then rebinds the grid.
	 */
	private void updateCalendar() {
		
		Log.v(TAG,"IN updateCalendar");
		mCalDays = new ArrayList<Calendar>();
		Calendar orgCal = (Calendar) mCal.clone();
		Calendar cal = (Calendar) orgCal.clone();

		cal.set(Calendar.DAY_OF_MONTH, 1);
		
		//何曜日スタートにする？
		int sow;
		if (isStartOnMonday) {
			sow = Calendar.MONDAY;
		} else {
			sow = Calendar.SUNDAY;
		}
		
		//1日より前のセルの空欄日付リストを作成
		int dow = cal.get(Calendar.DAY_OF_WEEK);
		// Days from the week start back to the 1st: if the 1st is a Wednesday (4), a Sunday start
		// (1) gives (7+4-1)%7 = 3, a Monday start (2) gives 2, and a Sunday 1st with a Monday
		// start gives 6.
		int count = (7 + dow - sow)%7;
		
		//空欄日付分だけ、追加
		count *= -1;
		cal.add(Calendar.DATE, count);		//1日から'count'日分足すか、引くか
		// Six weeks always cover a month, since at most 6 leading days plus 31 days is 37 cells.
		for (int i=0; i<42; i++) {		//全ての表示セル分ループ
			Calendar d = Calendar.getInstance();
			d.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH)); 
			mCalDays.add(d);
			cal.add(Calendar.DATE, 1);		//日付を１日足して次へ
		}
		
		mCalGrid.setAdapter(new CalendarAdapter());
	}
	
	public void onItemSelected(AdapterView<?> parent, View view, final int pos,
			long id) {
		// An interrupt during the sleep ends the thread before it posts, which cancels the earlier
		// pending switch.
		if (waitThread != null && waitThread.isAlive()) {
			waitThread.interrupt();
		}
		if (mGalleryInit) {
			Log.i(TAG,"onItemSelected: Init");
			mGalleryInit = false;
		} else {
			Log.i(TAG,"onItemSelected: "+pos);
			if (forceUpdate) {
				forceUpdate = false;
				setPeriod(pos - numGalleryItems/2);
			} else {
				// The Handler is made on the calling UI thread, so setPeriod runs on that thread
				// after the sleep.
				final Handler h = new Handler();
				waitThread = new Thread(new Runnable(){
					public void run() {
						try {
							Thread.sleep(500);
							h.post(new Runnable() {
								public void run() {
									setPeriod(pos - numGalleryItems/2);
								}
							});
						} catch (InterruptedException e) {
						}
					}
				});
				waitThread.start();
			}
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}


	/**
	 * Column position p shows mDays[(p+1)%7] with a Monday start and mDays[p] otherwise; red and
	 * blue go to the columns the grid fills with Sundays and Saturdays under each start.
	 */
	public class CalendarLabelAdapter extends ArrayAdapter<String> {

		private String [] mDays;
		public CalendarLabelAdapter(Context context) {
			super(context, android.R.id.text1, getResources().getStringArray(R.array.DayOfWeek));
			mDays = getResources().getStringArray(R.array.DayOfWeek);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			if (convertView == null) {
				tv = new TextView(mContext);
				tv.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
			} else {
				tv = (TextView)convertView;
			}
			tv.setTypeface(AccFonts.robot_bk);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(14.0f);
			tv.setTextColor(Color.WHITE);
			if (isStartOnMonday) {
				if (position == 6) {
					tv.setTextColor(Color.parseColor("#ff4040"));
				} else if (position == 5) {
					tv.setTextColor(Color.parseColor("#8080ff"));
				}
			} else {
				if (position == 0) {
					tv.setTextColor(Color.parseColor("#ff4040"));
				} else if (position == 6) {
					tv.setTextColor(Color.parseColor("#8080ff"));
				}
			}
			int delta = (((isStartOnMonday)?1:0) + position)%7;

			tv.setText(mDays[delta]);
			
			return tv;
		}
	}
	
	
    /**
     * Sizes, colours and labels each cell from mCalDays and mCal.
     */
    public class CalendarAdapter extends BaseAdapter {

		private class ViewHolder {
			TextView date;
			TextView income;
			TextView expense;
			View cellBack;
			ViewHolder(View convertView) {
				date = (TextView) convertView.findViewById(R.id.cdate);
				income = (TextView) convertView.findViewById(R.id.income);
				expense = (TextView) convertView.findViewById(R.id.expense);
				cellBack = convertView.findViewById(R.id.cellback);
				date.setTypeface(AccFonts.robot_bk);
				income.setVisibility(View.GONE);
				expense.setVisibility(View.GONE);
				
				convertView.setTag(this);
			}
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.calendarcell, null);
				vh= new ViewHolder(convertView);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			
			int width;
			// The last column takes the leftover width so seven cells fill the grid exactly: at
			// 1000 px, six cells get 142 and the last gets 148.
			if (position%7 == 6) {
				width = mCalGrid.getWidth() - (mCalGrid.getWidth()/7)*6;
			}
			else 
				width = mCalGrid.getWidth()/7;
			int height;
			// Positions 35 to 41 form the sixth row, which takes the leftover height in the same
			// way.
			if (position>34)
				height = mCalGrid.getHeight() - (mCalGrid.getHeight()/6)*5;
			else 
				height = mCalGrid.getHeight()/6;
			convertView.setLayoutParams(new AbsListView.LayoutParams(width,height));
			Drawable back;
			if (position < 7)
				back = getResources().getDrawable(R.drawable.calcel_back_top);
			else
				back = getResources().getDrawable(R.drawable.calcel_back);
			vh.cellBack.setBackgroundDrawable(back);
			
			Calendar cal = mCalDays.get(position);
			Calendar today = Calendar.getInstance();
			// 休日文字色設定
			boolean isHoliday = false;
			// Holidays are looked up only when the default locale is Japan.
			if (Util.getDefaultLocale().equals(Locale.JAPAN)) {
				isHoliday = (Holiday.queryHoliday(cal.getTime()) != null);
			}
			vh.date.setTextColor(Color.DKGRAY);
			
			// Days outside mCal's month get a grey background.
			if (cal.get(Calendar.MONTH) == mCal.get(Calendar.MONTH)) {
				convertView.setBackgroundColor(Color.WHITE);
			} else {
				convertView.setBackgroundColor(Color.parseColor("#f0f0f0"));
			}
			
			// Today's colours take precedence over the Sunday, holiday and Saturday colours, since
			// the branches are exclusive.
			if ( cal.get(Calendar.YEAR) ==  today.get(Calendar.YEAR) 
					&& cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
				// 現在日付
				vh.date.setTextColor(Color.parseColor("#008000"));
				convertView.setBackgroundColor(Color.parseColor("#aed7fe"));
			} else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || isHoliday) {	// 日曜日または祝日
				vh.date.setTextColor(Color.parseColor("#ff4040"));
			} else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {	// 土曜日
				vh.date.setTextColor(Color.parseColor("#4040ff"));
			}
			
			// セルにデータを設定
			String month = "";
			// MONTH is zero-based, so March 1 shows as "3/1".
			if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
				month = (cal.get(Calendar.MONTH) + 1) + "/";
			}
			vh.date.setText(month + cal.get(Calendar.DAY_OF_MONTH));

			return convertView;
		}

		// 全セル数を返す
		public final int getCount() {
			return mCalDays.size();
		}

		public final Object getItem(int position) {
			return mCalDays.get(position);
		}

		public final long getItemId(int position) {
			return position;
		}
	}


	/**
	 * In single mode, start and end are the same Calendar and the listener fires at once; in span
	 * mode, the focused field takes the day, and filling the start moves focus to the end. mSpan
	 * is kept across taps.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if (parent == mCalGrid) {
			Calendar c = mCalDays.get(pos);
			if (mSpan == null) {
				mSpan = new Util.DateSpan();
			}
			if (!isSpanMode) {
				mSpan.start = c;
				mSpan.end = c;
				if (mListener != null) {
					mListener.onDateSelected(mSpan);
				}
			} else if (mViewStart.hasFocus()){
				mSpan.start = c;
				mViewStart.setText(Util.formatMediumDate(mSpan.start));
				mViewEnd.requestFocus();
			} else if (mViewEnd.hasFocus()) {
				mSpan.end = c;
				mViewEnd.setText(Util.formatMediumDate(mSpan.end));
			}
		}
	}

	public void setSpanMode(boolean spanMode) {
		this.isSpanMode = spanMode;
		mSpanLayout.setVisibility(spanMode ? View.VISIBLE : View.GONE);
	}
	/**
	 * OK needs both ends set, swaps them if the start is after the end, and otherwise shows a
	 * toast.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cvOk) {
			if (mSpan != null && mSpan.start != null && mSpan.end != null) {
				if (mSpan.start.after(mSpan.end)) {
					Calendar tmp = mSpan.start;
					mSpan.start = mSpan.end;
					mSpan.end = tmp;
				}
				if (mListener != null) {
					mListener.onDateSelected(mSpan);
				}
			} else {
				Toast.makeText(getActivity(), getString(R.string.CVError), Toast.LENGTH_SHORT).show();
			}
		}
	}

}
