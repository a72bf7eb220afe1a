/*
 * Follows a hyperlink on a Deployed-Content entry by handing its header component, unchanged, to
 * the utility that opens the entry's editor.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;
import com.zalnoren.tools.builder.ui.subsystem.wizards.Utility;

import org.eclipse.jface.text.IRegion;

/**
 * Opens the editor of a Deployed-Content entry.
 */
class DeployedContentHyperlink extends AbstractHyperlink {

  public DeployedContentHyperlink(IRegion region, SimpleManifestHeader element) {
    super(region, element);
  }

  public void open() {
    Utility.openDeployedElementEditor(element);
  }
}
