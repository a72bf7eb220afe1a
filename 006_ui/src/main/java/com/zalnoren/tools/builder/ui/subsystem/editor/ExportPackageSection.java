package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.ExportPackageElement;
import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemUtil;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.osgi.service.resolver.ExportPackageDescription;
import org.eclipse.swt.widgets.Composite;

/**
 * This section provides the exported java packages in input mask.
 * 
 */
final class ExportPackageSection extends JavaPackageSection {

  /**
   * Construct the section with the specified page and parent.
   * 
   * @param page
   *          the parent page.
   * @param parent
   *          the parent composite.
   */
  public ExportPackageSection(
      AbstractSubsystemEditorPage page, Composite parent) {
    // Edits the Export-Package header of the subsystem manifest.
    super("Export-Package", page, parent,
        NLSMessages.SubsystemCapabilitiesPage_ExportedPackages,
        NLSMessages.SubsystemCapabilitiesPage_ExportedPackagesDesc);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.zalnoren.tools.builder.ui.subsystem.editor.JavaPackageSection#getAddDialogMessage
   * ()
   */
  protected String getAddDialogMessage() {
    return NLSMessages.JavaPackageSection_AddDialogExportMessage;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.zalnoren.tools.builder.ui.subsystem.editor.JavaPackageSection#createPackage
   * (org.eclipse.osgi.service.resolver.ExportPackageDescription)
   */
  protected SimpleManifestHeader createPackage(
      ExportPackageDescription desc) {
    // An OSGi export declares a single version, so the package carries a plain version from
    // SubsystemUtil.getVersion rather than the fixed range used for Subsystem-Content entries.
    String version = SubsystemUtil.getVersion(desc.getVersion());
    return new ExportPackageElement(desc.getName(), version);
  }
}
