/*
 * Static factory that hides the internal implementation classes behind the model interfaces.
 * Callers build descriptions, bundles, VMs, platforms, scripts, framework options and filesystem
 * resources without naming the Impl types. The copy-style methods for VMs, platforms and scripts
 * choose a constructor by the runtime class of their argument.
 */
package com.zalnoren.tools.builder.model;

import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.ScriptComponent;
import com.zalnoren.tools.builder.VMComponent;
import com.zalnoren.tools.builder.internal.model.BundleModelImpl;
import com.zalnoren.tools.builder.internal.model.FileSystemResourceImpl;
import com.zalnoren.tools.builder.internal.model.FrameworkOptionsModelImpl;
import com.zalnoren.tools.builder.internal.model.ImageDescriptionImpl;
import com.zalnoren.tools.builder.internal.model.PlatformModelImpl;
import com.zalnoren.tools.builder.internal.model.ScriptModelImpl;
import com.zalnoren.tools.builder.internal.model.TargetBundleImpl;
import com.zalnoren.tools.builder.internal.model.VMModelImpl;
import com.zalnoren.tools.builder.spi.ComponentBase;

import org.eclipse.pde.core.plugin.IPluginModelBase;

public final class ModelFactory
{
  public static ImageDescriptionModel createDescription ()
  {
    return new ImageDescriptionImpl ();
  }
  
  public static BundleModel createBundle (final String scheme, final String id, final String versionRange)
  {
    return new TargetBundleImpl (scheme, id, versionRange);
  }
  
  /**
   * Same as the three-argument form with the scheme fixed to "target", the scheme that
   * TargetBundleProcessor.generateLocation also defaults to.
   */
  public static BundleModel createBundle (final String id, final String version)
  {
    return new TargetBundleImpl ("target", id, version);
  }
  
  public static BundleModel createBundle (final IPluginModelBase plugin)
  {
    return new TargetBundleImpl (plugin);
  }
  
  /**
   * Bundles given by absolute path use BundleModelImpl rather than TargetBundleImpl.
   */
  public static BundleModel createExternalBundle (final String absolutePath)
  {
    return new BundleModelImpl (absolutePath);
  }
  
  public static VMModel createVM (final String fullPath)
  {
    return new VMModelImpl (fullPath);
  }
  
  public static VMModel createVM (final VMComponent component)
  {
    // An argument that is already a VMModelImpl goes through the ComponentBase constructor, and
    // any other VMComponent goes through the constructor that takes the interface. A null
    // component is not a VMModelImpl, so it takes the second path.
    if (component instanceof VMModelImpl)
      return new VMModelImpl ((ComponentBase) component);
    return new VMModelImpl (component);
  }
  
  public static VMModel createVM (final VMComponent component, final String fullPath)
  {
    // Same dispatch as above, with fullPath passed to whichever constructor is chosen.
    if (component instanceof VMModelImpl)
      return new VMModelImpl ((ComponentBase) component, fullPath);
    return new VMModelImpl (component, fullPath);
  }
  
  public static PlatformModel createPlatform (final PlatformComponent component)
  {
    // Same runtime-class dispatch as createVM: an existing PlatformModelImpl goes through the
    // ComponentBase constructor.
    if (component instanceof PlatformModelImpl)
      return new PlatformModelImpl ((ComponentBase) component);
    return new PlatformModelImpl (component);
  }
  
  public static ScriptModel createScript (final ScriptComponent script)
  {
    // An existing ScriptModelImpl likewise goes through the ComponentBase constructor, and any
    // other ScriptComponent goes through the interface one.
    if (script instanceof ScriptModelImpl)
      return new ScriptModelImpl ((ComponentBase) script);
    return new ScriptModelImpl (script);
  }
  
  public static FrameworkOptionsModel createFrameworkOptions ()
  {
    return new FrameworkOptionsModelImpl ();
  }
  
  public static ResourceModel createFilesystemResource (final String absolutePath)
  {
    return new FileSystemResourceImpl (absolutePath);
  }
  
  /**
   * The constructor is private and the class has only static methods, so no instances can be
   * created outside this class.
   */
  private ModelFactory ()
  {
    // does nothing
  }
}
