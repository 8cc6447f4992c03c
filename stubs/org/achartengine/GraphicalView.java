/*
 * Stand-in for AChartEngine: org.achartengine.GraphicalView, the view a chart is drawn in. This
 * one draws nothing; it holds the dataset and renderer the chart was made from (the live
 * objects, so series added later show up), for tests to read.
 */
package org.achartengine;

import android.content.Context;
import android.view.View;

import org.achartengine.renderer.DefaultRenderer;

public class GraphicalView extends View {
	private final Object mDataset;
	private final DefaultRenderer mRenderer;

	GraphicalView(Context context, Object dataset, DefaultRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
	}

	/** An XYMultipleSeriesDataset for a time chart, a MultipleCategorySeries for a doughnut. */
	public Object getDataset() {
		return mDataset;
	}

	public DefaultRenderer getRenderer() {
		return mRenderer;
	}

	public void repaint() {
		postInvalidate();
	}
}
