/*
 * Holds one captured frame as it was queued: the raw bytes with their width, height, row stride
 * and pixel stride, plus a timestamp and index. Fields are set once in the constructor and only
 * read afterwards.
 */
package com.evrovex.screensync.cast;

public class ImageReaderBuffer {
	
	private long timeStamp;
	private long index;
	private byte[] bufData;
	private int width;
	private int height;
	private int rawStride;
	private int pixelStride;

	
	public ImageReaderBuffer(long timeStamp, long index, byte[] buffer,  int width, int height, int rawStride, int pixelStride) {
		super();
		this.timeStamp = timeStamp;
		this.index = index;
		this.bufData = buffer;
		this.width = width;
		this.height = height;
		this.rawStride = rawStride;
		this.pixelStride = pixelStride;
	}

	public long getTimeStamp() {
		return timeStamp;
	}
	
	public long getIndex() {
		return index;
	}
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getRawStride() {
		return rawStride;
	}

	public int getPixelStride() {
		return pixelStride;
	}

	/**
	 * Returns the stored array itself, so changes made by a caller are seen by every holder.
	 */
	public byte[] getBufData() {
		return this.bufData;
	}

}
