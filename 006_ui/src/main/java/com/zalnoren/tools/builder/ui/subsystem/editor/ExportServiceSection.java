package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Provides a list of all exported from subsystem services in input mask.
 * 
 */
final class ExportServiceSection extends OSGiServiceSection {
  /**
   * Construct the section with the specified page and parent.
   * 
   * @param page
   *          the parent page.
   * @param parent
   *          the parent composite.
   */
  public ExportServiceSection(
      AbstractSubsystemEditorPage page, Composite parent) {
    // Edits the Subsystem-ExportService header. The twistie lets the section collapse, and the
    // description appears under the title bar.
    super("Subsystem-ExportService", page, parent,
      NLSMessages.SubsystemCapabilitiesPage_ExportedServices,
      NLSMessages.SubsystemCapabilitiesPage_ExportedServicesDesc,
      Section.DESCRIPTION | Section.TWISTIE
              | Section.TITLE_BAR);
  }
}
