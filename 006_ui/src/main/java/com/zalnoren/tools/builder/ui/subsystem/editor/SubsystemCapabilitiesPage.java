/*
 * Capabilities page of the subsystem editor. It stacks an export-package section over an
 * export-service section and registers both as form parts. Each time the page is activated, both
 * sections become read-only for application and feature subsystems and editable for any other
 * type.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.pde.internal.ui.editor.FormLayoutFactory;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class SubsystemCapabilitiesPage extends AbstractSubsystemEditorPage {

    // Page ID
    public static final String ID = "capabilities";

    // sections
    private ExportPackageSection packSection;
    private ExportServiceSection serviceSection;

    public SubsystemCapabilitiesPage(final SubsystemEditor editor) {
        super(editor, ID, NLSMessages.SubsystemCapabilitiesPage_Title);
    }

    @Override
    protected String getHelpResource() {
        return "com.zalnoren.tools.builder.ui.subsystem_editor_capabilities";
    }

    @Override
    protected void fillBody(final IManagedForm managedForm, FormToolkit toolkit) {
        Composite body = managedForm.getForm().getBody();
        // The body is a single-column grid, so the two composites are stacked vertically.
        body.setLayout(FormLayoutFactory.createFormGridLayout(true, 1));
        // Create parent composite
        Composite top = toolkit.createComposite(body);
        top.setLayout(FormLayoutFactory.createFormPaneGridLayout(false, 1));
        // The top composite fills the remaining space, while the bottom one is only as tall as it
        // needs to be.
        top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
        // create export section
        packSection = new ExportPackageSection(this, top);
        // Registering the section as a form part lets the managed form drive its lifecycle.
        managedForm.addPart(packSection);

        // Create parent composite
        Composite bottom = toolkit.createComposite(body);
        bottom.setLayout(FormLayoutFactory.createFormPaneGridLayout(false, 1));
        GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        // The width hint of 150 stops the section from sizing its width to its content.
        gd.widthHint = 150;
        bottom.setLayoutData(gd);
        // create export service section
        serviceSection = new ExportServiceSection(this, bottom);
        managedForm.addPart(serviceSection);
    }

    @Override
    public void setActive(boolean active) {
        // Editability is only recalculated on activation; deactivation leaves it as it was.
        if (active) {
            String type = getModel().getType();

            // For example, "osgi.subsystem.feature" gives false, while any other type, including
            // null, gives true.
            boolean isEditable = !"osgi.subsystem.application".equals(type)
                && !"osgi.subsystem.feature".equals(type);

            // The sections are null until fillBody has run, so activation before then only reaches
            // the superclass.
            if (packSection != null) {
                packSection.setEditable(isEditable);
            }

            if (serviceSection != null) {
                serviceSection.setEditable(isEditable);
            }
        }
        super.setActive(active);
    }
}
