/*
 * Adds a quick outline operation to the projection viewer. configure installs the outline
 * presenter that a ManViewerConfiguration supplies, and unconfigure removes it. The operation
 * methods serve QUICK_OUTLINE from that presenter and pass every other code to the superclass.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import org.eclipse.jface.text.information.IInformationPresenter;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * Source viewer of the manifest pages. Besides the projection operations it runs the quick
 * outline (operation {@link #QUICK_OUTLINE}) through the outline presenter of a
 * {@link ManViewerConfiguration}.
 */
public final class ManProjectionViewer extends ProjectionViewer {

  /** Text operation code of the quick outline. */
  public static final int QUICK_OUTLINE = 513;

  private IInformationPresenter outlinePresenter;

  public ManProjectionViewer(Composite parent, IVerticalRuler ruler, IOverviewRuler overviewRuler,
      boolean showAnnotationsOverview, int styles) {
    super(parent, ruler, overviewRuler, showAnnotationsOverview, styles);
  }

  public void configure(SourceViewerConfiguration configuration) {
    super.configure(configuration);
    // Other configurations get no presenter, so the quick outline stays unavailable.
    if (configuration instanceof ManViewerConfiguration) {
      outlinePresenter = ((ManViewerConfiguration) configuration).getOutlinePresenter(this);
      outlinePresenter.install(this);
    }
  }

  public void unconfigure() {
    // Uninstalled before the superclass unconfigures, and cleared so that canDoOperation reports
    // the outline unavailable afterwards.
    if (outlinePresenter != null) {
      outlinePresenter.uninstall();
      outlinePresenter = null;
    }
    super.unconfigure();
  }

  public boolean canDoOperation(int operation) {
    if (operation == QUICK_OUTLINE) {
      return outlinePresenter != null;
    }
    return super.canDoOperation(operation);
  }

  public void doOperation(int operation) {
    if (operation == QUICK_OUTLINE) {
      // Without a presenter or a text widget the request is ignored rather than passed on.
      if (outlinePresenter != null && getTextWidget() != null) {
        outlinePresenter.showInformation();
      }
      return;
    }
    super.doOperation(operation);
  }
}
