/*
 * Builds a SOAP-style XML request as a string. Callers fill the fields through setters, then call
 * decode, which builds a DOM tree of envelope, body, method and parameter elements and serializes
 * it with indentation. The envelope gets the attributes listed in nameSpaces, and the method
 * element gets one attribute from methodNamespace. Each ParamInfo becomes a child of the method
 * element, with its own attributes and text. Element names keep their prefixes as plain strings,
 * so a prefix is bound in the output only if the supplied attribute lists declare it.
 */
package tw.gov.prisalin.callservice.modules;

import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import tw.gov.prisalin.callservice.modules.entities.NameSpace;
import tw.gov.prisalin.callservice.modules.entities.ParamInfo;

public class SoapPart {
	private static final boolean D = false;
	private static final String TAG = SoapPart.class.getSimpleName();
	
	private String namespaceUri = "http://www.w3.org/2003/05/soap-envelope";
	private String qualifiedName = "soap12:Envelope";
	private DocumentType docType;
	private String soapHeader = null;
	private String soapBody = "soap12:Body";
	private ArrayList<NameSpace> nameSpaces = null;
	private String method;
	private NameSpace methodNamespace = null;
	private ArrayList<ParamInfo> params = null;
	
	public String getNamespaceUri() {
		return namespaceUri;
	}
	public void setNamespaceUri(String namespaceUri) {
		this.namespaceUri = namespaceUri;
	}
	public String getQualifiedName() {
		return qualifiedName;
	}
	public void setQualifiedName(String qualifiedName) {
		this.qualifiedName = qualifiedName;
	}
	public DocumentType getDocType() {
		return docType;
	}
	public void setDocType(DocumentType docType) {
		this.docType = docType;
	}
	public String getSoapHeader() {
		return soapHeader;
	}
	public void setSoapHeader(String soapHeader) {
		this.soapHeader = soapHeader;
	}
	public ArrayList<NameSpace> getNameSpaces() {
		return nameSpaces;
	}
	public void setNameSpaces(ArrayList<NameSpace> nameSpaces) {
		this.nameSpaces = nameSpaces;
	}
	public String getSoapBody() {
		return soapBody;
	}
	public void setSoapBody(String soapBody) {
		this.soapBody = soapBody;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public NameSpace getMethodNamespace() {
		return methodNamespace;
	}
	public void setMethodNamespace(NameSpace methodNamespace) {
		this.methodNamespace = methodNamespace;
	}
	public ArrayList<ParamInfo> getParams() {
		return params;
	}
	public void setParams(ArrayList<ParamInfo> params) {
		this.params = params;
	}
	
	public SoapPart(){
	
	}
	
	/**
	 * Requires method, methodNamespace and params to be set: a null methodNamespace or params
	 * throws NullPointerException, while a null nameSpaces just leaves the envelope without
	 * attributes. For example, method GetData with one parameter tagged id and text 5 yields
	 * soap12:Envelope, then soap12:Body, then GetData, then an id element containing 5.
	 */
	public String decode() throws TransformerException, ParserConfigurationException {
		/* Instantiate a DocumentBuilderFactory. */
		DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();

		/* Set expandEntityReferences to false (to get
		 * EntityReference nodes in the DOM tree) */
		dfactory.setExpandEntityReferences(false);

		// Use document builder factory
		DocumentBuilder builder = dfactory.newDocumentBuilder();
		
		// The builder serves only to obtain a DOMImplementation; no input is parsed.
		DOMImplementation impl = builder.getDOMImplementation();		
		// Creates an empty document with no root, so the envelope appended below becomes its
		// document element.
		Document xmsg = impl.createDocument(null, null, null);
				
		Element soapEnv = xmsg.createElement(qualifiedName);
						
		if (nameSpaces != null) {
			Object[] attrs = nameSpaces.toArray();
			for (int i=0; i<attrs.length; i++) {
				NameSpace ns = (NameSpace) attrs[i];
				// setAttribute replaces an existing value, so two entries with the same qualified
				// name leave only the later one.
				soapEnv.setAttribute(
						ns.getQualifiedName(), 
						ns.getValue());
			}			
		}
					
		xmsg.appendChild(soapEnv);
		
		Element bodyEl = xmsg.createElement(soapBody);
		soapEnv.appendChild(bodyEl);
		
		Element methodEl = xmsg.createElement(method);
		methodEl.setAttribute(
				methodNamespace.getQualifiedName(), 
				methodNamespace.getValue());
		bodyEl.appendChild(methodEl);
		
		Object[] paramEls = params.toArray();
		for (int i=0; i<paramEls.length; i++) {
			
			ParamInfo pi = (ParamInfo) paramEls[i];
			
			// Null entries are skipped, but a non-null entry must return a non-null namespace
			// list, or the toArray call below throws.
			if (pi == null) continue;
			Element ppi = xmsg.createElement(pi.getTag());
			
			Object[] attrs = pi.getNameSpaces().toArray();
			for (int j=0; j<attrs.length; j++) {
				NameSpace ns = (NameSpace) attrs[j];
				ppi.setAttribute(
						ns.getQualifiedName(), 
						ns.getValue());
			}
			
			methodEl.appendChild(ppi);
			
			Text txt = xmsg.createTextNode(pi.getText());
			ppi.appendChild(txt);
		}
		
		DOMSource domSource = new DOMSource(xmsg);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// The indent width uses a namespace-qualified, transformer-specific key, which a
		// transformer that does not support it may ignore.
		transformer.setOutputProperty(
				"{http://xml.apache.org/xslt}indent-amount", "4");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		
		StringWriter sw = new StringWriter();
		StreamResult sr = new StreamResult(sw);		
		transformer.transform(domSource, sr);
		
		return sw.toString();
	}
}
