/*
 * Wraps numbered USB vendor requests for a device into typed static getters and setters over the
 * native calls inherited from UsbDriverCaller. Each read method issues a command, collects the
 * reply in a byte buffer and checks its length. It then decodes little-endian integers or
 * Cp1250/Cp1251 text, returning null or -1 if any step fails. When getUsbVer returns 10, the
 * command and its reply are two driver calls, executeCommand then readCommandData; otherwise one
 * executeCommandGetData call carries both. The *WithDfc methods run a function on the device in
 * three steps: dfcCall uploads the arguments and starts it, dfcIsDone is polled, and dfcReturn
 * fetches the result.
 */
package com.dorteren.pulsardbs;

import java.io.UnsupportedEncodingException;

class Usb extends UsbDriverCaller {
	
	/**
	 * Request codes passed as cmd to the driver's command calls.
	 */
	public static final int VENDOR_START_BULK = 0;
	public static final int VENDOR_GET_PRODUCT_SPECIFICATION = 1;
	public static final int VENDOR_SET_COMMAND_DATA = 2;
	public static final int VENDOR_GET_MATERIAL_LENGTH = 3;
	public static final int VENDOR_GET_MATERIAL = 4;
	public static final int VENDOR_GET_FACTORS = 6;
	public static final int VENDOR_GET_USED_CELLS = 10;
	public static final int VENDOR_GET_CELLS_ADDRESS = 14;
	public static final int VENDOR_GET_FIRST_CELL = 16;
	public static final int VENDOR_GET_FLASH_CHANGED = 17;
	public static final int VENDOR_CLEAR_FLASH_CHANGED = 18;
	public static final int VENDOR_GET_CELL_SIZE = 19;
	public static final int VENDOR_SET_BULK_SIZE = 21;
	public static final int VENDOR_GET_SERIES_ADDRESS = 40;
	public static final int VENDOR_GET_SERIE_SIZE = 41;
	public static final int VENDOR_GET_USED_SERIES = 42;
	public static final int VENDOR_GET_FIRST_SERIE = 43;
	public static final int VENDOR_RESTORE = 50;
	public static final int VENDOR_DFC_CALL = 150;
	public static final int VENDOR_DFC_IS_DONE = 151;
	public static final int VENDOR_DFC_RETURN = 152;
	
	/**
	 * Request codes for the DBS counterparts of the material, factor and cell queries above; the
	 * getDbs* methods use these instead of the plain codes.
	 */
	public static final int VENDOR_DBS_GET_MATERIAL_LENGTH = 60;
	public static final int VENDOR_DBS_GET_MATERIAL = 61;
	public static final int VENDOR_DBS_GET_FACTORS = 63;
	public static final int VENDOR_DBS_GET_USED_CELLS = 67;
	public static final int VENDOR_DBS_GET_CELLS_ADDRESS = 69;
	public static final int VENDOR_DBS_GET_CELL_SIZE = 70;
	
	/**
	 * Return codes compared against driver results. Most methods treat any negative result as
	 * failure, while dfcCall, dfcIsDone and dfcReturn require exactly ERROR_NO from
	 * executeCommand.
	 */
	public static final int ERROR_NO = 0;
	public static final int ERROR_TIMEOUT = 1;
	public static final int ERROR_UNKNOWN = 2;
	
	/**
	 * Function numbers given to dfcCall as param. The DBS set starts at 100 and mirrors the first
	 * set in order.
	 */
	public static final int DFC_GET_MATERIAL = 0;
	public static final int DFC_SET_MATERIAL = 1;
	public static final int DFC_GET_FACTORS = 2;
	public static final int DFC_SET_FACTORS = 3;
	public static final int DFC_GET_BASIC_FACTORS = 4;
	public static final int DFC_SET_BASIC_FACTORS = 5;
	
	public static final int DFC_DBS_GET_MATERIAL = 100;
	public static final int DFC_DBS_SET_MATERIAL = 101;
	public static final int DFC_DBS_GET_FACTORS = 102;
	public static final int DFC_DBS_SET_FACTORS = 103;
	public static final int DFC_DBS_GET_BASIC_FACTORS = 104;
	public static final int DFC_DBS_SET_BASIC_FACTORS = 105;
	
	/**
	 * Splits addr across the two 16-bit request fields, with the low half in wValue and the high
	 * half in wIndex: addr 0x12345 sends wValue 0x2345 and wIndex 0x1. Any non-negative driver
	 * result counts as success.
	 */
	public static boolean startBulk(Handle handle, int addr) {
		int res = executeCommand(handle, VENDOR_START_BULK, (addr & 0xFFFF), (addr >>> 16), READ_TIMEOUT);
		if (res < ERROR_NO) {
			return false;
		}
		
		return true;
	}

	/**
	 * Decodes six reply bytes as three unsigned 16-bit little-endian values, so bytes 0x34 0x12
	 * give 0x1234. Returns null unless exactly six bytes arrive.
	 */
	public static int[] getProductSpecification(Handle handle) {
		byte[] buff = new byte[256];
		int res;
		
		// When getUsbVer returns 10, the request and the reply read are separate calls; otherwise
		// one executeCommandGetData call does both. The other getters that branch on getUsbVer
		// follow this same split.
		if (Usb.getUsbVer() == 10) {			
			if (executeCommand(handle, VENDOR_GET_PRODUCT_SPECIFICATION, 0, 0, IOCTL_TIMEOUT) < ERROR_NO) {
				return null;
			}
			
			res = readCommandData(handle, buff, 6, READ_TIMEOUT);
			if (res != 6) {
				return null;
			}
		} else {
			res = executeCommandGetData(
				handle,
				VENDOR_GET_PRODUCT_SPECIFICATION,
				0, 0,
				buff, 6,
				IOCTL_TIMEOUT
			);
			
			if (res != 6) {
				return null;
			}
		}
		
		return new int[] {
			bytesToInt(buff[0]&0xFF, buff[1]&0xFF, 0, 0),
			bytesToInt(buff[2]&0xFF, buff[3]&0xFF, 0, 0),
			bytesToInt(buff[4]&0xFF, buff[5]&0xFF, 0, 0)
		};
	}

	/**
	 * Returns the single reply byte as 0–255, or -1 when the command fails or the reply is not
	 * exactly one byte. The six-byte buffer lets a longer reply be seen and rejected.
	 */
	public static int getMaterialLength(Handle handle) {
		int res;
		byte[] buff = new byte[6];
		
		res = executeCommand(handle, VENDOR_GET_MATERIAL_LENGTH, 0, 0, IOCTL_TIMEOUT);
		if (res < ERROR_NO) {
			return -1;
		}
		
		res = readCommandData(handle, buff, buff.length, READ_TIMEOUT);
		if (res != 1) {
			return -1;
		}
		
		return bytesToInt(buff[0]&0xFF, 0, 0, 0);
	}

	/**
	 * lang and index travel as wValue and wIndex. The reply's byte count res becomes the decoded
	 * length, so a zero-length reply yields an empty string.
	 */
	public static String getMaterial(Handle handle, int lang, int index) {
		int res;
		byte[] buff = new byte[256];
		
		res = executeCommand(handle, VENDOR_GET_MATERIAL, lang, index, IOCTL_TIMEOUT);
		if (res < ERROR_NO) {
			return null;
		}
		
		res = readCommandData(handle, buff, buff.length, READ_TIMEOUT);
		if (res < ERROR_NO) {
			return null;
		}
		
		// A first byte of 0xFF is returned as an empty string instead of being decoded.
		if (buff[0] == (byte)(0xFF)) {
			return "";
		}
		
		// Language 0 selects Cp1251 and every other value falls back to Cp1250. The same mapping
		// is repeated in the other material methods and in setDbsMaterialWithDfc, and must stay
		// the same in all of them for text to round-trip.
		String charsetName = "Cp1250";
		switch (lang) {
			case 0:
				charsetName = "Cp1251";
				break;
		}
		
		String s = "";
		try {
			// trim strips padding spaces and control characters at both ends. An unsupported
			// charset leaves s empty.
			s = new String(buff, 0, res, charsetName).trim();
		} catch (UnsupportedEncodingException e) {
		}
		
		return s;
	}

	/**
	 * Accepts only a four-byte reply and assembles it little-endian through makeInt; any other
	 * count returns null. getCellsAddress, getFirstCell and getCellSize follow the same pattern
	 * with their own request codes.
	 */
	public static Integer getUsedCells(Handle handle) {
		byte[] buff = new byte[256];
		int res;
		
		res = executeCommand(handle, VENDOR_GET_USED_CELLS, 0, 0, IOCTL_TIMEOUT);
		if (res < ERROR_NO) {
			return null;
		}
		
		res = readCommandData(handle, buff, buff.length, READ_TIMEOUT);
		if (res != 4) {
			return null;
		}
		
		// Only four bytes are copied out because makeInt folds in every element of its argument.
		byte[] temp = {buff[0], buff[1], buff[2], buff[3]};
		return new Integer(makeInt(temp));
	}
	
	/**
	 * Same four-byte little-endian result as getUsedCells, but it uses the DBS request code and
	 * branches on getUsbVer.
	 */
	public static Integer getDbsUsedCells(Handle handle) {
		byte[] buff = new byte[4];
		int res;
		
		if (Usb.getUsbVer() == 10) {
			res = executeCommand(handle, VENDOR_DBS_GET_USED_CELLS, 0, 0, IOCTL_TIMEOUT);
			if (res < ERROR_NO) {
				return null;
			}
			
			res = readCommandData(handle, buff, 4, READ_TIMEOUT);
			if (res != 4) {
				return null;
			}
		} else {
			res = executeCommandGetData(
				handle,
				VENDOR_DBS_GET_USED_CELLS,
				0, 0,
				buff, buff.length,
				IOCTL_TIMEOUT
			);
			
			if (res != buff.length) {
				return null;
			}
		}
		
		byte[] temp = {buff[0], buff[1], buff[2], buff[3]};
		return new Integer(makeInt(temp));
	}

	public static Integer getCellsAddress(Handle handle) {
		byte[] buff = new byte[256];
		int res;
		
		res = executeCommand(handle, VENDOR_GET_CELLS_ADDRESS, 0, 0, IOCTL_TIMEOUT);
		if (res < ERROR_NO) {
			return null;
		}
		
		res = readCommandData(handle, buff, buff.length, READ_TIMEOUT);
		if (res != 4) {
			return null;
		}
		
		byte[] temp = {buff[0], buff[1], buff[2], buff[3]};
		return new Integer(makeInt(temp));
	}
	
	public static Integer getDbsCellsAddress(Handle handle) {
		byte[] buff = new byte[4];
		int res;
		
		if (Usb.getUsbVer() == 10) {
			res = executeCommand(handle, VENDOR_DBS_GET_CELLS_ADDRESS, 0, 0, IOCTL_TIMEOUT);
			if (res < ERROR_NO) {
				return null;
			}
			
			res = readCommandData(handle, buff, 4, READ_TIMEOUT);
			if (res != 4) {
				return null;
			}
		} else {
			res = executeCommandGetData(
				handle,
				VENDOR_DBS_GET_CELLS_ADDRESS,
				0, 0,
				buff, buff.length,
				IOCTL_TIMEOUT
			);
			
			if (res != buff.length) {
				return null;
			}
		}
		
		byte[] temp = {buff[0], buff[1], buff[2], buff[3]};
		return new Integer(makeInt(temp));
	}

	public static Integer getFirstCell(Handle handle) {
		byte[] buff = new byte[256];
		int res;
		
		res = executeCommand(handle, VENDOR_GET_FIRST_CELL, 0, 0, IOCTL_TIMEOUT);
		if (res < ERROR_NO) {
			return null;
		}
		
		res = readCommandData(handle, buff, buff.length, READ_TIMEOUT);
		if (res != 4) {
			return null;
		}
		
		byte[] temp = {buff[0], buff[1], buff[2], buff[3]};
		return new Integer(makeInt(temp));
	}

	public static Integer getCellSize(Handle handle) {
		byte[] buff = new byte[256];
		int res;
		
		res = executeCommand(handle, VENDOR_GET_CELL_SIZE, 0, 0, IOCTL_TIMEOUT);
		if (res < ERROR_NO) {
			return null;
		}
		
		res = readCommandData(handle, buff, buff.length, READ_TIMEOUT);
		if (res != 4) {
			return null;
		}
		
		byte[] temp = {buff[0], buff[1], buff[2], buff[3]};
		return new Integer(makeInt(temp));
	}
	
	public static Integer getDbsCellSize(Handle handle) {
		byte[] buff = new byte[4];
		int res;
		
		if (Usb.getUsbVer() == 10) {
			res = executeCommand(handle, VENDOR_DBS_GET_CELL_SIZE, 0, 0, IOCTL_TIMEOUT);
			if (res < ERROR_NO) {
				return null;
			}
			
			res = readCommandData(handle, buff, 4, READ_TIMEOUT);
			if (res != 4) {
				return null;
			}
		} else {
			res = executeCommandGetData(
				handle,
				VENDOR_DBS_GET_CELL_SIZE,
				0, 0,
				buff, buff.length,
				IOCTL_TIMEOUT
			);
			
			if (res != buff.length) {
				return null;
			}
		}
		
		byte[] temp = {buff[0], buff[1], buff[2], buff[3]};
		return new Integer(makeInt(temp));
	}
	
	/**
	 * This and the three series queries after it branch on getUsbVer and decode four bytes
	 * little-endian; only the request code differs.
	 */
	public static Integer getSeriesAddress(Handle handle) {
		byte[] buff = new byte[4];
		int res;
		
		if (Usb.getUsbVer() == 10) {
			res = executeCommand(handle, VENDOR_GET_SERIES_ADDRESS, 0, 0, IOCTL_TIMEOUT);
			if (res < ERROR_NO) {
				return null;
			}
			
			res = readCommandData(handle, buff, 4, READ_TIMEOUT);
			if (res != 4) {
				return null;
			}
		} else {
			res = executeCommandGetData(
				handle,
				VENDOR_GET_SERIES_ADDRESS,
				0, 0,
				buff, buff.length,
				IOCTL_TIMEOUT
			);
			
			if (res != 4) {
				return null;
			}
		}
		
		byte[] temp = {buff[0], buff[1], buff[2], buff[3]};
		return new Integer(makeInt(temp));
	}

	public static Integer getSerieSize(Handle handle) {
		byte[] buff = new byte[4];
		int res;
		
		if (Usb.getUsbVer() == 10) {
			res = executeCommand(handle, VENDOR_GET_SERIE_SIZE, 0, 0, IOCTL_TIMEOUT);
			if (res < ERROR_NO) {
				return null;
			}
			
			res = readCommandData(handle, buff, 4, READ_TIMEOUT);
			if (res != 4) {
				return null;
			}
		} else {
			res = executeCommandGetData(
				handle,
				VENDOR_GET_SERIE_SIZE,
				0, 0,
				buff, buff.length,
				IOCTL_TIMEOUT
			);
			
			if (res != 4) {
				return null;
			}
		}
		
		byte[] temp = {buff[0], buff[1], buff[2], buff[3]};
		return new Integer(makeInt(temp));
	}

	public static Integer getUsedSeries(Handle handle) {
		byte[] buff = new byte[4];
		int res;
		
		if (Usb.getUsbVer() == 10) {
			res = executeCommand(handle, VENDOR_GET_USED_SERIES, 0, 0, IOCTL_TIMEOUT);
			if (res < ERROR_NO) {
				return null;
			}
			
			res = readCommandData(handle, buff, 4, READ_TIMEOUT);
			if (res != 4) {
				return null;
			}
		} else {
			res = executeCommandGetData(
				handle,
				VENDOR_GET_USED_SERIES,
				0, 0,
				buff, buff.length,
				IOCTL_TIMEOUT
			);
			
			if (res != 4) {
				return null;
			}
		}
		
		byte[] temp = {buff[0], buff[1], buff[2], buff[3]};
		return new Integer(makeInt(temp));
	}

	public static Integer getFirstSerie(Handle handle) {
		byte[] buff = new byte[4];
		int res;
		
		if (Usb.getUsbVer() == 10) {
			res = executeCommand(handle, VENDOR_GET_FIRST_SERIE, 0, 0, IOCTL_TIMEOUT);
			if (res < ERROR_NO) {
				return null;
			}
			
			res = readCommandData(handle, buff, 4, READ_TIMEOUT);
			if (res != 4) {
				return null;
			}
		} else {
			res = executeCommandGetData(
				handle,
				VENDOR_GET_FIRST_SERIE,
				0, 0,
				buff, buff.length,
				IOCTL_TIMEOUT
			);
			
			if (res != 4) {
				return null;
			}
		}
		
		byte[] temp = {buff[0], buff[1], buff[2], buff[3]};
		return new Integer(makeInt(temp));
	}

	/**
	 * Only the low 16 bits of size are sent, so 0x10040 becomes 0x40; wIndex is always 0.
	 */
	public static boolean setBulkSize(Handle handle, int size) {
		if (executeCommand(handle, VENDOR_SET_BULK_SIZE, (size & 0xFFFF), 0, WRITE_TIMEOUT) < ERROR_NO) {
			return false;
		}
		
		return true;
	}

	/**
	 * Returns TRUE when the one-byte reply is nonzero and FALSE when it is zero. Returns null when
	 * the command fails or the reply is not exactly one byte.
	 */
	public static Boolean isFlashChanged(Handle handle) {
		int res;
		byte[] buff = new byte[256];
		
		res = executeCommand(handle, VENDOR_GET_FLASH_CHANGED, 0, 0, IOCTL_TIMEOUT);
		if (res < ERROR_NO) {
			return null;
		}
		
		res = readCommandData(handle, buff, buff.length, READ_TIMEOUT);
		if (res != 1) {
			return null;
		}
		
		return new Boolean(buff[0] != 0);
	}
	
	/**
	 * Returns TRUE on success and null on failure; it never returns FALSE.
	 */
	public static Boolean clearFlashChanged(Handle handle) {
		int res = executeCommand(handle, VENDOR_CLEAR_FLASH_CHANGED, 0, 0, IOCTL_TIMEOUT);
		if (res < ERROR_NO) {
			return null;
		}
		
		return new Boolean(true);
	}
	
	/**
	 * Assembles bytes little-endian, with byte j landing in bits 8j to 8j+7: {0x10, 0x27, 0, 0}
	 * gives 0x2710 = 10000. From the fifth byte on, the int shift count wraps modulo 32 and
	 * overlays the lower bytes, so callers pass exactly four.
	 */
	public static int makeInt(byte[] buff) {
		int i = 0;
		
		for (int j = 0; j < buff.length; j++) {
			i |= ((int)(buff[j]) & 0xFF) << (8 * j);
		}
		
		return i;
	}

	/**
	 * Returns the whole 256-byte buffer whatever the reply length, and null only on a negative
	 * driver result. The count read is not passed back, so callers must know the factor layout.
	 */
	public static byte[] getFactors(Handle handle, int index) {
		byte[] buff = new byte[256];
		int res;
		
		res = executeCommand(handle, VENDOR_GET_FACTORS, 0, index, IOCTL_TIMEOUT);
		if (res < ERROR_NO) {
			return null;
		}
		
		res = readCommandData(handle, buff, buff.length, READ_TIMEOUT);
		if (res < ERROR_NO) {
			return null;
		}
		
		return buff;
	}
	
	/**
	 * Accepts only a reply of exactly 24 bytes (6 * 4), but still returns the 256-byte buffer with
	 * the factors in its first 24 bytes.
	 */
	public static byte[] getDbsFactors(Handle handle, int index) {
		byte[] buff = new byte[256];
		int res;
		
		res = executeCommand(handle, VENDOR_DBS_GET_FACTORS, 0, index, IOCTL_TIMEOUT);
		if (res < ERROR_NO) {
			return null;
		}
		
		res = readCommandData(handle, buff, buff.length, READ_TIMEOUT);
		if (res != 6 * 4) {
			return null;
		}
		
		return buff;
	}
	
	/**
	 * DBS counterpart of getMaterialLength: one reply byte read as 0–255, or -1 on failure.
	 */
	public static int getDbsMaterialLength(Handle handle) {
		int res;
		byte[] buff = new byte[6];
		
		res = executeCommand(handle, VENDOR_DBS_GET_MATERIAL_LENGTH, 0, 0, IOCTL_TIMEOUT);
		if (res < ERROR_NO) {
			return -1;
		}
		
		res = readCommandData(handle, buff, buff.length, READ_TIMEOUT);
		if (res != 1) {
			return -1;
		}
		
		return bytesToInt(buff[0]&0xFF, 0, 0, 0);
	}

	/**
	 * Decodes the same way as getMaterial, using the DBS request code.
	 */
	public static String getDbsMaterial(Handle handle, int lang, int index) {
		int res;
		byte[] buff = new byte[256];
		
		res = executeCommand(handle, VENDOR_DBS_GET_MATERIAL, lang, index, IOCTL_TIMEOUT);
		if (res < ERROR_NO) {
			return null;
		}
		
		res = readCommandData(handle, buff, buff.length, READ_TIMEOUT);
		if (res < ERROR_NO) {
			return null;
		}
		
		if (buff[0] == (byte)(0xFF)) {
			return "";
		}
		
		String charsetName = "Cp1250";
		switch (lang) {
			case 0:
				charsetName = "Cp1251";
				break;
		}
		
		String s = "";
		try {
			s = new String(buff, 0, res, charsetName).trim();
		} catch (UnsupportedEncodingException e) {
		}
		
		return s;
	}
	
	/**
	 * Starts a device function. VENDOR_SET_COMMAND_DATA opens the argument upload,
	 * writeCommandData sends the argument bytes, and VENDOR_DFC_CALL starts function param.
	 * Callers then poll dfcIsDone and fetch results with dfcReturn. Returns false at the first
	 * step that fails.
	 */
	public static boolean dfcCall(Handle handle, int param, byte[] data, int dataSize) {
		int res;
		byte[] buff = data;
		
		// At least one byte is always written, so when dataSize is below 1 a single zero byte
		// replaces data.
		if (dataSize < 1) {
			buff = new byte[1];
		}
		
		res = executeCommand(handle, VENDOR_SET_COMMAND_DATA, 0, 0, IOCTL_TIMEOUT);
		// Unlike most methods here, any result other than ERROR_NO counts as failure, not only a
		// negative one.
		if (res != ERROR_NO) {
			return false;
		}
		
		if (dataSize > 0) {
			res = writeCommandData(handle, buff, dataSize, WRITE_TIMEOUT);
			if (res < ERROR_NO) {
				return false;
			}
		} else {
			res = writeCommandData(handle, buff, 1, WRITE_TIMEOUT);
			if (res < ERROR_NO) {
				return false;
			}
		}
		
		res = executeCommand(handle, VENDOR_DFC_CALL, param, 0, IOCTL_TIMEOUT);
		if (res != ERROR_NO) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads a four-byte status and treats a zero first byte as finished; the other three bytes are
	 * ignored. null means the status could not be read.
	 */
	public static Boolean dfcIsDone(Handle handle) {
		byte[] buff = new byte[4];
		int res;
		
		if (Usb.getUsbVer() == 10) {
			res = executeCommand(handle, VENDOR_DFC_IS_DONE, 0, 0, IOCTL_TIMEOUT);
			if (res != ERROR_NO) {
				return null;
			}
			
			res = readCommandData(handle, buff, 4, READ_TIMEOUT);
			if (res != 4) {
				return null;
			}
		} else {
			res = executeCommandGetData(
				handle,
				VENDOR_DFC_IS_DONE,
				0, 0,
				buff, 4,
				IOCTL_TIMEOUT
			);
			
			if (res != 4) {
				return null;
			}
		}
		
		return new Boolean(buff[0] == 0);
	}
	
	/**
	 * Fetches exactly size result bytes; any other count returns null. The buffer is allocated
	 * with size, so size must not be negative.
	 */
	public static byte[] dfcReturn(Handle handle, int size) {
		byte[] buff = new byte[size];
		int res;
		
		if (Usb.getUsbVer() == 10) {
			res = executeCommand(handle, VENDOR_DFC_RETURN, 0, 0, IOCTL_TIMEOUT);
			if (res != ERROR_NO) {
				return null;
			}
			
			res = readCommandData(handle, buff, size, READ_TIMEOUT);
			if (res != size) {
				return null;
			}
		} else {
			res = executeCommandGetData(
				handle,
				VENDOR_DFC_RETURN,
				0, 0,
				buff, size,
				IOCTL_TIMEOUT
			);
			
			if (res != size) {
				return null;
			}
		}
		
		return buff;
	}
	
	/**
	 * lang and index are sent as one byte each, so index 300 arrives as 44. The method then polls
	 * for completion and reads a 19-byte result.
	 */
	public static String getDbsMaterialWithDfc(Handle handle, int lang, int index) {
		byte[] buff = new byte[2];
		buff[0] = (byte)(lang);
		buff[1] = (byte)(index);
		
		if (!dfcCall(handle, DFC_DBS_GET_MATERIAL, buff, buff.length)) {
			return null;
		}
		
		int i, n;
		Boolean done;
		byte[] data;
		
		buff = new byte[256];
		// Polls up to 250 times with a 2 ms sleep before each check and gives up after the check
		// at i == 1. That is at least about 500 ms of sleep plus the time of the status calls. An
		// interrupted sleep is swallowed and polling goes on.
		for (i = 250; ; i--) {
			try {
				Thread.sleep(2);
			} catch (Exception e) {}
			
			done = dfcIsDone(handle);
			if (done == null) {
				return null;
			}
			
			if (done) {
				// first returned byte is skipped, the material text follows it
				data = dfcReturn(handle, 19);
				if (data == null) {
					return null;
				}
				
				// The remaining 18 bytes move down to index 0, so n is 18 and buff[0] holds the
				// first text byte for the 0xFF check.
				for (int j = 1; j < data.length; j++) {
					buff[j - 1] = data[j];
				}
				
				n = data.length - 1;
				
				break;
			}
			
			if (i == 1) {
				return null;
			}
		}
		
		if (n < 0) {
			return null;
		}
		
		if (buff[0] == (byte)(0xFF)) {
			return "";
		}
		
		String charsetName = "Cp1250";
		switch (lang) {
			case 0:
				charsetName = "Cp1251";
				break;
		}
		
		String s = "";
		try {
			s = new String(buff, 0, n, charsetName).trim();
		} catch (UnsupportedEncodingException e) {
		}
		
		return s;
	}
	
	/**
	 * Builds a packet of lang, index and text, runs the set function, then polls for completion as
	 * getDbsMaterialWithDfc does. s must be non-null, and materialLength + 2 must fit in the
	 * 256-byte buffer.
	 */
	public static boolean setDbsMaterialWithDfc(Handle handle, String s, int materialLength, int lang, int index) {
		byte[] buff = new byte[256];
		
		// A string that is empty after trimming is sent as 0xFF in the first byte with zeros after
		// it, matching the 0xFF check in the getters.
		s = s.trim();
		if (s.length() == 0) {
			buff[0] = (byte)(0xFF);
		} else {
			String charsetName = "Cp1250";
			switch (lang) {
				case 0:
					charsetName = "Cp1251";
					break;
			}
			
			byte[] data = null;
			try {
				data = s.getBytes(charsetName);
			} catch (UnsupportedEncodingException e) {}
			
			// Text whose encoding is longer than materialLength is cut to materialLength bytes.
			int n = data == null ? 0 : data.length;
			if (n > materialLength) {
				n = materialLength;
			}
			
			buff[0] = (byte)(lang);
			buff[1] = (byte)(index);
			
			for (int i = 0; i < n; i++) {
				buff[i + 2] = data[i];
			}
			
			// Pads with spaces from the end of the encoded text up to materialLength. "AB" with
			// materialLength 5 gives lang, index, 'A', 'B' and three spaces, seven bytes in all.
			for (int i = data.length; i < materialLength; i++) {
				buff[i + 2] = (byte)('\u0020');
			}
		}
		
		// The sent length is always materialLength + 2, including for the empty-string marker.
		if (!dfcCall(handle, DFC_DBS_SET_MATERIAL, buff, materialLength + 2)) {
			return false;
		}
		
		int i;
		for (i = 250; ; i--) {
			try {
				Thread.sleep(2);
			} catch (Exception e) {}
			
			Boolean done = dfcIsDone(handle);
			if (done == null) {
				return false;
			}
			
			if (done) {
				break;
			}
			
			if (i == 1) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Sends index as one byte and polls as getDbsMaterialWithDfc does. It then reads 25 bytes and
	 * drops the first, leaving 24 factor bytes at the start of the returned 256-byte buffer.
	 */
	public static byte[] getDbsFactorsWithDfc(Handle handle, int index) {
		byte[] buff = new byte[1];
		buff[0] = (byte)(index);
		
		if (!dfcCall(handle, DFC_DBS_GET_FACTORS, buff, buff.length)) {
			return null;
		}
		
		int i, n;
		Boolean done;
		byte[] data;
		
		buff = new byte[256];
		for (i = 250; ; i--) {
			try {
				Thread.sleep(2);
			} catch (Exception e) {}
			
			done = dfcIsDone(handle);
			if (done == null) {
				return null;
			}
			
			if (done) {
				data = dfcReturn(handle, 1 + 6 * 4);
				if (data == null) {
					return null;
				}
				
				for (int j = 1; j < data.length; j++) {
					buff[j - 1] = data[j];
				}
				
				n = data.length - 1;
				
				break;
			}
			
			if (i == 1) {
				return null;
			}
		}
		
		if (n != 6 * 4) {
			return null;
		}
		
		return buff;
	}
	
	/**
	 * f must hold at least 24 bytes; the packet is index followed by those 24 bytes, 25 in all.
	 * Success means the device reported completion within 250 polls.
	 */
	public static boolean setDbsFactorsWithDfc(Handle handle, byte[] f, int index) {
		byte[] buff = new byte[256];
		
		int n = 6 * 4;
		buff[0] = (byte)(index);
		for (int i = 0; i < n; i++) {
			buff[i + 1] = f[i];
		}
		
		if (!dfcCall(handle, DFC_DBS_SET_FACTORS, buff, n + 1)) {
			return false;
		}
		
		int i;
		for (i = 250; ; i--) {
			try {
				Thread.sleep(2);
			} catch (Exception e) {}
			
			Boolean done = dfcIsDone(handle);
			if (done == null) {
				return false;
			}
			
			if (done) {
				break;
			}
			
			if (i == 1) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns false when getUsbVer reports 0 and true at once when it reports 10. Otherwise it
	 * sends up to 256 VENDOR_RESTORE requests, passing the count of characters matched so far as
	 * wIndex. It succeeds once the one-byte replies spell the whole recovery string in a row.
	 */
	public static boolean recover(Handle handle) {
		int n = getUsbVer();
		if (n == 0) {
			return false;
		}
		
		if (n == 10) {
			return true;
		}
		
		String recoverStr = "DORTEREN";
		int k = 0;
		byte[] buff = new byte[1];
		
		for (int i = 0; i < 256; i++) {
			n = executeCommandGetData(handle, VENDOR_RESTORE, 0, k, buff, 1, IOCTL_TIMEOUT);
			if (n != 1) {
				return false;
			}
			
			// A match advances k. A mismatch resets k to 0 without testing that byte against the
			// first character. Any reply that is not exactly one byte ends the attempt with false.
			if (recoverStr.charAt(k) == (char)buff[0]) {
				k += 1;
			} else {
				k = 0;
			}
			
			if (k == recoverStr.length()) {
				return true;
			}
		}
		
		return false;
	}
}
