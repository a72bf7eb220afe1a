package com.zalnoren.tools.par;

/**
 * Help context IDs, each PREFIX plus a suffix, e.g. PAR_NEW_WIZARD is
 * "com.zalnoren.tools.par.par_new_wizard".
 */
public interface IHelpContextIds {

  /**
   * Changing PREFIX changes every ID below at once.
   */
  final static String PREFIX = "com.zalnoren.tools.par."; //$NON-NLS-1$

  // ... PAR editor
  final static String PAR_EDITOR_OVERVIEW = PREFIX + "par_editor_overview"; //$NON-NLS-1$

  final static String PAR_EDITOR_DEVICE_REQUIREMENTS = PREFIX + "par_editor_device_requirements"; //$NON-NLS-1$

  final static String PAR_EDITOR_CATALOG_PROPERTIES = PREFIX + "par_editor_catalog_properties"; //$NON-NLS-1$

  final static String PAR_EDITOR_DEPENDENCIES = PREFIX + "par_editor_dependencies"; //$NON-NLS-1$

  // ... Icons
  final static String PAR_EDITOR_ADD = PREFIX + "par_editor_add"; //$NON-NLS-1$

  final static String PAR_DIALOG_ICON = PREFIX + "par_dialog_icon"; //$NON-NLS-1$

  final static String PAR_DIALOG_NAME_VALUE = PREFIX + "par_dialog_name_value"; //$NON-NLS-1$

  final static String PAR_NEW_WIZARD = PREFIX + "par_new_wizard"; //$NON-NLS-1$

  final static String PAR_EXPORT_WIZARD = PREFIX + "par_export_wizard"; //$NON-NLS-1$

  final static String PAR_IMPORT_WIZARD = PREFIX + "par_import_wizard"; //$NON-NLS-1$

}
