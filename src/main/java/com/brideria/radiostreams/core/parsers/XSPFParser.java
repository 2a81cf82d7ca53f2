package com.brideria.radiostreams.core.parsers;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XSPF (XML Shareable Playlist Format): each <track> in <trackList> has one or more <location>
 * elements holding the stream URI. The first track location that is an absolute URL is returned.
 * The playlist-level <location> (where the playlist itself lives) is not a track and is skipped.
 * Malformed XML gives null.
 */
public class XSPFParser implements IParser {

	public XSPFParser() {
	}

	@Override
	public URL parseStreamUrl(String playlist) {
		if (playlist == null) {
			return null;
		}
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setExpandEntityReferences(false);
			// A playlist needs nothing from outside itself: no external entities or DTD are
			// fetched, where the parser supports these switches.
			setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
			setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
			setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Parse errors end up in the catch below; keep the default handler from printing them.
			builder.setErrorHandler(new ErrorHandler() {
				@Override
				public void warning(SAXParseException e) {
				}

				@Override
				public void error(SAXParseException e) throws SAXException {
					throw e;
				}

				@Override
				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			doc = builder.parse(new InputSource(new StringReader(stripBom(playlist).trim())));
		} catch (Exception e) {
			return null;
		}

		// "*" matches the XSPF namespace (http://xspf.org/ns/0/) as well as none.
		NodeList locations = doc.getElementsByTagNameNS("*", "location");
		for (int i = 0; i < locations.getLength(); i++) {
			Element location = (Element) locations.item(i);
			Node parent = location.getParentNode();
			if (parent == null || !"track".equals(localName(parent))) {
				continue;
			}
			String text = location.getTextContent();
			if (text == null) {
				continue;
			}
			URL url = toUrl(text.trim());
			if (url != null) {
				return url;
			}
		}
		return null;
	}

	private static void setFeature(DocumentBuilderFactory factory, String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch (Exception e) {
		}
	}

	private static String localName(Node node) {
		String name = node.getLocalName();
		return (name != null) ? name : node.getNodeName();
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
