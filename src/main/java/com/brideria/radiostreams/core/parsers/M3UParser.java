package com.brideria.radiostreams.core.parsers;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * M3U: the first line that is not blank and not a comment or directive ('#') is the stream.
 */
public class M3UParser implements IParser {

	@Override
	public URL parseStreamUrl(String playlist) {
		for (String line : playlist.split("\r?\n|\r")) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#")) {
				try {
					return new URL(line);
				} catch (MalformedURLException e) {
					return null;
				}
			}
		}
		return null;
	}
}
