/*
 * Runs the app's daily alarm work: it schedules a repeating daily broadcast to itself, and on each
 * alarm it makes a backup when one is due, generates the dated entries for recurring fixed items,
 * and posts a reminder notification for upcoming records. The alarm path runs in a fixed order:
 * backup, then fixed-item generation, then the reminder query, so the query can see entries
 * created in the same pass. Time and timezone changes reset the backup timestamp and reschedule
 * the alarm. Static helpers let activities enable or disable the receiver component, ask the user
 * to turn the alarm on, and rerun fixed-item generation with isUpdate to replace already-generated
 * entries.
 */
package jp.co.galdarel.AccountBookCore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.pririlix.bugreport.Log;

import java.util.Calendar;

public class AccReceiver extends BroadcastReceiver {
	private static final String TAG = "AccReceiver";
	/**
	 * One day in milliseconds (86,400,000), used for the alarm repeat period, the reminder window
	 * and the backup interval.
	 */
	private static final long TWENTYFOURHOURS = 24*60*60*1000;
	/**
	 * Stored on every broadcast because autoBackup reads the context from this field instead of
	 * taking it as a parameter.
	 */
	private Context mContext;
	/**
	 * The single notification id, so each new reminder replaces the previous one instead of
	 * stacking.
	 */
	private static final int APP_ID = 1;
    
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
        String action = intent.getAction();
		com.pririlix.bugreport.Log.d(TAG, "IN: onReceive Intent: " + action);

		// To reset alarm when time/timezone/reboot
		if ( action!= null &&
				(action.equals(Intent.ACTION_BOOT_COMPLETED) ||
				 action.equals(Intent.ACTION_TIME_CHANGED) ||
				 action.equals(Intent.ACTION_TIMEZONE_CHANGED) )) {
			com.pririlix.bugreport.Log.d(TAG, "Resetting Alarm");
	        // After a time or timezone change the saved backup time is no longer reliable. Setting
	        // lastBackup to 0 makes the next elapsed-time check exceed any interval. setAlarm then
	        // recomputes the next trigger in the new clock, after a reboot as well.
	        if (!action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				pref.edit().putLong("lastBackup", 0).commit();
	        }
			setAlarm(context);
		} else {
			// Any other action, including the null action of the alarm's own intent, is handled as
			// an alarm.
			onAlarmReceived(context, intent);
		}
		
	}
	
	/**
	 * Reports nothing to the caller: every exception is logged and swallowed, and the finally
	 * block always closes the cursor.
	 */
	public void onAlarmReceived(Context context, Intent intent) {
		com.pririlix.bugreport.Log.v(TAG, "IN: onAlarmReceive");
		AccData accData = null;
		boolean isNewData;
		Cursor c = null;

		// Records whether AccData was already open before this call. If getInstance has to create
		// the instance here, it is closed in the finally block; an instance that already existed
		// is left open for whoever opened it.
		if (!AccData.hasInstance()) {
			isNewData = true;
		} else {
			isNewData = false;
		}

		try {
			// Automatic backup
			autoBackup();
			
			//Alarm
			accData = AccData.getInstance(context);

			// Process fixed item for new day
			processFixedCost(accData, context, false);
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String remindDay = pref.getString("RemindDate", "day");

			//Calculate start and end date
			Calendar calStart = Calendar.getInstance();
			calStart.set(Calendar.HOUR_OF_DAY, 0);
			calStart.set(Calendar.MINUTE, 0);
			calStart.set(Calendar.SECOND, 0);
			calStart.set(Calendar.MILLISECOND, 0);
		
			Calendar calEnd = Calendar.getInstance();

			// Make span at least from today to tomorrow
			if (remindDay.equals("day")) {
				// The window runs from midnight to midnight, so only records dated today fall
				// inside it.
				calEnd.setTimeInMillis(calStart.getTimeInMillis() + TWENTYFOURHOURS);
			} else if (remindDay.equals("prevDay")) {
				// "prevDay" moves the window one day ahead, to tomorrow 00:00 through the day
				// after at 00:00, so the reminder comes the day before.
				calStart.add(Calendar.DATE, 1);
				calEnd.setTimeInMillis(calStart.getTimeInMillis() + TWENTYFOURHOURS);
			} else {
				// Any other setting covers 48 hours, today and tomorrow. For example, at 08:00 on
				// the 10th the window is the 10th 00:00 to the 12th 00:00.
				calEnd.setTimeInMillis(calStart.getTimeInMillis() + (TWENTYFOURHOURS * 2));
			}
			
			c = accData.getReminderRecords(calStart, calEnd);
			com.pririlix.bugreport.Log.d(TAG, "Alarm items count = " + c.getCount());
	
			// Only the first row is shown in the text, with "..." added when there are more. The
			// title carries the full count through the ReminderContent format string.
			if (c.moveToFirst()) {
				CharSequence tickerText =
						context.getString(R.string.app_name) + " " + context.getString(R.string.Reminder);
				CharSequence contentTitle = String.format(context.getString(R.string.ReminderContent), c.getCount());

				String dateStr = c.getString(c.getColumnIndex("date"));
				Calendar date = Util.parseDBDate(dateStr);
				String cat = c.getString(c.getColumnIndex("name"));
				double value = c.getDouble(c.getColumnIndex("value"));
				String cur = c.getString(c.getColumnIndex("curid"));
				String contentText = Util.formatMediumDate(date) + " " + cat + Util.formatCurrencyString(value, cur); 
				if (c.getCount()>1) {
					contentText = contentText + "...";
				}
				remind(context, tickerText, contentTitle, contentText);
			}
		} catch (Exception e) {
			com.pririlix.bugreport.Log.e(TAG, "Exception");
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
				
			// Closes the database only when this method created the instance.
			if (accData != null && isNewData) {
				accData.close();
			}
		}
	}
	
	/**
	 * Exceptions from parsing the preferences or from the backup are printed and ignored, so a
	 * failed backup never stops the reminder work that follows.
	 */
	private void autoBackup() {
		com.pririlix.bugreport.Log.v(TAG, "IN autoBackup");

		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
	
			if (pref.getBoolean("UseAutoBackup", true) == false) {
				com.pririlix.bugreport.Log.v(TAG, "autoBackup is OFF. Return");
				return;
			}
	
			com.pririlix.bugreport.Log.v(TAG, "autoBackup is ON");
	
			// Both settings are stored as strings and parsed here. A non-numeric value throws and
			// skips the backup for this run.
			int interval = Integer.parseInt(pref.getString("AutoBackupInterval", "3"));
			int fileCount = Integer.parseInt(pref.getString("AutoBackupCount", "10"));
			long lastbackup = pref.getLong("lastBackup", 0);
			long currentInterval = System.currentTimeMillis() - lastbackup; 
			
			com.pririlix.bugreport.Log.v(TAG, String.format("Interval=%sh Count=%s SinceLastBackup=%sh", interval*24, fileCount, currentInterval/(60*60*1000)));
	
			// The interval is in days; interval * TWENTYFOURHOURS is computed as a long. With the
			// default "3", a backup runs once more than 259,200,000 ms (72 h) have passed since
			// lastBackup.
			if ((System.currentTimeMillis() - lastbackup) > (interval * TWENTYFOURHOURS)) {
				com.pririlix.bugreport.Log.v(TAG, "perform autoBackup");		
				Util.autoBackup(mContext);
				// Called after every backup with the configured file count (default 10).
				AccData.cleanupBackupFiles(mContext, fileCount);
			} else {
				com.pririlix.bugreport.Log.v(TAG, "Skip autoBackup");		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void remind(Context context, CharSequence tickerText, CharSequence contentTitle, CharSequence contentText) {
		NotificationManagerCompat mNotificationManager =
			    NotificationManagerCompat.from(context);

		int icon = R.drawable.notify;
		long when = System.currentTimeMillis();

		// Tapping the notification opens AccountBook2 with the VIEW_REMINDER action.
		// FLAG_UPDATE_CURRENT reuses the one PendingIntent (request code 0) and refreshes its
		// extras.
		Intent notificationIntent = new Intent(context, AccountBook2.class);
		notificationIntent.setAction("VIEW_REMINDER");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder =
		        new NotificationCompat.Builder(context);
		
		// The lights value is an ARGB colour, on for 1000 ms and off for 2000 ms. Auto-cancel
		// removes the notification once it is tapped.
		builder.setContentTitle(contentTitle)
		       .setSmallIcon(R.drawable.notify)
		       .setContentText(contentText)
		       .setContentIntent(contentIntent)
		       .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
		       .setLights(0xff0000ff, 1000, 2000)
		       .setAutoCancel(true);
		
		Notification notification = builder.build(); 

		// Build the notification and issues it with notification manager.
		mNotificationManager.notify(APP_ID, notification);

	}
		
	/**
	 * Builds the same PendingIntent as setAlarm, with the same component, request code 0 and no
	 * action. PendingIntent matching therefore finds and cancels the scheduled alarm.
	 */
	public static void cancelAlarm(Context context) {
		// cancel alarm
		AlarmManager mng = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context.getApplicationContext(), AccReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context.getApplicationContext(), 0, intent, 0);
		mng.cancel(pendingIntent);
	}

	public static void setAlarm(Context context) {
		//Configure Alarm
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The reminder hour (0–23) is stored as a string, with 8 as the default.
		String rtString = pref.getString("RemindTime", "8");
		int remindTime = Integer.parseInt(rtString);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, remindTime);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// If today's reminder hour has already passed, the first trigger moves to tomorrow. For
		// example, at 09:30 with hour 8 the alarm first fires tomorrow at 08:00 and then every 24
		// hours.
		if (cal.before(Calendar.getInstance())) {
			cal.add(Calendar.DATE, 1);
		}

		AlarmManager mng = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context.getApplicationContext(), AccReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context.getApplicationContext(), 0, intent, 0);

		// Cancelling first makes repeated calls replace the schedule rather than add to it.
		mng.cancel(pendingIntent);
		mng.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
									TWENTYFOURHOURS, pendingIntent);
		com.pririlix.bugreport.Log.d(TAG, "Set alarm task at " + cal.getTime().toLocaleString());
	}
	
	////////////////////////
	// Fixed cost routine //
	////////////////////////
	
	public static void processFixedCost(AccData accData, Context context, boolean isUpdate) {
		Cursor c = null;

		// All fixed items are processed in one transaction. setTransactionSuccessful is reached
		// only if every item succeeds, so an exception rolls back every insert and delete made in
		// this pass.
		accData.beginTransaction();
		try {
			c = accData.getFixedItemCursor();

			com.pririlix.bugreport.Log.i(TAG, String.format("IN: processFixedCost: %d", c.getCount()));
			while(c.moveToNext()) {
				AccRecords.AccRecord2 record = new AccRecords.AccRecord2(c);
				setNextFixedItem(accData, record, context, isUpdate);
			}
			accData.setTransactionSuccessful();
		} finally {
			c.close();
			accData.endTransaction();
		}
		com.pririlix.bugreport.Log.i(TAG, "OUT: processFixedCost");
	}
	
	/**
	 * Creates the next dated record for one fixed item unless one already exists for its period.
	 * The period key is fixedYear, fixedMonth and fixedDay, with 0 meaning "not part of the key".
	 * With isUpdate, an existing record and its transfer pair are deleted and rebuilt from the
	 * current template.
	 */
	private static void setNextFixedItem(AccData accData,
			AccRecords.AccRecord2	record, Context context, boolean isUpdate) {
		
		Calendar today = Calendar.getInstance();
		today.set (Calendar.HOUR_OF_DAY, 0); 
		today.set (Calendar.MINUTE, 0);
		today.set (Calendar.SECOND, 0);
		today.set (Calendar.MILLISECOND, 0);

		// occurrance selects the schedule: 0 yearly, 1 monthly, 2 daily. Other values create
		// nothing.
		switch(record.occurrance) {
		case AccRecords.AccRecord2.OCCURRANCE_YEARLY:
			// yearly
			Calendar targetDate = (Calendar)today.clone();
			// occurranceMonth is 1-based and Calendar months are 0-based. If this year's date is
			// already past, the next year's is used. For example, on June 10 an item for March 5
			// targets March 5 of next year.
			targetDate.set(Calendar.MONTH, record.occurranceMonth - 1);
			targetDate.set(Calendar.DATE, record.occurranceDay);

			if (targetDate.before(today)) {
				targetDate.add(Calendar.YEAR, 1);
			}
	
			AccRecords.AccRecord2 dbRec =
					accData.getExistingFixedRecord(record.fixedId, targetDate.get(Calendar.YEAR), 0, 0);
			// If no record is stored under the target year alone, a second lookup uses next year
			// together with the current month.
			if (dbRec == null) {
				dbRec = accData.getExistingFixedRecord(record.fixedId, today.get(Calendar.YEAR)+1, today.get(Calendar.MONTH)+1, 0);
			}

			if (dbRec != null && isUpdate) {
				// delete the record itself
				accData.deleteRecord(dbRec);

				// delete pair in not same book
				AccRecords.AccRecord2 pair = accData.getPairRecord(dbRec);
				if (pair != null) {
					accData.deleteRecord(pair);
				}
				dbRec = null;
			}

			// The holiday shift is applied to the date only after the target year has been taken
			// as the key, so moving the date across a year boundary does not change which period
			// the record belongs to.
			if (dbRec == null) {
				record.date = targetDate;
				record.fixedYear = targetDate.get(Calendar.YEAR);
				adjustHoliday(record);
				record.fixedMonth = 0;
				record.fixedDay = 0;
				createFixedPair(record, accData, context);
				accData.newOrUpdateRecord(record, true, 0);
				com.pririlix.bugreport.Log.i(TAG, "Added YEARLY item: " + record.date.getTime().toLocaleString());
			}
			break;
		// A monthly item gets this month's record only while today's day is before the occurrence
		// day. Next month's record is always checked, so one upcoming entry is usually created in
		// advance.
		case AccRecords.AccRecord2.OCCURRANCE_MONTHLY:
			// monthly: this month
			if (today.get(Calendar.DATE) < record.occurranceDay) {
				dbRec = accData.getExistingFixedRecord(record.fixedId,
						today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, 0);
										
				if (dbRec != null && isUpdate) {
					// delete the record itself
					accData.deleteRecord(dbRec);

					// delete pair in not same book
					AccRecords.AccRecord2 pair = accData.getPairRecord(dbRec);
					if (pair != null) {
						accData.deleteRecord(pair);
					}
					dbRec = null;
				}

				if (dbRec == null) {
					record.fixedYear = today.get(Calendar.YEAR);
					record.fixedMonth = today.get(Calendar.MONTH) + 1;
					record.fixedDay = 0;
					int actDate;
					// The day is clamped to the month's length. For example, day 31 becomes 30 in
					// a 30-day month and 28 in a non-leap February.
					if (record.occurranceDay >
							today.getActualMaximum(Calendar.DAY_OF_MONTH)) {
						actDate = today.getActualMaximum(Calendar.DAY_OF_MONTH);
					} else {
						actDate = record.occurranceDay;
					}
					today.set(Calendar.DATE, actDate);
					record.date = today;
					adjustHoliday(record);
					createFixedPair(record, accData, context);
					accData.newOrUpdateRecord(record, true, 0);
					com.pririlix.bugreport.Log.i(TAG, "Added MONTHLY item: " + record.date.getTime().toLocaleString());
				}
			}

			// next month
			today = Calendar.getInstance();
			// Built from a fresh Calendar, so the record saved for this month keeps its own date
			// object. add(MONTH, 1) also clamps the day, for example Jan 31 becomes the end of
			// February.
			today.add(Calendar.MONTH, 1);
			dbRec = accData.getExistingFixedRecord(record.fixedId,
					today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, 0);

			if (dbRec != null && isUpdate) {
				// delete the record itself
				accData.deleteRecord(dbRec);

				// delete pair in not same book
				AccRecords.AccRecord2 pair = accData.getPairRecord(dbRec);
				if (pair != null) {
					accData.deleteRecord(pair);
				}
				dbRec = null;
			}

			if (dbRec == null) {
				record.fixedYear = today.get(Calendar.YEAR);
				record.fixedMonth = today.get(Calendar.MONTH) + 1;
				record.fixedDay = 0;
				int actDate;
				if (record.occurranceDay >
						today.getActualMaximum(Calendar.DAY_OF_MONTH)) {
					actDate = today.getActualMaximum(Calendar.DAY_OF_MONTH);
				} else {
					actDate = record.occurranceDay;
				}
				today.set(Calendar.DATE, actDate);
				record.date = today;
				adjustHoliday(record);
				createFixedPair(record, accData, context);
				accData.newOrUpdateRecord(record, true, 0);
				com.pririlix.bugreport.Log.i(TAG, "Added MONTHLY item: " + record.date.getTime().toLocaleString());
			}
			break;
		// Daily records use the full date as the key and are never shifted for holidays.
		case AccRecords.AccRecord2.OCCURRANCE_DAYLY:
			// daily
			dbRec = accData.getExistingFixedRecord(record.fixedId,
					today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE));
			if (dbRec != null && isUpdate) {
				// delete the record itself
				accData.deleteRecord(dbRec);

				// delete pair in not same book
				AccRecords.AccRecord2 pair = accData.getPairRecord(dbRec);
				if (pair != null) {
					accData.deleteRecord(pair);
				}
				dbRec = null;
			}

			if (dbRec == null) {
				record.date = today;
				record.fixedYear = today.get(Calendar.YEAR);
				record.fixedMonth = today.get(Calendar.MONTH) + 1;
				record.fixedDay = today.get(Calendar.DATE);
				createFixedPair(record, accData, context);
				accData.newOrUpdateRecord(record, true, 0);
				com.pririlix.bugreport.Log.i(TAG, "Added DAYLY item: " + record.date.getTime().toLocaleString());
			}
			break;
		}
	}

	/**
	 * Runs before the caller saves the record, so the transPairId set here is saved on both sides.
	 * The mirror entry goes into transPairBook with the income flag inverted, the matching
	 * counterpart category and a transPairBook pointing back to the original book.
	 */
	private static void createFixedPair(AccRecords.AccRecord2	record, AccData accData, Context context) {
		if (record.transMode != AccRecords.AccRecord2.MODE_NORMAL) {
			// The current time in milliseconds serves as the link id shared by the two entries.
			record.transPairId = System.currentTimeMillis();
			AccRecords.AccRecord2 selRecord = new AccRecords.AccRecord2();
			selRecord.transPairId = record.transPairId;

			// pick the counterpart category
			if (record.categoryName.equals(
					context.getString(R.string.DepositCategory))) {
				// Each transfer category maps to its counterpart. If the name matches none of the
				// listed categories, categoryName is not assigned here.
				selRecord.categoryName = context.getString(R.string.PassiveDepositCategory);
			} else if (record.categoryName.equals(
					context.getString(R.string.CreditDepositCategory))) {
				selRecord.categoryName = context.getString(R.string.PassiveCreditDepositCategory);
			} else if (record.categoryName.equals(
					context.getString(R.string.PassiveDepositCategory))) {
				selRecord.categoryName = context.getString(R.string.DepositCategory);
			} else if (record.categoryName.equals(
					context.getString(R.string.PassiveCreditWithdrawCategory))) {
				selRecord.categoryName = context.getString(R.string.CreditWithdrawCategory);
			} else if (record.categoryName.equals(
					context.getString(R.string.PassiveWithdrawCategory))) {
				selRecord.categoryName = context.getString(R.string.WithdrawCategory);
			} else if (record.categoryName.equals(
					context.getString(R.string.WithdrawCategory))) {
				selRecord.categoryName = context.getString(R.string.PassiveWithdrawCategory);
			} else if (record.categoryName.equals(
					context.getString(R.string.CreditWithdrawCategory))) {
				selRecord.categoryName = context.getString(R.string.PassiveCreditWithdrawCategory);
			} else if (record.categoryName.equals(
					context.getString(R.string.PassiveCreditDepositCategory))) {
				selRecord.categoryName = context.getString(R.string.CreditDepositCategory);
			}

			selRecord.currency = record.currency;
			selRecord.date = record.date;
			// The date Calendar is shared with the original record, not copied.
			selRecord.isIncome = !record.isIncome;
			selRecord.bookId = record.transPairBook;

			// For not credit txn for credit card,
			// convert account credit flag to cash
			AccRecords.BookRecord book = accData.getBook(selRecord.bookId);

			// The mirror entry is marked credit only when it is an expense and its book is a
			// credit book; income, or any entry in a non-credit book, is treated as cash.
			if (selRecord.isIncome || book.isCredit == false) {
				selRecord.isCredit = false;
			} else {
				selRecord.isCredit = true;
			}

			selRecord.memo = record.memo;
			selRecord.value = record.value;
			selRecord.rate = record.rate;
			selRecord.transMode = record.transMode;
			selRecord.transPairBook = record.bookId;
			selRecord.creditAutoPay = record.creditAutoPay;
			selRecord.fixedId = record.fixedId;
			selRecord.fixedYear = record.fixedYear;
			selRecord.fixedMonth = record.fixedMonth;
			selRecord.fixedDay = record.fixedDay;
			accData.newOrUpdateRecord(selRecord, true, 0);
		}
	}
	
	/**
	 * Shifts record.date in place: 1 moves it to the previous business day, 2 to the next, and any
	 * other value leaves it unchanged.
	 */
	private static void adjustHoliday(AccRecords.AccRecord2	record) {
		switch(record.occurranceAdjust) {
		case AccRecords.AccRecord2.ADJUST_PREV:
			Util.moveToPrevBizDay(record.date);
			break;
		case AccRecords.AccRecord2.ADJUST_NEXT:
			Util.moveToNextBizDay(record.date);
			break;
		default:
			// do nothing
			break;
		}
	}
	
	/**
	 * Enabling or disabling the receiver in the manifest decides whether any of its broadcasts,
	 * including boot and time changes, are delivered. DONT_KILL_APP keeps the running process
	 * alive during the switch. The alarm is scheduled only in the enabling branch.
	 */
	public static void configureAlarm(Activity activity) {
		boolean enableTimer = PreferenceManager.getDefaultSharedPreferences(activity)
			    .getBoolean("enableTimer", false);
		if (enableTimer) {
			ComponentName receiver = new ComponentName(activity, AccReceiver.class);
			PackageManager pm = activity.getPackageManager();

			pm.setComponentEnabledSetting(receiver,
			        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
			        PackageManager.DONT_KILL_APP);

			setAlarm(activity);
		} else {
			ComponentName receiver = new ComponentName(activity, AccReceiver.class);
			PackageManager pm = activity.getPackageManager();

			pm.setComponentEnabledSetting(receiver,
			        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
			        PackageManager.DONT_KILL_APP);
		}
	}
	
	/**
	 * Reports whether the alarm is on once enableAlarmIfNot has finished.
	 */
	public interface AccAlarmStateListener {
		public void OnArarmStateChanged(boolean result);
	}
	
	/**
	 * The listener is always called exactly once and must not be null. If the alarm is already on
	 * it is called at once; otherwise it is called later from the dialog's OK, Cancel or dismiss
	 * handler.
	 */
	public static void enableAlarmIfNot(final Activity activity,
				final AccAlarmStateListener lisner) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
	    boolean enableTimer = pref.getBoolean("enableTimer", false);

	    if (enableTimer == false) {
	    	// if preferences = OFF
	    	new AlertDialog.Builder(activity)
	    	    .setTitle(R.string.AlarmTitle)
	    	    .setMessage(R.string.AlarmMessage)
			    .setPositiveButton(R.string.OK,
			    		new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
	    			    			    // Agreeing to the alarm also turns on automatic backup.
	    			    			    // Both flags are committed before configureAlarm reads
	    			    			    // enableTimer.
	    			    			    pref.edit()
			    			    	    	.putBoolean("enableTimer", true)
			    			    	    	.putBoolean("UseAutoBackup", true).commit();
									    	configureAlarm(activity);
									    	lisner.OnArarmStateChanged(true);
									    	return;
				    			}
							})
		    	    .setNegativeButton(R.string.Cancel,
		    	    		new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									lisner.OnArarmStateChanged(false);
								}
		    	    })
		    	    .setOnCancelListener(
		    	    		new DialogInterface.OnCancelListener() {
		    	    	    // Dismissing the dialog with Back or by touching outside counts the
		    	    	    // same as Cancel.
		    	    	    public void onCancel(DialogInterface dialog) {
		    	    	    	lisner.OnArarmStateChanged(false);
		    	    	    }
		    	    	}
				    ).show();
	    } else {
	    	lisner.OnArarmStateChanged(true);
	    }

	}
}
