package com.zalnoren.tools.rlauncher.bundles.pde;

import com.zalnoren.tools.common.PDEUtils;
import com.zalnoren.tools.common.SourceLookupUtils;
import com.zalnoren.tools.rlauncher.configuration.AbstractBundle;
import com.zalnoren.tools.rlauncher.delegate.Helper;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.pde.core.plugin.IPluginBase;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.osgi.framework.Version;

/**
 * Represents a PDE bundle.
 * 
 */
public class PDEBundle extends AbstractBundle {

  /**
   * The constant used by the {@link PDEBundlesListProvider}
   * that identifies the PDE bundles keys.
   */
  public static final String PROVIDER_PREFIX = "pdetarget:";

  /** The bundle key. */
  protected String key;

  /** The bundle name and version. */
  protected String name;

  /** The bundle model. */
  protected IPluginModelBase bundleModel;

  /**
   * Constructs a PDE bundle using the specified bundle model
   * and the associated {@link PDEBundlesListProvider}.
   *
   * @param aProvider     the associated provider.
   * @param aBundleModel  the specified bundle model.
   */
  public PDEBundle(PDEBundlesListProvider aProvider, IPluginModelBase aBundleModel) {
    // key and name are protected and non-final so that PDEProject can replace them after this
    // constructor runs.
    super(aProvider);

    this.bundleModel = aBundleModel;

    // Target platform bundles get "tp:" and all others "ws:". PDEBundlesListProvider.getGroup
    // checks for "tp:" right after PROVIDER_PREFIX to choose the group.
    String sourcePrefix = PDEUtils.isTargetPlatformBundle(aBundleModel) ? "tp:" : "ws:";

    this.key = Helper.getBundleEntryKey(this.bundleModel, sourcePrefix, PROVIDER_PREFIX);

    IPluginBase pluginBase = this.bundleModel.getPluginBase();
    // The display name comes from the plugin id and version. The symbolic name and version below
    // come from the bundle description instead.
    this.name = Helper.getBundleNameAndVersion(pluginBase.getId(), pluginBase.getVersion());
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundle#getKey()
   */
  public String getKey() {
    return this.key;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundle#getBundleObject()
   */
  public Object getBundleObject() {
    return this.bundleModel;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundle#getSymbolicName()
   */
  public String getSymbolicName() {
    // A null model or a missing bundle description gives null rather than an exception.
    if (this.bundleModel == null) {
      return null;
    }

    BundleDescription bundleDescription = this.bundleModel.getBundleDescription();

    if (bundleDescription == null) {
      return null;
    }

    return bundleDescription.getSymbolicName();
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundle#getVersion()
   */
  public String getVersion() {
    if (this.bundleModel == null) {
      return null;
    }

    BundleDescription bundleDescription = this.bundleModel.getBundleDescription();

    if (bundleDescription == null) {
      return null;
    }

    Version bundleVer = bundleDescription.getVersion();
    // A description without a version also gives null.
    return bundleVer != null ? bundleVer.toString() : null;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundle#getName()
   */
  public String getName() {
    return this.name;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.AbstractBundle#getSourceContainers()
   */
  public ISourceContainer[] getSourceContainers() throws CoreException {
    // Source containers are always looked up from the model, even for a PDEProject.
    // SourceLookupUtils gives null when no sources are known; callers of IBundle take an array.
    ISourceContainer[] containers = SourceLookupUtils.getSourceContainers(this.bundleModel);
    return containers != null ? containers : new ISourceContainer[0];
  }

}
