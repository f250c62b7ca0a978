/*
 * Prints and exports reports of the three-record file that setUp opens, from the description tab
 * and the R tab. openReport clicks item 1123 and, on the R tab only, ticks the chosen contents
 * boxes; print turns the preview's book into images through pages, and inkLines counts text lines
 * on them. export drives an export item, its chooser and the signal question, and sheet reads back
 * the first sheet of a written workbook.
 */
package com.dorteren.pulsardbs;

import static com.dorteren.pulsardbs.Ui.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    MainFrame frame;

    @Before
    public void setUp() throws Exception
    {
        newProgram();
        String fileName = Records.create(folder.getRoot(), "three", 3);
        frame = start();
        run(() -> frame.openDataFile(fileName));
        Global.currentPath = folder.getRoot().getPath();
    }

    @After
    public void tearDown() throws Exception
    {
        closeProgram();
    }

    void showTab(int tab) throws Exception
    {
        run(() -> find(frame, JTabbedPane.class).setSelectedIndex(tab));
    }

    /** Opens and closes the File menu, which sets its items' states. */
    void openFileMenu() throws Exception
    {
        run(() -> {
            frame.getJMenuBar().getMenu(0).setSelected(true);
            frame.getJMenuBar().getMenu(0).setSelected(false);
        });
    }

    /** The File menu's Report on the tab in front, with these content choices on the R tab. */
    ReportPreviewDialog openReport(int... choices) throws Exception
    {
        openFileMenu();
        assertTrue(menuItem(1123).isEnabled());
        later(() -> menuItem(1123).doClick());
        // Only the R tab asks for contents; every box is cleared first so that just the listed ids
        // end up ticked.
        if (find(frame, JTabbedPane.class).getSelectedIndex() == Global.R)
        {
            ReportContentsDialog contents = waitForWindow(ReportContentsDialog.class, null);
            run(() -> {
                for (JCheckBox box : findAll(contents, JCheckBox.class))
                    box.setSelected(false);
                for (int id : choices)
                    button(contents, JCheckBox.class, text(id)).setSelected(true);
                button(contents, JButton.class, text(1000)).doClick();
            });
        }
        return waitForWindow(ReportPreviewDialog.class, null);
    }

    /** Prints every page of the preview's book into images, as the printer would get them. */
    static List<BufferedImage> print(ReportPreviewDialog preview) throws Exception
    {
        return onEdt(() -> {
            List<BufferedImage> pages = pages(preview.makeBook());
            preview.setVisible(false);
            return pages;
        });
    }

    static List<BufferedImage> pages(Book book) throws Exception
    {
        List<BufferedImage> pages = new java.util.ArrayList<BufferedImage>();
        for (int i = 0; i < book.getNumberOfPages(); i++)
        {
            PageFormat pf = book.getPageFormat(i);
            // Each page is drawn at its format's size, one pixel per unit, onto white, and print
            // must return 0, which is Printable.PAGE_EXISTS.
            BufferedImage image = new BufferedImage((int)pf.getWidth(), (int)pf.getHeight(),
                BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            assertEquals(0, book.getPrintable(i).print(g, pf, i));
            g.dispose();
            pages.add(image);
        }
        return pages;
    }

    /** The number of text lines on a page: runs of pixel rows that hold ink. */
    static int inkLines(BufferedImage page)
    {
        int lines = 0;
        boolean inLine = false;
        for (int y = 0; y < page.getHeight(); y++)
        {
            boolean ink = false;
            for (int x = 0; x < page.getWidth() && !ink; x++)
                ink = (page.getRGB(x, y) & 0xFF) < 128;
            if (ink && !inLine)
                lines++;
            inLine = ink;
        }
        return lines;
    }

    static HSSFSheet sheet(File file) throws Exception
    {
        try (FileInputStream in = new FileInputStream(file))
        {
            return new HSSFWorkbook(in).getSheetAt(0);
        }
    }

    /** The File menu's export item for the tab in front, to this file. */
    void export(int itemId, File file, String signalTables) throws Exception
    {
        later(() -> menuItem(itemId).doClick());
        chooseFile(file);
        // When a question on signal tables follows the chooser, yes answers 1004 and no answers
        // 1005; null means no question is expected.
        if (signalTables != null)
            answer(text(signalTables.equals("yes") ? 1004 : 1005));
        settle();
    }

    @Test
    public void descriptionReportHasOnePageWithItsLines() throws Exception
    {
        run(() -> find(frame, JTextArea.class).setText("first line\nsecond line\nthird line"));
        List<BufferedImage> pages = print(openReport());
        assertEquals(1, pages.size());
        assertEquals(3, inkLines(pages.get(0)));
    }

    @Test
    public void recordReportGrowsWithTheContentChoices() throws Exception
    {
        showTab(Global.R);
        run(() -> find(frame.getRPanel(), JTable.class).getSelectionModel().clearSelection());
        openFileMenu();
        // With no record selected, item 1123 is disabled.
        assertFalse(menuItem(1123).isEnabled());
        run(() -> find(frame.getRPanel(), JTable.class).getSelectionModel().setSelectionInterval(1, 1));

        List<BufferedImage> table = print(openReport());
        assertEquals(1, table.size());
        // Contents 3104 adds pages to the one-page table report.
        int serieCharts = print(openReport(3104)).size();
        assertTrue(serieCharts > 1);
        // The record, though not the first, starts on the first page, a new one or not.
        List<BufferedImage> newPage = print(openReport(3104, 3103));
        assertEquals(serieCharts, newPage.size());
        assertTrue(inkLines(newPage.get(0)) >= inkLines(table.get(0)));
        // 3102 adds ink lines to the first page and 3101 runs over several pages; all three
        // together take more pages than 3101 alone.
        List<BufferedImage> signalCharts = print(openReport(3102));
        assertTrue(inkLines(signalCharts.get(0)) > inkLines(table.get(0)));
        int signalTables = print(openReport(3101)).size();
        assertTrue(signalTables > 1);
        assertTrue(print(openReport(3104, 3102, 3101)).size() > signalTables);
    }

    @Test
    public void recordReportsExcelButtonWritesThePoints() throws Exception
    {
        showTab(Global.R);
        run(() -> find(frame.getRPanel(), JTable.class).getSelectionModel().setSelectionInterval(2, 2));
        ReportPreviewDialog preview = openReport();
        // Button 1143 of the preview writes the selected record's points to a workbook named in
        // the chooser.
        later(() -> tool(preview, JButton.class, 1143).doClick());
        File file = new File(folder.getRoot(), "points.xls");
        chooseFile(file);
        run(() -> preview.setVisible(false));
        settle();
        HSSFSheet sheet = sheet(file);
        Data.XiItem xi = ((Data.XItem)Global.data.rList.getItem(2)).xiList.getItem(1);
        // Row 2 is the second point after one leading row: number 2, h1 as text, and v = 1000 *
        // 102 / 27 ≈ 3777.8 written as the text 3777.
        assertEquals("2", sheet.getRow(2).getCell(0).getStringCellValue());
        assertEquals(Global.hToStr(xi.h1), sheet.getRow(2).getCell(1).getStringCellValue());
        assertEquals("" + (int)xi.v, sheet.getRow(2).getCell(4).getStringCellValue());

        ReportPreviewDialog again = openReport();
        later(() -> tool(again, JButton.class, 1143).doClick());
        // No folder of that name exists, so the write fails with message 2801.
        chooseFile(new File(folder.getRoot(), "missing/points.xls"));
        assertEquals(text(2801), answer(text(1006)));
        run(() -> again.setVisible(false));
        settle();
    }

    @Test
    public void seriesChartsOfPointsAtZeroArePrinted() throws Exception
    {
        showTab(Global.R);
        for (int p = 0; p < 3; p++)
        {
            ((Data.XItem)Global.data.rList.getItem(1)).xiList.getItem(p).t = 0;
            ((Data.XItem)Global.data.rList.getItem(1)).xiList.getItem(p).v = 0;
        }
        run(() -> find(frame.getRPanel(), JTable.class).getSelectionModel().setSelectionInterval(1, 1));
        assertTrue(print(openReport(3104)).size() > 1);
    }

    @Test
    public void exportTheDescriptionAndTheRecords() throws Exception
    {
        run(() -> find(frame, JTextArea.class).setText("site 4\nnorth wall"));
        File excel = new File(folder.getRoot(), "description.xls");
        export(1124, excel, null);
        // The description fills one cell of the sheet, and the text export adds .txt to a name
        // without an extension.
        assertEquals("site 4\nnorth wall", sheet(excel).getRow(0).getCell(0).getStringCellValue());
        File text = new File(folder.getRoot(), "description");
        export(1126, text, null);
        assertEquals("site 4\nnorth wall", new String(Files.readAllBytes(new File(text.getPath() + ".txt").toPath())));

        showTab(Global.R);
        File records = new File(folder.getRoot(), "records.xls");
        export(1124, records, "no");
        HSSFSheet sheet = sheet(records);
        // Each record: its row, the points' header, three points and a blank row.
        assertEquals(3, sheet.getRow(13).getCell(2).getNumericCellValue(), 0);
        assertEquals(102, sheet.getRow(13).getCell(4).getNumericCellValue(), 0);
        assertEquals(Global.hToStr(2), sheet.getRow(16).getCell(2).getStringCellValue());
        File signals = new File(folder.getRoot(), "signals.xls");
        export(1124, signals, "yes");
        // Answering yes adds signal tables after the same records, many rows per point.
        assertTrue(sheet(signals).getLastRowNum() > sheet.getLastRowNum() + 3 * 3 * 2 * 77);

        File csv = new File(folder.getRoot(), "records.csv");
        export(1126, csv, "no");
        List<String> lines = Files.readAllLines(csv.toPath());
        // Text 2704 is followed by the count 3; the header pair 2808 and 2809 appears only when
        // signal tables are exported.
        assertTrue(lines.contains(text(2704) + ", 3"));
        assertFalse(lines.contains("\"" + text(2808) + "\", \"" + text(2809) + "\""));
        // Numbers of 1000 and more are written without grouping.
        Data.XiItem xi = ((Data.XItem)Global.data.rList.getItem(0)).xiList.getItem(0);
        // A zero signal twice the usual length reaches times past 1000, and an energy of 1234.5 is
        // switched on for the same point.
        xi.setSignal(new short[2 * Records.SAMPLES]);
        xi.energy = 1234.5f;
        xi.energyEnabled = true;
        File csvSignals = new File(folder.getRoot(), "signals.csv");
        export(1126, csvSignals, "yes");
        lines = Files.readAllLines(csvSignals.toPath());
        assertTrue(lines.contains("\"" + text(2808) + "\", \"" + text(2809) + "\""));
        // Both appear without a grouping separator: the energy as 1234, and a time row starting
        // 1000. with the value 0.000.
        assertTrue(lines.contains(text(1214) + ", 1234"));
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("1000.") && line.endsWith(", 0.000")));

        // So many points that a style for each of their cells would pass the workbook's limit.
        Data.XItem first = (Data.XItem)Global.data.rList.getItem(0);
        for (int p = 0; p < 400; p++)
        {
            Data.XiItem point = Global.data.new XiItem();
            point.date = first.date;
            first.xiList.add(point);
        }
        File many = new File(folder.getRoot(), "many.xls");
        export(1124, many, "no");
        // Each of the 400 empty points adds exactly one row to the same export.
        assertEquals(sheet.getLastRowNum() + 400, sheet(many).getLastRowNum());

        // Back on the description tab, a text export into a folder that does not exist reports
        // 2801; then item 1107 is answered with 1005 and the program must end.
        showTab(Global.DESCRIPTION);
        later(() -> menuItem(1126).doClick());
        chooseFile(new File(folder.getRoot(), "missing/description.txt"));
        assertEquals(text(2801), answer(text(1006)));
        settle();
        later(() -> menuItem(1107).doClick());
        answer(text(1005));
        assertProgramEnds();
    }
}
