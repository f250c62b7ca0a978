package com.dorteren.pulsardbs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.text.NumberFormat;

/**
 * Print preview of the signal shown in SignalFrame. The toolbar, zoom and page frame are those of
 * SerieReportPreviewDialog; only the book differs: one page with the record's header, the signal
 * over the range visible in SignalFrame with the red marker at t, and the t and first-level K
 * values. Without data the book has no pages and the preview stays blank.
 */
public class SignalReportPreviewDialog extends SerieReportPreviewDialog
{
    private SignalReport report = new SignalReport();

    public SignalReportPreviewDialog(Frame parent)
    {
        super(parent);
    }

    // Данные сигнала, как их видит SignalFrame
    public static class LocalData
    {
        public short[] signal = null;
        public float deltaX = 0f;
        public float firstLevelK = 0f;
        public float kY = 0f;
        public float x = 0f;           // t показания (маркер)
        public float[] range = null;   // видимая область по X: {начало, конец}
        public Data.Item item = null;
    }

    // Must be called before the dialog is shown, because the book is built when the window opens.
    public void setData(LocalData data)
    {
        report.setData(data);
    }

    // Called by SerieReportPreviewDialog when the window opens and after printer setup.
    public Book makeBook()
    {
        Book book = new Book();
        PageFormat pf = Global.getPageFormat();
        book.append(report, pf, report.getPageCount(pf));
        return book;
    }

    // Marks at a step of 1, 2 or 5 * 10^n, giving 5 to 12 marks from min to max.
    private static void setMarks(Chart.Marks marks, float min, float max)
    {
        marks.removeAll();
        double raw = (max - min) / 5d;
        double p = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = (raw / p < 2 ? 1 : raw / p < 5 ? 2 : 5) * p;
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(Math.max(0, (int) -Math.floor(Math.log10(step))));
        for (long k = (long) Math.ceil(min / step); k * step <= max; k++)
        {
            Chart.Mark mark = new Chart.Mark();
            mark.setValue((float) (k * step));
            mark.setText(nf.format(k * step));
            marks.add(mark);
        }
    }

    private class SignalReport extends Report
    {
        private LineChart chart = new LineChart();
        private LineChart.Line signalLine = new LineChart.Line();
        private LineChart.Line markerLine = new LineChart.Line();
        private LocalData data = null;

        public SignalReport()
        {
            // Как signalChart в ReportPreviewDialog.XReport; диапазон X и его метки задает setData
            chart.setMargins(40, 1, 1, 18);
            chart.setBackground(Color.WHITE);
            chart.setCanvasColor(Color.WHITE);
            chart.setFont(new Font("Serif", Font.PLAIN, 9));
            signalLine.setColor(Color.BLUE);
            chart.getLines().add(signalLine);
            markerLine.setColor(Color.RED);
            chart.getLines().add(markerLine);
            chart.setAutoMinX(false);
            chart.setAutoMaxX(false);
            chart.setAutoMinY(false);
            chart.setAutoMaxY(false);
            chart.setAutoMarksX(false);
            chart.setAutoMarksY(false);
            // The fixed Y axis of SignalFrame: -100..100, marks at -80..80 every 20
            chart.setMinY(-100f);
            chart.setMaxY(100f);
            setMarks(chart.marksY, -80f, 80f);
        }

        public void setData(LocalData data)
        {
            this.data = data;
            signalLine.removeAllPoints();
            markerLine.removeAllPoints();
            float[] range = data.range != null ? data.range
                    : new float[] {0f, Data.getMeasureDurationInMcs(data.item)};

            // Only the samples inside the range, scaled as in SignalFrame
            for (int i = 0; data.signal != null && i < data.signal.length; i++)
            {
                float x = data.deltaX * i;
                if (x < range[0] || x > range[1]) continue;
                signalLine.addPoint(new Point2D.Float(x, data.kY * data.signal[i]));
            }
            chart.setMinX(range[0]);
            chart.setMaxX(range[1] > range[0] ? range[1] : range[0] + 1f);
            setMarks(chart.marksX, chart.getMinX(), chart.getMaxX());

            markerLine.addPoint(new Point2D.Float(data.x, chart.getMinY()));
            markerLine.addPoint(new Point2D.Float(data.x, chart.getMaxY()));
        }

        // One page with data, none without; draws only page 0 and only when not skipped.
        protected int print(Graphics g, PageFormat pf, int page, boolean skipped)
        {
            if (data == null) return 0;
            if (g == null || skipped || page != 0) return 1;

            Graphics2D g2 = (Graphics2D) g;
            int x = (int) pf.getImageableX();
            int y = (int) pf.getImageableY();
            int w = (int) pf.getImageableWidth();
            int h = (int) pf.getImageableHeight();
            String number = data.item != null ? Integer.toString(data.item.number) : "";
            printHeader(g2, x, y, w, HEADER_HEIGHT, Global.getResourceText(1204) + " " + number);
            printFooter(g2, x, y + h - FOOTER_HEIGHT, w, FOOTER_HEIGHT, page + 1);

            // The chart is half as high as wide, leaving room for the two text rows
            int top = y + HEADER_HEIGHT + SEPARATOR_HEIGHT;
            int chartHeight = Math.max(0, Math.min(w / 2,
                    h - HEADER_HEIGHT - FOOTER_HEIGHT - 3 * SEPARATOR_HEIGHT - 2 * ROW_HEIGHT));
            chart.paint(g2, x, top, w, chartHeight);

            // Подписи как в SignalFrame: "t = ... мкс", "K = ... (1-й уровень)"
            top += chartHeight + SEPARATOR_HEIGHT;
            Font font = new Font("Serif", Font.PLAIN, 10);
            String t = Global.getResourceText(4107) + Global.tToStr(data.x) + Global.getResourceText(4108);
            String k = Global.getResourceText(4109) + Global.firstLevelKtoStr(data.firstLevelK)
                    + Global.getResourceText(4110);
            printAlignedText(g2, x, top, w, ROW_HEIGHT, t, font, -1, Color.BLACK);
            printAlignedText(g2, x, top + ROW_HEIGHT, w, ROW_HEIGHT, k, font, -1, Color.BLACK);
            return 1;
        }
    }
}
