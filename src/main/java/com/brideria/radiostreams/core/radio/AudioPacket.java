package com.brideria.radiostreams.core.radio;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One chunk of decoded PCM queued for the AudioTrack. Every packet built adds its length to a
 * process-wide byte count, which Radio.bufferingNeeded compares with the bytes already written to
 * the track.
 */
public class AudioPacket {

    /**
     * Bytes queued since the last reset. Packets are built on the decoder thread while the
     * playback thread reads and resets the count, so it is atomic.
     */
    private static final AtomicLong totalBytes = new AtomicLong(0);

    private final byte[] samples;
    private final int length;

    /**
     * Copies the first len bytes of data, because the decoder reuses its buffer. A len outside 0
     * to data.length is clamped to that range.
     */
    public AudioPacket(byte[] data, int len) {
        if (data == null || len <= 0) {
            len = 0;
        } else if (len > data.length) {
            len = data.length;
        }
        samples = new byte[len];
        if (len > 0) {
            System.arraycopy(data, 0, samples, 0, len);
        }
        length = len;
        totalBytes.addAndGet(len);
    }

    public byte[] getSamples() {
        return samples;
    }

    public int getLength() {
        return length;
    }

    public static long getTotalBytes() {
        return totalBytes.get();
    }

    public static void resetTotalBytes() {
        totalBytes.set(0);
    }
}
