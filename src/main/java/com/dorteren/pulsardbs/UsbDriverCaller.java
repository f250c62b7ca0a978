/*
 * Declares the native driver interface that Usb builds on: opening and closing a device Handle,
 * raw and command reads and writes, and vendor commands with millisecond timeouts. It also holds
 * two little-endian byte decoders.
 */
package com.dorteren.pulsardbs;

public class UsbDriverCaller {
	public static final int READ_TIMEOUT = 500; // ms
	public static final int WRITE_TIMEOUT = 500; // ms
	public static final int IOCTL_TIMEOUT = 1000; // ms
	
	/**
	 * Holds four driver handles, each starting at the invalid value fetched from native code when
	 * the class initializes, so the native library must be loaded first. isValid checks only
	 * readCommandHandle.
	 */
	public static class Handle {
		private static final int INVALID_HANDLE = getInvalidHandleValue();
		private int readCommandHandle = INVALID_HANDLE;
		private int writeCommandHandle = INVALID_HANDLE;
		private int readHandle = INVALID_HANDLE;
		private int writeHandle = INVALID_HANDLE;
		
		public boolean isValid() {
			return readCommandHandle != INVALID_HANDLE;
		}
	}
	
	static public native int getDebugValue();
	static public native String getDebugString();
	static public native int getInvalidHandleValue();
	
	static public native int getError();
	static public native Handle open(int[] vendorProductIds);
	static public native void close(Handle handle);
	static public native int read(Handle handle, byte[] buff, int length, int timeOut);
	static public native int write(Handle handle, byte[] buff, int length, int timeOut);
	static public native int executeCommand(Handle handle, int cmd, int wValue, int wIndex, int timeOut);
	static public native int executeCommandGetData(Handle handle, int cmd, int wValue, int wIndex, byte[] buff, int length, int timeOut);
	static public native int executeCommandSetData(Handle handle, int cmd, int wValue, int wIndex, byte[] buff, int length, int timeOut);
	static public native int readCommandData(Handle handle, byte[] buff, int length, int timeOut);
	static public native int writeCommandData(Handle handle, byte[] buff, int length, int timeOut);
	static public native int getUsbVer();
	/**
	 * Masks each argument to one byte and places it little-endian: (0x34, 0x12, 0, 0) gives
	 * 0x1234. b3 fills the sign bit, so 0x80 there makes the result negative.
	 */
	protected static int bytesToInt(int b0, int b1, int b2, int b3) {
		return (0xFF & b0) | (0xFF00 & (b1 << 8)) | (0xFF0000 & (b2 << 16)) | (0xFF000000 & (b3 << 24));
	}
	/**
	 * Reinterprets the assembled bits as an IEEE 754 float; it does not convert the integer's
	 * value.
	 */
	protected static float bytesToFloat(int b0, int b1, int b2, int b3) {
		return Float.intBitsToFloat(bytesToInt(b0, b1, b2, b3));
	}
}
