package com.zalnoren.tools.builder;

import com.zalnoren.tools.common.PluginUtilities;

/**
 * Chained XML serializer.
 * 
 */
public final class XMLSerializer {

	/**
	 * Implementation of the node
	 * 
	 * @param <T>
	 *            the type of the parent node.
	 */
	public static final class Node<T> {

		private static final int OPEN_ELEMENT = 1;
		private static final int CLOSED_ELEMENT_START = 2;
		private static final int CLOSED_ELEMENT = 3;

		private final T parent;
		private final String name;
		private final String indent;
		private final StringBuilder builder;
		private int state = OPEN_ELEMENT;

		private Node(String nodeName, T parent, String indent,
				StringBuilder builder) {
			this.name = nodeName;
			this.parent = parent;
			this.builder = builder;
			this.indent = indent;
			builder.append(indent).append('<').append(nodeName);
		}

		public Node<Node<T>> child(String childName) {
			switch (state) {
			case OPEN_ELEMENT:
				// The start tag is closed on the first child only. The case then falls through on
				// purpose, leaving the state at CLOSED_ELEMENT_START for later children.
				builder.append('>').append('\n'); // close immediately since we
													// added childs
				state = CLOSED_ELEMENT_START;
			case CLOSED_ELEMENT_START:
				break;
			case CLOSED_ELEMENT:
				throw new IllegalStateException(
						"Cannot add childs after the element is closed");
			default:
				throw new IllegalStateException("Unknown internal state "
						+ state);
			}
			// The child's start tag is written at once, so a child must be closed before its
			// parent adds another child or closes. Each level indents two more spaces.
			return new Node<Node<T>>(childName, this, indent + "  ", builder);
		}

		// the attribute value is XML-escaped before it is written
		public Node<T> attr(String attrName, String attrValue) {
			attrValue = PluginUtilities.escapeXML(attrValue);
			switch (state) {
			case OPEN_ELEMENT:
				builder.append(' ').append(attrName).append("=\"").append(
						attrValue).append('"');
				break;
			case CLOSED_ELEMENT_START:
			// Attributes are allowed only while the start tag is still open, before any child.
			case CLOSED_ELEMENT:
				throw new IllegalStateException(
						"Cannot add attribute after childs are added or the element is closed");
			}
			return this;
		}

		/**
		 * Returns the parent so calls chain back up. An element without children is written as
		 * self-closing.
		 */
		public T close() {
			switch (state) {
			case OPEN_ELEMENT:
				// no child elements
				builder.append("/>");
				state = CLOSED_ELEMENT;
				break;
			case CLOSED_ELEMENT_START:
				builder.append(indent).append("</").append(name).append('>');
				state = CLOSED_ELEMENT;
				break;
			case CLOSED_ELEMENT:
				throw new IllegalStateException(
						"Cannot close an element more than once, usually indicates some error in the calling code");
			}
			builder.append('\n');
			return parent;
		}
	}

	private final StringBuilder builder = new StringBuilder();

	public XMLSerializer() {
	}

	/**
	 * Starts the document with the given root element.
	 * 
	 * @param rootElement
	 *            name of the root element.
	 * @return the node representing the root element.
	 */
	public Node<XMLSerializer> startDocument(String rootElement) {
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		builder.append('\n');
		// The root element always carries version="2".
		return new Node<XMLSerializer>(rootElement, this, "", builder).attr(
				"version", "2");
	}

	/**
	 * Returns the resulting XML document.
	 * 
	 * @return the newly generated XML document string.
	 */
	public String close() {
		return builder.toString();
	}
}
