package com.zalnoren.tools.builder;

import com.zalnoren.tools.common.PDEConstants;
import com.zalnoren.tools.common.model.BundleInfo;

/**
 * Also exposes the PDEConstants constants to every bundle component.
 */
public interface BundleComponent extends BundleInfo, Component, PDEConstants {

	/** Component type. */
	String							TYPE						= "com.zalnoren.tools.builder.osgiBundle";
	
	/** The prefix of the location of component from PDE target */
	String							PDE_LOCATION_SCHEME			= "target";
	/**
	 * Locations taken from the PDE target start with "target:". The separator below is the same
	 * ":" character.
	 */
	String							PDE_LOCATION_PREFIX			= PDE_LOCATION_SCHEME + ":";
	String							PDE_LOCATION_SEPARATOR			= ":";
	
	/** Start policy: component start level is the default one (as defined in the ImageDescription) */
	String         				START_POLICY                = "true";
	/** Start policy: component is loaded but not started */
	String         				LAZY_POLICY                 = "lazy";
	/** Start policy: component is not started. */
	String         				NO_POLICY                   = "false";	
	/** Start policy: component is installed only when image is loaded to the target. */
	String						NO_INSTALL_POLICY				= "no_install";
	
	/** Bundle type: Support bundle */
	String TYPE_FRAGMENT = "fragment";

	/** Bundle type: Framework bundle */
	String TYPE_HOST = "host";

	/**
	 * Gets the component start-level.
	 * 
	 * @return The component start level.
	 */
	int getStartLevel();

	/** Gets the component activation policy. */
	String getActivationPolicy();

	/**
	 * Gets the component type such as framework (host) or support (fragment)
	 * bundle.
	 * 
	 * @return Returns the component type.
	 */
	String getBundleType();
	
	/**
	 * Returns the Multi-Bootini location URI, if any.
	 * @return the Multi-Bootini location URI, if any, or null
	 */
	String getBootIni();
	
}
