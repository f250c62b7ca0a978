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
 * Plots t on the domain (x) axis against h1 on the range (y) axis inherited from SerieChartX.
 */
public class SerieChartT extends SerieChartX {
	
	public SerieChartT() {
		setPadding(new RectangleInsets(8.0, 0.0, 0.0, 0.0));
		// Устанавливаем правильные цвета и стиль сетки
	    XYPlot plot = (XYPlot)getPlot();
		plot.setBackgroundPaint(Color.LIGHT_GRAY);	    
		plot.setRangeGridlinesVisible(true);
	    plot.setRangeGridlineStroke(new BasicStroke(1.0f));
	    plot.setRangeGridlinePaint(Color.GRAY);

	    // Создаём серию данных
	    DefaultXYDataset t_dataset = new DefaultXYDataset();
		plot.setDataset(t_dataset);
		// Создаём Renderer для серии
		XYItemRenderer t_renderer = new DefaultXYItemRenderer();
		plot.setRenderer(t_renderer);
		
	    // Устанавливаем оси
		Font axis_label_font = new Font("Arial Cyr", Font.PLAIN, 13);
		Font tick_label_font = new Font("Arial Cyr", Font.PLAIN, 11);
	    // ось X
	    NumberAxis t_axis = new NumberAxis();
	    t_axis.setLabelFont(axis_label_font);
	    t_axis.setTickLabelFont(tick_label_font);
	    plot.setDomainAxis(t_axis);
	}
	
	
	/**
	 * Each call builds (x = t, y = h1) pairs sorted by ascending h1, so the line is drawn in h1
	 * order. The exchange sort is O(n²).
	 */
	public void setData(Data.XItem item) {
		// Получаем количество точек
		int points_count = 0;
		if (item != null) {
			points_count = item.xiList.getCount();
		}
		
		// Строим datasets и сортируем
		double[][] t_data = new double[2][points_count]; /* СЕРИИ - МАССИВЫ ПАР!!!*/
		
		// Находим минимум и максимум
		double maxT = 0.0;
		double minT = 0.0;

		for (int i = 0; i < points_count; i++) {
			double currT = (double)item.xiList.getItem(i).t;
			// The first point sets both bounds. A point below the minimum cannot also exceed the
			// maximum, so else-if is enough.
			if (i == 0) {
				maxT = currT;
				minT = currT;
			} else if (currT < minT) {
				minT = currT;
			} else if (currT > maxT) {
				maxT = currT;
			}

			t_data[0][i] = currT;
			t_data[1][i] = (double)item.xiList.getItem(i).h1;
		}
		
		// Сортируем
		for (int i = 0; i < points_count-1; i++) {
			for (int j = i+1; j < points_count; j++) {
				if (t_data[1][i] > t_data[1][j]) {
					double tmp_t = t_data[0][i];
					double tmp_h = t_data[1][i];
					t_data[0][i] = t_data[0][j];
					t_data[1][i] = t_data[1][j];
					t_data[0][j] = tmp_t;
					t_data[1][j] = tmp_h;
				}
			}
		}
				
		// Устанавливаем область значений по оси абсцисс (x)
		XYPlot plot = this.getXYPlot();
		ValueAxis domainAxis = plot.getDomainAxis(0);
		// Each bound is widened outward by 1% of its size, e.g. t from 20 to 50 gives an axis from
		// 19.8 to 50.5, and from -50 to -20 one from -50.5 to -19.8. Every t at 0 has no size to
		// widen, so the axis then spans -1.01 to 1.01.
		if (minT == 0 && maxT == 0) {
			minT = -1;
			maxT = 1;
		}
		double d_bottom = minT - (0.01 * Math.abs(minT));
		double d_top = maxT + (0.01 * Math.abs(maxT));
		// Without points the axis keeps its range and the series is emptied.
		if (points_count > 0)
			domainAxis.setRange(d_bottom, d_top);
		
		DefaultXYDataset t_dataset = (DefaultXYDataset)plot.getDataset();
		// DefaultXYDataset replaces an existing series with the same key, so repeated calls do not
		// pile up "T" series.
		t_dataset.addSeries(new String("T"), t_data);
	}
	
	public void languageChanged() {
		super.languageChanged();
		XYPlot plot = this.getXYPlot();
		plot.getDomainAxis().setLabel(Global.getResourceText(2710));
	}
}
