/*
 * Stand-in for AChartEngine: org.achartengine.renderer.DefaultRenderer, the settings of a whole
 * chart and its series renderers in the order added. The setters only keep their values.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Flags start false and the background colour 0 here, while AChartEngine starts with labels,
 * legend, pan and zoom on and a black background.
 */
public class DefaultRenderer {
	private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
	private boolean mShowLabels;
	private boolean mShowLegend;
	private boolean mApplyBackgroundColor;
	private int mBackgroundColor;
	private boolean mPanEnabled;
	private boolean mZoomEnabled;
	private boolean mInScroll;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public void setShowLabels(boolean show) {
		mShowLabels = show;
	}

	public void setShowLegend(boolean show) {
		mShowLegend = show;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public void setPanEnabled(boolean enabled) {
		mPanEnabled = enabled;
	}

	public void setZoomEnabled(boolean enabled) {
		mZoomEnabled = enabled;
	}

	public void setInScroll(boolean inScroll) {
		mInScroll = inScroll;
	}
}
