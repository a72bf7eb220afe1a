/*
 * Maps a loaded component's type string to the matching model implementation, so later stages work
 * with a typed model instead of the generic ComponentBase. loadComponent checks six fixed type
 * identifiers in turn. Any other type is logged as a warning and passed back unchanged.
 */
package com.zalnoren.tools.builder.internal.processors;

import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.internal.model.BundleModelImpl;
import com.zalnoren.tools.builder.internal.model.FrameworkOptionsModelImpl;
import com.zalnoren.tools.builder.internal.model.ImageDescriptionImpl;
import com.zalnoren.tools.builder.internal.model.PlatformModelImpl;
import com.zalnoren.tools.builder.internal.model.ScriptModelImpl;
import com.zalnoren.tools.builder.internal.model.VMModelImpl;
import com.zalnoren.tools.builder.spi.AbstractComponentProcessor;
import com.zalnoren.tools.builder.spi.ComponentBase;

public final class DefaultProcessor extends AbstractComponentProcessor
{
  @Override
  public ComponentBase loadComponent (final ComponentBase element)
  {
    // Each check calls equals on the literal, so a null type matches nothing and reaches the
    // warning instead of throwing.
    String type = element.getType ();
    if ("com.zalnoren.tools.builder.osgiBundle".equals (type))
      return new BundleModelImpl (element);
    
    if ("com.zalnoren.tools.builder.description".equals (type))
      return new ImageDescriptionImpl (element);
    
    if ("com.zalnoren.tools.builder.jvmComponent".equals (type))
      return new VMModelImpl (element);
    
    if ("com.zalnoren.tools.builder.platformComponent".equals (type))
      return new PlatformModelImpl (element);
    
    if ("com.zalnoren.tools.builder.script".equals (type))
      return new ScriptModelImpl (element);
    
    if ("com.zalnoren.tools.builder.fwoptions".equals (type))
      return new FrameworkOptionsModelImpl (element);
    
    // An unmatched type is not rejected: the original element is returned, so loading continues
    // with the untyped component.
    BuilderPlugin.warning ("Unknown component has been encountered.", null);
    
    return element;
  }
}
