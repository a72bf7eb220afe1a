/*
 * Form page of the PAR editor for dependencies. fillBody gives the form body a single-column grid
 * and places one ParSectionDependencies in it, registered as a part of the managed form.
 */
package com.zalnoren.tools.par.editor;

import com.zalnoren.tools.par.NLSMessages;

import org.eclipse.pde.internal.ui.editor.FormLayoutFactory;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Dependencies form page
 */
final class ParPageDependencies extends ParFormPage {

  /** ID of the page */
  static final String PAGE_ID = "par_dep";

  /**
   * Creates an instance of this class
   * 
   * @param aEditor
   *            a pointer to the PAR editor
   */
  ParPageDependencies(FormEditor aEditor) {
    // The overview page's dependencies link calls setActivePage with PAGE_ID, so this value and
    // the ID passed here must stay the same.
    super(aEditor, PAGE_ID, NLSMessages.ParPageDependencies_Title);
  }

  /**
   * @see com.zalnoren.tools.par.editor.ParFormPage#getHelpResource()
   */
  protected String getHelpResource() {
    return "com.zalnoren.tools.par.par_editor_dependencies";
  }

  /**
   * @see com.zalnoren.tools.par.editor.ParFormPage#fillBody(org.eclipse.ui.forms.IManagedForm,
   *      org.eclipse.ui.forms.widgets.FormToolkit)
   */
  protected void fillBody(IManagedForm aManagedForm, FormToolkit aToolkit) {
    Composite body = aManagedForm.getForm().getBody();
    GridLayout layout = FormLayoutFactory.createFormGridLayout(false, 1);
    // A single column, so the one section spans the full width of the body.
    body.setLayout(layout);

    // Registering the section makes it one of the managed form's parts, so the form includes it in
    // its part lifecycle.
    IFormPart formPart = new ParSectionDependencies(this, body);
    aManagedForm.addPart(formPart);
  }

}
