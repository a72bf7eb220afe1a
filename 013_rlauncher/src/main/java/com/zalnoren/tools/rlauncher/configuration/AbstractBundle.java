package com.zalnoren.tools.rlauncher.configuration;

import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.common.ui.installation.InstallationRegistry;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;

/**
 * Base of the {@link IBundle}s. Two bundles with the same key are equal, so that a bundle read back from a key matches
 * the one shown in the bundles tree.
 */
public abstract class AbstractBundle extends PlatformObject implements IBundle {

  /** The MIME type of the installation items of bundles. */
  public static final String MIME_JAR = "application/java-archive"; //$NON-NLS-1$

  private final IBundlesListProvider provider;

  /**
   * @param provider
   *          the provider of the bundle
   */
  protected AbstractBundle(IBundlesListProvider provider) {
    this.provider = provider;
  }

  public IBundlesListProvider getBundlesProvider() {
    return provider;
  }

  public String getVersion() {
    return null;
  }

  public ISourceContainer[] getSourceContainers() throws CoreException {
    return new ISourceContainer[0];
  }

  /**
   * @return the jar item that a registered installation item provider gives for the bundle object
   */
  public InstallationItem getInstallationItem() {
    return InstallationRegistry.getInstance().getItem(getBundleObject(), MIME_JAR);
  }

  public boolean equals(Object obj) {
    return obj instanceof IBundle && getKey().equals(((IBundle) obj).getKey());
  }

  public int hashCode() {
    return getKey().hashCode();
  }
}
