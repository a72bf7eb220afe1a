package com.zalnoren.tools.builder.spi;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.common.SourceLookupUtils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.pde.core.plugin.IPluginModelBase;

/**
 * Bundle model backed by the generic attributes of ComponentBase. Equality uses symbolic name and
 * version when both sides have them, and falls back to location otherwise.
 */
public abstract class AbstractBundleModel extends ComponentBase implements BundleModel {
	/** Attribute key: bundle start level specification. */
	private static final String STARTLEVEL_ATTR = "startLevel";

	/** Attribute key: bundle activation policy. */
	private static final String ACTIVATION_POLICY_ATTR = "activationPolicy";

	/** Attribute key: destination boot.ini file for this bundle. */
	private static final String BOOT_INI_ATTR = "bootIni";

	/** Allowed attribute values for {@link #ACTIVATION_POLICY_ATTR}. */
	private static final String[] ACTIVATION_POLICY_VALUES = new String[] {
		"true", "lazy", "false", "no_install"
	};

	/** Value returned when a bundle attribute isn't available ({@link #getSymbolicName()} or {@link #getVersion()})*/ 
	public static final String NOT_AVAILABLE = "(not available)";

	public AbstractBundleModel(ComponentBase element) {
		super(element);
	}

	/**
	 * The null check has to follow super(), so a null location is rejected right after the base
	 * constructor runs. Bundles built through this constructor always have a location, which
	 * equals and hashCode dereference.
	 */
	public AbstractBundleModel(String location) {
		super("com.zalnoren.tools.builder.osgiBundle", location);
		if (location == null) {
			throw new IllegalArgumentException("Bundle location cannot be null");
		}
	}

	/**
	 * Returns the image description containing this bundle.
	 *
	 * @return the image description containing this bundle model, or null if the parent isn't one
	 */
	public ImageDescription getImageDescription() {
		ComponentBase parent = getParent();
		return parent instanceof ImageDescription ? (ImageDescription)parent : null;
	}

	/**
	 * Returns the start level for this bundle.
	 *
	 * @return the start level for this bundle, or 0 if not available
	 */
	public int getStartLevel() {
		// Only Integer values are expected under this key. setStartLevel stores one by autoboxing,
		// and the result is unboxed to int here.
		return getAttribute(STARTLEVEL_ATTR, Integer.valueOf(0));
	}

	/**
	 * Tests if a start level is available for this bundle.
	 *
	 * @return true if a start level is available, otherwise false
	 */
	public boolean hasStartLevel() {
		// This returns true even for a stored level of 0, which getStartLevel cannot tell apart
		// from an unset level.
		if ((getAttribute(STARTLEVEL_ATTR)) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the start level for this bundle.
	 *
	 * @param value the value to set
	 */
	public void setStartLevel(int value) {
		setAttribute(STARTLEVEL_ATTR, value);
	}

	/**
	 * Sets the activation policy for this bundle.
	 *
	 * @param value the value
	 * @see #getActivationPolicy()
	 */
	public void setActivationPolicy(String value) {
		// Rejects any value other than true, lazy, false or no_install, including null, before the
		// attribute is changed.
		checkEnumeration(value, ACTIVATION_POLICY_VALUES);
		setAttribute(ACTIVATION_POLICY_ATTR, value);
	}

	/**
	 * Returns the activation policy for this bundle.
	 *
	 * @return activation policy mode for this bundle, as string value
	 * @see #setActivationPolicy(String)
	 */
	public String getActivationPolicy() {
		// When nothing is stored, fragments default to "false" and all other bundle types to
		// "true". An explicitly stored value always wins.
		boolean isFragment = "fragment".equals(getBundleType());
		return getAttribute(ACTIVATION_POLICY_ATTR, isFragment ? "false" : "true");
	}

	/**
	 * Tests if an activation policy is available for this bundle.
	 *
	 * @return true if an activation policy is available, otherwise false
	 */
	public boolean hasActivationPolicy() {
		if ((getAttribute(ACTIVATION_POLICY_ATTR)) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Sets custom destination boot.ini for this bundle.
	 *
	 * @param name boot.ini name 
	 */
	public void setBootIni(String name) {
		setAttribute(BOOT_INI_ATTR, name);
	}

	/**
	 * Returns custom destination boot.ini for this bundle.
	 *
	 * @return boot.ini name (no path)
	 * @see #setBootIni(String)
	 */
	public String getBootIni() {
		// Returns "boot.ini" when no custom file is set; use hasBootIni to tell the two cases
		// apart.
		return getAttribute(BOOT_INI_ATTR, "boot.ini");
	}

	/**
	 * Tests if custom boot.ini is available for this bundle.
	 *
	 * @return true if custom boot.ini for this bundle is set, otherwise false
	 */
	public boolean hasBootIni() {
		if ((getAttribute(BOOT_INI_ATTR)) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns native model for this bundle. The actual type depends on the bundle model;
	 * subclasses that have a native model must provide their own implementation.
	 *
	 * @return bundle model object, <code>null</code> by default
	 */
	public Object getBundleObject() {
		return null;
	}

	/**
	 * Tells if this bundle model represents the OSGi Framework System Bundle.
	 * 
	 * @return <code>true</code> if this bundle model is the System Bundle, <code>false</code> by default.
	 */
	public boolean isSystemBundle() {
		return false;
	}
	
	/**
	 * <p>Returns source container list that will be used to generate source lookup
	 * path during the launch operation. Available when the bundle object is a PDE plug-in model.
	 * May return <code>null</code> if this bundle doesn't have available sources.
	 *
	 * @return array of source containers (may be <code>null</code>)
	 * @throws CoreException on problems while accessing underlying objects
	 */
	public ISourceContainer[] getSourceContainers() throws CoreException {
		// Only PDE plug-in models yield source containers. The base getBundleObject returns null,
		// so a subclass that does not override it always gets null here.
		Object bundleModel = getBundleObject();
		if (bundleModel instanceof IPluginModelBase) {
			return SourceLookupUtils.getSourceContainers((IPluginModelBase) bundleModel);
		}
		return null;
	}

	/**
	 * Returns string representation of this bundle in the format bundle-symbolic-name (bundle-version).
	 *
	 * @return name (version) (String) the descriptive string for this model
	 */
	public String toString() {
		// With a null version only the name is printed. Name "a.b" with version "1.0" gives "a.b
		// (1.0)".
		String result = getSymbolicName();
		String version = getVersion();
		if (version != null) {
			result += " (" + version + ")";
		}
		return result;
	}

	/**
	 * Indicates that some other AbstractBundleModel object is equal to this one.
	 * Bundle models with identical symbolic name and version (unless (not available))
	 * are considered to be equal, otherwise the bundles are compared by location.
	 *
	 * @param obj object to compare to (expected to be another AbstractBundleModel object)
	 * @return true if the given object is considered equal to this bundle model
	 */
	public boolean equals(Object obj) {
		// Name and version are compared only if both names are non-null and not NOT_AVAILABLE, and
		// neither version is NOT_AVAILABLE. A null version matches only another null version.
		// Every other case falls through to the location comparison.
		if (!(obj instanceof AbstractBundleModel)) {
			return false;
		}

		AbstractBundleModel other = (AbstractBundleModel) obj;

		String symbolicName = getSymbolicName();
		if (symbolicName != null && !symbolicName.equals(NOT_AVAILABLE)) {
			String objSymbolicName = other.getSymbolicName();
			if (objSymbolicName != null && !objSymbolicName.equals(NOT_AVAILABLE)) {
				String version = getVersion();
				if (!NOT_AVAILABLE.equals(version)) {
					String objVersion = other.getVersion();
					if (!NOT_AVAILABLE.equals(objVersion)) {
						// start comparing
						if (symbolicName.equals(objSymbolicName) &&
							(version != null ? version.equals(objVersion) : objVersion == null)) {
							return true;
						}
						return false;
					}
				}
			}
		}

		// compare by location, in case symbolic name or version isn't available
		return getLocation().equals(other.getLocation());
	}

	/**
	 * Returns hash code for this bundle model.
	 *
	 * @return hash code generated from bundle symbolic name, or from bundle location if the name isn't available.
	 * @see #equals(Object)
	 */
	public int hashCode() {
		// Based on the symbolic name when available, otherwise on location, which throws
		// NullPointerException when the location is null.
		String symbolicName = getSymbolicName();
		if (symbolicName != null && !symbolicName.equals(NOT_AVAILABLE)) {
			return symbolicName.hashCode();
		}
		return getLocation().hashCode();
	}
}
