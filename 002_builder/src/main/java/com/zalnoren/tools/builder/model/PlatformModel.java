/*
 * Editable platform component that adds setters for the install location and for whether that
 * location is required.
 */
package com.zalnoren.tools.builder.model;

import com.zalnoren.tools.builder.PlatformComponent;

public interface PlatformModel extends PlatformComponent, ComponentModel
{
  void setInstallLocation (String location);

  void setInstallLocationRequired (boolean required);

}
