/*
 * Shows a modal progress dialog while a background thread writes the current query's description
 * or R list to a file, as an Excel workbook, plain text or CSV. The caller sets what, the file
 * type and the file name before showing it. Opening the window starts the export thread and a
 * Swing timer that copies the shared progress percentage into the bar every 100 ms. Cancel and the
 * close box both go through the closing handler, which sets the volatile abort flag, waits for the
 * thread, stops the timer, hides the dialog and shows an error box if the export returned false. A
 * thread that finishes without abort posts a closing event itself, so the same handler ends the
 * dialog.
 */
package com.dorteren.pulsardbs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

//Export data to a file
class ExportToFileDialog extends JDialog {
  /**
   * File type codes for setFileType; Exporter tests only EXCEL_FILE, so any other value takes the
   * text or CSV branch.
   */
  public static final int EXCEL_FILE = 0;
  public static final int TEXT_FILE = 1;
  public static final int CSV_FILE = 2;
  
  private JPanel mainPanel = new JPanel();
  private JPanel progressPanel0 = new JPanel();
  private JProgressBar progressBar = new JProgressBar();
  private JPanel buttonsPanel0 = new JPanel();
  private JButton cancelButton = new JButton();
  /**
   * Selects the data set, matched in Exporter.export against Global.DESCRIPTION and Global.R;
   * stays -1 until setWhat is called.
   */
  private int what = -1;
  private Exporter exporter = new Exporter();
  private Timer timer = null;
  /**
   * Percentage from 0 to 100, written by the export thread and read by the timer on the event
   * thread.
   */
  private int progress = 0;
  /**
   * Created once per dialog, and a Thread can be started only once, so each dialog instance runs a
   * single export.
   */
  private ExportThread exportThread = new ExportThread(this);
  /**
   * Holds the export result; it is written by the worker and read in the closing handler after
   * join, and starts true.
   */
  private boolean jobDone = true;
  /**
   * Set on the event thread by the closing handler and polled by the worker's loops; volatile so
   * the worker sees the change.
   */
  private volatile boolean abort = false;
  private boolean signalTableEnabled = false;
  /**
   * Next free sheet row, shared by exportRtoExcel and exportSignalToExcel, which advances it by
   * two for each row pair it writes.
   */
  private int rowIndex = 0;
  private int fileType = 0;
  private String fileName = "";

  /**
   * Builds the layout and texts before pack so the size is known, then centres the dialog on the
   * screen. DO_NOTHING_ON_CLOSE leaves closing to the window listener, which must stop the export
   * first. The timer is created here but started only when the window opens.
   */
  public ExportToFileDialog(Frame parent) {
    super(parent);
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    setModal(true);
    setResizable(false);
    setContentPane(mainPanel);
    createMainPanel();
    useLanguage();
    getRootPane().setDefaultButton(cancelButton);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        exportToFileDialog_windowClosing(e);
      }
      public void windowOpened(WindowEvent e) {
        exportToFileDialog_windowOpened(e);
      }
    });
    // pack must come before centring, since getWidth and getHeight are 0 until then; a 300-pixel
    // dialog on a 1920-pixel screen gets x = 810.
    pack();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    setLocation((int)(screenSize.getWidth() - getWidth()) / 2,
        (int)(screenSize.getHeight() - getHeight()) / 2);
    createTimer();
  }
  
  private void createMainPanel() {
    JPanel panel = mainPanel;
    panel.setLayout(new BorderLayout());
    panel.add(progressPanel0, BorderLayout.CENTER);
    panel.add(buttonsPanel0, BorderLayout.SOUTH);
    createProgressPanel0();
    createButtonsPanel0();
  }
  
  private void createProgressPanel0() {
    JPanel panel = progressPanel0;
    panel.setBorder(new EmptyBorder(16, 16, 16, 16));
    panel.setLayout(new BzCenterLayout());
    panel.add(progressBar);
    createProgressBar();
  }
  
  private void createProgressBar() {
    JProgressBar bar = progressBar;
    // The bar's 0 to 100 range matches the progress percentage, so the timer can copy the value
    // unchanged.
    Dimension size = new Dimension(240, 20);
    bar.setPreferredSize(size);
    bar.setMinimum(0);
    bar.setMaximum(100);
    bar.setStringPainted(true);
  }
  
  private void createButtonsPanel0() {
    JPanel panel = buttonsPanel0;
    BzBorder border1 = new BzBorder();
    border1.setOuterBevelType(2);
    EmptyBorder border2 = new EmptyBorder(8, 8, 8, 8);
    panel.setBorder(BorderFactory.createCompoundBorder(border1, border2));
    panel.setLayout(new FlowLayout());
    panel.add(cancelButton);
    // Wires the button to the shared listener, which dispatches on the event source.
    createButton(cancelButton);
  }
  
  private void createButton(JButton button) {
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        button_actionPerformed(e);
      }
    });
  }
  
  private void button_actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == cancelButton)
      cancelButton_actionPerformed(e);
  }
  
  /**
   * Routes Cancel through processWindowEvent so it takes the same path as the close box: the
   * closing handler.
   */
  private void cancelButton_actionPerformed(ActionEvent e) {
    WindowEvent windowEvent = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
    processWindowEvent(windowEvent);
  }
  
  private void useLanguage() {
    // Texts come from Global.getResourceText by resource number.
    setTitle(Global.getResourceText(2800));
    cancelButton.setText(Global.getResourceText(1001));
  }
  
  /**
   * Sets abort before joining so the worker's loops stop, then blocks the event thread until the
   * worker returns. join also makes the worker's write to jobDone visible here. An interrupt
   * during join is ignored and closing goes on. Hiding the modal dialog lets the caller's
   * setVisible(true) return.
   */
  private void exportToFileDialog_windowClosing(WindowEvent e) {
    abort = true;
    try {
      exportThread.join();
    }
    catch (InterruptedException ex) {
    }
    timer.stop();
    setVisible(false);
    // A successful export and a cancel that returns true both end here without a message.
    if (jobDone)
      return;
    Object[] buttons = {Global.getResourceText(1006)};
    JOptionPane optionPane = new JOptionPane(Global.getResourceText(2801),
        JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
        buttons, buttons[0]);
    JDialog dialog = optionPane.createDialog(this, Global.getResourceText(2802));
    dialog.setVisible(true);
  }
  
  /**
   * Starting on open, not in the constructor, ties the export to the dialog being shown.
   */
  private void exportToFileDialog_windowOpened(WindowEvent e) {
    exportThread.start();
    timer.start();
  }

  /**
   * Picks an export routine by what and fileType; each routine returns true on success or cancel
   * and false when the file can't be opened or written.
   */
  private class Exporter {
    /**
     * An unknown what returns false, which makes the closing handler show the error box.
     */
    public boolean export(int what) {
      switch (what) {
      case Global.DESCRIPTION:
        if (ExportToFileDialog.this.fileType == EXCEL_FILE) {
          return exportDescriptionToExcel();
        } else {
          return exportDescriptionToText();
        }
      case Global.R:
        if (ExportToFileDialog.this.fileType == EXCEL_FILE) {
          return exportRtoExcel();
        } else {
          return exportRtoCsv();
        }
      default:
        return false;
      }
    }
    private boolean exportDescriptionToExcel() {
      // The workbook holds the description in cell A1 only; try-with-resources closes the stream,
      // and any exception, including failure to open the file, returns false.
      HSSFWorkbook wb = new HSSFWorkbook();
      HSSFSheet sheet = wb.createSheet();
      sheet.createRow(0).createCell(0).setCellValue(new HSSFRichTextString(Global.query.description.text));
      try (FileOutputStream out = new FileOutputStream(ExportToFileDialog.this.fileName)) {
        wb.write(out);
        progress = 100;
        out.flush();
        return true;
      }
      catch (Exception e) {
        return false;
      }
    }
    /**
     * Used for both text and CSV types; getBytes() encodes with the platform default charset, and
     * progress jumps straight to 100.
     */
    private boolean exportDescriptionToText() {
      try (FileOutputStream out = new FileOutputStream(ExportToFileDialog.this.fileName)) {
        out.write(Global.query.description.text.getBytes());
        progress = 100;
        out.flush();
      }
      catch (Exception e) {
        return false;
      }
      return true;
      
    }
    
    /**
     * Builds the whole workbook in memory and opens the file only at the end, so a cancel returns
     * before the file is created or overwritten.
     */
    private boolean exportRtoExcel(){
      HSSFWorkbook wb = new HSSFWorkbook();
      HSSFSheet sheet = wb.createSheet();
      // setColumnWidth takes units of 1/256 of a character, so a width of 16 gives 16 * 250 =
      // 4000, about 15.6 characters.
      final int WIDTH_RATIO = 250;

      // Header resources for the seven R-item cells, columns 0 to 6.
      int[] COLUMNS = new int[]{
          //resource indexes
            2702,
            2703,
            2704,
            2705,
            2712,
            1200,
            1201};
        final int PRIMARY_COLUMN_COUNT = COLUMNS.length;
        //column widthes
        int COLUMNS_W[] = new int[]{10,10,10,16,20,10,13,11,12,12,10};
        
        // Header resources for the xi rows, written one column to the right, into columns 1 to 10.
        int[] COLUMNS_X = new int[]{
            2715,
            1202,
            1203,
            2710,
            2711,
            1214,
            2709,
            2717,
            2702,
            2703};

        // Row 0 holds the R-item headers.
        HSSFRow row = sheet.createRow(0);
        //primary column prompts
        for (int columnIndex = 0; columnIndex < PRIMARY_COLUMN_COUNT; columnIndex++) {
          HSSFCell cell = row.createCell(columnIndex);
          String text = Global.getResourceText(COLUMNS[columnIndex]);
          cell.setCellValue(new HSSFRichTextString(text));
        }
        // The eleven widths cover columns 0 to 10, the widest span any row uses.
        for (int columnIndex = 0; columnIndex < COLUMNS_W.length; columnIndex++) {
          sheet.setColumnWidth(columnIndex, COLUMNS_W[columnIndex] * WIDTH_RATIO);
        }
        //primary column align
        short[] primaryAlign = new short[]{HSSFCellStyle.ALIGN_LEFT,
            HSSFCellStyle.ALIGN_LEFT,
            HSSFCellStyle.ALIGN_RIGHT,
            HSSFCellStyle.ALIGN_LEFT,
            HSSFCellStyle.ALIGN_RIGHT,
            HSSFCellStyle.ALIGN_RIGHT,
            HSSFCellStyle.ALIGN_RIGHT};
        //secondary column align
        short[] secondaryAlign = new short[]{HSSFCellStyle.ALIGN_CENTER,
            HSSFCellStyle.ALIGN_RIGHT,
            HSSFCellStyle.ALIGN_RIGHT,
            HSSFCellStyle.ALIGN_RIGHT,
            HSSFCellStyle.ALIGN_RIGHT,
            HSSFCellStyle.ALIGN_RIGHT,
            HSSFCellStyle.ALIGN_RIGHT,
            HSSFCellStyle.ALIGN_RIGHT,
            HSSFCellStyle.ALIGN_RIGHT,
            HSSFCellStyle.ALIGN_RIGHT};

        // One style for each alignment: a workbook holds only about 4000 styles.
        HSSFCellStyle[] primaryStyles = new HSSFCellStyle[primaryAlign.length];
        for (int j = 0; j < primaryAlign.length; j++) {
          // primaryStyles[j] styles column j of each R row; secondaryStyles[k] styles column k + 1
          // of each xi row.
          primaryStyles[j] = wb.createCellStyle();
          primaryStyles[j].setAlignment(primaryAlign[j]);
        }
        HSSFCellStyle[] secondaryStyles = new HSSFCellStyle[secondaryAlign.length];
        for (int k = 0; k < secondaryAlign.length; k++) {
          secondaryStyles[k] = wb.createCellStyle();
          secondaryStyles[k].setAlignment(secondaryAlign[k]);
        }

        Data.RList rList = Global.query.rList;
        int count = rList.getCount();
        Data.RItem rItem = null;
        Data.XiItem xiItem = null;
        
        DateFormat dateFormat = null;
        NumberFormat format = null;
        String text = null;
        //fill row
        rowIndex = 1;
        // Rows start at 1 below the header; abort is checked before each R item.
        for (int i = 0; i < count && !abort; i++) {
          row = sheet.createRow(rowIndex);
          rItem = (Data.RItem)rList.getItem(i);
          int columnIndex = 0;
          // Date and time of the same timestamp go into two cells using the default locale's
          // MEDIUM formats.
          dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
          text = dateFormat.format(rItem.date.getTime());
          HSSFCell cell = row.createCell(columnIndex++);
          cell.setCellValue(new HSSFRichTextString(text));
          dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
          text = dateFormat.format(rItem.date.getTime());
          cell = row.createCell(columnIndex++);
          cell.setCellValue(new HSSFRichTextString(text));
          cell = row.createCell(columnIndex++);
          // The number, base, step and xi count are numeric cells; the other cells hold text.
          cell.setCellValue(rItem.number);
          
          text = "";
          // The material name follows the UI language; in any language but English or Russian the
          // cell stays empty.
          if (Global.languageResource.getLanguage().compareToIgnoreCase(
              "english") == 0) {
            text = Global.query.materialList.getNameById(rItem.materialEng);
          }
          if (Global.languageResource.getLanguage().compareToIgnoreCase(
              "russian") == 0) {
            text = Global.query.materialList.getNameById(rItem.materialRus);
          }
          cell = row.createCell(columnIndex++);
          cell.setCellValue(new HSSFRichTextString(text));
          cell = row.createCell(columnIndex++);
          cell.setCellValue(rItem.measureBaseL);
          cell = row.createCell(columnIndex++);
          cell.setCellValue(rItem.step);
          cell = row.createCell(columnIndex++);
          cell.setCellValue(rItem.xiList.getCount());
          //style
          for (int j = 0; j < primaryAlign.length; j++) {
            HSSFCellStyle cellStyle = primaryStyles[j];
            // getCell returns null for a column without a cell, which is then skipped.
            cell = row.getCell(j);
            if (cell != null)
              cell.setCellStyle(cellStyle);
          }
          rowIndex++;
          //the next row
          if (rItem.xiList.getCount() > 0) {
            //secondary column prompts
            row = sheet.createRow(rowIndex);
            // The secondary header row is written only for an R item that has xi items.
            for (int j = 0; j < COLUMNS_X.length; j++) {
              HSSFCell cell1 = row.createCell(j + 1);
              String text1 = Global.getResourceText(COLUMNS_X[j]);
              cell1.setCellValue(new HSSFRichTextString(text1));
            }
            rowIndex++;
            //xi data
            for (int j = 0; j < rItem.xiList.getCount(); j++) {
              // One row per xi item, columns 1 to 10.
              row = sheet.createRow(rowIndex);
              xiItem = rItem.xiList.getItem(j);
              columnIndex = 1;
              text = Integer.toString(xiItem.number);
              cell = row.createCell(columnIndex++);
              cell.setCellValue(new HSSFRichTextString(text));
              text = Global.hToStr(xiItem.h1);
              cell = row.createCell(columnIndex++);
              cell.setCellValue(new HSSFRichTextString(text));
              text = Global.hToStr(xiItem.h2);
              cell = row.createCell(columnIndex++);
              cell.setCellValue(new HSSFRichTextString(text));
              // Exactly one fraction digit with the default half-even rounding: a t of 12.36 shows
              // as 12.4 in a locale with a dot.
              format = NumberFormat.getInstance();
              format.setMinimumFractionDigits(1);
              format.setMaximumFractionDigits(1);
              text = format.format(xiItem.t);
              cell = row.createCell(columnIndex++);
              cell.setCellValue(new HSSFRichTextString(text));
              // The cast truncates toward zero, so a v of 3.9 shows as 3.
              text = Integer.toString((int) xiItem.v);
              cell = row.createCell(columnIndex++);
              cell.setCellValue(new HSSFRichTextString(text));
              text = Global.energyToStr(xiItem);
              cell = row.createCell(columnIndex++);
              cell.setCellValue(new HSSFRichTextString(text));
              text = Global.rToStr(xiItem.x, Global.rUnits);
              cell = row.createCell(columnIndex++);
              cell.setCellValue(new HSSFRichTextString(text));
              text = Global.firstLevelKtoStr(xiItem.firstLevelK);
              cell = row.createCell(columnIndex++);
              cell.setCellValue(new HSSFRichTextString(text));
              dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
              text = dateFormat.format(xiItem.date.getTime());
              cell = row.createCell(columnIndex++);
              cell.setCellValue(new HSSFRichTextString(text));
              dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
              text = dateFormat.format(xiItem.date.getTime());
              cell = row.createCell(columnIndex++);
              cell.setCellValue(new HSSFRichTextString(text));
              //style
              for (int k = 0; k < secondaryAlign.length; k++) {
                HSSFCellStyle cellStyle = secondaryStyles[k];
                cell = row.getCell(k + 1);
                if (cell != null)
                  cell.setCellStyle(cellStyle);
              }
              // rowIndex is advanced first so the signal block starts below the xi row.
              rowIndex++;
              // Pairs the xi samples with the scale factors held by their R item.
              SignalData xiData = new SignalData();
              xiData.signal = xiItem.getSignal();
              xiData.kY = rItem.signalKY;
              xiData.deltaX = rItem.signalDeltaX;
              if (!exportSignalToExcel(wb, sheet, xiData, rItem))
                return false;
              // A cancel inside an xi list returns true before the write, so no file is written.
              if (abort)
                return true;
            }
            // Leaves an empty row after each xi block.
            rowIndex++;
          }
          // Multiplying before dividing keeps whole percentages: the third item of eight gives 3 *
          // 100 / 8 = 37. With count 0 the loop never runs, so there is no division by zero.
          progress = (i + 1) * 100 / count;
        }
        // A cancel between R items writes nothing either.
        if (abort)
          return true;
        //write all
        try (FileOutputStream out = new FileOutputStream(fileName)) {
          // Only this write touches the file; progress reaches 100 once the workbook is written.
          wb.write(out);
          progress = 100;
          out.flush();
        }
        catch (Exception e) {
          return false;
        }
        return true;
    }
    /**
     * Opens the file at once and writes a header, then one buffered block of "label, value" lines
     * per R item, each written as soon as it is built. A cancel closes the file and returns true,
     * keeping the blocks already written.
     */
    private boolean exportRtoCsv() {
      FileOutputStream out = null;
      try {
        out = new FileOutputStream(fileName);
      }
      catch (Exception e) {
        return false;
      }
      StringBuffer buff = new StringBuffer();
      // The header is three label-value lines and an empty line.
      String text = toCsvStr(Global.getResourceText(2806));
      buff.append(text + ", ");
      text = toCsvStr(Global.getResourceText(2807));
      buff.append(text + "\r\n");
      text = toCsvStr(Global.getResourceText(2810));
      buff.append(text + ", ");
      text = toCsvStr(Integer.toString(7714));
      buff.append(text + "\r\n");
      text = toCsvStr(Global.getResourceText(2811));
      buff.append(text + ", ");
      text = toCsvStr(commaAsDot(Float.toString(0.12962963F)));
      buff.append(text + "\r\n");
      buff.append("\r\n");
      try {
        // getBytes() uses the platform default charset, as in the rest of this method.
        out.write(buff.toString().getBytes());
      }
      catch (Exception exception) {
        try { out.close(); } catch (Exception e) {}
        return false;
      }

      Data.RList rList = Global.query.rList;
      int count = rList.getCount();
      Data.RItem rItem = null;
      Data.XiItem xiItem = null;
      DateFormat dateFormat = null;
      for (int i = 0; i < count && !abort; i++) {
        // The buffer is reused and cleared for each R item.
        buff.setLength(0);
        rItem = (Data.RItem)rList.getItem(i);

        text = toCsvStr(Global.getResourceText(2702));
        buff.append(text + ", ");
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        text = dateFormat.format(rItem.date.getTime());
        buff.append(toCsvStr(text) + "\r\n");

        text = toCsvStr(Global.getResourceText(2703));
        buff.append(text + ", ");
        dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        text = dateFormat.format(rItem.date.getTime());
        buff.append(toCsvStr(text) + "\r\n");

        text = toCsvStr(Global.getResourceText(2704));
        buff.append(text + ", ");
        text = Integer.toString(rItem.number);
        buff.append(toCsvStr(text) + "\r\n");

        text = toCsvStr(Global.getResourceText(2705));
        buff.append(text + ", ");
        text = "";
        if (Global.languageResource.getLanguage().compareToIgnoreCase(
            "english") == 0) {
          text = Global.query.materialList.getNameById(rItem.materialEng);
        }
        if (Global.languageResource.getLanguage().compareToIgnoreCase(
            "russian") == 0) {
          text = Global.query.materialList.getNameById(rItem.materialRus);
        }
        // As in the Excel export, the material is empty in any language but English or Russian.
        buff.append(toCsvStr(text) + "\r\n");

        text = toCsvStr(Global.getResourceText(2712));
        buff.append(text + ", ");
        text = Integer.toString(rItem.measureBaseL);
        // commaAsDot makes numeric values use dots whatever the locale's decimal sign, so "0,5"
        // becomes "0.5".
        buff.append(toCsvStr(commaAsDot(text)) + "\r\n");

        text = toCsvStr(Global.getResourceText(1200));
        buff.append(text + ", ");
        text = Integer.toString(rItem.step);
        buff.append(toCsvStr(commaAsDot(text)) + "\r\n");

        text = toCsvStr(Global.getResourceText(1201));
        buff.append(text + ", ");
        text = Integer.toString(rItem.xiList.getCount());
        buff.append(toCsvStr(commaAsDot(text)) + "\r\n");

        if (rItem.xiList.getCount() > 0) {
          for (int j = 0; j < rItem.xiList.getCount(); j++) {
            // A ";---" line opens each xi item's block.
            buff.append(";---\r\n");
            xiItem = rItem.xiList.getItem(j);
            text = toCsvStr(Global.getResourceText(2715));
            buff.append(text + ", ");
            text = Integer.toString(xiItem.number);
            buff.append(toCsvStr(commaAsDot(text)) + "\r\n");

            text = toCsvStr(Global.getResourceText(1202));
            buff.append(text + ", ");
            text = Global.hToStr(xiItem.h1);
            buff.append(toCsvStr(commaAsDot(text)) + "\r\n");

            text = toCsvStr(Global.getResourceText(1203));
            buff.append(text + ", ");
            text = Global.hToStr(xiItem.h2);
            buff.append(toCsvStr(commaAsDot(text)) + "\r\n");

            text = toCsvStr(Global.getResourceText(2710));
            buff.append(text + ", ");
            // Here t goes through Global.tToStr, while the Excel export formats it with one
            // fraction digit.
            text = Global.tToStr(xiItem.t);
            buff.append(toCsvStr(commaAsDot(text)) + "\r\n");

            text = toCsvStr(Global.getResourceText(2711));
            buff.append(text + ", ");
            text = Integer.toString((int) xiItem.v);
            buff.append(toCsvStr(commaAsDot(text)) + "\r\n");

            text = toCsvStr(Global.getResourceText(1214));
            buff.append(text + ", ");
            // Rounded half-even as energyToStr does it, but without its grouping.
            text = xiItem.energyEnabled ? Long.toString((long)Math.rint(xiItem.energy)) : "";
            // An item with energy disabled gets an empty value after its label.
            buff.append(toCsvStr(commaAsDot(text)) + "\r\n");

            text = toCsvStr(Global.getResourceText(2709));
            buff.append(text + ", ");
            text = Global.rToStr(xiItem.x, Global.rUnits);
            buff.append(toCsvStr(commaAsDot(text)) + "\r\n");

            text = toCsvStr(Global.getResourceText(2717));
            buff.append(text + ", ");
            text = Global.firstLevelKtoStr(xiItem.firstLevelK);
            buff.append(toCsvStr(commaAsDot(text)) + "\r\n");

            text = toCsvStr(Global.getResourceText(2702));
            buff.append(text + ", ");
            dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            text = dateFormat.format(xiItem.date.getTime());
            buff.append(toCsvStr(text) + "\r\n");

            text = toCsvStr(Global.getResourceText(2703));
            buff.append(text + ", ");
            dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            text = dateFormat.format(xiItem.date.getTime());
            buff.append(toCsvStr(text) + "\r\n");

            SignalData data = new SignalData();
            data.signal = xiItem.getSignal();
            data.kY = rItem.signalKY;
            data.deltaX = rItem.signalDeltaX;
            // Signal lines go into the same buffer, after the xi item's fields.
            if (!exportSignalToCsv(buff, data, rItem)) {
              try { out.close(); } catch (Exception e) {}
              return false;
            }
            // On cancel the current R item's buffer is dropped; earlier items stay in the file.
            if (abort) {
              try { out.close(); } catch (Exception e) {}
              return true;
            }
          }
        }

        // Ends each R item's block.
        buff.append(";==========\r\n");
        //write rItem to a file
        try {
          out.write(buff.toString().getBytes());
        }
        catch (Exception exception) {
          try { out.close(); } catch (Exception e) {}
          return false;
        }
        // Same integer percentage as the Excel export, updated after each R item is written.
        progress = (i + 1) * 100 / count;
      }
      try {
        progress = 100;
        out.flush();
        out.close();
      }
      catch (Exception exception) {
        return false;
      }
      return true;
    }
  }
  
  /**
   * Runs one export on a worker thread and stores the result in jobDone. When aborted it returns
   * at once, since the closing handler is already waiting in join.
   */
  private class ExportThread extends Thread {
    private JDialog dialog = null;
    
    public ExportThread(JDialog dialog) {
      this.dialog = dialog;
    }
    
    public void run() {
      jobDone = exporter.export(what);
      if (abort)
        return;
      if (dialog != null) {
        // Posting to the system queue has the closing event handled on the event thread, not on
        // this worker.
        WindowEvent windowEvent = new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING);
        EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        queue.postEvent(windowEvent);
      }
    }
  }
  
  private void createTimer() {
    // A Swing Timer fires on the event thread, so the bar is touched only there.
    timer = new Timer(100, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        timer_actionPerformed(e);
      }
    });
  }
  
  private void timer_actionPerformed(ActionEvent e) {
    JProgressBar bar = progressBar;
    // Skips repainting when the percentage hasn't changed since the last tick.
    if (bar.getValue() == progress)
      return;
    bar.setValue(progress);
    bar.setString(progress + "%");
  }

  /**
   * The setters must be called before the dialog is shown, since the worker reads these fields
   * once started.
   */
  public void setWhat(int what) {
    this.what = what;
  }
  
  public int getWhat() {
    return this.what;
  }
  
  public void setFileType(int fileType) {
    this.fileType = fileType;
  }
  
  public int getFileType() {
    return this.fileType;
  }
  
  public void setFileName(String fileName) {
    this.fileName = fileName;
  }
  
  public String getFileName() {
    return this.fileName;
  }
  
  /**
   * Off by default; while false both signal exporters add nothing and return true.
   */
  public void setSignalTableEnabled(boolean on) {
    this.signalTableEnabled = on;
  }
  
  /**
   * Lays samples out across pairs of rows, x values in the first row and scaled amplitudes in the
   * second, at most 100 samples per pair from column 5. Column 4 of each pair holds the labels,
   * and column 3 of the first pair holds a title. With 250 samples it writes pairs of 100, 100 and
   * 50 and moves rowIndex down 6 rows.
   */
  public boolean exportSignalToExcel(HSSFWorkbook wb, HSSFSheet sheet, SignalData xiData,
      Data.Item rItem) {
    HSSFRow row1 = null;
    HSSFRow row2 = null;
    if (!this.signalTableEnabled)
      return true;
    if (xiData == null)
      return true;
    short[] signal = xiData.signal;
    if (signal == null)
      return true;
    final int maxI = 100;
    int m = 0;
    final int j0 = 5;
    int j = j0;
    int n = signal.length;
    float kY = xiData.kY;
    float deltaX = xiData.deltaX;
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMinimumFractionDigits(6);
    nf.setMaximumFractionDigits(6);
    NumberFormat nf1 = NumberFormat.getInstance();
    nf1.setMinimumFractionDigits(3);
    nf1.setMaximumFractionDigits(3);
    for (int i = 0; i < n; i++) {
      // abort is checked before each sample, so a cancel returns within one cell.
      if (this.abort)
        return true;
      float x = i*deltaX;
      // Only samples with a negative x are skipped.
      if (x < 0f)
        continue;
      // The row pair is created only when a sample is about to be written.
      if (row1 == null) {
        row1 = sheet.createRow(this.rowIndex);
        row2 = sheet.createRow(this.rowIndex + 1);
      }
      // m counts written samples, so the title goes only on the first pair.
      if (m == 0) {
        HSSFCell cell = row1.createCell(j0 - 2);
        cell.setCellValue(new HSSFRichTextString(Global.getResourceText(
          2803)));
      }
      // Every 100th written sample starts a new pair: labels go in column 4 and j goes back to 5.
      if (m % maxI == 0) {
        j = j0;
        HSSFCell cell = row1.createCell(j - 1);
        cell.setCellValue(new HSSFRichTextString(Global.getResourceText(
          2804)));
        cell = row2.createCell(j - 1);
        cell.setCellValue(new HSSFRichTextString(Global.getResourceText(
          2805)));
      }
      HSSFCell cell1 = row1.createCell(j);
      cell1.setCellValue(new HSSFRichTextString(nf.format(x)));
      cell1 = row2.createCell(j);
      // Amplitude is the raw sample times kY with three decimals; x has six decimals, with the
      // locale's default grouping.
      cell1.setCellValue(new HSSFRichTextString(nf1.format(signal[i] * kY)));
      j++;
      // A pair closes after the last sample or its 100th written one (m = 99 gives 99 % 100 = 99),
      // moving rowIndex past both rows.
      if ((i == n - 1) || (m % maxI == maxI - 1)) {
        this.rowIndex += 2;
        row1 = null;
        row2 = null;
      }
      m++;
    }
    return true;
  }
  
  /**
   * Appends a heading line, then one "x, y" line per sample with a non-negative x, into the
   * caller's buffer; it always returns true.
   */
  public boolean  exportSignalToCsv(StringBuffer buff, SignalData xiData,
      Data.Item rItem) {
    if (!this.signalTableEnabled)
      return true;
    if (xiData == null)
      return true;
    short[] signal = xiData.signal;
    if (signal == null)
      return true;
    String text = Global.getResourceText(2808);
    buff.append(toCsvStr(text) + ", ");
    text =  Global.getResourceText(2809);
    buff.append(toCsvStr(text) + "\r\n");
    int n = signal.length;
    float kY = xiData.kY;
    float deltaX = xiData.deltaX;
    // No grouping: commaAsDot would make 1,000.000000 of a comma-grouped 1000 into 1.000.000000.
    NumberFormat nf = NumberFormat.getInstance();
    // The existing comment's example: grouping off keeps a value of 1000 as 1000.000000.
    nf.setGroupingUsed(false);
    nf.setMinimumFractionDigits(6);
    nf.setMaximumFractionDigits(6);
    NumberFormat nf1 = NumberFormat.getInstance();
    nf1.setGroupingUsed(false);
    nf1.setMinimumFractionDigits(3);
    nf1.setMaximumFractionDigits(3);
    for (int i = 0; i < n; i++) {
      float x = i*deltaX;
      if (x < 0f)
        continue;
      text = nf.format(x);
      buff.append(toCsvStr(commaAsDot(text)) + ", ");
      text = nf1.format(signal[i] * kY);
      buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
    }
    return true;
  }
  
  private static class SignalData {
    public short[] signal = null;
    public float deltaX = 0;
    public float kY = 0;
  }
  
  /**
   * Quotes text that holds a comma or a space: "a b" becomes "\"a b\"", while "abc" is returned
   * unchanged.
   */
  private static String toCsvStr(String text) {
    if ((text.indexOf(",") < 0) && (text.indexOf(" ") < 0))
      return text;
    StringBuffer buff = new StringBuffer();
    buff.append('"');
    buff.append(text);
    buff.append('"');
    return buff.toString();
  }
  
  /**
   * Pads with spaces on the right up to len: ("ab", 4) gives "ab  ", and longer text comes back
   * unchanged.
   */
  private static String formatField(String text, int len) {
    StringBuffer buff = new StringBuffer(text);
    for (int i = text.length(); i < len; i++)
      buff.append(' ');
    return buff.toString();
  }
  
  /**
   * Replaces every comma with a dot, so "1,5" becomes "1.5"; other characters are copied
   * unchanged.
   */
  private static String commaAsDot(String text) {
    StringBuffer buff = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch == ',')
        ch = '.';
      buff.append(ch);
    }
    return buff.toString();
  }
}
