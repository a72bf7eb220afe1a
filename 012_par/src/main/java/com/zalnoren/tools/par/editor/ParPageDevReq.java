/*
 * Form page of the PAR editor for device requirements. Its body gets a one-column grid filled by a
 * single ParSectionDevReq, which is registered with the managed form as a part.
 */
package com.zalnoren.tools.par.editor;

import com.zalnoren.tools.par.NLSMessages;

import org.eclipse.pde.internal.ui.editor.FormLayoutFactory;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Device requirements form page
 */
final class ParPageDevReq extends ParFormPage {

  /** ID of the page */
  static final String PAGE_ID = "par_dev_req";

  /**
   * Creates an instance of this class
   * 
   * @param aEditor
   *            a pointer to the PAR editor
   */
  ParPageDevReq(FormEditor aEditor) {
    // The overview page's device-requirements link switches here through PAGE_ID, so the ID passed
    // to the base constructor must be this constant.
    super(aEditor, PAGE_ID, NLSMessages.ParPageDevReq_Title);
  }

  /**
   * @see com.zalnoren.tools.par.editor.ParFormPage#getHelpResource()
   */
  protected String getHelpResource() {
    return "com.zalnoren.tools.par.par_editor_device_requirements";
  }

  /**
   * @see com.zalnoren.tools.par.editor.ParFormPage#fillBody(org.eclipse.ui.forms.IManagedForm,
   *      org.eclipse.ui.forms.widgets.FormToolkit)
   */
  protected void fillBody(IManagedForm aManagedForm, FormToolkit aToolkit) {
    Composite body = aManagedForm.getForm().getBody();
    GridLayout layout = FormLayoutFactory.createFormGridLayout(false, 1);
    body.setLayout(layout);
    // FILL_BOTH makes the body take all of its parent's space, so the section can stretch with the
    // editor.
    body.setLayoutData(new GridData(GridData.FILL_BOTH));

    // The section creates its own widgets under body, and addPart adds it to the managed form's
    // parts.
    IFormPart formPart = new ParSectionDevReq(this, body);
    aManagedForm.addPart(formPart);
  }

}
