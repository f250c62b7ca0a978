package com.dorteren.pulsardbs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DefaultXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.ui.RectangleInsets;

/**
 * Plots v on the domain (x) axis against h1 on the range (y) axis inherited from SerieChartX.
 */
public class SerieChartV extends SerieChartX {
	public SerieChartV() {
		setPadding(new RectangleInsets(8.0, 0.0, 0.0, 0.0));
		// Устанавливаем правильные цвета и стиль сетки
	    XYPlot plot = (XYPlot)getPlot();
		plot.setBackgroundPaint(Color.LIGHT_GRAY);	    
		plot.setRangeGridlinesVisible(true);
	    plot.setRangeGridlineStroke(new BasicStroke(1.0f));
	    plot.setRangeGridlinePaint(Color.GRAY);

	    // Создаём серию данных
	    DefaultXYDataset v_dataset = new DefaultXYDataset();
		plot.setDataset(v_dataset);
		// Создаём Renderer для серии
		XYItemRenderer v_renderer = new DefaultXYItemRenderer();
		plot.setRenderer(v_renderer);
		
	    // Устанавливаем оси
		Font axis_label_font = new Font("Arial Cyr", Font.PLAIN, 13);
		Font tick_label_font = new Font("Arial Cyr", Font.PLAIN, 11);
	    // ось X
	    NumberAxis v_axis = new NumberAxis();
	    v_axis.setLabelFont(axis_label_font);
	    v_axis.setTickLabelFont(tick_label_font);
	    plot.setDomainAxis(v_axis);
	}
	
	/**
	 * Each call builds (x = v, y = h1) pairs sorted by ascending h1, so the line is drawn in h1
	 * order. The exchange sort is O(n²).
	 */
	public void setData(Data.XItem item) {
		// Получаем количество точек
		int points_count = 0;
		if (item != null) {
			points_count = item.xiList.getCount();
		}
		
		// Строим datasets и сортируем
		double[][] v_data = new double[2][points_count]; /* СЕРИИ - МАССИВЫ ПАР!!!*/
		
		// Находим минимум и максимум
		double maxV = 0.0;
		double minV = 0.0;

		for (int i = 0; i < points_count; i++) {
			double currV = (double)item.xiList.getItem(i).v;
			// The first point sets both bounds. A point below the minimum cannot also exceed the
			// maximum, so else-if is enough.
			if (i == 0) {
				maxV = currV;
				minV = currV;
			} else if (currV < minV) {
				minV = currV;
			} else if (currV > maxV) {
				maxV = currV;
			}

			v_data[0][i] = currV;
			v_data[1][i] = (double)item.xiList.getItem(i).h1;
		}
		
		// Сортируем
		for (int i = 0; i < points_count-1; i++) {
			for (int j = i+1; j < points_count; j++) {
				if (v_data[1][i] > v_data[1][j]) {
					double tmp_v = v_data[0][i];
					double tmp_h = v_data[1][i];
					v_data[0][i] = v_data[0][j];
					v_data[1][i] = v_data[1][j];
					v_data[0][j] = tmp_v;
					v_data[1][j] = tmp_h;
				}
			}
		}
				
		// Устанавливаем область значений по оси абсцисс (x)
		XYPlot plot = this.getXYPlot();
		ValueAxis domainAxis = plot.getDomainAxis(0);
		// Each bound is widened outward by 1% of its size, e.g. v from 100 to 300 gives an axis from
		// 99 to 303, and from -300 to -100 one from -303 to -99. Every v at 0 has no size to widen,
		// so the axis then spans -1.01 to 1.01.
		if (minV == 0 && maxV == 0) {
			minV = -1;
			maxV = 1;
		}
		double d_bottom = minV - (0.01 * Math.abs(minV));
		double d_top = maxV + (0.01 * Math.abs(maxV));
		// Without points the axis keeps its range and the series is emptied.
		if (points_count > 0)
			domainAxis.setRange(d_bottom, d_top);
		
		DefaultXYDataset v_dataset = (DefaultXYDataset)plot.getDataset();
		// DefaultXYDataset replaces an existing series with the same key, so repeated calls do not
		// pile up "V" series.
		v_dataset.addSeries(new String("V"), v_data);
	}
	
	public void languageChanged() {
		super.languageChanged();
		XYPlot plot = this.getXYPlot();
		plot.getDomainAxis().setLabel(Global.getResourceText(2711));
	}
}
