package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.swt.widgets.Composite;

/**
 * Section providing means to list imported OSGi services.
 */
final class ImportServiceSection extends OSGiServiceSection {
	/**
	 * @param page
	 * @param parent
	 */
	public ImportServiceSection(AbstractSubsystemEditorPage page, Composite parent) {
		// This section edits the Subsystem-ImportService header, with the imported-services title
		// and description.
		super("Subsystem-ImportService", page, parent, NLSMessages.SubsystemRequirementsPage_ImportedServices,
				NLSMessages.SubsystemRequirementsPage_ImportedServicesDesc, 386);
	}
}
