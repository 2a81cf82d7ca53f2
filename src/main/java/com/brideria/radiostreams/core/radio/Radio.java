/*
 * Plays a decoded radio stream through an Android AudioTrack on its own thread. Decoded PCM
 * arrives through handleAudioData as AudioPackets on a blocking queue, and run() takes packets and
 * writes them to the track once bufferingNeeded reports enough queued audio. State changes and
 * metadata are posted as messages to EventHandler.radioStreamsActivityHandler. initWithURI sets
 * the player flags, buffer length and state for a stream, and play starts a thread only while
 * playing is true and paused is false. Pausing stops the decoder, resets the byte counters and
 * ends the playback thread, either on the caller's thread (pauseAsyn) or through a worker thread
 * and interHandler (pause).
 */
package com.brideria.radiostreams.core.radio;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import tw.gov.prisalin.callservice.EventHandler;

public class Radio implements Runnable {
	
	
	private static final String TAG = "RadioTT";
	private static final boolean D = false;
    protected URI uri;
    public boolean channelChanged=false;
    protected boolean shutdown_;
    protected boolean connectionError;
    protected boolean connected;

    protected boolean decodeError;
    /**
     * Built with no Looper argument, so it runs on the looper of the thread that constructs this
     * Radio. For MSG_FINISH_PAUSE it waits for the pause worker and then the playback thread to
     * end, and only then tells EventHandler.radioHandler the pause is done; the joins block that
     * looper thread until run() has left its loop.
     */
    private final Handler interHandler= new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if(message.what==46000)
            {
                try {
                    // The worker posts this message as its last step, so joining it returns
                    // quickly; an InterruptedException skips any remaining join and goes straight
                    // to the callback.
                    threadPause.interrupt();
                    threadPause.join();
                    if (thread != null) {
                        thread.interrupt();
                        thread.join();
                    }
                }
                catch (InterruptedException e) {

                }

                Message m= Message.obtain();
                m.what=EventHandler.MSG_PAUSE_CALLBACK;
                EventHandler.radioHandler.sendMessage(m);
            }

        }
    };
    protected int bufferFailures;
    protected RadioConnectionType connectionType;
    protected int audioStreamID;
    /**
     * Filled by handleAudioData and drained by run(). A LinkedBlockingQueue built without a
     * capacity is unbounded, so put does not wait. setupQueue swaps in a new empty queue, and
     * packets left in the old one are dropped.
     */
    protected BlockingQueue<AudioPacket> audioQueue = new LinkedBlockingQueue<AudioPacket>();
    protected IcyMetadata icyMetadata = new IcyMetadata();
    /**
     * Shared by the playback thread, the pause paths and callers: playing keeps run() looping,
     * buffering drives bufferingNeeded, and totalBytes counts bytes written to the track.
     */
    public class PlayerState {
        boolean playing;
        boolean paused;
        boolean buffering;
        boolean started;
        int bufferSize;
        float gain;
        long totalBytes;
        StreamInfo streamInfo = new StreamInfo();
    }
    public PlayerState playerState = new PlayerState();
    public interface RadioChangeListener {
        public void radioStateChanged(RadioState newState);
        public void radioMetadataChanged(IcyMetadata icyMetadata);
    }
    ;
    public enum RadioState {
        RADIO_STATE_STOPPED,
        RADIO_STATE_CONNECTING,
        RADIO_STATE_BUFFERING,
        RADIO_STATE_PLAYING,
        RADIO_STATE_ERROR,
        RADIO_STATE_PREPROCESSING
    };
    public boolean isPlaying() { return playerState.playing; };
    public boolean isPaused() { return playerState.paused; };
    public boolean isBuffering() { return playerState.buffering; };
    public enum RadioError {
        RADIO_ERROR_NONE,
        RADIO_ERROR_PLAYLIST_PARSING,
        RADIO_ERROR_FILE_STREAM_OPEN,
        RADIO_ERROR_DECODING,
        RADIO_ERROR_NETWORK_ERROR
    };
    public enum RadioConnectionType {
        RADIO_CONNECTION_TYPE_NONE,
        RADIO_CONNECTION_TYPE_WWAN,
        RADIO_CONNECTION_TYPE_WIFI
    };

    /**
     * Only sampleRate and channelsPerFrame are read here, to configure the AudioTrack and to turn
     * queued bytes into seconds.
     */
    public class StreamInfo {
        int framesPerPacket;
        int bytesPerPacket;
        int bytesPerFrame;
        int bitsPerChannel;
        int channelsPerFrame;
        int sampleRate;
    };

    protected RadioState radioState;
    protected RadioError radioError;
    protected int bufferInSeconds;
    /**
     * Clamps to 3..30 seconds, e.g. 45 becomes 30 and 1 becomes 3.
     */
    public void setBufferInSeconds(int bufferInSeconds_) {
        if (bufferInSeconds_ > 30) bufferInSeconds_ = 30;
        if (bufferInSeconds_ < 3) bufferInSeconds_ = 3;
        this.bufferInSeconds = bufferInSeconds_;
    }
    /**
     * Clamps gain to 0..1 and applies it at once if a track exists; otherwise run() applies the
     * stored gain when it creates the track.
     */
    public void setVolume(float gain) {
        if (gain < 0.0f) gain = 0.0f;
        if (gain > 1.0f) gain = 1.0f;
        playerState.gain = gain;
        if (audioTrack != null) {
            audioTrack.setStereoVolume(gain, gain);
        }
    }
    protected boolean waitingForReconnection;
    private RadioChangeListener listener = null;
    public void setRadioChangeListener(RadioChangeListener listener_) {
        listener = listener_;
    };
    protected Decoder decoder;
    private AudioTrack audioTrack;
    private Thread thread=null;
    /**
     * Constructor
     */
    public Radio() {
        channelChanged=false;
        // The decoder is given this Radio, so audio, metadata and errors can come back to it.
        decoder = new Decoder(this);
        audioTrack = null;

    }
    /**
     * Resets for a new stream. buffering starts true, so playback waits for a full buffer first,
     * and gain defaults to 0.5.
     */
    protected void initWithURI(URI uri_) {
        uri = uri_;
        playerState.started = false;
        playerState.playing = false;
        playerState.buffering = true;
        playerState.paused=true;
        playerState.gain = 0.5f;
        playerState.totalBytes = 0;
        setBufferInSeconds(5);
        radioState = RadioState.RADIO_STATE_STOPPED;
        radioError = RadioError.RADIO_ERROR_NONE;
        shutdown_ = false;
        waitingForReconnection = false;
        connectionError = false;
        bufferFailures = 0;
        connectionType = RadioConnectionType.RADIO_CONNECTION_TYPE_NONE;
    };
    protected void setState(RadioState newState) {
        // A repeated state is dropped, so the activity only sees transitions even though run()
        // calls this on every loop pass.
        if (newState == radioState) return;
        if(D) Log.d(TAG, "Status changed to" + Integer.toString(newState.ordinal()));


        // The message goes out before radioState is updated.
        Message m= Message.obtain();
        m.what=EventHandler.MSG_RADIO;
        m.obj=newState;
        EventHandler.radioStreamsActivityHandler.sendMessage(m);

        radioState = newState;
        // An error also clears the play flags and the written byte count.
        if (newState == RadioState.RADIO_STATE_ERROR) {
            playerState.playing = false;
            playerState.paused = true;
            playerState.buffering = false;
            playerState.started = false;
            playerState.totalBytes = 0;
        }
    };
    public RadioError getRadioError() { return radioError; };
    /**
     * Hysteresis: buffering ends once at least bufferInSeconds of data is queued, and starts again
     * only when less than 0.025 s remains. queuedBytes is bytes received minus bytes written to
     * the track. At 44100 Hz stereo 16-bit the rate used here is 176400 per second. With 5 s that
     * means 882000 bytes must be queued, and a stall is anything under 4410.
     */
    public boolean bufferingNeeded() {
        // Bytes counted by AudioPacket minus bytes written by run(), which is the audio still
        // waiting in the queue.
        int queuedBytes = (int)(AudioPacket.getTotalBytes() - playerState.totalBytes);
        // Two bytes per sample, as for 16-bit PCM. With a zero sample rate, positive queued bytes
        // give Infinity and none give NaN; Float.compare ranks both above 0.025 and not below
        // bufferInSeconds, so buffering ends.
        float bytesPerSec = (float)(playerState.streamInfo.sampleRate * playerState.streamInfo.channelsPerFrame * 2);
        float queuedSec = (float)queuedBytes / bytesPerSec;
        if (playerState.buffering) {
            if (Float.compare(queuedSec,bufferInSeconds) != -1) {
                if(D)Log.d(TAG, "Done buffering (" + Float.toString(queuedSec) + ">=" + Integer.toString(bufferInSeconds) + "): starting playback");
                playerState.buffering = false;
            }
        } else {
            if (Float.compare(queuedSec,0.025f) == -1) {
                if(D)Log.d(TAG, "Stalled (" + Float.toString(queuedSec) + "<" + Float.toString(0.025f) + "): Buffering");
                playerState.buffering = true;
            }
        }
        return playerState.buffering;
    }

    /**
     * Wraps each decoded chunk in an AudioPacket. If the put is interrupted, the exception is only
     * printed and that chunk is lost.
     */
    public void handleAudioData(byte[] dataPtr, int len) {
        try {
            audioQueue.put(new AudioPacket(dataPtr, len));
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Records the decoding error and enters the error state, which clears the player flags, then
     * starts the asynchronous pause.
     */
    public void handleDecodeError() {
        if(D)Log.d(TAG, "Decoder error: aborting");
        decodeError = true;
        radioError = RadioError.RADIO_ERROR_DECODING;
        setState(RadioState.RADIO_STATE_ERROR);
        pause();
    };
    /**
     * Keeps the latest metadata and forwards it to the activity handler.
     */
    public void handleMetadata(IcyMetadata icyMetadata) {
        if(D)Log.d(TAG, "got metadata callback" + icyMetadata.title);
        this.icyMetadata = icyMetadata;
        
        Message m= Message.obtain();
        m.what=EventHandler.MSG_RADIO_META;
        m.obj=icyMetadata;
        EventHandler.radioStreamsActivityHandler.sendMessage(m);
    };
    protected void startDecoding() {
        if(D)Log.d(TAG, "New stream available: calling startDecoding");
        decoder.startDecoding(audioStreamID);
    }
    protected void setupQueue() {
        if(D)Log.d(TAG, "flushing auio packet queue");
        // start fresh
        audioQueue = new LinkedBlockingQueue<AudioPacket>();
    }
    /**
     * Does the same reset as RunPause, but on the caller's thread and waits for run() directly.
     * playing is cleared before the interrupt, so the woken loop exits instead of taking again.
     */
    public void pauseAsyn(){
    	decoder.stopDecoding();
        playerState.paused = true;
        playerState.playing = false;
        playerState.buffering = true;
        playerState.totalBytes = 0;
        AudioPacket.resetTotalBytes();
    	try {
    		if (thread != null) {
    			thread.interrupt();
    			thread.join();
    		}
    	} catch (InterruptedException e) {}
    }
    private Thread threadPause=null;
    /**
     * Returns at once. RunPause does the reset on a new thread, and interHandler joins the threads
     * afterwards; threadPause is replaced on each call.
     */
    public void pause() {
        threadPause=new Thread(new RunPause());
        threadPause.start();



    }
    private class RunPause implements Runnable {

        @Override
        public void run() {
            // Clearing playing makes run() leave its loop at its next check, after the handler's
            // interrupt wakes it.
            decoder.stopDecoding();
            playerState.paused = true;
            playerState.playing = false;
            playerState.buffering = true;
            playerState.totalBytes = 0;
            AudioPacket.resetTotalBytes();
            // the handler then stops the pause and playback threads
            Message m= Message.obtain();
            m.what=MSG_FINISH_PAUSE;
            interHandler.sendMessage(m);
        }
    }
    public final int MSG_FINISH_PAUSE=46000;

    /**
     * Starts a playback thread only when playing is true and paused is false; in any other state
     * it does nothing.
     */
    public void play() {
    	if (!(playerState.playing && !playerState.paused)) return;
    	
    	thread = new Thread(this);
    	thread.start();
    }


    public void run() {
    	channelChanged=false;
        AudioPacket curAudio;

        // -19 is Android's urgent-audio thread priority.
        android.os.Process.setThreadPriority(-19);
        // The integer arguments are AudioFormat constants: the minimum buffer is sized for stereo
        // 16-bit PCM. The track below picks stereo or mono from channelsPerFrame and uses
        // streaming mode, so audio is fed through write().
        playerState.bufferSize = AudioTrack.getMinBufferSize(playerState.streamInfo.sampleRate, 3, 2);
        // Both counters restart at zero, so bufferingNeeded measures only this session's queue.
        AudioPacket.resetTotalBytes();
        playerState.totalBytes = 0;
        playerState.playing = true;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, playerState.streamInfo.sampleRate, (playerState.streamInfo.channelsPerFrame == 2) ? 3 : 2, 2, playerState.bufferSize, 1);
        audioTrack.setStereoVolume(playerState.gain, playerState.gain);
        if(D)Log.d(TAG, "Beginning stream with" + playerState.streamInfo.channelsPerFrame + "channels at" + playerState.streamInfo.sampleRate );
        setState(RadioState.RADIO_STATE_PREPROCESSING);
        audioTrack.play();

        while (playerState.playing) {
        	// Thread.interrupted() clears a pending interrupt, so it does not break the next sleep
        	// or take.
        	if(channelChanged)
        	{
        		Thread.interrupted();
        		Log.d(TAG, "channelChanged");
        	}
            // While buffering, the loop sleeps 250 ms and polls again instead of draining the
            // queue.
            if (bufferingNeeded()) {
                setState(RadioState.RADIO_STATE_BUFFERING);
                try{Thread.sleep(250, 0);}catch(InterruptedException e){e.printStackTrace();}
            } else {
                try {
                    // Blocks until a packet arrives; a pause interrupts this wait so the loop can
                    // see that playing is false.
                    curAudio = audioQueue.take();
                    if(curAudio==null)
                    {
                        if(D)Log.d(TAG, "curAudio==null, skip current round, go next loop");
                        continue;
                    }
                    setState(RadioState.RADIO_STATE_PLAYING);
                    int playLen = curAudio.getLength();
                    byte[] samples = curAudio.getSamples();
                    int numWritten = 0;
                    // Streaming writes may be partial, so the rest is written from the advanced
                    // offset. A 4096-byte packet whose first write returns 1024 continues at
                    // offset 1024 with 3072 left. A negative result is an error code and drops the
                    // rest of the packet.
                    do {
                        int res = audioTrack.write(samples, numWritten, playLen);
                        if (res < 0) {
                            if(D)Log.d(TAG, "Audio bytes returned < 0: res=" + Integer.toString(res) + " numWritten=" + Integer.toString(numWritten) + " expected=" + Integer.toString(playLen));
                            break;
                        } else {
                            // Counting written bytes lets bufferingNeeded subtract them from the
                            // bytes received.
                            playerState.totalBytes += res;
                            numWritten += res;
                            playLen -= res;
                            if (playLen > 0) {
                                if(D)Log.d(TAG, "Audio bytes partial write: res=" + Integer.toString(res) + " numWritten=" + Integer.toString(numWritten) + " expected=" + Integer.toString(playLen));
                            }
                        }
                    } while (playLen > 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Once the loop ends, the track is released and nulled, so setVolume no longer touches it.
        audioTrack.stop();
        audioTrack.flush();
        audioTrack.release();
        audioTrack = null;
        playerState.paused = true;
    }
}
