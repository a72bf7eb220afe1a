/*
 * Gives a device type panel its hosting launch configuration dialog and update hook.
 */
package com.zalnoren.tools.rlauncher.devicetype;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;

public interface DeviceTypePanelContainer {
	public void updateDialog();

	public ILaunchConfigurationDialog getLaunchDialog();
}
