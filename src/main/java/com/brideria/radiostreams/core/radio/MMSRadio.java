/*
 * Plays an mms or mmsh station through the native decoder, with control arriving as messages on a
 * Handler that is also published as EventHandler.radioHandler. MSG_PLAY starts a new thread that
 * runs play; play connects on its first call, and on success connect calls play again, which sizes
 * the buffer and starts decoding. An mms URI is rewritten to mmst, and if that fails to connect
 * the same address is retried as mmsh. Pause messages stop playback and, for the blocking
 * variants, wait for the play thread to finish; errors are reported through setState.
 */
package com.brideria.radiostreams.core.radio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.MyApplication;

public class MMSRadio extends Radio {

    private static final String TAG = "MMSRadio";
    private static final boolean D = false;
    /**
     * A Handler built without a Looper argument binds to the looper of the thread constructing
     * this MMSRadio, so handleMessage runs there. Assigning the static field makes this instance's
     * handler the target for EventHandler messages, replacing any earlier one.
     */
    private final Handler handler = EventHandler.radioHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b;

            switch (msg.what) {
                case EventHandler.MSG_VOLUMN:
                    b = msg.getData();
                    if (b != null) {
                        setVolume(b.getFloat("volumn"));
                    }
                    break;

                case EventHandler.MSG_PLAY:
                    playThread();
                    break;

                case EventHandler.MSG_PAUSE:
                    // This handler runs on the UI thread, and pauseThread waits for the play
                    // thread, which interrupt cannot free from a native connect, so it runs on
                    // its own thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            pauseThread();
                        }
                    }).start();
                    break;

                case EventHandler.MSG_PAUSE_ASYN:
                    pauseAsynThread();
                    break;

                // Repeats the bookkeeping of pauseAsyn without calling super.pauseAsyn. A decode
                // error is reported as such, a connection error leaves the state unchanged, and
                // with neither flag set the stop is reported as a network error.
                case EventHandler.MSG_PAUSE_CALLBACK:
                    playerState.playing = false;
                    connected = false;
                    if (playerState.started) {
                        playerState.started = false;
                        playerState.totalBytes = 0;
                    }

                    stopBufferTimer();
                    stopReconnectTimer();

                    if (decodeError) {
                        radioError = RadioError.RADIO_ERROR_DECODING;
                        setState(RadioState.RADIO_STATE_ERROR);
                    } else if (connectionError) {
                    } else {
                        radioError = RadioError.RADIO_ERROR_NETWORK_ERROR;
                        setState(RadioState.RADIO_STATE_ERROR);
                    }
                    break;
            }
        }
    };

    private Thread threadMMS = null;

    public MMSRadio(URI uri) throws ProtocolException {
        if (!uri.getScheme().equalsIgnoreCase("mms")
                && !uri.getScheme().equalsIgnoreCase("mmsh")) {
            throw new ProtocolException("Not a valid mms or mmsh URI");
        }

        if (!uri.getScheme().equalsIgnoreCase("mmsh")) {
            URI _uri = null;

            try {
                _uri = new URI(uri.toString().replaceFirst("mms://",
                        "mmst://"));
            } catch (URISyntaxException e) {
                _uri = null;
                e.printStackTrace();
            }
            uri = _uri;
        }
        initWithURI(uri);
    }

    /**
     * Runs play on the thread created by playThread, after setting that thread's priority.
     */
    private Runnable callPlay = new Runnable() {

        @Override
        public void run() {
            if (D)
                Log.i(TAG, "<PlayRunnable.run>");
            android.os.Process
                    .setThreadPriority(8);
            play();

            if (D)
                Log.i(TAG, "<PlayRunnable.run>");
        }

    };

    /**
     * Checks only the currently active network; with no active network, or one that is not
     * connected or not available, it returns false.
     */
    private boolean _checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication
                .getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected() && ni.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The network is checked before each native connect attempt. A negative stream ID on an mmst
     * URI triggers one retry with the scheme replaced by mmsh; any other failure, including a
     * failed retry, sets the stream-open error. The retry uses a local URI, so uri itself keeps
     * the mmst form.
     */
    private void connect() {

        if (!_checkNetwork()) {
            radioError = RadioError.RADIO_ERROR_FILE_STREAM_OPEN;
            setState(RadioState.RADIO_STATE_ERROR);
            return;
        }

        audioStreamID = decoder.connectStream(uri.toString());

        if (audioStreamID < 0) {
            if (uri.getScheme().equalsIgnoreCase("mmst")) {
                URI _uri = null;

                try {
                    _uri = new URI(uri.toString().replaceFirst("mmst://",
                            "mmsh://"));
                } catch (URISyntaxException e) {
                    _uri = null;
                    e.printStackTrace();
                }

                if (!_checkNetwork()) {
                    radioError = RadioError.RADIO_ERROR_FILE_STREAM_OPEN;
                    setState(RadioState.RADIO_STATE_ERROR);
                    return;
                }

                audioStreamID = decoder.connectStream(_uri.toString());
                if (audioStreamID < 0) {
                    radioError = RadioError.RADIO_ERROR_FILE_STREAM_OPEN;
                    setState(RadioState.RADIO_STATE_ERROR);
                    return;
                }
            } else {
                Log.i("RadioStreams", "Failed to open stream");
                radioError = RadioError.RADIO_ERROR_FILE_STREAM_OPEN;
                setState(RadioState.RADIO_STATE_ERROR);
                return;
            }
        }

        // Reached only after a successful connect; play then takes its connected branch.
        connected = true;
        play();
    }

    public void pauseAsynThread() {
        pauseAsyn();
        try {
            // Nothing to wait for if playThread has not run yet. The
            // join blocks the calling thread until play returns.
            if (threadMMS != null) {
                threadMMS.interrupt();
                threadMMS.join();
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Pauses first, then interrupts and waits for the last thread started by playThread; an
     * InterruptedException while joining ends the wait silently. MSG_PAUSE calls this from a
     * thread of its own, so the join blocks only that thread.
     */
    public void pauseThread() {
        pause();
        try {
            if (threadMMS != null) {
                threadMMS.interrupt();
                threadMMS.join();
            }
        } catch (InterruptedException e) {
        }
    }

    public void playThread() {
        if (D)
            Log.i(TAG, "<playThread>");

        // Each call replaces threadMMS, so the pause methods interrupt and join only the most
        // recently started play thread.
        threadMMS = new Thread(callPlay);
        threadMMS.start();
    }

    @Override
    public void play() {
        if (D)
            Log.i(TAG, "<play>");

        decodeError = false;
        connectionError = false;
        bufferFailures = 0;
        waitingForReconnection = false;

        if (!connected) {
            setState(RadioState.RADIO_STATE_CONNECTING);
            connect();
        } else {
            // shutdown sets shutdown_, so a connected play after shutdown returns before changing
            // state.
            if (shutdown_) {
                Log.i("RadioStreams", "Shutting down");
                return;
            }
            setState(RadioState.RADIO_STATE_BUFFERING);
            playerState.paused = false;
            playerState.playing = true;
            // Stream info is read before sizing: packets per second, halved, times bytes per
            // packet. With 48000 Hz and 1024 frames per packet, 48000/1024 is 46, halved to 23
            // packets; at 300 bytes each the buffer is 6900 bytes.
            decoder.avGetStreamInfo(playerState.streamInfo);

            // calculate the number of audio packets needed to buffer in the
            // specified amount of time
            int buffercnt = (playerState.streamInfo.sampleRate / playerState.streamInfo.framesPerPacket) / 2;
            if (D)
                Log.i(TAG, "<play> Radio-buffercnt = " + buffercnt);

            // calculate the required buffer size based on the average packet
            // size for the stream.
            playerState.bufferSize = buffercnt
                    * playerState.streamInfo.bytesPerPacket;
            if (D)
                Log.i(TAG, "<play> AudioStreamBasicDescription = "
                        + playerState.streamInfo.bytesPerPacket);
            setupQueue();
            super.play();
            startDecoding();
        }

    }

    @Override
    public void pauseAsyn() {

        if (D)
            Log.i(TAG, "<pauseAsyn>");

        // Acts only when not already paused. It clears connected so the next play reconnects, then
        // reports the outcome: a decoding error, no change after a connection error, or a network
        // error when neither flag is set.
        if (!playerState.paused) {
            super.pauseAsyn();
            playerState.playing = false;
            connected = false;
            if (playerState.started) {
                playerState.started = false;
                playerState.totalBytes = 0;
            }
            stopBufferTimer();
            stopReconnectTimer();
            if (decodeError) {
                radioError = RadioError.RADIO_ERROR_DECODING;
                setState(RadioState.RADIO_STATE_ERROR);
            } else if (connectionError) {
            } else {
                radioError = RadioError.RADIO_ERROR_NETWORK_ERROR;
                setState(RadioState.RADIO_STATE_ERROR);
            }
        }
    }

    @Override
    public void pause() {
        if (D)
            Log.i(TAG, "<pause>");

        // A pause while already paused turns into a full stop with RADIO_STATE_STOPPED.
        if (playerState.paused) {
            setState(RadioState.RADIO_STATE_STOPPED);
        } else {
            super.pause();
        }
    }

    public void shutdown() {
        // Set before pausing, so a play still running on another thread returns early if it
        // reaches its connected branch.
        shutdown_ = true;
        if (!playerState.paused) {
            pause();
        }
    }

    private void stopBufferTimer() {
    }

    private void stopReconnectTimer() {
    }

}
