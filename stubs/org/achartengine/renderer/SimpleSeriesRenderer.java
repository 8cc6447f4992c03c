/*
 * Stand-in for AChartEngine: org.achartengine.renderer.SimpleSeriesRenderer, the look of one
 * series or slice. It only keeps the colour.
 */
package org.achartengine.renderer;

public class SimpleSeriesRenderer {
	private int mColor;

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}
}
