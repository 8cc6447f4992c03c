/*
 * メイン画面。カレンダー、一覧、グラフの三つのFragmentを切り替えて表示する。
 * 表示するフィルタはAccDataに設定し、AccLoader.RecordLoaderで読み込んだ結果を表示中の
 * Fragmentに渡す。他の画面から戻ったときはフィルタを設定し直して再読み込みする。
 */
package jp.co.galdarel.AccountBookCore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pririlix.bugreport.Log;

import java.io.IOException;
import java.util.Calendar;

import jp.co.galdarel.AccountBookCore.AccRecords.AccRecord2;
import jp.co.galdarel.AccountBookCore.AccRecords.BookRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.FilterRecord;

public class AccountBook2 extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener {
    private static final String TAG = "AccountBook2";
    private static final int REQUEST_EDIT = 1;
    private static final int REQUEST_FILTER = 2;
    private static final int REQUEST_OTHER = 3;
    private static final int REQUEST_SETTINGS = 4;

    // 表示するFragment
    private static final int VIEW_CALENDAR = 0;
    private static final int VIEW_LIST = 1;
    private static final int VIEW_CHART = 2;

    // 期間を動かす単位（日、週、月、年）
    private static final int[] PERIOD_FIELDS = { Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.MONTH,
            Calendar.YEAR };

    /**
     * Shared data object obtained in onCreate; the activity pushes mFilter into it on every
     * setCurFilter call.
     */
    private AccData mAccData;
    /**
     * The filter being shown; computePeriod and setCurFilter edit it in place, and a filter
     * screen's result replaces it wholesale.
     */
    private FilterRecord mFilter;
    /**
     * Last cursor delivered by the loader, or null before the first load and after a reset.
     */
    private Cursor mCursor;
    private Fragment mFragment;
    private TextView mPeriodTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "IN: onCreate");
        Util.setOrientation(this);
        setContentView(R.layout.accountbook2);

        // Returns before the data store, views and loader are set up, so nothing below runs when
        // storage is missing.
        if (!Util.isMediaAvailable(true)) {
            Toast.makeText(this, R.string.SDNotReady, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // 有料版で無料版のデータしかなければ引き継ぐ
        try {
            // copyFreeDB is only called when this edition has no database of its own; a failed
            // copy is printed and startup continues.
            if (!AccData.dBExits(this) && AccData.freeDBExits(this)) {
                AccData.copyFreeDB(this);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 初回起動時のデータ準備
        mAccData = AccData.getInstance(this);
        // A null book list marks a first run, and only then do the four setup calls below run, in
        // this order.
        if (mAccData.getAllBookList() == null) {
            mAccData.updateCurrency();
            mAccData.initDefBook();
            mAccData.migrateToGroup();
            mAccData.initCreditBook();
        }
        AccFonts.init(this);

        mPeriodTitle = (TextView) findViewById(R.id.periodTitle);
        findViewById(R.id.prevButton).setOnClickListener(this);
        findViewById(R.id.nextButton).setOnClickListener(this);
        findViewById(R.id.calendarButton).setOnClickListener(this);
        findViewById(R.id.listButton).setOnClickListener(this);
        findViewById(R.id.chartButton).setOnClickListener(this);
        findViewById(R.id.addButton).setOnClickListener(this);
        findViewById(R.id.menuButton).setOnClickListener(this);

        // mFilter must be in place before setCurFilter, and setCurFilter must run before
        // initLoader so that the first load uses this filter.
        mFilter = mAccData.getDefaultFilter();
        int view = VIEW_CALENDAR;
        // リマインダー通知から起動されたときはリマインダー付きの記録を一覧で表示する
        if ("VIEW_REMINDER".equals(getIntent().getAction())) {
            // The reminder flag is set on the filter itself, so it travels with mFilter into
            // AccData and makes the period title show Reminder.
            mFilter.isReminderMode = true;
            view = VIEW_LIST;
        }
        setCurFilter();
        // After a configuration change the fragment manager has already restored the fragment in
        // the frame, so a new one is created only when the frame is empty.
        mFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
        if (mFragment == null) {
            showFragment(view);
        }
        // Uses id 0, the same id setPeriod restarts; initLoader reuses a loader that already
        // exists under that id.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Returns the cursor from the latest load, or null if none has arrived yet or the loader was
     * reset.
     */
    public Cursor getCurCusor() {
        return mCursor;
    }

    /**
     * 記録の編集画面を開く。recordがnullのときはdateの日付で新規追加する。
     */
    public void editRecord(AccRecord2 record, Calendar date) {
        Intent intent = new Intent(this, RecordEditor2.class);
        intent.putExtra("record", record);
        intent.putExtra("date", date);
        // The result comes back under REQUEST_EDIT, and onActivityResult then reloads through
        // setPeriod(0).
        startActivityForResult(intent, REQUEST_EDIT);
    }

    /**
     * 期間をdelta単位動かして再読み込みする。0、全期間、期間指定では再読み込みだけ行う。
     */
    public void setPeriod(int delta) {
        if (delta != 0) {
            computePeriod(delta);
        }
        setCurFilter();
        // restartLoader drops any running load and queries again with the filter just set, so the
        // display follows the new period.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * 日、週、月、年の期間を、今の期間の中ほどの日をdelta単位動かした日の期間に計算し直す。
     */
    private void computePeriod(int delta) {
        // Modes 0 to 3 index PERIOD_FIELDS (day, week, month, year); any mode at or beyond its
        // length is left unchanged.
        if (mFilter.dateFilterMode < PERIOD_FIELDS.length) {
            // 期間の中ほどの日を動かすので、月の開始日が休日でずれても隣の期間に入る
            Calendar date = (Calendar) mFilter.startDate.clone();
            // Average of the two instants in milliseconds: for a period from Jan 25 to Feb 24 the
            // middle is about Feb 9, and one month forward gives about Mar 9, well inside the next
            // period even if its start day shifts.
            date.setTimeInMillis((mFilter.startDate.getTimeInMillis() + mFilter.endDate.getTimeInMillis()) / 2);
            date.add(PERIOD_FIELDS[mFilter.dateFilterMode], delta);
            BookRecord book = mAccData.getDefaultBook();
            // Util.getPeriod receives mFilter with the shifted date and the default book's month
            // start day and holiday setting; with delta 0 the date does not move, so only those
            // settings can change the result.
            Util.getPeriod(this, mFilter, date, Util.getStartDayOfMonth(this, book),
                    Util.getAdjustHoliday(this, book));
        }
    }

    /**
     * 既定の帳簿のフィルタは帳簿（グループならその帳簿も）を読み直してからAccDataに設定する。
     */
    private void setCurFilter() {
        BookRecord book = mAccData.getDefaultBook();
        if (mFilter.isDefaultBook) {
            // Refreshed on every call, so changes made on other screens to the default book or to
            // the books it aggregates reach the filter.
            mFilter.bookFilter = mAccData.getAggregateBookList(book);
        }
        // 全期間のフィルタのコピーは日付を持たない
        if (mFilter.startDate == null) {
            // Both dates get the current time so that code which formats or copies the dates never
            // sees null.
            mFilter.startDate = Calendar.getInstance();
            mFilter.endDate = Calendar.getInstance();
        }
        mAccData.setCurFilter(mFilter);
        // Theme and activity title follow the default book each time, since another screen may
        // have changed the default book.
        Util.setTheme(this, book.theme);
        setTitle(book.name);

        // The reminder check comes first, so a reminder filter shows its label whatever its date
        // mode is.
        if (mFilter.isReminderMode) {
            mPeriodTitle.setText(R.string.Reminder);
        } else if (mFilter.dateFilterMode == FilterRecord.DATEFILTER_ALL) {
            mPeriodTitle.setText(R.string.All);
        } else if (mFilter.dateFilterMode == FilterRecord.DATEFILTER_DAY) {
            mPeriodTitle.setText(Util.formatLongDate(mFilter.startDate));
        } else {
            mPeriodTitle.setText(Util.formatMediumDate(mFilter.startDate) + " - "
                    + Util.formatMediumDate(mFilter.endDate));
        }
    }

    private void showFragment(int view) {
        if (view == VIEW_CALENDAR) {
            mFragment = new CalendarFragment();
        } else if (view == VIEW_LIST) {
            mFragment = new RecordListFragment();
        } else {
            mFragment = new ChartFragment();
        }
        // replace drops the previous fragment; each switch builds a new instance, which receives
        // the cursor once its view exists.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentFrame, mFragment).commit();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.prevButton) {
            setPeriod(-1);
        } else if (id == R.id.nextButton) {
            setPeriod(1);
        } else if (id == R.id.calendarButton) {
            showFragment(VIEW_CALENDAR);
        } else if (id == R.id.listButton) {
            showFragment(VIEW_LIST);
        } else if (id == R.id.chartButton) {
            showFragment(VIEW_CHART);
        } else if (id == R.id.addButton) {
            editRecord(null, Calendar.getInstance());
        } else if (id == R.id.menuButton) {
            showMenu();
        }
    }

    private void showMenu() {
        // The order of these labels is the index contract with openMenu: positions 5 to 8 must
        // stay the four data operations, and settings must come last.
        String[] choices = { getString(R.string.FilterEditorTitle), getString(R.string.FiltersetManagerTitle),
                getString(R.string.BookManagerTitle), getString(R.string.MenuCategories),
                getString(R.string.ManageFixedCost), getString(R.string.exportCsvMenu),
                getString(R.string.importCsvMenu), getString(R.string.backupMenu), getString(R.string.restoreMenu),
                getString(R.string.migrate), getString(R.string.MenuSettings) };
        new AlertDialog.Builder(this).setAdapter(new OverflowAdapter(this, choices, null),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openMenu(which);
                    }
                }).show();
    }

    private void openMenu(int which) {
        Intent intent;
        // Screens other than the filter and settings screens use REQUEST_OTHER, which
        // onActivityResult handles only through its final reload.
        int request = REQUEST_OTHER;
        switch (which) {
        case 0:
            intent = new Intent(this, FilterEditor.class);
            intent.putExtra("Filterset", mFilter);
            request = REQUEST_FILTER;
            break;
        case 1:
            intent = new Intent(this, FiltersetSelector2.class);
            intent.putExtra("Filterset", mFilter);
            request = REQUEST_FILTER;
            break;
        case 2:
            intent = new Intent(this, BookManager2.class);
            break;
        case 3:
            intent = new Intent(this, CategorySelector2.class);
            intent.putExtra("EditMode", true);
            intent.putExtra("IncomeMode", false);
            intent.putExtra("BookId", mAccData.getDefaultBook().bookId);
            break;
        case 4:
            intent = new Intent(this, FixedCostManager.class);
            break;
        case 5:
        case 6:
        case 7:
        case 8:
            // CSV出力、CSV読込、バックアップ、復元（DataActivityのモード0～3）
            intent = new Intent(this, DataActivity.class);
            // The mode is the menu position minus 5, so position 7 becomes mode 2; the current
            // filter is passed along as well.
            intent.putExtra(DataActivity.MODE_EXTRA, which - 5);
            intent.putExtra(DataActivity.FILTER_EXTRA, mFilter);
            break;
        case 9:
            intent = new Intent(this, MigrationActivity.class);
            break;
        default:
            // Position 10, or any position beyond it, opens settings.
            intent = new Intent(this, AccPreference.class);
            request = REQUEST_SETTINGS;
            break;
        }
        startActivityForResult(intent, request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // フィルタ画面は新しいフィルタを返す
        if (requestCode == REQUEST_FILTER && resultCode == RESULT_OK && data != null
                && data.hasExtra("Filterset")) {
            // Only an OK result that carries a Filterset replaces the filter; a cancelled filter
            // screen keeps the old one.
            mFilter = (FilterRecord) data.getSerializableExtra("Filterset");
        }
        // 設定画面の後は新しい設定で期間を計算し直し、アラームとカレンダーの週の始まりを合わせる
        if (requestCode == REQUEST_SETTINGS) {
            // Settings may change the month start day or the holiday handling, so the current
            // period is rebuilt around its own middle date without moving.
            computePeriod(0);
            AccReceiver.configureAlarm(this);
            if (mFragment instanceof CalendarFragment) {
                // The calendar is replaced with a fresh fragment so it is built with the new
                // settings; a list or chart fragment is kept.
                showFragment(VIEW_CALENDAR);
            }
        }
        // どの画面もAccDataのフィルタや帳簿を変えることがあるので設定し直して読み込む
        setPeriod(0);
    }

    @Override
    public void onBackPressed() {
        // カレンダーの日付詳細が開いていれば閉じる
        if (mFragment instanceof CalendarFragment && ((CalendarFragment) mFragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AccLoader.RecordLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The new cursor is stored before updateFragment so that fragments reading getCurCusor
        // also see it.
        mCursor = cursor;
        updateFragment();
        // 表示が新しい集計に替わったので、置き換えられた集計のカーソルを閉じる
        mAccData.closePrevCursors();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Fragments are given null so they stop reading the cursor of a reset loader.
        mCursor = null;
        updateFragment();
    }

    /**
     * Fragmentのビューがまだなければ、そのFragmentがonActivityCreatedでgetCurCusorを読む。
     */
    private void updateFragment() {
        // Only fragments that implement FragmentCursorListener take cursors, and only once their
        // view has been created.
        if (mFragment instanceof FragmentCursorListener && mFragment.getView() != null) {
            ((FragmentCursorListener) mFragment).updateCursor(mCursor);
        }
    }
}
