/*
 * Extends the inherited launch tab group with one extra JUnit tab placed ahead of all inherited
 * tabs.
 */
package com.zalnoren.tools.tee.configuration;

import com.zalnoren.tools.rlauncher.configuration.RRTabGroup;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * This is the implementation of ILaunchConfigurationTabGroup that extends RR tab group by adding
 * JUnit launcher tab.
 */
public final class JUnitTabGroup extends RRTabGroup {

  private JUnitTab junitTab;

  @Override
  public void createTabs(ILaunchConfigurationDialog aDialog, String aMode) {
    super.createTabs(aDialog, aMode);
    junitTab = new JUnitTab();
  }

  @Override
  public ILaunchConfigurationTab[] getTabs() {
    ILaunchConfigurationTab[] superTabs = super.getTabs();
    // createTabs must run before getTabs, or slot 0 holds null; with three inherited tabs the
    // array has four, the JUnit tab at index 0 and the inherited ones moved to 1 through 3.
    ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[(superTabs.length + 1)];
    System.arraycopy(superTabs, 0, tabs, 1, superTabs.length);
    tabs[0] = junitTab;
    return (tabs);
  }

}
