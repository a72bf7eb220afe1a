package com.zalnoren.tools.builder;

import com.zalnoren.tools.builder.model.ValidationStatus;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * A set of components plus description-level attributes. Results from validate are kept and
 * returned by getStatus until the next validation. save writes the current state, including any
 * component that was added or removed.
 */
public interface ImageDescription {

	/**
	 * Defines whether tooling bundles (e.g Builder compiler support bundles) should be included
	 */
	public static final String INCLUDE_TOOLING_ATTR = "com.zalnoren.tools.builder.includeTooling";
	
	/**
	 * Defines whether mBSA bundles will be included
	 */
	public static final String INCLUDE_MBSA_ATTR = "com.zalnoren.tools.builder.includemBSA";

	/**
	 * Defines whether included bundles' classes should be stripped
	 */
	public static final String STRIP_DEBUG_ATTR = "com.zalnoren.tools.builder.stripDebugInfo";

	/**
	 * Defines whether test environment bundles will be included
	 */
	public static final String INCLUDE_TEST_ENV_ATTR = "include.test.environment";

	/**
	 * Defines whether subsystem bundles will be included
	 */
	public static final String INCLUDE_SUBSYSTEM_ATTR = "com.zalnoren.tools.builder.includeSubsystem";
	
	/**
	 * The attribute which defines whether the description is "dirty" - e.g. a component was added/removed.
	 */
	public static final String  DIRTY_ATTR = "dirty";
	
	/**
	 * This is a plain key, unlike the fully qualified Component.NAME_ATTR, and is not
	 * interchangeable with it. DIRTY_ATTR and INCLUDE_TEST_ENV_ATTR are also unprefixed.
	 */
	public static final String NAME_ATTR = "name"; 
	
	/**
	 * Get name.
	 * 
	 * @return The name.
	 */
	String getName();
	
	/**
	 * Gets list of components.
	 * 
	 * @return List of {@link Component}.
	 */
	List<Component> getComponents();

	/**
	 * Gets list of components from the specified type.
	 * 
	 * @param clazz subclass of {@link Component}
	 * @return List of subclass type.
	 */
	<T extends Component> List<T> getComponents(Class<T> clazz);
	
	/**
	 * Performs validation of the image description model.
	 * Any new errors are stored internally and are accessed via
	 * {@link #getStatus()}
	 */
	void validate();

	/**
	 * Gets the last validation status.
	 * 
	 * @return list of {@link ValidationStatus}.
	 */
	List<ValidationStatus> getStatus();

	/**
	 * Get attribute by name.
	 * 
	 * @param attributeName name of the attribute
	 * @param <T> type of the attribute
	 * @return attribute value as bundle provider-specific <T>, or <code>null</code> if not found
	 */
	<T> T getAttribute(String attributeName);

	/**
	 * Returns description attributes map
	 * 
	 * @return description attributes map
	 */
	Map<String, Object> getAttributes();
	
	/**
	 * Returns the location of this description.
	 * @return the location of this description
	 */
	String getLocation();
	
	/**
	 * Persists the actual state of the description to the output stream
	 * @param os the output stream to write to
	 * @return the status of the save operation
	 */
	IStatus save(OutputStream os);
}
