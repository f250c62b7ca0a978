/*
 * Shows a modal progress dialog while a reader thread reads measurement data from a USB-connected
 * device. The constructor builds the UI, starts a 100 ms Swing timer and opens the reader's
 * connection. Opening the window starts the thread. Closing it, from the close box or from Cancel,
 * sets the abort flag, joins the thread and closes the connection. The timer polls the reader's
 * progress and byte count and mirrors them in the bar and label. The inner USB reader walks the
 * device's linked list of series, and for each new series its linked cells, decoding both with
 * model-specific layouts through the little-endian helpers at the end.
 */
package com.dorteren.pulsardbs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

class ReadDialog extends JDialog
{
  /**
   * Error codes reported by getError; a zero error field means no code was set on the dialog
   * itself.
   */
  public static final int TIMEOUT_ERROR =  1;
  public static final int WRONG_DEVICE  =  2;
  public static final int WRONG_VERSION =  3;
  public static final int WRONG_MODEL   =  4;
  public static final int USER_ABORT    =  5;
  public static final int DATA_CHANGED_ERROR = 6;


// CONSTRUCTION
 private JPanel mainPanel = new JPanel();
  private JPanel progressPanel0 = new JPanel();
    private JProgressBar progressBar = new JProgressBar();
    private JLabel readBytesLabel = new JLabel();
  private JPanel buttonsPanel0 = new JPanel();
    private JButton cancelButton = new JButton();


// NON-UI VARIABLES
 private Timer timer = null;
 /**
  * Percent from 0 to 100, written by the inner USB reader through ReadDialog.this as series and
  * cells are read.
  */
 private int progress = 0;
 private boolean jobDone = false;
 /**
  * Set in the constructor, so the delegating methods below assume it is non-null once construction
  * has finished.
  */
 private ReadThread readThread = null;
 /**
  * Set on the dialog by Cancel or by the USB reader's product and model checks; getError prefers
  * it over the reader's own code.
  */
 private int error = 0;
 /**
  * Volatile because Cancel or the close box sets it on the event thread while the reader thread
  * polls it between transfers.
  */
 private volatile boolean abort = false;

 /**
  * Stays -1 until read() stores the device's specification.
  */
 private int productId = -1;
 private int productVersion = -1;
 private int productModel = -1;
 /**
  * Each stays null until read() fetches it from the device; checkResult turns a null into a
  * FailureException before the value is used.
  */
 private Integer usedSeries = null;
 private Integer usedCells = null;
 private Integer seriesAddr = null;
 private Integer cellsAddr = null;
 private Integer firstSerie = null;
 private Integer serieSize = null;
 private Integer cellSize = null;
 /**
  * Filled by getMaterials and indexed by the material byte of each series, so they must be loaded
  * before any series is decoded.
  */
 private Data.Material materialsEng[] = null;
 private Data.Material materialsRus[] = null;
 /**
  * Indexed as [measure param][material]; the getFactors variants fill only row 0.
  */
 private Data.Factors factors[][] = null;

 /**
  * readBytes is the count last taken from the reader; oldReadBytes is the value the label already
  * shows, so the label is rebuilt only when they differ.
  */
 private long readBytes = 0;
 private long oldReadBytes = 0;


 /**
  * Builds and sizes the dialog, starts the timer and opens the reader's connection, all before the
  * dialog is shown; the thread itself starts later in windowOpened.
  */
 public ReadDialog(Frame parent) throws HeadlessException
 {
  super(parent);
  // Closing is left entirely to dialog_windowClosing, which must abort and join the reader before
  // hiding; the default close action would skip those steps.
  this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
  // Modal, so the caller's setVisible(true) blocks until the closing handler hides the dialog.
  this.setModal(true);
  this.setResizable(false);
  this.setContentPane(mainPanel);
  this.createMainPanel();
  // Pressing Enter triggers Cancel.
  this.getRootPane().setDefaultButton(cancelButton);
  this.useLanguage();
  this.addWindowListener(new WindowAdapter() {
   public void windowOpened(WindowEvent e) {
    dialog_windowOpened(e);
   }
   public void windowClosing(WindowEvent e) {
    dialog_windowClosing(e);
   }
  });
  // pack must run before centering so getWidth and getHeight hold the real size; for example, a
  // 272 by 110 dialog on a 1920 by 1080 screen lands at 824, 485.
  this.pack();
  Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
  this.setLocation((int)(size.getWidth() - this.getWidth()) / 2, (int)(size.getHeight() - this.getHeight()) / 2);
  this.createTimer();
  // The connection is opened here, before the dialog is shown, so a caller can test
  // isConnectionOpened first and skip showing the dialog if it failed.
  this.readThread = new UsbDataReader(this);
  this.readThread.openConnection();
 }


 // CREATE COMPONENT
 private void createMainPanel()
 {
  // The progress area fills the center and the Cancel strip sits at the bottom.
  JPanel panel = this.mainPanel;
  panel.setLayout(new BorderLayout());
  panel.add(this.progressPanel0, BorderLayout.CENTER);
  panel.add(this.buttonsPanel0, BorderLayout.SOUTH);
  this.createProgressPanel0();
  this.createButtonsPanel0();
 }


 // CREATE COMPONENT
 private void createProgressPanel0()
 {
  JPanel panel = this.progressPanel0;
  panel.setBorder(new EmptyBorder(16, 16, 8, 16));
  panel.setLayout(new BorderLayout());
  panel.add(this.progressBar, BorderLayout.CENTER);
  panel.add(this.readBytesLabel, BorderLayout.SOUTH);
  this.createProgressBar();
  this.createReadBytesLabel();
 }

 // CREATE COMPONENT
 private void createProgressBar()
 {
  JProgressBar bar = this.progressBar;
  // The range of 0 to 100 matches the percent that the timer copies from the reader.
  bar.setPreferredSize(new Dimension(240, 20));
  bar.setMinimum(0);
  bar.setMaximum(100);
  // Paints the text the timer sets, such as "42%".
  bar.setStringPainted(true);
 }

 // CREATE COMPONENT
 private void createReadBytesLabel()
 {
  JLabel label = this.readBytesLabel;
  label.setHorizontalAlignment(SwingConstants.CENTER);
 }


 // CREATE COMPONENT
 private void createButtonsPanel0()
 {
  JPanel panel = this.buttonsPanel0;
  BzBorder border1 = new BzBorder();
  border1.setOuterBevelType(2);
  EmptyBorder border2 = new EmptyBorder(8, 8, 8, 8);
  // The bevel sits outside and 8-pixel padding inside it.
  panel.setBorder(BorderFactory.createCompoundBorder(border1, border2));
  panel.setLayout(new FlowLayout(FlowLayout.CENTER));
  panel.add(this.cancelButton);
  this.createButton(this.cancelButton);
 }

 // CREATE COMPONENT
 private void createButton(JButton button)
 {
  // Every button shares one handler that dispatches on the event source.
  button.addActionListener(new ActionListener() {
   public void actionPerformed(ActionEvent e) {
    button_actionPerformed(e);
   }
  });
 }


 private void button_actionPerformed(ActionEvent e)
 {
  Object source = e.getSource();
  if (source == this.cancelButton)
    this.cancelButton_actionPerformed(e);
 }

 private void cancelButton_actionPerformed(ActionEvent e)
 {
  // Set before closing so that getError reports the user abort even if the reader ends with a code
  // of its own.
  this.error = USER_ABORT;
  // Takes the same close path as the window's close box.
  this.closeDialog();
 }


 // USE LANGUAGE
 private void useLanguage()
 {
  // Both texts come from the global resource table, so the dialog follows the program's current
  // language.
  this.setTitle(Global.getResourceText(2100));
  this.cancelButton.setText(Global.getResourceText(1001));
  // Fills the label with the current count, which is zero before any read.
  this.updateReadBytesLabel();
 }


 // CREATE TIMER
 private void createTimer()
 {
  // Fires on the event thread every 100 ms, so the UI is touched only from there while the reader
  // runs on its own thread.
  this.timer = new Timer(100, new ActionListener() {
   public void actionPerformed(ActionEvent e) {
    timer_actionPerformed(e);
   }
  });
  this.timer.start();
 }

 // TIMER ONTIMER
 private void timer_actionPerformed(ActionEvent e)
 {
  JProgressBar bar = this.progressBar;
  // The bar is changed only when the reader's percent differs, so it is not repainted ten times a
  // second for nothing.
  if (bar.getValue() != this.readThread.getProgress()) {
    bar.setValue(this.readThread.getProgress());
    bar.setString(this.readThread.getProgress() + "%");
  }
  // The label likewise changes only with the reader's count.
  this.readBytes = this.readThread.getReadBytes();
  if (this.oldReadBytes != this.readBytes) {
    this.oldReadBytes = this.readBytes;
    this.updateReadBytesLabel();
  }
 }


 private void dialog_windowOpened(WindowEvent e)
 {
  // Starting from windowOpened makes the reader begin only once the modal dialog is up; any
  // exception from start, such as starting the same thread twice, is ignored.
  try { readThread.start(); } catch (Exception exc) {}
 }


 private void dialog_windowClosing(WindowEvent e)
 {
  // Raises the abort on both the dialog and the reader before waiting, so the join returns once
  // the reader notices.
  this.abort = true;
  this.readThread.abort();
  // Blocks the event thread until the reader ends, so the connection is never closed under a
  // running transfer.
  try { this.readThread.join(); } catch (Exception exc) {}
  this.readThread.closeConnection();
  // Hiding ends the modal setVisible(true) call in the caller.
  this.setVisible(false);
 }


 private void closeDialog()
 {
  // Posting the event, rather than calling the handler, makes the close run later through the
  // event queue exactly like a user close.
  WindowEvent event = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
  EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
  queue.postEvent(event);
 }

 /**
  * The timer runs from the constructor on, so it is stopped here, also for a dialog that was never
  * shown: a running timer keeps the program from ending.
  */
 public void dispose()
 {
  this.timer.stop();
  super.dispose();
 }


 /**
  * Reports false when there is no reader; otherwise the reader decides.
  */
 public boolean isConnectionOpened()
 {
  if (this.readThread != null)
    return this.readThread.isConnectionOpened();
  else
    return false;
 }

 public boolean isJobDone()
 {
  return readThread.isJobDone();
 }

 public int getError()
 {
  // A code set on the dialog itself, such as Cancel's USER_ABORT, comes first; else the reader's.
  return this.error != 0 ? this.error : readThread.getError();
 }


 private void updateReadBytesLabel()
 {
  // Uses the default locale, so in an English locale 123456 shows as "123,456".
  NumberFormat nf = NumberFormat.getInstance();
  nf.setMaximumFractionDigits(0); // precision
  // The label reads first text, count, second text, separated by two spaces each.
  this.readBytesLabel.setText(Global.getResourceText(2111) + "  " + nf.format(this.readBytes) + "  " + Global.getResourceText(2112));
 }


 /**
  * Reads the device over USB through a handle. read() checks the product, loads sizes, addresses,
  * factors and materials, then walks the series list and the cell list of each new series, adding
  * records to the global rList. It returns false when the device cannot be recovered, its
  * specification is missing, or the product or model is rejected. It throws FailureException when
  * a needed value is missing or the abort flag is seen. Progress goes into the dialog's progress
  * field, and each block's size is added to a running byte count.
  */
 private class UsbReadThread extends ReadThread
 {
  // NON-UI VARIABLES
  private UsbDriverCaller.Handle handle = null;

  public UsbReadThread()
  {
  }

  /**
   * A connection counts as open only while a handle exists and reports itself valid.
   */
  public boolean isConnectionOpened()
  {
   if (handle == null)
    return false;
   else
    return handle.isValid();
  }

  /**
   * Does nothing when already open; otherwise a new handle replaces any old one.
   */
  public void openConnection()
  {
   if (this.isConnectionOpened())
    return;
   this.handle = Usb.open(null);
  }

  public void closeConnection()
  {
   // Invalid handles are skipped, and the handle field is left as it is.
   if (this.isConnectionOpened())
    Usb.close(this.handle);
  }

  /**
   * Returns true once every series is read, with Global.rRead, rAdded and rMatched set. The order
   * of steps matters: factors and materials must be loaded before the first series is decoded,
   * because createSerie indexes both.
   */
  protected boolean read() throws FailureException, WrongPlaceException
  {
   int rRead = 0;
   int rMatched = 0;
   if (!Usb.recover(handle)) return false;

   // Element 0 is the product id, element 1 the version and element 2 the model.
   int[] productSpecification = Usb.getProductSpecification(handle);
   if (productSpecification == null) return false;
   productId = productSpecification[0];
   productVersion  = productSpecification[1];
   productModel = productSpecification[2];

   // Any other product id is reported on the dialog as WRONG_DEVICE.
   if (productId != 2) {
    ReadDialog.this.error = ReadDialog.WRONG_DEVICE;
    return false;
   }
   // Only version 310 restricts the supported models
   if (productVersion == 310 && productModel != 1 && productModel != 2 && productModel != 3
       && productModel != 4 && productModel != 5 && productModel != 7 && productModel != 8
       && productModel != 16) {
    ReadDialog.this.error = ReadDialog.WRONG_MODEL;
    return false;
   }

   // The result passes through checkResult, so only a null return stops the read at this step.
   checkResult(Usb.clearFlashChanged(handle));

   usedSeries = Usb.getUsedSeries(handle);
   checkResult(usedSeries);
   // Model 1 uses the plain cell calls and the other listed models use the Dbs ones. An unlisted
   // model, which versions other than 310 let through, leaves the value null, so checkResult
   // throws.
   switch(productModel)
   { case 1:
                  usedCells = Usb.getUsedCells(handle);
                  break;
     case 2: case 3: case 4: case 5: case 7: case 8: case 16:
                  usedCells = Usb.getDbsUsedCells(handle);
                  break;
     default:
                  usedCells = null; 
   }
   checkResult(usedCells);
   seriesAddr = Usb.getSeriesAddress(handle);
   checkResult(seriesAddr);
   switch(productModel)
   { case 1:
                  cellsAddr = Usb.getCellsAddress(handle);
                  break;
     case 2: case 3: case 4: case 5: case 7: case 8: case 16:
                  cellsAddr = Usb.getDbsCellsAddress(handle);
                  break;
     default: cellsAddr = null;
   }
   checkResult(cellsAddr);

   serieSize = Usb.getSerieSize(handle);
   checkResult(serieSize);
   switch(productModel)
   { case 1: cellSize = Usb.getCellSize(handle); break;
     case 2: case 3: case 4: case 5: case 7: case 8: case 16:
                  cellSize = Usb.getDbsCellSize(handle);
                  break;
     default:
                  cellSize = null; 
   }
   checkResult(cellSize);
   firstSerie = Usb.getFirstSerie(handle);
   checkResult(firstSerie);

   // factors is needed by every createSerie variant, which takes its row 0 entry for the series'
   // material.
   factors = getFactors();
   checkResult(factors);
   // Besides returning them, getMaterials stores the Russian and English lists on the dialog,
   // where every createSerie call indexes them.
   Data.Material materials[][] = getMaterials();
   checkResult(materials);

   int r = 0;
   // There is one progress step per series and one per cell; for example, 2 series with 8 cells
   // give 10 steps, so the bar shows 10% after the first series header.
   int progressMax = usedCells.intValue() + usedSeries.intValue();
   // Guards the division when the device reports no series and no cells.
   if (progressMax <= 0) progressMax = 1;
   // Series form a linked list that starts at firstSerie, and each series gives the index of the
   // next.
   Integer serie = firstSerie;
   // Series
   for (int i = 0; i < usedSeries.intValue(); i++) {
    if (abort)
     throw new FailureException();
    ReadDialog.this.progress = (int)(r * 100.0f / progressMax);
    // Read the series info
    byte[] mem = getBulk(handle, getSerieAddress(serie), serieSize);
    checkResult(mem);
    if (abort) throw new FailureException();
    readBytes += serieSize.intValue();
    Data.XItem xitem = createSerie(mem);
    checkResult(xitem);
    boolean found = false;
    // Only a measureParam of 1 is looked up. A series already in rList with the same date counts
    // as matched; any other is added. Both count as read.
    switch (xitem.measureParam) {
     case 1:
      if (Global.data.rList.find(xitem.date) >= 0) {
                                   found = true;
                                   rMatched++;
                                  }
             else
              {
               Global.data.rList.add(xitem);
              }
             rRead++;
                                   break;
    }
    r++;
    ReadDialog.this.progress = (int)(r * 100.0f / progressMax);
    // The cells of a matched series are skipped, since that record is already held; progress then
    // advances by one step only.
    if (!found) {
     int cellDataSize = cellSize;
     // Models 7, 8 and 16 size each cell from the series' measure duration, and the others read
     // cellSize bytes; either way, cell addresses still step by cellSize.
     switch(productModel)
     { case 7: cellDataSize = Model007.getItemDataSize(xitem.measureDuration); break;
       case 8: cellDataSize = Model008.getItemDataSize(xitem.measureDuration); break;
       case 16: cellDataSize = Model010.getItemDataSize(xitem.measureDuration); break;
      }
     // Cells
     int cell = xitem.cellFirst;
     // Follows cellsCount links starting from cellFirst; a block that cannot be read, or an abort,
     // throws.
     for (int j = 0; j < xitem.cellsCount; j++) {
      byte[] cellBytes = getBulk(handle, getCellAddress(cell), cellDataSize);
      if (abort || (cellBytes == null))
       throw new FailureException();
      readBytes += cellDataSize;
      Data.XiItem xiitem = createCell(cellBytes, xitem);
      xitem.xiList.add(xiitem);
      r++;
      ReadDialog.this.progress = (int)(r * 100.0f / progressMax);
      cell = xiitem.cellNext;
     }
     // Both branches move on to the next series in the same way.
     serie =  new Integer(xitem.serieNext);
    } else {
     serie =  new Integer(xitem.serieNext);
    }
   }
   // For example, 5 series read with 2 matched give 3 added.
   Global.rRead = rRead;
   Global.rAdded = rRead - rMatched;
   Global.rMatched = rMatched;
   return true;
  }

  public int getCellAddress(int i)
  {
   // For example, cellsAddr 4096, cellSize 512 and i 3 give 5632.
   return cellsAddr.intValue() + i * cellSize.intValue();
  }

  public int getSerieAddress(int i)
  {
   // Same rule as for cells; for example, seriesAddr 0, serieSize 64 and i 2 give 128.
   return seriesAddr.intValue() + i * serieSize.intValue();
  }


  /**
   * Tries getBulkImpl up to 10 times and stops early on abort; null means every try failed.
   */
  public byte[] getBulk(UsbDriverCaller.Handle handle, int address, int size)
  {
   final int limit = 10;
   for (int i = 0; i < limit; i++)
   {
    byte[] mem = getBulkImpl(handle, address, size);
    if (mem != null) return mem;
    if (abort) break;
   }
   return null;
  }

  /**
   * Copies size bytes starting at address. Each chunk of at most 16384 bytes is announced with
   * setBulkSize and startBulk, then drained through the buffer until the chunk is full. Returns
   * null when the setup is rejected, a read fails or the abort flag is seen.
   */
  public byte[] getBulkImpl(UsbDriverCaller.Handle handle, int address, int size)
  {
   // The buffer passed to each Usb.read holds 4096 bytes for models 3, 4, 5, 7, 8 and 16, and 256
   // for the others.
   final int bufferSize = (productModel == 3 || productModel == 4 || productModel == 5 || productModel == 7  || productModel == 8 || productModel == 16) ? 4096 : 256;
   final int chunkSize = 16384;
   byte[] data = new byte[size];
   byte[] buffer = new byte[bufferSize];

   for (int i = 0; i < size; ) {
    // Bulk chunk size
    int required = (size - i) < chunkSize ? size - i : chunkSize;
    if (!Usb.setBulkSize(handle, required)) return null;
    if (!Usb.startBulk(handle, address)) return null;
    int loaded = 0;
    while (loaded < required) {
     if (abort) return null;
     // Bulk item size
     int received = Usb.read(handle, buffer, buffer.length, UsbDriverCaller.READ_TIMEOUT);
     if (received < 0)
     {
      // Driver error 500 is retried by reading again; any other error fails the whole block.
      if (Usb.getError() != 500)
       return null;
      continue;
     }
     // Bytes in the last buffer that fall past the end of the chunk are dropped.
     for (int j = 0; j < received; j++)
      if (loaded != required)
       data[i + loaded++] = buffer[j];
     else
      break;
    }
    i += required;
    // The next chunk starts on the device right after this one.
    address += required;
   }
   return data;
  }


// MODEL DEPENDENT CREATION FUNCTIONS -----------------------

  private Data.XItem createSerie(byte[] mem)
  {
   // Models 2 to 5 share the model 1 layout. An unlisted model gives null, which read turns into a
   // FailureException.
   switch(productModel)
   { case 1: return createSerieModel001(mem);
     case 2: return createSerieModel002(mem);
     case 3: return createSerieModel003(mem);
     case 4: return createSerieModel004(mem);
     case 5: return createSerieModel005(mem);
     case 7: return createSerieModel007(mem);
     case 8: return createSerieModel008(mem);
     case 16: return createSerieModel010(mem);
    }
    return null;
  }

  /**
   * Decodes a series block at fixed offsets: two-byte little-endian links, counts and number from
   * offset 0, date bytes from offset 12, then material, measure param, base length and step. Only
   * measure param 0 yields an item, an RItem created from the global rList; any other value gives
   * null.
   */
  private Data.XItem createSerieModel001(byte[] mem)
  {
   int seriePrev = ReadDialog.readInt(mem, 0, 2);
   int serieNext = ReadDialog.readInt(mem, 2, 2);
   int cellFirst = ReadDialog.readInt(mem, 4, 2);
   int cellLast = ReadDialog.readInt(mem, 6, 2);
   int cellsCount = ReadDialog.readInt(mem, 8, 2);
   int number = ReadDialog.readInt(mem, 10, 2);
   // Bytes 12 to 17 hold day, month, year past 2000, hour, minute and second. The month is 1-based
   // on the device, hence the minus one for GregorianCalendar.
   GregorianCalendar date = new GregorianCalendar(mem[14] + 2000, mem[13] - 1, mem[12], mem[15], mem[16], mem[17]);
   int materialIndex = ReadDialog.readInt(mem, 18, 1);
   // materialIndex must be below 20, the length of the lists getMaterials filled.
   int materialRussianId = materialsRus[materialIndex].id;
   int materialEnglishId = materialsEng[materialIndex].id;
   int measureParam = ReadDialog.readInt(mem, 19, 1);
   int measureBaseLength = ReadDialog.readInt(mem, 20, 2);
   int measureStep = ReadDialog.readInt(mem, 22, 2);
   float signalDeltaX = 0.12962963f;
   float signalKY = 0.04638672f;
   Data.XItem item = null;
   switch (measureParam) {
    case 0: item = (Data.RItem)Global.data.rList.createItem();
            item.newAdded = true;
            item.seriePrev = seriePrev;
            item.serieNext = serieNext;
            item.cellFirst = cellFirst;
            item.cellLast = cellLast;
            item.cellsCount = cellsCount;
            item.number = number;
            item.date = date;
            item.measureBaseL = measureBaseLength;
            item.step = measureStep;
            item.signalDeltaX = signalDeltaX;
            item.signalKY = signalKY;
            item.materialEng = materialEnglishId;
            item.materialRus = materialRussianId;
            // Row 0 of factors is the only one filled, which matches the only accepted measure
            // param.
            item.factors = factors[measureParam][materialIndex];
            break;
    default:
            return null;
   }
   return item;
  }

  private Data.XItem createSerieModel002(byte[] mem)
  {
   return createSerieModel001(mem);
  }

  private Data.XItem createSerieModel003(byte[] mem)
  {
   return createSerieModel001(mem);
  }

  private Data.XItem createSerieModel004(byte[] mem)
  {
   return createSerieModel001(mem);
  }

  private Data.XItem createSerieModel005(byte[] mem)
  {
   return createSerieModel001(mem);
  }

  /**
   * Works like model 1, but the offsets come from Model007. The duration byte sets both
   * measureDuration and signalDeltaX, which is one over Model007.getDotsPerMcs(duration).
   */
  private Data.XItem createSerieModel007(byte[] mem)
  {
   int seriePrev = ReadDialog.readInt(mem, Model007.DBS_MEM_SERIE_PREV, 2);
   int serieNext = ReadDialog.readInt(mem, Model007.DBS_MEM_SERIE_NEXT, 2);
   int cellFirst = ReadDialog.readInt(mem, Model007.DBS_MEM_SERIE_CELL_FIRST, 2);
   int cellLast = ReadDialog.readInt(mem, Model007.DBS_MEM_SERIE_CELL_LAST, 2);
   int cellsCount = ReadDialog.readInt(mem, Model007.DBS_MEM_SERIE_CELLS_COUNT, 2);
   int number = ReadDialog.readInt(mem, Model007.DBS_MEM_SERIE_NUMBER, 2);
   // The date bytes stay at the fixed offsets 12 to 17 and are not taken from Model007.
   GregorianCalendar date = new GregorianCalendar(mem[14] + 2000, mem[13] - 1, mem[12], mem[15], mem[16], mem[17]);
   int materialIndex = ReadDialog.readInt(mem, Model007.DBS_MEM_SERIE_MATERIAL, 1);
   int materialRussianId = materialsRus[materialIndex].id;
   int materialEnglishId = materialsEng[materialIndex].id;
   int measureParam = ReadDialog.readInt(mem, Model007.DBS_MEM_SERIE_MEASURE_PARAM, 1);
   int measureBaseLength = ReadDialog.readInt(mem, Model007.DBS_MEM_SERIE_MEASURE_BASE_L, 2);
   int measureStep = ReadDialog.readInt(mem, Model007.DBS_MEM_SERIE_STEP, 2);
   int duration = ReadDialog.readInt(mem, Model007.DBS_MEM_SERIE_MEASURE_DURATION, 1);
   float signalDeltaX = 1.0f / Model007.getDotsPerMcs(duration);
   float signalKY = 0.04638672f;
   Data.XItem item = null;
   switch (measureParam) {
    case 0: item = (Data.RItem)Global.data.rList.createItem();
            item.newAdded = true;
            item.seriePrev = seriePrev;
            item.serieNext = serieNext;
            item.cellFirst = cellFirst;
            item.cellLast = cellLast;
            item.cellsCount = cellsCount;
            item.number = number;
            item.date = date;
            item.measureBaseL = measureBaseLength;
            item.step = measureStep;
            item.signalDeltaX = signalDeltaX;
            item.signalKY = signalKY;
            // measureDuration later picks the cell block size in read and the signal length in
            // createCellModel007.
            item.measureDuration = new Integer(duration);
            item.materialEng = materialEnglishId;
            item.materialRus = materialRussianId;
            item.factors = factors[measureParam][materialIndex];
            break;
    default:
            return null;
   }
   return item;
  }

  /**
   * The model 8 variant, with Model008 offsets and Model008.getDotsPerMcs for signalDeltaX.
   */
  private Data.XItem createSerieModel008(byte[] mem)
  {
   int seriePrev = ReadDialog.readInt(mem, Model008.DBS_MEM_SERIE_PREV, 2);
   int serieNext = ReadDialog.readInt(mem, Model008.DBS_MEM_SERIE_NEXT, 2);
   int cellFirst = ReadDialog.readInt(mem, Model008.DBS_MEM_SERIE_CELL_FIRST, 2);
   int cellLast = ReadDialog.readInt(mem, Model008.DBS_MEM_SERIE_CELL_LAST, 2);
   int cellsCount = ReadDialog.readInt(mem, Model008.DBS_MEM_SERIE_CELLS_COUNT, 2);
   int number = ReadDialog.readInt(mem, Model008.DBS_MEM_SERIE_NUMBER, 2);
   GregorianCalendar date = new GregorianCalendar(mem[14] + 2000, mem[13] - 1, mem[12], mem[15], mem[16], mem[17]);
   int materialIndex = ReadDialog.readInt(mem, Model008.DBS_MEM_SERIE_MATERIAL, 1);
   int materialRussianId = materialsRus[materialIndex].id;
   int materialEnglishId = materialsEng[materialIndex].id;
   int measureParam = ReadDialog.readInt(mem, Model008.DBS_MEM_SERIE_MEASURE_PARAM, 1);
   int measureBaseLength = ReadDialog.readInt(mem, Model008.DBS_MEM_SERIE_MEASURE_BASE_L, 2);
   int measureStep = ReadDialog.readInt(mem, Model008.DBS_MEM_SERIE_STEP, 2);
   int duration = ReadDialog.readInt(mem, Model008.DBS_MEM_SERIE_MEASURE_DURATION, 1);
   float signalDeltaX = 1.0f / Model008.getDotsPerMcs(duration);
   float signalKY = 0.04638672f;
   Data.XItem item = null;
   switch (measureParam) {
    case 0: item = (Data.RItem)Global.data.rList.createItem();
            item.newAdded = true;
            item.seriePrev = seriePrev;
            item.serieNext = serieNext;
            item.cellFirst = cellFirst;
            item.cellLast = cellLast;
            item.cellsCount = cellsCount;
            item.number = number;
            item.date = date;
            item.measureBaseL = measureBaseLength;
            item.step = measureStep;
            item.signalDeltaX = signalDeltaX;
            item.signalKY = signalKY;
            item.measureDuration = new Integer(duration);
            item.materialEng = materialEnglishId;
            item.materialRus = materialRussianId;
            item.factors = factors[measureParam][materialIndex];
            break;
    default:
            return null;
   }
   return item;
  }

  /**
   * The variant read for model 16, with Model010 offsets and Model010.getDotsPerMcs.
   */
  private Data.XItem createSerieModel010(byte[] mem)
  {
   int seriePrev = ReadDialog.readInt(mem, Model010.DBS_MEM_SERIE_PREV, 2);
   int serieNext = ReadDialog.readInt(mem, Model010.DBS_MEM_SERIE_NEXT, 2);
   int cellFirst = ReadDialog.readInt(mem, Model010.DBS_MEM_SERIE_CELL_FIRST, 2);
   int cellLast = ReadDialog.readInt(mem, Model010.DBS_MEM_SERIE_CELL_LAST, 2);
   int cellsCount = ReadDialog.readInt(mem, Model010.DBS_MEM_SERIE_CELLS_COUNT, 2);
   int number = ReadDialog.readInt(mem, Model010.DBS_MEM_SERIE_NUMBER, 2);
   GregorianCalendar date = new GregorianCalendar(mem[14] + 2000, mem[13] - 1, mem[12], mem[15], mem[16], mem[17]);
   int materialIndex = ReadDialog.readInt(mem, Model010.DBS_MEM_SERIE_MATERIAL, 1);
   int materialRussianId = materialsRus[materialIndex].id;
   int materialEnglishId = materialsEng[materialIndex].id;
   int measureParam = ReadDialog.readInt(mem, Model010.DBS_MEM_SERIE_MEASURE_PARAM, 1);
   int measureBaseLength = ReadDialog.readInt(mem, Model010.DBS_MEM_SERIE_MEASURE_BASE_L, 2);
   int measureStep = ReadDialog.readInt(mem, Model010.DBS_MEM_SERIE_STEP, 2);
   int duration = ReadDialog.readInt(mem, Model010.DBS_MEM_SERIE_MEASURE_DURATION, 1);
   float signalDeltaX = 1.0f / Model010.getDotsPerMcs(duration);
   float signalKY = 0.04638672f;
   Data.XItem item = null;
   switch (measureParam) {
    case 0: item = (Data.RItem)Global.data.rList.createItem();
            item.newAdded = true;
            item.seriePrev = seriePrev;
            item.serieNext = serieNext;
            item.cellFirst = cellFirst;
            item.cellLast = cellLast;
            item.cellsCount = cellsCount;
            item.number = number;
            item.date = date;
            item.measureBaseL = measureBaseLength;
            item.step = measureStep;
            item.signalDeltaX = signalDeltaX;
            item.signalKY = signalKY;
            item.measureDuration = new Integer(duration);
            item.materialEng = materialEnglishId;
            item.materialRus = materialRussianId;
            item.factors = factors[measureParam][materialIndex];
            break;
    default:
            return null;
   }
   return item;
  }

  /**
   * Model 5 reaches the model 1 layout through createCellModel003, while model 4 has its own; an
   * unlisted model gives null.
   */
  private Data.XiItem createCell(byte[] mem, Data.XItem xitem)
  {
   switch(productModel)
   { case 1: return createCellModel001(mem, xitem);
     case 2: return createCellModel002(mem, xitem);
     case 3: return createCellModel003(mem, xitem);
     case 4: return createCellModel004(mem, xitem);
     case 5: return createCellModel005(mem, xitem);
     case 7: return createCellModel007(mem, xitem);
     case 8: return createCellModel008(mem, xitem);
     case 16: return createCellModel010(mem, xitem);
    }
    return null;
  }

  /**
   * Decodes a cell block: links and number from offset 2, date bytes 8 to 13 in the same order as
   * in the series, float measurements from offset 14, and signal samples from offset 48.
   */
  private Data.XiItem createCellModel001(byte[] mem, Data.XItem xitem)
  {
   int cellPrev = ReadDialog.readInt(mem, 2, 2);
   int cellNext = ReadDialog.readInt(mem, 4, 2);
   int cellNumber = ReadDialog.readInt(mem, 6, 2);
   GregorianCalendar date = new GregorianCalendar(mem[10] + 2000, mem[9] - 1, mem[8], mem[11], mem[12], mem[13]);
   float measureX = ReadDialog.readFloat(mem, 14);
   float measureT = ReadDialog.readFloat(mem, 28);
   // Velocity is the series base length over the measured time, or 0 when the time is not
   // positive; for example, a base of 150 and t of 30 give 5000.
   float measureV = measureT > 0 ? (1000.0f * xitem.measureBaseL) / measureT : 0;
   float measureK = ReadDialog.readFloat(mem, 32);
   float measureFirstLevelK = ReadDialog.readFloat(mem, 36);
   float measureH1 = ReadDialog.readFloat(mem, 40);
   float measureH2 = ReadDialog.readFloat(mem, 44);
   short signal[] = createSignal(mem, 48, 0x1e22); // = 7714
   // The cell is created through its series; read then appends it to the series' xiList.
   Data.XiItem xiitem = xitem.createItem();
   xiitem.cellPrev = cellPrev;
   xiitem.cellNext = cellNext;
   xiitem.number = cellNumber;
   xiitem.date = date;
   xiitem.x = measureX;
   xiitem.t = measureT;
   xiitem.k = measureK;
   xiitem.firstLevelK = measureFirstLevelK;
   xiitem.h1 = measureH1;
   xiitem.h2 = measureH2;
   xiitem.setSignal(signal);
   xiitem.v = measureV;

   return xiitem;
  }


  private Data.XiItem createCellModel002(byte[] mem, Data.XItem xitem)
  {
   return createCellModel001(mem, xitem);

  }

  private Data.XiItem createCellModel003(byte[] mem, Data.XItem xitem)
  {
   return createCellModel001(mem, xitem);
  }

  /**
   * The model 4 layout adds an energy value and an energy-enabled byte. Offsets come from
   * Model004, except the date, which stays at bytes 8 to 13.
   */
  private Data.XiItem createCellModel004(byte[] mem, Data.XItem xitem)
  {
   int cellPrev = ReadDialog.readInt(mem, Model004.DBS_MEM_CELL_PREV, 2);
   int cellNext = ReadDialog.readInt(mem, Model004.DBS_MEM_CELL_NEXT, 2);
   int cellNumber = ReadDialog.readInt(mem, Model004.DBS_MEM_CELL_NUMBER, 2);
   GregorianCalendar date = new GregorianCalendar(mem[10] + 2000, mem[9] - 1, mem[8], mem[11], mem[12], mem[13]);
   float measureX = ReadDialog.readFloat(mem, Model004.DBS_MEM_CELL_MEASURE_X);
   float measureT = ReadDialog.readFloat(mem, Model004.DBS_MEM_CELL_MEASURE_T);
   float measureV = measureT > 0 ? (1000.0f * xitem.measureBaseL) / measureT : 0;
   float measureK = ReadDialog.readFloat(mem, Model004.DBS_MEM_CELL_MEASURE_K);
   float measureFirstLevelK = ReadDialog.readFloat(mem, Model004.DBS_MEM_CELL_MEASURE_FIRST_LEVEL_K);
   float measureH1 = ReadDialog.readFloat(mem, Model004.DBS_MEM_CELL_MEASURE_H1);
   float measureH2 = ReadDialog.readFloat(mem, Model004.DBS_MEM_CELL_MEASURE_H2);
   float measureEnergy = ReadDialog.readFloat(mem, Model004.DBS_MEM_CELL_MEASURE_ENERGY);
   boolean energyEnabled = ReadDialog.readBool(mem, Model004.DBS_MEM_CELL_MEASURE_ENERGY_ENABLED);
   short signal[] = createSignal(mem, Model004.DBS_MEM_CELL_MEASURE_CHART, Model004.N_OF_DOTS); // = 7714
   Data.XiItem xiitem = xitem.createItem();
   xiitem.cellPrev = cellPrev;
   xiitem.cellNext = cellNext;
   xiitem.number = cellNumber;
   xiitem.date = date;
   xiitem.x = measureX;
   xiitem.t = measureT;
   xiitem.k = measureK;
   xiitem.firstLevelK = measureFirstLevelK;
   xiitem.h1 = measureH1;
   xiitem.h2 = measureH2;
   xiitem.setSignal(signal);
   xiitem.v = measureV;
   xiitem.energy = measureEnergy;
   xiitem.energyEnabled = energyEnabled;

   return xiitem;
  }

  private Data.XiItem createCellModel005(byte[] mem, Data.XItem xitem)
  {
   return createCellModel003(mem, xitem);
  }

  /**
   * Like model 4 but without energy; the signal length follows the series' measure duration
   * through Model007.getNofDots.
   */
  private Data.XiItem createCellModel007(byte[] mem, Data.XItem xitem)
  {
   int cellPrev = ReadDialog.readInt(mem, Model007.DBS_MEM_CELL_PREV, 2);
   int cellNext = ReadDialog.readInt(mem, Model007.DBS_MEM_CELL_NEXT, 2);
   int cellNumber = ReadDialog.readInt(mem, Model007.DBS_MEM_CELL_NUMBER, 2);
   GregorianCalendar date = new GregorianCalendar(mem[10] + 2000, mem[9] - 1, mem[8], mem[11], mem[12], mem[13]);
   float measureX = ReadDialog.readFloat(mem, Model007.DBS_MEM_CELL_MEASURE_X);
   float measureT = ReadDialog.readFloat(mem, Model007.DBS_MEM_CELL_MEASURE_T);
   float measureV = measureT > 0 ? (1000.0f * xitem.measureBaseL) / measureT : 0;
   float measureK = ReadDialog.readFloat(mem, Model007.DBS_MEM_CELL_MEASURE_K);
   float measureFirstLevelK = ReadDialog.readFloat(mem, Model007.DBS_MEM_CELL_MEASURE_FIRST_LEVEL_K);
   float measureH1 = ReadDialog.readFloat(mem, Model007.DBS_MEM_CELL_MEASURE_H1);
   float measureH2 = ReadDialog.readFloat(mem, Model007.DBS_MEM_CELL_MEASURE_H2);
   short signal[] = createSignal(mem, Model007.DBS_MEM_CELL_MEASURE_CHART, Model007.getNofDots(xitem.measureDuration));
   Data.XiItem xiitem = xitem.createItem();
   xiitem.cellPrev = cellPrev;
   xiitem.cellNext = cellNext;
   xiitem.number = cellNumber;
   xiitem.date = date;
   xiitem.x = measureX;
   xiitem.t = measureT;
   xiitem.k = measureK;
   xiitem.firstLevelK = measureFirstLevelK;
   xiitem.h1 = measureH1;
   xiitem.h2 = measureH2;
   xiitem.setSignal(signal);
   xiitem.v = measureV;

   return xiitem;
  }

  /**
   * The same as model 7, with Model008 offsets and sample count.
   */
  private Data.XiItem createCellModel008(byte[] mem, Data.XItem xitem)
  {
   int cellPrev = ReadDialog.readInt(mem, Model008.DBS_MEM_CELL_PREV, 2);
   int cellNext = ReadDialog.readInt(mem, Model008.DBS_MEM_CELL_NEXT, 2);
   int cellNumber = ReadDialog.readInt(mem, Model008.DBS_MEM_CELL_NUMBER, 2);
   GregorianCalendar date = new GregorianCalendar(mem[10] + 2000, mem[9] - 1, mem[8], mem[11], mem[12], mem[13]);
   float measureX = ReadDialog.readFloat(mem, Model008.DBS_MEM_CELL_MEASURE_X);
   float measureT = ReadDialog.readFloat(mem, Model008.DBS_MEM_CELL_MEASURE_T);
   float measureV = measureT > 0 ? (1000.0f * xitem.measureBaseL) / measureT : 0;
   float measureK = ReadDialog.readFloat(mem, Model008.DBS_MEM_CELL_MEASURE_K);
   float measureFirstLevelK = ReadDialog.readFloat(mem, Model008.DBS_MEM_CELL_MEASURE_FIRST_LEVEL_K);
   float measureH1 = ReadDialog.readFloat(mem, Model008.DBS_MEM_CELL_MEASURE_H1);
   float measureH2 = ReadDialog.readFloat(mem, Model008.DBS_MEM_CELL_MEASURE_H2);
   short signal[] = createSignal(mem, Model008.DBS_MEM_CELL_MEASURE_CHART, Model008.getNofDots(xitem.measureDuration));
   Data.XiItem xiitem = xitem.createItem();
   xiitem.cellPrev = cellPrev;
   xiitem.cellNext = cellNext;
   xiitem.number = cellNumber;
   xiitem.date = date;
   xiitem.x = measureX;
   xiitem.t = measureT;
   xiitem.k = measureK;
   xiitem.firstLevelK = measureFirstLevelK;
   xiitem.h1 = measureH1;
   xiitem.h2 = measureH2;
   xiitem.setSignal(signal);
   xiitem.v = measureV;

   return xiitem;
  }

  /**
   * The layout read for model 16 always marks energy as enabled and takes energyOver from bit 0 of
   * a two-byte flags field.
   */
  private Data.XiItem createCellModel010(byte[] mem, Data.XItem xitem)
  {
   int cellPrev = ReadDialog.readInt(mem, Model010.DBS_MEM_CELL_PREV, 2);
   int cellNext = ReadDialog.readInt(mem, Model010.DBS_MEM_CELL_NEXT, 2);
   int cellNumber = ReadDialog.readInt(mem, Model010.DBS_MEM_CELL_NUMBER, 2);
   GregorianCalendar date = new GregorianCalendar(mem[10] + 2000, mem[9] - 1, mem[8], mem[11], mem[12], mem[13]);
   float measureX = ReadDialog.readFloat(mem, Model010.DBS_MEM_CELL_MEASURE_X);
   float measureT = ReadDialog.readFloat(mem, Model010.DBS_MEM_CELL_MEASURE_T);
   float measureV = measureT > 0 ? (1000.0f * xitem.measureBaseL) / measureT : 0;
   float measureK = ReadDialog.readFloat(mem, Model010.DBS_MEM_CELL_MEASURE_K);
   float measureFirstLevelK = ReadDialog.readFloat(mem, Model010.DBS_MEM_CELL_MEASURE_FIRST_LEVEL_K);
   float measureH1 = ReadDialog.readFloat(mem, Model010.DBS_MEM_CELL_MEASURE_H1);
   float measureH2 = ReadDialog.readFloat(mem, Model010.DBS_MEM_CELL_MEASURE_H2);
   float measureEnergy = ReadDialog.readFloat(mem, Model010.DBS_MEM_CELL_MEASURE_ENERGY);
   int itemFlags = ReadDialog.readInt(mem, Model010.DBS_MEM_CELL_MEASURE_FLAGS, 2);
   // For example, flags 3 give energyOver true and flags 2 give false.
   boolean energyOver = (itemFlags & 1) == 1;
   final boolean energyEnabled = true;
   short signal[] = createSignal(mem, Model010.DBS_MEM_CELL_MEASURE_CHART, Model010.getNofDots(xitem.measureDuration));
   Data.XiItem xiitem = xitem.createItem();
   xiitem.cellPrev = cellPrev;
   xiitem.cellNext = cellNext;
   xiitem.number = cellNumber;
   xiitem.date = date;
   xiitem.x = measureX;
   xiitem.t = measureT;
   xiitem.k = measureK;
   xiitem.firstLevelK = measureFirstLevelK;
   xiitem.h1 = measureH1;
   xiitem.h2 = measureH2;
   xiitem.energy = measureEnergy;
   xiitem.energyEnabled = energyEnabled;
   xiitem.energyOver = energyOver;
   xiitem.setSignal(signal);
   xiitem.v = measureV;

   return xiitem;
  }

  /**
   * Reads n two-byte little-endian samples from offset. The cast to short wraps large values, so
   * bytes FE FF give -2.
   */
  private short[] createSignal(byte[] mem, int offset, int n)
  {
   short[] signal = new short[n];
   for (int i = 0; i < n; i++) {
    signal[i] = (short)readInt(mem, offset + 2 * i, 2);
   }
   return signal;
  }


  /**
   * An unlisted model throws WrongPlaceException, which read does not catch.
   */
  private Data.Material[][] getMaterials() throws WrongPlaceException
  {
   switch(productModel)
   { case 1: return getMaterialsModel001();
     case 2: return getMaterialsModel002();
     case 3: return getMaterialsModel003();
     case 4: return getMaterialsModel004();
     case 5: return getMaterialsModel005();
     case 7: return getMaterialsModel007();
     case 8: return getMaterialsModel008();
     case 16: return getMaterialsModel010();
    }
    throw new WrongPlaceException();
  }

  /**
   * Builds 20 materials per language, Russian at index 0 and English at index 1. Names come from
   * resource keys 1000 to 1019; device slots 0 to 4 then override entries 15 to 19 unless the
   * device returns an empty string.
   */
  private Data.Material[][] getMaterialsModel001()
  {
   final int NOF_LANGUAGES = 2;
   final int NOF_CONST_MATERIALS = 15;
   final int NOF_VAR_MATERIALS = 5;
   final int NOF_MATERIALS = NOF_CONST_MATERIALS + NOF_VAR_MATERIALS;
   Data.Material retval[][] = new Data.Material[NOF_LANGUAGES][];
   TextResource resource;

   // Get russian materials
   resource = new TextResource("resources/materials_russian.txt");
   resource.setLocale(new Locale("ru", ""));
   resource.load();
   Data.Material list[] = new Data.Material[NOF_MATERIALS];
   retval[0] = list;
   for (int i = 0; i < NOF_MATERIALS; i++) {
    Data.Material material = new Data.Material();
    material.name = resource.getValue(Integer.toString(1000 + i));
    material.checked = false;
    material.language = "russian";
    list[i] = material;
   }

   for (int i = NOF_CONST_MATERIALS; i < NOF_MATERIALS; i++) {
    String text = Usb.getMaterial(handle, 0, i - NOF_CONST_MATERIALS);
    // A null from the device fails the whole load: the dialog's lists stay unset, and read throws
    // through checkResult.
    if (text == null)
     return null;
    if (!text.equals(""))
     list[i].name = text;
   }

   // Get english materials
   resource = new TextResource("resources/materials_english.txt");
   resource.setLocale(new Locale("en", ""));
   resource.load();
   list = new Data.Material[NOF_MATERIALS];
   retval[1] = list;
   for (int i = 0; i < NOF_MATERIALS; i++) {
    Data.Material material = new Data.Material();
    material.name = resource.getValue(Integer.toString(1000 + i));
    material.checked = false;
    material.language = "english";
    list[i] = material;
   }

   for (int i = NOF_CONST_MATERIALS; i < NOF_MATERIALS; i++) {
    String text = Usb.getMaterial(handle, 1, i - NOF_CONST_MATERIALS);
    if (text == null)
     return null;
    if (!text.equals(""))
     list[i].name = text;
   }

   // Assign ids
   Data.MaterialList materialList = Global.data.materialList;
   for(int i = 0; i < NOF_LANGUAGES; i++) {
    for(int j = 0; j < NOF_MATERIALS; j++) {
     Data.Material material = retval[i][j];
     int index = materialList.find(material.name, material.language);
     if (index >= 0) {
      material.id = materialList.getItem(index).id;
     } else {
      material.id = materialList.getLastId() + 1;
      materialList.add(material);
     }
    }
   }

   // Remember materials for working with items
   ReadDialog.this.materialsRus = retval[0];
   ReadDialog.this.materialsEng = retval[1];

   return retval;
  }

  /**
   * The same as model 1, but the device names come from getDbsMaterial.
   */
  private Data.Material[][] getMaterialsModel002()
  {
   final int NOF_LANGUAGES = 2;
   final int NOF_CONST_MATERIALS = 15;
   final int NOF_VAR_MATERIALS = 5;
   final int NOF_MATERIALS = NOF_CONST_MATERIALS + NOF_VAR_MATERIALS;
   Data.Material retval[][] = new Data.Material[NOF_LANGUAGES][];
   TextResource resource;

   // Get russian materials
   resource = new TextResource("resources/materials_russian.txt");
   resource.setLocale(new Locale("ru", ""));
   resource.load();
   Data.Material list[] = new Data.Material[NOF_MATERIALS];
   retval[0] = list;
   for (int i = 0; i < NOF_MATERIALS; i++) {
    Data.Material material = new Data.Material();
    material.name = resource.getValue(Integer.toString(1000 + i));
    material.checked = false;
    material.language = "russian";
    list[i] = material;
   }

   for (int i = NOF_CONST_MATERIALS; i < NOF_MATERIALS; i++) {
    String text = Usb.getDbsMaterial(handle, 0, i - NOF_CONST_MATERIALS);
    if (text == null)
     return null;
    if (!text.equals(""))
     list[i].name = text;
   }

   // Get english materials
   resource = new TextResource("resources/materials_english.txt");
   resource.setLocale(new Locale("en", ""));
   resource.load();
   list = new Data.Material[NOF_MATERIALS];
   retval[1] = list;
   for (int i = 0; i < NOF_MATERIALS; i++) {
    Data.Material material = new Data.Material();
    material.name = resource.getValue(Integer.toString(1000 + i));
    material.checked = false;
    material.language = "english";
    list[i] = material;
   }

   for (int i = NOF_CONST_MATERIALS; i < NOF_MATERIALS; i++) {
    String text = Usb.getDbsMaterial(handle, 1, i - NOF_CONST_MATERIALS);
    if (text == null)
     return null;
    if (!text.equals(""))
     list[i].name = text;
   }

   // Assign ids
   Data.MaterialList materialList = Global.data.materialList;
   for(int i = 0; i < NOF_LANGUAGES; i++) {
    for(int j = 0; j < NOF_MATERIALS; j++) {
     Data.Material material = retval[i][j];
     int index = materialList.find(material.name, material.language);
     if (index >= 0) {
      material.id = materialList.getItem(index).id;
     } else {
      material.id = materialList.getLastId() + 1;
      materialList.add(material);
     }
    }
   }

   // Remember materials for working with items
   ReadDialog.this.materialsRus = retval[0];
   ReadDialog.this.materialsEng = retval[1];

   return retval;
  }

  /**
   * The same again with getDbsMaterialWithDfc; models 4, 5, 7 and 16 reuse it.
   */
  private Data.Material[][] getMaterialsModel003()
  {
   final int NOF_LANGUAGES = 2;
   final int NOF_CONST_MATERIALS = 15;
   final int NOF_VAR_MATERIALS = 5;
   final int NOF_MATERIALS = NOF_CONST_MATERIALS + NOF_VAR_MATERIALS;
   Data.Material retval[][] = new Data.Material[NOF_LANGUAGES][];
   TextResource resource;

   // Get russian materials
   resource = new TextResource("resources/materials_russian.txt");
   resource.setLocale(new Locale("ru", ""));
   resource.load();
   Data.Material list[] = new Data.Material[NOF_MATERIALS];
   retval[0] = list;
   for (int i = 0; i < NOF_MATERIALS; i++) {
    Data.Material material = new Data.Material();
    material.name = resource.getValue(Integer.toString(1000 + i));
    material.checked = false;
    material.language = "russian";
    list[i] = material;
   }

   for (int i = NOF_CONST_MATERIALS; i < NOF_MATERIALS; i++) {
    String text = Usb.getDbsMaterialWithDfc(handle, 0, i - NOF_CONST_MATERIALS);
    if (text == null)
     return null;
    if (!text.equals(""))
     list[i].name = text;
   }

   // Get english materials
   resource = new TextResource("resources/materials_english.txt");
   resource.setLocale(new Locale("en", ""));
   resource.load();
   list = new Data.Material[NOF_MATERIALS];
   retval[1] = list;
   for (int i = 0; i < NOF_MATERIALS; i++) {
    Data.Material material = new Data.Material();
    material.name = resource.getValue(Integer.toString(1000 + i));
    material.checked = false;
    material.language = "english";
    list[i] = material;
   }

   for (int i = NOF_CONST_MATERIALS; i < NOF_MATERIALS; i++) {
    String text = Usb.getDbsMaterialWithDfc(handle, 1, i - NOF_CONST_MATERIALS);
    if (text == null)
     return null;
    if (!text.equals(""))
     list[i].name = text;
   }

   // Assign ids
   Data.MaterialList materialList = Global.data.materialList;
   for(int i = 0; i < NOF_LANGUAGES; i++) {
    for(int j = 0; j < NOF_MATERIALS; j++) {
     Data.Material material = retval[i][j];
     int index = materialList.find(material.name, material.language);
     if (index >= 0) {
      material.id = materialList.getItem(index).id;
     } else {
      material.id = materialList.getLastId() + 1;
      materialList.add(material);
     }
    }
   }

   // Remember materials for working with items
   ReadDialog.this.materialsRus = retval[0];
   ReadDialog.this.materialsEng = retval[1];

   return retval;
  }

  private Data.Material[][] getMaterialsModel004()
  {
   return getMaterialsModel003();
  }

  private Data.Material[][] getMaterialsModel005()
  {
   return getMaterialsModel003();
  }

  private Data.Material[][] getMaterialsModel007()
  {
   return getMaterialsModel003();
  }

  /**
   * Reads the same device slots as model 3, but its fixed names come from the 008 resource files.
   */
  private Data.Material[][] getMaterialsModel008()
  {
   final int NOF_LANGUAGES = 2;
   final int NOF_CONST_MATERIALS = 15;
   final int NOF_VAR_MATERIALS = 5;
   final int NOF_MATERIALS = NOF_CONST_MATERIALS + NOF_VAR_MATERIALS;
   Data.Material retval[][] = new Data.Material[NOF_LANGUAGES][];
   TextResource resource;

   // Get russian materials
   resource = new TextResource("resources/materials_russian008.txt");
   resource.setLocale(new Locale("ru", ""));
   resource.load();
   Data.Material list[] = new Data.Material[NOF_MATERIALS];
   retval[0] = list;
   for (int i = 0; i < NOF_MATERIALS; i++) {
    Data.Material material = new Data.Material();
    material.name = resource.getValue(Integer.toString(1000 + i));
    material.checked = false;
    material.language = "russian";
    list[i] = material;
   }

   for (int i = NOF_CONST_MATERIALS; i < NOF_MATERIALS; i++) {
    String text = Usb.getDbsMaterialWithDfc(handle, 0, i - NOF_CONST_MATERIALS);
    if (text == null)
     return null;
    if (!text.equals(""))
     list[i].name = text;
   }

   // Get english materials
   resource = new TextResource("resources/materials_english008.txt");
   resource.setLocale(new Locale("en", ""));
   resource.load();
   list = new Data.Material[NOF_MATERIALS];
   retval[1] = list;
   for (int i = 0; i < NOF_MATERIALS; i++) {
    Data.Material material = new Data.Material();
    material.name = resource.getValue(Integer.toString(1000 + i));
    material.checked = false;
    material.language = "english";
    list[i] = material;
   }

   for (int i = NOF_CONST_MATERIALS; i < NOF_MATERIALS; i++) {
    String text = Usb.getDbsMaterialWithDfc(handle, 1, i - NOF_CONST_MATERIALS);
    if (text == null)
     return null;
    if (!text.equals(""))
     list[i].name = text;
   }

   // Assign ids
   Data.MaterialList materialList = Global.data.materialList;
   for(int i = 0; i < NOF_LANGUAGES; i++) {
    for(int j = 0; j < NOF_MATERIALS; j++) {
     Data.Material material = retval[i][j];
     int index = materialList.find(material.name, material.language);
     if (index >= 0) {
      material.id = materialList.getItem(index).id;
     } else {
      material.id = materialList.getLastId() + 1;
      materialList.add(material);
     }
    }
   }

   // Remember materials for working with items
   ReadDialog.this.materialsRus = retval[0];
   ReadDialog.this.materialsEng = retval[1];

   return retval;
  }

  private Data.Material[][] getMaterialsModel010()
  {
   return getMaterialsModel003();
  }

  /**
   * An unlisted model throws WrongPlaceException out of read.
   */
  private Data.Factors[][] getFactors() throws WrongPlaceException
  {
   switch(productModel)
   { case 1: return getFactorsModel001();
     case 2: return getFactorsModel002();
     case 3: return getFactorsModel003();
     case 4: return getFactorsModel004();
     case 5: return getFactorsModel005();
     case 7: return getFactorsModel007();
     case 8: return getFactorsModel008();
     case 16: return getFactorsModel010();
    }
   throw new WrongPlaceException();
  }

  /**
   * Returns 4 rows of 20 entries, with only row 0 filled. Each material's block is read from the
   * device, and a null fails the whole call.
   */
  private Data.Factors[][] getFactorsModel001()
  {
   final int NOF_FACTORS = 4;
   final int NOF_MATERIALS = 20;
   Data.Factors[][] list = new Data.Factors[NOF_FACTORS][];

   for (int i = 0; i < NOF_FACTORS; i++) {
    list[i] = new Data.Factors[NOF_MATERIALS];
   }

   for (int i = 0; i < NOF_MATERIALS; i++) {
    byte[] mem = Usb.getFactors(handle, i);
    if (mem == null)
     return null;
    Data.RFactors factors;

    // Materials 5 to 9 take a fixed k from this table and ignore the device bytes.
    if (5 <= i && i <= 9) {
     Data.RFactors1 rfactors = new Data.RFactors1();
     switch (i - 5) {
      case 0: rfactors.k = 2.31f; break;
      case 1: rfactors.k = 2.18f; break;
      case 2: rfactors.k = 1.78f; break;
      case 3: rfactors.k = 1.64f; break;
      case 4: rfactors.k = 1.58f; break;
     }
     factors = rfactors;
    } else {
     // Every other material parses four 6-byte factors at offsets 0, 6, 12 and 18.
     Data.RFactors2 rfactors = new Data.RFactors2();
     rfactors.a[0] = readFactor(mem, 0);
     rfactors.a[1] = readFactor(mem, 6);
     rfactors.a[2] = readFactor(mem, 12);
     rfactors.a[3] = readFactor(mem, 18);
     factors = rfactors;
    }
    list[0][i] = factors;
   }
   return list;
  }

  /**
   * Model 2 does the same through getDbsFactors.
   */
  private Data.Factors[][] getFactorsModel002()
  {
   final int NOF_FACTORS = 4;
   final int NOF_MATERIALS = 20;
   Data.Factors[][] list = new Data.Factors[NOF_FACTORS][];

   for (int i = 0; i < NOF_FACTORS; i++) {
    list[i] = new Data.Factors[NOF_MATERIALS];
   }

   for (int i = 0; i < NOF_MATERIALS; i++) {
    byte[] mem = Usb.getDbsFactors(handle, i);
    if (mem == null)
     return null;
    Data.RFactors factors;

    if (5 <= i && i <= 9) {
     Data.RFactors1 rfactors = new Data.RFactors1();
     switch (i - 5) {
      case 0: rfactors.k = 2.31f; break;
      case 1: rfactors.k = 2.18f; break;
      case 2: rfactors.k = 1.78f; break;
      case 3: rfactors.k = 1.64f; break;
      case 4: rfactors.k = 1.58f; break;
     }
     factors = rfactors;
    } else {
     Data.RFactors2 rfactors = new Data.RFactors2();
     rfactors.a[0] = readFactor(mem, 0);
     rfactors.a[1] = readFactor(mem, 6);
     rfactors.a[2] = readFactor(mem, 12);
     rfactors.a[3] = readFactor(mem, 18);
     factors = rfactors;
    }
    list[0][i] = factors;
   }
   return list;
  }

  /**
   * Model 3 reads through getDbsFactorsWithDfc; models 4, 5, 7, 8 and 16 reuse it.
   */
  private Data.Factors[][] getFactorsModel003()
  {
   final int NOF_FACTORS = 4;
   final int NOF_MATERIALS = 20;
   Data.Factors[][] list = new Data.Factors[NOF_FACTORS][];

   for (int i = 0; i < NOF_FACTORS; i++) {
    list[i] = new Data.Factors[NOF_MATERIALS];
   }

   for (int i = 0; i < NOF_MATERIALS; i++) {
    byte[] mem = Usb.getDbsFactorsWithDfc(handle, i);
    if (mem == null)
     return null;
    Data.RFactors factors;

    if (5 <= i && i <= 9) {
     Data.RFactors1 rfactors = new Data.RFactors1();
     switch (i - 5) {
      case 0: rfactors.k = 2.31f; break;
      case 1: rfactors.k = 2.18f; break;
      case 2: rfactors.k = 1.78f; break;
      case 3: rfactors.k = 1.64f; break;
      case 4: rfactors.k = 1.58f; break;
     }
     factors = rfactors;
    } else {
     Data.RFactors2 rfactors = new Data.RFactors2();
     rfactors.a[0] = readFactor(mem, 0);
     rfactors.a[1] = readFactor(mem, 6);
     rfactors.a[2] = readFactor(mem, 12);
     rfactors.a[3] = readFactor(mem, 18);
     factors = rfactors;
    }
    list[0][i] = factors;
   }
   return list;
  }

  private Data.Factors[][] getFactorsModel004()
  {
   return getFactorsModel003();
  }

  private Data.Factors[][] getFactorsModel005()
  {
   return getFactorsModel003();
  }

  private Data.Factors[][] getFactorsModel007()
  {
   return getFactorsModel003();
  }

  private Data.Factors[][] getFactorsModel008()
  {
   return getFactorsModel003();
  }

  private Data.Factors[][] getFactorsModel010()
  {
   return getFactorsModel003();
  }

 }


 // little-endian, "bytes" bytes long
 public static int readInt(byte[] array, int offset, int bytes)
 {
  // For example, bytes 34 12 with a length of 2 give 0x1234. With 4 bytes, the top bit of the last
  // byte becomes the sign bit.
  int sum = 0;
  for (int i = 0; i < bytes; i++) {
   sum |= (0xff & array[offset + i]) << (8 * i);
  }
  return sum;
 }

 /**
  * Any nonzero byte reads as true.
  */
 private static boolean readBool(byte[] array, int offset)
 {
  if (readInt(array, offset, 1) != 0)
   return true;
  else
   return false;
 }

 // 0xaabbccdd => 0xccdd
 private static short readShort(byte[] array, int offset)
 {
  short sum = 0;
  for(int i = 0; i < 2; i++)
  {
   // The compound |= narrows to short without a cast, so a high byte with its top bit set gives a
   // negative result.
   sum |= (0xff & array[offset + i]) << (8 * i);
  }
  return sum;
 }

 public static float readFloat(byte array[], int offset)
 {
  // Reinterprets four little-endian bytes as IEEE 754 float bits.
  return Float.intBitsToFloat(readInt(array, offset, 4));
 }

 // layout: sign '+'/'-', three digits (d.dd), exponent sign '+'/'-', exponent
 private static float readFactor(byte []array, int offset)
 {
  float f;

  try {
   // The digits and the exponent are used as raw byte values; for example, '+', 1, 2, 5, '-', 3
   // gives 1.25 times 10 to the -3, or 0.00125.
   int i0 = array[offset + 1];
   int i1 = array[offset + 2];
   int i2 = array[offset + 3];
   int p  = array[offset + 5];
   if (array[offset + 4] == '-')
    p = -p;
   f = i0 + i1 / 10.0f + i2 / 100.0f;
   if (array[offset + 0] == '-')
    f = -f;
   f *= (float)Math.pow(10.0f, p);
  } catch (Exception ex) {
   f = 0.0f;
  }
  // Magnitudes above 9.99E9 also become 0.
  if (Math.abs(f) > 9.99E9)
   f = 0.0f;

  return f;
 }


 // Static exceptions
 public static class TimeoutException extends Exception
 { }

 /**
  * Thrown by checkResult, and by the reader on abort or on a cell block it cannot read.
  */
 public static class FailureException extends Exception
 { }

 /**
  * Thrown when getMaterials or getFactors meets a model it has no case for.
  */
 public static class WrongPlaceException extends Exception
 { }

 /**
  * Turns a null device result into a FailureException, ending read.
  */
 public void checkResult(Object o) throws FailureException
 {
  if (o == null)
   throw new FailureException();
 }

}
