package com.zalnoren.tools.rlauncher.bundles.file;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.pde.internal.ui.PDEPluginImages;
import org.eclipse.pde.internal.ui.util.SharedLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * This class is used by the {@link FileBundleProvider} for obtaining
 * the images and labels for the file bundles.
 * 
 */
final class FileBundleLabelProvider extends SharedLabelProvider {

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
   */
  public Image getImage(Object element) {
    if (element instanceof FileBundle) {
      FileBundle model = (FileBundle) element;
      Object pmodel = model.getBundleObject();
      // Every file bundle gets the JAR image; only the flags differ.
      return this.get(PDEPluginImages.DESC_JAR_OBJ, getImageFlags(pmodel));
    }
    return null;
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
   */
  public String getText(Object element) {
    if (element instanceof FileBundle) {
      FileBundle model = (FileBundle) element;
      Object bundleObject = model.getBundleObject();

      // Workspace files are labelled by their workspace path and external files by their absolute
      // file-system path. Any other bundle object gives null.
      if (bundleObject instanceof IFile) {
        IFile file = (IFile) bundleObject;
        return file.getFullPath().toPortableString();
      }

      if (bundleObject instanceof File) {
        File file = (File) bundleObject;
        return file.getAbsolutePath();
      }

    }
    return null;
  }

  /**
   * Returns the flags to be used for the image computation of
   * the specified parsed model.
   *
   * @param pmodel the specified parsed model.
   * @return the flags to be used for the image computation.
   */
  private static int getImageFlags(Object pmodel) {
    // The flags are 2 when there is no bundle object. They are 1 when the file does not exist or
    // the object is neither an IFile nor a File. Otherwise they are 0.
    int flags = 0;
    if (pmodel == null) {
      flags = 2;
    } else {
      if (pmodel instanceof IFile) {
        IFile file = (IFile) pmodel;
        if (!file.exists()) {
          flags = 1;
        }
      } else if (pmodel instanceof File) {
        File file = (File) pmodel;
        if (!file.exists()) {
          flags = 1;
        }
      } else {
        flags = 1;
      }
    }
    return flags;
  }

}
