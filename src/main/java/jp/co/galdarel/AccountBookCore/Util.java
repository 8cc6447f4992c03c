/*
 * Static helpers for an account-book app: date text for the database and for display, currency
 * formatting and parsing, theme colours, storage and orientation checks, backups with a status
 * notification, and the date range a filter record covers. getPeriod fills a FilterRecord's start
 * and end according to its mode. Month mode goes through getMonthFilterDate, which builds
 * candidate period starts from a configurable start day and can shift each one back with
 * moveToPrevBizDay. Holiday lookups run only when getDefaultLocale reports Japan. Settings come
 * from the default SharedPreferences under keys such as StartOnMonday, StartMonthOfYear,
 * StartDayOfMonth and AdjustStartDayisHoliday.
 */
package jp.co.galdarel.AccountBookCore;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import com.pririlix.bugreport.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

public class Util {
	static final String TAG = "Util";

	/**
	 * Locale.US keeps the digits ASCII whatever the device locale is, so the text round-trips
	 * through parseDBDate.
	 */
	public static String formatDBDate(Calendar c) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return df.format(c.getTime());
		
	}
	
	/**
	 * Tries the dashed pattern first and the slashed pattern second; the result is a Calendar at
	 * midnight of that day in the default time zone.
	 */
	public static Calendar parseDBDate(String s) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Date d = null;
		Calendar c;
		
		try {
			d = df.parse(s);
			c = Calendar.getInstance();
			c.setTime(d);
		} catch (ParseException e1) {
			// Fall back to the slash-separated format
			SimpleDateFormat df1 = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
			try {
				d = df1.parse(s);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			c = Calendar.getInstance();
			c.setTime(d);
		}
		
		return c;
	}

	public static String formatLongDate(Calendar cal) {
		return formatDate(cal, DateFormat.LONG);
	}

	public static String formatMediumDate(Calendar cal) {
		return formatDate(cal, DateFormat.MEDIUM);
	}
	
	public static String formatShortDate(Calendar cal) {
		return formatDate(cal, DateFormat.SHORT);
	}

	/**
	 * Uses the JVM default locale, not getDefaultLocale, so the order and month names follow the
	 * device setting.
	 */
	private static String formatDate(Calendar cal, int format) {
		DateFormat df = DateFormat.getDateInstance(format);
		return df.format(cal.getTime());
	}
	
	/**
	 * Gives a bare number rounded to the currency's fraction digits, with no symbol or grouping:
	 * two digits builds "%.2f", so 3.14159 becomes "3.14", and zero digits turns 1234.4 into
	 * "1234".
	 */
	public static String getCurrencyDigitsString(double value) {
		NumberFormat nf = NumberFormat.getCurrencyInstance(getDefaultLocale());
		int digits = nf.getCurrency().getDefaultFractionDigits();
		String s = "%." + digits + "f";
		return String.format(s, value);
	}
	
	/**
	 * The number layout follows getDefaultLocale while the symbol and digit count follow the
	 * currency, so a two-digit currency always shows exactly two decimals and 5 prints with ".00".
	 */
	public static String formatCurrencyString(double value, String currencyCode) {
		Currency currency;
		try {
			currency = Currency.getInstance(currencyCode);
		} catch (Exception e) {
			currency = Currency.getInstance(getDefaultLocale());
			e.printStackTrace();
		}
		NumberFormat nf = NumberFormat.getCurrencyInstance(getDefaultLocale());
		nf.setCurrency(currency);
		nf.setMaximumFractionDigits(currency.getDefaultFractionDigits());
		nf.setMinimumFractionDigits(currency.getDefaultFractionDigits());
		return nf.format(value);
	}

	
	/**
	 * Expects text laid out as formatCurrencyString writes it for the same code. Unparseable text
	 * gives 0, and an unknown code throws here rather than falling back.
	 */
	public static double parseCurrencyString(String str, String currencyCode) {
		Currency currency = Currency.getInstance(currencyCode);
		NumberFormat nf = NumberFormat.getCurrencyInstance(getDefaultLocale());
		nf.setCurrency(currency);
		double val = 0;
		try {
			val = nf.parse(str).doubleValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return val;
	}
	
	/**
	 * str must be plain decimal text or Double.parseDouble throws NumberFormatException. The
	 * caller picks the digit count, and the layout uses the JVM default locale.
	 */
	public static String convertToCurrencyString(String str, int digits, String currencyCode) {
		double val = Double.parseDouble(str);
		Currency currency = Currency.getInstance(currencyCode);
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		nf.setCurrency(currency);
		nf.setMaximumFractionDigits(digits);
		nf.setMinimumFractionDigits(digits);
		return nf.format(val);
	}
	
	/**
	 * Returns the symbol of the default locale's currency as that locale renders it.
	 */
	public static String getCurrecySymbol() {
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		return nf.getCurrency().getSymbol();
	}
	
	/**
	 * name must not be null. Named themes map to fixed colours, and "blue" and "darkblue" share
	 * one value. Any other text goes to Color.parseColor, so "#RRGGBB" or "#AARRGGBB" also work,
	 * and unparseable text falls back to the same blue.
	 */
	public static int getThemeColor2(String name) {
		int color;
		if(name.equals("black")) {
			color = Color.parseColor("#303030");
		} else if(name.equals("blue")) {
			color = Color.parseColor("#0066cc");
		} else if(name.equals("green")) {
			color = Color.parseColor("#009966");
		} else if(name.equals("pink")) {
			color = Color.parseColor("#ff9999");
		} else if(name.equals("orange")) {
			color = Color.parseColor("#ff9933");
		} else if(name.equals("purple")) {
			color = Color.parseColor("#9999ff");
		} else if(name.equals("red")) {
			color = Color.parseColor("#ff6666");
		} else if(name.equals("darkblue")) {
			color = Color.parseColor("#0066cc");
		} else if(name.equals("lime")) {
			color = Color.parseColor("#99cc66");
		} else {
			try {
				color = Color.parseColor(name);
			} catch (Exception e) {
				color = Color.parseColor("#0066cc");
				e.printStackTrace();
			}
			
		}
		
		return color;
	}

	/**
	 * Paints the window background and stores the theme under LastTheme; commit writes
	 * synchronously before returning.
	 */
	public static void setTheme(Activity activity, String theme) {
		activity.getWindow().setBackgroundDrawable(new ColorDrawable(getThemeColor2(theme)));
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		pref.edit().putString("LastTheme", theme).commit();
	}
	
	/**
	 * A mounted medium counts for both modes. A read-only one counts only when writeMode is false,
	 * and every other state gives false.
	 */
	public static boolean isMediaAvailable(boolean writeMode) {
		String st = Environment.getExternalStorageState();
		// Media Mounted and Writable
		if(Environment.MEDIA_MOUNTED.equals(st)) {
			return true;
		}
		if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(st)) {
			// Media Read Only
			if(writeMode) {	
				//read Only
				return false;
			} else {
				return true;
			}
		}
		
		return false;
		
	}

	/**
	 * ALL and CUSTOM leave the record's dates untouched. Every other mode replaces startDate and
	 * endDate with new Calendars derived from date, keeping its time of day. Only month mode uses
	 * startDayOfMonth and adjustHoliday and sets orgStartDate. An unrecognised mode leaves both
	 * dates at the current time.
	 */
	public static void getPeriod(Context context, AccRecords.FilterRecord record, Calendar date,
			int startDayOfMonth, boolean adjustHoliday) {
		Log.v("Util", "IN getPeriod");
		Log.v("Util", "Input Date: " + date.getTime().toLocaleString());
		if(record.dateFilterMode == AccRecords.FilterRecord.DATEFILTER_ALL) {
			// All dates
			Log.v("Util", "Mode = DATEFILTER_ALL");
			Log.v("Util", "OUT getPeriod");
		} else if(record.dateFilterMode == AccRecords.FilterRecord.DATEFILTER_CUSTOM) {
			// Custom range, dates are left as they are
			Log.v("Util", "Mode = DATEFILTER_CUSTOM");
			Log.v("Util", "OUT getPeriod");
		} else {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			record.startDate = Calendar.getInstance();
			record.endDate = Calendar.getInstance();
			switch(record.dateFilterMode) {
			case AccRecords.FilterRecord.DATEFILTER_DAY:
				Log.v("Util", "Mode = DATEFILTER_DAY");
				record.startDate.setTimeInMillis(date.getTimeInMillis());
				record.endDate.setTimeInMillis(date.getTimeInMillis());
				break;
			case AccRecords.FilterRecord.DATEFILTER_WEEK:
				Log.v("Util", "Mode = DATEFILTER_WEEK");
				record.startDate.setTimeInMillis(date.getTimeInMillis());
				record.endDate.setTimeInMillis(date.getTimeInMillis());
				// Calendar.set(DAY_OF_WEEK) moves within the calendar's current week, whose first
				// day comes from the default locale. With a Sunday-first week, a Wednesday gives a
				// start on the Monday two days earlier; setting SUNDAY lands on the Sunday before,
				// so the end is pushed a week forward. For a Sunday input, setting MONDAY lands on
				// the following day, so the start is pulled back a week and the end stays on that
				// Sunday.
				if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("StartOnMonday", false)) {
					// Week runs Monday to Sunday
					record.startDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
					record.endDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
					if(date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
						record.startDate.add(Calendar.WEEK_OF_MONTH, -1);
						break;
					}
					record.endDate.add(Calendar.WEEK_OF_MONTH, 1);
					break;
				}
				record.startDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				record.endDate.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
				break;
			case AccRecords.FilterRecord.DATEFILTER_MONTH:
				Log.v("Util", "Mode = DATEFILTER_MONTH");
				DateSpan span = getMonthFilterDate(context, date, startDayOfMonth, adjustHoliday);
				record.startDate = span.start;
				record.endDate = span.end;
				record.orgStartDate = span.orgStart;
				break;
			case AccRecords.FilterRecord.DATEFILTER_YEAR:
				Log.v("Util", "Mode = DATEFILTER_YEAR");
				record.startDate = Calendar.getInstance();
				record.startDate.set(Calendar.DAY_OF_YEAR, 1);
				record.endDate = Calendar.getInstance();
				record.endDate.setTimeInMillis(record.startDate.getTimeInMillis());
				record.endDate.add(Calendar.YEAR, 1);
				record.endDate.add(Calendar.DAY_OF_YEAR, -1);
				// The preference is a 1-based month stored as text, and Calendar months are
				// 0-based. With start month 4 and a date in February, the start is first set to
				// April 1 of the same year, which is after the date, so it moves back a year and
				// the end becomes March 31 of the date's year.
				int startMonth = Integer.parseInt(pref.getString("StartMonthOfYear", "1")) - 1;
				record.startDate.setTimeInMillis(date.getTimeInMillis());
				record.startDate.set(Calendar.MONTH, startMonth);
				record.startDate.set(Calendar.DAY_OF_MONTH, 1);
				// If the fiscal year start lies after the given date, the year containing
				// that date began the year before.
				if(date.before(record.startDate)) {
					record.startDate.add(Calendar.YEAR, -1);
				}
				record.endDate.setTimeInMillis(record.startDate.getTimeInMillis());
				record.endDate.add(Calendar.YEAR, 1);
				record.endDate.add(Calendar.DAY_OF_YEAR, -1);
				break;
			default:
				break;
			}
			Log.v("Util", "Start: " + record.startDate.getTime().toLocaleString());
			Log.v("Util", "End: " + record.endDate.getTime().toLocaleString());
			Log.v("Util", "OUT getPeriod");
		}
	}
	
	/**
	 * start and end bound a period; orgStart is the period's start before any business-day shift.
	 */
	public static class DateSpan {
		Calendar start;
		Calendar end;
		Calendar orgStart;
	}

	/**
	 * Mutates the caller's date to 23:59:59 of the same day. Returns the period's end when isEnd
	 * is true and its start otherwise.
	 */
	public static Calendar OLDgetMonthFilterDate(Context context, Calendar date,
			boolean isEnd, int startDayOfMonth, boolean shiftType) {
		date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
		Calendar start = Calendar.getInstance();
		
		start.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		Calendar eom = Calendar.getInstance();	//END_OF_MONTH
		eom.setTime(start.getTime());
		eom.set(Calendar.DAY_OF_MONTH, 1);
		eom.add(Calendar.MONTH, 1);
		eom.add(Calendar.DATE, -1);
		// Here actualStartDayOfMonth holds the month's last day, so the start day is clamped to
		// it: a start day of 31 becomes 30 in a 30-day month.
		int actualStartDayOfMonth = eom.get(Calendar.DAY_OF_MONTH);
		
		start.set(Calendar.DAY_OF_MONTH, startDayOfMonth < actualStartDayOfMonth ? startDayOfMonth : actualStartDayOfMonth);
		
		// Start date before the business-day adjustment
		Calendar orgStart = Calendar.getInstance();
		orgStart.setTime(start.getTime());
		
		if(shiftType) {
			moveToPrevBizDay(start);
		}
		
		// A date before this month's start belongs to the period that began the month before. With
		// start day 25 and a date on the 10th, the start becomes the 25th of the previous month.
		if(date.before(start)) {
			start.add(Calendar.MONTH, -1);
			
			eom.setTime(start.getTime());
			eom.set(Calendar.DAY_OF_MONTH, 1);
			eom.add(Calendar.MONTH, 1);
			eom.add(Calendar.DATE, -1);
			actualStartDayOfMonth = eom.get(Calendar.DAY_OF_MONTH);
			
			start.set(Calendar.DAY_OF_MONTH, startDayOfMonth < actualStartDayOfMonth ? startDayOfMonth : actualStartDayOfMonth);
			
			orgStart.setTime(start.getTime());
			
		}
		
		Calendar end = Calendar.getInstance();
		// The end is the day before the same start day one month later. In the example above,
		// orgStart is the 25th, and in a following month of 30 days the end day is min(24, 30) =
		// 24.
		end.set(orgStart.get(Calendar.YEAR), orgStart.get(Calendar.MONTH), orgStart.get(Calendar.DAY_OF_MONTH));
		if(orgStart.get(Calendar.DAY_OF_MONTH) == 1) {
			end.add(Calendar.MONTH, 1);
			end.add(Calendar.DATE, -1);
		} else {
			end.add(Calendar.MONTH, 1);
			eom.setTime(end.getTime());
			eom.set(Calendar.DAY_OF_MONTH, 1);
			eom.add(Calendar.MONTH, 1);
			eom.add(Calendar.DATE, -1);
			actualStartDayOfMonth = eom.get(Calendar.DAY_OF_MONTH);
			// For start day 31 the end lands one day before the following month's last day, which
			// matches that month's clamped start.
			if(startDayOfMonth == 31) {
				actualStartDayOfMonth--;
			}
			end.set(Calendar.DAY_OF_MONTH, startDayOfMonth - 1 < actualStartDayOfMonth ? startDayOfMonth - 1 : actualStartDayOfMonth);
		}
		
		// The end gets one day added, then a shift back, then one day removed. This keeps it on
		// the day before the shifted next start: a next start on Saturday moves to Friday, so the
		// end becomes Thursday.
		if(shiftType) {
			moveToPrevBizDay(start);
			end.add(Calendar.DATE, 1);
			moveToPrevBizDay(end);
			end.add(Calendar.DATE, -1);
		}
		
		if(!isEnd) {
			end = start;
		}

		return end;
	}

	
	/**
	 * Builds four candidate period starts (previous month, this month, next month, the month
	 * after), each clamped to its month's length and optionally shifted back to a business day. It
	 * then picks the consecutive pair whose half-open range holds inDate. A backward shift can
	 * pull the next start before inDate, and a date before this month's start belongs to the
	 * previous period, so both neighbours are needed.
	 */
	public static DateSpan getMonthFilterDate(Context context, Calendar inDate,
			int startDayOfMonth, boolean shiftType) {
		DateSpan span = new DateSpan();
		
		Calendar eom = Calendar.getInstance();
		Calendar startThisMonth = Calendar.getInstance();
		Calendar startPrev = Calendar.getInstance();
		Calendar startNext = Calendar.getInstance();
		Calendar startNextNext = Calendar.getInstance();
		
		Calendar orgStartThisMonth = Calendar.getInstance();
		Calendar orgStartPrev = Calendar.getInstance();
		Calendar orgStartNext = Calendar.getInstance();

		int actualStartDayOfMonth;
		
		startThisMonth.setTime(inDate.getTime());
		eom.setTime(startThisMonth.getTime());
		// getActualMaximum gives the month's length, 28 to 31, which caps the configured start
		// day.
		eom.set(Calendar.DAY_OF_MONTH, startThisMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
		if(eom.get(Calendar.DAY_OF_MONTH) < startDayOfMonth) {
			actualStartDayOfMonth = eom.get(Calendar.DAY_OF_MONTH);
		} else {
			actualStartDayOfMonth = startDayOfMonth;
		}
		startThisMonth.set(startThisMonth.get(Calendar.YEAR), startThisMonth.get(Calendar.MONTH), actualStartDayOfMonth, 0, 0, 0);
		// The unshifted start is saved before moveToPrevBizDay so callers still know the nominal
		// start day.
		orgStartThisMonth.setTime(startThisMonth.getTime());
					
		if(shiftType) {
			moveToPrevBizDay(startThisMonth);
		}
		
		startPrev.setTime(inDate.getTime());
		// Adding a month can clamp the day of month, but only the year and month are read
		// afterwards, so the clamp does not matter.
		startPrev.add(Calendar.MONTH, -1);
		eom.setTime(startPrev.getTime());
		eom.set(Calendar.DAY_OF_MONTH, startPrev.getActualMaximum(Calendar.DAY_OF_MONTH));
		if(eom.get(Calendar.DAY_OF_MONTH) < startDayOfMonth) {
			actualStartDayOfMonth = eom.get(Calendar.DAY_OF_MONTH);
		} else {
			actualStartDayOfMonth = startDayOfMonth;
		}
		startPrev.set(startPrev.get(Calendar.YEAR), startPrev.get(Calendar.MONTH), actualStartDayOfMonth, 0, 0, 0);
		orgStartPrev.setTime(startPrev.getTime());
		
		if(shiftType) {
			moveToPrevBizDay(startPrev);
		}
		
		startNext.setTime(inDate.getTime());
		startNext.add(Calendar.MONTH, 1);
		eom.setTime(startNext.getTime());
		eom.set(Calendar.DAY_OF_MONTH, startNext.getActualMaximum(Calendar.DAY_OF_MONTH));
		if(eom.get(Calendar.DAY_OF_MONTH) < startDayOfMonth) {
			actualStartDayOfMonth = eom.get(Calendar.DAY_OF_MONTH);
		} else {
			actualStartDayOfMonth = startDayOfMonth;
		}
		startNext.set(startNext.get(Calendar.YEAR), startNext.get(Calendar.MONTH), actualStartDayOfMonth, 0, 0, 0);
		orgStartNext.setTime(startNext.getTime());
		
		if(shiftType) {
			moveToPrevBizDay(startNext);
		}
		
		startNextNext.setTime(inDate.getTime());
		// The month after next is only the exclusive end of the next period, so it needs no
		// unshifted copy.
		startNextNext.add(Calendar.MONTH, 2);
		eom.setTime(startNextNext.getTime());
		eom.set(Calendar.DAY_OF_MONTH, startNextNext.getActualMaximum(Calendar.DAY_OF_MONTH));
		if(eom.get(Calendar.DAY_OF_MONTH) < startDayOfMonth) {
			actualStartDayOfMonth = eom.get(Calendar.DAY_OF_MONTH);
		} else {
			actualStartDayOfMonth = startDayOfMonth;
		}
		startNextNext.set(startNextNext.get(Calendar.YEAR), startNextNext.get(Calendar.MONTH), actualStartDayOfMonth, 0, 0, 0);
		
		if(shiftType) {
			moveToPrevBizDay(startNextNext);
		}
		
		// Each range includes its start and excludes the following start. With start day 25 and
		// inDate on the 10th, the previous month's 25th is chosen, and the end becomes this
		// month's 24th.
		if((inDate.after(startPrev) || inDate.equals(startPrev)) && inDate.before(startThisMonth)) {
			span.start = startPrev;
			span.end = startThisMonth;
			span.orgStart = orgStartPrev;
			
		} else if((inDate.after(startThisMonth) || inDate.equals(startThisMonth)) && inDate.before(startNext)) {
			span.start = startThisMonth;
			span.end = startNext;
			span.orgStart = orgStartThisMonth;
			
		} else if((inDate.after(startNext) || inDate.equals(startNext)) && inDate.before(startNextNext)) {
			span.start = startNext;
			span.end = startNextNext;
			span.orgStart = orgStartNext;
		}
		
		// End is the day before the next period starts, at the last second
		span.end.add(Calendar.DATE, -1);
		span.end.set(span.end.get(Calendar.YEAR), span.end.get(Calendar.MONTH), span.end.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

		return span;
	}

	/**
	 * Deletes children depth-first and stops at the first failure, returning false and leaving the
	 * remaining entries in place. A plain file skips the loop and is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
	   if (dir != null && dir.isDirectory()) {
	       String[] children = dir.list();
	       for (int i = 0; i < children.length; i++) {
	           boolean success = deleteDir(new File(dir, children[i]));
	           if (!success) {
	               return false;
	           }
	       }
	   }
	   return dir.delete();
	}

	/**
	 * The backup path returned by AccData.backupDB becomes the notification's text; an IOException
	 * shows a toast instead.
	 */
	public static void backup(Context context) {
		try {
			String file = AccData.backupDB(context, AccData.BACKUP_MANUAL);
			Util.notifyStatus(context,
					context.getString(R.string.SaveCompTitle),
					context.getText(R.string.app_name) + " " + context.getString(R.string.SaveCompMsg),
					file);
		} catch (IOException e) {
			Toast.makeText(context, "I/O Error", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	public static void autoBackup(Context context) {
		try {
			String file = AccData.backupDB(context, AccData.BACKUP_AUTO);
			if(file!=null) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				// The timestamp is recorded only when a backup file was produced, and it is stored
				// ten minutes (600000 ms) before the current time.
				pref.edit().putLong("lastBackup", System.currentTimeMillis() - 10L*60L*1000L).commit();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void copyFile(File in, File out) throws IOException 
	{ 
		try(FileChannel inChannel = new FileInputStream(in).getChannel();
			FileChannel outChannel = new FileOutputStream(out).getChannel()){
			// Copies from position 0 for the source's size in one transferTo call.
			// try-with-resources closes both channels, and FileOutputStream creates or truncates
			// out.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}catch(FileNotFoundException e){
			e.printStackTrace();
			throw e;
		}
	}  
	
	/**
	 * A single fixed id means each status notification replaces the previous one.
	 */
	private static final int NULL_NOTIFICATION_APP_ID = 1;
	/**
	 * contentTitle and contentText fill the notification. It opens an empty intent and disappears
	 * when tapped.
	 */
	public static void notifyStatus(Context context, CharSequence tickerText,
			CharSequence contentTitle, CharSequence contentText) {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		int notify = R.drawable.notify;

		long when = System.currentTimeMillis();

		Context appContext = context.getApplicationContext();

		Intent notificationIntent = new Intent();

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		final Notification notification = new NotificationCompat.Builder(appContext)
				.setSmallIcon(R.drawable.notify)
				.setContentTitle(contentTitle)
				.setContentText(contentText)	
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();

		notificationManager.notify(NULL_NOTIFICATION_APP_ID, notification);
	}
	
	
	/**
	 * For a credit book the start day is two past the closing day, and a closing day of 30 counts
	 * as end of month: close 15 gives 16 and then 17, while close 30 gives 31, reset to 0, then 1.
	 * Other books read StartDayOfMonth, stored as text with a default of 1.
	 */
	public static int getStartDayOfMonth(Context context, AccRecords.BookRecord book) {
		int startDay = 0;
		if(book.isCredit) {
			// Credit
			int tmp = book.creditClose + 1;
			if(tmp == 31) {
				// EOM
				tmp = 0;
			}
			tmp += 1;
			startDay = tmp;
			
		} else {
			// Daily
			startDay = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("StartDayOfMonth", "1"));
		}
		return startDay;
	}
	
	/**
	 * Credit books never shift their start day; other books follow the AdjustStartDayisHoliday
	 * preference.
	 */
	public static boolean getAdjustHoliday(Context context, AccRecords.BookRecord book) {
		boolean adj = false;
		if(book.isCredit) {
			adj = false;
		} else {
			adj = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("AdjustStartDayisHoliday", false);
		}
		
		return adj;
	}
	
	/**
	 * Moves one month ahead, goes to its first day and steps back one day. For the 31st of January
	 * the month add clamps into February, day 1 gives February 1, and stepping back gives January
	 * 31, so the result is 31.
	 */
	public static int getEOM(Calendar cal) {
		Calendar c = Calendar.getInstance();
		c.setTime(cal.getTime());
		c.add(Calendar.MONTH, 1);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.DAY_OF_MONTH, -1);
		return c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Moves forward instead: Saturday and Sunday go to Monday, then under the Japanese locale the
	 * date advances past a holiday and the weekend check runs again, so a Friday holiday moves to
	 * Monday.
	 */
	public static void moveToNextBizDay(Calendar date) {
		// Sun -> Mon
		if(date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			date.add(Calendar.DATE, +1);
		// Sat -> Mon
		} else if(date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			date.add(Calendar.DATE, +2);
		}
		
		// Each recursive call advances at least one day, so the recursion ends on the first
		// weekday that is not a holiday.
		if(getDefaultLocale().equals(Locale.JAPAN)) {
			if(Holiday.queryHoliday(date.getTime()) != null) {
				date.add(Calendar.DATE, +1);
				moveToNextBizDay(date);
			}
		}
	}
	
	/**
	 * Repeats until a call makes no change, so a Monday holiday goes to Sunday and then to Friday,
	 * and Friday is then checked for a holiday too. The holiday check runs only on weekdays and
	 * only under the Japanese locale.
	 */
	public static void moveToPrevBizDay(Calendar date) {
		boolean adjusted = false;
		// Sun -> Fri
		if(date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			date.add(Calendar.DATE, -2);
			adjusted = true;
		// Sat -> Fri
		} else if(date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			date.add(Calendar.DATE, -1);
			adjusted = true;
		} else {
			if(getDefaultLocale().equals(Locale.JAPAN)) {
				if(Holiday.queryHoliday(date.getTime()) != null) {
					date.add(Calendar.DATE, -1);
					adjusted = true;
				}
			}
		}
	
		if(adjusted) {
			moveToPrevBizDay(date);
		}
		
	}
	
	/**
	 * A Japanese language setting with no country becomes Locale.JAPAN, so the currency and
	 * holiday checks see Japan. Every other locale is returned unchanged.
	 */
	public static Locale getDefaultLocale() {
		Locale loc = Locale.getDefault();
		if(loc.getCountry().equals("") && loc.getLanguage().equals(Locale.JAPAN.getLanguage()))
			loc = Locale.JAPAN;
		return loc;
	}

	public final static long generateLongId()
	{
		// Short pause so consecutive calls return distinct timestamps
		try {
			// The 3 ms pause keeps back-to-back calls on one thread from returning the same
			// millisecond timestamp.
			Thread.sleep(3);
		} catch (InterruptedException e) {}
		
		return System.currentTimeMillis();
	}
	

	/**
	 * Compares pixel dimensions, so a square display does not count as landscape.
	 */
	public static boolean isLandscape(Activity activity) {
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		int h = activity.getResources().getDisplayMetrics().heightPixels;
		if(w > h)
			return true;
		else
			return false;
		
	}
	
	/**
	 * 600 dp or more on the shorter side counts as a tablet, in either orientation. Tablets may
	 * rotate freely and other devices stay portrait.
	 */
	public static boolean isTablet(Context context) {
	     return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}
	
	public static void setOrientation(Activity activity) {
		if(isTablet(activity)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			//width < height
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
		
	public static String getMD5(String str){
		String md5_str=null;
		try
		{
			byte[] str_bytes;
	
			str_bytes=str.getBytes("UTF-8");
            MessageDigest md=MessageDigest.getInstance("MD5");
            byte[] md5_bytes=md.digest(str_bytes);
            // Signum 1 keeps the digest positive, but BigInteger drops leading zeros: a digest
            // starting with byte 0x0f yields hex starting with "f", shorter than 32 characters.
            // Any exception returns null.
            BigInteger bi =new BigInteger(1,md5_bytes);
            md5_str=bi.toString(16);
		} catch(Exception e) {
		}

		return md5_str;
		
	}
}
