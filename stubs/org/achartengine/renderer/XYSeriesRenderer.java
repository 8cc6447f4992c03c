/*
 * Stand-in for AChartEngine: org.achartengine.renderer.XYSeriesRenderer, the look of one line
 * series. The setters only keep their values.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
	private PointStyle mPointStyle;
	private boolean mFillPoints;
	private float mLineWidth;
	private boolean mFillBelowLine;
	private int mFillBelowLineColor;

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}

	public void setFillPoints(boolean fill) {
		mFillPoints = fill;
	}

	public void setLineWidth(float width) {
		mLineWidth = width;
	}

	public void setFillBelowLine(boolean fill) {
		mFillBelowLine = fill;
	}

	public void setFillBelowLineColor(int color) {
		mFillBelowLineColor = color;
	}
}
