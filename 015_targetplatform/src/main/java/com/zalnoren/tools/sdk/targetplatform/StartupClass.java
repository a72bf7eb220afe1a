/*
 * Registers a workbench early-startup hook whose callback does nothing.
 */
package com.zalnoren.tools.sdk.targetplatform;

import org.eclipse.ui.IStartup;

public class StartupClass implements IStartup
{

  @Override
  public void earlyStartup()
  {

  }

}
