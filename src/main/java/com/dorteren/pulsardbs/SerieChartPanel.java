/*
 * Shows a series chart below a toolbar and saves the shown item's points to a text, CSV or Excel
 * file. `setData` stores the item, passes it to the chart and enables save and print only when the
 * item is non-null. Every toolbar button shares one listener that dispatches by event source. The
 * three toggles form a one-of-three choice kept by hand, passing "t", "v" or "tv" to the chart.
 * Save picks the format from the file's extension or from the active filter, then writes the
 * item's `xiList` rows.
 */
package com.dorteren.pulsardbs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jfree.chart.ChartPanel;

public class SerieChartPanel extends JPanel {
	/**
	 * The panel builds its layout into itself, so this alias is the component the toolbar and
	 * chart are added to.
	 */
	private JPanel mainPanel = this;
	private JPanel toolbarPanel = new JPanel();
	private JToggleButton tButton = new JToggleButton();
	private JToggleButton vButton = new JToggleButton();
	private JToggleButton tvButton = new JToggleButton();
	private JButton saveButton = new JButton();
	private JButton printButton = new JButton();
	private final SerieChart serieChart = new SerieChart();
	/**
	 * Field initializers run in textual order, so `serieChart` must stay declared above this line
	 * or the chart panel would receive null.
	 */
	private ChartPanel chartPanel = new ChartPanel(serieChart);
	/**
	 * Stays null until `setData` is called with an item; save returns at once while it is null.
	 */
	private Data.XItem currentItem = null;
	
	public SerieChartPanel() {
		createMainPanel();    
		// Starts in the combined "tv" mode; the handler ignores its event, so null is accepted.
		tvButton_actionPerformed(null);
	}
	
	public SerieChart getSerieChart() {
		return serieChart;
	}
	
	private void createMainPanel() {
		JPanel panel = mainPanel;
		panel.setLayout(new BorderLayout());
		panel.add("North", toolbarPanel);
		panel.add("Center", chartPanel);
		createToolbarPanel();
	}
	
	private void createToolbarPanel() {
		JPanel panel = toolbarPanel;
		panel.setBorder(new EmptyBorder(1,1,1,0));
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		// Leading glue pushes all buttons to the right edge of the toolbar.
		panel.add(Box.createHorizontalGlue());
		panel.add(Box.createHorizontalStrut(1));
		panel.add(tButton);
		panel.add(Box.createHorizontalStrut(1));
		panel.add(vButton);
		panel.add(Box.createHorizontalStrut(1));
		panel.add(tvButton);
		panel.add(Box.createHorizontalStrut(4));
		panel.add(saveButton);
		panel.add(Box.createHorizontalStrut(1));
		panel.add(printButton);
		createToolbarButton(tButton, "t-small.png");
		createToolbarButton(vButton, "v-small.png");
		createToolbarButton(tvButton, "tv-small.png");
		createToolbarButton(saveButton, "save.gif");
		createToolbarButton(printButton, "print-small.gif");
	}

	private void createToolbarButton(AbstractButton button, String fileName) {
		button.setPreferredSize(new Dimension(21,21));
		if (fileName != null) {
			// The icon is loaded from "/resources/" on the classpath, so each named image must be
			// present there.
			button.setIcon(new ImageIcon(this.getClass().getResource(
					"/resources/" + fileName)));
		}
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				xxx_actionPerformed(e);
			}
		});
	}

	/**
	 * Compares the event source by identity, so each event runs at most one handler.
	 */
	private void xxx_actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o == saveButton)
			saveButton_actionPerformed(e);
		if (o == printButton)
			printButton_actionPerformed(e);
		if (o == tButton)
			tButton_actionPerformed(e);
		if (o == vButton)
			vButton_actionPerformed(e);
		if (o == tvButton)
			tvButton_actionPerformed(e);
	}

	private void saveButton_actionPerformed(ActionEvent e) {
		if (currentItem == null)
			return;
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(Global.getResourceText(1163));
		fileChooser.setApproveButtonText(Global.getResourceText(1168));
		fileChooser.setCurrentDirectory(new File(Global.currentPath));
		// Offers only the four filters below and preselects Excel, so a bare name typed with no
		// filter change gets ".xls".
		fileChooser.setAcceptAllFileFilterUsed(false);
		AllFilesFilter allFilesFilter = new AllFilesFilter();
		allFilesFilter.setDescription(Global.getResourceText(1187));
		TextFileFilter textFilesFilter = new TextFileFilter();
		textFilesFilter.setDescription(Global.getResourceText(1190));
		CsvFileFilter csvFilesFilter = new CsvFileFilter();
		csvFilesFilter.setDescription(Global.getResourceText(1191));
		ExcelFileFilter excelFilesFilter = new ExcelFileFilter();
		excelFilesFilter.setDescription(Global.getResourceText(1189));
		fileChooser.addChoosableFileFilter(allFilesFilter);
		fileChooser.addChoosableFileFilter(textFilesFilter);
		fileChooser.addChoosableFileFilter(csvFilesFilter);
		fileChooser.addChoosableFileFilter(excelFilesFilter);
		fileChooser.setFileFilter(excelFilesFilter);
		// Корректируем текст в FileChooser'е
		setSaveFileChooserText(fileChooser);
		// Показываем диалог
		int res = fileChooser.showDialog(this, null);
		// Запоминаем путь
		Global.currentPath = fileChooser.getCurrentDirectory()
			.getAbsolutePath();
		// The directory is stored and saved before the result is checked, so it is remembered even
		// when the dialog is cancelled.
		Global.save();
		// Проверяем результат
		if (res != JFileChooser.APPROVE_OPTION)
			return;
		// Запоминаем имя. По умолчанию, - txt-формат
		File file = fileChooser.getSelectedFile();
		// Mode 0 is text, 1 is Excel and 2 is CSV. A known extension wins in any case, e.g.
		// "Data.XLS" stays as is in mode 1. Otherwise the active filter adds one, e.g. "data"
		// under the CSV filter becomes "data.csv", and "report.dat" under the text filter becomes
		// "report.dat.txt".
		int mode = 0;
		if (file.getAbsolutePath().toLowerCase().endsWith(".txt"))
			mode = 0;
		else if (file.getAbsolutePath().toLowerCase().endsWith(".xls"))
			mode = 1;
		else if (file.getAbsolutePath().toLowerCase().endsWith(".csv"))
			mode = 2;
		else if (fileChooser.getFileFilter() == excelFilesFilter) {
			file = new File(file.getAbsolutePath() + ".xls");
			mode = 1;
		} 
		else if (fileChooser.getFileFilter() == csvFilesFilter) {
			file = new File(file.getAbsolutePath() + ".csv");
			mode = 2;
		} 
		else {
			file = new File(file.getAbsolutePath() + ".txt");
			mode = 0;
		}
		// The overwrite check runs on the final name, after any extension was added. Only the
		// first option continues; closing the dialog yields null and aborts.
		if (file.exists()) {
			Object[] objects = new Object[] {
				Global.getResourceText(1004),
				Global.getResourceText(1005)
			};
			JOptionPane optionPane = new JOptionPane(Global
					.getResourceText(1178), JOptionPane.QUESTION_MESSAGE,
					JOptionPane.DEFAULT_OPTION, null, objects, objects[0]);
			JDialog dialog = optionPane.createDialog(this, Global
					.getResourceText(1100));
			dialog.setVisible(true);
			Object obj = optionPane.getValue();
			if (obj == null)
				return;
			if (!objects[0].equals(obj))
				return;
		}
		// `res` is reused for the writer's result; mode is always 0 to 2, so one branch always
		// assigns it.
		switch (mode) {
			case 0:
				res = saveSerieToText(file);
				break;
			case 1:
				res = saveSerieToExcel(file);
				break;
			case 2:
				res = saveSerieToCsv(file);
				break;
		}
		if (res != 0)
			JOptionPane.showMessageDialog(this, Global.getResourceText(2801),
					Global.getResourceText(2802), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Writes one line per point: h1, t and v separated by ", ", plus energy when `energyEnabled`.
	 * Rows may therefore have three or four fields. Lines end in CRLF and bytes use the platform
	 * default charset. An empty list writes an empty file. Any exception, including failure to
	 * open the file, returns 1, otherwise 0.
	 */
	private int saveSerieToText(File file) {
		Data.XItem item = currentItem;
		int count = 0;
		if (item != null)
			count = item.xiList.getCount();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++) {
			Data.XiItem xiItem = item.xiList.getItem(i);
			sb.append(Float.toString(xiItem.h1) + ", ");
			sb.append(Float.toString(xiItem.t) + ", ");
			sb.append(Float.toString(xiItem.v));
			if (xiItem.energyEnabled)
				sb.append(", " + Float.toString(xiItem.energy));
			sb.append("\r\n");
		}
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(sb.toString().getBytes());
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}
	
	/**
	 * Same rows and return codes as the text writer, preceded by one header line taken from the
	 * resource text.
	 */
	private int saveSerieToCsv(File file) {
		Data.XItem item = currentItem;
		int count = 0;
		if (item != null)
			count = item.xiList.getCount();
		StringBuffer sb = new StringBuffer();
		sb.append(Global.getResourceText(1205) + "\r\n");
		for (int i = 0; i < count; i++) {
			Data.XiItem xiItem = item.xiList.getItem(i);
			sb.append(Float.toString(xiItem.h1) + ", ");
			sb.append(Float.toString(xiItem.t) + ", ");
			sb.append(Float.toString(xiItem.v));
			if (xiItem.energyEnabled)
				sb.append(", " + Float.toString(xiItem.energy));
			sb.append("\r\n");
		}
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(sb.toString().getBytes());
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	/**
	 * Puts one row per point into a single sheet with no header: numeric cells h1, t and v in
	 * columns 0 to 2, and energy in column 3 when enabled. Returns 1 if writing fails.
	 */
	private int saveSerieToExcel(File file) {
		Data.XItem item = currentItem;
		int count = 0;
		if (item != null)
			count = item.xiList.getCount();
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet s = wb.createSheet();
		int rowIndex = 0;
		for (int i = 0; i < count; i++) {
			int cellIndex = 0;
			Data.XiItem xiItem = item.xiList.getItem(i);
			HSSFRow row = s.createRow(rowIndex++);
			row.createCell(cellIndex++).setCellValue(xiItem.h1);
			row.createCell(cellIndex++).setCellValue(xiItem.t);
			row.createCell(cellIndex++).setCellValue(xiItem.v);
			if (xiItem.energyEnabled)
				row.createCell(cellIndex++).setCellValue(xiItem.energy);
		}
		try (FileOutputStream fos = new FileOutputStream(file)) {
			wb.write(fos);
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}
	
	/**
	 * Walks the chooser's component tree and replaces the English texts it recognises: labels
	 * starting with "File " or "Files" or ending with "In:", and a "Cancel" button. Unmatched
	 * texts are left unchanged. Because the checks are else-if, labels and buttons are not
	 * descended into even though they are containers.
	 */
	private void setSaveFileChooserText(Component component) {
		if (component instanceof JLabel) {
			JLabel label = (JLabel) component; 
			String key = label.getText(); 
			if (key != null) {
				if (key.startsWith("File ")) {
					label.setText(Global.getResourceText(1165));
				}
				if (key.startsWith("Files")) {
					label.setText(Global.getResourceText(1166));
				}
				if (key.endsWith("In:")) {
					label.setText(Global.getResourceText(1167));
				}
			}
		} else
		if (component instanceof JButton) {
			JButton button = (JButton)component;
			String key = button.getText();
			if (key != null) {
				if (key.equalsIgnoreCase("Cancel")) {
					button.setText(Global.getResourceText(1001));
				}
			}
			// Every button in the chooser loses its tooltip, not only the Cancel button.
			button.setToolTipText(null);
		} 
		else
		if (component instanceof Container) {
			Container container = (Container)component;
			for (int i = container.getComponentCount() - 1; i >= 0; i--) {
				setSaveFileChooserText(container.getComponent(i));
			}
		}
	}

	/**
	 * Reached only while an item is set, since `setData` disables this button for null.
	 */
	private void printButton_actionPerformed(ActionEvent e) {
	    SerieReportPreviewDialog dlg = new SerieReportPreviewDialog(Global.mainFrame);
		dlg.setData(currentItem);
		dlg.setVisible(true);
	}

	/**
	 * Clicking a toggle flips its own state, so each handler forces its button on and the other
	 * two off. Without this, a second click would leave no toggle selected.
	 */
	private void tButton_actionPerformed(ActionEvent e) {
		tButton.getModel().setSelected(true);
		vButton.getModel().setSelected(false);
		tvButton.getModel().setSelected(false);
		serieChart.setEnabled("t");
	}

	private void vButton_actionPerformed(ActionEvent e) {
		tButton.getModel().setSelected(false);
		vButton.getModel().setSelected(true);
		tvButton.getModel().setSelected(false);
		serieChart.setEnabled("v");
	}

	private void tvButton_actionPerformed(ActionEvent e) {
		tButton.getModel().setSelected(false);
		vButton.getModel().setSelected(false);
		tvButton.getModel().setSelected(true);
		serieChart.setEnabled("tv");
	}

	/**
	 * Null is accepted: the chart is cleared and save and print are disabled.
	 */
	public void setData(Data.XItem item) {
		currentItem = item;
		serieChart.setData(item);
		chartPanel.repaint();
		saveButton.setEnabled(item != null);
		printButton.setEnabled(item != null);
	}

	/**
	 * Only save and print get tooltips here; the three toggles have none.
	 */
	public void languageChanged() {
		serieChart.languageChanged();
		saveButton.setToolTipText(Global.getResourceText(1144));
		printButton.setToolTipText(Global.getResourceText(1139));
	}
}
