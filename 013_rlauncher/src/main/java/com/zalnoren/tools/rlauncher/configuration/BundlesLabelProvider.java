/*
 * Labels the nodes of the bundles tree. A group gets its name and the site icon; a bundle gets the
 * text and image of its own provider's label provider, so each provider decides how its bundles
 * look.
 */
package com.zalnoren.tools.rlauncher.configuration;

import com.zalnoren.tools.rlauncher.ImageHolder;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of the bundles tree: a group shows its name, a bundle the label of its provider.
 */
public final class BundlesLabelProvider extends LabelProvider {

  public String getText(Object element) {
    if (element instanceof IBundleGroup) {
      return ((IBundleGroup) element).getName();
    }
    if (element instanceof IBundle) {
      // For providers based on AbstractBundlesListProvider this is the bundle's name.
      return ((IBundle) element).getBundlesProvider().getLabelProvider().getText(element);
    }
    return super.getText(element);
  }

  public Image getImage(Object element) {
    if (element instanceof IBundleGroup) {
      return ImageHolder.getImage(ImageHolder.ICON_SITE_OBJ_NAME);
    }
    if (element instanceof IBundle) {
      return ((IBundle) element).getBundlesProvider().getLabelProvider().getImage(element);
    }
    return null;
  }
}
