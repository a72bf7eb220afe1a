/*
 * Menu action that flips one add-on between enabled and disabled on the device. Its label offers
 * "disable" while the add-on is known to be enabled and "enable" otherwise. After each request
 * execute reads the real state back from the device before relabelling. Once dispose has dropped
 * the manager, execute does nothing.
 */
package com.zalnoren.tools.osgimanagement.ext.actions;

import com.zalnoren.tools.iagent.client.ExtVMManager;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.ext.NLSMessages;
import com.zalnoren.tools.osgimanagement.model.AbstractFrameworkTreeElementAction;
import com.zalnoren.tools.osgimanagement.model.Framework;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ISelectionProvider;

public final class EnableAddonAction extends AbstractFrameworkTreeElementAction<Framework> {

  private final String addonName;
  /**
   * Last state read from the device, or the constructor's value until the first run.
   */
  boolean isEnabled;
  private ExtVMManager vmManager;

  public EnableAddonAction(final ISelectionProvider provider, final ExtVMManager aVMManager,
          final String aAddonName, final boolean enabled) {
    super(false, Framework.class, provider, aAddonName);

    addonName = aAddonName;
    isEnabled = enabled;
    vmManager = aVMManager;
    updateActionText();
  }

  public void updateActionText() {
    setText(isEnabled ? NLSMessages.OSGI_Ext_Disable_Addons : NLSMessages.OSGI_Ext_Enable_Addons);
  }

  @Override
  protected void execute(final Framework selectedFramework) {
    if (vmManager == null) {
      return;
    }
    try {
      vmManager.setAddonEnabled(addonName, !isEnabled, null);
      // The state is read back instead of assumed, so the label follows what the device reports.
      isEnabled = vmManager.isAddonEnabled(addonName, null);
      updateActionText();
    } catch (IAgentException e) {
      // isEnabled still holds the state from before the call, so an add-on that was enabled
      // reports a failure to disable.
      final String msg = isEnabled ? NLSMessages.OSGI_Ext_Disable_Addons_Error
          : NLSMessages.OSGI_Ext_Enable_Addons_Error;
      final IStatus errStatus = Util.newStatus(IStatus.ERROR, msg, e);
      Util.showMessageDialog(errStatus, NLSMessages.OSGI_Ext_Edit_Configureables_Error);
    }
  }

  @Override
  public void dispose() {
    vmManager = null;
    super.dispose();
  }
}
