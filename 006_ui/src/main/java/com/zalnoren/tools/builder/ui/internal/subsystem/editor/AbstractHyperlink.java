package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;

/**
 * A hyperlink on one component of a manifest header; subclasses open the editor of the component.
 */
abstract class AbstractHyperlink implements IHyperlink {

  private final IRegion region;

  /** The header component the link stands on. */
  protected final SimpleManifestHeader element;

  AbstractHyperlink(IRegion region, SimpleManifestHeader element) {
    this.region = region;
    this.element = element;
  }

  public IRegion getHyperlinkRegion() {
    return region;
  }

  public String getTypeLabel() {
    return null;
  }

  public String getHyperlinkText() {
    return element.getValue();
  }
}
