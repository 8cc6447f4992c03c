/*
 * Shows the account book's current period as a seven-column calendar grid, with a summary footer
 * and a day-detail overlay. When the activity is created, initView builds the grid and the weekday
 * label row, then updateCursor refreshes the daily income and expense maps from AccData, rebuilds
 * mCalDays and refills the footer. The grid adapter, the overlay and the click handlers all read
 * mCalDays, mIncomeMap, mExpenseMap and mDayPos, so updateCursor must have run before they are
 * used. Tapping a cell opens that day's record list. Tapping a record or the add button hands
 * control to AccountBook2.editRecord, and overscrolling the grid asks the activity to step the
 * period back or forward.
 */
package jp.co.galdarel.AccountBookCore;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.pririlix.bugreport.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One instance handles clicks for the grid, the day list and the overlay buttons. Through
 * FragmentCursorListener, the activity can push a new cursor into updateCursor.
 */
public class CalendarFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener,
        FragmentCursorListener {
    private static final String TAG = "CalendarFragment";
    private View mView, mDayView;
    private GridView mCalGrid, mCalLabelGrid;

    // データ
    private AccData mAccData;
    private SharedPreferences mPref;
    private Context mContext;
    private String[] dayStrs;
    private Map<String, Double> mIncomeMap, mExpenseMap;

    // UI部品
    private View vScrollHeader, vScrollFooter;
    private TextView vIncomeSum, vSpendSum, vBalance, vSpendCard;
    private TextView vIncomeLabel, vSpendLabel, vBalanceLabel, vCardLabel;
    private TextView vPrevBal, vPrevBalLabel, vTotalBal, vTotalBalLabel;
    private TableRow vPrevBalance;

    private boolean isStartOnMonday;
    private List<Calendar> mCalDays;
    /**
     * This is 86,400,000 ms, which fits in an int. updateCalendar divides a millisecond span by
     * it, so any partial day is dropped by integer division.
     */
    private final static long DAY = 1000 * 60 * 60 * 24;

    // 日付詳細画面のViews
    private TextView mDayDate, mDayIncome, mDaySpend;
    private ListView mDayList;
    /**
     * Index into mCalDays of the day shown in the overlay, or -1 when the overlay is closed.
     * updateCursor uses it to refresh an open overlay, and the add button uses it to pick the new
     * record's date.
     */
    private int mDayPos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "IN: onCreateView");
        // Viewの準備
        mView = inflater.inflate(R.layout.calendar_fragment, null);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "IN: onActivityCreated");

        // データの準備
        mContext = getActivity();
        mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // This preference is read only here. Both updateCalendar and CalendarLabelAdapter depend
        // on it, so a change takes effect in a new fragment, which AccountBook2 makes after the
        // settings screen.
        isStartOnMonday = mPref.getBoolean("StartOnMonday", false);
        // showDayRecords indexes this array with DAY_OF_WEEK - 1, so it needs seven entries
        // beginning with Sunday.
        dayStrs = getResources().getStringArray(R.array.TitleDayOfWeek);
        mDayPos = -1;

        initView();

        // initView must run first because updateCursor writes into the views it looks up. The cast
        // assumes the host activity is AccountBook2.
        updateCursor(((AccountBook2) getActivity()).getCurCusor());
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "IN: onDestroy");
        mContext = null;
        super.onDestroy();
    }

    private void initView() {
        Log.i(TAG, "IN: initView");

        FrameLayout gridFrame = (FrameLayout) mView.findViewById(R.id.calGridLayout);
        // On API 9 and later, an OverScrollGridView is used, and its overscroll callbacks move the
        // period by -1 or +1 through the activity.
        if (Build.VERSION.SDK_INT >= 9) {
            mCalGrid = new OverScrollGridView(getActivity());
            ((OverScrollGridView) mCalGrid)
                    .setOnOverscrollListener(new OverScrollGridView.OnOverscrollListener() {
                        @Override
                        public void onOverscrollPrev() {
                            ((AccountBook2) getActivity()).setPeriod(-1);
                        }

                        @Override
                        public void onOverscrollNext() {
                            ((AccountBook2) getActivity()).setPeriod(1);
                        }
                    });
            try {
                // setOverScrollMode is looked up and invoked by reflection. If this fails, the
                // stack trace is printed and the grid still works without forced overscroll.
                Method m = mCalGrid.getClass().getMethod("setOverScrollMode", int.class);
                m.invoke(mCalGrid, View.OVER_SCROLL_ALWAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mCalGrid = new GridView(getActivity());
        }
        mCalGrid.setOnItemClickListener(this);
        // A zero (transparent) cache colour hint keeps the list from painting a solid colour
        // behind cells while scrolling.
        mCalGrid.setCacheColorHint(0);
        mCalGrid.setHorizontalSpacing(0);
        mCalGrid.setVerticalSpacing(0);
        mCalGrid.setSelector(R.drawable.state_list);
        mCalGrid.setNumColumns(7);
        // The grid is created in code rather than in the layout, so it has to be added to the
        // frame to fill it.
        gridFrame.addView(mCalGrid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        mCalLabelGrid = (GridView) mView.findViewById(R.id.calLabel);
        mCalLabelGrid.setAdapter(new CalendarLabelAdapter(getActivity()));

        // In free mode, the footer is hidden on short screens, measured as height in pixels
        // divided by dpi. For example, 800 px at 240 dpi is about 3.33 and keeps the footer, while
        // 480 px at 160 dpi is 3.0 and hides it.
        if (AccData.isFreeMode(mContext)) {
            double h = (double) getResources().getDisplayMetrics().heightPixels
                    / (double) getResources().getDisplayMetrics().densityDpi;
            if (h <= 3.0)
                mView.findViewById(R.id.total_footer).setVisibility(View.GONE);
        }

        vIncomeSum = (TextView) mView.findViewById(R.id.SumIncome);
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

        vPrevBalance = (TableRow) mView.findViewById(R.id.TableRow03);
        vScrollHeader = mView.findViewById(R.id.OverscrollHeader);
        vScrollFooter = mView.findViewById(R.id.OverscrollFooter);

        vScrollHeader.setVisibility(View.GONE);
        vScrollFooter.setVisibility(View.GONE);

        // ヘルパー画面表示カウントダウン
        int hintCount = mPref.getInt("calHintCount", -1);
        // 最初に起動した場合、表示カウントをセット
        if (hintCount == -1) {
            // The first run stores 2 and leaves helpView at its layout default. Each of the next
            // two runs shows the hint and counts down (2 to 1, 1 to 0). From 0 on, the hint is
            // hidden.
            mPref.edit().putInt("calHintCount", 2).commit();
        }
        else if (hintCount > 0) {
            mView.findViewById(R.id.helpView).setVisibility(View.VISIBLE);
            mPref.edit().putInt("calHintCount", hintCount - 1).commit();
        }
        else
            mView.findViewById(R.id.helpView).setVisibility(View.GONE);

        // 日付詳細画面のViews
        mDayView = mView.findViewById(R.id.dayView);
        // The overlay is brought to the front so it draws above its siblings. Tapping its
        // background closes it through onClick.
        mDayView.bringToFront();
        mDayView.setOnClickListener(this);
        mDayView.setVisibility(View.GONE);
        mDayDate = (TextView) mView.findViewById(R.id.dayDate);
        mDayIncome = (TextView) mView.findViewById(R.id.dayIncome);
        mDaySpend = (TextView) mView.findViewById(R.id.daySpend);
        mDayList = (ListView) mView.findViewById(R.id.dayList);
        // The divider is replaced with a thin one; the height must be set after the drawable,
        // because setting a drawable resets the height.
        mDayList.setDivider(new ColorDrawable(Color.parseColor("#f0f0f0")));
        mDayList.setDividerHeight(1);
        // The grid and the day list share this listener, and onItemClick tells them apart by their
        // parent view.
        mDayList.setOnItemClickListener(this);
        mView.findViewById(R.id.dayClose).setOnClickListener(this);
        mView.findViewById(R.id.dayAdd).setOnClickListener(this);

        mDayDate.setTypeface(AccFonts.robot_r);
        mDayIncome.setTypeface(AccFonts.robot_bk);
        mDaySpend.setTypeface(AccFonts.robot_bk);
    }

    @Override
    public void updateCursor(Cursor c) {
        // The cursor is only checked for null or closed. All displayed data is then read from the
        // AccData singleton, not from the cursor.
        if (c == null || c.isClosed()) {
            Log.i(TAG, "IN: updateCursor w/ NULL");
            return;
        }
        Log.i(TAG, "IN: updateCursor");
        long start = System.currentTimeMillis();

        // 内部データを更新
        mAccData = AccData.getInstance(getActivity());
        // Both maps are keyed by Util.formatDBDate strings and are looked up by the grid cells and
        // the overlay totals.
        mIncomeMap = mAccData.getDailyIncomeMap();
        mExpenseMap = mAccData.getDailyExpenseMap();

        // フィルタのチェック
        if (mAccData.getCurFilter() == null) {
            // With no current filter, the method stops after reloading the maps. The grid, the
            // footer and the hidden scroll header and footer stay as they were.
            return;
        }

        // スクロールヘッダを表示
        vScrollHeader.setVisibility(View.VISIBLE);
        vScrollFooter.setVisibility(View.VISIBLE);

        // カレンダーを更新
        updateCalendar();
        updateView();

        // 詳細画面が開いていれば更新
        if (mDayPos >= mCalDays.size()) {
            // A shorter grid (a new filter, or a year of 371 days after one of 378) no longer has
            // that cell, so the overlay closes.
            hideDayRecords(false);
        } else if (mDayPos != -1) {
            // An open overlay re-reads its day totals and record list without replaying the fade.
            // This runs after mCalDays is rebuilt, so it shows the day that mDayPos now names.
            showDayRecords(mDayPos, false);
        }

        Log.i(TAG, "updateCursor: took " + (System.currentTimeMillis() - start) + " mils.");
    }

    /**
     * カレンダーを再構築する
     */
    private void updateCalendar() {
        Log.i(TAG, "IN updateCalendar");
        mCalDays = new ArrayList<Calendar>();

        // 開始日を取得
        Calendar cal = (Calendar) mAccData.getCurFilter().startDate.clone();
        // 日付モード0・1では月の1日から始める
        if (mAccData.getCurFilter().dateFilterMode == AccRecords.FilterRecord.DATEFILTER_DAY ||
                mAccData.getCurFilter().dateFilterMode == AccRecords.FilterRecord.DATEFILTER_WEEK)
            cal.set(Calendar.DAY_OF_MONTH, 1);
        // 週の始めの曜日
        int sWeek;
        if (isStartOnMonday)
            sWeek = Calendar.MONDAY;
        else
            sWeek = Calendar.SUNDAY;
        // 開始日を含む週の初め（日曜始まり時/月曜始まり時）まで戻す
        int diff = (cal.get(Calendar.DAY_OF_WEEK) + 7 - sWeek) % 7;
        cal.add(Calendar.DAY_OF_MONTH, diff * -1);

        // 表示する日数（最低6週、7の倍数に切り上げ）
        int diff2 = (int) ((mAccData.getCurFilter().endDate.getTimeInMillis() - cal
                .getTimeInMillis()) / DAY) + 1;
        diff2 = Math.max(42, diff2);
        while (diff2 % 7 != 0) {
            diff2++;
        }

        // 配列に日にちを追加
        for (int i = 0; i < diff2; i++) {
            // Each cell gets a fresh Calendar whose date is copied from cal. Its time of day is
            // the current time, which is why getView compares against day-wide bounds.
            Calendar c = Calendar.getInstance();
            c.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
            mCalDays.add(c);
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // カレンダーを作成
        mCalGrid.setAdapter(new CalendarAdapter());
    }

    private void updateView() {
        Log.i(TAG, "IN: updateView");

        try {
            double incomeSum = mAccData.getTotalIncome();
            double spendSum = mAccData.getTotalSpend();
            double creditSum = mAccData.getTotalCreditSpend();
            double creditRepaymentsIncome = mAccData.getTotalCreditRepaymentsIncome();
            double prevBal = mAccData.getPrevBalance();
            double prevRepaymentsIncome = mAccData.getPrevRepaymentsIncome();
            AccRecords.BookRecord defBook = mAccData.getDefaultBook();
            AccRecords.FilterRecord filter = mAccData.getCurFilter();
            boolean excludeCredit;
            // クレジット帳簿の場合は除外しない
            if (defBook.isCredit)
                excludeCredit = false;
            else
                excludeCredit = mPref.getBoolean("ExcludeCredit", false);

            // 見出しの色
            mDayDate.setBackgroundColor(Util.getThemeColor2(defBook.theme));

            if (!defBook.isCredit) {
                // 収支の合計
                if (filter.bookFilter.size() > 1 && excludeCredit) {
                    incomeSum -= creditRepaymentsIncome;
                    prevBal -= prevRepaymentsIncome;
                }
                vIncomeLabel.setText(R.string.IncomeLabel);
                vIncomeSum.setText(Util.formatCurrencyString(incomeSum, defBook.currencyCode));
                vCardLabel.setText(R.string.CardLabel);
                vSpendCard.setText(Util.formatCurrencyString(creditSum, defBook.currencyCode));
                vSpendLabel.setText(R.string.SpendLabel);
                vSpendSum.setText(Util.formatCurrencyString(spendSum, defBook.currencyCode));
                vBalanceLabel.setText(R.string.BalanceLabel);
                vBalance.setText(Util.formatCurrencyString(incomeSum - spendSum,
                        defBook.currencyCode));
                vPrevBal.setText(Util.formatCurrencyString(prevBal, defBook.currencyCode));
                vTotalBal.setText(Util.formatCurrencyString(prevBal + incomeSum - spendSum,
                        defBook.currencyCode));

                if (excludeCredit) {
                    // When credit is excluded, the card total is only dimmed. spendSum itself is
                    // not changed here.
                    vSpendCard.setTextColor(Color.parseColor("#909090"));
                }
                else {
                    vSpendCard.setTextColor(Color.WHITE);
                }

                if (mPref.getBoolean("ShowPrevBalance", true))
                    vPrevBalance.setVisibility(View.VISIBLE);
                else
                    vPrevBalance.setVisibility(View.GONE);
            }
            // クレジット帳簿が選択されている場合
            else {
                vSpendLabel.setText(R.string.CardExpense);
                vSpendSum.setText(Util.formatCurrencyString(spendSum, defBook.currencyCode));
                vIncomeLabel.setText(R.string.Repayments);
                // A simple credit book shows "--" for repayments and hides the previous-balance
                // row further down.
                if (defBook.isSimpleCredit)
                    vIncomeSum.setText("--");
                else
                    vIncomeSum.setText(Util.formatCurrencyString(incomeSum, defBook.currencyCode));
                vCardLabel.setText(R.string.DeductionDate);
                vSpendCard.setTextColor(Color.WHITE);

                if (defBook.autoPay) {
                    vBalanceLabel.setText(R.string.AutoDeductionValue);
                    // The auto-pay record is looked up for the filter start's year and month. Its
                    // date and amount are shown only in date mode 2; otherwise both fields read
                    // "--".
                    AccRecords.AccRecord2 autoRecord = mAccData.getAutoPayRecord(defBook,
                            filter.startDate.get(Calendar.YEAR), filter.startDate.get(Calendar.MONTH));
                    if (autoRecord != null && filter.dateFilterMode == AccRecords.FilterRecord.DATEFILTER_MONTH) {
                        vSpendCard.setText(String.format("%s/%s", autoRecord.date
                                .get(Calendar.MONTH)
                                + 1, autoRecord.date.get(Calendar.DAY_OF_MONTH)));
                        vBalance.setText(Util.formatCurrencyString(autoRecord.value,
                                autoRecord.currency));
                    }
                    else {
                        vSpendCard.setText("--");
                        vBalance.setText("--");
                    }
                }
                else {
                    vBalanceLabel.setText(R.string.DeductionValue);
                    // 支払日表示
                    if (filter.dateFilterMode != AccRecords.FilterRecord.DATEFILTER_MONTH) {
                        vSpendCard.setText("--");
                        vBalance.setText("--");
                    }
                    else {
                        // The payment date is calculated as follows. Start from the filter end,
                        // add creditPayMonth months, and set the day to creditPayDate + 1 capped
                        // at the month's end. For example, creditPayDate 30 gives 31, which in a
                        // 28-day month becomes 28. Util.moveToNextBizDay then shifts the date.
                        Calendar date = Calendar.getInstance();
                        date.setTime(filter.endDate.getTime());
                        date.add(Calendar.MONTH, defBook.creditPayMonth);
                        int payDay = defBook.creditPayDate + 1;
                        int eom = Util.getEOM(date);
                        if (eom < payDay)
                            payDay = eom;
                        date.set(Calendar.DATE, payDay);
                        Util.moveToNextBizDay(date);

                        vSpendCard.setText(String.format("%s/%s", date.get(Calendar.MONTH) + 1,
                                date.get(Calendar.DAY_OF_MONTH)));
                        vBalance.setText(Util.formatCurrencyString(spendSum, defBook.currencyCode));
                    }
                }
                vPrevBal.setText(Util.formatCurrencyString(prevBal, defBook.currencyCode));
                vTotalBal.setText(Util.formatCurrencyString(prevBal + incomeSum - spendSum,
                        defBook.currencyCode));

                if (defBook.isSimpleCredit)
                    vPrevBalance.setVisibility(View.GONE);
                else
                    vPrevBalance.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        Log.i(TAG, "IN: onItemClick");

        // 詳細リストの項目が押された場合
        if (parent.getId() == R.id.dayList) {
            // Passing a record with a null date asks the activity to edit that record. The add
            // button instead passes a null record with the day's date.
            AccRecords.AccRecord2 record = (AccRecords.AccRecord2) mDayList.getAdapter().getItem(pos);
            ((AccountBook2) getActivity()).editRecord(record, null);
        }
        // カレンダーの項目が押された場合
        else if (parent == mCalGrid) {
            // The grid position is also the index into mCalDays, because CalendarAdapter serves
            // that list in order.
            showDayRecords(pos, true);
        }
    }

    // 指定の日付の詳細一覧を表示する
    private void showDayRecords(int pos, boolean isAnimate) {
        // mDayPos is set first so that later cursor updates and the add button refer to this day.
        mDayPos = pos;
        Calendar c = mCalDays.get(mDayPos);

        mDayDate.setText(Util.formatLongDate(c) + " " + dayStrs[c.get(Calendar.DAY_OF_WEEK) - 1]);
        // A day with no entry in a map shows zero instead of leaving the field blank.
        Double val = mIncomeMap.get(Util.formatDBDate(c));
        if (val == null)
            val = 0.0;
        mDayIncome.setText(Util.formatCurrencyString(val, mAccData.getDefaultBook().currencyCode));
        val = mExpenseMap.get(Util.formatDBDate(c));
        if (val == null)
            val = 0.0;
        mDaySpend.setText(Util.formatCurrencyString(val, mAccData.getDefaultBook().currencyCode));
        // Each call builds a new adapter, which loads that day's records from AccData.
        mDayList.setAdapter(new DayListAdapter(c));

        if (isAnimate) {
            // The overlay fades in over 300 ms only when it is opened by a tap. Refreshes from
            // updateCursor pass false and skip the fade.
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(300);
            mDayView.startAnimation(anim);
        }

        mDayView.setVisibility(View.VISIBLE);
    }

    // 指定の日付の詳細一覧を非表示にする
    private void hideDayRecords(boolean isAnimate) {
        // Clearing mDayPos stops updateCursor from refreshing the overlay once it is closed.
        mDayPos = -1;
        if (isAnimate) {
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(300);
            mDayView.startAnimation(anim);
        }

        mDayView.setVisibility(View.GONE);
    }

    // FragmentからActivityに戻るボタンが押された通知
    public boolean onBackPressed() {
        // Returns true only when the overlay was open and has now been closed. When it returns
        // false, the caller can handle the back press itself.
        boolean isBackConsumed = false;
        // 詳細リストが表示されている場合非表示にする
        if (mDayView.getVisibility() == View.VISIBLE) {
            hideDayRecords(true);
            isBackConsumed = true;
        }
        return isBackConsumed;
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "IN: onClick");
        int id = v.getId();
        // Tapping either the overlay background or the close button hides the overlay with a fade.
        if (id == R.id.dayView || id == R.id.dayClose) {
            hideDayRecords(true);
        }
        else if (id == R.id.dayAdd) {
            try {
                // Any exception here, such as no day being selected, is printed and no editor
                // opens.
                Calendar c = mCalDays.get(mDayPos);
                ((AccountBook2) getActivity()).editRecord(null, c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class DayListAdapter extends ArrayAdapter<AccRecords.AccRecord2> {

        public DayListAdapter(Calendar c) {
            // The records for day c come from mAccData.getDayRecoreds and are handed straight to
            // ArrayAdapter as its item list.
            super(getActivity(), R.layout.twocol_listitem, mAccData.getDayRecoreds(c));
            Log.i(TAG, "IN: DayListAdapter");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Rows are recycled: a new row builds a ViewHolder that stores itself as the view's
            // tag, and a reused row reads it back.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.twocol_listitem,
                        null);
                vh = new ViewHolder(convertView);
            }
            else
                vh = (ViewHolder) convertView.getTag();

            AccRecords.AccRecord2 record = getItem(position);
            vh.category.setText(record.categoryName);
            vh.value.setText(Util.formatCurrencyString(record.value, record.currency));
            // The amount is coloured by the record's isIncome flag.
            vh.value.setTextColor(record.isIncome ? getResources().getColor(R.color.income_text)
                    : getResources().getColor(R.color.expense_text));

            return convertView;
        }

        class ViewHolder {
            TextView category;
            TextView value;

            ViewHolder(View convertView) {
                category = (TextView) convertView.findViewById(R.id.category);
                value = (TextView) convertView.findViewById(R.id.value);

                category.setTypeface(AccFonts.robot_r);
                value.setTypeface(AccFonts.robot_bk);

                convertView.setTag(this);
            }
        }
    }

    /**
     * カレンダーの曜日ラベルのGridView用アダプタ 月曜始まりの場合、曜日がずれる。
     */
    public class CalendarLabelAdapter extends ArrayAdapter<String> {
        private String[] mDays;

        public CalendarLabelAdapter(Context context) {
            super(context, android.R.id.text1, getResources().getStringArray(R.array.DayOfWeek));

            // 曜日のラベルを取得するのみ
            mDays = getResources().getStringArray(R.array.DayOfWeek);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            if (convertView == null) {
                tv = new TextView(mContext);
                tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.MATCH_PARENT));
            }
            else {
                tv = (TextView) convertView;
            }
            tv.setTypeface(AccFonts.robot_bk);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(14);
            tv.setTextColor(Color.WHITE);

            // The two weekend columns are coloured by their position. With Monday start, they are
            // positions 6 (Sunday) and 5 (Saturday). With Sunday start, they are 0 and 6.
            if (isStartOnMonday) {
                if (position == 6)
                    tv.setTextColor(Color.parseColor("#ff4040"));
                else if (position == 5)
                    tv.setTextColor(Color.parseColor("#8080ff"));
            }
            else {
                if (position == 0)
                    tv.setTextColor(Color.parseColor("#ff4040"));
                else if (position == 6)
                    tv.setTextColor(Color.parseColor("#8080ff"));
            }

            // With Monday start, position 0 reads mDays[1] and position 6 wraps to mDays[0]. This
            // assumes the label array begins with Sunday.
            int i = (position + (isStartOnMonday ? 1 : 0)) % 7;
            tv.setText(mDays[i]);

            return tv;
        }
    }

    public class CalendarAdapter extends BaseAdapter {

        public CalendarAdapter() {
            super();

            Log.i(TAG, "IN: CalendarAdapter.Constructor");
        }

        @Override
        public final int getCount() {
            // The count is always a multiple of seven and at least 42, as built by updateCalendar.
            return mCalDays.size();
        }

        @Override
        public final Object getItem(int position) {
            return mCalDays.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.calendarcell, null);
                vh = new ViewHolder(convertView);
            }
            else
                vh = (ViewHolder) convertView.getTag();

            // 幅、高さ
            int width, height;
            // The last column takes the leftover width so the row fills the grid. For example,
            // with a width of 1000, columns get 142 and the seventh gets 1000 - 852 = 148.
            if (position % 7 == 6) {
                width = mCalGrid.getWidth() - ((mCalGrid.getWidth() / 7) * 6);
            }
            else {
                width = mCalGrid.getWidth() / 7;
            }
            // 最後の一段を補正する
            if (position > 34) {
                height = mCalGrid.getHeight() - ((mCalGrid.getHeight() / 6) * 5);
            }
            else {
                height = mCalGrid.getHeight() / 6;
            }
            convertView.setLayoutParams(new AbsListView.LayoutParams(width, height));

            // 背景、先頭行のみ別の画像を使用
            Drawable back;
            // Cells in the first row use a different background drawable from the rest.
            if (position < 7)
                back = getResources().getDrawable(R.drawable.calcel_back_top);
            else
                back = getResources().getDrawable(R.drawable.calcel_back);
            vh.cellBack.setBackgroundDrawable(back);

            Calendar cal = mCalDays.get(position);
            Calendar today = Calendar.getInstance();

            // 祝日判定
            boolean isHoliday = false;
            // Holidays are looked up only when the default locale is Japan. Everywhere else,
            // isHoliday stays false.
            if (Util.getDefaultLocale().equals(Locale.JAPAN)) {
                if (Holiday.queryHoliday(cal.getTime()) != null)
                    isHoliday = true;
                else
                    isHoliday = false;
            }

            // 期間内かどうかで色分けする
            Calendar s = (Calendar) mAccData.getCurFilter().startDate.clone();
            s.set(Calendar.HOUR_OF_DAY, 0);
            s.set(Calendar.MINUTE, 0);
            s.set(Calendar.SECOND, 0);
            s.set(Calendar.MILLISECOND, 0);
            Calendar e = (Calendar) mAccData.getCurFilter().endDate.clone();
            e.set(Calendar.HOUR_OF_DAY, 23);
            e.set(Calendar.MINUTE, 59);
            e.set(Calendar.SECOND, 59);
            e.set(Calendar.MILLISECOND, 999);

            if (cal.before(s) || cal.after(e)) {
                vh.date.setTextColor(Color.GRAY);
                convertView.setBackgroundColor(Color.LTGRAY);
            }
            else {
                vh.date.setTextColor(Color.DKGRAY);
                convertView.setBackgroundColor(Color.WHITE);
                // 日付モード3では月ごとに背景色を交互に変える
                if (mAccData.getCurFilter().dateFilterMode == AccRecords.FilterRecord.DATEFILTER_YEAR) {
                    if (cal.get(Calendar.MONTH) % 2 == 1)
                        convertView.setBackgroundColor(Color.parseColor("#f0f0f0"));
                }
            }

            // 今日の場合
            if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                vh.date.setTextColor(Color.parseColor("#008000"));
                convertView.setBackgroundColor(Color.parseColor("#aed7fe"));
            }
            // 日曜・祝日
            else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || isHoliday) {
                vh.date.setTextColor(Color.parseColor("#ff4040"));
            }
            // 土曜
            else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                vh.date.setTextColor(Color.parseColor("#4040ff"));
            }

            // 日にち
            String month = "";
            // The first day of each month is prefixed with its month, so 1 April shows as "4/1".
            if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
                month = (cal.get(Calendar.MONTH) + 1) + "/";
            }
            vh.date.setText(month + cal.get(Calendar.DAY_OF_MONTH));

            // 収入
            Double income = mIncomeMap.get(Util.formatDBDate(cal));
            if (income != null && income > 0.0) {
                vh.income.setVisibility(View.VISIBLE);
                // 6桁を超える場合はK表記する
                String k = "";
                // Amounts above 999,999.99 are divided by 1000 and suffixed with K. For example,
                // 1,234,567 becomes "1,234K". Smaller amounts are truncated, so 999,999.99 shows
                // "999,999".
                if (income > 999999.99) {
                    income /= 1000;
                    k = "K";
                }
                vh.income.setText(String.format("%,d", income.intValue()) + k);
            }
            else {
                // INVISIBLE rather than GONE keeps the row's space, so date positions stay aligned
                // across cells.
                vh.income.setVisibility(View.INVISIBLE);
            }

            // 支出
            Double expense = mExpenseMap.get(Util.formatDBDate(cal));
            if (expense != null && expense > 0.0) {
                vh.expense.setVisibility(View.VISIBLE);
                // 6桁を超える場合はK表記する
                String k = "";
                if (expense > 999999.99) {
                    expense /= 1000;
                    k = "K";
                }
                vh.expense.setText(String.format("%,d", expense.intValue()) + k);
            }
            else {
                vh.expense.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView date, income, expense;
            View cellBack;

            /**
             * The holder looks up the cell's views and sets their fonts once per inflated cell,
             * then stores itself in the view's tag for reuse.
             */
            ViewHolder(View convertView) {
                date = (TextView) convertView.findViewById(R.id.cdate);
                income = (TextView) convertView.findViewById(R.id.income);
                expense = (TextView) convertView.findViewById(R.id.expense);
                cellBack = convertView.findViewById(R.id.cellback);

                date.setTypeface(AccFonts.robot_bk_real);
                income.setTypeface(AccFonts.robot_l);
                expense.setTypeface(AccFonts.robot_l);

                convertView.setTag(this);
            }
        }
    }

}
