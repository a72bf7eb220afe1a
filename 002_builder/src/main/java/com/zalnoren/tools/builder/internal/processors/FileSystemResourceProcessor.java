/*
 * Wraps loaded components as filesystem resources and, during preparation, reports where each
 * resource lives on disk. prepareComponent returns a fresh map holding the resource's location as
 * a URI string and a preparation status. generateLocation builds the "fs:"-prefixed location
 * string for such resources.
 */
package com.zalnoren.tools.builder.internal.processors;

import com.zalnoren.tools.builder.Component;
import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.internal.model.FileSystemResourceImpl;
import com.zalnoren.tools.builder.spi.AbstractComponentProcessor;
import com.zalnoren.tools.builder.spi.ComponentBase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public final class FileSystemResourceProcessor extends AbstractComponentProcessor
{
  @Override
  public ComponentBase loadComponent (final ComponentBase base)
  {
    return new FileSystemResourceImpl (base);
  }

  @Override
  public Map<String, Object> prepareComponent (final Component component,
                                               final Map<String, Object> parameters,
                                               final IProgressMonitor monitor)
  {
    // Any component that is not a FileSystemResourceImpl makes this cast throw ClassCastException.
    FileSystemResourceImpl resource = (FileSystemResourceImpl) component;
    
    Map<String, Object> result = new HashMap<String, Object> ();
    try
    {
      // An IllegalStateException from resolving the location is caught below and turned into an
      // ERROR status in the map, so it does not propagate; in that case no output location is
      // stored.
      File resourceFSLocation = resource.getFilesystemLocation();
      result.put ("com.zalnoren.tools.builder.outputLocation", resourceFSLocation.toURI().toString());
      result.put ("com.zalnoren.tools.builder.preparationStatus", Status.OK_STATUS);
    }
    catch (IllegalStateException e)
    {
      result.put ("com.zalnoren.tools.builder.preparationStatus", 
                  BuilderPlugin.newStatus (IStatus.ERROR, 
                                          "Unable to find additional resource location: " + resource.getLocation (),
                                          e));
    }
    return result;
  }

  public static String generateLocation (final String location)
  {
    // For example, "/tmp/res" becomes "fs:/tmp/res"; a null location makes concat throw
    // NullPointerException.
    return "fs:".concat (location);
  }
}
