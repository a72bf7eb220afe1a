package com.zalnoren.tools.rlauncher.bundles.file;

import com.zalnoren.tools.common.ui.installation.BaseFileItem;
import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.rlauncher.configuration.IBundlesListProvider;

import java.io.File;

/**
 * Represents an external file bundle.
 * 
 */
public final class ExternalFileBundle extends FileBundle {

  /**
   * Constructs a file bundle using the specified key and /
   * file and the associated bundles list provider.
   *
   * @param key       the file bundle key.
   * @param file      the file where the bundle is located.
   * @param provider  the associated provider.
   */
  protected ExternalFileBundle(String key, File file, IBundlesListProvider provider) {
    // The key is stored unchanged; FileBundleProvider passes the whole key it was asked to
    // resolve, including both prefixes.
    super(key, file, provider);
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundle#getName()
   */
  public String getName() {
    return file.getName();
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundle#getBundleObject()
   */
  public Object getBundleObject() {
    // The plain java.io.File is the bundle object. FileBundleLabelProvider shows its absolute path
    // and checks whether it exists to pick the image flags.
    return file;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.bundles.file.FileBundle#getInstallationItem()
   */
  public InstallationItem getInstallationItem() {
    // The MIME type marks the file as a Java archive for installation.
    return new BaseFileItem(file, "application/java-archive");
  }

}
