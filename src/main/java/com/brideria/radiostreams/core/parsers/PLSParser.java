package com.brideria.radiostreams.core.parsers;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * PLS (INI style): entries are "FileN=<url>" lines in the [playlist] section, with matching
 * TitleN and LengthN lines. Keys are matched without regard to case. The entry with the lowest N
 * that is an absolute URL is returned (normally File1).
 */
public class PLSParser implements IParser {

	public PLSParser() {
	}

	@Override
	public URL parseStreamUrl(String playlist) {
		if (playlist == null) {
			return null;
		}
		// Sorted by N, so File1 comes before File2 whatever the line order.
		TreeMap<Integer, String> files = new TreeMap<Integer, String>();
		String[] lines = playlist.split("\r\n|\r|\n");
		for (String line : lines) {
			String entry = stripBom(line).trim();
			int eq = entry.indexOf('=');
			if (eq <= 4) {
				continue;
			}
			String key = entry.substring(0, eq).trim();
			if (!key.regionMatches(true, 0, "File", 0, 4)) {
				continue;
			}
			int index;
			try {
				index = Integer.parseInt(key.substring(4).trim());
			} catch (NumberFormatException e) {
				continue;
			}
			String value = entry.substring(eq + 1).trim();
			if (value.length() > 0 && !files.containsKey(index)) {
				files.put(index, value);
			}
		}
		for (Map.Entry<Integer, String> file : files.entrySet()) {
			URL url = toUrl(file.getValue());
			if (url != null) {
				return url;
			}
		}
		return null;
	}

	/**
	 * Removes a leading UTF-8 byte order mark, which playlist files often start with.
	 */
	private static String stripBom(String text) {
		if (text != null && text.length() > 0 && text.charAt(0) == '\uFEFF') {
			return text.substring(1);
		}
		return text;
	}

	/**
	 * The entry as an absolute URL, or null if it is empty, relative or malformed. HTTPRadio calls
	 * toURI() on the result, so an entry that is not also a valid URI is rejected here.
	 */
	private static URL toUrl(String entry) {
		if (entry == null || entry.length() == 0) {
			return null;
		}
		try {
			URL url = new URL(entry);
			url.toURI();
			return url;
		} catch (MalformedURLException e) {
			return null;
		} catch (URISyntaxException e) {
			return null;
		}
	}
}
