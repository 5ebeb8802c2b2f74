package com.lanviza.audio;

import java.io.ByteArrayOutputStream;

/**
 * Recorded audio waiting for upload: the bytes read, with the format they were recorded in.
 */
public class AudioChunk {

	private final int sampleRate;
	private final int bitsPerSample;
	private final int channels;
	private final int source;
	/**
	 * Not final, so a chunk reused after reset can be given a new start time.
	 */
	private float timestamp;
	/**
	 * Grows with each append until reset. getSamples returns a copy.
	 */
	private final ByteArrayOutputStream samples = new ByteArrayOutputStream();

	public AudioChunk(int sampleRate, int bitsPerSample, int channels, int source, float timestamp) {
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.channels = channels;
		this.source = source;
		this.timestamp = timestamp;
	}

	public void append(byte[] data, int offset, int length) {
		// Offset and length follow ByteArrayOutputStream.write; out-of-range values throw.
		samples.write(data, offset, length);
	}

	/**
	 * 16-bit samples are kept as little-endian bytes.
	 */
	public void append(short[] data, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			// Low byte first: 0x1234 is written as 0x34 then 0x12. Each short adds 2 bytes, so
			// getSize is twice the sample count.
			samples.write(data[i] & 0xff);
			samples.write((data[i] >> 8) & 0xff);
		}
	}

	public int getSize() {
		return samples.size();
	}

	public byte[] getSamples() {
		return samples.toByteArray();
	}

	/**
	 * Drops only the bytes. The format and the timestamp stay.
	 */
	public void reset() {
		samples.reset();
	}

	public float getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(float timestamp) {
		this.timestamp = timestamp;
	}

	public int getChannels() {
		return channels;
	}

	public int getSource() {
		return source;
	}

	public int getBitsPerSample() {
		return bitsPerSample;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	/**
	 * The samples are kept as recorded, not resampled, so this is the rate asked of the recorder.
	 */
	public int getRecordedSampleRate() {
		return sampleRate;
	}
}
