package com.brideria.radiostreams.core.parsers;

import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * XSPF: the <location> of the first <track> is the stream. Text that is not XSPF gives null.
 */
public class XSPFParser implements IParser {

	@Override
	public URL parseStreamUrl(String playlist) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			NodeList tracks = builder
					.parse(new InputSource(new StringReader(playlist))).getElementsByTagName("track");
			for (int i = 0; i < tracks.getLength(); i++) {
				NodeList locations = ((Element) tracks.item(i)).getElementsByTagName("location");
				if (locations.getLength() > 0) {
					return new URL(locations.item(0).getTextContent().trim());
				}
			}
		} catch (Exception e) {
			// not XML, or not a URL
		}
		return null;
	}
}
