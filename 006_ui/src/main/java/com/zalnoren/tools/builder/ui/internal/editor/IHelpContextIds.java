package com.zalnoren.tools.builder.ui.internal.editor;

/**
 * Defines the help context identifiers for the plug-in.
 * 
 *  <b>NOTE: This interface is for internal use only. If you implement it directly or indirectly, 
 *  your code may break, because we will extend/change this API as we see fit.</b>
 */
public interface IHelpContextIds {	
	/**
	 * The context ID prefix.
	 */
	public static final String PREFIX = "com.zalnoren.tools.builder."; //$NON-NLS-1$

	// pages/views IDs
	public static final String IMAGE_EDITOR = PREFIX + "image_editor_context"; //$NON-NLS-1$
	
	// dialogs IDs
	public static final String ADD_BUNDLES_DIALOG = PREFIX + "add_bundles_dialog"; //$NON-NLS-1$
	/**
	 * Each ID is PREFIX plus a suffix. ADD_RES_DIALOG, for example, is
	 * "com.zalnoren.tools.builder.add_res_dialog". Help contexts are looked up by this full string,
	 * so changing a value detaches its help.
	 */
	public static final String ADD_RES_DIALOG = PREFIX + "add_res_dialog"; //$NON-NLS-1$
	public static final String ADD_REQ_BUNDLES_DIALOG = PREFIX + "add_req_bundles_dialog"; //$NON-NLS-1$
	public static final String ADD_VM_DIALOG = PREFIX + "add_vm_dialog"; //$NON-NLS-1$	
	public static final String BUNDLE_PROPS_DIALOG = PREFIX + "bundle_props_dialog"; //$NON-NLS-1$	
	
	// wizards IDs
	public static final String EXPORT_WIZARD = PREFIX + "export_wizard"; //$NON-NLS-1$
	public static final String OSGI_SELECT_WIZARD = PREFIX + "osgi_select_wizard"; //$NON-NLS-1$
	public static final String NEW_IMAGE_WIZARD =  PREFIX + "new_image_wizard";//$NON-NLS-1$
	public static final String NEW_IMAGE_FROM_FW_WIZARD =  PREFIX + "new_image_from_fw_wizard";//$NON-NLS-1$
	
	//Actions
	public static final String SYNCHRONIZE_BUNDLES_DIALOG = PREFIX + "synchronize_bundles_dialog";//$NON-NLS-1$	
}
