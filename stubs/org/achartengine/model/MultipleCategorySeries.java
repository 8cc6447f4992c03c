/*
 * Stand-in for AChartEngine: org.achartengine.model.MultipleCategorySeries, the rings of a
 * doughnut chart. Each add is one ring: a title per slice and the slice values, kept as given.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class MultipleCategorySeries {
	private final String mTitle;
	private final List<String[]> mTitles = new ArrayList<String[]>();
	private final List<double[]> mValues = new ArrayList<double[]>();

	public MultipleCategorySeries(String title) {
		mTitle = title;
	}

	public void add(String[] titles, double[] values) {
		mTitles.add(titles);
		mValues.add(values);
	}

	public String getTitle() {
		return mTitle;
	}

	public int getCategoryCount() {
		return mValues.size();
	}

	public String[] getTitles(int category) {
		return mTitles.get(category);
	}

	public double[] getValues(int category) {
		return mValues.get(category);
	}
}
