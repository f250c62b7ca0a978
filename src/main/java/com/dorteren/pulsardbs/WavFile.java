/*
 * Holds 16-bit mono samples and a sample rate, and writes them as a PCM WAV file: a 44-byte RIFF
 * header followed by the samples.
 */
package com.dorteren.pulsardbs;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

public class WavFile {
	private short[] data = null;
	private int frequency = 0;
	
	public short[] getData() {
		return data;
	}
	
	public void setData(short[] data) {
		this.data = data;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}
	
	/**
	 * Returns false on any exception, and try-with-resources closes the stream. A null data array
	 * still gives a header with an empty data chunk. For example, 1000 samples at 8000 Hz give a
	 * RIFF size of 2036, a data size of 2000 and a byte rate of 16000.
	 */
	public boolean save(String fileName) {
		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(fileName))) {
			
			dos.writeBytes("RIFF");
			dos.write(intToBytes(36 + (data == null ? 0 : 2 * data.length)));
			dos.writeBytes("WAVE");
			dos.writeBytes("fmt ");
			dos.write(intToBytes(16));
			dos.write(shortToBytes(1));
			dos.write(shortToBytes(1));
			dos.write(intToBytes(frequency));
			dos.write(intToBytes(2 * frequency));
			dos.write(shortToBytes(2));
			dos.write(shortToBytes(16));
			dos.writeBytes("data");
			dos.write(intToBytes(data == null ? 0 : 2 * data.length));
			
			if (data != null) {
				byte[] buff = new byte[2 * data.length];
				for (int i = 0; i < data.length; i++) {
					buff[i * 2] = (byte)(data[i]);
					buff[i * 2 + 1] = (byte)(data[i] >> 8);
				}
				
				dos.write(buff);
			}
			
			dos.flush();
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * DataOutputStream writes big-endian but WAV fields are little-endian, so the bytes are laid
	 * out here by hand, lowest first.
	 */
	protected byte[] intToBytes(int value) {
		byte[] buff = {
			(byte)(value),
			(byte)(value >> 8),
			(byte)(value >> 16),
			(byte)(value >> 24)
		};
		
		return buff;
	}
	
	protected byte[] shortToBytes(int value) {
		byte[] buff = {
			(byte)(value),
			(byte)(value >> 8)
		};
		
		return buff;
	}
}
