package com.zalnoren.tools.osgimanagement.installation;

import com.zalnoren.tools.common.ui.installation.InstallationTarget;
import com.zalnoren.tools.osgimanagement.internal.images.ImageHolder;
import com.zalnoren.tools.osgimanagement.model.Framework;

import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Adapts the concept of an OSGi framework to the {@link InstallationTarget} interface
 */
public final class FrameworkTarget implements InstallationTarget {

  private final Framework fw;

  /**
   * Constructor creates a {@link FrameworkTarget} from a {@link Framework}
   * @param fw the framework to adapt
   */
  public FrameworkTarget(Framework fw) {
    this.fw = fw;
  }

  public ImageDescriptor getIcon() {
    // Chosen on every call, so the icon tracks the current connection state.
    return (fw.isConnected() ? ImageHolder.getImageDescriptor("server.gif")
            : ImageHolder.getImageDescriptor("servernc.gif"));
  }

  public String getName() {
    return fw.getName();
  }

  public String getUID() {
    // The UID comes only from the name, so renaming changes it and equal names share it. For
    // example, name "a" hashes to 97, giving "framework_97".
    return ("framework_" + fw.getName().hashCode());
  }

  public boolean isConnected() {
    return fw.isConnected();
  }

  /**
   * Auto-connected frameworks count as transient.
   */
  public boolean isTransient() {
    return fw.isAutoConnected();
  }

  public Map<String, Object> getSigningProperties() {
    return fw.getSigningProperties();
  }

  /**
   * @return the OSGi {@link Framework}
   */
  public Framework getFramework() {
    return fw;
  }

}
