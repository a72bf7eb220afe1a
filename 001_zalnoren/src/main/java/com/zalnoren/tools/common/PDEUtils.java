package com.zalnoren.tools.common;

import org.eclipse.pde.core.plugin.IPluginModelBase;

/**
 * Helper methods for querying PDE's plug-in models.
 */
public final class PDEUtils {

  private PDEUtils() {
  }

  /**
   * Tells whether the model comes from the target platform (is not a workspace plug-in project).
   * 
   * @param model
   *          the plug-in model
   * @return <code>true</code> when the model is an external (target platform) model
   */
  public static boolean isTargetPlatformBundle(IPluginModelBase model) {
    return model != null && model.getUnderlyingResource() == null;
  }
}
