/*
 * Base chart over an `XYPlot` that sets the shared look: a grey background, range gridlines, a
 * range axis with fonts, and a hidden legend. The chart variants shown extend it, add their own
 * domain axis, dataset and renderer, and override `setData` and `languageChanged`.
 * `languageChanged` here labels only the range axis, so overrides call it first.
 */
package com.dorteren.pulsardbs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.text.NumberFormat;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.AbstractXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleInsets;

public class SerieChartX extends JFreeChart {

	public SerieChartX() {
		super(new XYPlot());
		
		setPadding(new RectangleInsets(8.0, 0.0, 0.0, 0.0));

		// Устанавливаем правильные цвета и стиль сетки
	    XYPlot plot = (XYPlot)getPlot();
		plot.setBackgroundPaint(Color.LIGHT_GRAY);	    
		plot.setRangeGridlinesVisible(true);
	    plot.setRangeGridlineStroke(new BasicStroke(1.0f));
	    plot.setRangeGridlinePaint(Color.GRAY);
	    
		Font axis_label_font = new Font("Arial Cyr", Font.PLAIN, 13);
		Font tick_label_font = new Font("Arial Cyr", Font.PLAIN, 11);
	   
	    NumberAxis h_axis = new NumberAxis();
	    // Auto range always stretches to include 0, so all-positive h values still start the axis
	    // at zero.
	    h_axis.setAutoRangeIncludesZero(true);
	    h_axis.setAxisLineVisible(true);
	    h_axis.setLabelFont(axis_label_font);
	    h_axis.setTickLabelFont(tick_label_font);
	    plot.setRangeAxis(h_axis);

		getLegend().setVisible(false);
	}
	
	/**
	 * Does nothing, so this chart alone never shows data.
	 */
	public void setData(Data.XItem item) {
	}
	
	public void languageChanged() {
		XYPlot plot = this.getXYPlot();
		plot.getRangeAxis().setLabel(Global.getResourceText(1202));
	}
	
	public static class LabelGenerator extends AbstractXYItemLabelGenerator implements XYItemLabelGenerator {
		private NumberFormat numberFormat = NumberFormat.getInstance();

		public LabelGenerator() {
		}

		/**
		 * Labels each point with its X value rather than its Y value, formatted in the default
		 * locale with exactly two decimals and a leading space, e.g. 3.14159 gives " 3.14".
		 */
		public String generateLabel(XYDataset dataset, int series, int item) {
			double value = dataset.getXValue(series, item);
			numberFormat.setMinimumFractionDigits(2);
			numberFormat.setMaximumFractionDigits(2);
			StringBuffer sb = new StringBuffer();
			sb.append(' ');
			sb.append(numberFormat.format(value));
			return sb.toString();
		}
	}
}
