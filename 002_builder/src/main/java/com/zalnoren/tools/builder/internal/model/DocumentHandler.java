/*
 * Builds the component tree of an image description from its XML as a SAX parser reads it. Each
 * "element" start tag adds an ElementHolder under the current one, and "attribute" tags put a
 * typed value on the innermost open element. Each "element" end tag converts the finished holder
 * through the InternalModelFactory and puts the result in its place in the parent, or makes it the
 * root. The "version" attribute on "elements" selects the format. For version 1, which is also the
 * default, bundle and JVM elements are upgraded before conversion.
 */
package com.zalnoren.tools.builder.internal.model;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.internal.processors.TargetBundleProcessor;
import com.zalnoren.tools.builder.spi.ComponentBase;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DocumentHandler extends DefaultHandler {

    private static final String VERSION_ATTR = "version"; //$NON-NLS-1$
    private static final String SYMBOLIC_NAME_ATTR = "symbolicName"; //$NON-NLS-1$
    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;
    /**
     * Attribute key under which version 1 documents keep an element's location. The upgrades move
     * its value into the element location and set the attribute to null.
     */
    private static final String LOCATION_ATTR = "com.zalnoren.tools.builder.location"; //$NON-NLS-1$

    /**
     * Temporary node that gathers an element's attributes and children until its end tag. It has
     * its own child list and reports no image description.
     */
    private static class ElementHolder extends ComponentBase {

        public ElementHolder(final String type, final String location) {
            super(type, location);
        }

        public ElementHolder(final ComponentBase element,
                final String location) {
            super(element, location);
        }

        private final List<ComponentBase> children = new ArrayList<ComponentBase>();

        // ////////////////////////////////////////////////////////////
        // children handling
        // ////////////////////////////////////////////////////////////

        @Override
        public void addChild(final ComponentBase child, final int index) {
            // The index is ignored and children are appended, which keeps document order. Setting
            // the parent lets endElement find it later.
            this.children.add(child);
            child.setParent(this);
        }

        @Override
        public List<? extends ComponentBase> getChildren() {
            return this.children;
        }

        @Override
        public void removeChild(final ComponentBase child) {
            this.children.remove(child);
            child.setParent(null);
        }

        @Override
        public void swapChildren(final ComponentBase child1,
                final ComponentBase child2) {
            throw new UnsupportedOperationException(
                    "Element doesn't support swap children"); //$NON-NLS-1$
        }

        /**
         * The converted element takes the old holder's index, so document order survives
         * conversion. The old holder is detached and the new element attached here.
         */
        public void replaceChild(final ElementHolder oldChild,
                final ComponentBase newElement) {
            int idx = this.children.indexOf(oldChild);
            if (idx == -1)
                throw new IllegalArgumentException(
                        "Cannot find specified old child (" + oldChild + ")"); //$NON-NLS-1$//$NON-NLS-2$

            ComponentBase replaced = this.children.set(idx, newElement);

            replaced.setParent(null);
            newElement.setParent(this);
        }

        @Override
        public ImageDescription getImageDescription() {
            // the element is under construction and therefore isn't connected
            // to an image
            return null;
        }

        /**
         * Start-tag position, used when conversion at the end tag fails, so the error points at
         * where the element began.
         */
        public int line;
        public int col;
    }

    private static class AttributeHolder {

        public AttributeHolder(final String type, final String name) {
            if (type == null)
                throw new IllegalArgumentException(
                        "Attribute type must be specified"); //$NON-NLS-1$
            if (name == null)
                throw new IllegalArgumentException(
                        "Attribute name must be specified"); //$NON-NLS-1$

            this.type = type;
            this.name = name;
        }

        public String type;
        public String name;
        public Object value;

        public int line;
        public int col;

    }

    private final InternalModelFactory modelFactory;

    private Locator locator;
    /**
     * Set only when an element without a parent closes. With several top-level elements, the last
     * one closed is kept.
     */
    private ComponentBase root;
    /**
     * Innermost element still open, or null outside any element. endElement moves it back up to
     * the parent.
     */
    private ElementHolder elementHolder;

    /**
     * Non-null only between an attribute's start and end tags, which is how a nested attribute is
     * detected.
     */
    private AttributeHolder attributeHolder;
    /**
     * Stays 1 when "elements" has no version attribute, so such documents go through the upgrade
     * path.
     */
    private int version = VERSION_1;

    protected DocumentHandler(final InternalModelFactory modelFactory) {
        this.modelFactory = modelFactory;
    }

    public ComponentBase getRootElement() {
        return this.root;
    }

    // ////////////////////////////////////////////////////////////
    // ContentHandler
    // ////////////////////////////////////////////////////////////

    @Override
    public void setDocumentLocator(final Locator locator) {
        this.locator = locator;
    }

    @Override
    public void endElement(final String namespaceURI, final String name,
            final String qName) throws SAXException {
        if ("element".equals(qName)) { //$NON-NLS-1$

            try {
                ComponentBase newElement = this.convertElement(this.elementHolder);

                // The cast holds because a parent is replaced only at its own end tag, after all
                // its children have closed, so while a child closes its parent is still an
                // ElementHolder.
                ElementHolder parent = (ElementHolder) this.elementHolder.getParent();
                if (parent != null)
                    parent.replaceChild(this.elementHolder, newElement);
                else
                    this.root = newElement;

                this.elementHolder = parent;
            } catch (Exception e) {
                // Any failure from conversion or replacement is reported with the holder's
                // start-tag position.
                throw new SAXParseException(e.getMessage(), null, null,
                        this.elementHolder.line, this.elementHolder.col, e);
            }

        } else if ("attribute".equals(qName)) { //$NON-NLS-1$
            // The value goes to the innermost open element. Clearing the holder lets the next
            // attribute tag through.
            this.elementHolder.setAttribute(this.attributeHolder.name,
                    this.attributeHolder.value);
            this.attributeHolder = null;
        }
    }

    private ComponentBase convertElement(ComponentBase element) {
        // 1.) on elements that require "upgrade" from previous versions, do any
        // required upgrades
        if (this.version == VERSION_1)
            element = handleOldVersionComponent(element);

        // 2.) Delegate the element to the model factory as usual
        return this.modelFactory.loadElement(element);
    }

    /**
     * Only the bundle and JVM element types are upgraded. Every other type is returned unchanged.
     */
    private static ComponentBase handleOldVersionComponent(
            final ComponentBase element) {

        // for existing bundles use a special location surrogate to identify
        // existing bundles
        if ("com.zalnoren.tools.builder.osgiBundle".equals(element.getType())) { //$NON-NLS-1$
            return handleOldVersionBundle(element);

        }
        // for virtual machine elements move the location attribute to the
        // element location
        else if ("com.zalnoren.tools.builder.jvmComponent".equals(element.getType())) { //$NON-NLS-1$
            return handleOldVersionVm(element);
        }

        return element;
    }

    /**
     * Moves the location attribute of an old virtual machine element to the
     * location of a new element.
     */
    private static ComponentBase handleOldVersionVm(
            final ComponentBase element) {
        String location = (String) element.getAttribute(LOCATION_ATTR);
        element.setAttribute(LOCATION_ATTR, null);
        // The JVM location moves from the attribute into the new holder's element location, and
        // the attribute is set to null so it does not remain as an attribute.
        return new ElementHolder(element, location);
    }

    private static ComponentBase handleOldVersionBundle(
            final ComponentBase element) {
        String location = (String) element.getAttribute(LOCATION_ATTR);

        // Without an explicit location, the old symbolicName and version attributes are turned
        // into one by TargetBundleProcessor.generateLocation and then set to null.
        if (location == null) {
            // location isn't explicitly specified, build it from the
            // symbolicName and version attributes of the old format
            String id = (String) element.getAttribute(SYMBOLIC_NAME_ATTR);
            String version = (String) element.getAttribute(VERSION_ATTR);

            element.setAttribute(SYMBOLIC_NAME_ATTR, null);
            element.setAttribute(VERSION_ATTR, null);

            return new ElementHolder(element,
                    TargetBundleProcessor.generateLocation(id, version));
        } else {
            element.setAttribute(LOCATION_ATTR, null);
            return new ElementHolder(element, location);
        }
    }

    @Override
    public void startElement(final String namespaceURI, final String name,
            final String qName, final Attributes attributes)
            throws SAXException {
        if ("elements".equals(qName)) { //$NON-NLS-1$
            String version = attributes.getValue(VERSION_ATTR);
            if (version != null) {
                try {
                    // "2" is accepted, "3" fails as unknown and "two" fails as invalid. The
                    // unknown-version exception is not caught by the NumberFormatException
                    // handler.
                    this.version = Integer.parseInt(version);
                    if (this.version != DocumentHandler.VERSION_1
                            && this.version != DocumentHandler.VERSION_2)
                        throw new SAXParseException("Image description has unknown format version: " //$NON-NLS-1$
                                + version, this.locator, null);
                } catch (NumberFormatException e) {
                    throw new SAXParseException("Image description has invalid format version: " //$NON-NLS-1$
                            + version, this.locator, e);
                }
            }
        } else if ("element".equals(qName)) { //$NON-NLS-1$
            ComponentBase parent = this.elementHolder;

            String type = attributes.getValue("type"); //$NON-NLS-1$
            String location = attributes.getValue("location"); //$NON-NLS-1$

            this.elementHolder = new ElementHolder(type, location);
            this.elementHolder.line = this.locator.getLineNumber();
            this.elementHolder.col = this.locator.getColumnNumber();

            // Top-level elements get no parent here and become the root when they close.
            if (parent != null)
                parent.addChild(this.elementHolder, -1);

        } else if ("attribute".equals(qName)) { //$NON-NLS-1$
            // A second attribute start tag while one is open is rejected at the open attribute's
            // position.
            if (this.attributeHolder != null)
                throw new SAXParseException(
                        "'attribute' element cannot contain another elements", //$NON-NLS-1$
                        null, null, this.attributeHolder.line,
                        this.attributeHolder.col);

            try {
                // A missing type or name, or any IllegalArgumentException from deserializing the
                // value, becomes a SAXParseException at the current locator position.
                this.attributeHolder = new AttributeHolder(
                        attributes.getValue("type"), attributes.getValue("name")); //$NON-NLS-1$ //$NON-NLS-2$
                String value = attributes.getValue("value"); //$NON-NLS-1$

                Object deserializedValue = ComponentBase.deserializeAttribute(
                        this.attributeHolder.type, value);
                this.attributeHolder.value = deserializedValue;

                this.attributeHolder.line = this.locator.getLineNumber();
                this.attributeHolder.col = this.locator.getColumnNumber();
            } catch (IllegalArgumentException e) {
                throw new SAXParseException(
                        e.getMessage(),
                        null,
                        null,
                        this.locator.getLineNumber(),
                        this.locator.getColumnNumber(),
                        e);
            }
        }
    }
}
