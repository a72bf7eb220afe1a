/*
 * Builds the tabs of the launch configuration dialog for a mode: connection, bundles, arguments
 * and signing, then the debug connection tab only when the mode is debug, then source lookup and
 * the common tab. The list becomes an array in this order.
 */
package com.zalnoren.tools.rlauncher.configuration;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;

/**
 * The tabs of a remote OSGi launch configuration; the debug port tab only in debug mode.
 */
public class RRTabGroup extends AbstractLaunchConfigurationTabGroup {

  public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
    List<ILaunchConfigurationTab> tabs = new ArrayList<ILaunchConfigurationTab>();
    tabs.add(new RRConnectionTab());
    tabs.add(new RRBundlesTab());
    tabs.add(new RRArgumentsTab());
    tabs.add(new RRSigningTab());
    if (ILaunchManager.DEBUG_MODE.equals(mode)) {
      tabs.add(new RRDebugConnectionTab());
    }
    tabs.add(new SourceLookupTab());
    tabs.add(new CommonTab());
    setTabs(tabs.toArray(new ILaunchConfigurationTab[tabs.size()]));
  }
}
