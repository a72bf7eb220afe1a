/*
 * Shows three timeout fields and one checkbox, and keeps them in the plugin's preference store.
 * The static getters read each value for any caller, and each read first registers the default
 * loaded from a resource bundle when the class initializes. The page listens to its own text
 * fields. Every edit re-runs getErrorMessage, which turns the OK button on or off and shows the
 * message. performOk writes the trimmed text to the store only when all three fields parse as
 * non-negative longs.
 */
package com.zalnoren.tools.rlauncher.preferences;

import com.zalnoren.tools.rlauncher.NLSMessages;
import com.zalnoren.tools.rlauncher.RLauncherPlugin;

import java.util.ResourceBundle;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The <i>rLauncher</i> preference page.
 */
public final class RLauncherPreferencesPage extends PreferencePage implements IWorkbenchPreferencePage, ModifyListener {
    
    /**
     * Preference key for the checkbox; saved values are stored under this exact literal, so
     * changing it would lose them.
     */
    public static final String MEMENTO_DONT_SHOW_MISSING_CTRL_CON = "rlauncher_dont_show_missig_ctrl_con";
    public static final boolean DONT_SHOW_MISSING_CTRL_CON_DEFAULT = false;
    private static final String MEMENTO_VM_RESTART_TIMEOUT = "rlauncher_vm_restart_timeout";
    private static final String MEMENTO_DEBUG_PROFILE_ATTACH_TIMEOUT = "rlauncher_debug_profile_attach_timeout";
    private static final String MEMENTO_FW_CONNECT_TIMEOUT = "rlauncher_fw_connect_timeout";
    
    /**
     * Filled exactly once by the static initializer from the bundle, under the same keys as the
     * preferences.
     */
    private static final long VM_RESTART_TIMEOUT;
    private static final long DEBUG_PROFILE_ATTACH_TIMEOUT;
    private static final long FW_CONNECT_TIMEOUT_DEFAULT;
    /**
     * These widgets are null until createContents runs; performDefaults, performOk and validation
     * dereference them, so they rely on the page having been created.
     */
    private Text restartVMTimeout;
    private Text debugProfileAttachTimeout;
    private Text fwConnectTimeoutText;
    private Button dontShowMissingCtrlConDlg;
    
    /**
     * Assigned in createContents rather than init, and used by performOk.
     */
    private IPreferenceStore store;

    /**
     * Each field gets its stored value through the static getters, which also register the bundle
     * defaults in the store.
     */
    public Control createContents(Composite parent) {
        store = RLauncherPlugin.getDefault().getPreferenceStore();
        
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        Group timeoutsGroup = new Group(composite, SWT.NONE);
        timeoutsGroup.setText(NLSMessages.RLauncherPreferencesPage_TimeoutsGroupText);
        // Two columns, so each label and its text field share one row.
        timeoutsGroup.setLayout(new GridLayout(2, false));
        timeoutsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        Label restartVMLabel = new Label(timeoutsGroup, SWT.NONE);
        restartVMLabel.setText(NLSMessages.RLauncherPreferencesPage_VM_RestartTimeout);
        restartVMLabel.setToolTipText(NLSMessages.RLauncherPreferencesPage_VM_RestartTimeout_Tooltip);
        
        restartVMTimeout = new Text(timeoutsGroup, SWT.BORDER);
        restartVMTimeout.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        restartVMTimeout.setText(String.valueOf(getVMRestartTimeout()));
        // The listener is added after setText, so filling the field here does not trigger
        // validation.
        restartVMTimeout.addModifyListener(this);
        
        Label debugProfileAttachLabel = new Label(timeoutsGroup, SWT.NONE);
        debugProfileAttachLabel.setText(NLSMessages.RLauncherPreferencesPage_Debug_Profile_AttachTimeout);
        debugProfileAttachLabel.setToolTipText(NLSMessages.RLauncherPreferencesPage_Debug_Profile_AttachTimeout_Tooltip);
        
        debugProfileAttachTimeout = new Text(timeoutsGroup, SWT.BORDER);
        debugProfileAttachTimeout.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        debugProfileAttachTimeout.setText(String.valueOf(getDebugProfileAttachTimeout()));
        debugProfileAttachTimeout.addModifyListener(this);
        
        Label fwConnectLabel = new Label(timeoutsGroup, SWT.NONE);
        fwConnectLabel.setText(NLSMessages.RLauncherPreferencesPage_FW_ConnectTimeout);
        fwConnectLabel.setToolTipText(NLSMessages.RLauncherPreferencesPage_FW_ConnectTimeout_Tooltip);
        
        fwConnectTimeoutText = new Text(timeoutsGroup, SWT.BORDER);
        fwConnectTimeoutText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        fwConnectTimeoutText.setText(String.valueOf(getFrameworkConnectTimeout()));
        fwConnectTimeoutText.addModifyListener(this);
        
        Group dialogsGroups = new Group(composite, SWT.NONE);
        dialogsGroups.setText(NLSMessages.RLauncherPreferencesPage_DialogsGroupText);
        dialogsGroups.setLayout(new GridLayout());
        dialogsGroups.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        dontShowMissingCtrlConDlg = new Button(dialogsGroups, SWT.CHECK);
        dontShowMissingCtrlConDlg.setText(NLSMessages.RLauncherPreferencesPage_DontShowMissingCtrlCon);
        dontShowMissingCtrlConDlg.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The checkbox has no listener because a boolean cannot be invalid.
        dontShowMissingCtrlConDlg.setSelection(dontShowMissingCtrlConDlg());
        
        return composite;
    }

    @Override
    public void init(IWorkbench workbench) {
        // nothing to do here
    }

    @Override
    public void performDefaults() {
        // Resetting the texts fires modifyText, so validation runs again. The store itself is
        // unchanged until performOk.
        super.performDefaults();
        
        restartVMTimeout.setText(String.valueOf(VM_RESTART_TIMEOUT));
        debugProfileAttachTimeout.setText(String.valueOf(DEBUG_PROFILE_ATTACH_TIMEOUT));
        fwConnectTimeoutText.setText(String.valueOf(FW_CONNECT_TIMEOUT_DEFAULT));
        dontShowMissingCtrlConDlg.setSelection(DONT_SHOW_MISSING_CTRL_CON_DEFAULT);
    }

    public boolean performOk() {
        if (!isValid()) {
            return false;
        }
        
        // Values are stored as trimmed strings, for example " 30 " becomes "30", and getLong
        // parses them when read back.
        store.setValue(MEMENTO_FW_CONNECT_TIMEOUT, fwConnectTimeoutText.getText().trim());
        store.setValue(MEMENTO_DEBUG_PROFILE_ATTACH_TIMEOUT, debugProfileAttachTimeout.getText().trim());
        store.setValue(MEMENTO_VM_RESTART_TIMEOUT, restartVMTimeout.getText().trim());
        store.setValue(MEMENTO_DONT_SHOW_MISSING_CTRL_CON, dontShowMissingCtrlConDlg.getSelection());
        
        return true;
    }
    
    /**
     * Validity is computed from the current text each time, not taken from the flag set by
     * setValid.
     */
    public boolean isValid() {
        return getErrorMessage() == null;        
    }
    
    /**
     * Fields are checked in the order restart, attach, connect, and only the first invalid one is
     * reported: "abc" gives "abc is not a valid timeout value", and an empty field gives a message
     * that begins with the space.
     */
    public String getErrorMessage() {
        if (getTimeout(restartVMTimeout.getText()) == -1L) {
            return new StringBuilder(restartVMTimeout.getText().trim()).append(" is not a valid timeout value").toString();
        }
        
        if (getTimeout(debugProfileAttachTimeout.getText()) == -1L) {
            return new StringBuilder(debugProfileAttachTimeout.getText().trim()).append(" is not a valid timeout value")
                    .toString();
        }
        
        if (getTimeout(fwConnectTimeoutText.getText()) == -1L) {
            return new StringBuilder(fwConnectTimeoutText.getText().trim()).append(" is not a valid timeout value")
                    .toString();
        }
        
        return null;
    }

    /**
     * Runs on every edit of any of the three timeout fields.
     */
    public void modifyText(ModifyEvent e) {
        String errorMessage = getErrorMessage();
        setValid(errorMessage == null);
        setErrorMessage(errorMessage);
    }
    
    /**
     * Reads the store on each call, so other code gets the current value without a page instance.
     */
    public static long getVMRestartTimeout() {
        IPreferenceStore store = RLauncherPlugin.getDefault().getPreferenceStore();
        return getLong(store, MEMENTO_VM_RESTART_TIMEOUT, VM_RESTART_TIMEOUT);
    }
    
    public static long getDebugProfileAttachTimeout() {
        IPreferenceStore store = RLauncherPlugin.getDefault().getPreferenceStore();
        return getLong(store, MEMENTO_DEBUG_PROFILE_ATTACH_TIMEOUT, DEBUG_PROFILE_ATTACH_TIMEOUT);
    }
    
    public static long getFrameworkConnectTimeout() {
        IPreferenceStore store = RLauncherPlugin.getDefault().getPreferenceStore();
        return getLong(store, MEMENTO_FW_CONNECT_TIMEOUT, FW_CONNECT_TIMEOUT_DEFAULT);
    }
    
    public static boolean dontShowMissingCtrlConDlg() {
        IPreferenceStore store = RLauncherPlugin.getDefault().getPreferenceStore();
        return getBoolean(store, MEMENTO_DONT_SHOW_MISSING_CTRL_CON, DONT_SHOW_MISSING_CTRL_CON_DEFAULT);
    }
    
    /**
     * The bundle default is registered before reading, so a key that was never set returns it. For
     * example, with nothing registered getDefaultLong gives 0; a bundle default of 30 differs, so
     * setDefault(30) is called and getLong returns 30.
     */
    private static long getLong(IPreferenceStore aStore, String aName, long aDefault) {
        long number = aStore.getDefaultLong(aName);
        if (number != aDefault) {
            aStore.setDefault(aName, aDefault);
        }
        
        return aStore.getLong(aName);
    }
    
    /**
     * Same scheme as getLong. Because an unregistered boolean default already reads as false, a
     * default of false never triggers setDefault.
     */
    private static boolean getBoolean(IPreferenceStore aStore, String aName, boolean aDefault) {
        boolean b = aStore.getDefaultBoolean(aName);
        if (b != aDefault) {
            aStore.setDefault(aName, aDefault);
        }
        
        return aStore.getBoolean(aName);
    }
    
    /**
     * Returns -1 for anything that is not a non-negative long. "12" gives 12 and "0" gives 0,
     * while "-5", "", "1.5" and values too large for a long all give -1.
     */
    private static long getTimeout(String text) {
        long result = -1L;
        String input = text.trim();
        try {
            long value = Long.parseLong(input);
            if (value >= 0) {
                result = value;
            }
        } catch (NumberFormatException e) {
            // ignore
        }
        
        return result;
    }
    
    static {
        // A missing key makes getString throw MissingResourceException, and a non-numeric value
        // makes parseLong throw. Either one fails class initialization.
        ResourceBundle defaults = ResourceBundle
                .getBundle("com.zalnoren.tools.rlauncher.preferences.default_settings");
        VM_RESTART_TIMEOUT = Long.parseLong(defaults.getString(MEMENTO_VM_RESTART_TIMEOUT));
        DEBUG_PROFILE_ATTACH_TIMEOUT = Long.parseLong(defaults
                .getString(MEMENTO_DEBUG_PROFILE_ATTACH_TIMEOUT));
        FW_CONNECT_TIMEOUT_DEFAULT = Long.parseLong(defaults.getString(MEMENTO_FW_CONNECT_TIMEOUT));
        
    }

}
