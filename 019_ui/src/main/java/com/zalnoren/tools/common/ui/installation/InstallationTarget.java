package com.zalnoren.tools.common.ui.installation;

import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A place items can be installed to, e.g. an OSGi framework. The targets of a processor are given by
 * {@link InstallationItemProcessor#getInstallationTargets()}.
 */
public interface InstallationTarget {

  /**
   * @return the icon of the target
   */
  ImageDescriptor getIcon();

  /**
   * @return the name of the target
   */
  String getName();

  /**
   * @return the identifier of the target, kept in the installation history
   */
  String getUID();

  /**
   * @return <code>true</code> if the target is connected
   */
  boolean isConnected();

  /**
   * @return <code>true</code> if the target does not last (it is not kept in the installation history)
   */
  boolean isTransient();

  /**
   * @return the preparation properties the target asks for, e.g. <code>signing_certificates</code>; may be
   *         <code>null</code>
   */
  Map<String, Object> getSigningProperties();
}
