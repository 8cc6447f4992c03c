/*
 * Shows a book's tags as expandable groups with their categories as children, either to pick a
 * category (its name is returned to the caller) or, in edit mode, to create, rename, recolour,
 * reorder, delete and star tags and categories. setupData rebuilds the whole adapter from AccData
 * cursors and runs after every saved change, while mExpandedArray carries which groups were open
 * across rebuilds. Click and context-menu handlers first store the target in shared fields
 * (mValueEditMode, mCurTag, mCurCategory, mTargetView, mPrevGroupPos), then call removeDialog and
 * showDialog, so onCreateDialog builds a fresh dialog from those fields. Sync copies another
 * book's categories on a background thread that onPause and onDestroy wait for.
 */
package jp.co.galdarel.AccountBookCore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pririlix.bugreport.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.galdarel.AccountBookCore.AccRecords.BookRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.CategoryRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.TagRecord;

/**
 * Implements OnClickListener so the bottom buttons and the star icon in every row share one
 * onClick, which branches on the clicked view's id.
 */
public class CategorySelector2 extends ExpandableListActivity implements OnClickListener {
	/**
	 * Chooses what the dialogs' OK buttons do: UPDATE edits mCurTag or mCurCategory in place, NEW
	 * creates a record in the shown book.
	 */
	private enum ValueEditMode {
		UPDATE,
		NEW
	}
	/**
	 * State handed from the old activity instance to the new one across a configuration change;
	 * the row view in mTargetView is not carried, because it belongs to the old window.
	 */
	class Retainables {
		ValueEditMode valueEditMode;
		String prevTitle;
		int currentGroup;
	}

	/**
	 * Item ids for the context menu, matched in onContextItemSelected.
	 */
	private static final int CONTEXT_EDITCAT_ID=0;
	private static final int CONTEXT_EDITTAG_ID=1;
	private static final int CONTEXT_TAGORDER_ID=2;
	private static final int CONTEXT_TAGORDER_UP_ID=3;
	private static final int CONTEXT_TAGORDER_DOWN_ID=4;
	private static final int CONTEXT_CATORDER_UP_ID=5;
	private static final int CONTEXT_CATORDER_DOWN_ID=6;

	/**
	 * Ids for showDialog, removeDialog and onCreateDialog.
	 */
	private static final int DIALOG_EDITCAT=0;
	private static final int DIALOG_EDITTAG=1;
	private static final int DIALOG_TAGORDER=2;
	private static final int DIALOG_PROGRESS=3;

	private static final String tag="CategorySelector";
	private Context mContext;
	private AccData mAccData;
	private boolean mIncomeMode;
	private BookRecord mBook;
	private boolean mEditMode;
	private CategoryAdapter mAdapter;
	/**
	 * Row view that the last click or context menu came from; its tag holds the row's TagRecord or
	 * CategoryRecord, and the dialogs read the shown name from it.
	 */
	private View mTargetView;
	private ValueEditMode mValueEditMode;
	private String mPrevTitle;
	private TagRecord mCurTag;
	private CategoryRecord mCurCategory;
	private String mNewName;
	/**
	 * Colour last picked in the tag dialog's grid; the OK button splits it into channels when
	 * saving.
	 */
	private int selectedColor;
	/**
	 * Group position of the row last acted on; moveTag uses it as the source index and updates it
	 * to follow the moved tag.
	 */
	private int mPrevGroupPos;
	private Drawable favStar;
	private Drawable nonFavStar;
	private List<Map<String,Object>> mParentList;
	private SharedPreferences mPref;
	private CheckBox mFavOnly;
	/**
	 * Maps group position to expanded state, kept by onGroupExpand and onGroupCollapse and read
	 * when setupData rebuilds the list outside edit mode.
	 */
	private SparseBooleanArray mExpandedArray;
	/**
	 * Background sync thread, kept so lifecycle callbacks can wait for it.
	 */
	protected Thread mSyncThred;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Util.setOrientation(this);
		Log.d(tag,"IN onCreate");
		setContentView(R.layout.categoryselector);
		mContext = this;
		mAccData = AccData.getInstance(mContext);
		// A missing BookId extra gives 0; when getBook returns null for that id, the default book
		// is used instead.
		mIncomeMode = getIntent().getBooleanExtra("IncomeMode", false);
		mEditMode = getIntent().getBooleanExtra("EditMode", false);
		long bookId = getIntent().getLongExtra("BookId", 0);
		mBook = mAccData.getBook(bookId);
		if(mBook == null) {
			mBook = mAccData.getDefaultBook();
		}
		// The theme comes from the requested book, before a group book is swapped for a real book
		// below.
		Util.setTheme(this, new String(mBook.theme));
		if(mBook.isGroup) {
			// Group Book has no Categories/Tags. set the top book as a substitute.
			mBook = mAccData.getDefaultRealBook();
		}
		favStar = getResources().getDrawable(R.drawable.btn_star_big_on);
		nonFavStar = getResources().getDrawable(R.drawable.btn_star_big_off);
		Retainables data = null;
		// After rotation the edit state is restored, but mTargetView is cleared, so the dialogs
		// fall back to an empty name where they would read the row.
		data = (Retainables)getLastNonConfigurationInstance();
		if(data!=null){
			mValueEditMode = data.valueEditMode;
			mPrevTitle = data.prevTitle;
			mPrevGroupPos = data.currentGroup;
			mTargetView = null;
		}
		// Order matters: initView assigns mFavOnly and mExpandedArray is created before setupData
		// reads them, and mPref exists before setChecked can fire the checkbox listener.
		initView();
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mExpandedArray = new SparseBooleanArray();
		setupData();
		// The first setupData used the layout's checkbox state; if the stored preference differs,
		// setChecked fires the listener, which saves it and rebuilds with the filter.
		mFavOnly.setChecked((mPref.getBoolean("favOnly", false)));
		registerForContextMenu(getExpandableListView());
		Log.d(tag,"OUT onCreate");
	}

	
	@Override
	protected void onPause() {
		// Blocks until a running sync has finished writing, so it does not keep changing data
		// after the activity leaves the foreground.
		if(mSyncThred!=null && mSyncThred.isAlive()) {
			try {
				mSyncThred.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		super.onPause();
	}


	@Override
	public void onDestroy() {
		try{
			if(mSyncThred!=null && mSyncThred.isAlive()) {
				mSyncThred.join();
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}


	private void initView() {
		// Edit mode shows the hint text and hides the favourites checkbox with its caption and the
		// bottom buttons; select mode does the reverse.
		if(mEditMode){
			// Edit mode
			findViewById(R.id.EditHints).setVisibility(View.VISIBLE);
			findViewById(R.id.CBCaption).setVisibility(View.GONE);
			findViewById(R.id.CBFavorates).setVisibility(View.GONE);
			findViewById(R.id.BMButtons).setVisibility(View.GONE);
			findViewById(R.id.BSync).setVisibility(View.GONE);
		}
		else {
			// Select mode
			findViewById(R.id.EditHints).setVisibility(View.GONE);
			findViewById(R.id.CBCaption).setVisibility(View.VISIBLE);
			findViewById(R.id.CBFavorates).setVisibility(View.VISIBLE);
			findViewById(R.id.BMButtons).setVisibility(View.VISIBLE);
			findViewById(R.id.BSync).setVisibility(View.GONE);
		}
		final String title;
		// A book flagged commonTag is titled with the "Common" string; other books also get the
		// hint about common categories.
		if(mBook.commonTag) {
			title = getString(R.string.Common);
		}else {
			title = mBook.name;
			TextView hint = (TextView)findViewById(R.id.EditHints);
			hint.setText(getString(R.string.CategoryEditHints)+getString(R.string.CommonCategoryHints));
		}
		TextView titleView = (TextView)findViewById(R.id.WindowTitle);
		titleView.setText(String.format(getString(R.string.CategoriesOf), title));
		findViewById(R.id.BCancel).setOnClickListener(this);
		findViewById(R.id.BAdd).setOnClickListener(this);
		findViewById(R.id.BSync).setOnClickListener(this);
		mFavOnly=(CheckBox)findViewById(R.id.CBFavorates);
		// Saves the checkbox under "favOnly" and rebuilds at once so the favourites filter applies
		// without reopening.
		mFavOnly.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mPref.edit().putBoolean("favOnly", isChecked).commit();
				setupData();
			}
		});
	}
	/**
	 * The returned object comes back through getLastNonConfigurationInstance in onCreate.
	 */
	public Object onRetainNonConfigurationInstance(){
		Retainables data=new Retainables();
		data.valueEditMode=mValueEditMode;
		data.prevTitle=mPrevTitle;
		data.currentGroup=mPrevGroupPos;
		return data;
	}

	/**
	 * Rebuilds the lists from the database and keeps the first visible position, so the scroll
	 * place survives the rebuild.
	 */
	private void setupData(){
		int y=getExpandableListView().getFirstVisiblePosition();
		// The favourites filter applies only in select mode, so edit mode always lists every tag
		// and category.
		Cursor groupCursor = mAccData.getSortedTagCursor(mBook.bookId, mIncomeMode, (mEditMode)?(false):mFavOnly.isChecked());
		Log.d(tag,"Initialized Cursor. Size="+groupCursor.getCount());
		mParentList = new ArrayList<Map<String,Object>>();
		List<List<Map<String,Object>>> allChildList = new ArrayList<List<Map<String,Object>>>();
		while(groupCursor.moveToNext()){
			// create groups
			Map<String,Object> parentData = new HashMap<String,Object>();
			// Group maps use key "TAG" and child maps use "CATEGORY", the keys the adapter reads
			// back in getGroupView and getChildView.
			parentData.put("TAG", new TagRecord(groupCursor));
			mParentList.add(parentData);
			// create children
			List<Map<String,Object>> childList = new ArrayList<Map<String,Object>>();
			Cursor childrenCursor = mAccData.getCategoryCursorByTag(groupCursor.getInt(groupCursor.getColumnIndex("_id")),(mEditMode)?(false):mFavOnly.isChecked());
			while(childrenCursor.moveToNext()){
				Map<String,Object> childData = new HashMap<String,Object>();
				childData.put("CATEGORY", new CategoryRecord(childrenCursor));
				childList.add(childData);
			}
			allChildList.add(childList);
			// Each child cursor is closed once its rows are copied; the group cursor stays open
			// until the end because its count is used for expanding.
			childrenCursor.close();
		}
		mAdapter = new CategoryAdapter(this, mParentList, allChildList);
		setListAdapter(mAdapter);
		if(mEditMode) {
			// Edit mode opens every group; onGroupCollapse re-expands in edit mode, so groups stay
			// open there.
			for(int i = 0; i< groupCursor.getCount(); i++){
				getExpandableListView().expandGroup(i);
			}
		} else {
			if(mExpandedArray!=null && mExpandedArray.size()>0){
				for(int i = 0; i< groupCursor.getCount(); i++){
					// Expanding here calls onGroupExpand, which writes the same true flag back
					// into mExpandedArray.
					if(mExpandedArray.get(i)){
						getExpandableListView().expandGroup(i);
					}
				}
			}
		}
		getExpandableListView().setSelection(y);
		groupCursor.close();
	}
	/**
	 * Category rows get edit, up and down items, while tag rows also get the order dialog; the
	 * category up and down items reuse the tag-order labels.
	 */
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		ExpandableListView.ExpandableListContextMenuInfo info=(ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
		long pos=info.packedPosition;
		switch(ExpandableListView.getPackedPositionType(pos)){
		case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
			menu.add(0, CONTEXT_EDITCAT_ID, 0, getString(R.string.ContextMenuEdit));
			menu.add(0, CONTEXT_CATORDER_UP_ID, 0, getString(R.string.ContextMenuTagOrderUp));
			menu.add(0, CONTEXT_CATORDER_DOWN_ID, 0, getString(R.string.ContextMenuTagOrderDown));
			break;
		case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
			menu.add(0, CONTEXT_EDITTAG_ID, 0, getString(R.string.ContextMenuEdit));
			menu.add(0, CONTEXT_TAGORDER_ID, 0, getString(R.string.ContextMenuTagOrder));
			menu.add(0, CONTEXT_TAGORDER_UP_ID, 0, getString(R.string.ContextMenuTagOrderUp));
			menu.add(0, CONTEXT_TAGORDER_DOWN_ID, 0, getString(R.string.ContextMenuTagOrderDown));
			break;
		default:
			break;
		}
	}
	/**
	 * Each case stores its target in fields before acting, and removeDialog comes before
	 * showDialog because Android caches a dialog per id and would otherwise reuse one built for an
	 * earlier target.
	 */
	public boolean onContextItemSelected(MenuItem item){
		ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();
		mTargetView = info.targetView;
		int cpos;
		switch(item.getItemId()) {
		case CONTEXT_EDITCAT_ID:{
			removeDialog(DIALOG_EDITCAT);
			mValueEditMode = ValueEditMode.UPDATE;
			mPrevGroupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			Map<String,Object> data = mParentList.get(mPrevGroupPos);
			mCurTag = (TagRecord)data.get("TAG");
			// getChildView set this row view's tag to its CategoryRecord.
			mCurCategory =(CategoryRecord)mTargetView.getTag();
			showDialog(DIALOG_EDITCAT);
			return(true);
		}
		case CONTEXT_EDITTAG_ID:
			removeDialog(DIALOG_EDITTAG);
			mPrevGroupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			mValueEditMode = ValueEditMode.UPDATE;
			mCurTag = (TagRecord)mTargetView.getTag();
			mCurCategory =null;
			showDialog(DIALOG_EDITTAG);
			return(true);
		case CONTEXT_TAGORDER_ID:
			// The order dialog reads the tag name from mTargetView, set above from the menu info.
			removeDialog(DIALOG_TAGORDER);
			mValueEditMode = ValueEditMode.UPDATE;
			showDialog(DIALOG_TAGORDER);
			return(true);
		case CONTEXT_TAGORDER_DOWN_ID:
			mPrevGroupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			mCurTag = (TagRecord)mTargetView.getTag();
			moveTag(false);
			return(true);
		case CONTEXT_TAGORDER_UP_ID:
			mPrevGroupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			mCurTag = (TagRecord)mTargetView.getTag();
			moveTag(true);
			return(true);
		case CONTEXT_CATORDER_DOWN_ID:{
			mPrevGroupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			Map<String,Object> data = mParentList.get(mPrevGroupPos);
			mCurTag = (TagRecord)data.get("TAG");
			cpos=ExpandableListView.getPackedPositionChild(info.packedPosition);
			moveCategory(mCurTag, cpos, false);
			return(true);
		}
		case CONTEXT_CATORDER_UP_ID:{
			mPrevGroupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			Map<String,Object> data = mParentList.get(mPrevGroupPos);
			mCurTag = (TagRecord)data.get("TAG");
			cpos=ExpandableListView.getPackedPositionChild(info.packedPosition);
			moveCategory(mCurTag, cpos, true);
			return(true);
		}
		}
		// Ids not handled here go to the superclass.
		return(super.onContextItemSelected(item));
	}

	/**
	 * Rewrites the order of every category in the tag: the source and destination rows swap values
	 * and all others get their cursor position, so orders end up as 0 to count minus 1. Example
	 * with four categories, srcPos 2 moving up: destPos is 1, row 2 gets order 1, row 1 gets 2,
	 * rows 0 and 3 keep 0 and 3.
	 */
	private void moveCategory(TagRecord tag, int srcPos, boolean moveUp) {
		// As in setupData, the favourites filter is ignored in edit mode; positions are only
		// meaningful if both lists match.
		Cursor c = mAccData.getCategoryCursorByTag(tag.id,(mEditMode)?(false):mFavOnly.isChecked());
		// Moving up from the first row or down from the last row writes nothing and only closes
		// the cursor.
		if(!moveUp || srcPos>=1) {
			if(moveUp || srcPos<c.getCount()-1) {
				int destPos;
				if(moveUp) {
					destPos=srcPos-1;
				}else {
					destPos=srcPos+1;
				}
				while(c.moveToNext()){
					int pos = c.getPosition();
					CategoryRecord cat = new CategoryRecord(c);
					if(pos == srcPos) {
						cat.order = destPos;
					}
					else if(pos == destPos) {
						cat.order = srcPos;
					}else {
						cat.order = pos;
					}
					mAccData.updateCategory(cat);
				}
				setupData();
			}
		}
		c.close();
	}

	/**
	 * Swaps the stored order values of the selected tag and its neighbour in the adapter, rather
	 * than renumbering. Example: mPrevGroupPos 3 moving down gives targetPos 4, and with four
	 * groups (0 to 3) nothing changes.
	 */
	private void moveTag(boolean moveUp) {
		int targetPos;
		if(moveUp) {
			targetPos = mPrevGroupPos-1;
		}else {
			targetPos = mPrevGroupPos+1;
		}
		if(targetPos>=0 && targetPos< getExpandableListAdapter().getGroupCount()) {
			Map<String,Object> target = (Map<String,Object>)getExpandableListAdapter().getGroup(targetPos);
			TagRecord targetTag = (TagRecord)target.get("TAG");
			int tmp = targetTag.order;
			targetTag.order = mCurTag.order;
			mCurTag.order = tmp;
			mAccData.updateTag(targetTag);
			mAccData.updateTag(mCurTag);
			// Swap expanded state.
			boolean srcExpanded = mExpandedArray.get(mPrevGroupPos);
			// The expanded flags swap too, so after the rebuild the moved tag keeps its open or
			// closed state at its new position.
			mExpandedArray.put(mPrevGroupPos, mExpandedArray.get(targetPos));
			mExpandedArray.put(targetPos, srcExpanded);
			mPrevGroupPos = targetPos;
			setupData();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch(id){
		case DIALOG_EDITCAT:{
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.editdlg_category);
			String title,hint;
			// UPDATE prefills the name shown in the row, or an empty name when mTargetView is null
			// after rotation; Delete appears only when updating.
			if(mValueEditMode==ValueEditMode.UPDATE){
				title = getString(R.string.RenameTitle);
				hint = getString(R.string.RenameHint);
				if(mTargetView!=null){
					mPrevTitle=((TextView)mTargetView.findViewById(R.id.CategoryItemName)).getText().toString();
				} else {
					mPrevTitle="";
				}
				dialog.findViewById(R.id.Delete).setVisibility(View.VISIBLE);
			}else{
				title = getString(R.string.NewTagTitle);
				hint = getString(R.string.NewTagHint);
				mPrevTitle="";
				dialog.findViewById(R.id.Delete).setVisibility(View.GONE);
			}
			dialog.setTitle(title);
			final EditText catName = (EditText)dialog.findViewById(R.id.catName);
			catName.setText(mPrevTitle);
			catName.setHint(hint);
			final Spinner tagSpinner = (Spinner)dialog.findViewById(R.id.tagSpinner);
			ArrayAdapter<TagRecord> adapter = new ArrayAdapter<TagRecord>(
					mContext.getApplicationContext(),R.layout.tagspin_itemview);
			// The tag choices come from the shown book, and the current tag is
			// preselected by name; position 0 is used when nothing matches.
			Cursor c = mAccData.getSortedTagCursor(mBook.bookId, mIncomeMode,false);
			// Stays 0 if no tag name matches, so the spinner then starts on the first tag.
			int selectedPos = 0;
			while(c.moveToNext()){
				TagRecord record = new TagRecord(c);
				adapter.add(record);
				if(mCurTag != null && record.name.equals(mCurTag.name)) {
					selectedPos = c.getPosition();
				}
			}
			c.close();
			tagSpinner.setAdapter(adapter);
			tagSpinner.setSelection(selectedPos);
			Button okcat = (Button)dialog.findViewById(R.id.OK);
			okcat.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					mNewName=catName.getText().toString();
					// Trims leading and trailing ASCII spaces and full-width spaces before the
					// empty-name check.
					mNewName=mNewName.replaceAll("^[ 　]+","");
					mNewName=mNewName.replaceAll("[ 　]+$","");
					if(mNewName.equals("")){
						errorMsg(getString(R.string.InvalidNameError));
					} else {
						CategoryRecord record;
						TagRecord tag ;
						tag = (TagRecord)tagSpinner.getSelectedItem();
						if(mValueEditMode == ValueEditMode.NEW){
							// A new name must not already exist among the book's categories of the
							// same income or expense kind; on a clash the dialog stays open.
							if(mAccData.getCategoryByName(mBook.bookId, mNewName, mIncomeMode)!=null){
								errorMsg(getString(R.string.CategoryAlreadyExist));
								return;
							}
							// With no tag selected in the spinner nothing is created, though the
							// list is still rebuilt and the dialog closed.
							if(tag!=null){
								record = new CategoryRecord();
								record.name = mNewName;
								record.bookId = mBook.bookId;
								record.isIncome = mIncomeMode;
								record.tagId = tag.id;
								if(!mAccData.createNewCategory(record)){
									errorMsg(getString(R.string.TagUpdateError));
									return ;
								}
							}
						} else if(mValueEditMode == ValueEditMode.UPDATE){
							// Without a current category the handler returns and leaves the dialog
							// open.
							if(mCurCategory==null)return;
							tag = (TagRecord)tagSpinner.getSelectedItem();
							// The duplicate check runs only when the name changed, so moving a
							// category to another tag under the same name is allowed.
							if(!mNewName.equals(mCurCategory.name)){
								if(mAccData.getCategoryByName(mBook.bookId, mNewName, mIncomeMode)!=null){
									errorMsg(getString(R.string.CategoryAlreadyExist));
									return;
								}
							}
							record = mCurCategory;
							record.name = mNewName;
							record.tagId = tag.id;
							if(!mAccData.updateCategory(record)){
								errorMsg(getString(R.string.TagUpdateError));
								return ;
							}
						}
						setupData();
						dialog.dismiss();
					}
				}
			});
			Button deletecat = (Button)dialog.findViewById(R.id.Delete);
			deletecat.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// A refused delete shows a warning; in both cases the list is rebuilt and the
					// dialog closed.
					if(!mAccData.deleteCategory(mCurCategory)){
						Toast.makeText(mContext, getString(R.string.DeleteTagWarnning), Toast.LENGTH_LONG).show();
					}
					setupData();
					dialog.dismiss();
				}
			});
			Button cancelcat = (Button)dialog.findViewById(R.id.Cancel);
			cancelcat.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			break;
		}
		case DIALOG_EDITTAG:{
			// Gray is the colour used when nothing is picked from the grid; it is replaced by the
			// tag's stored colour if that tag is found, and by the preview's blue for a new tag.
			selectedColor=Color.GRAY;
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.editdlg_tag);
			GridView grid=(GridView)dialog.findViewById(R.id.colorGrid);
			grid.setNumColumns(6);
			grid.setAdapter(new ColorGridAdapter(this,getResources().getStringArray(R.array.WebSafeColor)));
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
					// The clicked cell's tag is read as the colour int, which then repaints the
					// name field as a preview.
					selectedColor = (Integer)v.getTag();
					EditText tagName = (EditText)dialog.findViewById(R.id.tagName);
					tagName.setBackgroundColor(selectedColor);
					// Text colour follows the green byte (bits 8 to 15): above 128 gives black,
					// otherwise white.
					tagName.setTextColor(((selectedColor&0xff00)>>8)>128?Color.BLACK:Color.WHITE);
				}
			});
			String title, hint;
			int prevColor;
			// Without mTargetView, as after rotation, the dialog is laid out as for a new tag,
			// while OK still follows mValueEditMode.
			if(mValueEditMode == ValueEditMode.UPDATE && mTargetView !=null){
				title = getString(R.string.RenameTitle);
				hint = getString(R.string.RenameHint);
				mPrevTitle = ((TextView)mTargetView.findViewById(R.id.CategoryGroupName)).getText().toString();
				// The stored colour is found by the row's displayed name; if no tag matches, the
				// preview and selectedColor stay gray.
				TagRecord record = mAccData.getTagByName(mBook, mPrevTitle);
				if(record!=null)selectedColor = prevColor = record.color;
				else prevColor = Color.GRAY;
				dialog.findViewById(R.id.Delete).setVisibility(View.VISIBLE);
			} else {
				title = getString(R.string.NewTagTitle);
				hint = getString(R.string.NewTagHint);
				mPrevTitle="";
				selectedColor = prevColor = Color.parseColor("#4040ff");
				dialog.findViewById(R.id.Delete).setVisibility(View.GONE);
			}
			dialog.setTitle(title);
			final EditText tagName = (EditText)dialog.findViewById(R.id.tagName);
			tagName.setText(mPrevTitle);
			tagName.setHint(hint);
			tagName.setBackgroundColor(prevColor);
			// Example: the new-tag blue #4040ff has green 0x40 (64), so its text is white;
			// Color.GRAY has green 0x88 (136), so its text is black.
			int grn = (prevColor & 0xff00)>>8 ;
			tagName.setTextColor(grn>128?Color.BLACK:Color.WHITE);
			Button oktag = (Button)dialog.findViewById(R.id.OK);
			oktag.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					boolean res;
					mNewName=tagName.getText().toString();
					mNewName=mNewName.replaceAll("^[ 　]+","");
					mNewName=mNewName.replaceAll("[ 　]+$","");
					if(mNewName.equals("")){
						errorMsg(getString(R.string.InvalidNameError));
					} else {
						if(mValueEditMode == ValueEditMode.NEW){
							// The channels are recombined with Color.rgb in createNewTag and
							// updateTag, so the saved colour is always opaque.
							res = createNewTag(mNewName,Color.red(selectedColor),Color.green(selectedColor),Color.blue(selectedColor));
						}
						else {
							res = updateTag(mNewName,Color.red(selectedColor),Color.green(selectedColor),Color.blue(selectedColor));
						}
						// Only a successful save closes the dialog; on a duplicate or failed write
						// it stays open with the name for correcting.
						if(res){
							setupData();
							dialog.dismiss();
						}
					}
				}
			});
			Button deletetag = (Button)dialog.findViewById(R.id.Delete);
			deletetag.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Delete is hidden for a new tag, so the NEW branch only cancels.
					if(mValueEditMode == ValueEditMode.NEW){
						dialog.cancel();
					} else {
						if(!mAccData.deleteTag(mCurTag)){
							Toast.makeText(mContext, getString(R.string.DeleteTagWarnning), Toast.LENGTH_LONG).show();
						}
						dialog.dismiss();
						setupData();
					}
				}
			});
			break;
		}
		case DIALOG_TAGORDER:{
			// Scans every tag of the book, both kinds, counting expense tags (isIncomeTag 0) and
			// income tags, and takes the stored tagOrder and kind of the tag whose name matches
			// the row.
			String curTagName;
			if(mTargetView!=null) {
				curTagName = ((TextView)mTargetView.findViewById(R.id.CategoryGroupName)).getText().toString();
			}else {
				curTagName="";
			}
			String[] choices;
			Cursor c = mAccData.getSortedTagCursor(mBook.bookId);
			int currentOrder=0;
			int iTagCount=0;
			int sTagCount=0;
			int curIsIncome=0;
			while(c.moveToNext()) {
				String name = c.getString(c.getColumnIndex("tagname"));
				int isIncome = c.getInt(c.getColumnIndex("isIncomeTag"));
				if(name.equals(curTagName)) {
					currentOrder = c.getInt(c.getColumnIndex("tagOrder"));
					curIsIncome = isIncome;
				}
				if(isIncome==0) {
					sTagCount++;
				}
				else {
					iTagCount++;
				}
			}
			c.close();
			int count;
			if(curIsIncome==0) {
				count = sTagCount;
			}else {
				count = iTagCount;
			}
			// Choices are "1" up to the count of the current tag's kind, and currentOrder is the
			// checked index, so tagOrder is treated as zero-based. Example: three expense and two
			// income tags with the current expense tag at order 1 give "1","2","3" with "2"
			// checked.
			choices = new String[count];
			for(int i=0; i<count; i++) {
				choices[i] = ""+(i+1);
			}
			final String s = curTagName;
			final boolean bIsIncome = (curIsIncome!=0)?true:false;
			dialog = new AlertDialog.Builder(mContext)
			.setTitle(R.string.ContextMenuTagOrder)
			.setSingleChoiceItems(choices, currentOrder
					, new DialogInterface.OnClickListener() {
						// Nothing happens on a pick; the checked position is read only when OK is
						// pressed.
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AlertDialog ad = (AlertDialog)dialog;
							int pos = ad.getListView().getCheckedItemPosition();
							TagRecord record = mAccData.getTagByName(mBook, s);
							// The zero-based checked position is passed as the new order, together
							// with the tag's kind.
							mAccData.setTagOrder(record, pos, bIsIncome);
							setupData();
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
			break;
		}
		case DIALOG_PROGRESS:{
			// Indeterminate and not cancelable, so it stays up until the sync thread's posted
			// runnable dismisses it.
			ProgressDialog dlg = new ProgressDialog(mContext);
			dialog = dlg;
			dlg.setTitle(R.string.syncProgress);
			dlg.setMessage(getString(R.string.syncProgressMsg));
			dlg.setIndeterminate(true);
			dlg.setCancelable(false);
			break;
		}
		default:
			dialog = null;
			break;
		}
		return(dialog);
	}

	/**
	 * The superclass gets layouts and keys, but both row views are bound by hand here, and each
	 * row view's tag is set to its record so click and menu handlers can get the record from the
	 * view.
	 */
	class CategoryAdapter extends SimpleExpandableListAdapter{
		List<Map<String,Object>> mGroupData;
		List<List<Map<String,Object>>> mChildData;
		CategoryAdapter(Context context,
				List<Map<String, Object>> groupData,
				List<List<Map<String, Object>>> childData) {
			super(context, groupData,
					R.layout.categorygroupitemview,
					new String[]{"TAG"},
					new int[]{R.id.CategoryGroupName},
					childData, R.layout.categoryitemview,
					new String[]{"CATEGORY"},
					new int[]{R.id.CategoryItemName});
			mGroupData = groupData;
			mChildData = childData;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder vh;
			if(convertView==null){
				// A new holder is made on every bind, reused view or not, so its lookups run each
				// time.
				convertView = getLayoutInflater().inflate(R.layout.categorygroupitemview, null);
				vh = new GroupViewHolder(convertView);
			}
			else {
				vh = new GroupViewHolder(convertView);
			}
			TagRecord tag = (TagRecord)mGroupData.get(groupPosition).get("TAG");
			// Handlers read this tag back: the context menu, onGroupCollapse and the tag dialog.
			convertView.setTag(tag);
			vh.nameView.setText(tag.name);
			// The stops go from the tag colour at the bottom to transparent, so the colour fades
			// out over the lowest quarter of the row.
			GradientDrawable back = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{tag.color,Color.TRANSPARENT,Color.TRANSPARENT,Color.TRANSPARENT,Color.TRANSPARENT});
			vh.layout.setBackgroundDrawable(back);
			// The star carries the same record, and onClick tells tag stars from category stars by
			// the star's view id.
			vh.fav.setTag(tag);
			vh.fav.setOnClickListener(CategorySelector2.this);
			if(tag.isFavorite) {
				vh.fav.setImageDrawable(favStar);
			}else {
				vh.fav.setImageDrawable(nonFavStar);
			}
			return (convertView);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder vh;
			if(convertView==null){
				convertView = getLayoutInflater().inflate(R.layout.categoryitemview, null);
				vh = new ChildViewHolder(convertView);
			}
			else {
				vh=new ChildViewHolder(convertView);
			}
			CategoryRecord category = (CategoryRecord)mChildData.get(groupPosition).get(childPosition).get("CATEGORY");
			convertView.setTag(category);
			vh.nameView.setText(category.name);
			vh.fav.setTag(category);
			vh.fav.setOnClickListener(CategorySelector2.this);
			if(category.isFavorite) {
				vh.fav.setImageDrawable(favStar);
			}else {
				vh.fav.setImageDrawable(nonFavStar);
			}
			return (convertView);
		}

		private class ChildViewHolder {
			TextView nameView;
			ImageView fav;
			ChildViewHolder(View convertView){
				nameView=(TextView)convertView.findViewById(R.id.CategoryItemName);
				fav=(ImageView)convertView.findViewById(R.id.ImageFavorateCat);
			}
		}
		private class GroupViewHolder {
			TextView nameView;
			ImageView fav;
			View layout;
			GroupViewHolder(View convertView){
				nameView=(TextView)convertView.findViewById(R.id.CategoryGroupName);
				fav=(ImageView)convertView.findViewById(R.id.ImageFavorateGrp);
				layout=convertView.findViewById(R.id.CategoryItemLayout);
			}
		}
	}

	private void errorMsg(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Tag names must be unique within the shown book; a duplicate only shows an error and
	 * returns false so the dialog stays open.
	 */
	protected boolean createNewTag(String name, int red, int green, int blue) {
		boolean created=false;
		if(mAccData.getTagByName(mBook  , name) !=null) {
			errorMsg(getString(R.string.TagAlreadyExist));
		}
		else {
			TagRecord record = new TagRecord();
			record.bookId = mBook.bookId;
			record.color = Color.rgb(red, green, blue);
			record.isFiltered = false;
			record.isIncome = mIncomeMode;
			record.name = name;
			if(!mAccData.createNewTag(record)){
				errorMsg(getString(R.string.TagUpdateError));
			}
			else{
				created = true;
			}
		}
		return created;
	}

	/**
	 * Returns false with no current tag or when the new name already belongs to another tag;
	 * otherwise it changes mCurTag in place and reports whether the write succeeded.
	 */
	private boolean updateTag(String name, int red, int green, int blue) {
		boolean updated = false;
		if(mCurTag !=null){
			if(!name.equals(mCurTag.name)){
				if(mAccData.getTagByName(mBook, name)!=null){
					errorMsg(getString(R.string.TagAlreadyExist));
					return(updated);
				}
			}
			TagRecord record = mCurTag;
			record.color = Color.rgb(red, green, blue);
			record.name = name;
			if(!mAccData.updateTag(record)){
				errorMsg(getString(R.string.TagUpdateError));
			}
			else{
				updated = true;
			}
		}
		return updated;
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		super.onGroupCollapse(groupPosition);
		// The flag is cleared first; in edit mode the re-expansion sets it back through
		// onGroupExpand.
		mExpandedArray.put(groupPosition, false);
		mPrevGroupPos = groupPosition;
		if(mEditMode) {
			removeDialog(DIALOG_EDITTAG);
			// A fresh group view is built from the adapter, with a null convertView, so its tag
			// and name text belong to the collapsed group.
			mTargetView = getExpandableListAdapter().getGroupView(groupPosition, true, null, getExpandableListView());
			mCurTag = (TagRecord)mTargetView.getTag();
			getExpandableListView().expandGroup(groupPosition);
			mValueEditMode = ValueEditMode.UPDATE;
			showDialog(DIALOG_EDITTAG);
		}
	}


	@Override
	public void onGroupExpand(int groupPosition) {
		mExpandedArray.put(groupPosition, true);
		super.onGroupExpand(groupPosition);
	}



	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Select mode returns the row's displayed name under "CategoryName" and finishes; edit
		// mode opens the category dialog instead.
		mPrevGroupPos=groupPosition;
		if(mEditMode){
			removeDialog(DIALOG_EDITCAT);
			mTargetView = v;
			mValueEditMode = ValueEditMode.UPDATE;
			Map<String,Object> data = mParentList.get(groupPosition);
			mCurTag = (TagRecord)data.get("TAG");
			mCurCategory = (CategoryRecord)v.getTag();
			showDialog(DIALOG_EDITCAT);
			return(false);
		} else {
			Intent intent=new Intent();
			intent.putExtra("CategoryName", ((TextView)v.findViewById(R.id.CategoryItemName)).getText().toString());
			setResult(Activity.RESULT_OK,intent);
			finish();
			return(true);
		}
	}
	
	private void selectNewTag() {
		// Index 0 starts a new tag and index 1 a new category; -1 leaves nothing preselected.
		String[] choice= {getString(R.string.NewTag),getString(R.string.newCategory)};
		AlertDialog.Builder dlg = new AlertDialog.Builder(this)
		.setSingleChoiceItems(choice, -1, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				if(which==0) {
					removeDialog(DIALOG_EDITTAG);
					mValueEditMode = ValueEditMode.NEW;
					showDialog(DIALOG_EDITTAG);
				} 
				else {
					removeDialog(DIALOG_EDITCAT);
					mValueEditMode = ValueEditMode.NEW;
					showDialog(DIALOG_EDITCAT);
				}
				dialog.dismiss();
			}

		});
		dlg.show();
	}

	/**
	 * Lists every other book, or every book including this one when the current book is the common
	 * one, and adds a "Common" entry for non-common books. Example: three other books give indices
	 * 0 to 2, and index 3 means Common, passed on as a null book.
	 */
	private void sync(){
		final ArrayList<BookRecord> bookList = new ArrayList<BookRecord>();
		ArrayList<String> nameList = new ArrayList<String>();
		Cursor c = mAccData.getBookCursor();
		while(c.moveToNext()){
			BookRecord b = new BookRecord(c);
			if(b.bookId==mBook.bookId && !mBook.commonTag){ // except itself
				continue;
			}
			bookList.add(b);
			nameList.add(b.name);
		}
		c.close();
		if(!mBook.commonTag){
			nameList.add(getString(R.string.Common));
		}
		String[] nameArray=nameList.toArray(new String[1]);
		// Created on the main thread, so posts from the sync thread run there.
		final Handler handler = new Handler(); 
		new AlertDialog.Builder(mContext)
		.setTitle(R.string.syncTitle)
		.setSingleChoiceItems(nameArray, -1,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				removeDialog(DIALOG_PROGRESS);
				showDialog(DIALOG_PROGRESS);
				dialog.dismiss();
				// For each category of the chosen source, a tag of the same name is found or
				// created in this book (an existing one takes the source colour), then the
				// category is found or created by name and kind and linked to that tag.
				mSyncThred = new Thread(new Runnable() {
					public void run() {
						BookRecord book;
						if(which==bookList.size()){
							book=null;
						} else {
							book = bookList.get(which);
						}
						Cursor c = mAccData.getBookCategoryCursor(book);
						while(c.moveToNext()){
							CategoryRecord cat = new CategoryRecord(c);
							TagRecord tag = mAccData.getTag(cat.tagId);
							TagRecord destTag = mAccData.getTagByName(mBook, tag.name);
							if(destTag==null){
								tag.bookId=mBook.bookId;
								// The source record is reused with its bookId changed, then looked
								// up again by name to get the created tag's id.
								mAccData.createNewTag(tag);
								destTag =mAccData.getTagByName(mBook, tag.name);
							}else{
								destTag.color = tag.color;
								mAccData.updateTag(destTag);
							}
							CategoryRecord destCat = mAccData.getCategoryByName(mBook.bookId, cat.name, cat.isIncome);
							if(destCat==null){
								cat.bookId=mBook.bookId;
								cat.tagId=destTag.id;
								mAccData.createNewCategory(cat);
							} else {
								destCat.tagId=destTag.id;
								destCat.isIncome=cat.isIncome;
								mAccData.updateCategory(destCat);
							}
						}
						c.close();
						// The list rebuild and the dialog dismissal touch views, so they are
						// posted back to the main thread after the copy ends.
						handler.post(new Runnable(){
							public void run() {
								setupData();
								dismissDialog(DIALOG_PROGRESS);
							}
						});
					};
				});
				mSyncThred.start();
			}
		})
		.show();
	}
	
	/**
	 * Star clicks flip the favourite flag, save the record and swap the icon in place without
	 * rebuilding the list.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if(id==R.id.BCancel){
			this.finish();
		} else if(id==R.id.BAdd){
			selectNewTag();
		} else if(id==R.id.BSync){
			sync();
		} else if(id==R.id.ImageFavorateCat) {
			CategoryRecord cat = (CategoryRecord)v.getTag();
			cat.isFavorite = (cat.isFavorite)?false:true;
			mAccData.updateCategory(cat);
			((ImageView)v).setImageDrawable((cat.isFavorite)?favStar:nonFavStar);
		} else if(id==R.id.ImageFavorateGrp) {
			TagRecord tag = (TagRecord)v.getTag();
			tag.isFavorite = (tag.isFavorite)?false:true;
			mAccData.updateTag(tag);
			((ImageView)v).setImageDrawable((tag.isFavorite)?favStar:nonFavStar);
		}
	}
}
