/*
 * Reads stored measurement series and their cells from a USB-connected instrument as part of run()
 * and merges them into Global.data, then posts a close event to the owning window. read() first
 * queries the product specification and rejects unexpected ids or models. It then queries the
 * memory layout (counts, base addresses, record sizes, first series) with one-byte vendor
 * commands, and loads calibration factors and material names through two-step DFC request and
 * reply exchanges. After that it walks the chain of series from the first one: each record is
 * fetched with getBulk and parsed into an item, and that item's cells are fetched by following
 * each cell's next link. The layout values, the factor table and the material arrays are kept in
 * instance fields that the parsers read, so they must be loaded before the series loop. Every
 * transfer goes through the one static USBHandler, and m_iProgress reports percent done to callers
 * polling getProgress.
 */
package com.dorteren.pulsardbs;

import ch.ntb.usb.USBException;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Per-read state: the product and layout fields below are filled by read() and stay -1 or null
 * until it reaches them.
 */
public class UsbDataReader extends ReadThread {
	/**
	 * Measurement parameter codes. MEASURE_PARAM_R is the only value createSerieModel007 accepts,
	 * and the only row of the factor table that getFactorsModel003 fills.
	 */
	private static final int MEASURE_PARAM_R = 0;
	private static final int MEASURE_PARAM_RO = 1;
	private static final int MEASURE_PARAM_E = 2;
	private static final int MEASURE_PARAM_C = 3;

	/**
	 * One handler shared by all instances and by the static helpers (dfcCall, startBulk,
	 * isChanged), so opening or closing it changes the connection for all of them.
	 */
	private static USBHandler m_usbHandler = USBHandler.getInstance();
	private int m_iProductId = -1;
	private int m_iProductVersion = -1;
	private int m_iProductModel = -1;
	private int m_iProductSubModel = -1;
	/**
	 * Percent of series plus cells read so far, written by read() and polled through
	 * getProgress().
	 */
	private int m_iProgress = 0;
	
	private Integer usedSeries = null;
	private Integer usedCells = null;
	private Integer seriesAddr = null;
	private Integer cellsAddr = null;
	private Integer datesAddr = null;
	private Integer firstCell = null;
	private Integer cellSize = null;
	private Integer dateSize = null;
	private Integer measureMode = null;
	private Integer measureParam = null;
	private Integer numberInSerie = null;
	private Integer serieSize = null;
	private Integer firstSerie = null;


	/**
	 * Indexed [measure parameter][material index]; built by getFactors and read by
	 * createSerieModel007.
	 */
	private Data.Factors[][] factors = null;
	/**
	 * Twenty materials per language in device order, set as a side effect of getMaterialsModel003;
	 * createSerieModel007 takes ids from them using the material index stored in a series.
	 */
	private Data.Material[] materialsEng = null;
	private Data.Material[] materialsRus = null;
	
	private Window m_parent;
	
	public UsbDataReader(Window dialog) {
		m_parent = dialog;
	}

	@Override
	public void openConnection() {
		if (isConnectionOpened()) {
			try {
				m_usbHandler.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		try {
			m_usbHandler.open();
		} catch (USBException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public boolean isConnectionOpened() {
		if (m_usbHandler != null && m_usbHandler.isOpened()) {
			return true;
		}
		return false;
	}

	@Override
	public int getProgress() {
		return m_iProgress;
	}
	
	@Override
	public void closeConnection() {
		try {
			if (isConnectionOpened()) {
				m_usbHandler.close();
			}
		} catch (USBException ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		// The window is asked to close once super.run() returns.
		super.run();
		closeDialog();
	}
	
	private void closeDialog() {
		// The close request is posted to the system event queue rather than handled here, so the
		// window's closing listeners run on the event dispatch thread, not on this reader's
		// thread.
		WindowEvent event = new WindowEvent(m_parent, WindowEvent.WINDOW_CLOSING);
		EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		queue.postEvent(event);
	}
	
	@Override
	protected boolean read()
			throws ReadDialog.FailureException, ReadDialog.WrongPlaceException {
		int rRead = 0;
		int rMatched = 0;

		// Null means the specification query failed; the read then ends with false instead of a
		// FailureException.
		int productSpecification[] = getProductSpecification();
		if (productSpecification == null)
			return false;

		m_iProductId = productSpecification[0];
		m_iProductVersion = productSpecification[1];
		m_iProductModel = productSpecification[2];

		// The device must report product id 2. Models are restricted only for version 310; other
		// versions go on to the next steps.
		if (m_iProductId != 2) {
			error = ReadDialog.WRONG_DEVICE; // wrong device type
			return false;
		}

		if (m_iProductVersion == 310 
				&& m_iProductModel != 1 && m_iProductModel != 2
				&& m_iProductModel != 3 && m_iProductModel != 4
				&& m_iProductModel != 5 && m_iProductModel != 7
				&& m_iProductModel != 8 && m_iProductModel != 16) {
			error = ReadDialog.WRONG_MODEL; // unsupported product model
			return false;
		}

		// The flash-changed flag is cleared before the layout is read; a failed clear aborts with
		// FailureException.
		clearFlashChanged();

		usedSeries = getUsedSeries();
		checkResult(usedSeries);

		// Model 1 uses the plain used-cells command and the listed DBS models use their own. Any
		// other model leaves null, which checkResult turns into a FailureException.
		switch (m_iProductModel) {
		case 1:
			usedCells = getUsedCells();
			break;
		case 2: case 3: case 4: case 5: case 7: case 8: case 16:
			usedCells = getDbsUsedCells();
			break;
		default:
			usedCells = null;
			break;
		}
		checkResult(usedCells);

		seriesAddr = getSeriesAddress();
		checkResult(seriesAddr);

		switch (m_iProductModel) {
		case 1:
			cellsAddr = getCellsAddress();
			break;
		case 2: case 3: case 4: case 5: case 7: case 8: case 16:
			cellsAddr = getDbsCellsAddress();
			break;
		default:
			cellsAddr = null;
			break;
		}
		checkResult(cellsAddr);

		serieSize = getSerieSize();
		checkResult(serieSize);

		switch (m_iProductModel) {
		case 1:
			cellSize = getCellSize();
			break;
		case 2: case 3: case 4: case 5: case 7: case 8: case 16:
			cellSize = getDbsCellSize();
			break;
		default:
			cellSize = null;
			break;
		}
		checkResult(cellSize);

		firstSerie = getFirstSerie();
		checkResult(firstSerie);

		// getFactors and getMaterials throw WrongPlaceException for unsupported models, and
		// getMaterials accepts only model 7, so only that model reaches the series loop.
		// getMaterials also fills materialsRus and materialsEng, which createSerieModel007 needs.
		factors = getFactors();
		checkResult(factors);

		Data.Material[][] materials = getMaterials();
		checkResult(materials);
		
		Integer serie;
		int cellsAndSeriesCount = 0;
		// Progress denominator, kept at least 1 so the percent division never divides by zero.
		// Example: 2 series and 8 cells give 10, so after one series and its 4 cells the count is
		// 5 and progress is 50.
		int usedCellsAndSeries = usedCells.intValue() + usedSeries.intValue();
		if (usedCellsAndSeries <= 0)
			usedCellsAndSeries = 1;
		// Series are visited as a linked chain: the loop runs usedSeries times, starting at
		// firstSerie and moving to each record's serieNext, not through consecutive indexes.
		serie = firstSerie;
		for (int i = 0; i < usedSeries.intValue(); i++) {
			if (m_bAbort)
				throw new ReadDialog.FailureException();
			
			m_iProgress = (int)(((float)cellsAndSeriesCount * 100) / (float)usedCellsAndSeries);
			// getBulk retries up to ten times and throws on abort or on repeated failure.
			byte[] mem = getBulk(getSerieAddress(serie), serieSize);
			checkResult(mem);
			
			if (m_bAbort)
				throw new ReadDialog.FailureException();
			
			readBytes += serieSize;
			// createSerie returns null for any model but 7 and for series whose measurement
			// parameter is not MEASURE_PARAM_R; checkResult then ends the read.
			Data.XItem xitem = createSerie(mem);
			checkResult(xitem);
			boolean found = false;
			
			// Only items whose measureParam is 1 are checked against rList by date. A date already
			// present counts as matched, and that series' cells are then not read.
			switch (xitem.measureParam) {
			case 1: //MEASURE_PARAM_RO
				if (Global.data.rList.find(xitem.date) < 0) {
					Global.data.rList.add(xitem);
				} else {
					found = true;
					++rMatched;
				}
				++rRead;
				break;
			default:
				break;
			}
			
			++cellsAndSeriesCount;
			m_iProgress = (int)(((float)cellsAndSeriesCount * 100) / (float)usedCellsAndSeries);
			
			if (!found) {
				// For models 7, 8 and 16 the number of bytes read per cell comes from the series'
				// measurement duration, while the address stride stays cellSize (see
				// getCellAddress).
				int cellDataSize = cellSize;
				switch (m_iProductModel) {
				case 7:
					cellDataSize = Model007.getItemDataSize(xitem.measureDuration);
					break;
				case 8:
					cellDataSize = Model008.getItemDataSize(xitem.measureDuration);
					break;
				case 16:
					cellDataSize = Model010.getItemDataSize(xitem.measureDuration);
					break;
				default:
					break;
				}
				int cell = xitem.cellFirst;
				
				// Cells form their own chain from cellFirst, each record naming the next cell
				// index; cellsCount bounds the walk.
				for (int j = 0; j < xitem.cellsCount; j++) {
					byte[] cellBytes = getBulk(getCellAddress(cell), cellDataSize);
					
					if (m_bAbort || cellBytes == null) {
						throw new ReadDialog.FailureException();
					}
					
					readBytes += cellDataSize;
					// The parsed cell is attached to its series item before the walk moves on to
					// its cellNext.
					Data.XiItem xiitem = createCell(cellBytes, xitem);
					xitem.xiList.add(xiitem);
					
					++cellsAndSeriesCount;
					m_iProgress = (int)(((float)cellsAndSeriesCount * 100) / (float)usedCellsAndSeries);
					cell = xiitem.cellNext;
				}
				serie = new Integer(xitem.serieNext);
			}
			else {
				serie = new Integer(xitem.serieNext);
			}
		}
		
		// Totals for this read: rAdded counts series newly added to rList, and rMatched counts
		// those already present by date.
		Global.rRead = rRead;
		Global.rAdded = rRead - rMatched;
		Global.rMatched = rMatched;
		return true;
	}
	
	/**
	 * Chooses the cell parser by model; only model 7 has one, and other models give null.
	 */
	private Data.XiItem createCell(byte[] mem, Data.XItem xitem) {
		switch (m_iProductModel) {
		case 7:
			return createCellModel007(mem, xitem);
		default:
			return null;
		}
	}
	
	/**
	 * Parses one model 7 cell record. Layout from byte 2: previous cell (2), next cell (2), number
	 * (2), date (6), X (4) plus 10 unused bytes, then T, K, first-level K, H1 and H2 (4 each),
	 * then the signal from byte 48.
	 */
	private Data.XiItem createCellModel007(byte[]mem, Data.XItem xitem) {
		int p = 2;
		
		int i = 2;
		//2
		int cellPrev = ReadDialog.readInt(mem, p, 2);
		p += i;
		
		//2
		int cellNext = ReadDialog.readInt(mem, p, 2);
		p += i;
		
		//2
		int number = ReadDialog.readInt(mem, p, 2);
		p += i;
		
		//6
		GregorianCalendar date = new GregorianCalendar(2000 + (int)mem[p + 2], (int)mem[p + 1] - 1, (int)mem[p], (int)mem[p + 3], (int)mem[p + 4], (int)mem[p + 5]);
		p += 6;

		//4
		float measureX = ReadDialog.readFloat(mem, p);
		p += 14; // X followed by 10 unused bytes
		
		//4
		float measureT = ReadDialog.readFloat(mem, p);
		p += 4;
		
		float measureV = 0;
		// V is derived from the series base length and T, and stays 0 when T is not positive.
		// Example: measureBaseL 100 and T 25.0 give 1000 * 100 / 25 = 4000.
		if (measureT > 0)
			measureV = 1000.0f * xitem.measureBaseL / measureT;
		
		//4
		float measureK = ReadDialog.readFloat(mem, p);
		p += 4;
		
		//4
		float measureFirstLevelK = ReadDialog.readFloat(mem, p);
		p += 4;
		
		//4
		float measureH1 = ReadDialog.readFloat(mem, p);
		p += 4;
		
		//4
		float measureH2 = ReadDialog.readFloat(mem, p);
		p += 4;
		
		// The number of signal points depends on the series' measurement duration; mem must hold
		// two bytes per point after offset 48.
		short[] signal = createSignal(mem, p, Model007.getNofDots(xitem.measureDuration));
		
		Data.XiItem xiitem = xitem.createItem();
		xiitem.cellPrev = cellPrev;
		xiitem.cellNext = cellNext;
		xiitem.number = number;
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
	 * Reads n consecutive two-byte values starting at offset and narrows each readInt result to
	 * short; point i is at offset + 2 * i.
	 */
	private short[] createSignal(byte[]mem, int offset, int n) {
		short[] a = new short[n];
		for (int i = 0; i < n; ++i) {
			a[i] = (short)ReadDialog.readInt(mem, offset + 2 * i, 2);
		}
		return a;
	}
	
	/**
	 * Chooses the series parser by model; only model 7 has one.
	 */
	private Data.XItem createSerie(byte[] mem) {
		switch (m_iProductModel) {
		case 7:
			return createSerieModel007(mem);
		default:
			return null;
		}
	}

	/**
	 * Parses a model 7 series header: previous series (offset 0), next series (2), first cell (4),
	 * last cell (6), cell count (8), number (10), date (12, same 6-byte form as cells), material
	 * index (18), measurement parameter (19), base length (20), step (22) and duration (24).
	 */
	private Data.XItem createSerieModel007(byte[] mem) {
		int p = 0;

		int i = 2;
		//2
		int seriePrev = ReadDialog.readInt(mem, p, 2);
		p += i;
		
		//2
		int serieNext = ReadDialog.readInt(mem, p, 2);
		p += i;
		
		//2
		int cellFirst = ReadDialog.readInt(mem, p, 2);
		p += i;
		
		//2
		int cellLast = ReadDialog.readInt(mem, p, 2);
		p += i;
		
		//2
		int cellsCount = ReadDialog.readInt(mem, p, 2);
		p += i;
		
		//2
		int number = ReadDialog.readInt(mem, p, 2);
		p += i;
		
		//6
		GregorianCalendar date = new GregorianCalendar(2000 + (int)mem[p + 2], (int)mem[p + 1] - 1, (int)mem[p], (int)mem[p + 3], (int)mem[p + 4], (int)mem[p + 5]);
		p += 6;

		i = 1;
		//1
		int materialIndex = ReadDialog.readInt(mem, p, i);
		int materialRus = materialsRus[materialIndex].id;
		int materialEng = materialsEng[materialIndex].id;
		p += i;
		
		//1
		int measureParam = ReadDialog.readInt(mem, p, i);
		p += i;
		
		i = 2;
		//2
		int measureBaseL = ReadDialog.readInt(mem, p, i);
		p += i;
		
		//2
		int step = ReadDialog.readInt(mem, p, i);
		p += i;
		
		i = 1;
		//1
		int measureDuration = ReadDialog.readInt(mem, p, i);
		p += i;

		// The time step between signal points is the inverse of the dots per microsecond for this
		// duration.
		float signalDeltaX = 1.0f / Model007.getDotsPerMcs(measureDuration);
		float signalKY = 0.04638672f;
		
		Data.XItem item = null;
		// Only MEASURE_PARAM_R builds an item, taken from rList's factory; any other parameter
		// gives null. Its factors come from row 0 of the table, the only row getFactorsModel003
		// fills.
		switch (measureParam) {
		case MEASURE_PARAM_R:
            item = (Data.RItem)Global.data.rList.createItem();
            item.newAdded = true;
            item.seriePrev = seriePrev;
            item.serieNext = serieNext;
            item.cellFirst = cellFirst;
            item.cellLast = cellLast;
            item.cellsCount = cellsCount;
            item.number = number;
            item.date = date;
			item.measureBaseL = measureBaseL;
			item.step = step;
			item.signalDeltaX = signalDeltaX;
			item.signalKY = signalKY;
			item.measureDuration = new Integer(measureDuration);
			item.materialEng = materialEng;
			item.materialRus = materialRus;
			item.factors = factors[measureParam][materialIndex];
			return item;
		default:
			return null;
		}
	}

	/**
	 * Series records are fixed-size slots starting at seriesAddr. Example: seriesAddr 0x2000,
	 * serieSize 64 and index 5 give 0x2000 + 320 = 0x2140.
	 */
	private int getSerieAddress(int i) {
		return seriesAddr.intValue() + i * serieSize.intValue();
	}

	/**
	 * Models 3, 4, 5, 7, 8 and 16 share one factor loader; any other model, including 1 and 2,
	 * throws WrongPlaceException.
	 */
	private Data.Factors[][] getFactors() throws ReadDialog.WrongPlaceException {
		switch (m_iProductModel) {
			case 3:
				return getFactorsModel003();
			case 4:
				return getFactorsModel004();
			case 5:
				return getFactorsModel005();
			case 7:
				return getFactorsModel007();
			case 8:
				return getFactorsModel008();
			case 16:
				return getFactorsModel010();
			default:
				throw new ReadDialog.WrongPlaceException();
		}
	}
	
	/**
	 * Builds a 4-by-20 table in which only row MEASURE_PARAM_R is filled, so rows 1 to 3 hold null
	 * entries. Each material's 24-byte block is requested from the device, and one failed request
	 * makes the whole result null.
	 */
	private Data.Factors[][] getFactorsModel003() {
		final int measureParamCount = 4;
		final int materialsCount = 20;
		Data.Factors[][] list = new Data.Factors[measureParamCount][];
		Data.Factors[] dbsList;
		for (int i = 0; i < measureParamCount; i++) {
			dbsList = new Data.Factors[materialsCount];
			list[i] = dbsList;
		}
		for (int i = 0; i < materialsCount; i++) {
			byte[] mem = getDbsFactorsWithDfc(i);
			if (mem == null)
				return null;
			Data.Factors item = null;
			Data.RFactors1 itemR1;
			Data.RFactors2 itemR2;
			// Materials 5 to 9 get one fixed coefficient k, and the fetched block is not used for
			// them. Every other material gets four coefficients decoded from 6-byte groups at
			// offsets 0, 6, 12 and 18.
			if (5 <= i && i <= 9) {
				itemR1 = new Data.RFactors1();
				switch (i - 5) {
				case 0: itemR1.k = 2.31f; break;
				case 1: itemR1.k = 2.18f; break;
				case 2: itemR1.k = 1.78f; break;
				case 3: itemR1.k = 1.64f; break;
				case 4: itemR1.k = 1.58f; break;
				}
				item = itemR1;
			}
			else {
				itemR2 = new Data.RFactors2();
				itemR2.a[0] = readFactor(mem, 0);
				itemR2.a[1] = readFactor(mem, 6);
				itemR2.a[2] = readFactor(mem, 12);
				itemR2.a[3] = readFactor(mem, 18);
				item = itemR2;
			}
			list[MEASURE_PARAM_R][i] = item;
		}
		return list;
	}

	/**
	 * Sends the material index as a one-byte DFC request and expects a 25-byte reply. The first
	 * reply byte is dropped, and the remaining 24 bytes are copied to the front of a 256-byte
	 * buffer.
	 */
	private byte[] getDbsFactorsWithDfc(int materialIndex) {
		byte[] b = new byte[1];
		b[0] = (byte)materialIndex;

		if (!dfcCall(Usb.DFC_DBS_GET_FACTORS, b, b.length))
			return null; // fail

		byte[] data = dfcReturn(25);
		if (data == null)
			return null; // fail
		b = new byte[256];
		for (int i = 1; i < data.length; ++i)
			b[i - 1] = data[i];
		int n = data.length - 1;
		if (n != 24)
			return null; // fail

		return b;
	}
	
	/**
	 * Decodes one 6-byte factor. Byte 0 is a sign character, bytes 1 to 3 are digits a0, a1 and a2
	 * as raw values, byte 4 is the exponent's sign character and byte 5 is the exponent. The value
	 * is x = a0 + a1/10 + a2/100, then multiplied by 10 to the exponent. Example: '-', 1, 2, 5,
	 * '-', 3 gives -1.25e-3.
	 */
	private float readFactor(byte[]array, int offset) {
		float x;
		try {
			int a0 = array[offset + 1];
			int a1 = array[offset + 2];
			int a2 = array[offset + 3];
			int b0 = array[offset + 5];
			if (array[offset + 4] == '-')
				b0 = -b0;
			x = a0 + a1 / 10.0f + a2 / 100.0f;
			if (array[offset + 0] == '-')
				x = -x;
			x *= (float)Math.pow(10, b0);
		}
		catch (Exception e) {
			// Any exception while decoding yields 0.
			x = 0;
		}
		// A magnitude above 9.99e9 is also replaced by 0.
		if (Math.abs(x) > 9.99e9)
			x = 0;
		return x;
	}
	
	/**
	 * Models 4, 5, 7, 8 and 16 delegate unchanged to the model 3 loader.
	 */
	private Data.Factors[][] getFactorsModel004() {
		return getFactorsModel003();
	}
	
	private Data.Factors[][] getFactorsModel005() {
		return getFactorsModel003();
	}
	
	private Data.Factors[][] getFactorsModel007() {
		return getFactorsModel003();
	}

	private Data.Factors[][] getFactorsModel008() {
		return getFactorsModel003();
	}
	
	private Data.Factors[][] getFactorsModel010() {
		return getFactorsModel003();
	}
	
	/**
	 * Query pattern shared by the Integer getters below. It writes the one-byte command (1000 ms
	 * timeout), reads a 4-byte reply (500 ms) and combines the bytes with Usb.makeInt. A failed
	 * write or a short reply gives null, which read() turns into FailureException through
	 * checkResult.
	 */
	private Integer getSeriesAddress() {
		byte[] b = new byte[1];
		int res;
		
		b[0] = (byte)Usb.VENDOR_GET_SERIES_ADDRESS;
		res = m_usbHandler.write(b, 1, 1000);
		if (res < 0) {
			return null;
		}
		b = new byte[4];
		res = m_usbHandler.read(b, 4, 500);
		if (res != 4) {
			return null;
		}
		byte[] c = new byte[4];
		c[0] = b[0];
		c[1] = b[1];
		c[2] = b[2];
		c[3] = b[3];
		return new Integer(Usb.makeInt(c));
	}

	/**
	 * Number of stored series, using the same 4-byte query.
	 */
	public Integer getUsedSeries() {
		byte[] b = new byte[1];
		int res;

		b[0] = (byte)Usb.VENDOR_GET_USED_SERIES;
		res = m_usbHandler.write(b, 1, 1000);
		if (res < 0) {
			return null;
		}
		b = new byte[4];
		res = m_usbHandler.read(b, 4, 500);
		if (res != 4) {
			return null;
		}
		byte[] c = new byte[4];
		c[0] = b[0];
		c[1] = b[1];
		c[2] = b[2];
		c[3] = b[3];
		return new Integer(Usb.makeInt(c));
	}
	
	/**
	 * Used-cell count for the DBS models; model 1 uses getUsedCells instead.
	 */
	public Integer getDbsUsedCells() {
		byte[] b = new byte[1];
		int res;
		
		b[0] = (byte)Usb.VENDOR_DBS_GET_USED_CELLS;
		res = m_usbHandler.write(b, 1, 1000);
		if (res < 0) {
			return null;
		}
		b = new byte[4];
		res = m_usbHandler.read(b, 4, 500);
		if (res != 4) {
			return null;
		}
		byte[] c = new byte[4];
		c[0] = b[0];
		c[1] = b[1];
		c[2] = b[2];
		c[3] = b[3];
		return new Integer(Usb.makeInt(c));
	}
	
	/**
	 * Turns an abort request into FailureException; getBulk calls it before every attempt.
	 */
	private void checkAbort() throws ReadDialog.FailureException {
		if (m_bAbort) {
			throw new ReadDialog.FailureException();
		}
	}
	
	/**
	 * Null from any device query becomes FailureException, which ends read() early.
	 */
	private void checkResult(Object o) throws ReadDialog.FailureException {
		if (o == null) {
			throw new ReadDialog.FailureException();
		}
	}
	
	/**
	 * Reads a 6-byte reply as three 2-byte values: product id, version and model, in that order. A
	 * failed write or a reply shorter than 6 bytes gives null.
	 */
	public int[] getProductSpecification() {
		byte[] info = new byte[6];
		byte[] b = new byte[1];
		int res;
		
		b[0] = (byte)Usb.VENDOR_GET_PRODUCT_SPECIFICATION;
		res = m_usbHandler.write(b, 1, 1000);
		if (res < 0) {
			return null;
		}
		res = m_usbHandler.read(info, info.length, 500);
		if (res != info.length) {
			return null;
		}
		int product_id = UsbDriverCaller.bytesToInt(info[0], info[1], 0, 0);
		int product_version  = UsbDriverCaller.bytesToInt(info[2], info[3], 0, 0);
		int product_model = UsbDriverCaller.bytesToInt(info[4], info[5], 0, 0);
		int values[] = new int[3];
		values[0] = product_id;
		values[1] = product_version;
		values[2] = product_model;
		return values;
	}
	
	/**
	 * Used-cell count for model 1.
	 */
	public Integer getUsedCells() {
		byte[] b = new byte[1];
		int res;
		
		b[0] = (byte)Usb.VENDOR_GET_USED_CELLS;
		res = m_usbHandler.write(b, 1, 1000);
		if (res < 0) {
			return null;
		}
		b = new byte[4];
		res = m_usbHandler.read(b, 4, 500);
		if (res != 4) {
			return null;
		}
		byte[] c = new byte[4];
		c[0] = b[0];
		c[1] = b[1];
		c[2] = b[2];
		c[3] = b[3];
		return new Integer(Usb.makeInt(c));
	}
	
	public Integer getCellsAddress() {
		byte[] b = new byte[1];
		int res;
		
		b[0] = (byte)Usb.VENDOR_GET_CELLS_ADDRESS;
		res = m_usbHandler.write(b, 1, 1000);
		if (res < 0) {
			return null;
		}
		b = new byte[4];
		res = m_usbHandler.read(b, 4, 500);
		if (res != 4) {
			return null;
		}
		byte[] c = new byte[4];
		c[0] = b[0];
		c[1] = b[1];
		c[2] = b[2];
		c[3] = b[3];
		return new Integer(Usb.makeInt(c));
	}

	/**
	 * Cell area base address for the DBS models; model 1 uses getCellsAddress.
	 */
	public Integer getDbsCellsAddress() {
		byte[] b = new byte[1];
		int res;
		
		b[0] = (byte)Usb.VENDOR_DBS_GET_CELLS_ADDRESS;
		res = m_usbHandler.write(b, 1, 1000);
		if (res < 0) {
			return null;
		}
		b = new byte[4];
		res = m_usbHandler.read(b, 4, 500);
		if (res != 4) {
			return null;
		}
		byte[] c = new byte[4];
		c[0] = b[0];
		c[1] = b[1];
		c[2] = b[2];
		c[3] = b[3];
		return new Integer(Usb.makeInt(c));
	}

	public Integer getCellSize() {
		byte[] b = new byte[1];
		int res;
		
		b[0] = (byte)Usb.VENDOR_GET_CELL_SIZE;
		res = m_usbHandler.write(b, 1, 1000);
		if (res < 0) {
			return null;
		}
		b = new byte[4];
		res = m_usbHandler.read(b, 4, 500);
		if (res != 4) {
			return null;
		}
		byte[] c = new byte[4];
		c[0] = b[0];
		c[1] = b[1];
		c[2] = b[2];
		c[3] = b[3];
		return new Integer(Usb.makeInt(c));
	}

	/**
	 * Cell slot size for the DBS models; this value is the stride in getCellAddress.
	 */
	public Integer getDbsCellSize() {
		byte[] b = new byte[1];
		int res;
		
		b[0] = (byte)Usb.VENDOR_DBS_GET_CELL_SIZE;
		res = m_usbHandler.write(b, 1, 1000);
		if (res < 0) {
			return null;
		}
		b = new byte[4];
		res = m_usbHandler.read(b, 4, 500);
		if (res != 4) {
			return null;
		}
		byte[] c = new byte[4];
		c[0] = b[0];
		c[1] = b[1];
		c[2] = b[2];
		c[3] = b[3];
		return new Integer(Usb.makeInt(c));
	}

	public Integer getFirstSerie() {
		byte[] b = new byte[1];
		int res;

		b[0] = (byte)Usb.VENDOR_GET_FIRST_SERIE;
		res = m_usbHandler.write(b, 1, 1000);
		if (res < 0) {
			return null;
		}
		b = new byte[4];
		res = m_usbHandler.read(b, 4, 500);
		if (res != 4) {
			return null;
		}
		byte[] c = new byte[4];
		c[0] = b[0];
		c[1] = b[1];
		c[2] = b[2];
		c[3] = b[3];
		return new Integer(Usb.makeInt(c));
	}
	
	public Integer getSerieSize() {
		byte[] b = new byte[1];
		int res;
		
		b[0] = (byte)Usb.VENDOR_GET_SERIE_SIZE;
		res = m_usbHandler.write(b, 1, 1000);
		if (res < 0) {
			return null;
		}
		b = new byte[4];
		res = m_usbHandler.read(b, 4, 500);
		if (res != 4) {
			return null;
		}
		byte[] c = new byte[4];
		c[0] = b[0];
		c[1] = b[1];
		c[2] = b[2];
		c[3] = b[3];
		return new Integer(Usb.makeInt(c));
	}
	
	/**
	 * Unlike the Integer getters, failure is reported as -1, and the Integer result is unboxed to
	 * int on return.
	 */
	public int getFirstCell() {
		byte[] b = new byte[1];
		int res;
		
		b[0] = (byte)Usb.VENDOR_GET_FIRST_CELL;
		res = m_usbHandler.write(b, 1, 1000);
		if (res < 0) {
			return -1;
		}
		b = new byte[4];
		res = m_usbHandler.read(b, 4, 500);
		if (res != 4) {
			return -1;
		}
		byte[] c = new byte[4];
		c[0] = b[0];
		c[1] = b[1];
		c[2] = b[2];
		c[3] = b[3];
		return new Integer(Usb.makeInt(c));
	}
	
	/**
	 * Public variant that takes the model explicitly; only model 7 is accepted, and any other
	 * model throws WrongPlaceException. It returns the factors without storing them in the factors
	 * field.
	 */
	public Data.Factors[][] getFactors(int iProductModel) throws ReadDialog.WrongPlaceException {
		switch (iProductModel) {
			case 7:
				return getFactorsModel007();
			default:
				throw new ReadDialog.WrongPlaceException();
		}
	}

	/**
	 * Frames a DFC request as 0x02, the command, then one or two data bytes; the reply is read
	 * separately with dfcReturn. Only lengths 1 and 2 send anything; any other length writes
	 * nothing and returns true.
	 */
	private static boolean dfcCall(int command, byte[] data, int length) {
		if (length < 1)
			data = new byte[1];
		int res = 0;
		if (length == 1) {
			byte[] b = new byte[3];
			b[0] = (byte)0x02;
			b[1] = (byte)command;
			b[2] = data[0];
			res = m_usbHandler.write(b, 3, 1000);
			if (res < 0) {
				return false;
			}
		}
		else if (length == 2) {
			byte[] b = new byte[4];
			b[0] = (byte)0x02;
			b[1] = (byte)command;
			b[2] = data[0];
			b[3] = data[1];
			res = m_usbHandler.write(b, 4, 1000);
			if (res < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads exactly length bytes within 500 ms; a shorter or failed read gives null.
	 */
	private static byte[] dfcReturn(int length) {
		int res;
		byte[] b = new byte[length];
		res = m_usbHandler.read(b, b.length, 500);
		if (res != b.length) {
			return null;
		}
		return b;
	}

	/**
	 * Only model 7 has a materials loader; it also sets materialsRus and materialsEng as a side
	 * effect.
	 */
	private Data.Material[][] getMaterials()
			throws ReadDialog.WrongPlaceException {
		switch (m_iProductModel) {
			case 7:
				return getMaterialsModel007();
			default:
				throw new ReadDialog.WrongPlaceException();
		}
	}
	
	private Data.Material[][] getMaterialsModel004() {
		return getMaterialsModel003();
	}
	
	private Data.Material[][] getMaterialsModel005() {
		return getMaterialsModel003();
	}
	
	private Data.Material[][] getMaterialsModel007() {
		return getMaterialsModel003();
	}
	
	/**
	 * Builds two lists of 20 materials, index 0 Russian and index 1 English. Names come from text
	 * resources keyed 1000 to 1019. The last 5 entries (15 to 19) are then replaced by names
	 * stored on the device, requested with slots 0 to 4.
	 */
	private Data.Material[][] getMaterialsModel003() {
		final int sectionsCount = 2;
		final int constMaterialsCount = 15;
		final int varMaterialsCount = 5;
		final int materialsCount = 20;

		Data.Material[] dbsList;
		Data.Material[][] lists = new Data.Material[sectionsCount][];

		TextResource resource = new TextResource("resources/materials_russian.txt");
		resource.setLocale(new Locale("ru", ""));
		resource.load();

		dbsList = new Data.Material[materialsCount];
		lists[0] = dbsList;
		
		int i = 0, j = 0;
		Data.Material dbsItem;

		for (i = 0; i < materialsCount; i++) {
			dbsItem = new Data.Material();
			dbsItem.name = resource.getValue(Integer.toString(1000 + i));
			dbsItem.checked = false;
			dbsItem.language = "russian";
			dbsList[i] = dbsItem;
		}
		
		for (i = constMaterialsCount; i < materialsCount; i++) {
			String s = getDbsMaterialWithDfc(0/*Russian*/, i - constMaterialsCount);
			// A failed device request abandons the whole result with null. An empty name, meaning
			// the slot is not defined on the device, keeps the resource name.
			if (s == null)
				return null;
			else if (!s.equals(""))
				dbsList[i].name = s;
		}
		
		resource = new TextResource("resources/materials_english.txt");
		resource.setLocale(new Locale("en", ""));
		resource.load();

		dbsList = new Data.Material[materialsCount];
		lists[1] = dbsList;
		
		for (i = 0; i < materialsCount; i++) {
			dbsItem = new Data.Material();
			dbsItem.name = resource.getValue(Integer.toString(1000 + i));
			dbsItem.checked = false;
			dbsItem.language = "english";
			dbsList[i] = dbsItem;
		}
		
		for (i = constMaterialsCount; i < materialsCount; i++) {
			String s = getDbsMaterialWithDfc(1/*English*/, i - constMaterialsCount);
			if (s == null)
				return null;
			else if (!s.equals(""))
				dbsList[i].name = s;
		}

		// Each material gets an id from the global material list. An existing entry with the same
		// name and language supplies its id; otherwise the material is appended with the last id
		// plus one, so repeated reads reuse ids.
		Data.MaterialList materialList = Global.data.materialList;
		for (i = 0; i < sectionsCount; i++) {
			for (j = 0; j < materialsCount; j++) {
				Data.Material item = lists[i][j];
				int index = materialList.find(item.name, item.language);
				if (index >= 0)
					item.id = materialList.getItem(index).id;
				else {
					item.id = materialList.getLastId() + 1;
					materialList.add(item);
				}
			}
		}

		// createSerieModel007 reads these fields; they are set only when both languages have
		// loaded.
		materialsRus = lists[0];
		materialsEng = lists[1];
		return lists;
	}

	/**
	 * Requests a material name by language and slot, expects a 19-byte reply and keeps the 18
	 * bytes after the first. A first name byte of 0xff means the slot is undefined and gives an
	 * empty string.
	 */
	private String getDbsMaterialWithDfc(int langIndex, int materialIndex) {
		byte[] b = new byte[2];
		b[0] = (byte)langIndex;
		b[1] = (byte)materialIndex;
		if (!dfcCall(Usb.DFC_DBS_GET_MATERIAL, b, b.length))
			return null; // fail
		byte[] data = dfcReturn(19);
		if (data == null)
			return null; // fail
		b = new byte[256];
		for (int i = 1; i < data.length; ++i)
			b[i - 1] = data[i];
		int n = data.length - 1;
		if (n < 0)
			return null; // fail
		if (b[0] == (byte)0xff)
			return ""; // not defined
		// Russian names are decoded as Cp1251 and every other language as Cp1250. trim also
		// removes trailing zero padding, because NUL sorts below a space.
		String cp = "Cp1250";
		switch (langIndex) {
			case 0: // Russian
				cp = "Cp1251";
				break;
		}
		String s = "";
		try {
			s = new String(b, 0, n, cp).trim();
		}
		catch (UnsupportedEncodingException e) {
			s = "";
		}
		return s;
	}

	/**
	 * Same command pattern but with a one-byte reply; returns -1 on failure.
	 */
	public int getMaterialLength() {
		byte[] b = new byte[1];
		int res;
		
		b[0] = (byte)Usb.VENDOR_GET_MATERIAL_LENGTH;
		res = m_usbHandler.write(b, 1, 1000);
		if (res < 0) {
			return -1;
		}
		
		b = new byte[1];
		res = m_usbHandler.read(b, b.length, 500);
		if (res != 1)
			return -1;
		return Usb.bytesToInt(b[0], 0, 0, 0);
	}
	
	/**
	 * Same request and decoding as getDbsMaterialWithDfc, but sent with the DFC_GET_MATERIAL
	 * command.
	 */
	private static String getMaterialWithDfc(int langIndex, int materialIndex) {
		// 00H - material
		byte[] b = new byte[2];
		b[0] = (byte)langIndex;
		b[1] = (byte)materialIndex;
		if (!dfcCall(Usb.DFC_GET_MATERIAL, b, b.length))
			return null; // fail
		byte[] data = dfcReturn(19);
		if (data == null)
			return null; // fail
		b = new byte[256];
		for (int i = 1; i < data.length; ++i)
			b[i - 1] = data[i];
		int n = data.length - 1;
		if (n < 0)
			return null; // fail
		if (b[0] == (byte)0xff)
			return ""; // not defined
		String cp = "Cp1250";
		switch (langIndex) {
	        case 0: // Russian
	        	cp = "Cp1251";
	        	break;
		}
		String s = "";
		try {
			s = new String(b, 0, n, cp).trim();
		}
		catch (UnsupportedEncodingException e) {
			s = "";
		}
		return s;
	}
	
	/**
	 * Little-endian split, low byte first. Example: 0x00012345 gives 45, 23, 01, 00.
	 */
	private static byte[] intToBytes(int x) {
		byte b[] = new byte[4];
		b[0] = (byte)x;
		b[1] = (byte)(x >> 8);
		b[2] = (byte)(x >> 16);
		b[3] = (byte)(x >> 24);
		return b;
	}

	/**
	 * Cells are fixed-size slots starting at cellsAddr. Example: cellsAddr 0x10000, cellSize 512
	 * and cell 3 give 0x10000 + 1536 = 0x10600.
	 */
	public int getCellAddress(int i) {
		return cellsAddr.intValue() + i * cellSize.intValue();
	}

	/**
	 * Tries up to ten times. An abort request is checked before each try and throws at once, and
	 * ten failed tries throw FailureException, so any returned array is non-null.
	 */
	public byte[] getBulk(int address, int size) throws ReadDialog.FailureException {
		for (int i = 0; i < 10; i++) {
			checkAbort();
			byte[] res = getBulkImpl(address, size);
			if (res != null)
				return res;
		}
		throw new ReadDialog.FailureException();
	}
	
	/**
	 * Transfers of at most MAX_SIZE bytes, each started at its own address, into an array of
	 * exactly size bytes. A failed or timed-out transfer gives null; if the device answers a
	 * transfer with fewer bytes, the rest of its part stays zero.
	 */
	public byte[] getBulkImpl(int address, int size) {
		int N = 256;
		if (m_iProductSubModel == 3 || m_iProductSubModel == 4 || m_iProductSubModel == 5) {
			N = 4096;
		}

		int MAX_SIZE = 16384;
		N = MAX_SIZE;
		byte[] b = new byte[size];
		byte[] c = new byte[N];
		int res;
		// Chunks of up to 16384 bytes, each announced with its own startBulk. Example: size 40000
		// gives chunks of 16384, 16384 and 7232 bytes at offsets 0, 16384 and 32768.
		for (int i = 0; i < size; i += N) {
			int n = size - i < MAX_SIZE ? size - i : MAX_SIZE;
			if (!startBulk(address + i, n)) // write start command
				return null; // fail
			// j restarts at 0 for each chunk, so that chunk's bytes are stored from b[i] onward.
			int j = 0;
			
			res = m_usbHandler.read(c, n, 500);
			if (res < 0)
				return null; // fail
			for (int k = 0; k < res; ++k)
				b[i + j++] = c[k];
		}
		return b;
	}
	
	/**
	 * Sends a 9-byte command: the vendor code, then the address and the size as little-endian
	 * 4-byte values. Only the first 9 of the 16 buffer bytes are written.
	 */
	public static boolean startBulk(int address, int size) {
		byte[] aa = intToBytes(address);
		byte[] bb = intToBytes(size);
		byte[] a = new byte[16];
		a[0] = (byte)Usb.VENDOR_START_BULK;
		a[1] = aa[0];
		a[2] = aa[1];
		a[3] = aa[2];
		a[4] = aa[3];
		a[5] = bb[0];
		a[6] = bb[1];
		a[7] = bb[2];
		a[8] = bb[3];
	
		int res;
		res = m_usbHandler.write(a, 9, 1000);
		if (res < 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Wraps isChanged so that a failed query throws FailureException instead of returning null.
	 */
	private Boolean isFlashChanged() throws ReadDialog.FailureException {
		Boolean res = isChanged();
		checkResult(res);
		return res;
	}
	
	/**
	 * Sends the flash-changed query and reads one byte: nonzero means changed, and null means the
	 * exchange failed.
	 */
	public static Boolean isChanged() {
		byte[] b = new byte[8];
		int res;
		b[0] = (byte)Usb.VENDOR_GET_FLASH_CHANGED; // check for changes
		res = m_usbHandler.write(b, 1, 1000);
		if (res < 0) {
			return null;
		}
		res = m_usbHandler.read(b, 1, 500);
		if (res != 1) {
			return null;
		}
		return new Boolean(b[0] != 0);
	}
	
	private void clearFlashChanged() throws ReadDialog.FailureException {
		checkResult(clearChanged());
	}
	
	/**
	 * Sends the clear command and waits for a one-byte acknowledgement whose value is not checked.
	 * Any one-byte reply gives true, and a failure gives null.
	 */
	public static Boolean clearChanged() {
		byte[] b = new byte[8];
		int res;
		b[0] = (byte)Usb.VENDOR_CLEAR_FLASH_CHANGED; // clear "changed" flag
		res = m_usbHandler.write(b, 1, 1000);
		if (res < 0) {
			return null;
		}
		res = m_usbHandler.read(b, 1, 500);
		if (res != 1) {
			return null;
		}
		return new Boolean(true);
	}
}
