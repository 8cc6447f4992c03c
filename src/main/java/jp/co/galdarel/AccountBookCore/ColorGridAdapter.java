/*
 * Adapter that turns an array of color strings into equal-height solid swatches for a grid. It
 * keeps each parsed color as both the item and the cell's tag, so a click handler can read the
 * chosen value.
 */
package jp.co.galdarel.AccountBookCore;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * 色見本を並べる GridView 用アダプタ。各項目の View のタグに色 (Integer) を入れる。
 */
public class ColorGridAdapter extends BaseAdapter {
    private static final int SWATCH_HEIGHT_DP = 40;

    private final Context mContext;
    private final int[] mColors;
    private final int mHeight;

    public ColorGridAdapter(Context context, String[] colors) {
        mContext = context;
        mColors = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            // Color.parseColor throws IllegalArgumentException on an unrecognised string, so one
            // bad entry makes the constructor fail.
            mColors[i] = Color.parseColor(colors[i]);
        }
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 40 dp to pixels, rounded to the nearest pixel: at density 1.33 this is 53.2,
        // plus 0.5 gives 53.7, and the cast gives 53.
        mHeight = (int) (SWATCH_HEIGHT_DP * density + 0.5f);
    }

    @Override
    public int getCount() {
        return mColors.length;
    }

    @Override
    public Object getItem(int position) {
        return Integer.valueOf(mColors[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = new View(mContext);
            view.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, mHeight));
        }
        // Color and tag are set on every call because a recycled view still carries the previous
        // cell's color.
        view.setBackgroundColor(mColors[position]);
        view.setTag(Integer.valueOf(mColors[position]));
        return view;
    }
}
