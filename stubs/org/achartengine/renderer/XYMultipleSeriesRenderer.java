/*
 * Stand-in for AChartEngine: org.achartengine.renderer.XYMultipleSeriesRenderer, the settings of
 * a line chart. The setters only keep their values; the Y-axis ones take a scale index, and only
 * the last value set is kept, whatever the scale.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

/**
 * Fields that are never set keep 0, false or null here; AChartEngine instead leaves the axis
 * limits unset, so the range fits the data, and starts with nonzero defaults such as five labels
 * per axis.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {
	private int mMarginsColor;
	private String mChartTitle;
	private String mXTitle;
	private String mYTitle;
	private int mXLabels;
	private int mYLabels;
	private float mLabelsTextSize;
	private float mLegendTextSize;
	private int mAxesColor;
	private int mXLabelsColor;
	private int mYLabelsColor;
	private boolean mShowGrid;
	private boolean mPanXEnabled;
	private boolean mPanYEnabled;
	private Paint.Align mYLabelsAlign;
	private int[] mMargins;
	private double mXAxisMin;
	private double mXAxisMax;
	private double mYAxisMin;
	private double mYAxisMax;

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public void setChartTitle(String title) {
		mChartTitle = title;
	}

	public void setXTitle(String title) {
		mXTitle = title;
	}

	public void setYTitle(String title) {
		mYTitle = title;
	}

	public void setXLabels(int count) {
		mXLabels = count;
	}

	public void setYLabels(int count) {
		mYLabels = count;
	}

	public void setLabelsTextSize(float size) {
		mLabelsTextSize = size;
	}

	public void setLegendTextSize(float size) {
		mLegendTextSize = size;
	}

	public void setAxesColor(int color) {
		mAxesColor = color;
	}

	public void setXLabelsColor(int color) {
		mXLabelsColor = color;
	}

	public void setYLabelsColor(int scale, int color) {
		mYLabelsColor = color;
	}

	public void setShowGrid(boolean show) {
		mShowGrid = show;
	}

	public void setPanEnabled(boolean enabledX, boolean enabledY) {
		mPanXEnabled = enabledX;
		mPanYEnabled = enabledY;
	}

	public void setYLabelsAlign(Paint.Align align, int scale) {
		mYLabelsAlign = align;
	}

	/** Top, left, bottom, right. */
	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public void setXAxisMin(double min) {
		mXAxisMin = min;
	}

	public void setXAxisMax(double max) {
		mXAxisMax = max;
	}

	public void setYAxisMin(double min) {
		mYAxisMin = min;
	}

	public void setYAxisMax(double max) {
		mYAxisMax = max;
	}
}
