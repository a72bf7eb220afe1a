package com.zalnoren.tools.rlauncher.bundles.file;

import com.zalnoren.tools.rlauncher.configuration.IBundlesListProvider;

import org.eclipse.core.resources.IFile;

/**
 * Represents a workspace file bundle.
 * 
 */
public final class WorkspaceFileBundle extends FileBundle {

  /** The workspace file. */
  private final IFile file;

  /**
   * Constructs a workspace file bundle using the specified key and
   * file and the associated bundles list provider.
   *
   * @param key       the file bundle key.
   * @param file      the workspace file where the bundle is located.
   * @param provider  the associated provider.
   */
  protected WorkspaceFileBundle(String key, IFile file, IBundlesListProvider provider) {
    // The superclass parses the manifest through this local file-system location, while the IFile
    // kept here drives the name and label.
    super(key, file.getLocation().toFile(), provider);
    // This field hides the inherited java.io.File field of the same name. Inside this class,
    // "file" is the IFile.
    this.file = file;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundle#getName()
   */
  public String getName() {
    return this.file.getName();
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundle#getBundleObject()
   */
  public Object getBundleObject() {
    return this.file;
  }
}
