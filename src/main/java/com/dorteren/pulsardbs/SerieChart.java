/*
 * Draws depth profiles of two quantities, T and V, in one XY chart. The vertical depth axis is
 * inverted and shared, while each quantity has its own horizontal value axis along the bottom. The
 * constructor wires the dataset, renderer and axis at index 0 for T and at index 1 for V, and maps
 * both datasets to range axis 0. setData fills both datasets from one item, sorted by depth, and
 * sizes the value axes. languageChanged sets the axis labels, and setEnabled picks which series,
 * axes and legend show.
 */
package com.dorteren.pulsardbs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DefaultXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.ui.RectangleInsets;

public class SerieChart extends JFreeChart {
  
  public SerieChart () {
    
    // JFreeChart(Plot) also builds a default legend, which setEnabled later shows or hides.
    super(new XYPlot());
    
    setPadding(new RectangleInsets(8.0,0.0,0.0,0.0));

    XYPlot plot = (XYPlot) getPlot();
    
    plot.setBackgroundPaint(Color.white);
        
    plot.setRangeGridlinesVisible(true);
    plot.setRangeGridlineStroke(new BasicStroke(1.0f));
    plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
    
    DefaultXYDataset t_dataset = new DefaultXYDataset();
    DefaultXYDataset v_dataset = new DefaultXYDataset();
    plot.setDataset(0, t_dataset);
    plot.setDataset(1, v_dataset);

    XYItemRenderer t_renderer = new DefaultXYItemRenderer();
    XYItemRenderer v_renderer = new DefaultXYItemRenderer();
    plot.setRenderer(0, t_renderer);
    plot.setRenderer(1, v_renderer);
    
    Font axis_label_font = new Font("SansSerif", Font.PLAIN, 13);
    Font tick_label_font = new Font("SansSerif", Font.PLAIN, 11);
    
    NumberAxis h_axis;
    h_axis = new NumberAxis();
    // Inverted so depth grows downward. Because zero is always in the auto range, 0 stays at the
    // top.
    h_axis.setInverted(true);
    h_axis.setAutoRangeIncludesZero(true);
    h_axis.setAxisLineVisible(true);
    h_axis.setLabelFont(axis_label_font);
    h_axis.setTickLabelFont(tick_label_font);
    plot.setRangeAxis(h_axis);
    // In the default vertical orientation the range axis is vertical, so depth runs on the left
    // and the values run on the horizontal domain axes.
    plot.setRangeAxisLocation(0,AxisLocation.BOTTOM_OR_LEFT);
    
    NumberAxis t_axis;
    t_axis = new NumberAxis();
    t_axis.setLabelFont(axis_label_font);
    t_axis.setTickLabelFont(tick_label_font);
    // Both domain axes sit at the bottom, one below the other: index 0 for T and index 1 for V.
    plot.setDomainAxis(0,t_axis);
    plot.setDomainAxisLocation(0,AxisLocation.BOTTOM_OR_RIGHT);

    NumberAxis v_axis;
    v_axis = new NumberAxis();
    v_axis.setLabelFont(axis_label_font);
    v_axis.setTickLabelFont(tick_label_font);
    plot.setDomainAxis(1,v_axis);
    plot.setDomainAxisLocation(1,AxisLocation.BOTTOM_OR_RIGHT);
    
    plot.mapDatasetToDomainAxis(0,0);
    plot.mapDatasetToDomainAxis(1,1);

    plot.mapDatasetToRangeAxis(0,0);
    // Both datasets use the one depth axis, so T and V points at equal depth line up.
    plot.mapDatasetToRangeAxis(1,0);
    
  }
  
  /**
   * Fills the T and V series from item. A null item or one without points gives empty series and
   * keeps the axes' ranges. In each array, row 0 holds the value and row 1 the depth.
   */
  public void setData(Data.XItem item) {
    // The count stays zero for a null item. The list is read only inside the loop, so a null item
    // is never dereferenced.
    int points_count = 0;
    if (item != null) points_count = item.xiList.getCount();
    
    double[][] t_data = new double[2][points_count];
    double[][] v_data = new double[2][points_count];
    double[][] energy_data = new double[2][points_count];
    boolean[] energy_enabled = new boolean[points_count];
    double t, v;
    // These are seeded from the first point below; the zeros remain only when there are no points.
    double maxT=0, minT=0;
    double maxV=0, minV=0;
    
    for (int i=0; i<points_count; i++) {
      t = item.xiList.getItem(i).t;
      v = item.xiList.getItem(i).v;
      if (i == 0) {
        maxT = t;
        minT = t;
        maxV = v;
        minV = v;
      }
      else {
        // else-if is enough here: after the first point, min never exceeds max, so a value below
        // min can't also be above max.
        if (t < minT) minT = t;
        else if (t > maxT) maxT = t;
        if (v < minV) minV = v;
        else if (v > maxV) maxV = v;
      }
      t_data[0][i] = t;
      v_data[0][i] = v;
      energy_data[0][i] = item.xiList.getItem(i).energy;
      energy_enabled[i] = item.xiList.getItem(i).energyEnabled;
      // Depth h1 is written into row 1 of each array, so every point has the same depth in all of
      // them.
      t_data[1][i] = v_data[1][i] = energy_data[1][i] = item.xiList.getItem(i).h1;
    }
    
    // sort all points by depth (row 1)
    for (int i=0; i<points_count - 1; i++) {
      // This is an exchange sort, O(n²). Whenever a later point is shallower, it swaps columns i
      // and j in all arrays together so values stay paired with their depths. For example, depths
      // 30, 10, 20 become 10, 30, 20 and then 10, 20, 30. Equal depths keep their order. The
      // renderer joins points in series order, so this makes each line run steadily downward.
      for (int j=i+1; j<points_count; j++) {
        if (t_data[1][i] > t_data[1][j]) {
          
          double tmp_t = t_data[0][i];
          double tmp_v = v_data[0][i];
          double tmp_energy = energy_data[0][i];
          boolean tmp_energy_enabled = energy_enabled[i];
          double tmp_h = t_data[1][i];
          
          t_data[0][i] = t_data[0][j];
          v_data[0][i] = v_data[0][j];
          energy_data[0][i] = energy_data[0][j];
          energy_enabled[i] = energy_enabled[j];
          t_data[1][i] = v_data[1][i] = energy_data[1][i] = t_data[1][j];
          
          t_data[0][j] = tmp_t;
          v_data[0][j] = tmp_v;
          energy_data[0][j] = tmp_energy;
          energy_enabled[j] = tmp_energy_enabled;
          t_data[1][j] = v_data[1][j] = energy_data[1][j] = tmp_h;
          
        }
      }
    }
    
    XYPlot plot = getXYPlot();

    ValueAxis domainAxis = plot.getDomainAxis(0); 
    // Pads each bound outward by 1 % of its own size. For example, minT 10 and maxT 50 give a
    // range of 9.9 to 50.5, and -50 to -10 give -50.5 to -9.9. Values that are all 0 have no size
    // to pad, so their axis spans -1.01 to 1.01.
    if (points_count > 0) {
      if (minT == 0 && maxT == 0) { minT = -1; maxT = 1; }
      domainAxis.setRange(minT - 0.01 * Math.abs(minT), maxT + 0.01 * Math.abs(maxT));
    
      domainAxis = plot.getDomainAxis(1);
      if (minV == 0 && maxV == 0) { minV = -1; maxV = 1; }
      domainAxis.setRange(minV - 0.01 * Math.abs(minV), maxV + 0.01 * Math.abs(maxV));
    }
    
    // getDataset() with no index returns dataset 0, the T one.
    DefaultXYDataset t_dataset = (DefaultXYDataset) plot.getDataset();
    DefaultXYDataset v_dataset = (DefaultXYDataset) plot.getDataset(1);
    // addSeries with an existing key replaces that series' data. Calling setData again therefore
    // keeps one series per dataset at index 0, which setEnabled relies on.
    t_dataset.addSeries(new String("T"),t_data);
    v_dataset.addSeries(new String("V"),v_data);
    
    System.out.println();
  }
  
  public void languageChanged() {
    XYPlot plot = getXYPlot();
    // Labels come from numbered resource entries: the shared range axis first, then the T and V
    // value axes.
    plot.getRangeAxis().setLabel(Global.getResourceText(1202));
    plot.getDomainAxis(0).setLabel(Global.getResourceText(2710));
    plot.getDomainAxis(1).setLabel(Global.getResourceText(2711));
  }
  
  /**
   * Chooses the view by name. "energy" hides both series and both value axes, "t" or "v" shows
   * only that series and its axis, and any other name shows both with the legend. Matching is
   * case-sensitive, and a null name throws NullPointerException.
   */
  public void setEnabled(String name) {
    if(name.equals("energy")) {
      // Series 0 is the single series that setData adds to each dataset.
      getXYPlot().getRenderer(0).setSeriesVisible(0, new Boolean(false));
      getXYPlot().getRenderer(1).setSeriesVisible(0, new Boolean(false));
      getXYPlot().getDomainAxis(0).setVisible(false);
      getXYPlot().getDomainAxis(1).setVisible(false);
      getLegend().setVisible(false);
    }
    else if(name.equals("t")) {
      getXYPlot().getRenderer(0).setSeriesVisible(0, new Boolean(true));
      getXYPlot().getRenderer(1).setSeriesVisible(0, new Boolean(false));
      getXYPlot().getDomainAxis(0).setVisible(true);
      getXYPlot().getDomainAxis(1).setVisible(false);
      getLegend().setVisible(false);
    }
    else if(name.equals("v")) {
      getXYPlot().getRenderer(1).setSeriesVisible(0, new Boolean(true));
      getXYPlot().getRenderer(0).setSeriesVisible(0, new Boolean(false));
      getXYPlot().getDomainAxis(0).setVisible(false);
      getXYPlot().getDomainAxis(1).setVisible(true);
      getLegend().setVisible(false);
    }
    else {
      getXYPlot().getRenderer(0).setSeriesVisible(0, new Boolean(true));
      getXYPlot().getRenderer(1).setSeriesVisible(0, new Boolean(true));
      getXYPlot().getDomainAxis(0).setVisible(true);
      getXYPlot().getDomainAxis(1).setVisible(true);
      getLegend().setVisible(true);
    }
  }

}
