/*
 * Edits the debug-port attributes of a launch configuration through one check box and one text
 * field. The check box stores the inverse of the auto-detect attribute, and the text field is
 * enabled only while the box is checked. Both controls call updateLaunchConfigurationDialog on
 * every change, which makes the dialog run isValid again. initializeFrom and performApply read the
 * widgets, so createControl must run first.
 */
package com.zalnoren.tools.rlauncher.configuration;

import com.zalnoren.tools.rlauncher.NLSMessages;
import com.zalnoren.tools.rlauncher.RLauncherPlugin;
import com.zalnoren.tools.rlauncher.devicetype.Constants;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * The port the debugger attaches to in debug mode: detected from the device, or the one given here.
 */
public class RRDebugConnectionTab extends AbstractLaunchConfigurationTab implements RRTabConstants {

  /**
   * Checked means a fixed port, so its selection is stored negated as the auto-detect attribute.
   */
  private Button fixedPort;
  private Text port;

  public void createControl(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout());
    setControl(composite);
    Group group = new Group(composite, SWT.NONE);
    group.setText(NLSMessages.RRDebugConnectionTab_Connection_Props);
    group.setLayout(new GridLayout(2, false));
    group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    fixedPort = new Button(group, SWT.CHECK);
    fixedPort.setText(NLSMessages.RRDebugConnectionTab_Debug_Port);
    fixedPort.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // The port field is enabled or disabled together with the box, and marking the dialog
        // dirty makes isValid check the field again.
        port.setEnabled(fixedPort.getSelection());
        updateLaunchConfigurationDialog();
      }
    });
    port = new Text(group, SWT.BORDER);
    port.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    port.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        updateLaunchConfigurationDialog();
      }
    });
  }

  public void initializeFrom(ILaunchConfiguration configuration) {
    try {
      // Auto-detect defaults to true, so a configuration without the attribute leaves the box
      // unchecked.
      fixedPort.setSelection(!configuration.getAttribute(ATTR_AUTO_DETECT_DEBUG, true));
      port.setText(String.valueOf(configuration.getAttribute(ATTR_DEBUG_PORT, Constants.DEFAULT_DEBUG_PORT)));
      // This runs after the selection is loaded, so the field's enablement matches the loaded
      // state and not the previous configuration's.
      port.setEnabled(fixedPort.getSelection());
    } catch (CoreException e) {
      RLauncherPlugin.error(e.getMessage(), e);
    }
  }

  public void performApply(ILaunchConfigurationWorkingCopy configuration) {
    configuration.setAttribute(ATTR_AUTO_DETECT_DEBUG, !fixedPort.getSelection());
    // A port that does not parse or is out of range is not written, so the stored port stays as it
    // was; for example, text 70000 gives -1.
    if (getPort() != -1) {
      configuration.setAttribute(ATTR_DEBUG_PORT, getPort());
    }
  }

  public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
    configuration.setAttribute(ATTR_AUTO_DETECT_DEBUG, true);
    configuration.setAttribute(ATTR_DEBUG_PORT, Constants.DEFAULT_DEBUG_PORT);
  }

  public boolean isValid(ILaunchConfiguration configuration) {
    // The port field is null before createControl, and the tab then counts as valid. Otherwise a
    // fixed port must parse: text 0 or 65536 gives -1 and an error while the box is checked, but
    // no error when it is unchecked.
    boolean valid = port == null || !fixedPort.getSelection() || getPort() != -1;
    setErrorMessage(valid ? null : NLSMessages.RRDebugConnectionTab_Incorrent_Debug_Port);
    return valid;
  }

  public String getName() {
    return NLSMessages.RRDebugConnectionTab_Title;
  }

  /**
   * Returns the trimmed field text as an int in 1..65535 (0xFFFF), or -1 for anything else,
   * including empty text.
   */
  private int getPort() {
    try {
      int value = Integer.parseInt(port.getText().trim());
      return value > 0 && value <= 0xFFFF ? value : -1;
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
