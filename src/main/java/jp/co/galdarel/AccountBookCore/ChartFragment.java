/*
 * Shows account-book totals as a doughnut chart or a cumulative daily line chart above a table of
 * per-tag or per-category amounts and shares. onActivityCreated wires two buttons and passes the
 * activity's current cursor to updateCursor. updateCursor loads the AccData singleton and the
 * default book, then calls updateView, which redraws the chart through updateChart and rebuilds
 * the table. The shared fields mCurrentChartType and isDetail choose the chart kind and the cursor
 * the rows come from, and mPrevColor carries the previous row's colour between loop steps. Until
 * updateCursor gets an open cursor, mAccData stays null and the drawing methods return early.
 */
package jp.co.galdarel.AccountBookCore;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pririlix.bugreport.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartFragment extends Fragment implements FragmentCursorListener {
	static private final String TAG = "ChartFragment";
	enum ChartType { PIE, LINE };
	private GraphicalView mChartView;
	private AccData mAccData;
	private AccRecords.BookRecord mDefaultBook;
	private Context mContext;
	private LinearLayout mChartFrame;
	private Button mType,mMode;
	/**
	 * Set to PIE in onActivityCreated, then flipped by the type button and by onGraphChanged;
	 * updateChart reads it to pick the chart.
	 */
	ChartType mCurrentChartType;
	/**
	 * When true, both the table and the pie read the category cursor by its "name" column; when
	 * false, they read the tag cursor by "tagname".
	 */
	private boolean isDetail;
	/**
	 * RGB colour, without alpha, of the row handled just before; a repeat of it triggers the
	 * colour shift. Both updateView and pieChart set it back to 0 after their loops.
	 */
	private int mPrevColor;
	/**
	 * Read once, when the activity is created; it only decides whether the credit row shows a real
	 * percentage.
	 */
	private boolean mExcludeCredit;
	private SharedPreferences mSharedPref;
	/**
	 * Root of the inflated layout; every findViewById in this fragment goes through it.
	 */
	private View mView;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(TAG,"IN: onCreateView");

		mView = inflater.inflate(R.layout.chart_fragment, null);
		return mView;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, "IN: onActivityCreated");
		mContext = getActivity();
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		mExcludeCredit = mSharedPref.getBoolean("ExcludeCredit", false);

		//	PieChart Frame Initialize
		mChartFrame = (LinearLayout)mView.findViewById(R.id.PieFrame);
		// The chart frame takes 45% of the screen height, e.g. 1920 px high gives 864 px.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				(int)((float)getResources().getDisplayMetrics().heightPixels * 0.45));
		mChartFrame.setLayoutParams(lp);

		mCurrentChartType = ChartType.PIE;
		
		mType = (Button)mView.findViewById(R.id.type);
		mType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button label always names the other chart type, the one the next tap
				// switches to.
				if (mCurrentChartType == ChartType.PIE) {
					mCurrentChartType = ChartType.LINE;
					mType.setText(R.string.pie);
				} else {
					mCurrentChartType = ChartType.PIE;
					mType.setText(R.string.line);
				}
				updateChart();
			}
		});
		
		isDetail = false;
		mMode = (Button)mView.findViewById(R.id.detail);
		mMode.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Flipping the mode needs updateView rather than updateChart, because the table
				// rows also come from the other cursor.
				isDetail = !isDetail;
				mMode.setText(isDetail ? R.string.summary : R.string.details);
				updateView();
			}
		});
		
		// Casts the host to AccountBook2; if its cursor is null or closed, nothing is drawn until
		// a later updateCursor call.
		updateCursor(((AccountBook2)getActivity()).getCurCusor());
	}
	
	public void onDestroy() {
		Log.i(TAG, "IN: onDestroy");
		// SummaryRow and Separator are built with mContext, so it is unusable after this point.
		mContext = null;
		super.onDestroy();
	}

	/**
	 * The cursor is only checked for being open and is never read; all figures come from the
	 * AccData singleton. The elapsed time is logged.
	 */
	public void updateCursor(Cursor c) {
		if (c == null || c.isClosed()) {
			Log.i(TAG, "IN: updateCursor w/ NULL");
			return;
		}
		Log.i(TAG, "IN: updateCursor");
		long lStart = System.currentTimeMillis();
		mAccData = AccData.getInstance(getActivity());
		mDefaultBook = mAccData.getDefaultBook();
		updateView();
		Log.i(TAG, "updateCursor: took "+(System.currentTimeMillis()-lStart)+" mils.");
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// updateView()
	//
	private void updateView() {
		//	Draw Chart
		updateChart();
		// Without loaded data there are no totals. The table keeps whatever it showed before.
		if (mAccData==null) return;

		// Clearing the table first keeps rows from piling up across redraws.
		TableLayout lTable = (TableLayout) mView.findViewById(R.id.mainTable);
		lTable.removeAllViewsInLayout();
		
		// A colour of 0 gives the header white tag text in SummaryRow.
		SummaryRow lHeader = new SummaryRow(mContext, Color.parseColor("#00000000"),
				getString(R.string.GraphTag), getString(R.string.HAmount), getString(R.string.HRate));
		lHeader.setBackgroundColor(Color.parseColor("#80000000"));
		lTable.addView(lHeader);
		lTable.addView(new Separator());
		
		SummaryRow lSummaryRow;
		lHeader.rateView.setTypeface(AccFonts.robot_r);
		lHeader.tagView.setTypeface(AccFonts.robot_r);
		lHeader.valueView.setTypeface(AccFonts.robot_r);

		double fSumSpend = mAccData.getTotalSpend();
		double fSumIncome = mAccData.getTotalIncome();
		double fCredit = mAccData.getTotalCreditSpend();
		List<View> lExpenseViews = new ArrayList<View>();
		List<View> lIncomeViews = new ArrayList<View>();
		
		// mDefaultBook is set in updateCursor together with mAccData, so it is non-null once this
		// point is reached.
		String currencyCode = mDefaultBook.currencyCode;
		// Initial items (Total)
		lSummaryRow = new SummaryRow(mContext, Color.parseColor("#00000000"), getString(R.string.TotalExpense),
				Util.formatCurrencyString(fSumSpend, currencyCode), "100%");
		lSummaryRow.setBackgroundColor(Color.parseColor("#40000000"));
		lExpenseViews.add(lSummaryRow);
		
		// Adding credit row
		String percent = "0.0%";
		// Credit as a share of total spend, e.g. 300 of 1200 gives "25.00%". It stays "0.0%" when
		// spend is zero or credit is excluded.
		if (fSumSpend != 0.0 && mExcludeCredit == false) {
			percent = String.format(Locale.getDefault(), "%.2f%%", fCredit / fSumSpend * 100.0);
		}
		lSummaryRow = new SummaryRow(mContext, Color.parseColor("#00000000"), getString(R.string.credit),
				Util.formatCurrencyString(fCredit, currencyCode), percent);
		lSummaryRow.setBackgroundColor(Color.parseColor("#40000000"));
		lExpenseViews.add(lSummaryRow);
		
		// Reads the preference again at this point, so a changed setting greys the credit amount
		// on the next redraw.
		if (mSharedPref.getBoolean("ExcludeCredit", false)) {
			lSummaryRow.valueView.setTextColor(0xffcccccc);
		} else {
			lSummaryRow.valueView.setTextColor(0xffffffff);
		}
		
		lSummaryRow = new SummaryRow(mContext, Color.parseColor("#00000000"), getString(R.string.TotalIncome),
				Util.formatCurrencyString(fSumIncome, currencyCode), "100%");
		lSummaryRow.setBackgroundColor(Color.parseColor("#40000000"));
		lIncomeViews.add(lSummaryRow);

		lExpenseViews.add(new Separator());
		lIncomeViews.add(new Separator());

		Cursor lCursor;
		String nameColumn;
		if (isDetail) {
			lCursor = mAccData.getTotalByCategoryCursor();
			nameColumn = "name";
		} else {
			lCursor = mAccData.getTotalByTagCursor();
			nameColumn = "tagname";
		}
		// Returning here leaves only the header and its separator in the table, because the total
		// rows are only added after the loop.
		if (lCursor == null || lCursor.isClosed())
			return;

		boolean isEven = true;
		int lColorInc = 1;
		try {
			while (lCursor.moveToNext()) {
				// The amount column is labelled with the aggregate expression "total(totalvalue)".
				String amtStr = String.format("total(%s)", "totalvalue");
				double dAmount = lCursor.getDouble(lCursor.getColumnIndex(amtStr));
				String formatted_amount = Util.formatCurrencyString(dAmount, currencyCode);
				String lTagnameStr = lCursor.getString(lCursor.getColumnIndex(nameColumn));
				// Masking to 24 bits drops alpha, so comparison and channel arithmetic act on RGB
				// only.
				int orgColor = 0xffffff & lCursor.getInt(lCursor.getColumnIndex("color"));
				int color = orgColor;
				// Shift consecutive identical colors so neighbouring rows stay distinguishable
	            if (orgColor == mPrevColor) {
	            	// Each repeat of the same colour moves every non-zero channel by 0x20 per
	            	// step, up for dark colours and down for bright ones. For example, 0x204060
	            	// repeated becomes 0x406080, and a third in a row becomes 0x6080a0. A bright
	            	// 0xc0c0c0 becomes 0xa0a0a0. mPrevColor keeps the unshifted colour, so the
	            	// chain continues.
	            	int sign = ((orgColor < 0x808080) ? 1 : -1) * lColorInc;
	            	++lColorInc;
	            	if ((orgColor & 0xff0000) != 0) color += 0x200000 * sign;
	            	if ((orgColor & 0x00ff00) != 0) color += 0x002000 * sign;
	            	if ((orgColor & 0x0000ff) != 0) color += 0x000020 * sign;
	            } else {
	            	lColorInc = 1;
	            }
	            // Forces full opacity on the colour given to the tag cell.
	            color |= 0xff000000;
	            mPrevColor = orgColor;
				
				int isIncome = lCursor.getInt(lCursor.getColumnIndex("isIncome"));
				double fRate;
				// The rate is relative to its own group's total, e.g. 250 of 1000 income gives
				// "25.00%". A zero total yields 0.00% instead of dividing by zero.
				if (isIncome == 1) {
					fRate = (fSumIncome != 0.0) ? (dAmount / fSumIncome * 100.0) : 0.0;
				} else {
					fRate = (fSumSpend != 0.0) ? (dAmount / fSumSpend * 100.0) : 0.0;
				}
				String rate = String.format(Locale.getDefault(), "%.2f%%", fRate);
				lSummaryRow = new SummaryRow(mContext, color, lTagnameStr, formatted_amount, rate);
				// isEven is shared by both groups, so the striping follows cursor order, not the
				// order within each group.
				lSummaryRow.setBackgroundColor(isEven ? Color.parseColor("#00000000") : Color.parseColor("#40dddddd"));
				isEven = !isEven;
				if (isIncome == 1)
					lIncomeViews.add(lSummaryRow);
				else
					lExpenseViews.add(lSummaryRow);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mPrevColor = 0;
		for (View lAView: lExpenseViews) {
			lTable.addView(lAView);
		}
		lTable.addView(new Separator());

		for (View lAView: lIncomeViews) {
			lTable.addView(lAView);
		}
		lTable.addView(new Separator());
		
		// Balance is income minus spend, e.g. 1000 - 1200 = -200. The total balance below adds the
		// previous balance to it.
		double fBalance = fSumIncome - fSumSpend;
		// The tag cell is empty and the label sits in the amount column, so the figure lands in
		// the rate column.
		lSummaryRow = new SummaryRow(mContext, Color.parseColor("#00000000"), "", getString(R.string.BalanceLabel),
				Util.formatCurrencyString(fBalance, currencyCode));
		lSummaryRow.setBackgroundColor(Color.parseColor("#80000000"));
		lSummaryRow.valueView.setTypeface(AccFonts.robot_r);
		lTable.addView(lSummaryRow);
		lTable.addView(new Separator());
		
		double fPrevBalance = mAccData.getPrevBalance();
		lSummaryRow = new SummaryRow(mContext, Color.parseColor("#00000000"), "", getString(R.string.PrevBalLabel),
				Util.formatCurrencyString(fPrevBalance, currencyCode));
		lSummaryRow.setBackgroundColor(Color.parseColor("#40000000"));
		lSummaryRow.valueView.setTypeface(AccFonts.robot_r);
		lTable.addView(lSummaryRow);
		lTable.addView(new Separator());
		
		double fTotalBalance = fBalance + fPrevBalance;
		lSummaryRow = new SummaryRow(mContext, Color.parseColor("#00000000"), "", getString(R.string.TotalBalLabelFull),
				Util.formatCurrencyString(fTotalBalance, currencyCode));
		lSummaryRow.setBackgroundColor(Color.parseColor("#80000000"));
		lSummaryRow.valueView.setTypeface(AccFonts.robot_r);
		lTable.addView(lSummaryRow);
		lTable.addView(new Separator());
		
	}

	private void updateChart() {
		// Both chart methods replace mChartView with a new view; the buttons, onGraphChanged and
		// updateView all go through here.
		if (mCurrentChartType == ChartType.PIE) {
			Log.i(TAG, "IN: updateChart: ChartType.PIE");
			pieChart();
		} else if (mCurrentChartType == ChartType.LINE) {
			Log.i(TAG, "IN: updateChart: ChartType.LINE");
			lineChart();
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	// lineChart()
	//
	private void lineChart() {
		// The frame is cleared before the data checks, so a missing or empty data set leaves the
		// chart area blank.
		mChartFrame.removeAllViewsInLayout();
		if (mAccData==null) return;
		
		//Create series
		Cursor lIncomeCursor = mAccData.getDailyIncomeCursor();
		Cursor lExpenseCursor = mAccData.getDailyExpenseCursor();
		if (lIncomeCursor == null || lIncomeCursor.isClosed()) return;
		if (lExpenseCursor == null || lExpenseCursor.isClosed()) return;
		
		// Returns when neither cursor has rows, since no date range can be found.
		if (lIncomeCursor.getCount()==0 && lExpenseCursor.getCount()==0)
			return;
		
		// Density scales text sizes and margins from dp-like values to pixels.
		float fMult = getResources().getDisplayMetrics().density;
		XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
		XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
		mRenderer.setBackgroundColor(Color.parseColor("#01000000"));
		mRenderer.setMarginsColor(Color.parseColor("#01000000"));
		mRenderer.setChartTitle("");
		mRenderer.setXTitle("");
		mRenderer.setYTitle("");
		mRenderer.setXLabels(7);
		mRenderer.setYLabels(7);
		mRenderer.setLabelsTextSize(9 * fMult);
		mRenderer.setLegendTextSize(11 * fMult);
		mRenderer.setAxesColor(Color.WHITE);
		mRenderer.setXLabelsColor(Color.WHITE);
		mRenderer.setYLabelsColor(0, Color.WHITE);
		mRenderer.setShowGrid(true);
		mRenderer.setInScroll(true);
		mRenderer.setZoomEnabled(false);
		mRenderer.setPanEnabled(false, false);
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT, 0);
		int lMargin = (int) (10.0f * fMult);
		// In AChartEngine the margins are top, left, bottom, right; the left margin is four times
		// wider to make room for the y labels.
		int[] margins = { lMargin, lMargin * 4, lMargin, lMargin };
		mRenderer.setMargins(margins);
		// A time chart takes x values as epoch milliseconds and labels them "MM/dd". The view is
		// added before the series are filled, so repaint is called at the end.
		mChartView = ChartFactory.getTimeChartView(mContext, mDataset, mRenderer, "MM/dd");
		mChartView.setPadding(0, (int)(20*getResources().getDisplayMetrics().density), 0, 0);
		LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mChartFrame.addView(mChartView, Params);

		XYSeries ExpenseSeries = new XYSeries(getString(R.string.SpendLabel));
		XYSeries IncomeSeries = new XYSeries(getString(R.string.IncomeLabel));
		XYSeries DiffSeries = new XYSeries(getString(R.string.BalanceLabel));		
		// Series order must match the order the renderers are added below: balance in blue with
		// fill, expense in red, income in green.
		mDataset.addSeries(DiffSeries);
		mDataset.addSeries(ExpenseSeries);
		mDataset.addSeries(IncomeSeries);
		
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		renderer.setColor(Color.BLUE);
		renderer.setPointStyle(PointStyle.POINT);
		renderer.setFillPoints(true);
		renderer.setLineWidth(2.5f);
		renderer.setFillBelowLine(true);
		renderer.setFillBelowLineColor(Color.parseColor("#20000000"));
		mRenderer.addSeriesRenderer(renderer);
				
		renderer = new XYSeriesRenderer();
		renderer.setColor(Color.RED);
		renderer.setPointStyle(PointStyle.POINT);
		renderer.setFillPoints(true);
		renderer.setLineWidth(2.5f);
		mRenderer.addSeriesRenderer(renderer);

		renderer = new XYSeriesRenderer();
		renderer.setColor(Color.parseColor("#009000"));
		renderer.setPointStyle(PointStyle.POINT);
		renderer.setFillPoints(true);
		renderer.setLineWidth(2.5f);
		mRenderer.addSeriesRenderer(renderer);

		// lXmin starts 100 years ahead so any real date is smaller than it, and lXmax starts at 0.
		// If the income cursor is empty, the expense dates set both ends.
		Calendar lDate = Calendar.getInstance();
		lDate.add(Calendar.YEAR, +100);
		long lXmin = lDate.getTimeInMillis();
		// The first and last rows are taken as the earliest and latest dates.
		if (lIncomeCursor.moveToFirst()) {
			String lDateStr = lIncomeCursor.getString(lIncomeCursor.getColumnIndex("date"));
			lDate = Util.parseDBDate(lDateStr);
			lXmin = lDate.getTimeInMillis();
		}
		long lXmax = 0;
		if (lIncomeCursor.moveToLast()) {
			String lDateStr = lIncomeCursor.getString(lIncomeCursor.getColumnIndex("date"));
			lDate = Util.parseDBDate(lDateStr);
			lXmax = lDate.getTimeInMillis();
		}
		
		double fMinDiff = 0.0;		// Calc Y Max/Min
		Map<String, Double> lIncomeValues = new HashMap<String, Double>();		// build daily - summary map from cursor
		// Rewinds, because moveToLast left the cursor at the end.
		lIncomeCursor.moveToPosition(-1);
		while (lIncomeCursor.moveToNext()) {
			String lDateStr = lIncomeCursor.getString(lIncomeCursor.getColumnIndex("date"));
			double fIncome = lIncomeCursor.getDouble(lIncomeCursor.getColumnIndex("SUM(totalvalue)"));
			lIncomeValues.put(lDateStr, fIncome);
		}
		if (lExpenseCursor.moveToFirst()) {
			String lDateStr = lExpenseCursor.getString(lExpenseCursor.getColumnIndex("date"));
			lDate = Util.parseDBDate(lDateStr);
			long x = lDate.getTimeInMillis();
			// Keeps the earlier of the income and expense start dates.
			if (lXmin >= x) lXmin = x;
		}
		if (lExpenseCursor.moveToLast()) {
			String lDateStr = lExpenseCursor.getString(lExpenseCursor.getColumnIndex("date"));
			lDate = Util.parseDBDate(lDateStr);
			long x = lDate.getTimeInMillis();
			if (lXmax <= x) lXmax = x;
		}
		
		Map<String, Double> lExpenseValues = new HashMap<String, Double>();		// build daily - summary map from cursor
		lExpenseCursor.moveToPosition(-1);
		while (lExpenseCursor.moveToNext()) {
			String lDateStr = lExpenseCursor.getString(lExpenseCursor.getColumnIndex("date"));
			double fExpense = lExpenseCursor.getDouble(lExpenseCursor.getColumnIndex("SUM(totalvalue)"));
			lExpenseValues.put(lDateStr, fExpense);
		}
		
		// Adds one day to lXmax.
		lXmax += 3600*24*1000;
		double fIncome = 0;
		double fExpense = 0;
		double fDiff = 0;
		// Steps one day (86,400,000 ms) at a time and looks up each day by its formatted DB date.
		// Amounts accumulate, e.g. income 500 on day 1, expense 200 on day 1 and 100 on day 2 give
		// income 500, 500, expense 200, 300 and balance 300, 200.
		for (long x=lXmin; x<=lXmax; x+=3600*24*1000) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(x);
			String key = Util.formatDBDate(cal);

			Double val = lIncomeValues.get(key);
			if (val != null) {
				fIncome += val;
			}
			val = lExpenseValues.get(key);
			if (val != null) {
				fExpense += val;
			}
			
			fDiff = fIncome - fExpense;
			// fMinDiff starts at 0, so the y axis never begins above zero.
			if (fMinDiff >= fDiff) fMinDiff = fDiff;
			ExpenseSeries.add(x, fExpense);
			IncomeSeries.add(x, fIncome);
			DiffSeries.add(x, fDiff);
		}

		mRenderer.setXAxisMin(lXmin);
		mRenderer.setXAxisMax(lXmax);
		// Adds 5% headroom at both ends, e.g. a lowest balance of -200 gives -210. The top uses
		// the final cumulative totals.
		mRenderer.setYAxisMin(fMinDiff * 1.05);
		mRenderer.setYAxisMax(((fExpense>fIncome) ? fExpense : fIncome) * 1.05);
		mChartView.repaint();
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// pieChart()
	//
	private void pieChart() {
	    // Returning before the frame is touched keeps whatever chart view was shown.
	    if (mAccData==null) return;
		//	CategorySeries 設定
		MultipleCategorySeries categorySeries = new MultipleCategorySeries("CategorySeries");

	    DefaultRenderer defaultRenderer = new DefaultRenderer();

		defaultRenderer.setShowLabels(false);
		defaultRenderer.setShowLegend(false);
		defaultRenderer.setApplyBackgroundColor(true);
		defaultRenderer.setBackgroundColor(Color.parseColor("#01000000"));
		defaultRenderer.setPanEnabled(false);
		defaultRenderer.setZoomEnabled(false);
		defaultRenderer.setInScroll(true);

	    // One doughnut with two rings, expenses first and income second; the renderers added in
	    // the loop are shared by index across both rings.
	    mChartView = ChartFactory.getDoughnutChartView(mContext, categorySeries, defaultRenderer);
		mChartFrame.removeAllViewsInLayout();
		LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mChartFrame.addView(mChartView, Params);

		Cursor lCursor;
		String nameColumn;
		if (isDetail) {
			lCursor = mAccData.getTotalByCategoryCursor();
			nameColumn = "name";
		} else {
			lCursor = mAccData.getTotalByTagCursor();
			nameColumn = "tagname";
		}
		if (lCursor == null || lCursor.isClosed())
			return;

		try {
			int tagCol = lCursor.getColumnIndex(nameColumn);
			int valCol = lCursor.getColumnIndex(String.format("total(%s)", "totalvalue"));
			int colCol = lCursor.getColumnIndex("color");
			List<String> expTags = new ArrayList<String>();
			List<String> incTags = new ArrayList<String>();
			List<Double> expValues = new ArrayList<Double>();
			List<Double> incValues = new ArrayList<Double>();
			int lColorInc = 1;
			int isIncomeCol = lCursor.getColumnIndex("isIncome");
			// Rewinds so reading starts at the first row wherever the cursor was left.
			lCursor.moveToPosition(-1);
			while (lCursor.moveToNext()) {
				int isIncome = lCursor.getInt(isIncomeCol);
				// Every row adds an entry to both rings, with 0.0 in the ring it doesn't belong
				// to. Index i therefore names the same row, and the same renderer, in both rings.
				if (isIncome == 1) {
					expTags.add(lCursor.getString(tagCol));
					expValues.add(0.0);
					incTags.add(lCursor.getString(tagCol));
					incValues.add(lCursor.getDouble(valCol));
				} else {
					expTags.add(lCursor.getString(tagCol));
					expValues.add(lCursor.getDouble(valCol));
					incTags.add(lCursor.getString(tagCol));
					incValues.add(0.0);
				}
				
		        SimpleSeriesRenderer r = new SimpleSeriesRenderer();
		        // Same shifting rule as the table rows, so a slice matches its row's colour when
		        // both read the rows in the same order.
		        int orgColor = 0xffffff & lCursor.getInt(colCol);
		        int color = orgColor;
		        // Shift consecutive identical colors so neighbouring slices stay distinguishable
	            if (orgColor == mPrevColor) {
	            	int sign = ((orgColor < 0x808080) ? 1 : -1) * lColorInc;
	            	++lColorInc;
	            	if ((orgColor & 0xff0000) != 0) color += 0x200000 * sign;
	            	if ((orgColor & 0x00ff00) != 0) color += 0x002000 * sign;
	            	if ((orgColor & 0x0000ff) != 0) color += 0x000020 * sign;
	            } else {
	            	lColorInc = 1;
	            }
	            color |= 0xff000000;
	            mPrevColor = orgColor;
		        r.setColor(color);
		        defaultRenderer.addSeriesRenderer(r);
			}
			mPrevColor = 0;
				
			
			// Get amount data as double array
			double[] expAmount = new double[expValues.size()];
			{
				int i = 0;
				for(Double d : expValues) expAmount[i++] = d;
			}
            // Both rings are added only after the loop, so the renderer count equals the entry
            // count of each ring.
            categorySeries.add(expTags.toArray(new String[1]), expAmount);

			double[] incAmount = new double[incValues.size()];
			{
				int i = 0;
				for(Double d : incValues) incAmount[i++] = d;
			}
            categorySeries.add(incTags.toArray(new String[1]), incAmount);
			mChartView.repaint();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onGraphChanged() {
		// Flips the chart type like the type button and redraws only the chart; the table and the
		// button label are left unchanged.
		mCurrentChartType = (mCurrentChartType == ChartType.PIE) ? ChartType.LINE : ChartType.PIE;
		updateChart();
	}

	/**
	 * A table row of three cells: a tag cell painted in the given colour, an amount cell and a
	 * rate cell.
	 */
	class SummaryRow extends TableRow {
		protected TextView tagView;
		protected TextView valueView;
		protected TextView rateView;
		
		public SummaryRow(Context context, int tagCol, String tag, String value, String rate) {
			super(context);
			// A colour of 0 gives white text; otherwise, a green channel above 128 gives dark grey
			// and anything else light grey. For example, 0xff40c080 has green 0xc0 = 192, so it
			// gets dark grey.
			int fontCol = (tagCol == 0) ? 0xffffffff :
				(((tagCol & 0xff00) >> 8) > 128) ? Color.DKGRAY : Color.LTGRAY ;

			tagView = new TextView(context);
			tagView.setTextSize(14);
			tagView.setTextColor(fontCol);
			tagView.setBackgroundColor(tagCol);
			tagView.setGravity(Gravity.CENTER);
			tagView.setText(tag);
			tagView.setTypeface(AccFonts.robot_r);
			// Caps the tag cell at 150 density-scaled pixels.
			tagView.setMaxWidth((int)(150*getResources().getDisplayMetrics().density));

			valueView = new TextView(context);
			valueView.setTextSize(13);
			valueView.setTextColor(0xffffffff);
			valueView.setGravity(Gravity.RIGHT);
			valueView.setText(value);
			valueView.setTypeface(AccFonts.robot_bk);

			rateView = new TextView(context);
			rateView.setTextSize(12);
			rateView.setTextColor(0xffffffff);
			rateView.setGravity(Gravity.RIGHT);
			rateView.setText(rate);
			rateView.setTypeface(AccFonts.robot_l);
			rateView.setPadding(0, 0, 6, 0);
			
			addView(tagView);
			addView(valueView);
			addView(rateView);
		}
	}
	
	/**
	 * A 1-pixel white line across the table, built on the fragment's mContext, so it can only be
	 * made while that is set.
	 */
	class Separator extends View {
		public Separator() {
			super(ChartFragment.this.mContext);
			this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
			this.setBackgroundColor(Color.parseColor("#ffffff"));
		}
	}
}
