package com.zalnoren.tools.builder.spi;

import com.zalnoren.tools.builder.Component;
import com.zalnoren.tools.builder.XMLSerializer;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ModelChangedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;

/**
 * Base implementation for component models, implements some default behaviour.
 */
public abstract class ComponentBase implements ComponentModel {
	/** Component type, must be set in subclass. */
	private final String type;

	/** The I/O handler location (URI or file path). */
	private String location;

	/** Parent model object (for attached objects). */
	private ComponentBase parent;

	/** Generic attributes (name-value pairs). */
	private final Map<String, Object> attributes = new HashMap<String, Object>();


	/**
	 * Creates new component model from generic XML {@link Component}.
	 *
	 * @param element the non-typed component
	 */
	protected ComponentBase(Component element) {
		// element is dereferenced while evaluating the arguments, so a null element throws
		// NullPointerException.
		this(element, element.getLocation());
	}


	/**
	 * Creates new component model from generic XML {@link Component},
	 * re-targeting to new location. Attributes and children are copied automatically.
	 *
	 * @param element original component
	 * @param addr new location address
	 */
	protected ComponentBase(Component element, String addr) {
		this(element, addr, true);
	}

	/**
	 * Creates new component model from generic XML {@link Component},
	 * re-targeting to new location. Attributes are copied automatically.
	 *
	 * @param element original component
	 * @param addr new location address
	 * @param shouldMoveChildren true if children should be moved from the original
	 * component model to this one
	 */
	@SuppressWarnings("unchecked")
	protected ComponentBase(Component element, String addr, boolean shouldMoveChildren) {
		// The type, the location and initialize() are done first, so initialize() sees no copied
		// attributes. The parent is still null, so setAttribute events from the copy go nowhere.
		this(element.getType(), addr);
		// automatically copy attributes, ignoring any empty ones
		for (Map.Entry<String, Object> e : element.getAttributes().entrySet()) {
			if (e.getValue() != null) {
				setAttribute(e.getKey(), e.getValue());
			}
		}

		// automatically copy children (added directly to parent)
		if (shouldMoveChildren && element instanceof ComponentBase) {
			// Works on a snapshot because removeChild changes the source's list during the loop.
			// Children are moved, not shared. The base addChild throws
			// UnsupportedOperationException, so a source with children needs a subclass that
			// overrides it.
			List<? extends ComponentBase> children =
					new ArrayList<ComponentBase>(((ComponentBase) element).getChildren());
			for (ComponentBase child: children) {
				((ComponentBase) element).removeChild(child);
				addChild(child, -1);
			}
		}
	}

	/**
	 * Creates new component model with specified component type and location.
	 *
	 * @param type component type
	 * @param location the absolute location (URI or file) or (optionally) relative
	 *  path within the image - depending on component type 
	 */
	protected ComponentBase(String type, String location) {
		// type is final and required, while location may be null; serialize then omits it.
		if (type == null) {
			throw new IllegalArgumentException("Component type cannot be null");
		}
		this.type = type;
		this.location = location;
		// Called from the constructor before subclass field initializers run, so overrides must
		// not rely on their own initialized fields.
		initialize();
	}

	/**
	 * Allows subclasses to perform any additional initializations.
	 */
	protected void initialize() {
		// nothing to do by default
	}

	public ComponentBase getParent() {
		return parent;
	}

	public void setParent(ComponentBase parent) {
		this.parent = parent;
	}

	// children are not supported by default
	@SuppressWarnings("unused")
	public void addChild(ComponentBase element, int index) {
		throw new UnsupportedOperationException("Model element doesn't support children");
	}

	// children are not supported by default
	@SuppressWarnings("unused")
	public void removeChild(ComponentBase element) {
		throw new UnsupportedOperationException("Model element doesn't support children");
	}

	// children are not supported by default
	@SuppressWarnings("unused")
	public void swapChildren(ComponentBase element1, ComponentBase element2) {
		throw new UnsupportedOperationException("Model element doesn't support children");
	}

	public List<? extends ComponentBase> getChildren() {
		return Collections.emptyList();
	}

	// inherit JavaDoc
	public String getType() {
		return type;
	}

	// propagates the event up to the parent, if any
	protected void fireModelChanged(ModelChangedEvent e) {
		// Events bubble up toward the root. Without a parent the event is dropped here unless a
		// subclass overrides this method.
		if (parent != null) {
			parent.fireModelChanged(e);
		}
	}

	/**
	 * Fires model changed event when an element has been added to model.
	 *
	 * @param child the added element
	 * @param parent the parent for added element
	 * @param pos position after parent, 0 - first position
	 * @throws IllegalArgumentException on improper model state
	 */
	protected void fireElementAdded(Object child, Object parent, int pos) {
		Assert.isNotNull(child);
		Assert.isNotNull(parent);
		// 1 - element added
		fireModelChanged(new ModelChangedEvent(ModelChangedEvent.ADD, child, parent, pos));
	}

	/**
	 * Fires model changed event when an element has been removed from model.
	 *
	 * @param child the removed element
	 * @param parent the parent for removed element
	 * @param pos position after parent, 0 - first position
	 * @throws IllegalArgumentException on improper model state
	 */
	protected void fireElementRemoved(Object child, Object parent, int pos) {
		Assert.isNotNull(child);
		Assert.isNotNull(parent);
		// 2 - element removed
		fireModelChanged(new ModelChangedEvent(ModelChangedEvent.REMOVE, child, parent, pos));
	}

	/**
	 * Fires model changed event when some element attribute has been modified.
	 *
	 * @param object the changed element
	 * @param property modified attribute name
	 * @param oldValue old property value, or null if not available
	 * @param newValue the new property value
	 * @throws IllegalArgumentException on improper model state
	 */
	protected void fireElementChanged(Object object, String property, Object oldValue, Object newValue) {
		Assert.isNotNull(object);
		Assert.isNotNull(property);
		fireModelChanged(new ModelChangedEvent(object, property, oldValue, newValue));
	}

	/**
	 * Fires model changed event when some element (parent) has been modified
	 * (its two children have been swapped).
	 *
	 * @param child1 first child
	 * @param child2 second child
	 * @param parent the changed element
	 * @throws IllegalArgumentException on improper model state
	 */
	protected void fireElementsSwapped(Object child1, Object child2, Object parent) {
		Assert.isNotNull(child1);
		Assert.isNotNull(child2);
		Assert.isNotNull(parent);
		fireModelChanged(new ModelChangedEvent(parent, child1, child2));
	}

	/**
	 * Compares two objects in null-safe manner.
	 *
	 * @param s1 first object
	 * @param s2 second object
	 * @return true if objects are equal (or both null), otherwise false
	 */
	@SuppressWarnings("unused")
	protected boolean safeCompare(Object s1, Object s2) {
		// The identity check also covers both values being null.
		if (s1 == s2) {
			return true;
		} else if (s1 == null || s2 == null) {
			return false;
		}
		return s1.equals(s2);
	}

	/**
	 * Checks if specified model is acceptable for a shared model 
	 * attribute value or parent. 
	 * 
	 * @param model given model  
	 */
	protected void checkModelParameter(Object model) {
		// Null gives NullPointerException; any object that is not a ComponentBase gives
		// IllegalArgumentException.
		if (model == null) {
			throw new NullPointerException("Null objects are not accepted");
		}
		if (model instanceof ComponentBase) {
			return;
		}
		throw new IllegalArgumentException("Alien model objects are not supported currently");
	}

	// inherit JavaDoc
	@SuppressWarnings("unchecked")
	public <T> T getAttribute(String name) {
		// The cast is unchecked, so a wrong T shows up as ClassCastException at the caller's
		// assignment, not here.
		return (T) attributes.get(name);
	}

	// returns the attribute value, or the given default if it isn't set
	public <T> T getAttribute(String name, T defaultValue) {
		Object v = getAttribute(name);
		// A key stored with a null value reads the same as an absent key, and the has* methods
		// treat it as absent too.
		return v != null ? (T)v : defaultValue; 
	}

	/**
	 * Validates given value to be one of supported attribute
	 * types. Supported values are null and instances of
	 * {@link String}, {@link Integer}, {@link Boolean}.
	 * 
	 * @param value value to check  
	 * @throws IllegalArgumentException on invalid attribute value  
	 */
	protected void validateAttributeValue(Object value) {
		// Null passes, so setAttribute(name, null) keeps the key with a null value; serialize
		// skips such entries.
		if (value == null) {
			return;
		}
		if (value instanceof String) {
			return;
		}
		if (value instanceof Boolean) {
			return;
		}
		if (value instanceof Integer) {
			return;
		}
		throw new IllegalArgumentException("Invalid attribute value: " + value);
	}

	// inherit JavaDoc
	public <T> void setAttribute(String name, T value) {
		// Does nothing when the value equals the current one, so setStartLevel(3) called twice
		// fires one event. Validation comes before put, so an invalid value leaves the map
		// unchanged.
		if (!safeCompare(getAttribute(name), value)) {
			Object oldValue = getAttribute(name);
			validateAttributeValue(value);
			attributes.put(name, value);
			fireElementChanged(this, name, oldValue, value);
		}
	}

	/** Removes component attribute  
	 * @param name attribute mapping key
	 * @return current attribute value  
	 */
	public <T> T removeAttribute(String name) {
		// Unlike setAttribute, this fires an event even when the key was absent, with old and new
		// both null.
		@SuppressWarnings("unchecked")
		T oldValue = (T) attributes.remove(name);
		fireElementChanged(this, name, oldValue, null);
		return oldValue;
	}

	// inherit JavaDoc
	public Map<String, Object> getAttributes() {
		// Returns a copy, so changing the returned map does not affect this component.
		return new HashMap<String, Object>(attributes);
	}

	/**
	 * The match is case-sensitive and null never matches: "lazy" passes, while "Lazy" and null
	 * throw. possibleValues must not contain null.
	 */
	protected void checkEnumeration(String value, String[] possibleValues) {
		for (int i = 0; i < possibleValues.length; i++) {
			String possible = possibleValues[i];
			if (possible.equals(value)) {
				return;
			}
		}
		throw new IllegalArgumentException("'" + value + "' is not legal value for this attribute");
	}


	// XML serialization

	// writes this component, its attributes and children under the given node
	public <T> void serialize(XMLSerializer.Node<T> parent) {
		// close() comes after the child loop so nested elements end up inside this element.
		XMLSerializer.Node<XMLSerializer.Node<T>> node = parent.child("element")
			.attr("type", type);
		if (location != null) {
			node.attr("location", location);
		}
		// store attributes first
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			// Null values are skipped, and subclasses can exclude keys through
			// shouldSerializeAttribute.
			if (entry.getValue() != null) {
				String entryKey = entry.getKey();
				if (shouldSerializeAttribute(entryKey)) {
					serializeAttribute(entryKey, entry.getValue(), node);
				}
			}
		}
		List<? extends ComponentBase> children = getChildren();
		// store children recursively
		for (ComponentBase child : children) {
			child.serialize(node);
		}
		node.close();
	}

	// add component attribute to node
	private static <T> void serializeAttribute(String key, Object value, XMLSerializer.Node<T> node)
		throws IllegalArgumentException {

		// These type names must match the ones deserializeAttribute accepts, and they cover
		// exactly the types validateAttributeValue allows.
		String type; 
		if (value instanceof String) {
			type = "string";
		} else if (value instanceof Integer) {
			type = "int";
		} else if (value instanceof Boolean) {
			type = "bool";
		} else {
			throw new IllegalArgumentException("Unsupported attribute type: " + value);
		}
		// Only an empty String produces empty text, so such a value disappears on reload.
		String sValue = value.toString();
		// empty attributes are not stored
		if (sValue.length() == 0) {
			return ;
		}
		node.child("attribute")
			.attr("type", type)
			.attr("value", sValue)
			.attr("name", key)
			.close();
	}

	/**
	 * Validates and parses stored attribute value data.
	 * 
	 * @param type attribute type: "string", "int" or "bool"
	 * @param value stored attribute value  
	 * @return strong-type simple attribute
	 * @throws IllegalArgumentException on invalid attribute type or non-parseable value
	 */
	public static Object deserializeAttribute(String type, String value) throws IllegalArgumentException {
		// Inverse of serializeAttribute. ("int", "42") gives Integer 42, ("int", " 42") throws,
		// and ("bool", "yes") gives false.
		Object attribute;
		if (value == null) {
			throw new IllegalArgumentException("Attribute values cannot be missing/null");
		}
		if ("string".equals(type)) {
			attribute = value;
		} else if ("int".equals(type)) {
			try {
				attribute = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Attribute value '" + value + "' is not valid number");
			}
		} else if ("bool".equals(type)) {
			// parseBoolean never fails; any text other than a case-insensitive "true" gives false.
			attribute = Boolean.parseBoolean(value);
		} else {
			throw new IllegalArgumentException("Unsupported attribute type: " + type);
		}
		return attribute;
	}

	// inherit JavaDoc
	public String getLocation() {
		return location;
	}

	/**
	 * Replaces component location with specified value.
	 *
	 * @param location new component location
	 */
	public void setLocation(String location) {
		// Fires no change event. AbstractBundleModel's equals and hashCode use the location, so
		// change it only while the model is outside hash-based collections.
		this.location = location;
	}

	/**
	 * Returns descriptive string representation for serialization debug purposes.
	 * 
	 * @return the descriptive string for this model
	 */
	@Override
	public String toString() {
		return getType() + "[" + getLocation() + "]";
	}

	/**
	 * Determines if the given value should be serialized. This method is called
	 * from {@link #serialize(com.zalnoren.tools.builder.XMLSerializer.Node)} when
	 * processing all attributes.
	 * <p>
	 * Default implementation returns <code>true</code> - all attributes are serialized,
	 * non-serializable values must override this method to return <code>false</code>.
	 * 
	 * @param attr the attribute key
	 * @return <code>true</code> (default implementation always returns <code>true</code>).
	 */
	protected boolean shouldSerializeAttribute(@SuppressWarnings("unused") String attr) {
		return true;
	}
}
