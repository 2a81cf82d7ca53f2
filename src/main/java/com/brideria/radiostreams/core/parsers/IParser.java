package com.brideria.radiostreams.core.parsers;

import java.net.URL;

/**
 * Turns the text of a downloaded playlist into the URL of the stream to play.
 */
public interface IParser {

	/**
	 * Returns the first playable entry of the playlist, or null if it has none. HTTPRadio treats
	 * null as a playlist parsing error.
	 */
	public URL parseStreamUrl(String playlist);
}
