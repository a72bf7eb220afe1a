/*
 * Form page for the subsystems of a system image. fillBody gives the form body a one-column form
 * grid layout and adds a SubsystemsSection, built from this page, the body and the page model, as
 * a part of the managed form.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.ImageBuilderProvider;
import com.zalnoren.tools.builder.ui.internal.subsystem.ImageHolder;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.pde.internal.ui.editor.FormLayoutFactory;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * The page containing the subsystems section of a system image.
 */
public final class SubsystemsPage extends AbstractBuilderPage {

  public static final String ID = "subsystems"; //$NON-NLS-1$

  public SubsystemsPage(FormEditor editor, ImageBuilderProvider provider) {
    super(editor, ID, NLSMessages.SubsystemsPage_Title);
  }

  protected Image getImage() {
    return ImageHolder.getImage("/icons/obj16/esa_obj.gif"); //$NON-NLS-1$
  }

  protected void fillBody(IManagedForm managedForm, FormToolkit toolkit) {
    ScrolledForm form = managedForm.getForm();
    Composite parent = form.getBody();
    parent.setLayout(FormLayoutFactory.createFormGridLayout(false, 1));
    parent.setLayoutData(new GridData(GridData.FILL_BOTH));
    // Added as a managed form part, so the form handles the section's lifecycle with the page,
    // such as refresh and dispose.
    managedForm.addPart(new SubsystemsSection(this, parent, model));
  }
}
