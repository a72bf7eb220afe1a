/*
 * Content page of the subsystem editor, built from the subsystem model. When the editable manifest
 * exists, a content repository section fills the top and a collapsible, initially expanded local
 * repository section sits below with a fixed width hint. Without that manifest, only the local
 * repository section is shown, filling the body with a plain title bar and description.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemModel;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.pde.internal.ui.editor.FormLayoutFactory;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

final class SubsystemContentPage extends AbstractSubsystemEditorPage {

    // Page ID
    public static final String ID = "content";

    public SubsystemContentPage(final SubsystemEditor editor) {
        super(editor, ID, NLSMessages.SubsystemContentPage_Title);
    }

    @Override
    protected String getHelpResource() {
        return "com.zalnoren.tools.builder.ui.subsystem_editor_content";
    }

    @Override
    protected void fillBody(final IManagedForm managedForm, FormToolkit toolkit) {

        Composite body = managedForm.getForm().getBody();
        body.setLayout(FormLayoutFactory.createFormGridLayout(true, 1));
        ISubsystemModel model = getModel();

        // The content repository section is created only when the editable manifest exists.
        if (model.getEditableManifest().exists()) {
            // Create parent composite
            Composite top = toolkit.createComposite(body);
            top.setLayout(FormLayoutFactory.createFormPaneGridLayout(false, 1));
            top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
            // create content repository section
            ContentRepositorySection packSection = new ContentRepositorySection(this, top);
            managedForm.addPart(packSection);
        }

        Composite bottom = toolkit.createComposite(body);
        // The base style is a titled section with a description; twistie and expanded flags are
        // added only in the two-section layout.
        int localRepoStyle = Section.DESCRIPTION | Section.TITLE_BAR;
        bottom.setLayout(FormLayoutFactory.createFormPaneGridLayout(false, 1));

        if (!model.getEditableManifest().exists()) {
            // Being the only section here, the local repository area takes the whole body.
            bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
        } else {
            GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
            // Same 150 width hint as on the capabilities page, keeping the lower section's width
            // from following its content.
            gd.widthHint = 150;
            bottom.setLayoutData(gd);
            localRepoStyle |= Section.TWISTIE | Section.EXPANDED;
        }

        // create local repository section
        managedForm.addPart(new LocalRepositorySection(this, bottom, localRepoStyle));
    }
}
