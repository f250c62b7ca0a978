/*
 * Exercises the R tab on a file of three records made by Records.create: setUp opens it, selects
 * the tab and keeps the records table (first JTable), the points table (second) and the
 * navigator's buttons in fields every test uses. Tests select rows through the selection model,
 * click toolbar buttons found by text id, and check the tables, the series chart's plot, written
 * files and Global.data. Robot-driven drags move points and records, and preview pages are
 * rendered and scanned pixel by pixel to check where the charts land.
 */
package com.dorteren.pulsardbs;

import static com.dorteren.pulsardbs.Ui.*;
import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jfree.chart.plot.XYPlot;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordsViewTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    MainFrame frame;
    RPanel panel;
    JTable records, points;
    List<JButton> navigator; // first, prior, next, last, delete
    String fileName;

    @Before
    public void setUp() throws Exception
    {
        newProgram();
        fileName = Records.create(folder.getRoot(), "three", 3);
        frame = start();
        run(() -> {
            frame.openDataFile(fileName);
            find(frame, JTabbedPane.class).setSelectedIndex(Global.R);
        });
        panel = frame.getRPanel();
        records = findAll(panel, JTable.class).get(0);
        points = findAll(panel, JTable.class).get(1);
        navigator = findAll(find(panel, BzNavigator.class), JButton.class);
        Global.currentPath = folder.getRoot().getPath();
    }

    @After
    public void tearDown() throws Exception
    {
        closeProgram();
    }

    String cell(JTable table, int row, int column)
    {
        Object value = table.getValueAt(row, column);
        // Point cells hold XiValue objects and are compared by their valueString; other cells hold
        // plain strings.
        return value instanceof XiValue ? ((XiValue)value).valueString : (String)value;
    }

    void select(JTable table, int row) throws Exception
    {
        run(() -> table.getSelectionModel().setSelectionInterval(row, row));
    }

    Data.RItem record(int index)
    {
        return (Data.RItem)Global.data.rList.getItem(index);
    }

    XYPlot seriePlot()
    {
        return panel.getSerieChartPanel().getSerieChart().getXYPlot();
    }

    /** Clicks the save button of a panel and saves to this file in the chooser. */
    void save(java.awt.Component part, File file) throws Exception
    {
        // Button 1144 of the given panel leads to a chooser, so the click goes through later and
        // chooseFile fills it in.
        later(() -> tool(part, JButton.class, 1144).doClick());
        chooseFile(file);
        settle();
    }

    /** Saves to a file in a folder that is not there; the message that is shown. */
    String saveFails(java.awt.Component part) throws Exception
    {
        later(() -> tool(part, JButton.class, 1144).doClick());
        // No folder of that name exists under the temporary folder, so the write fails and the
        // message is answered with 1006.
        chooseFile(new File(folder.getRoot(), "missing/values.txt"));
        String message = answer(text(1006));
        settle();
        return message;
    }

    @Test
    public void browseWithTheNavigatorAndTheUnits() throws Exception
    {
        assertEquals(3, records.getRowCount());
        GregorianCalendar date = new GregorianCalendar(2024, 4, 11, 9, 5, 7);
        // Row 1 is the second record: number 2, base 101, step 5 and three points.
        assertEquals(Global.dateToStr(date), cell(records, 1, 0));
        assertEquals("9:05:07", cell(records, 1, 1));
        assertEquals("2", cell(records, 1, 2));
        assertEquals("Concrete", cell(records, 1, 3));
        assertEquals("101", cell(records, 1, 4));
        assertEquals("5", cell(records, 1, 5));
        assertEquals("3", cell(records, 1, 6));
        assertEquals(0, records.getSelectedRow());
        assertFalse(navigator.get(1).isEnabled());

        // Each pair is a navigator button index and the row it must select: from row 0, next gives
        // 1, last 2, prior 1 and first 0.
        int[][] moves = {{2, 1}, {3, 2}, {1, 1}, {0, 0}};
        for (int[] move : moves)
        {
            run(() -> navigator.get(move[0]).doClick());
            int row = move[1];
            assertEquals(row, records.getSelectedRow());
            // The first point's t is 20 + row, so the points table, the comments and the series
            // chart's first x all follow the selected record.
            assertEquals(Global.tToStr(20 + row), cell(points, 0, 3));
            assertEquals("record " + (row + 1), find(panel, JTextArea.class).getText());
            assertEquals(20.0 + row, seriePlot().getDataset(0).getXValue(0, 0), 0);
        }

        // Column 5 shows the first point's x of 10 in the units of combo index 0; picking index 2
        // reformats it and stores 2 in Global.rUnits.
        assertEquals(Global.rToStr(10, 0), cell(points, 0, 5));
        run(() -> find(panel, JComboBox.class).setSelectedIndex(2));
        assertEquals(Global.rToStr(10, 2), cell(points, 0, 5));
        assertEquals(2, Global.rUnits);

        // A language change, like the units, keeps the record shown.
        select(records, 1);
        run(frame::languageChanged);
        assertEquals(1, records.getSelectedRow());
        assertEquals(Global.tToStr(21), cell(points, 0, 3));
    }

    @Test
    public void typedCommentsAreSavedWithTheFile() throws Exception
    {
        select(records, 1);
        run(() -> find(panel, JTextArea.class).setText("cracked at 2 m"));
        assertTrue(Global.dataFileEdited);
        // Moving to another record and back checks that the first text was kept and that a second
        // edit replaces it.
        select(records, 2);
        select(records, 1);
        run(() -> find(panel, JTextArea.class).setText("cracked at 3 m"));
        run(() -> menuItem(1104).doClick());

        Data saved = new Data();
        assertTrue(saved.load(fileName));
        assertEquals("cracked at 3 m", saved.rList.getItem(1).comments);
        saved.close();
    }

    @Test
    public void deleteRemovesRecordsAndTheirSignalRows() throws Exception
    {
        select(records, 1);
        run(() -> navigator.get(4).doClick());
        assertEquals(2, records.getRowCount());
        // The record numbered 3 moves up into row 1 once the one numbered 2 is deleted.
        assertEquals("3", cell(records, 1, 2));
        run(() -> menuItem(1104).doClick());
        // Two records of three points each leave six rows in the .bin after saving.
        assertEquals(6, DataTest.countRows(Data.getBinFileName(fileName)));

        // Item 1122 leaves no record at all, and the points table empties with it.
        run(() -> menuItem(1122).doClick());
        assertEquals(0, records.getRowCount());
        assertEquals(0, Global.data.rList.getCount());
        assertEquals(0, points.getRowCount());
        // The series chart shows no points once no record is left.
        assertEquals(0, seriePlot().getDataset(0).getItemCount(0));
        run(() -> menuItem(1104).doClick());
        assertEquals(0, DataTest.countRows(Data.getBinFileName(fileName)));
    }

    /** Drags with the real pointer from a row of one table onto a row of another, as a user does. */
    void drag(JTable from, int fromRow, JTable to, int toRow) throws Exception
    {
        // Both points are taken on the event thread, in screen coordinates, since Robot moves the
        // real pointer.
        Point start = onEdt(() -> centre(from, fromRow)), end = onEdt(() -> centre(to, toRow));
        Robot robot = new Robot();
        robot.setAutoDelay(10);
        robot.mouseMove(start.x, start.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Thirty small moves between press and release carry the pointer across instead of jumping
        // it to the target.
        for (int i = 1; i <= 30; i++)
            robot.mouseMove(start.x + (end.x - start.x) * i / 30, start.y + (end.y - start.y) * i / 30);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        run(() -> {});
    }

    static Point centre(JTable table, int row)
    {
        // The centre of the row's first cell, spacing included, converted from table to screen
        // coordinates.
        Rectangle cell = table.getCellRect(row, 0, true);
        Point point = new Point(cell.x + cell.width / 2, cell.y + cell.height / 2);
        SwingUtilities.convertPointToScreen(point, table);
        return point;
    }

    @Test
    public void draggedPointsMoveAndReplaceThoseOfTheirH1Range() throws Exception
    {
        // first is record 0's point of h1 1; own is record 2's point of h1 2.
        Data.XiItem first = record(0).xiList.getItem(0), own = record(2).xiList.getItem(1);
        // A drop on the record the points come from is refused and moves nothing.
        drag(points, 0, records, 0);
        assertEquals(3, record(0).xiList.getCount());
        // Record 0's point of h1 1 replaces record 2's point of the same h1, so record 2 keeps
        // three points, first in slot 0 and own untouched in slot 1, while record 0 drops to two
        // and the target row becomes selected.
        drag(points, 0, records, 2);
        assertEquals(2, records.getSelectedRow());
        assertEquals(3, record(2).xiList.getCount());
        assertSame(first, record(2).xiList.getItem(0));
        assertSame(own, record(2).xiList.getItem(1));
        assertEquals(Global.tToStr(20), cell(points, 0, 3));
        assertEquals("2", cell(records, 0, 6));
        assertEquals(2, record(0).xiList.getCount());
        assertTrue(Global.dataFileEdited);

        // A whole record, dropped on one whose points lie in its h1 range.
        drag(records, 1, records, 0);
        assertEquals(0, records.getSelectedRow());
        assertEquals("0", cell(records, 1, 6));
        assertEquals("3", cell(records, 0, 6));
        // Saving, reopening, deleting the full record 0 and reopening again leaves the empty
        // record and the old record 2, whose points still carry the samples of record 0 point 0
        // and record 2 point 1 through the .bin.
        run(() -> menuItem(1104).doClick());
        run(() -> frame.openDataFile(fileName));
        select(records, 0);
        run(() -> navigator.get(4).doClick());
        run(() -> menuItem(1104).doClick());
        run(() -> frame.openDataFile(fileName));
        assertEquals(2, Global.data.rList.getCount());
        assertEquals(0, record(0).xiList.getCount());
        assertArrayEquals(Records.signal(0, 0), record(1).xiList.getItem(0).getSignal());
        assertArrayEquals(Records.signal(2, 1), record(1).xiList.getItem(1).getSignal());
    }

    @Test
    public void theSelectedSignalIsSavedScaledInEachFormat() throws Exception
    {
        select(records, 1);
        select(points, 2);
        SignalChartPanel signalPanel = find(panel, SignalChartPanel.class);
        short[] signal = Records.signal(1, 2);
        // Sample 150 of record 1, point 2 is expected as time deltaX * 150 and value sample *
        // 0.01, the record's signalKY.
        float deltaX = record(1).signalDeltaX;
        String line = deltaX * 150 + ", " + signal[150] * 0.01f;

        save(signalPanel, new File(folder.getRoot(), "signal.txt"));
        List<String> text = Files.readAllLines(new File(folder.getRoot(), "signal.txt").toPath());
        assertEquals(Records.SAMPLES, text.size());
        assertEquals(line, text.get(150));

        save(signalPanel, new File(folder.getRoot(), "signal.csv"));
        List<String> csv = Files.readAllLines(new File(folder.getRoot(), "signal.csv").toPath());
        assertEquals(text(1192), csv.get(0));
        assertEquals(line, csv.get(151));

        // The name without an extension is written as signal.xls, whose sheet has no leading row,
        // so sample 150 is row 150.
        save(signalPanel, new File(folder.getRoot(), "signal")); // the Excel filter is chosen
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(new File(folder.getRoot(), "signal.xls"))))
        {
            assertEquals(deltaX * 150, book.getSheetAt(0).getRow(150).getCell(0).getNumericCellValue(), 1e-4);
            assertEquals(signal[150] * 0.01f, book.getSheetAt(0).getRow(150).getCell(1).getNumericCellValue(), 1e-4);
        }

        save(signalPanel, new File(folder.getRoot(), "signal.wav"));
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(folder.getRoot(), "signal.wav").toPath()))
            .order(ByteOrder.LITTLE_ENDIAN);
        // The .wav file is a 44-byte header followed by one little-endian 16-bit value per sample,
        // holding the raw, unscaled samples.
        assertEquals(44 + 2 * Records.SAMPLES, wav.capacity());
        assertEquals(signal[150], wav.getShort(44 + 2 * 150));
        assertEquals(text(2801), saveFails(signalPanel));
    }

    @Test
    public void serieChartViewsSaveAndPrintPreview() throws Exception
    {
        SerieChartPanel seriePanel = panel.getSerieChartPanel();
        List<JToggleButton> views = findAll(seriePanel, JToggleButton.class); // T, V, TV
        // One row per T, V and TV button: whether renderer 0 and renderer 1 show their series.
        boolean[][] shown = {{true, false}, {false, true}, {true, true}};
        for (int i = 0; i < 3; i++)
        {
            JToggleButton view = views.get(i);
            run(view::doClick);
            assertEquals(shown[i][0], seriePlot().getRenderer(0).isSeriesVisible(0));
            assertEquals(shown[i][1], seriePlot().getRenderer(1).isSeriesVisible(0));
        }

        select(records, 2);
        Data.XiItem xi = record(2).xiList.getItem(1);
        String line = xi.h1 + ", " + xi.t + ", " + xi.v;
        save(seriePanel, new File(folder.getRoot(), "serie.txt"));
        assertEquals(line, Files.readAllLines(new File(folder.getRoot(), "serie.txt").toPath()).get(1));
        save(seriePanel, new File(folder.getRoot(), "serie.csv"));
        assertEquals(line, Files.readAllLines(new File(folder.getRoot(), "serie.csv").toPath()).get(2));
        save(seriePanel, new File(folder.getRoot(), "serie.xls"));
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(new File(folder.getRoot(), "serie.xls"))))
        {
            assertEquals(xi.v, book.getSheetAt(0).getRow(1).getCell(2).getNumericCellValue(), 1e-3);
        }
        assertEquals(text(2801), saveFails(seriePanel));

        later(() -> tool(seriePanel, JButton.class, 1139).doClick());
        SerieReportPreviewDialog preview = waitForWindow(SerieReportPreviewDialog.class, null);
        Book book = onEdt(preview::makeBook);
        assertEquals(1, book.getNumberOfPages());
        // The chart ends just above the footer, not a top margin higher.
        PageFormat pf = book.getPageFormat(0);
        BufferedImage page = onEdt(() -> ReportsTest.pages(book)).get(0);
        // footer is the first pixel row of the footer band at the bottom of the imageable area.
        int footer = (int)(pf.getImageableY() + pf.getImageableHeight()) - SerieReportPreviewDialog.FOOTER_HEIGHT;
        int y = footer - 1;
        // Scanning upward from just above the footer, a row counts as ink when a pixel's blue
        // channel is under 128; y ends one row above that row, and the gap must stay below the top
        // margin.
        for (boolean ink = false; !ink; y--)
            for (int x = 0; x < page.getWidth() && !ink; x++)
                ink = (page.getRGB(x, y) & 0xFF) < 128;
        assertTrue(footer - y < pf.getImageableY());
        run(() -> preview.setVisible(false));
    }

    @Test
    public void serieChartShowsPointsAtZeroAndBelowZero() throws Exception
    {
        // Record 1's points all get t and v of 0; record 2's get t of -10, -15 and -20.
        for (int p = 0; p < 3; p++)
        {
            record(1).xiList.getItem(p).t = 0;
            record(1).xiList.getItem(p).v = 0;
            record(2).xiList.getItem(p).t = -10 - 5 * p;
        }
        select(records, 1);
        assertEquals(0, seriePlot().getDataset(0).getXValue(0, 0), 0);
        // The domain axis holds t, so its range has to reach 0 and, for record 2, the negative
        // values.
        assertTrue(seriePlot().getDomainAxis(0).getRange().contains(0));
        select(records, 2);
        assertTrue(seriePlot().getDomainAxis(0).getRange().contains(-20));
        assertTrue(seriePlot().getDomainAxis(0).getRange().contains(-10));
    }

    @Test
    public void signalWindowFitsScalesAndSetsTheFirstLevel() throws Exception
    {
        select(records, 1);
        select(points, 1);
        run(() -> tool(panel, JButton.class, 1186).doClick());
        SignalFrame signalFrame = waitForWindow(SignalFrame.class, null);
        run(() -> signalFrame.setSize(600, 500));
        LineChart chart = find(signalFrame, LineChart.class);
        JScrollPane scrollPane = find(signalFrame, JScrollPane.class);
        // Button 4103 fits the chart to the viewport, within 4 pixels of its extent.
        run(() -> tool(signalFrame, JButton.class, 4103).doClick());
        run(() -> {});
        Dimension view = scrollPane.getViewport().getExtentSize();
        assertEquals(view.width, chart.getPreferredSize().width, 4);
        assertEquals(view.height, chart.getPreferredSize().height, 4);
        // Slider 0 at 2000 doubles the width; button 4101 restores it, and button 4102 restores
        // the height after slider 1 has changed it.
        run(() -> findAll(signalFrame, JSlider.class).get(0).setValue(2000));
        assertEquals(2 * view.width, chart.getPreferredSize().width, 8);
        run(() -> tool(signalFrame, JButton.class, 4101).doClick());
        assertEquals(view.width, chart.getPreferredSize().width);
        run(() -> findAll(signalFrame, JSlider.class).get(1).setValue(3000));
        run(() -> tool(signalFrame, JButton.class, 4102).doClick());
        assertEquals(view.height, chart.getPreferredSize().height);

        // Edit, then a click at t = 400 in the plot.
        run(() -> tool(signalFrame, JToggleButton.class, 4111).doClick());
        run(() -> {});
        // The pixel x for t = 400 is the left margin plus 400 / maxX of the plot width between the
        // margins.
        int x = chart.getMarginLeft()
            + Math.round(400f * (chart.getWidth() - chart.getMarginLeft() - chart.getMarginRight()) / chart.getMaxX());
        run(() -> chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_CLICKED, 0, 0, x, chart.getHeight() / 2, 1,
            false, MouseEvent.BUTTON1)));
        Data.XiItem xi = record(1).xiList.getItem(1);
        // The click sets t to about 400 and recomputes the rest: v = 1000 * 101 / 400 = 252.5 for
        // base 101, x = 1 + 0.01 * v ≈ 3.53 from the record's factors, and firstLevelK from
        // Measure on the same signal.
        assertEquals(400, xi.t, 2);
        assertEquals(1000f * 101 / xi.t, xi.v, 0.01);
        assertEquals(1 + 0.01f * xi.v, xi.x, 0.01);
        assertEquals(Measure.calculateFirstLevelK(xi.getSignal(), xi.t), xi.firstLevelK, 0);
        assertEquals(Global.tToStr(xi.t), cell(points, 1, 3));
        assertEquals(1, points.getSelectedRow());
        assertTrue(Global.dataFileEdited);

        // The report of the window's visible range.
        later(() -> tool(signalFrame, JButton.class, 4104).doClick());
        SignalReportPreviewDialog report = waitForWindow(SignalReportPreviewDialog.class, null);
        List<BufferedImage> pages = onEdt(() -> ReportsTest.pages(report.makeBook()));
        assertEquals(1, pages.size());
        // On the window's fixed -100..100 (the height of the t marker) the signal takes its share.
        BufferedImage page = pages.get(0);
        // Blue pixels are taken as the signal and red ones as the t marker; for each, the topmost
        // and bottommost rows holding that colour are kept.
        int[] top = {page.getHeight(), page.getHeight()}, bottom = {0, 0}; // signal, marker
        for (int y = 0; y < page.getHeight(); y++)
            for (int column = 0; column < page.getWidth(); column++)
            {
                int rgb = page.getRGB(column, y) & 0xFFFFFF;
                int line = rgb == 0x0000FF ? 0 : rgb == 0xFF0000 ? 1 : -1;
                if (line >= 0)
                {
                    top[line] = Math.min(top[line], y);
                    bottom[line] = Math.max(bottom[line], y);
                }
            }
        // min and max start at 0 and follow the scaled samples of record 1, point 1, whose peak is
        // 2000 * 0.01 = 20.
        float min = 0, max = 0;
        for (short sample : Records.signal(1, 1))
        {
            min = Math.min(min, sample * 0.01f);
            max = Math.max(max, sample * 0.01f);
        }
        // The signal's pixel height must equal its value span over 200 times the marker's pixel
        // height, within 3 pixels.
        assertEquals((max - min) / 200 * (bottom[1] - top[1]), bottom[0] - top[0], 3);
        run(() -> report.setVisible(false));
        // A report dialog built on the frame alone has no pages.
        assertEquals(0, onEdt(() -> new SignalReportPreviewDialog(frame).makeBook().getNumberOfPages()).intValue());
    }
}
