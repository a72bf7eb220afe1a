/*
 * Holds the builder UI's user-visible texts as public static String fields. The Eclipse NLS loader
 * fills these fields from a properties bundle when the class is first initialized. Each field name
 * is the key looked up in that bundle. The fields must therefore stay in step with the keys in
 * messages.properties and in any locale variants named messages_<locale>.properties. Other code
 * reads the fields directly, and the static block at the end runs before the first such read, so
 * no caller has to start the loading itself.
 */
package com.zalnoren.tools.builder.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS follows the loader's convention and lets the static block call initializeMessages
 * without qualification. The class is final because only its static fields are used.
 */
public final class NLSMessages extends NLS
{
    /**
     * Every field here must stay public, static and non-final, because the loader assigns the
     * values reflectively and matches field names to bundle keys exactly, including case. A field
     * with no matching key is set to a placeholder text naming the missing key rather than left
     * null, so a misspelled key shows in the UI instead of throwing.
     */
    public static String AddBundlesDialog_AddBundles;
    public static String AddBundlesDialog_AddBundlesTitle;
	public static String AddBundlesDialog_ErrorClassAttribute;
	public static String AddBundlesDialog_ExtensionsException;
    public static String AddBundlesDialog_TypeLabel;
	/**
	 * Renaming any field needs the same rename of its key in the base properties file and in every
	 * locale variant. A locale variant that lacks a key falls back to the base file's value for
	 * that field, so a rename done only in the base file silently leaves translations behind.
	 */
	public static String AddEditFSResourceDialog_Add_Dialog_Title;
	public static String AddEditFSResourceDialog_Add_Message;
	public static String AddEditFSResourceDialog_Add_Title;
	public static String AddEditFSResourceDialog_Edit_Dialog_Title;
	public static String AddEditFSResourceDialog_Edit_Message;
	public static String AddEditFSResourceDialog_Edit_Title;
	public static String AddEditFSResourceDialog_File_Button;
	public static String AddEditFSResourceDialog_File_Message;
	public static String AddEditFSResourceDialog_Folder_Button;
	public static String AddEditFSResourceDialog_Folder_Message;
	public static String AddEditFSResourceDialog_Path_Label;
	/**
	 * Where a value in the bundle contains {0}-style slots, the caller must pass it through
	 * NLS.bind with its arguments in slot order. NLS.bind replaces each slot by index; shown
	 * without binding, the braces appear literally in the dialog.
	 */
	public static String AddEditFSResourceDialog_Resource_Added_Error;
	public static String AddEditFSResourceDialog_Resource_Empty_Error;
	public static String AddEditFSResourceDialog_Resource_Illigal_Chars_Error;
	public static String AddEditFSResourceDialog_Target_Absolute_Error;
	public static String AddEditFSResourceDialog_Target_Device_ID_Error;
	public static String AddEditFSResourceDialog_Target_Illigal_Chars_Error;
    public static String AddEditFSResourceDialog_Target_Parent_Folder_Error;
	public static String AddEditFSResourceDialog_Target_Path_Label;
    public static String AddEditFSResourceDialog_Variables_Button;
	public static String AddEditFSResourceDialog_Workspace_Button;
	public static String AddEditFSResourceDialog_Workspace_Message;
	public static String AddEditFSResourceDialog_Workspace_Title;
	/**
	 * Key matching is case-sensitive, so the upper-case ADDVMDialog prefix must be written exactly
	 * this way in every bundle file.
	 */
	public static String ADDVMDialog_Add_VM_Message;
	public static String ADDVMDialog_Add_VM_Title;
	public static String ADDVMDialog_Browse_Button;
	public static String ADDVMDialog_Custom_Button;
	public static String ADDVMDialog_Directory_Title;
	public static String ADDVMDialog_Empty_Name_Error;
	public static String ADDVMDialog_Empty_Type_Error;
	public static String ADDVMDialog_Incompatible_Button;
	public static String ADDVMDialog_Incorrect_Location_Error;
	public static String ADDVMDialog_Location_Label;
	public static String ADDVMDialog_Name_Label;
	public static String ADDVMDialog_Origin_Title;
	public static String ADDVMDialog_Predefined_Button;
	public static String ADDVMDialog_Type_Label;
	public static String BundlePropertiesDialog_Activation_Label;
	public static String BundlePropertiesDialog_Browse_Button;
	public static String BundlePropertiesDialog_Bundle_Label;
	public static String BundlePropertiesDialog_Bundle_Properties_Message;
	public static String BundlePropertiesDialog_Bundle_Properties_Title;
	public static String BundlePropertiesDialog_Lazy_Policy;
	public static String BundlePropertiesDialog_No_Install_Policy;
    public static String BundlePropertiesDialog_IniFile;
	public static String BundlePropertiesDialog_No_Policy;
	public static String BundlePropertiesDialog_Start_Level_Label;
	public static String BundlePropertiesDialog_Start_Policy;
    /**
     * These policy and ini-file labels are separate keys from the similarly named
     * BundlePropertiesDialog ones above. Changing the wording of one leaves the other untouched,
     * so both must be edited to keep the two views in step.
     */
    public static String BundlesSection_Target_Platform_Location;
    public static String BundlesSection_Workspace_Location;
    public static String BundlesSection_Start_Policy;
	public static String BundlesSection_No_Policy;
	public static String BundlesSection_Lazy_Policy;
    public static String BundlesSection_No_Install_Policy;
	public static String BundlesSection_IniFile;
    public static String BundlesSection_Add_Button;
	public static String BundlesSection_Remove_Button;
	public static String BundlesSection_Add_Required_Button;
    public static String BundlesSection_Up_Button;
	public static String BundlesSection_Down_Button;
	public static String BundlesSection_Edit_Button;
	public static String BundlesSection_Include_Optional_Button;
	public static String BundlesSection_Bundle_Column;
	public static String BundlesSection_Start_Level_Column;
	public static String BundlesSection_Policy_Column;
	public static String BundlesSection_Location_Column;
	public static String BundlesSection_Required_Bundles_Title;
	public static String BundlesSection_Empty_Required_Bundles_Message;
	public static String BundlesSection_Cannot_Find_Entry_State;
    public static String BundlesSection_No_Bundle_Model_Location;
    public static String BundlesSection_Cannot_Find_File_Error;
    public static String BundlesSection_Cannot_Load_Bundle;
    public static String BundlesSection_Last_Label;
    public static String BundlesSection_Maven_Label;
    public static String BundlesSection_Invalid_Location_Error;
    /**
     * Neither a blank value nor an absent key leaves these fields null: a blank value gives an
     * empty string and an absent key gives the placeholder. Callers can therefore concatenate or
     * bind them without null checks.
     */
    public static String DefaultLabelProvider_Initializing_Label_Provider_Exception;
	public static String DefaultLabelProvider_Missing_Class_Attribute;
	public static String ExternalBundlesPanel_Select_Bundles_ToAdd;
    public static String ExternalBundlesPanel_Browse;
    public static String ExternalBundlesPanel_Bundle_Already_Added;
	public static String ExternalBundlesPanel_Bundle_Column;
	public static String ExternalBundlesPanel_Open_File;
	public static String ExternalBundlesPanel_Bundle_Overlap;
	public static String ExternalBundlesPanel_Bundles;
	public static String ExternalBundlesPanel_External_Bundles_Jar;
	public static String ExternalBundlesPanel_Already_Added;
	public static String ExternalBundlesPanel_Remove;
	public static String ExternalBundlesPanel_Component_Type;
    public static String ExternalBundlesPanel_Creating_Bundle;
    public static String ExternalBundlesPanel_Invalid_Location;
    public static String ExternalBundlesPanel_Location_Column;
    public static String ExternalBundlesPanel_Parsing_File_Error;
    public static String ExternalBundlesPanel_Parsing_Label;
    public static String ExternalBundlesPanel_Processing_Parse;
    /**
     * The loader matches entries by name, so a field's position in this list carries no meaning.
     * Groups can be reordered, and stray entries like this one can sit between other prefixes,
     * without changing any loaded value.
     */
    public static String TargetBundlesPanel_SelectBundles;
    public static String TestingSection_Export_Target_image;
    /**
     * Values are plain Strings read at each use. Editing the properties file while the application
     * runs has no effect on them, because loading happens only once, during class initialization.
     */
    public static String ExportWizard_ExportContents;
    public static String ExportWizard_ExportTitle;
    public static String ExportWizard_External_Image_Button;
    public static String ExportWizard_Folder_Title;
    public static String ExportWizard_Browse_Button;
	public static String ExportWizard_Bzip2_Save_Button;
    public static String ExportWizard_Cancel_Loading_Runtime;
    public static String ExportWizard_Compress_Button;
	public static String ExportWizard_Destination_Title;
    public static String ExportWizard_Directory_Button;
    public static String ExportWizard_Error_Loading_Runtime;
	public static String ExportWizard_Export_Location_Creation_Error;
	public static String ExportWizard_Export_Location_Error;
    public static String ExportWizard_Export_Locatoin_Exists;
    public static String ExportWizard_Generate_Image_Error;
	public static String ExportWizard_Generate_Image_Status_Error;
	public static String ExportWizard_Gzip_Save_Button;
    public static String ExportWizard_Image_Location;
	public static String ExportWizard_Image_Location_Error;
	public static String ExportWizard_Initializing_Image_Builder;
	public static String ExportWizard_Open_Title;
	public static String ExportWizard_Osgi_Filter;
	public static String ExportWizard_Save_As_Title;
	public static String ExportWizard_Source_Title;
	public static String ExportWizard_Tar_Bz2_Filter;
	public static String ExportWizard_Tar_Filter;
	public static String ExportWizard_Tar_Gz_Filter;
	public static String ExportWizard_Tar_Save_Button;
	public static String ExportWizard_Wizard_Page_Description;
	public static String ExportWizard_Wizard_Page_New_Title;
    public static String ExportWizard_Wizard_Page_Title;
	public static String ExportWizard_Wizard_Title;
    public static String ExportWizard_Workspace_Image_Button;
	public static String ExportWizard_Zip_Filter;
	public static String ExportWizard_Zip_Save_Button;
    public static String FileFoldersSection_Add_Button;
    public static String FileFoldersSection_Down_Button;
	public static String FileFoldersSection_Properties_Button;
	public static String FileFoldersSection_Remove_Button;
	public static String FileFoldersSection_Source_Column;
	public static String FileFoldersSection_Target_Column;
	public static String FileFoldersSection_Up_Button;
    public static String FrameworkOptionsSection_Start_Level;
    public static String FrameworkOptionsSection_Disable_Lazy_Mode;
    public static String FrameworkOptionsSection_Server_Cmd;
    public static String FrameworkOptionsSection_Server_Cmd_Hint;
    public static String FrameworkOptionsSection_Server_Props_Vars;
    public static String FrameworkOptionsSection_VM_Arguments;
    public static String FrameworkOptionsSection_VM_Aarguments_Hint;
    public static String FrameworkOptionsSection_Java_Props_Vars;
    public static String FrameworkOptionsSection_Lazy_Activation_Hint;
    public static String FrameworkOptionsSection_Enable_Security;
    public static String FrameworkOptionsSection_Enable_Security_Hint;
    public static String FrameworkOptionsSection_Enable_Resman;
    public static String FrameworkOptionsSection_Enable_Resman_Hint;
    public static String FrameworkOptionsSection_Disable_Certs;
    public static String FrameworkOptionsSection_Disable_Certs_Hint;
    public static String GeneralSettingsSection_Image_Label;
    public static String GeneralSettingsSection_Image_Name_Text;
    public static String ImageDescriptionEditor_Overview_Title;
	public static String ImageDescriptionEditor_Resources_Title;
	public static String ImageDescriptionEditor_Additional_Resources_Title;
	public static String ImageDescriptionEditor_Build_Settings_Title;
	public static String ImageDescriptionEditor_Builder_Initialization_Text;
    public static String ImageDescriptionEditor_Bundles_Title;
	public static String ImageDescriptionEditor_Confirm_Changed_Message;
	public static String ImageDescriptionEditor_Error_Initialize_Image_Builder;
	public static String ImageDescriptionEditor_Error_Message;
	public static String ImageDescriptionEditor_File_Changed_Title;
	public static String ImageDescriptionEditor_Framework_Options_Title;
	public static String ImageDescriptionEditor_General_Title;
	public static String ImageDescriptionEditor_Model_Loading;
	public static String ImageDescriptionEditor_Platform_Settings_Title;
	public static String ImageDescriptionEditor_Runtime_Loading_Canceled;
	public static String ImageDescriptionEditor_Select_Image_Title;
    public static String ImageDescriptionEditor_Set_Runtime_Location;
    public static String ImageDescriptionEditor_Unknown_Request_Error;
    public static String ImageDescriptionEditor_Total_Count;
    public static String NewImageDescriptionWizard_New_Image_Desc;
	public static String NewImageDescriptionWizard_Editor_Open_Error;
	public static String NewImageDescriptionWizard_Runtime_Load_Canceled;
	public static String NewImageDescriptionWizard_OSGI_Image_Files;
	public static String NewImageDescriptionWizard_Open;
    public static String NewImageDescriptionWizard_Inherit_Image;
    public static String NewImageDescriptionWizard_Dont_Inherit_Image;
    public static String NewImageDescriptionWizard_Workspace_Image;
    public static String NewImageDescriptionWizard_External_Image;
    public static String NewImageDescriptionWizard_Type_Image_Location;
    public static String NewImageDescriptionWizard_Browse;
	public static String NewImageDescriptionWizard_Failed_Contents_Creation;
	public static String NewImageDescriptionWizard_External_Image_Not_Found;
	public static String NewImageDescriptionWizard_Create_Image_Desc_File;
	public static String NewImageDescriptionWizard_Image_Desc;
    public static String NewImageDescriptionWizard_Select_Image_For_Inherit;
	public static String NewImageDescriptionWizard_Enter_Valid_Location;
	public static String NewImageDescriptionWizard_Runtime_Load_Failed;
	public static String NewImageDescriptionWizard_lblRuntime_Load_Failed;
	public static String NewImageDescriptionWizard_linkEditRuntime;
    public static String NewImageFromFrameworkWizard_Bundles;
    public static String NewImageFromFrameworkWizard_Skip_Missing_Bundles;
    public static String NewImageFromFrameworkWizard_Processing_Bundles;
    public static String NewImageFromFrameworkWizard_Processing_Bundles_Failed;
	public static String NewImageFromFrameworkWizard_Bundle_Init_Canceled;
	public static String NewImageFromFrameworkWizard_Image_Creation_Canceled;
	public static String NewImageFromFrameworkWizard_Initializing_Bundles;
    public static String NewImageFromFrameworkWizard_Bundle_Model_Create_Failed;
	public static String NewImageFromFrameworkWizard_Framework_Not_Connected;
	public static String NewImageFromFrameworkWizard_Obtaining_Bundles;
	public static String NewImageFromFrameworkWizard_Obtaining_Bundles_Failed;
	public static String NewImageFromFrameworkWizard_Create_Image_From_FW;
	public static String NewImageFromFrameworkWizard_Select_Image_Bundles;
	public static String NewImageFromFrameworkWizard_Image_Content;
	public static String NewImageFromFrameworkWizard_Cannot_Find_Some_Bundles;
    /**
     * OSGILabelProvider and OSGiSettingsSection differ in case, and each key in the bundle must
     * match its own field's spelling; the loader does not treat them as one prefix.
     */
    public static String OSGILabelProvider_Bundle_Id;
	public static String OSGILabelProvider_Bundle_Name_Version;
	public static String OSGILabelProvider_Unknown_Label;
	public static String OSGiSettingsSection_Include_mBSA_Button;
	public static String OSGiSettingsSection_mBSA_Tooltip;
	public static String OSGiSettingsSection_Strip_Debug_Button;
    public static String OSGiSettingsSection_Strip_Debug_Tooltip;
    public static String OSGiSettingsSection_TEE_Button;
    public static String OSGiSettingsSection_TEE_Tooltip;
    public static String OSGiSettingsSection_Tooling_Button;
    public static String OSGiSettingsSection_Tooling_Tooltip;
    public static String PlatformSettingsSection_Add_Button;
	public static String PlatformSettingsSection_Image_Location_Label;
	public static String PlatformSettingsSection_Platforms_Label;
	public static String PlatformSettingsSection_Remove_Button;
	public static String PlatformSettingsSection_Startup_Scripts_Label;
	public static String PlatformSettingsSection_VMs_Label;
    public static String UndoManager_Add_Element;
	public static String UndoManager_Attribute_Change;
	public static String UndoManager_Redo_Action;
	public static String UndoManager_Remove_Element;
	public static String UndoManager_Swap_Element;
	public static String UndoManager_Undo_Action;
	public static String Utils_Unknown;
	public static String UIResources_Image_Registry_Failed;
    public static String OSGiRuntimePreferencesPage_Cancel_Runtime_Loading;
    public static String OSGiRuntimePreferencesPage_Change_Button;
    public static String OSGiRuntimePreferencesPage_Error_Details;
    public static String OSGiRuntimePreferencesPage_Error_Saving_Preferences;
    public static String OSGiRuntimePreferencesPage_Reload_Button;
    public static String OSGiRuntimePreferencesPage_Runtime_Location;
    public static String OSGiRuntimePreferencesPage_Runtime_Not_Set;
    public static String ImageBuilderPreferencesPage_SynchronizeBundlesGroup;
    public static String ImageBuilderPreferencesPage_Always;
    public static String ImageBuilderPreferencesPage_Never;
    public static String ImageBuilderPreferencesPage_Prompt;
    public static String OSGiRuntimeSelectLocationPage_Browse_Button;
    public static String OSGiRuntimeSelectLocationPage_Browse_Dialog_Title;
    public static String OSGiRuntimeSelectLocationPage_Description;
    public static String OSGiRuntimeSelectLocationPage_Dont_Exists_Error;
    public static String OSGiRuntimeSelectLocationPage_Empty_Error;
    public static String OSGiRuntimeSelectLocationPage_New_Runtime_Location_Message;
    public static String OSGiRuntimeSelectLocationPage_Not_Directory_Error;
    public static String OSGiRuntimeSelectLocationPage_Relative_Error;
    public static String OSGiRuntimeSelectLocationPage_Runtime_Location_Label;
    public static String OSGiRuntimeSelectLocationPage_Runtime_Location_Title;
    public static String OSGiRuntimeSelectLocationWizard_Select_Runtime_Title;
    public static String SynchronizeBundlesDialog_Title;
    public static String SynchronizeBundlesDialog_Description;
    public static String SynchronizeBundlesDialog_BundleColumn;
    public static String SynchronizeBundlesDialog_AvailableVersionColumn;
    /**
     * A new message is added by declaring a field here and a key of the same name in the bundle. A
     * key with no field is never reachable through this class, and a field with no key shows the
     * placeholder text.
     */
    public static String SynchronizeBundlesDialog_RememberDecision;

    /**
     * Base name in dotted form; the loader turns it into the resource path
     * com/zalnoren/tools/builder/ui/messages.properties plus locale-suffixed variants. It resolves
     * them through NLSMessages' own class loader, so the files must be reachable from that loader.
     * The marker comment keeps Eclipse's string-externalization check from flagging this literal.
     */
    private static final String BUNDLE_NAME = "com.zalnoren.tools.builder.ui.messages"; //$NON-NLS-1$

    /**
     * Java runs this block once, on the first read of any field above. The JVM performs class
     * initialization under a lock, so threads making a concurrent first read all see the loaded
     * values. When the block returns, each field holds either its bundle text or the
     * missing-message placeholder. A properties file that cannot be found does not throw out of
     * here; its fields end up with placeholders instead.
     */
    static
    {
        // initialize resource bundle
        initializeMessages(BUNDLE_NAME, NLSMessages.class);
    }
}
