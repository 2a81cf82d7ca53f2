package tw.gov.prisalin.callservice.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The Class XmlParser.
 */
public class XmlParser {
	

	/** The parsed document. */
	private Document doc;
	
	/**
	 * Instantiates a new xml parser.
	 */
	public XmlParser() {
	}
	
	
	/**
	 * Parses the given xml text.
	 *
	 * @param xml the xml
	 * @throws Exception the exception
	 */
	public void parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Entity references stay as nodes, so an element whose text starts with one has no text
		// first child.
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		doc = builder.parse(new InputSource(new StringReader(xml)));
	}
	
	/**
	 * Gets the text of the element with the given tag name at the given index.
	 *
	 * @param tagName the tag name
	 * @param index the index
	 * @return the text, or null if there is none
	 */
	public String getTagText(String tagName, int index) {
		// Before any successful parse there is no document, so every lookup returns null.
		if (doc == null) {
			System.out.println("Xml Parser : doc==null");
			return null;
		}
		// An index past the last match gives null.
		Node element = doc.getElementsByTagName(tagName).item(index);
		if (element == null || element.getNodeType() != Node.ELEMENT_NODE)
			return null;
		// Only the first child is read, so text after a comment or child element is not returned.
		Node node = element.getFirstChild();
		if (node == null || node.getNodeType() != Node.TEXT_NODE)
			return null;
		return node.getNodeValue();
	}
}
