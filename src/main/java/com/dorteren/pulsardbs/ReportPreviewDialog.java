/*
 * Shows a report in a modal preview window, then prints it or exports it to an Excel file. setWhat
 * picks the generator: DescriptionReport, RReport or a plain Report with no pages. When the window
 * opens, makeBook asks that generator for its page count by running its print routine with no
 * graphics, and wraps it in a Book. PrintPreview then paints the current page by calling the same
 * Printable, scaled for screen resolution and zoom. The inner classes read the dialog's fields
 * currentPage, zoom, recordIndex and the section flags. The flags and setRecordIndex must be set
 * before setWhat and before the dialog is shown.
 */
package com.dorteren.pulsardbs;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jfree.chart.plot.XYPlot;

/**
 * Modal dialog whose toolbar drives the shared currentPage and zoom fields. Every change goes
 * through setControlsState and a repaint of the preview panel.
 */
class ReportPreviewDialog extends JDialog {
  private JPanel mainPanel = new JPanel();
  private JToolBar toolBar = new JToolBar();
  private JButton printerSetupButton = new JButton();
  private JButton printButton = new JButton();
  private JButton excelButton = new JButton();
  private JButton zoomInButton = new JButton();
  private JButton zoomOutButton = new JButton();
  private JLabel zoomLabel1 = new JLabel();
  private JLabel zoomLabel2 = new JLabel();
  private JComboBox zoomComboBox = new JComboBox();
  private JButton firstPageButton = new JButton();
  private JButton lastPageButton = new JButton();
  private JButton prevPageButton = new JButton();
  private JButton nextPageButton = new JButton();
  private JLabel pageLabel1 = new JLabel();
  private JLabel pageLabel2 = new JLabel();
  private JLabel pageLabel3 = new JLabel();
  private JSpinner pageSpinner = new JSpinner();
  private JScrollPane scrollPane = new JScrollPane();
  /**
   * Panel that is the scroll pane's view. setViewport sizes it from the page format and zoom, and
   * it paints one page of book.
   */
  private PrintPreview preview = new PrintPreview();
  
  /**
   * Set by setWhat; the Excel handler exports only when it equals Global.R.
   */
  private int what = -1;            // что выводится (-1 - нет данных)
  /**
   * The default Report's print returns 0 pages, so until setWhat picks a generator the book is
   * empty and every toolbar control is disabled.
   */
  private Report report = new Report(); // базовый класс генератора выводимого отчета
  /**
   * Null until the window opens; getPageCount reports 0 pages while it is null, and PrintPreview
   * paints nothing.
   */
  private Book book = null;         // книга вывода
  /**
   * Zero-based page index; the page spinner shows it plus one.
   */
  private int currentPage = 0;      // номер отображаемой на экране страницы
  /**
   * Kept within ZOOM_MIN..ZOOM_MAX by the zoom buttons and by the combo box handler.
   */
  private int zoom = 100;           // коэфициент уменьшения/увеличения в процентах
  
  /**
   * RReport.print reads this flag on every call, so changing it needs a new book to take effect.
   */
  private boolean serieChartEnabled = false; //использовать для отображения серии диаграму
  /**
   * XReport's constructor also reads this flag, to raise minimalHeight.
   */
  private boolean signalTableEnabled = false; //использовать для отображения сигнала таблицу
  /**
   * Read both by XReport's constructor (for minimalHeight) and by RReport.print when it lays out
   * pages.
   */
  private boolean signalChartEnabled = false; //использовать для отображения сигнала диаграму
  /**
   * Read by RReport.print when it decides whether a record starts on a fresh page.
   */
  private boolean newPageEnabled = false;     //новая страница включена
  
  /**
   * RReport.print and exportR each cover only the single record at this index.
   */
  private int recordIndex = -1; //индекс выводимой записи в списке RList

  private final static int ZOOM_MIN = 25;
  private final static int ZOOM_MAX = 200;
  /**
   * Line pitch, in page units, used by DescriptionReport and by getRowsPerPage.
   */
  private final static int ROW_HEIGHT = 12;

  private final static int FONT_SIZE = 10; //размер шрифта по умолчаню
  private final static int TITLE_FONT_SIZE = 12; //размер шрифта подзаголовков таблиц
  
  // параметры всех сгенерированных отчетов
  private final static int HEADER_HEIGHT = 5;		//высота заголовка
  /**
   * Page units here are those of PageFormat, that is, 1/72 inch.
   */
  private final static int FOOTER_HEIGHT = 5;		//высота подвала
  private final static int SEPARATOR_HEIGHT = 4;	//высота разделителя

  // для диаграммы сигнала
  private final static int SIGNAL_TITLE_HEIGHT = 18; 	//высота текста зоголовка диаграммы
  private final static int SIGNAL_CHART_HEIGHT = 160;	//высота диаграммы
  
  // для диаграммы серии
  protected static int SERIE_CHART_HEIGHT = 320;	//высота диаграммы (выставляется по высоте страницы)
	
  // для всех таблиц
  private final static int TABLE_FONT_SIZE = 10;	//размер шрифта таблицы
  private final static int TABLE_HEADER_HEIGHT = 16; //высота заголовков таблицы
  private final static int TABLE_ROW_HEIGHT = 16; 	//высота строк таблицы
  
  // таблица отдельных показаний
  private final static int SUBTABLE_X_OFFSET = 60; 	//смещение таблицы
  
  // таблица сигнала
  private final static int SIGNAL_TABLE_X_OFFSET = 80; //смещение таблицы
  /**
   * Width of one of the ten sample cells in each row of the signal table.
   */
  private final static int SIGNAL_TABLE_CELL_WIDTH = 40; //ширина ячейка таблицы

  /**
   * Конструктор.
   * @param parent родительское окно
   */
  public ReportPreviewDialog(Frame parent) {
    super(parent);
    setModal(true);
    setContentPane(mainPanel);
    // Builds the layout before useLanguage fills in the texts and tooltips.
    createMainPanel();
    useLanguage();
    validate();
    // Starts at a fixed 600 by 600 pixels; setViewport later sets only the preview panel's size,
    // not the dialog's.
    Dimension size = new Dimension(600, 600);
    setSize(size);
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    setLocation(
      (int)(screenSize.getWidth() - getWidth()) /  2,
      (int)(screenSize.getHeight() - getWidth()) / 2
    );
    // The book is built when the window opens, not in the constructor, so setWhat, the flag
    // setters and setRecordIndex called between construction and setVisible are honoured.
    addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        dialog_windowOpened(e);
      }
    });
  }
  private void dialog_windowOpened(WindowEvent e) {
    // makeBook runs the generator in counting mode; setViewport and setControlsState then size the
    // panel and enable the controls for that page count.
    book = makeBook();
    setViewport();
    setControlsState();
  }
  /**
   * The toolbar goes north and the scrollable preview in the centre; the helpers then fill in
   * both.
   */
  public void createMainPanel() {
    JPanel panel = mainPanel;
    panel.setLayout(new BorderLayout());
    panel.add(toolBar, BorderLayout.NORTH);
    panel.add(scrollPane, BorderLayout.CENTER);
    createToolBar();
    createScrollPane();
  }
  /**
   * Adds the components in display order first, then gives the buttons their icons and listeners
   * and sets up the combo box and spinner.
   */
  private void createToolBar() {
    JToolBar bar = toolBar;
    bar.setFloatable(false);
    bar.add(printerSetupButton);
    bar.add(printButton);
    bar.add(excelButton);
    bar.addSeparator();
    bar.add(zoomInButton);
    bar.add(zoomOutButton);
    bar.addSeparator();
    bar.add(zoomLabel1);
    bar.addSeparator();
    bar.add(zoomComboBox);
    bar.addSeparator(new Dimension(2, 0));
    bar.add(zoomLabel2);
    bar.addSeparator();
    bar.add(firstPageButton);
    bar.add(prevPageButton);
    bar.add(nextPageButton);
    bar.add(lastPageButton);
    bar.addSeparator();
    // The glue pushes the page-number label, spinner and total to the right end of the toolbar.
    bar.add(Box.createGlue());
    bar.add(pageLabel1);
    bar.addSeparator();
    bar.add(pageSpinner);
    bar.addSeparator();
    bar.add(pageLabel2);
    bar.addSeparator();
    bar.add(pageLabel3);
    bar.addSeparator();
    createToolBarButton(printerSetupButton, "printersetup.gif");
    createToolBarButton(printButton, "print.gif");
    createToolBarButton(excelButton, "excel.gif");
    createToolBarButton(zoomInButton, "zoomin.gif");
    createToolBarButton(zoomOutButton, "zoomout.gif");
    createToolBarButton(firstPageButton, "firstpage.gif");
    createToolBarButton(prevPageButton, "prevpage.gif");
    createToolBarButton(nextPageButton, "nextpage.gif");
    createToolBarButton(lastPageButton, "lastpage.gif");
    createZoomComboBox();
    createPageSpinner();
  }
  /**
   * Создание кнопки панели инструментов
   */
  private void createToolBarButton(JButton button, String fileName) {
    // Icons are looked up on the classpath under /resources by file name.
    URL url = getClass().getResource("/resources/" + fileName);
    button.setIcon(new ImageIcon(url));
    // Every toolbar button gets a listener that forwards to the one dispatcher,
    // button_actionPerformed.
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        button_actionPerformed(e);
      }
    });
  }
  /**
   * Общий обработчик событий от кнопок панели инструментов
   */
  private void button_actionPerformed(ActionEvent e) {
    // Matches the event source by identity against each button field, and each button matches one
    // branch only.
    Object source = e.getSource();
    if(source == firstPageButton) firstPageButton_actionPerformed(e);
    if(source == prevPageButton) prevPageButton_actionPerformed(e);
    if(source == nextPageButton) nextPageButton_actionPerformed(e);
    if(source == lastPageButton) lastPageButton_actionPerformed(e);
    if(source == zoomInButton) zoomInButton_actionPerformed(e);
    if(source == zoomOutButton) zoomOutButton_actionPerformed(e);
    if(source == printButton) printButton_actionPerformed(e);
    if(source == printerSetupButton) printerSetupButton_actionPerformed(e);
    if(source == excelButton) excelButton_actionPerformed(e);
  }
  /**
   * Обработчик нажатия кнопки "На первую страницу"
   */
  private void firstPageButton_actionPerformed(ActionEvent e) {
    currentPage = 0;
    updatePreview();
  }
  /**
   * Обработчик нажатия кнопки "На предыдущую страницу"
   */
  private void prevPageButton_actionPerformed(ActionEvent e) {
    // At the first page nothing changes and there is no repaint.
    if(currentPage <= 0) return;
    currentPage--;
    updatePreview();
  }
  /**
   * Обработчик нажатия кнопки "На следующую страницу"
   */
  private void nextPageButton_actionPerformed(ActionEvent e) {
    // With 5 pages the last index is 4, so from page 4 the button does nothing.
    if(currentPage >= getPageCount() - 1) return;
    currentPage++;
    updatePreview();
  }
  /**
   * Обработчик нажатия кнопки "На последную страницу"
   */
  private void lastPageButton_actionPerformed(ActionEvent e) {
    // Jumps to the last zero-based index; with 7 pages that is 6.
    currentPage = getPageCount() - 1;
    updatePreview();
  }
  /**
   * Обработчик нажатия кнопки "Увеличить размер"
   */
  private void zoomInButton_actionPerformed(ActionEvent e) {
    // Steps by 25 percent and clamps, so 175 goes to 200, and a typed 190 plus 25 gives 215, which
    // is clamped to 200.
    zoom += 25;
    if(zoom > ZOOM_MAX) zoom = ZOOM_MAX;
    // The panel is resized before the repaint so the scroll pane's extent matches the new scale.
    setViewport();
    updatePreview();
  }
  /**
   * Обработчик нажатия кнопки "Уменьшить размер"
   */
  private void zoomOutButton_actionPerformed(ActionEvent e) {
    // A typed 40 minus 25 gives 15, which is clamped up to 25.
    zoom -= 25;
    if(zoom < ZOOM_MIN) zoom = ZOOM_MIN;
    setViewport();
    updatePreview();
  }
  /**
   * Обработчик нажатия кнопки "Напечатать"
   */
  private void printButton_actionPerformed(ActionEvent e) {
    PrinterJob job = PrinterJob.getPrinterJob();
    try {
      // printDialog returns false when cancelled, so nothing is printed. Any exception thrown
      // while printing is caught and ignored without a message.
      if(job.printDialog()) {
        // Using the preview's Book as the Pageable makes the printed pages the same pages, in the
        // same page format, as those on screen.
        job.setPageable(book);
        job.print();
      }
    } catch(Exception _e) {
    }
  }
  /**
   * Обработчик нажатия кнопки "Настроить принтер"
   */
  private void printerSetupButton_actionPerformed(ActionEvent e) {
    PrinterJob job = PrinterJob.getPrinterJob();
    // pageDialog hands back the very object it was given when the user cancels, so a reference
    // comparison tells whether a new format was chosen.
    PageFormat pf = job.pageDialog(getPageFormat());
    if(pf != getPageFormat()) {
      // The new format is stored globally and saved. The book is then rebuilt, because the page
      // count depends on the imageable area.
      Global.setPageFormat(pf);
      Global.save();
      book = makeBook();
      setViewport();
      updatePreview();
    }
  }
  /**
   * Обработчик нажатия кнопки "Excel"
   */
  private void excelButton_actionPerformed(ActionEvent e) {
	// Пользователь выбирает имя файла
	JFileChooser fileChooser = new JFileChooser();
	// Dialog title and approve-button text come from the resource table.
	fileChooser.setDialogTitle(Global.getResourceText(1163));
	fileChooser.setApproveButtonText(Global.getResourceText(1168));
	fileChooser.setCurrentDirectory(new File(Global.currentPath));
	// Only the two filters added below are offered; the Excel one is selected at the start.
	fileChooser.setAcceptAllFileFilterUsed(false);
	AllFilesFilter filter0 = new AllFilesFilter();
	filter0.setDescription(Global.getResourceText(1187));
	ExcelFileFilter filter1 = new ExcelFileFilter();
	filter1.setDescription(Global.getResourceText(1189));
	fileChooser.addChoosableFileFilter(filter0);
	fileChooser.addChoosableFileFilter(filter1);
	fileChooser.setFileFilter(filter1);
	setSaveFileChooserText(fileChooser);
	// Passing null as the approve text keeps the text set by setApproveButtonText.
	int result = fileChooser.showDialog(this, null);
	// The folder is remembered and saved before the result is checked, so browsing is kept even
	// when the user cancels.
	Global.currentPath = fileChooser.getCurrentDirectory().getAbsolutePath();
	Global.save();
	if(result != JFileChooser.APPROVE_OPTION) return;
	// The chosen name is checked, case-insensitively, for an .xls ending below.
	File file = fileChooser.getSelectedFile();
	// проверка правильности имени файла
    if(!(filter1 instanceof ExcelFileFilter)
	  || !file.getAbsolutePath().toLowerCase().endsWith(".xls")) { //$NON-NLS-1$
	  // A name without that ending gets one, so report becomes report.xls while DATA.XLS is kept
	  // as it is.
	  file = new File(file.getAbsolutePath() + ".xls");
	}
	// предложение перезаписи существующего файла
	if(file.exists()) {
      // Yes and No buttons with texts from resources; the first one is also the default.
      Object[] buttons = {Global.getResourceText(1004), Global.getResourceText(1005)}; //{"Да", "Нет"};
      Object[] options = buttons;
      final String message = Global.getResourceText(1178); //"Файл уже существует! Перезаписать?";
      final int optionType = JOptionPane.DEFAULT_OPTION;
      final int messageType = JOptionPane.QUESTION_MESSAGE;
      JOptionPane optionPane = new JOptionPane(
    	message, messageType, optionType,
    	null, options, options[0]
      );
      final String title = Global.getResourceText(1100); //"Подтверждение выполнения операции";
      // createDialog gives a modal dialog, so getValue below is read only after the user answers.
      JDialog dialog = optionPane.createDialog(this, title);
      dialog.setVisible(true);
      Object value = optionPane.getValue();
      // The value is null when the dialog is closed without choosing a button, and then nothing is
      // written.
      if(value == null) return;
      // Only the first option, yes, goes on to overwrite the file.
      if(!options[0].equals(value)) return;
	}
	// сохранение данных
	if(what == Global.R)
  	  exportR(file.getAbsolutePath());
  }
  /**
   * Установка текста в компонентах диалога сохранения файла.
   */
  private void setSaveFileChooserText(Component component) {
	// Walks the file chooser's component tree and replaces its English texts. Labels are matched
	// by prefix or suffix, and Cancel buttons by their text ignoring case.
	if(component instanceof JLabel) {
	  JLabel label = (JLabel)component;
	  String text = label.getText();
	  if(text != null) {
	    // The trailing space keeps this match apart from a label beginning with Files, which the
	    // next check handles.
	    if(text.startsWith("File ")) //$NON-NLS-1$
  	      label.setText(Global.getResourceText(1165));
	    if(text.startsWith("Files")) //$NON-NLS-1$
	      label.setText(Global.getResourceText(1166));
	    if(text.endsWith("In:")) //$NON-NLS-1$
  	      label.setText(Global.getResourceText(1167)); //"Папка:";
      }
    }
	else if(component instanceof JButton) {
	  JButton button = (JButton)component;
	  String text = button.getText();
	  if(text != null)
	    if(text.equalsIgnoreCase("Cancel")) //$NON-NLS-1$
	      button.setText(Global.getResourceText(1001));
	  // Clears the tooltip of every button found in the chooser, whatever its text.
	  button.setToolTipText(null);
	}
	else if(component instanceof Container) {
      Container container = (Container)component;
      // Labels and buttons are caught by the earlier branches, so only other containers are
      // searched further. Children are visited from last to first.
      for(int i = container.getComponentCount() - 1; i >= 0; i--)
    	setSaveFileChooserText(container.getComponent(i));
	}
  }
  /**
   * Обновление отображения
   */
  private void updatePreview() {
    // Controls are updated first because setControlsState clamps currentPage, and the repaint must
    // use the clamped value.
    setControlsState();
    preview.repaint();
  }
  /**
   * Создание выпадающего списока с процентами масштабирования
   */
  private void createZoomComboBox() {
    JComboBox comboBox = zoomComboBox;
    // The combo box is editable so the user can type a percentage that is not in the list.
    comboBox.setEditable(true);
    Dimension size = comboBox.getPreferredSize();
    // Fixed 80-pixel width, applied as preferred, minimum and maximum size, so the toolbar layout
    // cannot stretch it.
    size.width = 80;
    comboBox.setPreferredSize(size);
    comboBox.setMinimumSize(size);
    comboBox.setMaximumSize(size);
    comboBox.addItem("25");
    comboBox.addItem("50");
    comboBox.addItem("75");
    comboBox.addItem("100");
    comboBox.addItem("125");
    comboBox.addItem("150");
    comboBox.addItem("175");
    comboBox.addItem("200");
    // Index 3 is the item 100, which matches the starting zoom.
    comboBox.setSelectedIndex(3);
    // The listener is attached after the initial selection, so setSelectedIndex does not run the
    // handler.
    comboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        zoomComboBox_actionPerformed(e);
      }
    });
  }
  /**
   * Обработчик изменения проценто масштабирования в списке
   */
  private void zoomComboBox_actionPerformed(ActionEvent e) {
    JComboBox comboBox = zoomComboBox;
    // Reads the editor's text, not the selected item, so typed values are seen too.
    String text = comboBox.getEditor().getItem().toString();
    // Returns early when the text already equals the current zoom, for example after
    // setControlsState has written it back.
    if(text.trim().equals(Integer.toString(zoom))) return;
    int temp;
    try {
      // Parsed as a float and then truncated: 87.9 becomes 87, 10 is clamped to 25, and text that
      // is not a number throws, leaving zoom unchanged.
      temp = (int)Float.parseFloat(text);
      if(temp < ZOOM_MIN) temp = ZOOM_MIN;
      if(temp > ZOOM_MAX) temp = ZOOM_MAX;
      zoom = temp;
    }
    catch(Exception _e) {
    }
    // The editor always ends up showing the zoom actually applied, whether clamped or unchanged
    // after a failed parse.
    comboBox.getEditor().setItem(Integer.toString(zoom));
    setViewport();
    updatePreview();
  }
  /**
  * Создание поля текущего номера страницы
  */
  private void createPageSpinner() {
    JSpinner spinner = pageSpinner;
    Dimension size = spinner.getPreferredSize();
    // Fixed 48-pixel width for the page number field, applied as preferred, minimum and maximum
    // size.
    size.width = 48;
    spinner.setPreferredSize(size);
    spinner.setMinimumSize(size);
    spinner.setMaximumSize(size);
    spinner.setBorder(null);
    spinner.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        pageSpinner_stateChanged(e);
      }
    });
  }
  /**
   * Обработчик изменения номера страницы
   */
  public void pageSpinner_stateChanged(ChangeEvent e) {
    JSpinner spinner = pageSpinner;
    try {
      // The spinner shows 1-based numbers, so 1 is subtracted. If the value cannot be parsed,
      // currentPage keeps its old value.
      currentPage = Integer.parseInt(spinner.getValue().toString()) - 1;
    } catch(Exception _e) {
    }
    updatePreview();
  }
  /**
   * Установка индекса выводимой записи
   */
  public void setRecordIndex(int recordIndex) {
    // Only stored here; it is used the next time the book is built or an export runs.
    this.recordIndex = recordIndex;
  }
  /**
   * Cоздание полосы прокрутки для предпросмотра
   */
  private void createScrollPane() {
    JScrollPane pane = scrollPane;
    // Scrolls 5 pixels per unit step of the vertical scroll bar.
    pane.getVerticalScrollBar().setUnitIncrement(5);
    pane.setViewportView(preview);
    createPreview();
  }
  /**
   * Создание предпросмотра
   */
  private void createPreview() {
    PrintPreview preview = this.preview;
    // Placeholder size until setViewport runs when the window opens.
    Dimension size = new Dimension(400, 400);
    preview.setPreferredSize(size);
  }
  /**
   * Установка того, что будет отображаться в предпросмотре
   */
  public void setWhat(int what) {
    // Setting what replaces the report generator. Only Global.R shows the Excel button, and the
    // generator's constructor reads the section flags as they are now.
    this.what = what;
    // Hidden by default; only the Global.R case below shows it again.
    excelButton.setVisible(false);
    switch(what) {
      case Global.DESCRIPTION:
        // The description text is read into a line list once, at construction, so later changes to
        // it need another setWhat.
        report = new DescriptionReport();
        break;
      case Global.R:
        excelButton.setVisible(true);
        report = new RReport();
        break;
      default:
        report = new Report();
        break;
    }
  }
  /**
   * Возвращает то, что отображенно в предпросмотре
   */
  public int getWhat() {
    return what;
  }
  /**
   * Установка отображения диаграммы серии
   */
  public void setSerieChartEnabled(boolean enabled) {
    serieChartEnabled = enabled;
  }
  /**
   * Установка отображения таблицы сигнала
   */
  public void setSignalTableEnabled(boolean enabled) {
    signalTableEnabled = enabled;
  }
  /**
   * Установка отображения диаграммы сигнала
   */
  public void setSignalChartEnabled(boolean enabled) {
    signalChartEnabled = enabled;
  }
  /**
   * Установка режима "Показывать каждое П.И. на отдельной странице"
   */
  public void setNewPageEnabled(boolean enabled) {
    newPageEnabled = enabled;
  }
  /**
   * Задание текстов в разных интерфейсных элементах в соответствии
   * с текущим языком
   */
  private void useLanguage() {
    // Every visible text and tooltip is looked up in the resource table by number.
    setTitle(Global.getResourceText(2900));
    lastPageButton.setToolTipText(Global.getResourceText(2901));
    prevPageButton.setToolTipText(Global.getResourceText(2902));
    nextPageButton.setToolTipText(Global.getResourceText(2903));
    firstPageButton.setToolTipText(Global.getResourceText(2904));
    zoomInButton.setToolTipText(Global.getResourceText(2905));
    zoomOutButton.setToolTipText(Global.getResourceText(2906));
    pageLabel1.setText(Global.getResourceText(2907));
    pageLabel2.setText(Global.getResourceText(2909));
    zoomLabel1.setText(Global.getResourceText(2908));
    zoomLabel2.setText(Global.getResourceText(2912));
    printButton.setToolTipText(Global.getResourceText(2910));
    printerSetupButton.setToolTipText(Global.getResourceText(2911));
    excelButton.setToolTipText(Global.getResourceText(1143));
  }
// Функции по печати отчета -------------------------------------------
  /**
   * Создание книги печати
   */
  public Book makeBook() {
    // The page count is computed once. The same Printable is then appended for that many pages,
    // all with one PageFormat, and the page index passed to print picks which content is drawn.
    Book book = new Book();
    PageFormat pf = getPageFormat();
    // Runs the generator's layout with no graphics, so it only counts pages.
    int pageCount = report.getPageCount(pf);
    book.append(report, pf, pageCount);
    return book;
  }
  /**
   * Возвращает количество уже сгенерированных страниц
   */
  private int getPageCount() {
    // A missing book counts as zero pages, so code run before the window opens sees an empty
    // report.
    if(book != null)
      return book.getNumberOfPages();
    else
      return 0;
  }
  /**
   * Установка состояния элементов управления
   */
  private void setControlsState() {
    // Pulls currentPage back when the book has shrunk, so staying on page index 4 after a rebuild
    // to 3 pages gives index 2.
    int pageCount = getPageCount();
    if(currentPage >= pageCount)
      currentPage = pageCount - 1;
    pageLabel3.setText(Integer.toString(pageCount));
    // With no pages every control is disabled. Here currentPage is -1, which nothing reads until
    // pages exist again.
    if(pageCount == 0) {
      printButton.setEnabled(false);
      excelButton.setEnabled(false);
      printerSetupButton.setEnabled(false);
      lastPageButton.setEnabled(false);
      prevPageButton.setEnabled(false);
      nextPageButton.setEnabled(false);
      firstPageButton.setEnabled(false);
      zoomInButton.setEnabled(false);
      zoomOutButton.setEnabled(false);
      pageSpinner.setEnabled(false);
      zoomComboBox.setEnabled(false);
    }
    else {
      printButton.setEnabled(true);
      printerSetupButton.setEnabled(true);
      // Last and next are enabled only before the final page, and first and previous only after
      // the first. Each pair shares one state.
      lastPageButton.setEnabled(currentPage < pageCount - 1);
      nextPageButton.setEnabled(lastPageButton.isEnabled());
      firstPageButton.setEnabled(currentPage > 0);
      prevPageButton.setEnabled(firstPageButton.isEnabled());
      pageSpinner.setEnabled(true);
      // A new model is made on each update, so the spinner's maximum follows the page count and
      // its value shows currentPage + 1.
      SpinnerNumberModel spinnerModel = new SpinnerNumberModel(currentPage + 1, 1, pageCount, 1);
      pageSpinner.setModel(spinnerModel);
      zoomInButton.setEnabled(zoom < ZOOM_MAX);
      zoomOutButton.setEnabled(zoom > ZOOM_MIN);
      // Writes the zoom back into the editor only when it differs, which keeps the combo box in
      // step with the zoom buttons.
      String text = zoomComboBox.getEditor().getItem().toString();
      if(!text.equals(Integer.toString(zoom))) {
        zoomComboBox.getEditor().setItem(Integer.toString(zoom));
      }
    }
  }
  /**
   * Установка размеров preview в соответствии со значением масштабирования
   */
  private void setViewport() {
    PageFormat pf = getPageFormat();
    // k turns page points into screen pixels at the given zoom. At 96 dpi and 150 percent, k =
    // 96/72 × 1.5 = 2.0, so a 595 × 842 point page gives a 1210 × 1704 pixel panel, including the
    // 20-pixel margin.
    double k = Toolkit.getDefaultToolkit().getScreenResolution() / 72.0d;
    k *= zoom / 100.0d;
    // The extra 20 pixels leave room for the 10-pixel offset that paintComponent applies on each
    // side.
    double w = k * pf.getWidth() + 20.0d;
    double h = k * pf.getHeight() + 20.0d;
    Dimension previewSize = new Dimension((int)w, (int)h);
    preview.setPreferredSize(previewSize);
    // The view is removed and set again so the scroll pane takes up the new preferred size at
    // once.
    scrollPane.setViewportView(null);
    scrollPane.setViewportView(preview);
  }
  /**
   * Возвращение формата страницы
   */
  private PageFormat getPageFormat() {
    // The page format is held in Global, so the setup button and the book both work from the saved
    // format.
    return Global.getPageFormat();
  }
// классы - базовые для каждого отчета =======================================
  /**
   * Панель предпросмотра страницы
   */
  private class PrintPreview extends JPanel {
    /**
     * Shadow offset in screen pixels; drawPageShadow divides it by the zoom fraction so it stays
     * about the same on screen.
     */
    private int shadow = 4;
    @Override
    public void paintComponent(Graphics g) {
      super.paintComponent(g);
      // Nothing is painted before the window opens and the book is built.
      if(book == null) return;
      Graphics2D g2 = (Graphics2D)g;
      int pageCount = book.getNumberOfPages();
      if(pageCount < 1) return;
      // The page format stored in the book for this page, not the live global format.
      PageFormat pf = book.getPageFormat(currentPage);
      double x = 0.0d;
      double y = 0.0d;
      double w = pf.getWidth();
      double h = pf.getHeight();
      // This 10-pixel margin matches the 20 pixels added in setViewport.
      g2.translate(10, 10);
      int screenResolution = Toolkit.getDefaultToolkit().getScreenResolution(); //dpi на дюйм экрана;
      double k = screenResolution / 72.0d; //коэфициент для масштабирования
      k *= zoom / 100.0d; //к-тя масштабирования
      // After scaling, drawing uses page points, so the page rectangle and the report's own
      // coordinates fit without further conversion.
      g2.scale(k, k);
      drawPageShadow(g2, x, y, w, h);
      drawPage(g2, x, y, w, h);
      drawPageBorder(g2, x, y, w, h);
      // The clip limits report drawing to the imageable area, as a printer would, so content
      // outside the margins is cut off.
      Rectangle2D clip = new Rectangle2D.Double(pf.getImageableX(), pf.getImageableY(),
        pf.getImageableWidth(), pf.getImageableHeight());
      g2.clip(clip);
      // Exceptions from the generator are caught, which leaves the blank page, shadow and border
      // in place.
      Printable printable = book.getPrintable(currentPage);
      try {
        // currentPage is passed as the page index, which makes the generator draw only that page.
        printable.print(g2, pf, currentPage);
      }
      catch(Exception _e) {
      }
    }
    /**
     * Закрашивание тени страницы
     * x, y, w, h - в единицах системы координат
     */
    private void drawPageShadow(Graphics2D g2, double x, double y, double w, double h) {
      if(w < 1.0d) return;
      if(h < 1.0d) return;
      // The offset is cast to int after dividing by the zoom fraction: 4 units at 100 percent, 2
      // at 200 and 16 at 25. Scaled by k, it stays close to 4 pixels on screen.
      Rectangle2D rect = new Rectangle2D.Double(
        x + (int)(shadow / (zoom / 100.0d)),
        y + (int)(shadow / (zoom / 100.0d)),
        w, h
      );
      g2.setPaint(Color.DARK_GRAY);
      g2.fill(rect);
    }
    /**
     * Закрашивание страницы белым цветом
     * x, y, w, h - в единицах системы координат
     */
    private void drawPage(Graphics2D g2, double x, double y, double w, double h) {
      if(w < 1.0d) return;
      if(h < 1.0d) return;
      Rectangle2D rect = new Rectangle2D.Double(x, y, w, h);
      g2.setPaint(Color.WHITE);
      g2.fill(rect);
    }
    /**
     * Рисование рамки вокруг страницы;
     * x, y, w, h - в единицах системы координат
     */
    private void drawPageBorder(Graphics2D g2, double x, double y, double w, double h) {
      if(w < 1.0d) return;
      if(h < 1.0d) return;
      Rectangle2D rect = new Rectangle2D.Double(x, y, w, h);
      // The stroke width shrinks as zoom grows, for example 0.5 units at 200 percent, so the
      // border stays about one pixel thick on screen.
      g2.setStroke(new BasicStroke(1.0f / (zoom / 100.0f)));
      g2.setPaint(Color.BLACK);
      g2.draw(rect);
    }
    /**
     * Рисует ячейку таблицы
     */
    protected void printCell(Graphics2D g, double x, double y, double w, double h,
      float borderWidth, Color borderColor) {
      // Paint and stroke are saved and restored, so the caller's graphics state is left as it was.
      Paint oldPaint = g.getPaint();
      Stroke oldStroke = g.getStroke();
      g.setPaint(borderColor);
      g.setStroke(new BasicStroke(borderWidth));
      Rectangle2D rect = new Rectangle2D.Double(x, y, w, h);
      g.draw(rect);
      g.setStroke(oldStroke);
      g.setPaint(oldPaint);
    }
    /**
     * Печать текста в прямоугольной области в соответствующей
     * выравниваемой позиции
     */
    protected void printAlignedText(Graphics2D g2, double x, double y, double w, double h,
      String text, Font font, int align, Color color) {
      // align 0 centres the text, a positive value right-aligns it and a negative value
      // left-aligns it. The baseline is set so the text's descent ends at y + h: with a height of
      // 12 and an ascent of 9, the baseline is y + h − 3.
      Font oldFont = g2.getFont();
      Paint oldPaint = g2.getPaint();
      g2.setFont(font);
      g2.setPaint(color);
      FontRenderContext frc = g2.getFontRenderContext();
      Rectangle2D rect = font.getStringBounds(text, frc);
      double textWidth = rect.getWidth();
      double textHeight = rect.getHeight();
      double startY = -rect.getY();
      double textY = y + h - (textHeight - startY);
      if(align == 0)
        g2.drawString(text, (float)(x + (w - textWidth) / 2.0d), (float)textY);
      if(align > 0)
        g2.drawString(text, (float)(x + w - textWidth), (float)textY);
      if(align < 0)
        g2.drawString(text, (float)x, (float)textY);
      g2.setFont(oldFont);
      g2.setPaint(oldPaint);
    }
  }
  /**
   * Класс основного генератора отчетов - reporter
   */
  private class Report implements Printable {
    /**
     * Captured when the generator is created, so the footer date is the time of setWhat, not the
     * time of printing.
     */
    private GregorianCalendar date = new GregorianCalendar();
    private String dateText = null;
    private String manufacturer = null;
    private String pageText = null;
    private String device = null;
    public GregorianCalendar getDate() { return date; }
    public String getDateText() {
      // Formatted once in the default locale's medium date and time style, then cached.
      if(dateText != null) return dateText;
      DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
      dateText = df.format(date.getTime());
      return dateText;
    }
    public String getManufacturer() {
      // Resource texts are looked up on first use and then cached for the generator's lifetime.
      if(manufacturer == null) manufacturer = Global.getResourceText(2913);
      return manufacturer;
    }
    public String getPageText(int page) {
      if(pageText == null) pageText = Global.getResourceText(2914);
      // The page number is appended straight after the cached label text.
      return pageText + page;
    }
    public String getDevice() {
      if(device == null) device = Global.getResourceText(2915);
      return device;
    }
    protected int getRowsPerPage(PageFormat pf) {
      // An imageable height of 700 leaves 690 after header and footer, which gives (int)690 / 12 =
      // 57 rows. A negative remainder gives 0.
      double h = pf.getImageableHeight() - HEADER_HEIGHT - FOOTER_HEIGHT;
      if(h < 0.0d) return 0;
      else return (int)h / ROW_HEIGHT;
    }
    public int getPageCount(PageFormat pf) {
      // A null Graphics with countOnly true runs the layout without drawing and returns the number
      // of pages.
      return print(null, pf, 0, true);
    }
    /**
     * Главная процедура печати документа.
     * Одна и та же процедура используется и для подсчета количества страниц,
     * и для печати; возвращает количество страниц.
     */
    protected int print(Graphics g, PageFormat pf, int pageIndex, boolean countOnly) {
      // The base generator lays out nothing, so a plain Report always has zero pages.
      return 0;
    }
    public int print(Graphics g, PageFormat pf, int pageIndex) {
      // Each call reruns the whole layout and draws the requested page along the way. For 3 pages,
      // indexes 0 to 2 answer PAGE_EXISTS and index 3 answers NO_SUCH_PAGE.
      if(pageIndex < print(g, pf, pageIndex, false))
        return Printable.PAGE_EXISTS;
      else
        return Printable.NO_SUCH_PAGE;
    }
    /**
     * Печать стандартного заголовка
     */
    protected void printHeader(Graphics g, int x, int y, int w, int h, String title) {
      // Draws two rules at the bottom of the band, 1 unit thick at h − 1 and 2 units thick at h −
      // 4. The title goes on the left and the device text on the right, on a shared baseline above
      // them.
      Graphics2D g2 = (Graphics2D)g;
      g2.setPaint(Color.BLACK);
      //линии: тонкая и жирная
      Stroke oldStroke = g2.getStroke();
      g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
      Line2D line = new Line2D.Double(x, y + h - 1, x + w, y + h - 1);
      g2.draw(line);
      g2.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
      line = new Line2D.Double(x, y + h - 4, x + w, y + h - 4);
      g2.draw(line);
      g2.setStroke(oldStroke);
      
      //установка шрифта
      Font font = new Font("Serif", Font.BOLD, 18);
      g2.setFont(font);
      FontRenderContext frc = g2.getFontRenderContext();
      // The getY of the bounds is minus the ascent, so this baseline puts the bottom of the
      // descent 6 units above the band's bottom edge, clear of both rules.
      int textY = y + h - 6 - (int)font.getStringBounds("Wg", frc).getHeight() -
      							(int)font.getStringBounds("Wg", frc).getY();
      String text = title;
      g2.drawString(text, x, textY);
      text = getDevice();
      // Right-aligned by subtracting the text width from the band's right edge.
      g2.drawString(text, x + w - (int)font.getStringBounds(text, frc).getWidth(), textY);
    }
    /**
     * Печать стандартного подвала
     */
    protected void printFooter(Graphics g, int x, int y, int w, int h, int page) {
      // Mirror of printHeader: the rules sit at the top of the band, at y + 1 and y + 4, with the
      // text below them.
      Graphics2D g2 = (Graphics2D)g;
      g2.setPaint(Color.BLACK);
      Stroke oldStroke = g2.getStroke();
      g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
      Line2D line = new Line2D.Double(x, y + 1, x + w, y + 1);
      g2.draw(line);
      g2.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
      line = new Line2D.Double(x, y + 4, x + w, y + 4);
      g2.draw(line);
      g2.setStroke(oldStroke);
      //установка шрифта
      Font font = new Font("Serif", Font.PLAIN, 8);
      g2.setFont(font);
      FontRenderContext frc = g2.getFontRenderContext();
      // The baseline is y + 6 + ascent, so the text's top sits 6 units below the band's top edge,
      // under the rules.
      int textY = y + 6 - (int)font.getStringBounds("Wg", frc).getY();
      String text = getDateText();
      g2.drawString(text, x, textY);
      text = getManufacturer();
      // Date on the left, manufacturer text centred and the page label right-aligned, all on one
      // baseline.
      g2.drawString(text, x + w / 2 - (int)font.getStringBounds(text, frc).getWidth() / 2, textY);
      text = getPageText(page);
      g2.drawString(text, x + w - (int)font.getStringBounds(text, frc).getWidth(), textY);
    }
    /**
     * Рисует ячейку таблицы
     */
    protected void printCell(Graphics2D g, double x, double y, double w, double h,
      float borderWidth, Color borderColor) {
      // Saves and restores paint and stroke around drawing the cell border.
      Paint oldPaint = g.getPaint();
      Stroke oldStroke = g.getStroke();
      g.setPaint(borderColor);
      g.setStroke(new BasicStroke(borderWidth));
      Rectangle2D rect = new Rectangle2D.Double(x, y, w, h);
      g.draw(rect);
      g.setStroke(oldStroke);
      g.setPaint(oldPaint);
    }
    /**
     * Печать текста в прямоугольной области в соответствующей
     * выравниваемой позиции
     */
    protected void printAlignedText(Graphics2D g2, double x, double y, double w, double h,
      String text, Font font, int align, Color color) {
      // Same alignment and baseline rule as the preview panel's helper: the bottom of the descent
      // sits at y + h.
      Font oldFont = g2.getFont();
      Paint oldPaint = g2.getPaint();
      g2.setFont(font);
      g2.setPaint(color);
      FontRenderContext frc = g2.getFontRenderContext();
      Rectangle2D rect = font.getStringBounds(text, frc);
      double textWidth = rect.getWidth();
      double textHeight = rect.getHeight();
      double startY = -rect.getY();
      double textY = y + h - (textHeight - startY);
      if(align == 0)
        g2.drawString(text, (float)(x + (w - textWidth) / 2.0d), (float)textY);
      if(align > 0)
        g2.drawString(text, (float)(x + w - textWidth), (float)textY);
      if(align < 0)
        g2.drawString(text, (float)x, (float)textY);
      g2.setFont(oldFont);
      g2.setPaint(oldPaint);
    }
  }
// класс - расшифровка прибора
  private class DescriptionReport extends Report {
    /**
     * One entry per line of the description text, in reading order.
     */
    private ArrayList list = null;  // список линий текста расшифровки
    /**
     * Конструктор
     */
    public DescriptionReport() {
      super();
      list = new ArrayList();
      // The text is split at line breaks, one list entry per line. An exception while reading just
      // stops the loop.
      BufferedReader reader = new BufferedReader(
        new StringReader(Global.query.description.text)
      );
      String text;
      try {
        while((text = reader.readLine()) != null)
          add(text);
      }
      catch(Exception _e) {
      }
    }
    /**
     * Добавление строки расшифровки
     */
    private void add(String s) {
      list.add(s);
    }
    /**
     * Возвращает строку i=й расшифровки
     */
    private String get(int i) {
      return (String)(list.get(i));
    }
    /**
     * Кол-во строк расшифровки
     */
    private int getCount() {
      return list.size();
    }
    /**
     * Печать процедурой print
     */
    protected int print(Graphics g, PageFormat pf, int pageIndex, boolean countOnly) {
      // Lays the lines out top to bottom, ROW_HEIGHT apart, between the header band plus a
      // separator and the footer band plus a separator.
      double w = pf.getImageableWidth();
      double h = pf.getImageableHeight();
      // This guard makes sure at least one row fits on each page. Without it, the outer loop would
      // never advance row and would not end.
      if(h - HEADER_HEIGHT - FOOTER_HEIGHT - 2 * SEPARATOR_HEIGHT -
        TITLE_FONT_SIZE <= 0) return 0;
      Graphics2D g2 = (Graphics2D)g;
      int rowCount = getCount();
      int pageCount = 0;
      Font font = new Font("Serif", Font.PLAIN, FONT_SIZE);
      double startY = 0.0d;
      // The ascent is measured only when a Graphics is given; counting mode never uses it.
      if(g2 != null) {
        FontRenderContext frc = g2.getFontRenderContext();
        startY = -font.getStringBounds("Wg", frc).getY();
      }
      int row = 0;
      // One pass of this loop is one page, so an empty description gives 0 pages.
      while(row < rowCount) {
        double y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
        // Only the requested page is drawn. The other passes just move row forward, so the same
        // loop both counts pages and finds the one asked for.
        if(pageCount == pageIndex && !countOnly)
          printDecoration(g2, pf, pageIndex);
        while(row < rowCount &&
          y + ROW_HEIGHT <= pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
          if(pageCount == pageIndex && !countOnly) {
            String text = get(row);
            g2.setFont(font);
            g2.setPaint(Color.BLACK);
            // The baseline is y plus the ascent, so each line's top lies at y.
            g2.drawString(text, (float)pf.getImageableX(), (float)(y + startY));
          }
          y += ROW_HEIGHT;
          row++;
        }
        pageCount++;
      }
      return pageCount;
    }
    /**
     * Декор страницы; ничего не рисует
     */
    private void printDecoration(Graphics2D g, PageFormat pf, int pageIndex) {
    }
  }
// класс - базовый отчет с диаграммами сигнала и серии
  private class XReport extends Report {
    /**
     * If the imageable height is below this, RReport.print lays out nothing and returns 0 pages.
     */
    protected int minimalHeight = 50;
    protected LineChart signalChart = new LineChart(); // временная диаграма для вывода сигнала
    /**
     * Filled with the scaled samples of the measurement being drawn.
     */
    protected LineChart.Line signalLine = new LineChart.Line();
    /**
     * Two points at the same x, the measurement's t, which draw a vertical line across the Y
     * range.
     */
    protected LineChart.Line markerLine = new LineChart.Line(); // линия-маркер для обозначения положения t показания на временной диаграме
    protected SerieChartT serieChartT = new SerieChartT();
    protected SerieChartV serieChartV = new SerieChartV();
    /**
     * The two series charts are drawn side by side, in this order, on their own page.
     */
    protected SerieChartX[] serieCharts = {
      serieChartT,
      serieChartV,
    };

    /**
     * Конструктор (установка параметров диаграмм)
     */
    public XReport() {
      // minimalHeight is fixed when the report is constructed, from the flags as they stand then.
      // setSignalChartEnabled and setSignalTableEnabled must be called before setWhat(Global.R) to affect
      // it.
      super();
      // Math.max is used, so with both flags set minimalHeight is 196.
      if(signalChartEnabled) {
        minimalHeight = Math.max(minimalHeight, 196);
      }      
      if(signalTableEnabled)
        minimalHeight = Math.max(minimalHeight, 68);
        
      // Инициализация диаграмы показания
      signalChart.setMargins(40, 1, 1, 18);
      // The chart is white on white so it matches the printed page.
      signalChart.setBackground(Color.WHITE);
      signalChart.setCanvasColor(Color.WHITE);
      signalChart.setFont(new Font("Serif", Font.PLAIN, 9));
      signalLine.setColor(Color.BLUE);
      // The signal line is added before the marker line, so the marker is the later of the two
      // lines in the chart's list.
      signalChart.getLines().add(signalLine);
      markerLine.setColor(Color.RED);
      signalChart.getLines().add(markerLine);
      
      // The X maximum is fixed at 1000, with marks at 100 through 900, nine in all. setXAxis
      // replaces these for each measurement.
      signalChart.setAutoMarksX(false);
      signalChart.marksX.removeAll();
      signalChart.setAutoMaxX(false);
      signalChart.setAutoMinX(false);
      signalChart.setMaxX(1000);
      for(int i = 100; i < 1000; i += 100) {
        Chart.Mark mark = new Chart.Mark();
        mark.setValue(i);
        mark.setText(Integer.toString(i));
        signalChart.marksX.add(mark);
      }
      // Fixed Y range of −100 to 100, with nine marks from −80 to 80 in steps of 20.
      signalChart.setAutoMarksY(false);
      signalChart.marksY.removeAll();
      signalChart.setAutoMinY(false);
      signalChart.setAutoMaxY(false);
      signalChart.setMinY(-100);
      signalChart.setMaxY(100);
      for(int i = -80; i <= 80; i += 20) {
        Chart.Mark mark = new Chart.Mark();
        mark.setValue(i);
        mark.setText(Integer.toString(i));
        signalChart.marksY.add(mark);
      }
      // Инициализация диаграмы серии
      for(int i = 0; i < serieCharts.length; i++) {
        // Both the chart and plot backgrounds are cleared so the charts draw straight onto the
        // page.
        serieCharts[i].setBackgroundPaint(null);
        XYPlot plot = (XYPlot)serieCharts[i].getPlot();
        plot.setBackgroundPaint(null);
        serieCharts[i].languageChanged();
      }
	}
    /**
     * Установка шкалы диаграмы по оси X с максимумом x_max
     */
    void setXAxis(int x_max) {
      // Sets the maximum, then rebuilds the marks for five known maxima. For 3000 the marks are
      // 500, 1000, 1500, 2000 and 2500. Any other maximum leaves the axis with no marks.
      LineChart chart = signalChart;
      chart.setMaxX(x_max);
      chart.marksX.removeAll();
      if(x_max == 1000) {
        for(int i = 100; i < 1000; i += 100) {
          Chart.Mark mark = new Chart.Mark();
          mark.setValue(i);
          mark.setText(Integer.toString(i));
          chart.marksX.add(mark);
        }
      }
      else if(x_max == 3000) {
        for(int i = 500; i < 3000; i += 500) {
          Chart.Mark mark = new Chart.Mark();
          mark.setValue(i);
          mark.setText(Integer.toString(i));
          chart.marksX.add(mark);
        }
      }
      else if(x_max == 5000) {
        for(int i = 1000; i < 5000; i += 1000) {
          Chart.Mark mark = new Chart.Mark();
          mark.setValue(i);
          mark.setText(Integer.toString(i));
          chart.marksX.add(mark);
        }
      }
      else if(x_max == 10000) {
        for(int i = 2000; i < 10000; i += 2000) {
          Chart.Mark mark = new Chart.Mark();
          mark.setValue(i);
          mark.setText(Integer.toString(i));
          chart.marksX.add(mark);
        }
      }
      else if(x_max == 20000) {
        for(int i = 5000; i < 20000; i += 5000) {
          Chart.Mark mark = new Chart.Mark();
          mark.setValue(i);
          mark.setText(Integer.toString(i));
          chart.marksX.add(mark);
        }
      }
    }
  }
//класс - отчет по R
  private class RReport extends XReport {
    /**
     * Конструктор
     */
    public RReport() {
      super();
    }
    /**
     * Главная процедура печати и расчета количества страниц
     */
    protected int print(Graphics g, PageFormat pf, int pageIndex, boolean countOnly) {
      // This local zero-based page counter hides the dialog's currentPage field inside this
      // method.
      int currentPage = 0; //номер расчетной страницы
      // A null Graphics means counting only, whatever flag the caller passed.
      if(g == null) countOnly = true; //если графический контекст не передан - только расчет, без печати
      double w = pf.getImageableWidth();
      double h = pf.getImageableHeight();
      // A page shorter than minimalHeight gives 0 pages and an empty book.
      if(h < minimalHeight) return 0;
      Data.RList data = Global.query.rList;
      // With no records there are 0 pages.
      if(data.getCount() == 0) return 0; //nothing to print: R not exists
      Data.RItem item = null;
      Graphics2D g2 = (Graphics2D)g;
      FontRenderContext frc = null;
      if(g2 != null)
        frc = g2.getFontRenderContext();
      Font titleFont = new Font("Serif", Font.BOLD, TITLE_FONT_SIZE);
      
      Font tableFont = new Font("Serif", Font.PLAIN, TABLE_FONT_SIZE);
      double tableFontLetterWidth = 0.0d;
      if(g2 != null) {
        // Column widths are given in letters and multiplied by this width. In counting mode it
        // stays 0, which does no harm because nothing is drawn.
        tableFontLetterWidth = titleFont.getStringBounds("X", frc).getWidth();
      }
      String text = null;
      
      // Для таблицы P.И.
      int[] mainTableColumnWidth = {
        5, 5, 5, 15, 12, 6, 7
      };
      // Resource numbers of the column headings, one for each entry in the width array above.
      int[] mainTableColumnHeader = {
        2702, 2703, 2704, 2705, 2712, 1200, 1201
      };
      // Для таблицы отдельннх показаний
      int[] secondaryTableColumnWidth = {
        4, 5, 5, 6, 6, 6, 6, 5, 5
      };
      // Each heading here belongs to the width at the same position in secondaryTableColumnWidth.
      int[] secondaryTableColumnHeader = {
        2715, 1202, 1203, 2710, 2711, 2709, 2717, 2702, 2703
      };

      int j;
      double mainTableXOffset = 10.0;
      // Content begins below the header band and one separator.
      double y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
      // The series chart height follows the page height. It is written into a static field, so
      // every dialog shares the last value.
      SERIE_CHART_HEIGHT = (int)(h - 8);
      NumberFormat nf = null;
      // The loop runs at most once, for recordIndex, and does not run at all when the index is at
      // or past the end of the list.
      for(int record_i = ReportPreviewDialog.this.recordIndex;
        record_i < data.getCount() && record_i < ReportPreviewDialog.this.recordIndex + 1; record_i++) {
        item = (Data.RItem)(data.getItem(record_i));
        // The first record's decoration is drawn on page 0 when that page is the one requested.
        if(record_i == ReportPreviewDialog.this.recordIndex) {
          if(currentPage == pageIndex && !countOnly)
            printDecoration(g2, pf, currentPage);
        }
        boolean miniaturesHeaderNeeds = false;
        // Starts a new page when two header heights will not fit above the footer, or when
        // new-page mode is on and the record is not the first one shown.
        if(y + (miniaturesHeaderNeeds ? TABLE_HEADER_HEIGHT : 0) + TABLE_HEADER_HEIGHT >
          pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT ||
          ReportPreviewDialog.this.newPageEnabled && record_i != ReportPreviewDialog.this.recordIndex) {
          currentPage++;
          miniaturesHeaderNeeds = true;
          y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
          if(currentPage == pageIndex && !countOnly)
            printDecoration(g2, pf, currentPage);
        }
        
        // P.I. summary =====================================================
        if(miniaturesHeaderNeeds) {
          // The summary header row is drawn only after a page break in the block above has set
          // miniaturesHeaderNeeds.
          if(currentPage == pageIndex && !countOnly) {
            double x = pf.getImageableX() + mainTableXOffset;
            double cellHeight = TABLE_HEADER_HEIGHT;
            for(j = 0; j < mainTableColumnHeader.length; j++) {
              // A letter width of 7 makes the fourth column 7 × 15 = 105 units wide.
              double cellWidth = tableFontLetterWidth * mainTableColumnWidth[j];
              printCell(g2, x, y, cellWidth, cellHeight, 1f, Color.BLACK);
              // Text is drawn one unit above the cell, so its descent sits inside the bottom
              // border.
              printAlignedText(g2, x, y - 1, cellWidth, cellHeight,
                Global.getResourceText(mainTableColumnHeader[j]), tableFont, 0, Color.BLACK);
              x += cellWidth;
            }
          }
          // y moves forward in counting and drawing modes alike, so both find the same page
          // breaks.
          y += TABLE_HEADER_HEIGHT;
        }
        
        // Таблица с отдельными показаниями
        if(item.xiList.getCount() > 0) {
          // Заголовок
          if(y + TABLE_HEADER_HEIGHT + TABLE_HEADER_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT -
            SEPARATOR_HEIGHT) {
            // Breaks to a new page when the header and at least one row will not both fit.
            currentPage++;
            miniaturesHeaderNeeds = true;
            y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
            if(currentPage == pageIndex && !countOnly)
              printDecoration(g2, pf, currentPage);
          }
          if(currentPage == pageIndex && !countOnly) {
            double x = pf.getImageableX() + SUBTABLE_X_OFFSET + mainTableXOffset;
            double cellHeight = TABLE_HEADER_HEIGHT;
            // The header shows the first five of the nine columns, and the rows below fill the
            // same five.
            for(j = 0; j < 5; j++) {
              double cellWidth = tableFontLetterWidth * secondaryTableColumnWidth[j];
              printCell(g2, x, y, cellWidth, cellHeight, 1f, Color.BLACK);
              printAlignedText(g2, x, y - 1, cellWidth, cellHeight, Global.getResourceText(secondaryTableColumnHeader[j]),
                tableFont, 0, Color.BLACK);
              x += cellWidth;
            }
          }
          y += TABLE_HEADER_HEIGHT;
          // Строки таблицы
          for(int measure_i = 0; measure_i < item.xiList.getCount(); measure_i++) {
            // Checked before every measurement row, so a long list runs over several pages.
            if(y + TABLE_HEADER_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
              currentPage++;
              miniaturesHeaderNeeds = true;
              y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
              if(currentPage == pageIndex && !countOnly)
                printDecoration(g2, pf, currentPage);
            }
            Data.XiItem xiitem = item.xiList.getItem(measure_i);
            if(currentPage == pageIndex && !countOnly) {
              double x = pf.getImageableX() + SUBTABLE_X_OFFSET + mainTableXOffset;
              double saveX = x;
              double cellHeight = TABLE_HEADER_HEIGHT;
              for(j = 0; j < 5; j++) {
                text = "";
                int textAlign = 0;
                switch(j) {
                  case 0:
                    // Only cases 0 to 4 are reached, because j runs from 0 to 4. They give the
                    // number, the two h values, t and v. All but the number are right-aligned.
                    text = Integer.toString(xiitem.number);
                    break;
                  case 1:
                    text = Global.hToStr(xiitem.h1);
                    textAlign = 1;
                    break;
                  case 2:
                    text = Global.hToStr(xiitem.h2);
                    textAlign = 1;
                    break;
                  case 3:
                    text = Global.tToStr(xiitem.t);
                    textAlign = 1;
                    break;
                  case 4:
                    text = Integer.toString((int)xiitem.v);
                    textAlign = 1;
                    break;
                  case 5:
                    text = Global.energyToStr(xiitem);
                    textAlign = 1;
                    break;
                  case 6:
                    text = Global.rToStr(xiitem.x, Global.rUnits);
                    textAlign = 1;
                    break;
                  case 7:
                    text = Global.firstLevelKtoStr(xiitem.firstLevelK);
                    textAlign = 1;
                    break;
                  case 8:
                    text = Global.dateToStr(xiitem.date);
                    textAlign = 1;
                    break;
                  case 9:
                    text = Global.timeToStr(xiitem.date);
                    textAlign = 1;
                    break;
                }
                double cellWidth = tableFontLetterWidth * secondaryTableColumnWidth[j];
                printCell(g2, x, y, cellWidth, cellHeight, 1f, Color.BLACK);
                // Text is inset 2 units on each side of the cell.
                printAlignedText(g2, x + 2f, y - 1, cellWidth - 4f, cellHeight, text, tableFont, textAlign, Color.BLACK);
                x += cellWidth;
              }
            }
            y += TABLE_HEADER_HEIGHT;
          }
        }
        
        // Diagrams
        if(serieChartEnabled) {
          // The series charts always begin a new page.
          currentPage++;
          y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
          if(currentPage == pageIndex && !countOnly)
            printDecoration(g2, pf, currentPage);
          if(currentPage == pageIndex && !countOnly) {
            // Each chart is half the imageable width, with a gap of 0.5 percent. For w = 500 the
            // pair spans 502.5, so x starts 1.25 units left of the imageable edge.
            double chart_w = w * 0.5d;
            double space_w = w * 0.005d;
            double x = pf.getImageableX() + (w - serieCharts.length * chart_w -
              (serieCharts.length - 1) * space_w) / 2.0d;
            for(int chart_i = 0; chart_i < serieCharts.length; chart_i++) {
              // Each chart is given the current record's data just before it draws.
              serieCharts[chart_i].setData(item);
              serieCharts[chart_i].draw(g2, new Rectangle2D.Double(x, y, chart_w, SERIE_CHART_HEIGHT));
              x += chart_w + space_w;
            }
          }
          // SERIE_CHART_HEIGHT is h − 8, so y ends up past the bottom of the page, and any later
          // signal section starts on a fresh page.
          y += SERIE_CHART_HEIGHT + SEPARATOR_HEIGHT * 2;
        }

        
        // Signal chart ================
        if(signalChartEnabled && item.xiList.getCount() > 0) {
          for(int measure_i = 0; measure_i < item.xiList.getCount(); measure_i++) {
            Data.XiItem xiitem = item.xiList.getItem(measure_i);
            // Breaks to a new page when the title, chart and separator will not fit above the
            // footer.
            if(y + SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT + SIGNAL_TITLE_HEIGHT >
              pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
              currentPage++;
              miniaturesHeaderNeeds = true;
              y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
              if(currentPage == pageIndex && !countOnly)
                printDecoration(g2, pf, currentPage);
            }
            y += SEPARATOR_HEIGHT;
            if(currentPage == pageIndex && !countOnly)
              printAlignedText(g2, pf.getImageableX(), y, w, SIGNAL_TITLE_HEIGHT, Global.getResourceText(2715) + " " + (measure_i + 1), titleFont, 0, Color.BLACK);
            y += SIGNAL_TITLE_HEIGHT + SEPARATOR_HEIGHT;
            if(currentPage == pageIndex && !countOnly) {
              //вывод диаграмы
              signalLine.removeAllPoints();
              markerLine.removeAllPoints();
              // The X axis maximum comes from the record's measurement duration, and setXAxis adds
              // marks only for its five known values.
              int maxX = Data.getMeasureDurationInMcs(item);
              setXAxis(maxX);
              short[] signal = xiitem.getSignal();
              if(signal != null) {
                float deltaX = item.signalDeltaX;
                float kY = item.signalKY;
                int n = signal.length;
                for(int z = 0; z < n; z++)
                  signalLine.addPoint(new Point2D.Float(deltaX * z, kY * signal[z]));
              }
              // The marker runs from the chart's minimum Y to its maximum Y at x = t, marking the
              // measurement's time on the curve.
              markerLine.addPoint(new Point2D.Float(xiitem.t, signalChart.getMinY()));
              markerLine.addPoint(new Point2D.Float(xiitem.t, signalChart.getMaxY()));
              // The chart is painted across the full imageable width at y, with coordinates cut to
              // whole numbers.
              signalChart.paint(g2, (int)pf.getImageableX(), (int)y, (int)w, SIGNAL_CHART_HEIGHT);
            }
            y += SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT;
          }
        }
        
        // Signal table ================
        if(signalTableEnabled && item.xiList.getCount() > 0) {
          for(int measure_i = 0; measure_i < item.xiList.getCount(); measure_i++) {
            Data.XiItem xiitem = item.xiList.getItem(measure_i);
            if(y + (TABLE_HEADER_HEIGHT + TABLE_ROW_HEIGHT) +
              2 * SEPARATOR_HEIGHT + SIGNAL_TITLE_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
              currentPage++;
              miniaturesHeaderNeeds = true;
              y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
              if(currentPage == pageIndex && !countOnly)
                printDecoration(g2, pf, currentPage);
            }
            y += SEPARATOR_HEIGHT;
            if(currentPage == pageIndex && !countOnly)
              printAlignedText(g2, pf.getImageableX(), y, w, SIGNAL_TITLE_HEIGHT, Global.getResourceText(2715) + " " + (measure_i + 1), titleFont, 0, Color.BLACK);
            y += SIGNAL_TITLE_HEIGHT + SEPARATOR_HEIGHT;
            int j1, i1;
            short[] signal = xiitem.getSignal();
            int rowCount = 0;
            if(signal != null) {
              // Ten samples per table row, rounded up, so 25 samples need 3 rows.
              rowCount = signal.length / 10;
              if(signal.length % 10 != 0) rowCount++;
            }
            int signal_i = 0;
            for(i1 = 0; i1 < rowCount && signal_i != signal.length; i1++) {
              // Each row is a two-line block, time over value, so it needs two row heights of
              // space.
              if(y + TABLE_HEADER_HEIGHT + TABLE_ROW_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
                currentPage++;
                miniaturesHeaderNeeds = true;
                y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
                if(currentPage == pageIndex && !countOnly)
                  printDecoration(g2, pf, currentPage);
              }
              double x = pf.getImageableX() + SIGNAL_TABLE_X_OFFSET;
              // The row-label column is 60 units wide and holds the time and value captions.
              double cellWidth = 60;
              if(currentPage == pageIndex && !countOnly) {
                printCell(g2, x, y, cellWidth, TABLE_HEADER_HEIGHT, 1f, Color.BLACK);
                printCell(g2, x, y + TABLE_HEADER_HEIGHT, cellWidth, TABLE_HEADER_HEIGHT, 1f, Color.BLACK);
                printAlignedText(g2, x + 2f, y - 1, cellWidth - 4f, TABLE_HEADER_HEIGHT,
                  Global.getResourceText(2804), tableFont, 0, Color.BLACK);
                printAlignedText(g2, x + 2f, y + TABLE_HEADER_HEIGHT - 1, cellWidth - 4f,
                  TABLE_HEADER_HEIGHT, Global.getResourceText(2805), tableFont, 0, Color.BLACK);
              }
              x += cellWidth;
              cellWidth = SIGNAL_TABLE_CELL_WIDTH;
              // отсчеты с отрицательным временем пропускаются, не занимая ячеек
              for(j1 = 0; j1 < 10 && signal_i != signal.length; signal_i++) {
                float t = item.signalDeltaX * signal_i;
                if(t < 0.0f) continue;
                if(currentPage == pageIndex && !countOnly) {
                  printCell(g2, x, y, cellWidth, TABLE_HEADER_HEIGHT, 1f, Color.BLACK);
                  printCell(g2, x, y + TABLE_HEADER_HEIGHT, cellWidth, TABLE_HEADER_HEIGHT, 1f, Color.BLACK);
                  // Times have exactly three fraction digits in the default locale, so 1.5 prints
                  // as 1.500.
                  nf = NumberFormat.getInstance();
                  nf.setMaximumFractionDigits(3);
                  nf.setMinimumFractionDigits(3);
                  printAlignedText(g2, x + 2f, y - 1, cellWidth - 4f, TABLE_HEADER_HEIGHT,
                    nf.format(t), tableFont, 1, Color.BLACK);
                  // The raw sample is multiplied by the record's kY before it is formatted.
                  printAlignedText(g2, x + 2f, y + TABLE_HEADER_HEIGHT - 1, cellWidth - 4f,
                    TABLE_HEADER_HEIGHT, Global.signalToStr(signal[signal_i] * item.signalKY),
                    tableFont, 1, Color.BLACK);
                }
                x += cellWidth;
                j1++;
              }
              // Moves down past the row's time line and value line.
              y += TABLE_HEADER_HEIGHT + TABLE_HEADER_HEIGHT;
            }
          }
        }
        if(signalTableEnabled || signalChartEnabled) {
          // One more separator after the signal sections, ahead of any further content.
          y += SEPARATOR_HEIGHT;
        }
      }
      // The counter is zero-based, so a layout that reached page index 2 reports 3 pages.
      return currentPage + 1;
    }
    /**
     * Декор страницы; ничего не рисует
     */
    private void printDecoration(Graphics2D g, PageFormat pf, int pageIndex) {
    }
  }
//------------------------------------------------------------------------------
  /**
   * Export R в Excel
   */
  private void exportR(String fileName) {
    // Builds an .xls workbook with one sheet: headings in row 0, then one row for each measurement
    // of the selected record.
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet sheet = wb.createSheet();
    // Пошаговое заполнение sheet-а
    HSSFRow row;
    String text = null;
	// Resource numbers of the seven headings. Column 6 also gets a unit text picked by offsetting
	// 2706 with Global.rUnits.
	int[] columnNames =
	new int[] { 2715, 1202, 1203,
      2710, 2711, 1214, 2709 // позиции текста в resources 
	};
	row = sheet.createRow(0);
	for(int i = 0; i < columnNames.length; i++) {
      HSSFCell cell = row.createCell(i);
	  text = Global.getResourceText(columnNames[i]);
	  // Since there is no possibility to store the unit in HssfCellStyle
  	  // we have to add the unit manually to the text.
	  if(i == 6) // p & units
		text += ("," + Global.getResourceText(2706 + Global.rUnits));
	  cell.setCellValue(new HSSFRichTextString(text));
	}	  
	// POI measures column width in 1/256 of a character, so 10 × 250 = 2500 is close to 9.8
	// characters.
	int k = 250;
	int[] columnWidths =
      new int[] { 10*k, 10*k, 10*k,
		12*k, 12*k, 14*k, 12*k
	};
	for(int i = 0; i < columnWidths.length; i++) {
      sheet.setColumnWidth(i, columnWidths[i]);
    }
	short[] columnAligments =
	  new short[] { (short)2, (short)3, (short)3, (short)3, (short)3, (short)3, (short)3};
	// Заполнение данными таблицы на листе excel
     Data.RList rList = Global.query.rList;
     int count = rList.getCount();
     Data.RItem item = null;
     DateFormat df = null;
     NumberFormat nf = null;
     int rowIndex = 1;	
	// As in RReport.print, only the record at recordIndex is exported.
	for(int recordIndex = ReportPreviewDialog.this.recordIndex;
	  recordIndex < ReportPreviewDialog.this.recordIndex + 1 && recordIndex < count; recordIndex++) {
      item = (Data.RItem)rList.getItem(recordIndex);
	  for(int i = 0; i < item.xiList.getCount(); i++) {
		// Data rows start at 1, under the heading row, and each measurement adds one row.
		row = sheet.createRow(rowIndex);
	    Data.XiItem xiItem = item.xiList.getItem(i);
	    int col = 0;
		// номер и h
        text = Integer.toString(xiItem.number);
	    row.createCell(col++).setCellValue(new HSSFRichTextString(text));
        text = Global.hToStr(xiItem.h1);
	    row.createCell(col++).setCellValue(new HSSFRichTextString(text));
        text = Global.hToStr(xiItem.h2);
	    row.createCell(col++).setCellValue(new HSSFRichTextString(text));
		// t
	    nf = NumberFormat.getInstance();
        // t is written with exactly one fraction digit, so 5 becomes 5.0 and 12.34 becomes 12.3.
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(1);
        text = nf.format(xiItem.t);
	    row.createCell(col++).setCellValue(new HSSFRichTextString(text));
		// V
        text = Integer.toString((int)xiItem.v);
	    // v is cast to int before it is written, which drops its fraction.
	    row.createCell(col++).setCellValue(new HSSFRichTextString(text));
		// Q
        text = Global.energyToStr(xiItem);
	    row.createCell(col++).setCellValue(new HSSFRichTextString(text));
		// R
        text = Global.rToStr(xiItem.x, Global.rUnits);
	    row.createCell(col++).setCellValue(new HSSFRichTextString(text));
		rowIndex++;
	  }
	}
    // Сохранение данных таблицы excel
    row = sheet.createRow(rowIndex);
    // try-with-resources closes the stream. Any failure to open, write or close shows an error
    // dialog built from resource texts.
    try (FileOutputStream stream = new FileOutputStream(fileName)) {
      wb.write(stream);
      stream.flush();
	}
    catch(Exception e) {
      JOptionPane.showMessageDialog(this, Global.getResourceText(2801), Global.getResourceText(2802),
        JOptionPane.ERROR_MESSAGE);
    }
  }
  
  
}
