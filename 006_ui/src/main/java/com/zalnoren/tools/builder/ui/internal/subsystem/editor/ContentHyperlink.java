package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;
import com.zalnoren.tools.builder.ui.subsystem.wizards.Utility;

import org.eclipse.jface.text.IRegion;

/**
 * Opens the editor of a Subsystem-Content entry; an entry without a type is a bundle.
 */
class ContentHyperlink extends AbstractHyperlink {

  public ContentHyperlink(IRegion region, SimpleManifestHeader element) {
    super(region, element);
  }

  public void open() {
    Utility.openContentElementEditor(element, "osgi.bundle"); //$NON-NLS-1$
  }
}
