package com.brideria.radiostreams.core.parsers;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * PLS (INI style): the first "FileN=<url>" entry (normally File1) is the stream; keys in any case.
 */
public class PLSParser implements IParser {

	@Override
	public URL parseStreamUrl(String playlist) {
		for (String line : playlist.split("\r?\n|\r")) {
			line = line.trim();
			if (line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 4) {
				try {
					return new URL(line.substring(line.indexOf('=') + 1).trim());
				} catch (MalformedURLException e) {
					return null;
				}
			}
		}
		return null;
	}
}
