/*
 * Shows a modal print preview of a chart report and prints it. When the window opens, a Book is
 * built from the SerieReport with the page format kept by Global. The preview panel is then sized
 * from the screen resolution and the zoom percent. PrintPreview paints page currentPage by handing
 * a scaled, clipped Graphics2D to the report's print method. The zoom buttons and the editable
 * combo box change the shared zoom field, then resize the viewport and repaint; printer setup can
 * replace the global page format and rebuild the book. setData must be called before the modal
 * dialog is shown, and it casts the parent frame to MainFrame.
 */
package com.dorteren.pulsardbs;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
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
import java.awt.geom.Rectangle2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.text.DateFormat;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;

/**
 * Dialog whose fields book, zoom, currentPage and data are read directly by the inner PrintPreview
 * and SerieReport classes, so any change to them shows on the next paint or print.
 */
public class SerieReportPreviewDialog extends JDialog
{
    private JPanel mainPanel = new JPanel();
    private JToolBar toolBar = new JToolBar();
    private JButton printerSetupButton = new JButton();
    private JButton printButton = new JButton();
    private JButton zoomInButton = new JButton();
    private JButton zoomOutButton = new JButton();
    private JLabel zoomLabel1 = new JLabel();
    private JLabel zoomLabel2 = new JLabel();
    private JComboBox zoomComboBox = new JComboBox();
    private JScrollPane scrollPane = new JScrollPane();
    /**
     * Viewport view of scrollPane; setViewport replaces its preferred size whenever the zoom or
     * page format changes.
     */
    private PrintPreview preview = new PrintPreview();

    /**
     * Created with the dialog, so its chart exists and its report date is fixed before setData or
     * any paint.
     */
    private SerieReport report = new SerieReport();
    private Frame mParent;

    /**
     * Stays null until the window opens; getPageCount and paintComponent treat null as no pages.
     */
    private Book book = null;
    /**
     * Zoom in percent; 100 maps one page unit (1/72 inch) to one screen inch at the screen's
     * resolution. Each zoom handler clamps it to ZOOM_MIN..ZOOM_MAX.
     */
    private int zoom = 100;
    /**
     * Zero-based page index that the preview asks the book for and passes to print.
     */
    private int currentPage = 0;
    /**
     * Read at print time by SerieReport; while null, the header shows no number and no chart is
     * drawn.
     */
    private Data.XItem data = null;

    private static final int ZOOM_MIN = 25;
    private static final int ZOOM_MAX = 200;

    protected static final int ROW_HEIGHT = 12;    // Высота строки в блоке данных
    private static final int FONT_SIZE = 10;     // Размер шрифта для блока данных
    private static final int TITLE_FONT_SIZE = 12;     // Размер шрифта для названия в блоке данных
    protected static final int HEADER_HEIGHT = 30; // Высота заголовка в отчете
    protected static final int FOOTER_HEIGHT = 15; // Высота подвала в отчете
    protected static final int SEPARATOR_HEIGHT = 4; // Высота разделителя
    private static final int SIGNAL_TITLE_HEIGHT = 18; // Высота заголовка сигнала

    /**
     * Sets the content pane before createMainPanel fills it, and leaves book null; the book is
     * built in dialog_windowOpened, so a paint before then draws only the panel background.
     */
    public SerieReportPreviewDialog(Frame parent)
    {
        super(parent);
        mParent = parent;
        setModal(true);
        setContentPane(mainPanel);

        createMainPanel();
        useLanguage();
        validate();

        Dimension size = new Dimension(600, 600);
        setSize(size);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the 600 by 600 dialog; on a 1920 by 1080 screen this gives x = (1920 - 600) / 2
        // = 660 and y = (1080 - 600) / 2 = 240.
        setLocation((int) (screenSize.getWidth() - getWidth()) / 2, (int) (screenSize.getHeight() - getWidth()) / 2);

        addWindowListener(new WindowAdapter()
        {
            public void windowOpened(WindowEvent e)
            {
                dialog_windowOpened(e);
            }
        });
    }

    /**
     * Builds the book first so paintComponent has pages, then sizes the preview and syncs the
     * toolbar with the current zoom.
     */
    private void dialog_windowOpened(WindowEvent e)
    {
        book = makeBook();
        setViewport();
        setControlsState();
    }

    /**
     * Places the toolbar at the top and the scrolling preview in the center, then fills both.
     */
    public void createMainPanel()
    {
        JPanel panel = mainPanel;
        panel.setLayout(new BorderLayout());
        panel.add(toolBar, BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);

        createToolBar();
        createScrollPane();
    }

    /**
     * Add order sets the toolbar's left-to-right order; the trailing glue takes the spare width so
     * the controls stay packed on the left.
     */
    private void createToolBar()
    {
        JToolBar bar = toolBar;
        bar.setFloatable(false);

        bar.add(printerSetupButton);
        bar.add(printButton);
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
        bar.add(Box.createGlue());

        createToolBarButton(printerSetupButton, "printersetup.gif");
        createToolBarButton(printButton, "print.gif");
        createToolBarButton(zoomInButton, "zoomin.gif");
        createToolBarButton(zoomOutButton, "zoomout.gif");
        createZoomComboBox();
    }

    /**
     * Loads the icon from the classpath folder /resources/ and routes every button to one shared
     * handler that tells them apart by source.
     */
    private void createToolBarButton(JButton button, String fileName)
    {
        button.setIcon(new ImageIcon(getClass().getResource("/resources/" + fileName)));
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                button_actionPerformed(e);
            }
        });
    }

    /**
     * Compares the event source by identity; each button matches exactly one branch.
     */
    private void button_actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();

        if (source == zoomInButton) zoomInButton_actionPerformed(e);
        if (source == zoomOutButton) zoomOutButton_actionPerformed(e);
        if (source == printButton) printButton_actionPerformed(e);
        if (source == printerSetupButton) printerSetupButton_actionPerformed(e);
    }

    /**
     * Steps up by 25 and clamps; a typed zoom of 190 becomes 215, then 200.
     */
    private void zoomInButton_actionPerformed(ActionEvent e)
    {
        zoom += 25;
        if (zoom > ZOOM_MAX) zoom = ZOOM_MAX;

        // Resizes before repainting so the repaint uses the new preview size.
        setViewport();
        updatePreview();
    }

    private void zoomOutButton_actionPerformed(ActionEvent e)
    {
        zoom -= 25;
        if (zoom < ZOOM_MIN) zoom = ZOOM_MIN;

        setViewport();
        updatePreview();
    }

    /**
     * printDialog returns false when the user cancels, and then nothing prints. The book is
     * printed as a Pageable, so its page format is used. Any exception from the dialog or the job
     * is caught and dropped.
     */
    private void printButton_actionPerformed(ActionEvent e)
    {
        PrinterJob job = PrinterJob.getPrinterJob();
        try
        {
            if (job.printDialog())
            {
                job.setPageable(book);
                job.print();
            }
        }
        catch (Exception e1)
        {
        }
    }

    /**
     * PrinterJob.pageDialog returns the same object it was given when the user cancels, so the
     * identity test detects a changed format. A new format is stored and saved through Global, and
     * the book is rebuilt because the page count depends on the format.
     */
    private void printerSetupButton_actionPerformed(ActionEvent e)
    {
        PrinterJob job = PrinterJob.getPrinterJob();
        PageFormat pf = job.pageDialog(getPageFormat());
        if (pf != getPageFormat())
        {
            Global.setPageFormat(pf);
            Global.save();
            book = makeBook();
            setViewport();
            updatePreview();
        }
    }

    /**
     * Syncs the buttons and combo text with zoom, then repaints the page.
     */
    private void updatePreview()
    {
        setControlsState();
        preview.repaint();
    }

    /**
     * Editable so the user can type any percent. Preferred, minimum and maximum widths are all 80,
     * so the toolbar layout cannot stretch or squeeze the box.
     */
    private void createZoomComboBox()
    {
        JComboBox comboBox = zoomComboBox;
        comboBox.setEditable(true);
        Dimension size = comboBox.getPreferredSize();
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
        // Index 3 is "100", matching the initial zoom; it is set before the listener is added, so
        // no handler runs here.
        comboBox.setSelectedIndex(3);

        comboBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                zoomComboBox_actionPerformed(e);
            }
        });
    }

    /**
     * Reads the editor text instead of the selected item, so typed values count. Text equal to the
     * current zoom returns at once and skips the resize. Otherwise it is parsed as a float and
     * truncated: "87.9" gives 87, and "10" is clamped to 25. Text that fails to parse leaves zoom
     * unchanged.
     */
    private void zoomComboBox_actionPerformed(ActionEvent e)
    {
        JComboBox comboBox = zoomComboBox;
        String text = comboBox.getEditor().getItem().toString();

        if (text.trim().equals(Integer.toString(zoom)))
        {
            return;
        }

        try
        {
            int temp = (int) Float.parseFloat(text);
            if (temp < ZOOM_MIN) temp = ZOOM_MIN;
            if (temp > ZOOM_MAX) temp = ZOOM_MAX;
            zoom = temp;
        }
        catch (Exception e1)
        {
        }

        // Writes the clamped value back, so an entry such as "300" or "abc" shows the zoom
        // actually in use.
        comboBox.getEditor().setItem(Integer.toString(zoom));
        setViewport();
        updatePreview();
    }

    private void createScrollPane()
    {
        JScrollPane pane = scrollPane;
        // Scrolls 5 pixels per vertical unit step.
        pane.getVerticalScrollBar().setUnitIncrement(5);
        pane.setViewportView(preview);

        createPreview();
    }

    /**
     * Placeholder size, replaced by setViewport once the window opens.
     */
    private void createPreview()
    {
        PrintPreview preview = this.preview;
        Dimension size = new Dimension(400, 400);
        preview.setPreferredSize(size);
    }

    /**
     * Takes the title, tooltips and label texts from Global's resource table by number.
     */
    private void useLanguage()
    {
        setTitle(Global.getResourceText(2900));
        zoomInButton.setToolTipText(Global.getResourceText(2905));
        zoomOutButton.setToolTipText(Global.getResourceText(2906));
        zoomLabel1.setText(Global.getResourceText(2908));
        zoomLabel2.setText(Global.getResourceText(2912));
        printButton.setToolTipText(Global.getResourceText(2910));
        printerSetupButton.setToolTipText(Global.getResourceText(2911));
    }

    /**
     * Asks the report how many pages it has for the current page format and appends that many
     * pages, all backed by the single report Printable.
     */
    public Book makeBook()
    {
        Book book = new Book();

        PageFormat pf = getPageFormat();
        int pageCount = report.getPageCount(pf);
        book.append(report, pf, pageCount);

        return book;
    }

    /**
     * A null book counts as zero pages.
     */
    private int getPageCount()
    {
        if (book == null) return 0;
        return book.getNumberOfPages();
    }

    /**
     * Print and setup stay enabled, while each zoom button is disabled at its limit. The combo
     * editor is only rewritten when its text differs from zoom.
     */
    private void setControlsState()
    {
        printButton.setEnabled(true);
        printerSetupButton.setEnabled(true);

        zoomInButton.setEnabled(zoom < ZOOM_MAX);
        zoomOutButton.setEnabled(zoom > ZOOM_MIN);

        String text = zoomComboBox.getEditor().getItem().toString();
        if (!text.equals(Integer.toString(zoom)))
            zoomComboBox.getEditor().setItem(Integer.toString(zoom));
    }

    /**
     * Scale k = dpi / 72 * zoom / 100 converts page units to pixels, and the extra 20 holds the
     * 10-pixel margin on each side used by paintComponent. At 96 dpi, zoom 100 and a 595 by 842
     * page: k ≈ 1.333, w ≈ 813, h ≈ 1142. Setting the view to null and back makes the scroll pane
     * lay out again with the new preferred size.
     */
    private void setViewport()
    {
        PageFormat pf = getPageFormat();
        double k = (Toolkit.getDefaultToolkit().getScreenResolution() / 72d) * (zoom / 100d);
        double w = (k * pf.getWidth()) + 20;
        double h = (k * pf.getHeight()) + 20;

        Dimension previewSize = new Dimension((int) w, (int) h);
        preview.setPreferredSize(previewSize);
        scrollPane.setViewportView(null);
        scrollPane.setViewportView(preview);
    }

    /**
     * Single source of the page format for the book, the viewport size and the setup dialog.
     */
    private PageFormat getPageFormat()
    {
        return Global.getPageFormat();
    }

    /**
     * Keeps the data for SerieReport to read when it prints. It also copies the chart title from
     * the main frame's serie chart, so a parent that is not a MainFrame throws ClassCastException.
     */
    public void setData(Data.XItem data)
    {
        this.data = data;
        MainFrame mainFrame = (MainFrame) mParent;
        report.setTitle(mainFrame.getRPanel().getSerieChartPanel().getSerieChart().getTitle());
    }

    /**
     * Panel that draws one page of the book at the current zoom.
     */
    private class PrintPreview extends JPanel
    {
        /**
         * Shadow offset in pixels at 72 dpi, kept the same on screen at every zoom by
         * drawPageShadow.
         */
        private int shadow = 4;

        /**
         * Translates by 10 pixels before scaling, so the margin stays in pixels while later
         * drawing is in page units. Shadow, page and border are drawn in that order, so the white
         * page covers the shadow's overlap. The report is then clipped to the imageable area, and
         * any exception it throws is dropped.
         */
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            // No book before the window has opened.
            if (book == null) return;

            Graphics2D g2 = (Graphics2D) g;
            int pageCount = book.getNumberOfPages();
            if (pageCount < 1) return;

            PageFormat pf = book.getPageFormat(currentPage);

            double x = 0;
            double y = 0;
            double w = pf.getWidth();
            double h = pf.getHeight();

            g2.translate(10, 10);
            int screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
            double k = (screenResolution / 72d) * (zoom / 100d);
            g2.scale(k, k);

            drawPageShadow(g2, x, y, w, h);
            drawPage(g2, x, y, w, h);
            drawPageBorder(g2, x, y, w, h);

            Rectangle2D clip = new Rectangle2D.Double(pf.getImageableX(), pf.getImageableY(),
                    pf.getImageableWidth(), pf.getImageableHeight());
            g2.clip(clip);

            Printable printable = book.getPrintable(currentPage);
            try
            {
                printable.print(g2, pf, currentPage);
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Divides the offset by the zoom factor to cancel the zoom part of the scale. At zoom 25
         * the offset is 4 / 0.25 = 16 units, which times k = dpi / 72 * 0.25 is 4 * dpi / 72
         * pixels, the same as at zoom 100.
         */
        private void drawPageShadow(Graphics2D g2, double x, double y, double w, double h)
        {
            // A page under one unit wide or high draws nothing.
            if (w < 1) return;
            if (h < 1) return;

            Rectangle2D rect = new Rectangle2D.Double(x + (int) (shadow / (zoom / 100d)),
                    y + (int) (shadow / (zoom / 100d)), w, h);
            g2.setPaint(Color.DARK_GRAY);
            g2.fill(rect);
        }

        private void drawPage(Graphics2D g2, double x, double y, double w, double h)
        {
            if (w < 1) return;
            if (h < 1) return;

            Rectangle2D rect = new Rectangle2D.Double(x, y, w, h);
            g2.setPaint(Color.WHITE);
            g2.fill(rect);
        }

        private void drawPageBorder(Graphics2D g2, double x, double y, double w, double h)
        {
            if (w < 1) return;
            if (h < 1) return;

            Rectangle2D rect = new Rectangle2D.Double(x, y, w, h);
            // Stroke width 1 / zoom factor keeps the border thickness the same on screen; at zoom
            // 50 the stroke is 2 units.
            g2.setStroke(new BasicStroke(1F / (zoom / 100F)));
            g2.setPaint(Color.BLACK);
            g2.draw(rect);
        }

        /**
         * Outlines a rectangle with the given width and color, then restores the caller's paint
         * and stroke.
         */
        protected void printCell(Graphics2D g, double x, double y, double w, double h,
                                 float lineWidth, Color color)
        {
            Paint savedPaint = g.getPaint();
            Stroke savedStroke = g.getStroke();

            g.setPaint(color);
            g.setStroke(new BasicStroke(lineWidth));

            Rectangle2D rectangle = new Rectangle2D.Double(x, y, w, h);
            g.draw(rectangle);

            g.setStroke(savedStroke);
            g.setPaint(savedPaint);
        }

        /**
         * Places text on the box's bottom edge less the font's descent. For bounds with y -9 and
         * height 12 (ascent 9, descent 3), a box at y 100 with h 12 gets baseline 100 + 12 - 3 =
         * 109. Font and paint are restored afterwards.
         */
        protected void printAlignedText(Graphics2D g2, double x, double y,
                                        double w, double h, String text, Font font, int alignment, Color color)
        {
            Font savedFont = g2.getFont();
            Paint savedPaint = g2.getPaint();
            g2.setFont(font);
            g2.setPaint(color);

            FontRenderContext context = g2.getFontRenderContext();
            java.awt.geom.Rectangle2D stringBounds = font.getStringBounds(text, context);
            double textWidth = stringBounds.getWidth();
            double textHeight = stringBounds.getHeight();
            double ascent = -stringBounds.getY();
            double baseLine = y + h - (textHeight - ascent);

            // alignment: 0 - center, > 0 - right, < 0 - left
            if (alignment == 0)
            {
                g2.drawString(text, (float) (x + (w - textWidth) / 2), (float) baseLine);
            }
            if (alignment > 0)
            {
                g2.drawString(text, (float) (x + w - textWidth), (float) baseLine);
            }
            if (alignment < 0)
            {
                g2.drawString(text, (float) x, (float) baseLine);
            }

            g2.setFont(savedFont);
            g2.setPaint(savedPaint);
        }

    }

    /**
     * Printable base class. Subclasses override the four-argument print to return their page count
     * and to draw only when skipped is false. getPageCount calls it with no Graphics just to
     * count. Footer texts are fetched once and cached.
     */
    protected class Report implements Printable
    {
        /**
         * Set when the report is created, which is when the dialog is built, so every printed page
         * shows that moment.
         */
        private GregorianCalendar date = new GregorianCalendar();
        private String dateText = null;
        private String manufacturer = null;
        private String pageText = null;
        private String device = null;

        public Report()
        {
        }

        public GregorianCalendar getDate()
        {
            return date;
        }

        /**
         * Formatted once in the default locale with medium date and time styles, then reused.
         */
        public String getDateText()
        {
            if (dateText != null) return dateText;
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            dateText = df.format(date.getTime());
            return dateText;
        }


        public String getManufacturer()
        {
            if (manufacturer == null) manufacturer = Global.getResourceText(2913);
            return manufacturer;
        }

        /**
         * The prefix is cached and the number appended straight after it, so page 3 gives the
         * prefix followed by "3".
         */
        public String getPageText(int page)
        {
            if (pageText == null) pageText = Global.getResourceText(2914);
            return pageText + page;
        }

        public String getDevice()
        {
            if (device == null) device = Global.getResourceText(2915);
            return device;
        }

        /**
         * Rows of ROW_HEIGHT that fit between header and footer; an imageable height of 700 gives
         * (700 - 30 - 15) / 12 = 54 rows, and a height under 45 gives 0.
         */
        protected int getRowsPerPage(PageFormat pf)
        {
            double height = (pf.getImageableHeight() - HEADER_HEIGHT - FOOTER_HEIGHT);
            if (height < 0) return 0;
            return (int) (height / ROW_HEIGHT);
        }


        /**
         * Counts pages without drawing by passing a null Graphics and skipped true.
         */
        public int getPageCount(PageFormat pf)
        {
            return print(null, pf, 0, true);
        }

        /**
         * The base report has no pages.
         */
        protected int print(Graphics g, PageFormat pf, int page, boolean skipped)
        {
            return 0;
        }

        /**
         * Draws by calling the four-argument print with skipped false, which also returns the page
         * count. The page exists only if its index is below that count: with a count of 1, page 0
         * is PAGE_EXISTS and page 1 is NO_SUCH_PAGE.
         */
        public int print(Graphics g, PageFormat pf, int page)
        {
            if (page < print(g, pf, page, false)) return PAGE_EXISTS;
            return NO_SUCH_PAGE;
        }

        /**
         * Draws a 1-unit rule one unit above the band's bottom and a 2-unit rule four units above
         * it. Text sits on a baseline 6 units above the bottom minus the font's descent: bounds
         * height 21 with y -17 at y 72 and h 30 give 72 + 30 - 6 - 21 + 17 = 92. The left text
         * starts at x and the device text ends at x + w.
         */
        protected void printHeader(Graphics g, int x, int y, int w, int h, String leftString)
        {
            Graphics2D g2 = (Graphics2D) g;
            g2.setPaint(Color.BLACK);
            int line;
            Stroke savedStroke = g2.getStroke();
            g2.setStroke(new BasicStroke(1F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            Line2D line2d = new Line2D.Double(x, y + h - 1, x + w, y + h - 1);
            g2.draw(line2d);
            g2.setStroke(new BasicStroke(2F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            line2d = new Line2D.Double(x, y + h - 4, x + w, y + h - 4);
            g2.draw(line2d);
            g2.setStroke(savedStroke);
            Font font = new Font("Serif", Font.BOLD, 18);
            g2.setFont(font);
            FontRenderContext context = g2.getFontRenderContext();
            line = y + h - 6 - (int) font.getStringBounds("Wg", context).getHeight() -
                    (int) font.getStringBounds("Wg", context).getY();
            String text = leftString;
            g2.drawString(text, x, line);
            text = getDevice();
            g2.drawString(text, x + w - (int) font.getStringBounds(text, context).getWidth(), line);
        }

        /**
         * Mirrors the header: rules at 1 and 4 units below the band's top, and text whose top sits
         * 6 units below it. The date is on the left, the manufacturer centered and the page label
         * on the right.
         */
        protected void printFooter(Graphics g, int x, int y, int w, int h, int page)
        {
            Graphics2D g2 = (Graphics2D) g;
            g2.setPaint(Color.BLACK);
            int line;
            Stroke savedStroke = g2.getStroke();
            g2.setStroke(new BasicStroke(1F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            Line2D line2d = new Line2D.Double(x, y + 1, x + w, y + 1);
            g2.draw(line2d);
            g2.setStroke(new BasicStroke(2F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            line2d = new Line2D.Double(x, y + 4, x + w, y + 4);
            g2.draw(line2d);
            g2.setStroke(savedStroke);
            Font font = new Font("Serif", Font.PLAIN, 8);
            g2.setFont(font);
            FontRenderContext context = g2.getFontRenderContext();
            line = y + 6 - (int) font.getStringBounds("Wg", context).getY();
            String text = getDateText();
            g2.drawString(text, x, line);
            text = getManufacturer();
            g2.drawString(text, x + w / 2 - (int) font.getStringBounds(text, context).getWidth() / 2, line);
            text = getPageText(page);
            g2.drawString(text, x + w - (int) font.getStringBounds(text, context).getWidth(), line);
        }

        /**
         * Same outline helper as the preview's; lineWidth is in the caller's current units, so in
         * print it is page units.
         */
        protected void printCell(Graphics2D g, double x, double y, double w, double h,
                                 float lineWidth, Color color)
        {
            Paint savedPaint = g.getPaint();
            Stroke savedStroke = g.getStroke();

            g.setPaint(color);
            g.setStroke(new BasicStroke(lineWidth));

            Rectangle2D rectangle = new Rectangle2D.Double(x, y, w, h);
            g.draw(rectangle);

            g.setStroke(savedStroke);
            g.setPaint(savedPaint);
        }

        /**
         * Alignment picks the x position: for a box width of 100 and text width 40, centered text
         * starts at x + 30, right-aligned text at x + 60 and left-aligned text at x.
         */
        protected void printAlignedText(Graphics2D g2, double x, double y,
                                        double w, double h, String text, Font font, int alignment, Color color)
        {
            Font savedFont = g2.getFont();
            Paint savedPaint = g2.getPaint();
            g2.setFont(font);
            g2.setPaint(color);

            FontRenderContext context = g2.getFontRenderContext();
            java.awt.geom.Rectangle2D stringBounds = font.getStringBounds(text, context);
            double textWidth = stringBounds.getWidth();
            double textHeight = stringBounds.getHeight();
            double ascent = -stringBounds.getY();
            double baseLine = y + h - (textHeight - ascent);

            // alignment: 0 - center, > 0 - right, < 0 - left
            if (alignment == 0)
            {
                g2.drawString(text, (float) (x + (w - textWidth) / 2), (float) baseLine);
            }
            if (alignment > 0)
            {
                g2.drawString(text, (float) (x + w - textWidth), (float) baseLine);
            }
            if (alignment < 0)
            {
                g2.drawString(text, (float) x, (float) baseLine);
            }

            g2.setFont(savedFont);
            g2.setPaint(savedPaint);
        }
    }

    /**
     * Report of one page that carries the header, footer and the chart of the dialog's data.
     */
    private class SerieReport extends Report
    {
        /**
         * Imageable heights below this many units give zero pages.
         */
        private int minimalHeight = 10;
        /**
         * One chart reused for every print call, which is why each drawing call sets its data and
         * title again.
         */
        private SerieChart serieChart = new SerieChart();
        private TextTitle mTitle;

        /**
         * Clears the chart and plot background paints so neither fills a background over the page.
         */
        public SerieReport()
        {
            super();
            serieChart.setBackgroundPaint(null);
            XYPlot plot = (XYPlot) serieChart.getPlot();
            plot.setBackgroundPaint(null);
            serieChart.languageChanged();
        }

        public void setTitle(TextTitle title)
        {
            mTitle = title;
        }

        /**
         * A null Graphics forces counting only. Any imageable height of at least minimalHeight
         * gives one page, whatever page index is asked for.
         */
        protected int print(Graphics g, PageFormat pf, int page, boolean skipped)
        {
            if (g == null) skipped = true;
            double w = pf.getImageableWidth();
            double h = pf.getImageableHeight();
            if (h < minimalHeight) return 0;

            Graphics2D g2 = (Graphics2D) g;
            double y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
            if (!skipped)
            {
                printDecoration(g2, pf, page);
                if (data != null)
                {
                    serieChart.setData(data);
                    serieChart.setTitle(mTitle);
                    // The chart starts HEADER_HEIGHT + SEPARATOR_HEIGHT below the imageable top,
                    // ends SEPARATOR_HEIGHT above the footer and leaves 20 units free on the right.
                    // For example, imageable Y 72 and height 700 give y = 106 and a chart height
                    // of 72 + 700 - 106 - 15 - 4 = 647.
                    serieChart.draw(g2, new Rectangle2D.Double(pf.getImageableX(), y, w - 20,
                            pf.getImageableY() + h - y - FOOTER_HEIGHT - SEPARATOR_HEIGHT));
                }
            }
            return 1;
        }

        /**
         * Draws the header with a resource label and the data's number, and the footer in the
         * bottom FOOTER_HEIGHT units. The page number is shown one-based, so index 0 prints as 1;
         * for imageable Y 72 and height 700 the footer band starts at 757.
         */
        private void printDecoration(Graphics2D g, PageFormat pf, int page)
        {
            int x = (int) pf.getImageableX();
            int y = (int) pf.getImageableY();
            int w = (int) pf.getImageableWidth();
            int h = (int) pf.getImageableHeight();
            String text = "";
            if (data != null) text = Integer.toString(data.number);
            printHeader(g, x, y, w, HEADER_HEIGHT, Global.getResourceText(1204) + " " + text);
            printFooter(g, x, y + h - FOOTER_HEIGHT, w, FOOTER_HEIGHT, page + 1);
        }

    }
}
