/*
 * Loads the native speex library and opens it at compression 4 through init, which must run before
 * the native frame, encode, decode and close calls.
 */
package com.melravel.encode;

class Speex {
	private static final int DEFAULT_COMPRESSION = 4;

	private void load() {
		try {
			System.loadLibrary("speex");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void init() {
		load();
		open(DEFAULT_COMPRESSION);
	}

	public native int getFrameSize();

	public native int open(int compression);

	public native int decode(byte encoded[], short lin[], int size);

	public native int encode(short lin[], int offset, byte encoded[], int size);

	public native void close();
}
