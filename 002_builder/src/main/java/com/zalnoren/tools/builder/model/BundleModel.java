/*
 * Editable bundle component. It adds has-queries and setters for start level, activation policy
 * and boot ini, access to the underlying bundle object, a system-bundle flag, and source
 * containers whose lookup may throw CoreException.
 */
package com.zalnoren.tools.builder.model;

import com.zalnoren.tools.builder.BundleComponent;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;

public interface BundleModel extends ComponentModel, BundleComponent
{
  boolean hasStartLevel ();
  
  void setStartLevel (int startLevel);

  boolean hasActivationPolicy ();
  
  void setActivationPolicy (String policy);

  boolean hasBootIni ();

  void setBootIni (String bootIni);
  
  Object getBundleObject ();

  boolean isSystemBundle ();

  ISourceContainer[] getSourceContainers () throws CoreException;
}
