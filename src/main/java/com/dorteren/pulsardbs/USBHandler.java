package com.dorteren.pulsardbs;

import ch.ntb.usb.Device;
import ch.ntb.usb.USB;
import ch.ntb.usb.USBException;

/**
 * The device over libusb-java: one bulk OUT endpoint for commands and one bulk IN endpoint for
 * replies. The ids and endpoints are the program's own choice; the sources name none.
 */
public class USBHandler {
	private static final int VENDOR_ID = 0x1209;
	private static final int PRODUCT_ID = 0x0001;
	private static final int CONFIGURATION = 1;
	private static final int INTERFACE = 0;
	private static final int ALT_INTERFACE = -1; // none is selected
	private static final int OUT_ENDPOINT = 0x01;
	private static final int IN_ENDPOINT = 0x81;

	private static USBHandler m_instance = null;

	private Device m_device = null;

	private USBHandler() {
	}

	/**
	 * The one shared instance, so every reader sees the same connection.
	 */
	public static synchronized USBHandler getInstance() {
		if (m_instance == null) {
			m_instance = new USBHandler();
		}
		return m_instance;
	}

	/**
	 * Finds the device by its ids and claims its interface. A missing device, or a libusb-java
	 * whose native library cannot be loaded, throws USBException.
	 */
	public void open() throws USBException {
		try {
			m_device = USB.getDevice((short)VENDOR_ID, (short)PRODUCT_ID);
			m_device.open(CONFIGURATION, INTERFACE, ALT_INTERFACE);
		} catch (LinkageError ex) {
			throw new USBException("libusb-java: " + ex);
		}
	}

	public void close() throws USBException {
		if (m_device != null) {
			m_device.close();
		}
	}

	public boolean isOpened() {
		return m_device != null && m_device.isOpen();
	}

	/**
	 * Sends the first length bytes of data; returns the number sent, or -1 on failure.
	 */
	public int write(byte[] data, int length, int timeout) {
		try {
			return m_device.writeBulk(OUT_ENDPOINT, data, length, timeout, false);
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Reads up to length bytes into data; returns the number read, or -1 on failure or timeout.
	 */
	public int read(byte[] data, int length, int timeout) {
		try {
			return m_device.readBulk(IN_ENDPOINT, data, length, timeout, false);
		} catch (Exception ex) {
			return -1;
		}
	}
}
