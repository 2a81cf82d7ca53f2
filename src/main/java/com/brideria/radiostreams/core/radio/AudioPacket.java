package com.brideria.radiostreams.core.radio;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One chunk of decoded PCM queued for the AudioTrack. Every packet built adds its length to a
 * process-wide byte count, which Radio.bufferingNeeded compares with the bytes already written to
 * the track.
 */
public class AudioPacket {

    /**
     * Bytes queued since the last reset: added on the decoder thread, read and reset on the
     * playback thread.
     */
    private static final AtomicLong totalBytes = new AtomicLong(0);

    private final byte[] samples;
    private final int length;

    /**
     * Copies the first len bytes of data, because the decoder reuses its buffer.
     */
    public AudioPacket(byte[] data, int len) {
        samples = Arrays.copyOf(data, len);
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
