/*
 * Holds the plug-in's translated UI and error texts as public static String fields, which the
 * static initializer fills from the resource bundle named by BUNDLE_NAME, matching each property
 * key to the field of the same name. Most code reads the fields directly, while get resolves a
 * field from a key string built at runtime. RLauncherPlugin.newException uses get to turn an agent
 * error code into a message, so the numeric fields must keep names matching that transformation.
 */
package com.zalnoren.tools.rlauncher;

import java.lang.reflect.Field;

import org.eclipse.osgi.util.NLS;

/**
 * The message fields must stay public, static and non-final so that NLS can assign them by
 * reflection when the class loads, and so that getField in get can find them.
 */
public final class NLSMessages extends NLS {
	
	// Socket Type Provider
	public static String SocketTypeProvider_Incorrent_IAgent_Port;
	public static String SocketTypeProvider_Incorrent_mBSA_Port;
	public static String SocketTypeProvider_Incorrent_mBSA_Port_Range;
	public static String SocketTypeProvider_Transport_Not_Specified;
	public static String SocketTypeProvider_Address;
	public static String SocketTypeProvider_Select_FW_Button;
	public static String SocketTypeProvider_Restart_Runtime;
	public static String SocketTypeProvider_Asc_For_Confirm;
	public static String SocketTypeProvider_IAgent_PMP_Port;
	public static String SocketTypeProvider_Auto_Detect_PMP_Port;
	public static String SocketTypeProvider_Connection_Port;
	public static String SocketTypeProvider_mBSA_V3_Start_Port;
	public static String SocketTypeProvider_mBSA_V3_End_Port;
	
	
	// RestartVM
	public static String RestartVMOperation_Restart_RemoteVm;
	public static String RestartVMOperation_Failed_To_Find_Property;
	public static String RestartVMOperation_Restart_Failed;
	public static String RestartVMOperation_Restart_Finished;
	public static String RestartVMOperation_Cannot_Restart_Client;
	public static String RestartVMOperation_Runtime_Not_Running;
	public static String RestartVMOperation_Failed_To_GetProps;	
	public static String RestartVMOperation_One_Prop_Err;
	public static String RestartVMOperation_Terminate_Process_Err;
	public static String RestartVMOperation_Operation_Timeout;	
	public static String RestartVMOperation_Failed_ToCreate_Runtime; 
	public static String RestartVMOperation_NoSocket_Err; 
	public static String RestartVMOperation_RestartVM_Args;
	public static String RestartVMOperation_Restart_Canceled;
	public static String RestartVMOperation_Stopping_VM;
	public static String RestartVMOperation_Starting_VM;
	public static String RestartVMOperation_RestartVM_Failed;
	
	
	
	// RLaunchConfigurationDelegate
	public static String RRLaunchConfigurationDelegate_CtrlNotAvailDlgTitle;
	public static String RRLaunchConfigurationDelegate_CtrlNotAvailDlgMsg;		
	
	// RLauncherPreferecesPage 
	public static String RLauncherPreferencesPage_VM_RestartTimeout;
	public static String RLauncherPreferencesPage_VM_RestartTimeout_Tooltip;
	public static String RLauncherPreferencesPage_Debug_Profile_AttachTimeout;
	public static String RLauncherPreferencesPage_Debug_Profile_AttachTimeout_Tooltip;
	public static String RLauncherPreferencesPage_FW_ConnectTimeout;
	public static String RLauncherPreferencesPage_FW_ConnectTimeout_Tooltip;
	public static String RLauncherPreferencesPage_TimeoutsGroupText;
	public static String RLauncherPreferencesPage_DialogsGroupText;
	public static String RLauncherPreferencesPage_DontShowMissingCtrlCon;
	
	
	// BundlesTree
	public static String BundlesTree_Only_Show_Selected;
	public static String BundlesTree_Counter_Msg;
	public static String BundlesTree_Req_Bundles_Info;
	public static String BundlesTree_No_Required_Bundles_Found;
	
	// IPDialog
	public static String IPDialog_Error_Message;
	public static String IPDialog_Title;
	public static String IPDialog_Message;
	
		
	/**
	 * Java identifiers cannot begin with a digit, so these keys carry a leading underscore; for
	 * example, error code -3001 becomes the string "_3001" in newException after replacing '-'
	 * with '_', which get then resolves to this group's _3001 field.
	 */
	public static String _1;
	public static String _3001; 
	public static String _3002;
	public static String _3003;
	public static String _3004;
	public static String _3005;
	public static String _3006;
	public static String _3007;
	public static String _3008;
	public static String _3009;
	public static String _5006;
	public static String _5007;
	public static String _5008;
			
	public static String DialogsConstants_Button_Text_Cancel;
	public static String DialogsConstants_Button_Text_Restart;
	public static String DialogsConstants_Button_Text_Continue;
	public static String DialogsConstants_Button_Try_Again;
	public static String DialogsConstants_Warning_Text;
	public static String DialogsConstants_Confirm_Foce_Restart;
	public static String DialogsConstants_Change_Arguments;
	public static String DialogsConstants_Continue_VM_Mode;
	public static String DialogsConstants_Configs_To_Be_Terminated;
	public static String DialogsConstants_Sign_Problem;
	public static String DialogsConstants_Attach_Agent;
	public static String DialogsConstants_Attach_Agent_Failed;
	
	public static String RRArgumentsTab_Title;
	public static String RRArgumentsTab_Arguments_Label_Text;
	public static String RRArgumentsTab_Variables_Text;
	public static String RRBundlesTab_Title;
	public static String RRSigningTab_Title;
	public static String RRConnectionTab_Title;
	public static String RRConnectionTab_Start_Bundles;
	public static String RRConnectionTab_Autoupdate_Bundles;
	public static String RRConnectionTab_Dont_Uninstall_Bundles;
	public static String RRConnectionTab_Connection_Type;
	public static String RRConnectionTab_Connection_Props;
	
	public static String RRDebugConnectionTab_Title;
	public static String RRDebugConnectionTab_Connection_Props;
	public static String RRDebugConnectionTab_Debug_Port;
	public static String RRDebugConnectionTab_Incorrent_Debug_Port;
	
	public static String BundlesTree_Select_All;
	public static String BundlesTree_Deselect_All;
	public static String BundlesTree_Add_Required_bundles;
	public static String BundlesTree_Include_Optional_Depends;
	
	public static String PDEBundlesListProvider_Workspace_Group_Title;
	public static String PDEBundlesListProvider_Target_Platform_Group_Title;
	
	
	//	bundle name
	private static final String BUNDLE_NAME = "com.zalnoren.tools.rlauncher.messages"; //$NON-NLS-1$

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, NLSMessages.class);
    }
    
	/**
	 * Returns the translated value by its given key name
	 * 
	 * @param keyName the name of the key
	 * @return the translated value
	 */
	public static String get (String keyName) {
		Field field;
		try {
			// getField looks up public fields by exact, case-sensitive name, so the key must match
			// the declared field name exactly, including any leading underscore.
			field = NLSMessages.class.getField (keyName);
			
			if (field == null) {
				return null;
			}
			
			field.setAccessible (true);
			
			// The receiver is null because the fields are static, so no instance of this class is
			// needed.
			Object ret = field.get (null);
			
			return (String) ret;
			
		} catch (IllegalAccessException e) {
		} catch (NoSuchFieldException e) {
		}
		// A name with no matching field and a failed read both end here, so callers get null in
		// either case; newException then keeps only its own message when get returns null.
		return null;
	}    
}
