package com.zalnoren.tools.builder.ui.subsystem.wizards;

/**
 * Help context ids for the subsystem wizard and editor pages. Each id is PREFIX plus a suffix, for
 * example "com.zalnoren.tools.builder.ui.subsystem_editor_content".
 */
public interface IHelpContextIds {

    /** The prefix for the ids. */
	static final String PREFIX = "com.zalnoren.tools.builder.ui."; //$NON-NLS-1$
    
	// Wizards
	/** <code>NewSubsystemProjectWizard</code> id - contains new subsystem project creation wizard with its steps. */
	public static final String NEW_PROJ_WIZARD = PREFIX + "new_proj_wizard"; //$NON-NLS-1$

	// Subsystem Editor
	public static final String EDITOR_OVERVIEW = PREFIX + "subsystem_editor_overview"; //$NON-NLS-1$
	public static final String EDITOR_CONTENT = PREFIX + "subsystem_editor_content"; //$NON-NLS-1$
	public static final String EDITOR_CAPABILITIES = PREFIX + "subsystem_editor_capabilities"; //$NON-NLS-1$
	public static final String EDITOR_REQUIREMENTS = PREFIX + "subsystem_editor_requirements"; //$NON-NLS-1$
	public static final String EDITOR_EXPORT = PREFIX + "subsystem_editor_export"; //$NON-NLS-1$
	public static final String EDITOR_IMPORT = PREFIX + "subsystem_editor_import"; //$NON-NLS-1$

}
