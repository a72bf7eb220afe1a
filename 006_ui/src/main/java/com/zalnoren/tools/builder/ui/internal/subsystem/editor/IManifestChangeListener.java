package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import org.eclipse.jface.text.IDocument;

/**
 * Notified by the reconciler of a manifest source page after its text has changed.
 */
public interface IManifestChangeListener {

  /**
   * @param document the whole, changed manifest text
   */
  void manifestChanged(IDocument document);
}
