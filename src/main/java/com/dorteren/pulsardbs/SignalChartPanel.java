/*
 * Shows one echo signal of a database item as a blue line chart with a red vertical time marker,
 * and a toolbar to export that signal or toggle a shared signal frame. setData picks the sample
 * array from the item's xi list at the given index, scales it by the item's deltaX and kY, and
 * resizes the time axis through updateXAxis. The four exporters and the frame button all read the
 * fields left by the last setData call, so they act on whatever is currently plotted. The
 * constructor sets no texts; languageChanged must run before the label, tooltips and axis title
 * show anything.
 */
package com.dorteren.pulsardbs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Shares Global.currentPath and Global.signalFrame with other code; the file dialog updates and
 * persists the path, and the frame button creates, reuses or hides the single signal frame.
 */
public class SignalChartPanel extends JPanel {
  // INNER OBJECTS
  private JPanel mainPanel = this;
    /**
     * Toolbar row: the label stretches across the free width, and the two buttons stay at their
     * fixed 20x20 size on the right.
     */
    private JPanel toolbarPanel0 = new JPanel();
      private JLabel signalLabel = new JLabel();
      private JButton saveSignalButton = new JButton();
      private JButton signalFrameButton = new JButton();
    /**
     * Holds two lines: signalLine for the scaled samples and markerLine for a two-point vertical
     * segment at the selected time.
     */
    private LineChart signalLineChart = new LineChart();
      private LineChart.Line signalLine = new LineChart.Line();
      private LineChart.Line markerLine = new LineChart.Line();
  // VARIABLES
  private boolean editEnabled = false;
  private Data.Item item = null;              // Текущий элемент БД
  private short[] signal = null;              // Сигнал текущего ЭХО-сигнала
  private float deltaX = 0; // Интервал между точками сигнала, выраженный в величинах группового времени в мкс
  private float kY = 0; // Масштабный коэффициент, переводящий величины отсчетов
  // Целочисленные значения отсчетов сигнала в физические величины, измеренные в В
  private int itemChartIndex = -1;
  
  // Конструктор GUI-объекта
  public SignalChartPanel() {
    super();
    createMainPanel();
  }

  private void createMainPanel() {
    mainPanel.setLayout(new BorderLayout());
    mainPanel.add(toolbarPanel0, BorderLayout.NORTH);
    mainPanel.add(signalLineChart, BorderLayout.CENTER);
    
    createToolbarPanel0();
    createSignalLineChart();
  }

  private void createToolbarPanel0() {
    toolbarPanel0.setMinimumSize(new Dimension(0, 0));
    toolbarPanel0.setLayout(new GridBagLayout());

    GridBagConstraints gridBagConstraints = null;
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = 1;
    gridBagConstraints.gridheight = 1;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 0.0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    toolbarPanel0.add(signalLabel, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = 1;
    gridBagConstraints.gridheight = 1;
    gridBagConstraints.weightx = 0.0;
    gridBagConstraints.weighty = 0.0;
    gridBagConstraints.fill = GridBagConstraints.NONE;
    gridBagConstraints.insets = new Insets(1, 1, 1, 1);
    toolbarPanel0.add(saveSignalButton, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = 1;
    gridBagConstraints.gridheight = 1;
    gridBagConstraints.weightx = 0.0;
    gridBagConstraints.weighty = 0.0;
    gridBagConstraints.fill = GridBagConstraints.NONE;
    gridBagConstraints.insets = new Insets(1, 1, 1, 1);
    toolbarPanel0.add(signalFrameButton, gridBagConstraints);
    
    createButton(saveSignalButton, "save.gif");
    createButton(signalFrameButton, "signalchartframe.gif");
  }

  /**
   * Every button gets the same listener, so button_actionPerformed has to tell them apart by event
   * source.
   */
  private void createButton(JButton button, String image_name) {
    Dimension dim = new Dimension(20, 20);
    button.setMinimumSize(dim);
    button.setPreferredSize(dim);
    button.setMargin(new Insets(0, 0, 0, 0));
    button.setIcon(new ImageIcon(getClass().
                                 getResource("/resources/" + image_name)));
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SignalChartPanel.this.button_actionPerformed(e);
      }
    });
  }

  private void createSignalLineChart() {
    LineChart c = signalLineChart;
    
    c.setXLabelFont(Global.chartXLabelFont);
    c.setYLabelFont(Global.chartYLabelFont);
    
    c.setMarginBottom(28);

    c.addCrosshairHintPaintListener(Global.signalChartPaintListener);

    signalLine.setColor(Color.BLUE);
    c.getLines().add(signalLine);
    markerLine.setColor(Color.RED);
    c.getLines().add(markerLine);
    
    // Ось абсцисс (время)
    c.setMarginLeft(32);
    // Default time range with marks at 200, 400, 600 and 800; the 1000 end is excluded by the
    // strict comparison. updateXAxis replaces both on each setData.
    c.setAutoMaxX(false);
    c.setAutoMinX(false);
    c.setAutoMarksX(false);
    c.setMaxX(1000f);
    c.marksX.removeAll();
    for (int i = 200; i < 1000; i += 200) {
      Chart.Mark mark = new Chart.Mark();
      mark.setValue(i);
      mark.setText(Integer.toString(i));
      c.marksX.add(mark);
    }

    // Ось ординат (амплитуда)
    c.setAutoMarksY(false);
    c.marksY.removeAll();
    // The amplitude range stays fixed at -100..100 with marks at -50, 0 and 50; setData never
    // rescales it to the signal.
    c.setAutoMinY(false);
    c.setAutoMaxY(false);
    c.setMinY(-100F);
    c.setMaxY(100F);
    for (int i = -50; i <= 50; i += 50) {
      Chart.Mark mark = new Chart.Mark();
      mark.setValue(i);
      mark.setText(Integer.toString(i));
      c.marksY.add(mark);
    }
  }
  
  private void updateXAxis() {
    LineChart c = signalLineChart;

    // The axis end comes from the item's measurement duration in microseconds. Only 1000, 3000,
    // 5000, 10000 and 20000 get marks; any other value still sets the maximum but leaves the mark
    // list empty. Example: 3000 gives marks 500, 1000, 1500, 2000 and 2500.
    int x_max = Data.getMeasureDurationInMcs(item);
    
    c.setMaxX(x_max);
    c.marksX.removeAll();
    if (x_max == 1000) {
      for (int i = 200; i < 1000; i += 200) {
        Chart.Mark mark = new Chart.Mark();
        mark.setValue(i);
        mark.setText(Integer.toString(i));
        c.marksX.add(mark);
      }
    }
    else if (x_max == 3000) {
      for (int i = 500; i < 3000; i += 500) {
        Chart.Mark mark = new Chart.Mark();
        mark.setValue(i);
        mark.setText(Integer.toString(i));
        c.marksX.add(mark);
      }
    }
    else if (x_max == 5000) {
      for (int i = 1000; i < 5000; i += 1000) {
        Chart.Mark mark = new Chart.Mark();
        mark.setValue(i);
        mark.setText(Integer.toString(i));
        c.marksX.add(mark);
      }
    }
    else if (x_max == 10000) {
      for (int i = 2000; i < 10000; i += 2000) {
        Chart.Mark mark = new Chart.Mark();
        mark.setValue(i);
        mark.setText(Integer.toString(i));
        c.marksX.add(mark);
      }
    }
    else if (x_max == 20000) {
      for (int i = 5000; i < 20000; i += 5000) {
        Chart.Mark mark = new Chart.Mark();
        mark.setValue(i);
        mark.setText(Integer.toString(i));
        c.marksX.add(mark);
      }
    }
  }

  /**
   * Fills the label, both tooltips and the time-axis title from localized resource texts; call
   * again after each language switch.
   */
  public void languageChanged() {
    signalLabel.setText(Global.getResourceText(1185));
    signalFrameButton            .setToolTipText(Global.getResourceText(1186));
    saveSignalButton             .setToolTipText(Global.getResourceText(1144));
    signalLineChart.setXLabel                   (Global.getResourceText(1193));
  }
  
  // EVENTS /////////////////////////////////////////////////////////////////////

  private void button_actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    
    // At most one branch matches, since an event has a single source.
    if (source == saveSignalButton) saveSignalButton_actionPerformed(e);
    if (source == signalFrameButton) signalFrameButton_actionPerformed(e);
  } 
  
  private void saveSignalButton_actionPerformed(ActionEvent e) {
    // Repeats the check setData uses to enable the button, so a stale click without a selection
    // does nothing.
    if (item == null || itemChartIndex < 0) return;

    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle(Global.getResourceText(1163));
    fileChooser.setApproveButtonText(Global.getResourceText(1168));
    fileChooser.setCurrentDirectory(new File(Global.currentPath));
    fileChooser.setAcceptAllFileFilterUsed(false);
    
    AllFilesFilter allFilesFilter = new AllFilesFilter();
    allFilesFilter.setDescription(Global.getResourceText(1187));
    TextFileFilter textFileFilter = new TextFileFilter();
    textFileFilter.setDescription(Global.getResourceText(1190));
    CsvFileFilter csvFileFilter = new CsvFileFilter();
    csvFileFilter.setDescription(Global.getResourceText(1191));
    ExcelFileFilter excelFileFilter = new ExcelFileFilter();
    excelFileFilter.setDescription(Global.getResourceText(1189));
    WavFileFilter wavFileFilter = new WavFileFilter();
    wavFileFilter.setDescription(Global.getResourceText(1188));
    fileChooser.addChoosableFileFilter(allFilesFilter);
    fileChooser.addChoosableFileFilter(textFileFilter);
    fileChooser.addChoosableFileFilter(csvFileFilter);
    fileChooser.addChoosableFileFilter(excelFileFilter);
    fileChooser.addChoosableFileFilter(wavFileFilter);
    // Excel is the filter preselected when the dialog opens.
    fileChooser.setFileFilter(excelFileFilter);

    // Must run before showDialog so the relabelled components are what the user sees.
    setSaveFileChooserText(fileChooser);
    int result = fileChooser.showDialog(this, null);
    // The browsed directory is stored and saved even when the dialog is cancelled.
    Global.currentPath = fileChooser.getCurrentDirectory().getAbsolutePath();
    Global.save();
    if (result != javax.swing.JFileChooser.APPROVE_OPTION) return;
    
    File file = fileChooser.getSelectedFile();

    // Выбираем формат выходного файла
    int file_type = 0;
    if (file.getAbsolutePath().toLowerCase().endsWith(".txt")) {
      file_type = 0;
    }
    else if (file.getAbsolutePath().toLowerCase().endsWith(".xls")) {
      file_type = 1;
    }
    else if (file.getAbsolutePath().toLowerCase().endsWith(".wav")) {
      file_type = 2;
    }
    else if (file.getAbsolutePath().toLowerCase().endsWith(".csv")) {
      file_type = 3;
    }
    else if (fileChooser.getFileFilter() == excelFileFilter) {
      file = new File(file.getAbsolutePath() + ".xls");
      file_type = 1;
    }
    else if (fileChooser.getFileFilter() == wavFileFilter) {
      file = new File(file.getAbsolutePath() + ".wav");
      file_type = 2;
    }
    else if (fileChooser.getFileFilter() == csvFileFilter) {
      file = new File(file.getAbsolutePath() + ".csv");
      file_type = 3;
    }
    else {
      file = new File(file.getAbsolutePath() + ".txt");
      file_type = 0;
    }

    // Если файл существует, запрашиваем подтверждение для перезаписи
    if (file.exists()) {
      Object[] options = new Object[] {Global.getResourceText(1004),
                                       Global.getResourceText(1005)};
      JOptionPane optionPane = new JOptionPane(Global.getResourceText(1178),
                                               JOptionPane.QUESTION_MESSAGE,
                                               JOptionPane.DEFAULT_OPTION, null,
                                               options, options[0]);
      JDialog dialog = optionPane.createDialog(this, Global.getResourceText(1100));
      dialog.setVisible(true);
      Object result_obj = optionPane.getValue();
      if (result_obj == null) return;
      if (!options[0].equals(result_obj)) return;
    }

    // Сохраняем массив значений в файл конкретного типа
    switch (file_type) {
    case 0:
      result = saveSignalToText(file);
      break;
    case 1:
      result = saveSignalToExcel(file);
      break;
    case 2:
      result = saveSignalToWav(file);
      break;
    case 3:
      result = saveSignalToCsv(file);
      break;
    }
    // Any nonzero status shows one generic error dialog; which format failed is not reported.
    if (result != 0)
      JOptionPane.showMessageDialog(this, Global.getResourceText(2801), Global.getResourceText(2802),
                                    JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Writes one "time, value" line per sample with CRLF endings, time being deltaX*i in
   * microseconds and value signal[i]*kY in volts. Example: deltaX 0.5, i 4, sample 200, kY 0.01
   * gives "2.0, 2.0". A null signal writes an empty file; bytes use the platform default charset.
   */
  private int saveSignalToText(File file) {
    StringBuffer sb = new StringBuffer();
   
    int n = 0;
    if (signal != null) n = signal.length;
    
    for (int i = 0; i < n; i++) {
      float t = deltaX * i;
      float u = signal[i] * kY;
      
      sb.append(Float.toString(t) + ", ");
      sb.append(Float.toString(u) + "\r\n");
    }

    try (FileOutputStream fos = new FileOutputStream(file)) {
      fos.write(sb.toString().getBytes());
      return 0;
    }
    catch (Exception exception) {
      return 1;
    }
  }

  /**
   * Same rows as the text export, preceded by one localized header line.
   */
  private int saveSignalToCsv(File file) {
    StringBuffer sb = new StringBuffer();

    sb.append(Global.getResourceText(1192) + "\r\n");
    
    int n = 0;
    if (signal != null) n = signal.length;
    
    for (int i = 0; i < n; i++) {
      float t = deltaX * i;
      float u = signal[i] * kY;
      
      sb.append(Float.toString(t) + ", ");
      sb.append(Float.toString(u) + "\r\n");
    }

    try (FileOutputStream fos = new FileOutputStream(file)) {
      fos.write(sb.toString().getBytes());
      return 0;
    }
    catch (Exception exception) {
      return 1;
    }
  }

  /**
   * One sheet in the legacy .xls format, row i holding time in column 0 and scaled value in column
   * 1, with no header row. The workbook is built fully in memory before the file is opened.
   */
  private int saveSignalToExcel(File file) {
    int n = 0;
    if (signal != null) n = signal.length;
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet sheet = wb.createSheet();
    for (int i = 0; i < n; i++) {
      float t = deltaX * i;
      float u = signal[i] * kY;
      HSSFRow row = sheet.createRow(i);
      row.createCell(0).setCellValue(t);
      row.createCell(1).setCellValue(u);
    }

    try (FileOutputStream fos = new FileOutputStream(file)) {
      wb.write(fos);
      return 0;
    }
    catch (Exception exception) {
      return 1;
    }
  }
  
  /**
   * Writes the raw integer samples without applying kY. The rate is 1e6/deltaX because deltaX is
   * in microseconds, e.g. deltaX 2 gives 500000 samples per second.
   */
  private int saveSignalToWav(File file) {
    WavFile wavFile = new WavFile();
    wavFile.setData(signal);
    wavFile.setFrequency((int)(1e6f / deltaX));
    if (wavFile.save(file.getAbsolutePath())) {
      return 0;
    }
    else {
      return 1;
    }
  }
  
  // Заменяем стандартные надписи диалога выбора файла локализованными
  private void setSaveFileChooserText(Component c) {
    if (c instanceof JLabel) {
      JLabel label = (JLabel)c;
      String text = label.getText();
      if (text != null) {
        if (text.startsWith("File "))
          label.setText(Global.getResourceText(1165));
        if (text.startsWith("Files"))
          label.setText(Global.getResourceText(1166));
        if (text.endsWith("In:"))
          label.setText(Global.getResourceText(1167));
      }
    }
    else if (c instanceof JButton) {
      JButton b = (JButton)c;
      String text = b.getText();
      if (text != null) {
        if (text.equalsIgnoreCase("Cancel"))
          b.setText(Global.getResourceText(1001));
      }
      b.setToolTipText(null);
    }
    else if (c instanceof Container) {
      Container container = (Container)c;
      for (int i = container.getComponentCount() - 1; i >= 0; i--) {
        setSaveFileChooserText(container.getComponent(i));
      }
    }
  }

  /**
   * Acts as a toggle: a visible frame is hidden and nothing is reloaded; otherwise the frame is
   * created once at 520x480, loaded with the current item, index and edit flag, and shown.
   */
  private void signalFrameButton_actionPerformed(ActionEvent e) {
    if (Global.signalFrame != null && Global.signalFrame.isVisible()) {
      Global.signalFrame.setVisible(false);
      return;
    }

    if (Global.signalFrame == null) {
      Global.signalFrame = new SignalFrame();
      Global.signalFrame.setSize(new Dimension(520, 480));      
    }

    SignalFrame signalFrame = Global.signalFrame;
    signalFrame.setData(item, itemChartIndex);

    signalFrame.setEditEnabled(editEnabled);

    signalFrame.setVisible(true);
  }
  
  // PUBLIC METHODS
    public void setData(Data.Item item, int itemChartIndex) {

    // Кнопка сохранения данных, представленных на графике "Сигнал",
    // активна, если координаты текущей точки известны
    saveSignalButton.setEnabled(item != null && itemChartIndex >= 0);
    
    // Удаляем все точки со всех линий
    signalLine.removeAllPoints();
    markerLine.removeAllPoints();

    // Сохраняем текущий выбранный элемент
    this.item = item;
    // Kept for the save and frame buttons, which act on the last selection.
    this.itemChartIndex = itemChartIndex;
    
    // Массив значений отсчетов сигнала и его параметры
    signal = null; // массив целочисленных значений отсчетов сигнала
    // Reset first so an item without a matching signal leaves nothing plotted and the exporters
    // write no samples.
    deltaX = 0;    // интервал между точками сигнала, выраженный в величинах
                   // группового времени в мкс
    kY = 0;        // масштабный коэффициент, переводящий величины отсчетов
                   // целочисленных значений отсчетов сигнала в физические
                   // величины, измеренные в В
    
    // Отображаем вертикальную линию-маркер
    if (item != null) {
      // The marker is drawn for any non-null item; if no xi entry matches the index, it stays at
      // time 0.
      float marker_t = 0;
      if (itemChartIndex >= 0) {
        Data.XiList xilist = null;
        if (item instanceof Data.RItem) {
          xilist = ((Data.RItem)item).xiList;
        }
        // An index past the end of the list leaves signal null instead of throwing.
        if (xilist != null && xilist.getCount() > itemChartIndex) {
          Data.XiItem xiitem = xilist.getItem(itemChartIndex);
          signal = xiitem.getSignal();
          marker_t = xiitem.t;
        }
      }
      // Spans the chart's current y range, which is the fixed -100..100 set at construction.
      markerLine.addPoint(new Point2D.Float(marker_t, signalLineChart.getMinY()));
      markerLine.addPoint(new Point2D.Float(marker_t, signalLineChart.getMaxY()));
    }
    
    if (signal != null) {
      int n = signal.length;
      if (item instanceof Data.RItem) {
        // A signal is only found for an RItem, so these scale factors are always read when samples
        // are plotted.
        deltaX = ((Data.RItem)item).signalDeltaX;
        kY     = ((Data.RItem)item).signalKY;
      }
      
      // Example: deltaX 0.5, kY 0.01 and signal[3] = 200 plot the point (1.5, 2.0).
      for (int i = 0; i < n; i++) {
        signalLine.addPoint(
          new Point2D.Float(deltaX * i, kY * signal[i]));
      }
    }

    // Runs for null items too, passing the item as it is to the duration lookup.
    updateXAxis();
    
    // Инициируем перерисовку графика
    signalLineChart.repaint();
  }
  
  /**
   * Not pushed to an already open frame; it takes effect the next time the frame button shows the
   * frame.
   */
  public void setEditEnabled(boolean b) {
    editEnabled = b;
  }
}
