/*
 * Editable resource component that adds a setter for its target path.
 */
package com.zalnoren.tools.builder.model;

import com.zalnoren.tools.builder.ResourceComponent;

public interface ResourceModel extends ResourceComponent, ComponentModel
{
  void setTargetPath (String targetPath);
}
