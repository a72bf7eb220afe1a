/*
 * Holds the plug-in's translated UI strings. When the class is first loaded, the static block has
 * NLS.initializeMessages fill each public static String field from the bundle entry whose key
 * equals the field name. For each field it uses the locale-suffixed properties variant that best
 * matches the runtime locale, falling back to the base file. The fields must therefore stay
 * public, static and non-final, and renaming a field needs the same rename of its key in every
 * properties file.
 */
package com.zalnoren.tools.par;

import org.eclipse.osgi.util.NLS;

public final class NLSMessages extends NLS {

  /**
   * Field names are the lookup keys and are matched exactly, case included. A field with no entry
   * in the bundle is set to an "NLS missing message" text instead of null, so a misspelt key shows
   * up as that text in the UI rather than as a crash.
   */
  public static String ParEditor_SectionGeneral_Add;
  public static String ParEditor_SectionGeneral_Edit;
  public static String ParEditor_SectionGeneral_Remove;
  public static String ParEditor_SectionGeneral_Up;
  public static String ParEditor_SectionGeneral_Down;
  public static String ParEditor_SectionGeneral_Browse;
  public static String ParEditor_SectionActions_Title;
  public static String ParEditor_SectionActions_Text;
  public static String ParEditor_LinkExport_Text;
  public static String ParEditor_LinkExport_Descr;
  public static String ParEditor_SectionContent_Title;
  public static String ParEditor_SectionContent_Text;
  public static String ParEditor_LinkDevReq_Text;
  public static String ParEditor_LinkDevReq_Descr;
  public static String ParEditor_LinkCatProp_Text;
  public static String ParEditor_LinkCatProp_Descr;
  public static String ParEditor_LinkDep_Text;
  public static String ParEditor_LinkDep_Descr;
  /**
   * Field order and the blank-line grouping play no part in loading, because entries are matched
   * by name only; a new key can go anywhere in the list as long as the properties files get the
   * same key.
   */
  public static String ParEditor_SectionIcons_Text;
  public static String ParEditor_SectionIcons_Descr;
  public static String ParEditor_SectionIcons_Col0;
  public static String ParEditor_SectionIcons_Col1;
  public static String ParEditor_SectionIcons_TitleAdd;
  public static String ParEditor_SectionIcons_TextAdd;
  public static String ParEditor_SectionIcons_TitleEdit;
  public static String ParEditor_SectionIcons_TextEdit;
  public static String ParEditor_SectionIcons_TitleBrowse;
  public static String ParEditor_SectionIcons_Url;
  public static String ParEditor_SectionIcons_MimeType;
  public static String ParEditor_SectionIcons_ErrorNoUrl;
  public static String ParEditor_SectionIcons_ErrorNoMimeType;
  public static String ParEditor_SectionIcons_ErrorNotUnique;
  public static String ParEditor_SectionDevReq_Text;
  public static String ParEditor_SectionDevReq_Descr;
  public static String ParEditor_SectionDevReq_Col0;
  public static String ParEditor_SectionDevReq_Col1;
  public static String ParEditor_SectionCatProp_Text;
  public static String ParEditor_SectionCatProp_Descr;
  public static String ParEditor_SectionCatProp_Col0;
  public static String ParEditor_SectionCatProp_Col1;
  public static String ParEditor_SectionPair_TitleAdd;
  public static String ParEditor_SectionPair_TextAdd;
  public static String ParEditor_SectionPair_TitleEdit;
  public static String ParEditor_SectionPair_TextEdit;
  public static String ParEditor_SectionPair_Name;
  public static String ParEditor_SectionPair_Value;
  public static String ParEditor_SectionPair_ErrorNoName;
  public static String ParEditor_SectionPair_ErrorNoValue;
  public static String ParEditor_SectionPair_ErrorNotUnique;
  public static String ParEditor_SectionDepend_Text;
  public static String ParEditor_SectionDepend_Descr;

  /**
   * Adding a field without adding its key leaves only the missing-message text at run time;
   * nothing fails at compile time, so new keys need checking in the properties files.
   */
  public static String ParPageOverview_Title;
  public static String ParPageOverview_TestingSectionDescription;
  public static String ParPageDevReq_Title;
  public static String ParPageCatProp_Title;
  public static String ParPageDependencies_Title;

  public static String ParSectionGeneralInfo_Title;
  public static String ParSectionGeneralInfo_Descr;
  public static String ParSectionGeneralInfo_Id;
  public static String ParSectionGeneralInfo_Version;
  public static String ParSectionGeneralInfo_TitleUser;
  public static String ParSectionGeneralInfo_DescrUser;
  public static String ParSectionGeneralInfo_DisplayName;
  public static String ParSectionGeneralInfo_Description;
  public static String ParSectionGeneralInfo_TitleVendor;
  public static String ParSectionGeneralInfo_DescrVendor;
  public static String ParSectionGeneralInfo_VendorName;
  public static String ParSectionGeneralInfo_VendorUrl;
  public static String ParSectionGeneralInfo_VendorDescription;
  public static String ParSectionGeneralInfo_TitleCopyright;
  public static String ParSectionGeneralInfo_DescrCopyright;
  public static String ParSectionGeneralInfo_CopyrightUrl;
  public static String ParSectionGeneralInfo_Copyright;

  public static String ParSectionDependencies_ErrorNoScheme;
  public static String ParSectionDependencies_ErrorUnknownPluginModel;
  public static String ParSectionDependencies_ErrorUnknownScheme;

  public static String ParBundleProvider_GroupName;

  public static String AddDialog_Title;
  public static String AddDialog_SubTitle;
  public static String AddDialog_Description;
  public static String AddDialog_ParRef;
  public static String AddDialog_ParRefMsg;
  public static String AddDialog_ParRefLabel;

  public static String ParModel_ErrorUnknownMimeType;
  public static String ParModel_ErrorReqAttrib;
  public static String ParModel_ErrorReqElement;
  public static String ParModel_ErrorReqData;
  public static String ParModel_ErrorData;

  /**
   * After loading the values are plain strings, and nothing in this class formats them; any
   * argument substitution happens where they are used.
   */
  public static String XmlDocument_parserConfigError;
  public static String XmlDocument_ioError;
  public static String XmlDocument_formatError;
  public static String XmlDocument_noElement;

  public static String ParExporter_TaskExport;
  public static String ParExporter_ErrorNoProvider;
  public static String ParExporter_ErrorNoInstallItem;

  public static String ParImporter_ErrorMkdir;

  public static String ParNewProject_Title;

  public static String ParNewProject_Settings_Text;
  public static String ParNewProject_Settings_Descr;

  public static String ParNewProject_Info_Text;
  public static String ParNewProject_Info_Descr;

  public static String ParNewProject_Info_Group;
  public static String ParNewProject_Info_Id;
  public static String ParNewProject_Info_Version;
  public static String ParNewProject_Info_DisplayName;
  public static String ParNewProject_Info_Description;
  public static String ParNewProject_Info_VendorName;
  public static String ParNewProject_Info_VendorUrl;
  public static String ParNewProject_Info_VendorDescr;
  public static String ParNewProject_Info_NoId;
  public static String ParNewProject_Info_NoVer;

  public static String ParExport_Title;

  public static String ParExport_Descr;

  public static String ParExport_LabelProject;

  public static String ParExport_LabelFileName;

  public static String ParExport_BtnBrowse;

  public static String ParExport_SpecifyFileError;
  public static String ParExport_InvalidFileNameError;
  public static String ParExport_FileExistsError;
  public static String ParExport_NoProjectError;

  public static String ParExport_FileExistsWarning;

  public static String ParImport_Title;

  public static String ParImport_Descr;

  public static String ParImport_LabelFileName;

  public static String ParImport_BtnBrowse;

  public static String ParImport_SpecifyFileError;
  public static String ParImport_FileNotExistsError;

  public static String ParInstallationProvider_Name;
  public static String ParInstallationProvider_Prepare;

  /**
   * All fields, these last ones included, are assigned in one pass when the class initializes, and
   * the first read of any field triggers that load.
   */
  public static String ParProcessor_Name;
  public static String ParProcessor_Mgmt_Agent_Not_Avail;
  public static String ParProcessor_Installing_PAR_Applications;
  public static String ParProcessor_Parsing_PAR_Items;
  public static String ParProcessor_Retrieve_Installed_Applications;
  public static String ParProcessor_Duplicated_Applications;
  public static String ParProcessor_Select_PARS_For_Update;

  /**
   * Base name of the properties bundle, resolved as com/zalnoren/tools/par/messages.properties plus
   * locale-suffixed variants. The static block below loads it when the class is first used.
   */
  private final static String BUNDLE_NAME = "com.zalnoren.tools.par.messages"; //$NON-NLS-1$

  static {
    // Initialize resource bundle.
    NLS.initializeMessages(BUNDLE_NAME, NLSMessages.class);
  }

}
