/*
 * Edits the VM argument string of a remote launch, stored under ATTR_VM_ARGUMENTS. The multi-line
 * field refreshes the launch dialog on every change. A Variables button inserts a chosen variable
 * expression into the text. initializeFrom fills the field, performApply stores the text as typed,
 * and setDefaults stores an empty string.
 */
package com.zalnoren.tools.rlauncher.configuration;

import com.zalnoren.tools.rlauncher.ImageHolder;
import com.zalnoren.tools.rlauncher.NLSMessages;
import com.zalnoren.tools.rlauncher.RLauncherPlugin;
import com.zalnoren.tools.rlauncher.dialogs.IHelpContextIds;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.StringVariableSelectionDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * The arguments of the remote VM; variables are substituted at launch.
 */
public class RRArgumentsTab extends AbstractLaunchConfigurationTab implements RRTabConstants {

  private Text arguments;

  public void createControl(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout());
    setControl(composite);
    PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, IHelpContextIds.ARGUMENTS_TAB);

    new Label(composite, SWT.NONE).setText(NLSMessages.RRArgumentsTab_Arguments_Label_Text);
    arguments = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
    GridData data = new GridData(GridData.FILL_BOTH);
    // 80 pixels keeps several lines of the field visible even when the tab is small.
    data.heightHint = 80;
    arguments.setLayoutData(data);
    // Each edit asks the launch dialog to refresh, so it sees the changed text.
    arguments.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        updateLaunchConfigurationDialog();
      }
    });
    Button variables = createPushButton(composite, NLSMessages.RRArgumentsTab_Variables_Text, null);
    variables.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
    variables.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        StringVariableSelectionDialog dialog = new StringVariableSelectionDialog(getShell());
        // A cancelled dialog or a null expression inserts nothing; Text.insert puts the expression
        // at the caret, replacing any selected text.
        if (dialog.open() == StringVariableSelectionDialog.OK && dialog.getVariableExpression() != null) {
          arguments.insert(dialog.getVariableExpression());
        }
      }
    });
  }

  public void initializeFrom(ILaunchConfiguration configuration) {
    try {
      // A configuration without the attribute shows an empty field; on a CoreException the error
      // is logged and the field keeps its earlier text.
      arguments.setText(configuration.getAttribute(ATTR_VM_ARGUMENTS, "")); //$NON-NLS-1$
    } catch (CoreException e) {
      RLauncherPlugin.error(e.getMessage(), e);
    }
  }

  public void performApply(ILaunchConfigurationWorkingCopy configuration) {
    // The text is stored unexpanded, variable expressions included.
    configuration.setAttribute(ATTR_VM_ARGUMENTS, arguments.getText());
  }

  public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
    configuration.setAttribute(ATTR_VM_ARGUMENTS, ""); //$NON-NLS-1$
  }

  public String getName() {
    return NLSMessages.RRArgumentsTab_Title;
  }

  public Image getImage() {
    return ImageHolder.getImage(ImageHolder.ICON_ARGUMENTS_TAB_NAME);
  }
}
