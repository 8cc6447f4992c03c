/*
 * Stand-in for AChartEngine: org.achartengine.chart.PointStyle, the point marker of a line
 * series. Only the style ChartFragment uses.
 */
package org.achartengine.chart;

public enum PointStyle {
	POINT
}
