package com.brideria.radiostreams.core.parsers;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * M3U / extended M3U: every line that is not blank and does not start with '#' (comments and
 * #EXTM3U / #EXTINF directives) is an entry. The first entry that is an absolute URL is returned;
 * relative paths are skipped because the playlist's own URL is not known here.
 */
public class M3UParser implements IParser {

	public M3UParser() {
	}

	@Override
	public URL parseStreamUrl(String playlist) {
		if (playlist == null) {
			return null;
		}
		String[] lines = playlist.split("\r\n|\r|\n");
		for (String line : lines) {
			String entry = stripBom(line).trim();
			if (entry.length() == 0 || entry.startsWith("#")) {
				continue;
			}
			URL url = toUrl(entry);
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
