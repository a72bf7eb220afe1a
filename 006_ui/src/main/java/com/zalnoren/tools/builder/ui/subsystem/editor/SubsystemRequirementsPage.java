/*
 * Builds the requirements tab: required bundles, imported packages and imported services are
 * stacked in one column, and each is registered as a form part. Each time the page becomes active,
 * all three sections are made read-only when the model's type is the feature type and editable
 * otherwise.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.pde.internal.ui.editor.FormLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class SubsystemRequirementsPage extends AbstractSubsystemEditorPage {

  /**
   * Public so the overview page's link can navigate here, and passed to the superclass as this
   * page's ID.
   */
  public static final String ID = "requirements"; //$NON-NLS-1$

  private RequiredBundlesSection requiredBundlesSection;

  private ImportPackageSection packSection;

  private ImportServiceSection serviceSection;

  public SubsystemRequirementsPage(SubsystemEditor editor) {
    super(editor, ID, NLSMessages.SubsystemRequirementsPage_Title);
  }

  @Override
  protected String getHelpResource() {
    return "com.zalnoren.tools.builder.ui.subsystem_editor_" + ID;
  }

  @Override
  protected void fillBody(IManagedForm managedForm, FormToolkit toolkit) {
    Composite body = managedForm.getForm().getBody();
    // A single column. Top and middle fill and grab spare space, while the bottom only fills
    // horizontally and aligns to the top.
    body.setLayout(FormLayoutFactory.createFormGridLayout(true, 1));
    Composite top = toolkit.createComposite(body);
    top.setLayout(FormLayoutFactory.createFormPaneGridLayout(false, 1));
    top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    requiredBundlesSection = new RequiredBundlesSection(this, top);
    managedForm.addPart(requiredBundlesSection);
    Composite middle = toolkit.createComposite(body);
    middle.setLayout(FormLayoutFactory.createFormPaneGridLayout(false, 1));
    middle.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    packSection = new ImportPackageSection(this, middle);
    managedForm.addPart(packSection);
    Composite bottom = toolkit.createComposite(body);
    bottom.setLayout(FormLayoutFactory.createFormGridLayout(false, 1));
    GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
    gd.widthHint = 150;
    bottom.setLayoutData(gd);
    serviceSection = new ImportServiceSection(this, bottom);
    managedForm.addPart(serviceSection);
  }

  @Override
  public void setActive(boolean active) {
    if (active) {
      // The type is read again on every activation, so editability follows the model's current
      // type rather than the type at the time the page was built.
      boolean isEditable = !"osgi.subsystem.feature".equals(getModel().getType()); //$NON-NLS-1$
      // The sections stay null until fillBody has run, so an activation before the body exists
      // skips them.
      if (requiredBundlesSection != null) {
        requiredBundlesSection.setEditable(isEditable);
      }
      if (packSection != null) {
        packSection.setEditable(isEditable);
      }
      if (serviceSection != null) {
        serviceSection.setEditable(isEditable);
      }
    }
    // The superclass is called after editability has been updated.
    super.setActive(active);
  }
}
