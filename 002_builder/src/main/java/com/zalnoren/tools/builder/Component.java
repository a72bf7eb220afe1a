package com.zalnoren.tools.builder;

import java.util.Map;

/**
 * Interface that should be implemented by all components.
 */
public interface Component {
	
	/**
	 * The name attribute used for visualization.
	 */
	public static final String		NAME_ATTR						= "com.zalnoren.tools.builder.nameAttribute";
	
	/**
	 * The description attribute.
	 */
	public static final String		DESCRIPTION_ATTR				= "com.zalnoren.tools.builder.descriptionAttribute";
	
	/**
	 * The ID attribute.
	 */
	public static final String		ID_ATTR							= "com.zalnoren.tools.builder.idAttribute";
	
	/**
	 * The version attribute.
	 */
	public static final String		VERSION_ATTR					= "com.zalnoren.tools.builder.versionAttribute";
	
	/** The attribute, defining the EE profiles provided by that component.
	 * Typically, during the description validation it is ensured that no description includes two components, providing same EE profile.
	 */
	public static final String EE_PROFILES_ATTR                 = "com.zalnoren.tools.builder.eeProfiles";
	
	/** The attribute holding the {@link ToolchainComponent} that can be used for building
	 * with this component.
	 */
	public static final String TOOLCHAIN_ATTR                 = "com.zalnoren.tools.builder.toolchain";
	
	/**
	 * Gets attribute by name.
	 * 
	 * @param attributeName name of the attribute
	 * @param <T> type of the attribute
	 * 
	 * @return attribute value as <T>, or <code>null</code> if not found
	 */
	<T> T getAttribute(String attributeName);

	/**
	 * Returns component attributes map.
	 * 
	 * @return component attributes map
	 */
	Map<String, Object> getAttributes();

	/**
	 * Gets component type. The returned string is used in the image description
	 * XML.
	 * 
	 * @return The component type.
	 */
	String getType();

	/**
	 * Gets the image description that contains this component.
	 * 
	 * @return Returns the image description.
	 */
	ImageDescription getImageDescription();
	
	/**
	 * Returns the location of this component.
	 * @return the location of this component
	 */
	String getLocation();
}
