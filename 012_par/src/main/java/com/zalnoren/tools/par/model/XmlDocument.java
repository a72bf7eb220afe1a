/*
 * Wraps one DOM Element together with its owning Document and an XMLMemento built on the same
 * pair. Navigation and child creation use DOM calls directly, while attribute, text and
 * serialization calls go through the memento. Roots come from createReadRoot, which parses a
 * Reader, or createWriteRoot, which builds a new document with one root element. Every child
 * handle shares the root's Document. Parser setup, I/O and format failures are all turned into
 * CoreException.
 */
package com.zalnoren.tools.par.model;

import com.zalnoren.tools.par.Activator;
import com.zalnoren.tools.par.NLSMessages;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.XMLMemento;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Initializes XML document based on <code>XMLMemento</code>.<br>
 * It also allows reading with implicit relative paths - based on the provided
 * base URL. It also allows creating of new XML document.
 */
final class XmlDocument {

    /**
     * New elements must be created by the Document they will be inserted into, so every child
     * handle keeps the root's Document.
     */
    private final Document factory;
    /**
     * Built over the same document and element, so memento reads and writes act on the nodes this
     * handle navigates.
     */
    private final XMLMemento slave;
    private final Element element;

    static XmlDocument createReadRoot(final Reader aReader) throws CoreException {
        return createReadRoot(aReader, null);
    }

    /**
     * When aBaseDir is given, it becomes the input's system id, so relative references in the XML
     * resolve against it.
     */
    static XmlDocument createReadRoot(final Reader aReader, final String aBaseDir) throws CoreException {
        try {
            final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            final InputSource source = new InputSource(aReader);
            if (aBaseDir != null) {
                source.setSystemId(aBaseDir);
            }
            // In DefaultHandler, errors and warnings do nothing and fatal errors throw.
            // Recoverable problems are ignored, and malformed XML ends up as the format error
            // below.
            builder.setErrorHandler(new DefaultHandler());

            final Document document = builder.parse(source);
            final Element element = document.getDocumentElement();
            if (element == null) {
                throw Activator.newCoreException(NLSMessages.XmlDocument_noElement, null);
            }
            return new XmlDocument(document, element);
        } catch (final ParserConfigurationException e) {
            throw Activator.newCoreException(NLSMessages.XmlDocument_parserConfigError, e);
        } catch (final IOException e) {
            throw Activator.newCoreException(NLSMessages.XmlDocument_ioError, e);
        } catch (final SAXException e) {
            throw Activator.newCoreException(NLSMessages.XmlDocument_formatError, e);
        }
    }

    static XmlDocument createWriteRoot(final String aType) throws CoreException {
        try {
            final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            final Document document = builder.newDocument();

            // The document's single root element, with aType as its tag name.
            final Element element = document.createElement(aType);
            document.appendChild(element);

            return new XmlDocument(document, element);
        } catch (final ParserConfigurationException e) {
            throw Activator.newCoreException(NLSMessages.XmlDocument_parserConfigError, e);
        }
    }

    private XmlDocument(final Document aDocument, final Element aElement) {
        this.factory = aDocument;
        this.element = aElement;
        this.slave = new XMLMemento(aDocument, aElement);
    }

    String getType() {
        return slave.getType();
    }

    XmlDocument createChild(final String aType) {
        final Element newElement = factory.createElement(aType);
        element.appendChild(newElement);
        return new XmlDocument(factory, newElement);
    }

    /**
     * aIndex counts all child nodes, including whitespace text nodes, not just elements. For
     * example, with children [text, <a>, text], index 1 inserts before <a>. Any index at or beyond
     * the length appends. A negative index such as -1 makes item return null, and insertBefore
     * with a null reference also appends.
     */
    XmlDocument insertChild(final String aType, final int aIndex) {
        final Element child = factory.createElement(aType);
        final NodeList nodes = element.getChildNodes();
        if (aIndex < nodes.getLength()) {
            element.insertBefore(child, nodes.item(aIndex));
        } else {
            element.appendChild(child);
        }
        return new XmlDocument(factory, child);
    }

    void remove() {
        // The element is detached from its parent, but this handle and its memento still point at
        // it.
        element.getParentNode().removeChild(element);
    }

    /**
     * Looks only at direct children, compares tag names exactly, and returns the first match, or
     * null when there is none.
     */
    XmlDocument getChild(final String aType) {
        final NodeList allChildren = element.getChildNodes();
        final int size = allChildren.getLength();
        for (int i = 0; i < size; i++) {
            final Node node = allChildren.item(i);
            if (node instanceof Element) {
                if (node.getNodeName().equals(aType)) {
                    return new XmlDocument(factory, (Element) node);
                }
            }
        }
        return null;
    }

    /**
     * Returns the direct child elements with this tag name in document order, or an empty array
     * when there are none.
     */
    XmlDocument[] getChildren(final String aType) {
        final NodeList allChildren = element.getChildNodes();
        final int size = allChildren.getLength();
        List<XmlDocument> result = new ArrayList<XmlDocument>(size);
        for (int i = 0; i < size; i++) {
            final Node node = allChildren.item(i);
            if (node instanceof Element) {
                if (node.getNodeName().equals(aType)) {
                    result.add(new XmlDocument(factory, (Element) node));
                }
            }
        }
        return result.toArray(new XmlDocument[result.size()]);
    }

    String getString(final String aKey) {
        return slave.getString(aKey);
    }

    void putString(final String aKey, final String aValue) {
        slave.putString(aKey, aValue);
    }

    String getTextData() {
        return slave.getTextData();
    }

    void putTextData(final String aData) {
        slave.putTextData(aData);
    }

    String[] getAttributeKeys() {
        return slave.getAttributeKeys();
    }

    void save(final Writer aWriter) throws IOException {
        // Serialization is done by XMLMemento on the shared document.
        slave.save(aWriter);
    }

}
