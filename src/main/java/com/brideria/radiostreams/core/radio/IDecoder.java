package com.brideria.radiostreams.core.radio;

/**
 * The decoder a Radio drives: it opens a stream, decodes it on its own thread, and hands PCM
 * audio, ICY metadata and decode errors back to the Radio.
 */
public interface IDecoder {

    /**
     * One-time set-up of the decoding library.
     */
    public void initialize();

    /**
     * Opens the stream at url and returns its stream id, or a negative value if it cannot be
     * opened.
     */
    public int connectStream(String url);

    /**
     * Starts decoding the stream with the id connectStream returned.
     */
    public void startDecoding(int streamID);

    public void stopDecoding();

    /**
     * Called with len bytes of 16-bit PCM; data may be reused after the call returns.
     */
    public void handleAudioData(byte[] data, int len);

    public void handleMetadata(IcyMetadata metaData);

    public void handleDecodeError();
}
