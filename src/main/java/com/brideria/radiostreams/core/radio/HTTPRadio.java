/*
 * Plays an http or https radio station, resolving a playlist first when the path ends in .m3u,
 * .pls or .xspf. In that case play fetches the playlist with HttpGetRequest, the callbacks collect
 * its bytes, and onFinishLoading parses a stream URL, switches httpState to streaming and starts
 * doPlay. doPlay connects through the native decoder on its first call, and connect calls it again
 * to size the buffer and start playback.
 */
package com.brideria.radiostreams.core.radio;

import android.util.Log;

import com.brideria.android.http.HttpGetRequest;
import com.brideria.android.http.HttpRequestCallback;
import com.brideria.radiostreams.core.parsers.IParser;
import com.brideria.radiostreams.core.parsers.M3UParser;
import com.brideria.radiostreams.core.parsers.PLSParser;
import com.brideria.radiostreams.core.parsers.XSPFParser;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpResponse;

public class HTTPRadio extends Radio implements HttpRequestCallback {
	
	public static enum HTTPState {
		HTTP_PLAYLIST_PARSING_STATE, HTTP_AUDIO_STREAMING_STATE
	}
	
	private IParser playListParser;
	private ByteArrayOutputStream playListData = new ByteArrayOutputStream(4096);
	private HTTPState httpState;
	private int httpTimeout = 30*1000;
	private String httpUserAgent;

	public HTTPRadio(URI uri) throws ProtocolException {
		if (!uri.getScheme().equalsIgnoreCase("http") && !uri.getScheme().equalsIgnoreCase("https")) {
			throw new ProtocolException("Not a valid http or https URI");
		}
		initWithURI(uri);
		httpState = HTTPState.HTTP_PLAYLIST_PARSING_STATE;
		// Suffix matching is case-sensitive, so a path ending in .M3U is treated as a direct audio
		// stream.
		if (uri.getPath().endsWith(".m3u")) {
			playListParser = new M3UParser();
		} else if (uri.getPath().endsWith(".pls")) {
			playListParser = new PLSParser();
		} else if (uri.getPath().endsWith(".xspf")) {
			playListParser = new XSPFParser();
		} else {
			httpState = HTTPState.HTTP_AUDIO_STREAMING_STATE;
		}
		this.uri = uri;
	}
	
	public void requestPlayList() {
		
		HttpGetRequest req = new HttpGetRequest(this);
		req.setHttpTimeout(httpTimeout);
		req.setHttpUserAgent(httpUserAgent);
		try {
			req.execute(new URL[]{uri.toURL()});
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * A negative stream ID from connectStream means the open failed; on success doPlay runs again
	 * and, with connected now true, takes the playback branch.
	 */
	private void connect() {
		audioStreamID = decoder.connectStream(uri.toString());
		if (audioStreamID < 0) {
			radioError = RadioError.RADIO_ERROR_FILE_STREAM_OPEN;
			setState(RadioState.RADIO_STATE_ERROR);
		} else {
			connected = true;
			doPlay();
		}
	}
	
	public void doPlay() {
		
		decodeError = false;
		connectionError = false;
		bufferFailures = 0;
		waitingForReconnection = false;

		if (!connected) {
			setState(RadioState.RADIO_STATE_CONNECTING);
			connect();
		} else {
			if (shutdown_) {
				Log.i("RadioStreams", "Shutting down");
				return;
			}
			setState(RadioState.RADIO_STATE_BUFFERING);
			playerState.paused = false;
			playerState.playing = true;
			// Stream info is filled before sizing, which aims at about half a second of packets:
			// at 44100 Hz and 1152 frames per packet, 44100/1152 is 38 by integer division, halved
			// to 19, and at 418 bytes per packet bufferSize becomes 7942. A framesPerPacket of 0
			// throws ArithmeticException.
			decoder.avGetStreamInfo(playerState.streamInfo);

			// calculate the number of audio packets needed to buffer in the specified amount of time
			int buffercnt = (playerState.streamInfo.sampleRate / playerState.streamInfo.framesPerPacket) / 2;
			// calculate the required buffer size based on the average packet size for the stream. 
			playerState.bufferSize = buffercnt * playerState.streamInfo.bytesPerPacket;
			setupQueue();
			super.play();
			startDecoding();
		}
		
	}
	
	@Override
	public void play() {
		// In the parsing state play only starts the playlist fetch and returns at once; playback
		// begins later from onFinishLoading.
		if (httpState == HTTPState.HTTP_PLAYLIST_PARSING_STATE) {
			Log.i("RadioStreams", "Parsing State: " + uri.getPath());
			requestPlayList();
		} else {
			doPlay();
		}
	}
	
	@Override
	public void pause() {
		
		// A second pause while already paused does nothing. connected is cleared so the next play
		// reconnects, and totalBytes is reset only if playback had started.
		if (!playerState.paused) {
			super.pause();
			playerState.playing = false;
			connected = false;
			if (playerState.started) {
				playerState.started = false;
				playerState.totalBytes = 0;
			}
		} else {
			return;
		}

		
	}


	public int getHttpTimeout() {
		return httpTimeout;
	}

	public void setHttpTimeout(int timeout) {
		this.httpTimeout = timeout;
	}

	public String getHttpUserAgent() {
		return httpUserAgent;
	}

	public void setHttpUserAgent(String userAgent) {
		this.httpUserAgent = userAgent;
	}

	@Override
	public void onReceiveResponse(HttpResponse response) {
		if (httpState == HTTPState.HTTP_AUDIO_STREAMING_STATE) {
			setState(RadioState.RADIO_STATE_BUFFERING);
		} else {
			setState(RadioState.RADIO_STATE_CONNECTING);
			// Cleared so that a repeated playlist fetch does not append to the bytes of an earlier
			// one.
			playListData.reset();
		}
	}

	@Override
	public void onReceiveData(byte[] data, int length) {
		if (httpState == HTTPState.HTTP_PLAYLIST_PARSING_STATE) {
			playListData.write(data, 0, length);
		}
	}

	@Override
	public void onFinishLoading() {
		
		if (httpState == HTTPState.HTTP_AUDIO_STREAMING_STATE) {
			if (isPlaying()) {
				pause();
			}
		} else {
			URI uri = null;
			try {
				// The bytes are decoded with the platform default charset. A null result from
				// parseStreamUrl raises the caught NullPointerException, leaving uri null so the
				// playlist-parsing error below is reported, as it is for an unparsable URI.
				String content = playListData.toString();
				uri = playListParser.parseStreamUrl(content).toURI();
			} catch (URISyntaxException e) {
			} catch (NullPointerException e) {
			}
			if (uri != null) {
				this.uri = uri;
				httpState = HTTPState.HTTP_AUDIO_STREAMING_STATE;
				// This runs on the UI thread, and doPlay's native connect blocks until the stream
				// answers, so it runs on its own thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						doPlay();
					}
				}).start();
			} else {
		 		radioError = RadioError.RADIO_ERROR_PLAYLIST_PARSING;
		 		setState(RadioState.RADIO_STATE_ERROR);
			}
		}
		
	}

	@Override
	public void onFailWithError(Throwable error) {
		
		// While streaming, a failure pauses only playback that is running, after flagging
		// connectionError; during a playlist fetch it becomes a network error state.
		if (httpState == HTTPState.HTTP_AUDIO_STREAMING_STATE) {
			if (isPlaying()) {
				connectionError = true;
				pause();
			}
		} else {
			radioError = RadioError.RADIO_ERROR_NETWORK_ERROR;
			setState(RadioState.RADIO_STATE_ERROR);
		}
		
	}
}
