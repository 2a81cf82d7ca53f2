package com.brideria.radiostreams.core.radio;

/**
 * "Now playing" metadata of a stream, built and filled by the native decoder: title is the stream
 * title, radioTitle the station name (icy-name).
 */
public class IcyMetadata {

    public String title;
    public String radioTitle;
}
