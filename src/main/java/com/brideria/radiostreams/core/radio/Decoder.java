/*
 * Bridges Java to the native radiostreams decoder. The library loads with the class, and the
 * native side is initialized once per process. Decoding of a connected stream ID runs on its own
 * thread until avStartDecoding returns. Audio data, metadata and decode errors passed to the
 * handle methods are forwarded to the owning Radio, which must therefore be non-null.
 */
package com.brideria.radiostreams.core.radio;

import android.util.Log;

public class Decoder implements Runnable, IDecoder {

    private static final String TAG = "Decoder";
    private static final boolean D = false;

    /**
     * Static so that avInitialize runs once, for the first Decoder created, rather than once per
     * instance.
     */
    private static boolean libInitialized = false;

    static {
        System.loadLibrary("radiostreams");
    }

    /* Audio stream ID returned by the native decoder */
    private int audioStreamID;
    /**
     * Set before the decoding thread starts and cleared when avStartDecoding returns; while it is
     * true, startDecoding returns at once, so a second call cannot start another decoding thread.
     */
    private boolean decoding = false;
    private Radio radio = null;
    private Thread thread = null;

    public Decoder(Radio radio) { //Constructor

        if (D) Log.i(TAG, "Decoder");
        if (!libInitialized) {
            libInitialized = true;
            initialize();
        }

        this.radio = radio;
    }

    private class RunDecoder implements Runnable {
        @Override
        public void run() {
            avStartDecoding(audioStreamID);
            decoding = false;
        }
    }

    public void initialize() {
        if (D) Log.i(TAG, "initialize");
        avInitialize();
    }

    public int connectStream(String url) {
        if (D) Log.i(TAG, "connectStream");
        return avConnectStream(url);
    }

    public void startDecoding(int streamID) {
        if (D) Log.i(TAG, "startDecoding");
        if (decoding) {
            return;
        }
        audioStreamID = streamID;
        decoding = true;
        thread = new Thread(new RunDecoder());
        thread.start();
    }

    /**
     * avStopDecoding is called before any waiting. The thread is then joined, except while the
     * radio reports buffering, when it is only interrupted and the method returns without waiting.
     * An InterruptedException ends the wait silently.
     */
    public void stopDecoding() {
        if (D) Log.i(TAG, "stopDecoding");

        avStopDecoding();

        try {
            if (thread != null && thread.isAlive()) {
                // While buffering, interrupt the decoding thread instead of waiting for it
                if (radio != null) {
                    if (radio.playerState.buffering) {
                        thread.interrupt();
                        return;
                    } else {
                        thread.join();
                    }
                } else {
                    thread.join();
                }
            }
        } catch (InterruptedException e) {
        }
    }

    public void handleAudioData(byte[] data, int length) {
        radio.handleAudioData(data, length);
    }

    public void handleMetadata(IcyMetadata metaData) {
        radio.handleMetadata(metaData);
    }

    public void handleDecodeError() {
        radio.handleDecodeError();
    }

    public void run() {
        if (D) Log.i(TAG, "run");
        avStartDecoding(audioStreamID);
        decoding = false;
    }

    public native void avInitialize();

    public native int avConnectStream(String url);

    public native int avStartDecoding(int streamID);

    public native int avStopDecoding();

    public native void avGetStreamInfo(Radio.StreamInfo info);


}
