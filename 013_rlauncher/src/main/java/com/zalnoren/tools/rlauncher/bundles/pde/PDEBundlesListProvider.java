/*
 * Serves PDE plugin models as bundles in two groups, workspace and target platform. Each listing
 * call builds fresh PDEBundle wrappers from the models PDEUtils returns. Keys begin with
 * PROVIDER_PREFIX, then either PDEProject's project prefix or "tp:"/"ws:" followed by a
 * name-and-version part; getBundle parses them back, and getGroup reads "tp:" to pick a group.
 * getRequiredBundles and initState share the resolveState field, which is cleared at the start of
 * each getRequiredBundles call.
 */
package com.zalnoren.tools.rlauncher.bundles.pde;

import com.zalnoren.tools.common.PDEUtils;
import com.zalnoren.tools.common.TargetPlatformFilterManager;
import com.zalnoren.tools.rlauncher.NLSMessages;
import com.zalnoren.tools.rlauncher.configuration.BundleGroup;
import com.zalnoren.tools.rlauncher.configuration.IBundle;
import com.zalnoren.tools.rlauncher.configuration.IBundleGroup;
import com.zalnoren.tools.rlauncher.configuration.IBundlesListProvider;
import com.zalnoren.tools.rlauncher.delegate.Helper;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.State;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.plugin.PluginRegistry;

/**
 * This class implements the functionality
 * that provides the projects {@link IBundle}-s.
 * 
 */
public final class PDEBundlesListProvider implements IBundlesListProvider {

  /** The label provider used by this provider, made when first asked for (it needs the workbench). */
  private ILabelProvider labelProvider;

  /**
   * The group of the bundles that are in the workspace.
   */
  private final IBundleGroup workspaceGroup;

  /**
   * The group of the bundles that are in the target platform.
   */
  private final IBundleGroup targetPlatformGroup;

  /**
   * Constructs an instance of the PDE bundles provider.
   */
  public PDEBundlesListProvider() {
    // The two groups are built once here, and getBundles matches requests against these same
    // instances with equals.
    workspaceGroup = new BundleGroup(
                                              this,
                                              NLSMessages.PDEBundlesListProvider_Workspace_Group_Title
                                            );

    targetPlatformGroup = new BundleGroup(
                                             this,
                                             NLSMessages.PDEBundlesListProvider_Target_Platform_Group_Title
                                            );
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundlesListProvider#getLabelProvider()
   */
  public synchronized ILabelProvider getLabelProvider() {
    // Because the method is synchronized, concurrent first calls still create only one label
    // provider.
    if (labelProvider == null) {
      labelProvider = new PDEBundleLabelProvider();
    }
    return labelProvider;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundlesListProvider#getBundles(com.zalnoren.tools.rlauncher.configuration.IBundleGroup)
   */
  public List<IBundle> getBundles(IBundleGroup bundleGroup) {
    // A group that isn't one of the two owned here gives null, not an empty list.
    if (targetPlatformGroup.equals(bundleGroup)) {
      return getAllAvailableTargetPlatformBundles();
    }
    
    if (workspaceGroup.equals(bundleGroup)) {
      return getAllAvailableWorkspaceBundles();
    }

    return null;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundlesListProvider#getAllBundles()
   */
  public List<IBundle> getAllBundles() {
    // Workspace bundles come first, then target platform bundles; duplicates between them are not
    // removed.
    List<IBundle> allBundles = new ArrayList<IBundle>();
    allBundles.addAll(getAllAvailableWorkspaceBundles());
    allBundles.addAll(getAllAvailableTargetPlatformBundles());
    return allBundles;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundlesListProvider#getGroup(com.zalnoren.tools.rlauncher.configuration.IBundle)
   */
  public IBundleGroup getGroup(IBundle bundle) {
    if (bundle instanceof PDEBundle) {
      String key = bundle.getKey();
      // For example, "pdetarget:tp:..." becomes "tp:..." and maps to the target platform group;
      // any other remainder, project keys included, maps to the workspace group.
      if (key.startsWith(PDEBundle.PROVIDER_PREFIX)) {
        key = key.substring(PDEBundle.PROVIDER_PREFIX.length());
      }

      return key.startsWith("tp:") ? targetPlatformGroup : workspaceGroup;
    }
    return null;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundlesListProvider#getGroups()
   */
  public List<IBundleGroup> getGroups() {
    List<IBundleGroup> rootElements = new ArrayList<IBundleGroup>();
    
    // Each check builds a complete bundle list just to test for emptiness; a group with no bundles
    // is left out.
    if (getAllAvailableWorkspaceBundles().size() > 0) {
      rootElements.add(workspaceGroup);
    }
    
    if (this.getAllAvailableTargetPlatformBundles().size() > 0) {
      rootElements.add(targetPlatformGroup);
    }

    return rootElements;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundlesListProvider#getBundle(java.lang.String)
   */
  public IBundle getBundle(String bundleKey) {
    // Keys without PROVIDER_PREFIX give null.
    if (bundleKey.startsWith(PDEBundle.PROVIDER_PREFIX)) {

      String subKey = bundleKey.substring(PDEBundle.PROVIDER_PREFIX.length());
      if (subKey.startsWith(PDEProject.PROJECT_PREFIX)) {
        
        String name = subKey.substring(PDEProject.PROJECT_PREFIX.length());

        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

        // getProject returns a handle even for a missing project, so existence and open state are
        // checked first; a project with no plugin model also yields null.
        IProject project = root.getProject(name);
        if (project != null && project.exists() && project.isOpen()) {
          IPluginModelBase plugin = PluginRegistry.findModel(project);
          
          if (plugin != null) {
            return new PDEProject(this, plugin, project);
          }
        }
        
      } else {
        
        IPluginModelBase plugin = null;
  
        // The name-and-version part is everything after the last colon in the whole key, and
        // Helper splits it into name and version.
        int nameStartIndex = bundleKey.lastIndexOf(':')+1;
        String nameAndVersion = bundleKey.substring(nameStartIndex);
        String n = Helper.getBundleNameOnly(nameAndVersion);
        String v = Helper.getBundleVersionOnly(nameAndVersion);
  
        // "tp:" limits the search to the target platform and "ws:" to the workspace; any other
        // prefix searches both.
        if (subKey.startsWith("tp:")) {
          plugin = PDEUtils.findTargetPlatformBundle(n, v);
        } else if (subKey.startsWith("ws:")) {
          plugin = PDEUtils.findWorkspaceBundle(n, v);
        } else {
          plugin = PDEUtils.findBundle(n, v);
        }
  
        if (plugin != null) {
          return new PDEBundle(this, plugin);
        }
        
      }

    }
    return null;
  }
  
  public String getKey(Object object) {
    // Only projects have keys here; anything else, or a project with no plugin model, gives null.
    if (!(object instanceof IProject)) {
      return null;
    }
    
    IProject project = (IProject)object;
    
    IPluginModelBase model = PluginRegistry.findModel(project);
    
    if (model == null) {
      return null; //no such pde bundle
    }
    
    // The temporary PDEBundle is built only so its key is derived the same way as the keys of
    // listed bundles.
    PDEBundle bundle = new PDEBundle(this, model);
    return bundle.getKey();
  }
  
  /**
   * The resolve state.
   */
  private State resolveState = null;

  public List<IBundle> getRequiredBundles(Object[] selectedBundles, boolean includeOptional) {
    List<IBundle> result = new ArrayList<IBundle>();
    // The cleared state makes initState take the state again, so this call's includeOptional is
    // written to it.
    resolveState = null;

    List<BundleDescription> descriptions = new ArrayList<BundleDescription>();
    for (Object selectedBundle : selectedBundles) {
      // Items that aren't PDEBundle, and bundles whose model has no description, are skipped.
      if (selectedBundle instanceof PDEBundle) {
        PDEBundle bundle = (PDEBundle)selectedBundle;
        IPluginModelBase bundleModel = (IPluginModelBase)bundle.getBundleObject();
        BundleDescription description = bundleModel.getBundleDescription();
        if (description != null) {
          descriptions.add(description);
          // Only the first description with a state sets resolveState; later ones reuse it.
          initState(description, includeOptional);
        }
      }
    }

    // When no selected bundle had a description, the state stays null and the result is empty.
    if (resolveState != null) {
      
      BundleDescription[] requiredBundles =
          PDEUtils.getRequiredBundles(resolveState, descriptions, includeOptional);
      for (BundleDescription element : requiredBundles) {
        IPluginModelBase model = PDEUtils.findBundle(element);
        PDEBundle bundle = new PDEBundle(this, model);
        // contains skips any bundle equal to one already added, so the list keeps first-seen order
        // without repeats.
        if (!result.contains(bundle)) {
          result.add(bundle);
        }
      }
    }
    return result;
  }

  private void initState(BundleDescription description, boolean includeOptional) {

    // This gives "true" or "false", the value written to osgi.resolveOptional.
    String includeOptionalPropValue = String.valueOf(includeOptional);
    // The state is taken anew on each getRequiredBundles call. osgi.resolveOptional is written
    // when the state is taken, from the includeOptional of that call.
    if (resolveState == null) {
      resolveState = description.getContainingState();
      
      // Each dictionary returned by the state gets the property written into it.
      Dictionary[] props = resolveState.getPlatformProperties();
      for (Dictionary dictionary : props) {
        dictionary.put("osgi.resolveOptional", includeOptionalPropValue);
      }

    }
  }

  /**
   * Return available workspace bundles.
   * @return available workspace bundles
   */
  private List<IBundle> getAllAvailableWorkspaceBundles() {
    return getBundles(PDEUtils.getWorkspaceBundles());
  }

  /**
   * Return available target platform bundles.
   * @return target platform bundles list
   */
  private List<IBundle> getAllAvailableTargetPlatformBundles() {
    IPluginModelBase[] targetPlatfomBundles = PDEUtils.getTargetPlatfomBundles(true);
    
    final TargetPlatformFilterManager filter = TargetPlatformFilterManager.getInstance();
    // Filtering is applied only when a filter manager instance is available; otherwise all models
    // are listed.
    if (filter != null) {
      targetPlatfomBundles = filter.filter(targetPlatfomBundles);
    }
    
    return getBundles(targetPlatfomBundles);
  }

  /**
   * Return PDE bundles.
   * @param models the models used for creating the bundles
   * @return list of PDE bundles
   */
  private List<IBundle> getBundles(IPluginModelBase[] models) { 
    // One new PDEBundle is made per model, in array order; an empty array gives an empty list.
    List<IBundle> availableModels = new ArrayList<IBundle>(models.length);
    for (IPluginModelBase model : models) {
      PDEBundle nextBundle = new PDEBundle(this, model);
      availableModels.add(nextBundle);
    }
    return availableModels;
  }

}
