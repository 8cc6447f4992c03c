/*
 * Builds list rows from R.layout.actionitem that show the label at each position and, when an icon
 * array was given, the icon at the same index; recycled rows are reused rather than inflated
 * again.
 */
package jp.co.galdarel.AccountBookCore;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class OverflowAdapter extends ArrayAdapter<String>{
    String[] mChoices;
    Drawable[] mIcons;
    Activity mActivity;
	public OverflowAdapter(Activity activity, String[] choices, Drawable[] icons) {
		super(activity,R.layout.actionitem, choices);
        mActivity = activity;
        mChoices = choices;
        mIcons = icons;

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.actionitem, null);
        }
        TextView text = (TextView) convertView.findViewById(R.id.text1);
        text.setText(mChoices[position]);

        final View iconLayout = convertView.findViewById(R.id.iconLayout);
        final ImageView img = (ImageView) convertView.findViewById(R.id.image1);
        // The image is hidden first so a recycled row never keeps an earlier icon. If position is
        // past the end of mIcons, the thrown exception is ignored, which leaves the image hidden
        // while the icon area stays visible.
        img.setVisibility(View.GONE);
        if (mIcons != null) {
        	iconLayout.setVisibility(View.VISIBLE);
	        try {
	            img.setImageDrawable(mIcons[position]);
	            img.setVisibility(View.VISIBLE);
	    	} catch(Exception e) {
	    	}
        } else iconLayout.setVisibility(View.GONE);
        return convertView;
    }
}
