package com.zalnoren.tools.rlauncher.configuration;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Base of the {@link IBundlesListProvider}s: no groups, no bundles to list and nothing required, unless a subclass
 * says otherwise. The labels are the bundle names with the image of {@link #getImage(Object)}.
 */
public abstract class AbstractBundlesListProvider implements IBundlesListProvider {

  private ILabelProvider labelProvider;

  public ILabelProvider getLabelProvider() {
    if (labelProvider == null) {
      labelProvider = new LabelProvider() {
        public String getText(Object element) {
          return element instanceof IBundle ? ((IBundle) element).getName() : super.getText(element);
        }

        public Image getImage(Object element) {
          return AbstractBundlesListProvider.this.getImage(element);
        }
      };
    }
    return labelProvider;
  }

  public List<IBundle> getBundles(IBundleGroup group) {
    return new ArrayList<IBundle>(0);
  }

  public List<IBundle> getAllBundles() {
    return new ArrayList<IBundle>(0);
  }

  public IBundleGroup getGroup(IBundle bundle) {
    return null;
  }

  public List<IBundleGroup> getGroups() {
    return new ArrayList<IBundleGroup>(0);
  }

  public String getKey(Object object) {
    return null;
  }

  public List<IBundle> getRequiredBundles(Object[] selectedBundles, boolean includeOptional) {
    return new ArrayList<IBundle>(0);
  }

  /**
   * @param element
   *          a bundle of this provider
   * @return its image in the default label provider, or <code>null</code>
   */
  protected Image getImage(Object element) {
    return null;
  }
}
