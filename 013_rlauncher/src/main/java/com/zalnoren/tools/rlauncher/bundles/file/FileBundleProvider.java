/*
 * Turns string keys into file bundles; other key forms yield null. A key is "file:" followed by
 * either a second "file:" and a file-system path, which gives an ExternalFileBundle, or "ws:" and
 * a workspace path, which gives a WorkspaceFileBundle. A FileBundleLabelProvider is created the
 * first time one is asked for and then reused.
 */
package com.zalnoren.tools.rlauncher.bundles.file;

import com.zalnoren.tools.rlauncher.configuration.AbstractBundlesListProvider;
import com.zalnoren.tools.rlauncher.configuration.IBundle;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ILabelProvider;

/**
 * This class implements the functionality that provides the projects file
 * bundles.
 * 
 */
public final class FileBundleProvider extends AbstractBundlesListProvider {

  /** The label provider used by this provider. */
  private ILabelProvider labelProvider;

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundlesListProvider#getBundle(java.lang.String)
   */
  public IBundle getBundle(String fileKey) {
    if (fileKey.startsWith(FileBundle.FILE_PREFIX)) {
      // fileKey must be non-null. For example, "file:file:/libs/a.jar" leaves subKey
      // "file:/libs/a.jar", and then fileName "/libs/a.jar".
      String subKey = fileKey.substring(FileBundle.FILE_PREFIX.length());
      if (subKey.startsWith(FileBundle.FILE_PREFIX)) {
        String fileName = subKey.substring(FileBundle.FILE_PREFIX.length());

        File file = new File(fileName);
        // isFile is false for directories and for paths that don't exist, so these fall through to
        // null.
        if (file.isFile()) {
          return new ExternalFileBundle(fileKey, file, this);
        }
      } else if (subKey.startsWith("ws:")) {
        String fileName = subKey.substring("ws:".length());

        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        // findMember gives null when nothing is at that path; the instanceof test rejects that
        // case as well as folders and projects.
        IResource findMember = root.findMember(fileName);

        if (findMember instanceof IFile) {
          if (findMember.exists()) {
            return new WorkspaceFileBundle(fileKey, (IFile) findMember, this);
          }
        }

      }
    }
    return null;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundlesListProvider#getLabelProvider()
   */
  public ILabelProvider getLabelProvider() {
    // This is created on first request and not synchronized; callers get the same instance
    // afterwards.
    if (labelProvider == null) {
      labelProvider = new FileBundleLabelProvider();
    }
    return labelProvider;
  }

}
