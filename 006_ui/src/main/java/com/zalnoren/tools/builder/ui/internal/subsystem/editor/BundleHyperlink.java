/*
 * Follows a hyperlink on a Require-Bundle entry by opening the editor of the named bundle through
 * the wizard utility.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.RequiredBundleElement;
import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;
import com.zalnoren.tools.builder.ui.subsystem.wizards.Utility;

import org.eclipse.jface.text.IRegion;

/**
 * Opens the plug-in editor of a Require-Bundle entry.
 */
class BundleHyperlink extends AbstractHyperlink {

  public BundleHyperlink(IRegion region, SimpleManifestHeader element) {
    super(region, element);
  }

  public void open() {
    // This cast fails with a ClassCastException unless the constructor got a
    // RequiredBundleElement.
    Utility.openEditor((RequiredBundleElement) element);
  }
}
