/*
 * Holds one record row read from a database cursor. It converts integer flags to booleans, parses
 * the stored date, and splits the comma-separated photo column into a name array. The remaining
 * members are plain getters and setters over the same fields.
 */
package jp.co.galdarel.AccountBookCore;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AccRecordOld {
	/**
	 * Values stored in transMode.
	 */
	final public static int MODE_NORMAL = 0;
	final public static int MODE_MANUAL = 1;
	final public static int MODE_AUTO_SRC = 2;
	final public static int MODE_AUTO_DEST = 3;

	private double value;
	private boolean incomeMode;
	private String memo;
	private String categoryName;
	private Calendar date;
	private String[] photo;
	private double rate;
	private String currency;
	private boolean isCredit;
	private boolean reminder;
	private int transMode;
	private String transPairBook;
	private long transPairId;
	
	/**
	 * Package-private constructors; only this package can create instances.
	 */
	AccRecordOld() {
	}
	
	AccRecordOld(Cursor c) {
		setCategoryName(c.getString(c.getColumnIndex("name")));
		// loading date
		String date = c.getString(c.getColumnIndex("date"));
		setDate(Util.parseDBDate(date));
		// Boolean columns are stored as integers: exactly 1 means true and any other value means
		// false.
		setIncomeMode(c.getInt(c.getColumnIndex("isIncome")) == 1 ? true : false);
		setCredit(c.getInt(c.getColumnIndex("isCredit")) == 1 ? true : false);
		setMemo(c.getString(c.getColumnIndex("memo")));
		String photoNames = c.getString(c.getColumnIndex("photo"));
		// A null or empty photo column stores a null array instead of an empty one.
		if (photoNames == null || photoNames.equals("")) {
			setPhoto(null);
		} else {
			List<String> photoList = new ArrayList<String>();
			String[] photos = photoNames.split(",");
			for(String photo: photos) {
				// Entries written as the text "null" are dropped. For example, "a.jpg,null,b.jpg"
				// becomes {"a.jpg","b.jpg"}.
				if (photo.equals("null") == false) {
					photoList.add(photo);
				}
			}
			// If every entry was dropped, toArray(new String[1]) returns the given one-element
			// array holding null, which setPhoto then turns into a null field.
			setPhoto(photoList.toArray(new String[1]));
		}
		setValue(c.getDouble(c.getColumnIndex("value")));
		setRate(c.getDouble(c.getColumnIndex("currate")));
		setCurrency(c.getString(c.getColumnIndex("curid")));
		// categoryName is set a second time from the same column, so the value stays the same.
		setCategoryName(c.getString(c.getColumnIndex("name")));
		setReminder(c.getInt(c.getColumnIndex("reminder")) == 1 ? true : false);
		setTransMode(c.getInt(c.getColumnIndex("transmode")));
		setTransPairBook(c.getString(c.getColumnIndex("transpairbook")));
		setTransPairId(c.getLong(c.getColumnIndex("transpairid")));		
	}
	
	public String[] getPhoto() {
		return photo;
	}

	public void setPhoto(String[] photo) {
		// A null array, or one whose first element is null, is stored as null. This lets callers
		// test getPhoto() against null to find records without photos.
		if (photo == null || photo[0] == null) {
			this.photo = null;
		} else {
			this.photo = photo;
		}
	}

	public boolean isIncomeMode() {
		return incomeMode;
	}
	
	public void setIncomeMode(boolean incomeMode) {
		this.incomeMode = incomeMode;
	}
	
	public void setValue(double value) {
		this.value = value;
	}
	
	public double getValue() {
		return value;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
	
	public String getMemo() {
		return memo;
	}
	
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	
	public String getCategoryName() {
		return categoryName;
	}
	
	public void setDate(Calendar date) {
		this.date = date;
	}
	
	public Calendar getDate() {
		return date;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public double getRate() {
		return rate;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCredit(boolean isCredit) {
		this.isCredit = isCredit;
	}

	public boolean getCredit() {
		return isCredit;
	}

	public void setReminder(boolean reminder) {
		this.reminder = reminder;
	}

	public boolean getReminder() {
		return reminder;
	}

	public void setTransMode(int transMode) {
		this.transMode = transMode;
	}

	public int getTransMode() {
		return transMode;
	}

	public void setTransPairBook(String transPairBook) {
		this.transPairBook = transPairBook;
	}

	public String getTransPairBook() {
		return transPairBook;
	}

	public void setTransPairId(long pairId) {
		this.transPairId = pairId;
	}

	public long getTransPairId() {
		return transPairId;
	}
}
