/*
 * Editable framework options component that adds setters for the default start level and the
 * security flag.
 */
package com.zalnoren.tools.builder.model;

import com.zalnoren.tools.builder.FrameworkOptionsComponent;

public interface FrameworkOptionsModel extends ComponentModel, FrameworkOptionsComponent
{
  void setStartLevel (int defaultStartLevel);
  
  void setSecurity (boolean enable);
}
