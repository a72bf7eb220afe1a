/*
 * Holds the extension's localized message strings in public static fields, which the Eclipse NLS
 * mechanism fills once, at class load, by matching each field name to a key in the named bundle.
 */
package com.zalnoren.tools.osgimanagement.ext;

import org.eclipse.osgi.util.NLS;

/**
 * 
 * The class is responsible for providing the String messages used throughout the framework-tree extension. The
 * messages are localized.
 * 
 */
public final class NLSMessages extends NLS {

	/**
	 * Field names must equal bundle keys exactly; renaming one side alone leaves that message
	 * unresolved.
	 */
	public static String OSGI_Ext_Edit_Configureables;
	public static String OSGI_Ext_List_Config_Error;
	public static String OSGI_Ext_Read_Config_Error;
	/**
	 * Bound with the framework name and file name, so its text can use {0} and {1}.
	 */
	public static String OSGI_Ext_Write_Config_Error;
	public static String OSGI_Ext_Write_Config_Connection_Error;
	public static String OSGI_Ext_Edit_Configureables_Error;
	public static String OSGI_Ext_Edit_Config_Editor;
	public static String OSGI_Ext_Enable_Addons;
	public static String OSGI_Ext_Enable_Addons_Error;
	public static String OSGI_Ext_Disable_Addons;
	public static String OSGI_Ext_Disable_Addons_Error;
	public static String OSGI_Ext_Add_Addons;
	public static String OSGI_Ext_Add_AddonFile;
	public static String OSGI_Ext_Add_Addons_Error;
	public static String OSGI_Ext_Error_Connection_Closed;

	/**
	 * Base name of the properties bundle read by the static initializer below.
	 */
	private static final String BUNDLE_NAME = "com.zalnoren.tools.osgimanagement.ext.messages"; //$NON-NLS-1$

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, NLSMessages.class);
	}
}
