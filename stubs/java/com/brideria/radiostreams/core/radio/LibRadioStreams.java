// Stand-in for the work of the radio engine's native library libradiostreams (an MMS/WMA decoder,
// not to be had here): stubs/native/radiostreams.c hands each of Decoder's native methods on to
// the method of the same name here. It speaks MMS over HTTP only (mmsh://, also http://), and takes
// a stream its server already sends as 16-bit PCM (audio/L16, as the local stand-in server does).
// mmst:// (MMS over TCP) fails to open, so MMSRadio falls back to mmsh as with a server that
// refuses it. The station name (icy-name) goes to handleMetadata, the PCM to handleAudioData.
package com.brideria.radiostreams.core.radio;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LibRadioStreams {

    /** PCM frames handed to the Decoder at a time. */
    private static final int FRAMES_PER_PACKET = 1024;

    private static final Pattern L16 = Pattern.compile("audio/L16;\\s*rate=(\\d+);\\s*channels=(\\d+)");

    /** An open stream: its connection and format. */
    private static final class Stream {
        HttpURLConnection connection;
        int sampleRate;
        int channels;
        volatile boolean stopped;
    }

    /** Each Decoder's open stream. */
    private static final Map<Decoder, Stream> streams = Collections.synchronizedMap(new HashMap<Decoder, Stream>());

    private LibRadioStreams() {
    }

    /** Opens the stream; 0, or -1 when it cannot be opened. */
    static int avConnectStream(Decoder decoder, String url) {
        if (!url.startsWith("mmsh://") && !url.startsWith("http://")) {
            return -1;
        }
        try {
            Stream stream = new Stream();
            stream.connection = (HttpURLConnection) new URL("http" + url.substring(url.indexOf(':'))).openConnection();
            stream.connection.setConnectTimeout(10000);
            stream.connection.setReadTimeout(10000);
            Matcher format = L16.matcher(String.valueOf(stream.connection.getContentType()));
            if (stream.connection.getResponseCode() != 200 || !format.lookingAt()) {
                stream.connection.disconnect();
                return -1;
            }
            stream.sampleRate = Integer.parseInt(format.group(1));
            stream.channels = Integer.parseInt(format.group(2));
            streams.put(decoder, stream);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    static void avGetStreamInfo(Decoder decoder, Radio.StreamInfo info) {
        Stream stream = streams.get(decoder);
        info.sampleRate = stream.sampleRate;
        info.channelsPerFrame = stream.channels;
        info.bitsPerChannel = 16;
        info.bytesPerFrame = 2 * stream.channels;
        info.framesPerPacket = FRAMES_PER_PACKET;
        info.bytesPerPacket = FRAMES_PER_PACKET * info.bytesPerFrame;
    }

    /**
     * Decodes until avStopDecoding: the station name first, then the PCM, turned from L16's
     * big-endian samples into the little-endian ones an AudioTrack takes. A stream that breaks off
     * on its own is a decode error.
     */
    static int avStartDecoding(Decoder decoder, int streamID) {
        Stream stream = streams.get(decoder);
        if (stream == null) {
            return -1;
        }
        IcyMetadata metadata = new IcyMetadata();
        String name = stream.connection.getHeaderField("icy-name");
        // header bytes arrive as ISO-8859-1 characters; the server sends the name in UTF-8
        metadata.radioTitle = name == null ? null : new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        decoder.handleMetadata(metadata);
        byte[] packet = new byte[FRAMES_PER_PACKET * 2 * stream.channels];
        try (InputStream in = stream.connection.getInputStream()) {
            int length;
            while ((length = in.readNBytes(packet, 0, packet.length) & ~1) > 0) {
                for (int i = 0; i < length; i += 2) {
                    byte high = packet[i];
                    packet[i] = packet[i + 1];
                    packet[i + 1] = high;
                }
                decoder.handleAudioData(packet, length);
            }
        } catch (IOException e) {
            // broken off, or closed by avStopDecoding
        }
        if (!stream.stopped) {
            decoder.handleDecodeError();
        }
        return 0;
    }

    static int avStopDecoding(Decoder decoder) {
        Stream stream = streams.remove(decoder);
        if (stream != null) {
            stream.stopped = true;
            stream.connection.disconnect();
        }
        return 0;
    }
}
