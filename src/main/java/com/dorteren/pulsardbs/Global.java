/*
 * Keeps the program's shared static state and helper routines. load() reads window size, language,
 * page setup, the startup flag, units, the current path and the recent file list from a config
 * file in a folder under the user's home directory. save() creates that folder if needed and
 * writes the values back. getPageFormat() builds a PageFormat from the page fields on its first
 * call and caches it, so load() has to run before it for saved page settings to take effect. Once
 * a format is cached, save() reads the page values from it. The remaining routines format measured
 * values, dates and times as text and draw the crosshair readout for line charts.
 */
package com.dorteren.pulsardbs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

class Global
{
  public static void load()
  {
    // The current field value is passed as the second argument of each read, so the initializer
    // values serve as defaults.
    ConfigFile config = new ConfigFile(FULL_CONFIG_FILE_NAME);
    config.load();
    mainFrameWidth = config.read("mainFrameWidth", mainFrameWidth);
    mainFrameHeight = config.read("mainFrameHeight", mainFrameHeight);
    String language = config.read("language", "");
    // The language is set before the resource loads, so the load uses the configured language.
    languageResource.setLanguage(language);
    languageResource.load();
    // Page values go through the config as floats; the double fields are narrowed for the read and
    // widened again on assignment.
    pageWidth = config.read("pageWidth", (float)pageWidth);
    pageHeight = config.read("pageHeight", (float)pageHeight);
    pageOrientation = config.read("pageOrientation", pageOrientation);
    pageImageableX = config.read("pageImageableX", (float)pageImageableX);
    pageImageableY = config.read("pageImageableY", (float)pageImageableY);
    pageImageableWidth = config.read("pageImageableWidth", (float)pageImageableWidth);
    pageImageableHeight = config.read("pageImageableHeight", (float)pageImageableHeight);
    startupDialogEnabled = config.read("startupDialogEnabled", true);
    rUnits = config.read("rUnits", 0);
    currentPath = config.read("currentPath", DEFAULT_CURRENT_PATH);
    for (int i = 0; i < MRU_COUNT; i++)
      mru[i] = config.read("mru" + i, "");
  }

  public static void save()
  {
    // mkdir creates only the last folder, so the home directory itself is expected to exist.
    File dir = new File(DEFAULT_CURRENT_PATH);
    if (!dir.exists())
      dir.mkdir();
    ConfigFile config = new ConfigFile(FULL_CONFIG_FILE_NAME);
    config.write("mainFrameWidth", mainFrameWidth);
    config.write("mainFrameHeight", mainFrameHeight);
    config.write("language", languageResource.getLanguage());
    // Page keys come from the page format once one exists, else the loaded values are written back.
    // Orientations other than landscape and portrait write no pageOrientation key.
    if (pageFormat != null)
    {
      PageFormat pf = pageFormat;
      config.write("pageWidth", (float)pf.getWidth());
      config.write("pageHeight", (float)pf.getHeight());
      switch (pf.getOrientation())
      {
        case PageFormat.LANDSCAPE:
          config.write("pageOrientation", "landscape");
          break;
        case PageFormat.PORTRAIT:
          config.write("pageOrientation", "portrait");
          break;
      }
      config.write("pageImageableX", (float)pf.getImageableX());
      config.write("pageImageableY", (float)pf.getImageableY());
      config.write("pageImageableWidth", (float)pf.getImageableWidth());
      config.write("pageImageableHeight", (float)pf.getImageableHeight());
    }
    else
    {
      config.write("pageWidth", (float)pageWidth);
      config.write("pageHeight", (float)pageHeight);
      config.write("pageOrientation", pageOrientation);
      config.write("pageImageableX", (float)pageImageableX);
      config.write("pageImageableY", (float)pageImageableY);
      config.write("pageImageableWidth", (float)pageImageableWidth);
      config.write("pageImageableHeight", (float)pageImageableHeight);
    }
    config.write("startupDialogEnabled", startupDialogEnabled);
    config.write("rUnits", rUnits);
    config.write("currentPath", currentPath);
    for (int i = 0; i < MRU_COUNT; i++)
      config.write("mru" + i, mru[i]);
    config.save();
  }

  public static String getResourceText(int id)
  {
    // Numeric ids become their decimal string, so getResourceText(1161) looks up key "1161".
    return languageResource.getValue("" + id);
  }

  public static String getResourceText(String id)
  {
    return languageResource.getValue(id);
  }

  public static String generateNewDataFileName()
  {
    return getResourceText(1161);
  }

  public static String measureModeToStr(int mode)
  {
    // Mode 0 maps to text 1171 and mode 1 to 1172; any other mode gives an empty string.
    switch (mode)
    {
      case 0: return getResourceText(1171);
      case 1: return getResourceText(1172);
    }
    return "";
  }

  public static String rToStr(float value, int units)
  {
    NumberFormat nf = null;
    // Units 0 and 1 show one decimal, units 2 a whole number, and any other unit an empty string;
    // NumberFormat uses the default locale's decimal separator.
    switch(units)
    {
      case 0:
      case 1:
        // Flooring first stops the formatter from rounding up: 12.37 shows as 12.3, and -0.05 as
        // -0.1 because floor moves toward negative infinity.
        value = (float)(Math.floor(value * 10) / 10);
        nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(1);
        return nf.format(value);
      case 2:
        // Scales by 10.2 and truncates toward zero, so 2.5 gives "25".
        return "" + (int)(10.2 * value);
    }
    return "";
  }

  public static PageFormat getPageFormat()
  {
    // Built only on the first call, from the default printer page and the page fields; later calls
    // return the same cached object, so later changes to the page fields do not reach it.
    if (pageFormat == null)
    {
      PrinterJob job = PrinterJob.getPrinterJob();
      pageFormat = job.defaultPage();
      PageFormat pf = pageFormat;
      // Any exception here is swallowed, leaving the default page, with whatever orientation was
      // already set, in the cache.
      try
      {
        // Orientation text is matched ignoring case; any other value keeps the default page's
        // orientation.
        if (pageOrientation.equalsIgnoreCase("landscape"))
          pf.setOrientation(PageFormat.LANDSCAPE);
        if (pageOrientation.equalsIgnoreCase("portrait"))
          pf.setOrientation(PageFormat.PORTRAIT);
        Paper paper = new Paper();
        // Paper is always described upright, so for landscape the saved width/height and X/Y pairs
        // are passed swapped. They were saved from the oriented PageFormat, whose landscape X is
        // counted from the paper's far edge.
        if (pf.getOrientation() == PageFormat.PORTRAIT)
        {
          paper.setSize(
            pageWidth,
            pageHeight);
          paper.setImageableArea(
            pageImageableX,
            pageImageableY,
            pageImageableWidth,
            pageImageableHeight);
        } else
        {
          // Example: saved landscape values 841.89 wide, 595.28 high, X 14.17 and width 813.54
          // give an upright paper 595.28 by 841.89 whose imageable Y is 841.89 - 14.17 - 813.54 =
          // 14.18.
          paper.setSize(
            pageHeight,
            pageWidth);
          paper.setImageableArea(
            pageImageableY,
            pageWidth - pageImageableX - pageImageableWidth,
            pageImageableHeight,
            pageImageableWidth);
        }
        pf.setPaper(paper);
      } catch (Exception e)
      {
      }
    }
    return pageFormat;
  }

  public static void setPageFormat(PageFormat pf)
  {
    // Replaces the cached format so save() writes from pf; passing null makes the next
    // getPageFormat() rebuild from the page fields.
    pageFormat = pf;
  }

  public static String hToStr(float h)
  {
    // Three fixed decimals without grouping, in the default locale, e.g. 1.5 gives "1.500" in an
    // English locale.
    NumberFormat nf = NumberFormat.getInstance();
    nf.setGroupingUsed(false);
    nf.setMinimumFractionDigits(3);
    nf.setMaximumFractionDigits(3);
    return nf.format(h);
  }

  public static String firstLevelKtoStr(float k)
  {
    // Two mantissa decimals and at least two exponent digits: 0.000123 gives "1.23E-04".
    DecimalFormat nf = new DecimalFormat("0.00E00");
    return nf.format(k);
  }

  public static String dateToStr(GregorianCalendar calendar)
  {
    if (calendar == null) return "";
    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
    return df.format(calendar.getTime());
  }

  public static String timeToStr(GregorianCalendar calendar)
  {
    if (calendar == null) return "";
    // 24-hour clock with unpadded hours, e.g. "9:05:07".
    DateFormat df = new SimpleDateFormat("H:mm:ss");
    return df.format(calendar.getTime());
  }

  public static String tToStr(float t)
  {
    // Rounds up to two decimals before formatting, so 1.231 shows as 1.24 and -1.239 as -1.23.
    t = (float)(Math.ceil(t * 100) / 100);
    NumberFormat nf = NumberFormat.getInstance();
    nf.setGroupingUsed(false);
    nf.setMinimumFractionDigits(2);
    nf.setMaximumFractionDigits(2);
    return nf.format(t);
  }

  public static String signalToStr(float value)
  {
    // Rounds up to three decimals, so 0.0011 shows as 0.002.
    value = (float)(Math.ceil(value * 1000) / 1000);
    NumberFormat nf = NumberFormat.getInstance();
    nf.setGroupingUsed(false);
    nf.setMinimumFractionDigits(3);
    nf.setMaximumFractionDigits(3);
    return nf.format(value);
  }

  public static String energyToStr(float energy, boolean enabled)
  {
    if (enabled)
    {
      // Rounds to a whole number with the formatter's half-even mode and keeps locale grouping, so
      // 1234.6 shows as "1,235" in an English locale.
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMinimumFractionDigits(0);
      nf.setMaximumFractionDigits(0);
      return nf.format(energy);
    }
    return "";
  }

  public static String energyToStr(Data.XiItem item)
  {
    if (item == null) return "";
    return energyToStr(item.energy, item.energyEnabled);
  }

  /**
   * Converts the mouse position to data values and draws them in a bordered box beside the cursor,
   * restoring the font and colours it changed.
   */
  public static void paintCrosshairHintSignalChart(Chart.CrosshairHintPaintEvent event, Graphics g)
  {
    Chart source = (Chart)(event.getSource());
    Graphics2D g2 = (Graphics2D)g;

    int x = 0, y = 0, w = source.getWidth(), h = source.getHeight();

    Point mouse_pos = source.getMousePosition();

    int hint_x = 0, hint_y = 0, hint_w = 0, hint_h = 0;

    Color saved_background_color = g2.getBackground();
    Color saved_foreground_color = g2.getColor();
    Font saved_font = g2.getFont();
    g2.setFont(source.getCrosshairHintFont());
    NumberFormat nf = NumberFormat.getInstance();
    nf.setGroupingUsed(false);
    nf.setMaximumFractionDigits(3);
    nf.setMinimumFractionDigits(3);

    float x_value = 0, y_value = 0;
    // Only LineChart sources are converted; any other Chart shows X = 0.000 and Y = 0.000.
    if (source instanceof LineChart)
    {
      // Linear map across the plot between the side margins: with minX 0, maxX 10, margins 40 and
      // 20 and width 460, mouse x 240 gives 0 + 200 * 10 / 400 = 5.
      x_value = ((LineChart)source).getMinX() + 
        (float)(mouse_pos.x - source.getMarginLeft())*
        (((LineChart)source).getMaxX() - ((LineChart)source).getMinX())/
        (float)(w - source.getMarginLeft() - source.getMarginRight());
      // Screen y grows downward, so it is measured up from the bottom margin: with h 300, margins
      // 20 top and 30 bottom, minY 0, maxY 25, mouse y 170 gives (300 - 170 - 30 + 1) * 25 / 250 =
      // 10.1.
      y_value = ((LineChart)source).getMinY() + 
        (float)(h - mouse_pos.y - source.getMarginBottom() + 1)*
        (((LineChart)source).getMaxY() - ((LineChart)source).getMinY())/
        (float)(h - source.getMarginTop() - source.getMarginBottom());
    }

    String x_text = "X = " + nf.format(x_value);
    String y_text = "Y = " + nf.format(y_value);

    Rectangle2D x_text_r = g2.getFont().getStringBounds(
      x_text,
      g2.getFontRenderContext());

    Rectangle2D y_text_r = g2.getFont().getStringBounds(
      y_text,
      g2.getFontRenderContext());

    if (x_text_r.getWidth() > hint_w)
      hint_w = (int)x_text_r.getWidth();

    if (y_text_r.getWidth() > hint_w)
      hint_w = (int)y_text_r.getWidth();

    // Four pixels of padding on each side of the wider text; the height adds a pixel above and
    // below the two lines.
    hint_w += 8;

    hint_h = 1 + (int)x_text_r.getHeight() + (int)y_text_r.getHeight() + 1;

    // Placed 4 pixels left of the cursor, or 5 pixels to its right if that would cross the left
    // edge.
    hint_x = mouse_pos.x - 4 - hint_w;
    if (hint_x < 0)
      hint_x = mouse_pos.x + 5;

    hint_y = mouse_pos.y - 4 - hint_h;
    if (hint_y < 0)
      hint_y = 0;

    g2.setColor(source.getCrosshairHintBackgroundColor());
    g2.fillRect(
      hint_x,
      hint_y,
      hint_w,
      hint_h);
    g2.setColor(Color.BLACK);
    // The border is drawn with four lines on the outermost pixels of the filled area.
    g2.drawLine(
      hint_x,
      hint_y,
      hint_x + hint_w - 1,
      hint_y);
    g2.drawLine(
      hint_x + hint_w - 1,
      hint_y,
      hint_x + hint_w - 1,
      hint_y + hint_h - 1);
    g2.drawLine(
      hint_x + hint_w - 1,
      hint_y + hint_h - 1,
      hint_x,
      hint_y + hint_h - 1);
    g2.drawLine(
      hint_x,
      hint_y + hint_h - 1,
      hint_x,
      hint_y);
    // String bounds have a negative Y equal to the ascent, so each baseline sits one pixel below
    // the box top plus the ascent, and the second line one text height lower.
    g2.drawString(
      x_text,
      hint_x + 4,
      hint_y + 1 - (int)(x_text_r.getY()));
    g2.drawString(
      y_text,
      hint_x + 4,
      hint_y + 1 + (int)(x_text_r.getHeight()) - (int)(x_text_r.getY()));

    g2.setFont(saved_font);
    g2.setBackground(saved_background_color);
    g2.setColor(saved_foreground_color);
  }

  public static final String CONFIG_FILE_NAME = "Pulsar.config";
  public static final String CONFIG_DIR_NAME = "PulsarDbs";
  /**
   * The config folder PulsarDbs sits in the user's home directory, and it is also the default
   * current path.
   */
  public static final String DEFAULT_CURRENT_PATH = 
    System.getProperty("user.home") + File.separator + CONFIG_DIR_NAME;
  public static final String FULL_CONFIG_FILE_NAME = 
    DEFAULT_CURRENT_PATH + File.separator + CONFIG_FILE_NAME;

  public static final boolean DEBUG = false;

  public static final int DESCRIPTION = 0;
  public static final int R = 1;

  public static MainFrame mainFrame = null;

  public static int mainFrameWidth = 800;
  public static int mainFrameHeight = 640;

  public static LanguageResource languageResource = new LanguageResource();

  public static int deviceModel;
  public static int deviceVersion;
  public static int rRead = 0, rAdded = 0, rMatched = 0;

  public static boolean startupDialogEnabled = true;

  public static boolean materialFilterEnabled = false;
  public static boolean calendarFilterEnabled = false;
  public static GregorianCalendar dateFrom = null,
                                  timeFrom = null,
                                  dateTo   = null,
                                  timeTo   = null;

  public static int rUnits = 0;

  public static String currentPath = DEFAULT_CURRENT_PATH;

  public static boolean dataFileOpened = false;
  public static boolean dataFileEdited = false;
  public static String dataFileName = "";
  public static Data data = new Data();
  /**
   * Stays null until the last static block builds it from data.
   */
  public static Data query = null;

  public static final int MRU_COUNT = 8;
  /**
   * Saved under keys mru0 to mru7; load() stores an empty string for a key with no entry.
   */
  public static String[] mru = new String[MRU_COUNT];

  static
  {
    // Fills every slot so the array holds no nulls before load() runs.
    for (int i = 0; i < MRU_COUNT; i++)
      mru[i] = "";
  }

  // page format
  public static PageFormat pageFormat = null;
  /**
   * Page defaults in points, the unit Paper and PageFormat use; save() writes them back unchanged
   * while no page format has been built.
   */
  private static double pageWidth = 595.2756;
  private static double pageHeight = 841.8898;
  private static String pageOrientation = "portrait";
  private static double pageImageableX = 56.692913;
  private static double pageImageableY = 14.173237;
  private static double pageImageableWidth = 524.4094;
  private static double pageImageableHeight = 813.54333;

  public static SignalFrame signalFrame = null;

  /**
   * Shared listener that forwards each crosshair hint paint to paintCrosshairHintSignalChart.
   */
  public static Chart.CrosshairHintPaintListener signalChartPaintListener = 
    new Chart.CrosshairHintPaintListener()
    {
      public void paint(Chart.CrosshairHintPaintEvent event, Graphics g)
      {
        Global.paintCrosshairHintSignalChart(event, g);
      }
    };

  public static Font chartXLabelFont = new Font(Font.MONOSPACED, Font.PLAIN, 11);
  public static Font chartYLabelFont = chartXLabelFont;

  // first level edit listener
  public static FirstLevelEditListener rFirstLevelEditListener = null;

  // the query is built once all other static fields are set
  static
  {
    query = data.makeQuery(null);
  }

}
