/*
 * Contract for a device type's settings panel in a launch dialog: built in a parent composite with
 * a container back-reference, filled from a configuration, validated, then written to a working
 * copy; defaults likewise go there.
 */
package com.zalnoren.tools.rlauncher.devicetype;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface DeviceTypeProvider {

	public Control createPanel(Composite parent, DeviceTypePanelContainer dialog) throws CoreException;

	public void initializeFrom(ILaunchConfiguration configuration) throws CoreException;

	public String isContentValid(ILaunchConfiguration configuration);

	public void performApply(ILaunchConfigurationWorkingCopy configuration) throws CoreException;

	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) throws CoreException;
}
