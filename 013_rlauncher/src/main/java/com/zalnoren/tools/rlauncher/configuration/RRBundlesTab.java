/*
 * Edits the list of bundle keys stored under ATTR_SELECTED_BUNDLES, together with the tree's
 * show-selected-only and include-optional options. createControl records every key the tree lists.
 * initializeFrom converts the stored entries, checks those the tree lists and keeps the rest in
 * otherKeys. performApply writes the kept keys first, then the keys of the checked bundles. Tree
 * changes reach the dialog only while no configuration is being read.
 */
package com.zalnoren.tools.rlauncher.configuration;

import com.zalnoren.tools.rlauncher.ImageHolder;
import com.zalnoren.tools.rlauncher.NLSMessages;
import com.zalnoren.tools.rlauncher.RLauncherPlugin;
import com.zalnoren.tools.rlauncher.bundles.tree.BundlesTree;
import com.zalnoren.tools.rlauncher.bundles.tree.BundlesTreeModel;
import com.zalnoren.tools.rlauncher.bundles.tree.IBundleTreeChangeListener;
import com.zalnoren.tools.rlauncher.dialogs.IHelpContextIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

/**
 * The bundles to install, checked in the {@link BundlesTree}. Selected keys that the tree does not list (bundles of
 * providers without groups, project keys) are kept as they are.
 */
public class RRBundlesTab extends AbstractLaunchConfigurationTab implements RRTabConstants, IBundleTreeChangeListener {

  private BundlesTree tree;
  /** The keys of the bundles the tree lists. */
  private final Set<String> treeKeys = new HashSet<String>();
  /** The selected keys the tree does not list. */
  private final List<String> otherKeys = new ArrayList<String>();
  private boolean initializing;

  public void createControl(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    setControl(composite);
    PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, IHelpContextIds.BUNDLES_TAB);
    tree = new BundlesTree(composite);
    BundlesTreeModel model = tree.getModel();
    // The keys are collected once, when the control is created.
    for (IBundleGroup group : model.getBundleGroups()) {
      for (IBundle bundle : model.getBundles(group)) {
        treeKeys.add(bundle.getKey());
      }
    }
    tree.addBundleTreeChangeListener(this);
  }

  public void initializeFrom(ILaunchConfiguration configuration) {
    initializing = true;
    try {
      List<IBundle> bundles = new ArrayList<IBundle>();
      otherKeys.clear();
      // Compatibility turns old entries of the form id or id version into PDE keys, so that they
      // can match tree keys.
      for (String key : Compatibility.getBundleKeys(configuration.getAttribute(ATTR_SELECTED_BUNDLES, new ArrayList<String>()))) {
        // A key the tree lists but whose bundle the model cannot give falls into otherKeys, so no
        // stored key is lost.
        IBundle bundle = treeKeys.contains(key) ? tree.getModel().getBundle(key) : null;
        if (bundle != null) {
          bundles.add(bundle);
        } else {
          otherKeys.add(key);
        }
      }
      // The fallbacks, true for include-optional and false for show-selected-only, match
      // setDefaults.
      tree.setIncludeOptional(configuration.getAttribute(ATTR_INCLUDE_OPTIONAL, true));
      tree.selectBundles(bundles.toArray(new IBundle[bundles.size()]),
          configuration.getAttribute(ATTR_SHOW_SELECTED_ONLY, false));
    } catch (CoreException e) {
      RLauncherPlugin.error(e.getMessage(), e);
    } finally {
      // The flag is reset even when reading fails, so later user changes still reach the dialog.
      initializing = false;
    }
  }

  public void performApply(ILaunchConfigurationWorkingCopy configuration) {
    // Kept keys come first. Stored [pdetarget:b, file:a], with only b listed in the tree, is
    // written back as [file:a, pdetarget:b].
    List<String> keys = new ArrayList<String>(otherKeys);
    for (IBundle bundle : tree.getSelectedBundles()) {
      keys.add(bundle.getKey());
    }
    configuration.setAttribute(ATTR_SELECTED_BUNDLES, keys);
    configuration.setAttribute(ATTR_SHOW_SELECTED_ONLY, tree.getShowOnlySelected());
    configuration.setAttribute(ATTR_INCLUDE_OPTIONAL, tree.getIncludeOptional());
  }

  public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
    configuration.setAttribute(ATTR_SELECTED_BUNDLES, new ArrayList<String>(0));
    configuration.setAttribute(ATTR_SHOW_SELECTED_ONLY, false);
    configuration.setAttribute(ATTR_INCLUDE_OPTIONAL, true);
  }

  public void bundleTreeChanged() {
    // Tree events raised while initializeFrom fills the tree are not user changes and are ignored.
    if (!initializing) {
      updateLaunchConfigurationDialog();
    }
  }

  public String getName() {
    return NLSMessages.RRBundlesTab_Title;
  }

  public Image getImage() {
    return ImageHolder.getImage(ImageHolder.ICON_BUNDLES_TAB_NAME);
  }
}
