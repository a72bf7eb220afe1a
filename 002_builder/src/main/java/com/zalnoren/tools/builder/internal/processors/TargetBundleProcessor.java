/*
 * Resolves bundle components to on-disk locations for an image build and handles three location
 * schemes: "tp:", "ws:" and "target:". The parameters map passed to each call is the shared state.
 * begin stores the export manager in it, prepareComponent reads that manager and an optional list
 * of runtime bundle names, and end reads the manager back. Workspace bundles therefore prepare
 * only after a successful begin. Static helpers split and build scheme:id[:version] location
 * strings.
 */
package com.zalnoren.tools.builder.internal.processors;

import com.zalnoren.tools.builder.BundleComponent;
import com.zalnoren.tools.builder.Component;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.internal.model.Pair;
import com.zalnoren.tools.builder.internal.model.TargetBundleImpl;
import com.zalnoren.tools.builder.spi.AbstractComponentProcessor;
import com.zalnoren.tools.builder.spi.ComponentBase;
import com.zalnoren.tools.common.PDEUtils;
import com.zalnoren.tools.common.export.PluginExportManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.pde.core.plugin.IPluginModelBase;

/**
 * Exports all workspace bundles once in begin and gives each component its location in
 * prepareComponent. The export manager is released in end, or in begin if the export fails.
 */
public final class TargetBundleProcessor extends AbstractComponentProcessor
{
  /**
   * Key under which begin stores the export manager in the shared parameters map;
   * prepareWorkspaceBundle and end look it up by the same key.
   */
  private static final String EXPORT_MANAGER = "com.zalnoren.tools.builder.exportManager";
  
  @Override
  public IStatus begin (ImageDescription description, final Map<String, Object> parameters, final IProgressMonitor monitor)
  {
    // The manager is created before the export so that both failure paths below can dispose it; on
    // success, ownership passes to the parameters map.
    PluginExportManager exportManager = PluginExportManager.create ();
    try
    {
      IStatus exportWorkspaceBundlesStatus = buildAllWorkspaceBundles (description,
                                                                       exportManager, 
                                                                       monitor);
      // A non-OK export result is returned as is, and nothing is stored in the map, so a later
      // prepareWorkspaceBundle would report the missing-manager error.
      if (!exportWorkspaceBundlesStatus.isOK ())
      {
        exportManager.dispose (true);
        return exportWorkspaceBundlesStatus;
      }
    }
    catch (CoreException e)
    {
      // The CoreException's status message is folded into a new ERROR status, and the exception
      // itself is passed along with it.
      exportManager.dispose (true);
      return BuilderPlugin.newStatus (IStatus.ERROR, 
                                     "Failed to export workspace bundles: " + e.getStatus ().getMessage (), 
                                     e);
    }
    
    parameters.put (EXPORT_MANAGER, exportManager);
    return Status.OK_STATUS;
  }
  
  @Override
  public Map<String, Object> prepareComponent (final Component component, 
                                               final Map<String, Object> parameters,
                                               final IProgressMonitor monitor)
  {
    TargetBundleImpl bundle = (TargetBundleImpl) component;
    
    Map<String, Object> result = new HashMap<String, Object> ();
    // The status starts as OK and is replaced only when a CoreException is caught. Paths that find
    // no model, or that skip a runtime bundle, return OK with no output location.
    result.put ("com.zalnoren.tools.builder.preparationStatus", Status.OK_STATUS);

    String location = bundle.getLocation ();
    try
    {
      IPluginModelBase model = null;
      
      // The scheme prefix decides how a missing model is treated. "tp:" and "ws:" throw a
      // CoreException that becomes the ERROR status, while "target:" accepts null and leaves the
      // result without a location.
      if (location.startsWith ("tp:"))
      {
        model = (IPluginModelBase) bundle.getBundleObject ();
        if (model == null)
        {
          throw BuilderPlugin.newException (IStatus.ERROR, 
                                           "Bundle " + bundle.getSymbolicName () + 
                                           "(" + PDEUtils.getBundleVersion (bundle.getVersion ()).toString () + ") is not found in the target platform.", 
                                           null);
        }
      }
      else if (location.startsWith ("ws:"))
      {
        model = (IPluginModelBase) bundle.getBundleObject ();
        if (model == null)
        {
          throw BuilderPlugin.newException (IStatus.ERROR, 
                                           "Bundle " + bundle.getSymbolicName () + 
                                           "(" + PDEUtils.getBundleVersion (bundle.getVersion ()).toString () + ") is not found in the workspace.", 
                                           null);
        }
      }
      else if (location.startsWith ("target:"))
      {
        model = (IPluginModelBase) bundle.getBundleObject ();
      }
      else
      {
        // Any other scheme throws IllegalArgumentException, which the catch below does not handle,
        // so it leaves this method.
        throw new IllegalArgumentException ("Unsupported scheme: " + location);
      }
      
      if (model != null)
      {
        boolean isTargetBundle = PDEUtils.isTargetPlatformBundle (model);
        
        BundleDescription bundleDesc = model.getBundleDescription ();
        
        // Versions are checked only when PDE supplies a bundle description. A mismatch is only
        // logged as a warning and leaves the status OK.
        if (bundleDesc != null)
        {
          int matchRule = isTargetBundle ? 4 : 3;
          if (!PDEUtils.isMatch (model.getPluginBase (), 
                                 bundle.getSymbolicName (), 
                                 bundle.getVersion (),
                                 matchRule))
          {
            BuilderPlugin.warning ("Versions do not match for bundle " + bundle.getSymbolicName () + ". " +
                "Expected: " + bundle.getVersion () + ", found: " +
                bundleDesc.getVersion () + ".", null);
          }
        }
        
        // Workspace bundles point to the exported copy made in begin, and target-platform bundles
        // point to their install location. Both are stored as file URI strings.
        if (!isTargetBundle)
        {
          // workspace bundle
          result.put ("com.zalnoren.tools.builder.outputLocation", 
                      new File (prepareWorkspaceBundle (model, parameters, monitor)).toURI ().toString ());
        }
        else
        {
          // Target bundles named in the runtime bundle list get no output location at all, while
          // the status stays OK.
          if (!isBundleFromOSGiRuntime (bundle.getSymbolicName(), parameters))
          {
            //target bundle from the platform, unless it belongs to the runtime bundles
            result.put ("com.zalnoren.tools.builder.outputLocation", 
                        new File (model.getInstallLocation ()).toURI ().toString ());
          }
        }
      }
    }
    catch (CoreException e)
    {
      // The exception's own status replaces OK, so the caller sees the message built above or the
      // one from prepareWorkspaceBundle.
      result.put ("com.zalnoren.tools.builder.preparationStatus", e.getStatus ());
    }
    
    return result;
  }
  
  @Override
  public IStatus end (ImageDescription description, Map<String, Object> parameters, IProgressMonitor monitor)
  {
    // A missing manager is ignored and end still reports OK; this happens, for example, when begin
    // failed and already disposed it.
    PluginExportManager manager = (PluginExportManager) parameters.get (EXPORT_MANAGER);
    if (manager != null)
      manager.dispose (true);
    
    return Status.OK_STATUS;
  }

  @Override
  public ComponentBase loadComponent (final ComponentBase data)
  {
    // Every loaded element is wrapped as a TargetBundleImpl, whatever its type string.
    return new TargetBundleImpl (data);
  }

  public static Pair<String, String> parseLocation (final String location)
  {
    if (!ModelHelper.isPDEBundleLocation (location))
    {
      throw new IllegalArgumentException ("Unknown location: " + location);
    }

    String scheme = ModelHelper.getScheme (location);
    // Drops the scheme and the single separator character after it; if getScheme returns "ws" for
    // "ws:a.b:1.0", path is "a.b:1.0".
    String path = location.substring (scheme.length () + 1);
    
    int idx = path.indexOf (':');
    
    // A colon that is not the last character splits id from version, so "a.b:1.0" gives ("a.b",
    // "1.0"). Only the first colon splits, so any later colons stay in the version.
    if (idx != -1 && idx < path.length () - 1)
      return new Pair<String, String> (path.substring (0, idx), path.substring (idx + 1, path.length ()));
    
    // No colon, or a trailing one, gives a null version: both "a.b" and "a.b:" yield ("a.b",
    // null).
    String id = path.substring (0, idx != -1 ? idx : path.length ());
    return new Pair<String, String> (id, null);
  }
  
  public static String generateLocation (final String id, final String version)
  {
    // The scheme defaults to "target", so ("a.b", "1.0") gives "target:a.b:1.0".
    return generateLocation ("target", id, version);
  }
  
  public static String generateLocation (final String scheme, 
                                         final String id, 
                                         final String version)
  {
    // A null id fails the assertion. A null version only drops the version part, so ("ws", "a.b",
    // null) gives "ws:a.b".
    Assert.isNotNull (id);
    
    if (version != null)
      return scheme + ":" + id + ":" + version;
    
    return scheme + ":" + id;
  }
  
  private static IStatus buildAllWorkspaceBundles (final ImageDescription description, 
                                                  final PluginExportManager manager, 
                                                  final IProgressMonitor monitor) throws CoreException
  {
    // Only TargetBundleImpl components whose model is found and is not from the target platform
    // are queued. Target-platform bundles are later served from their install location, so they
    // need no export.
    List<BundleComponent> allBundles = description.getComponents (BundleComponent.class);
    for (BundleComponent bundle : allBundles)
    {
      if (!(bundle instanceof TargetBundleImpl))
        continue;
      
      IPluginModelBase plugin = (IPluginModelBase) ((TargetBundleImpl) bundle).getBundleObject ();
      if (plugin != null && !PDEUtils.isTargetPlatformBundle (plugin))
        manager.addBundle (plugin);
    }
    
    // All queued bundles are exported in one call into an "export" folder under the plugin
    // metadata location; begin checks the returned status.
    return manager.export (BuilderPlugin.getMetadataLocation ().append ("export").toString (), 
                                    monitor);
  }
  
  @SuppressWarnings("unchecked")
  private static boolean isBundleFromOSGiRuntime (final String symbolicName,
                                                  final Map<String, Object> params) 
  {
    // When the list is absent, no bundle counts as a runtime bundle, so every target bundle gets
    // its install location.
    List<String> runtimeBundles = (List<String>) params.get ("com.zalnoren.tools.builder.runtimeBundles");
    if (runtimeBundles == null)
      return false;
    
    return runtimeBundles.contains (symbolicName);
  }
  
  private static String prepareWorkspaceBundle (final IPluginModelBase model, 
                                                final Map<String, Object> params, 
                                                final IProgressMonitor monitor) throws CoreException
  {
    // Both checks throw a CoreException that prepareComponent turns into the ERROR status: the
    // first when begin stored no manager, the second when the manager has no location for this
    // model.
    PluginExportManager manager = (PluginExportManager) params.get (EXPORT_MANAGER);
    if (manager == null)
      throw BuilderPlugin.newException (IStatus.ERROR, "Illegal state: cannot find export manager in the prepare parameters", null);
    
    String location = manager.getLocation (model);
    if (location == null)
      throw BuilderPlugin.newException (IStatus.ERROR, "Illegal state: workspace bundle " + model.getPluginBase ().getId () + " is not built", null);
    
    return location;
  }
}
