/*
 * Encodes a 440 Hz sine sampled at 8000 Hz one 160-sample frame at a time, decodes each frame
 * back, and compares the signal energy of input and output.
 */
package com.melravel.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpeexTest {

	/**
	 * Mean square of samples[from..to); if to equals from, the division gives NaN.
	 */
	private static double energy(short[] samples, int from, int to) {
		double sum = 0;
		for (int i = from; i < to; i++) {
			sum += (double) samples[i] * samples[i];
		}
		return sum / (to - from);
	}

	@Test
	public void sineToneRoundTripsThroughTheCodec() {
		Speex speex = new Speex();
		speex.init();
		int frame = speex.getFrameSize();
		assertEquals(160, frame);
		short[] tone = new short[frame * 10];
		for (int i = 0; i < tone.length; i++) {
			tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
		}
		short[] decoded = new short[tone.length];
		int samples = 0;
		for (int offset = 0; offset < tone.length; offset += frame) {
			byte[] encoded = new byte[frame];
			int bytes = speex.encode(tone, offset, encoded, frame);
			// 160 samples are 320 bytes of 16-bit audio, and frame * 2 / 4 is 80, so each encoded
			// frame must be under 80 bytes.
			assertTrue(bytes > 0 && bytes < frame * 2 / 4);
			short[] out = new short[frame];
			assertEquals(frame, speex.decode(encoded, out, bytes));
			System.arraycopy(out, 0, decoded, samples, frame);
			samples += frame;
		}
		speex.close();
		// Compares samples 800 to 1599 only, skipping the first five frames. Energy ignores phase,
		// so a delayed tone still passes if the ratio lies between 0.3 and 3.
		double ratio = energy(decoded, frame * 5, tone.length) / energy(tone, frame * 5, tone.length);
		assertTrue("energy ratio " + ratio, ratio > 0.3 && ratio < 3);
	}
}
