/*
 * Builds the overview tab of the subsystem editor as a two-column form. The left column holds the
 * editable general header part, and the right column stacks static export, testing and content
 * sections. The general part is registered with the managed form, so form-wide refresh, commit and
 * dispose calls reach it. The right-hand sections react only to hyperlinks: content links switch
 * the editor to another page by its ID, and the export link starts the inherited export action.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.ui.internal.subsystem.ImageHolder;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.pde.internal.ui.PDELabelProvider;
import org.eclipse.pde.internal.ui.PDEPlugin;
import org.eclipse.pde.internal.ui.PDEPluginImages;
import org.eclipse.pde.internal.ui.editor.FormLayoutFactory;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;

final class SubsystemOverviewPage extends AbstractSubsystemEditorPage {

  /**
   * Passed to the superclass as this page's ID and also appended to the help resource prefix.
   */
  private static final String ID = "overview"; //$NON-NLS-1$

  public SubsystemOverviewPage(SubsystemEditor editor) {
    super(editor, ID, NLSMessages.SubsystemOverviewPage_Title);
  }

  @Override
  protected String getHelpResource() {
    // Help resource is the prefix plus the page ID, e.g.
    // "com.zalnoren.tools.builder.ui.subsystem_editor_overview".
    return "com.zalnoren.tools.builder.ui.subsystem_editor_" + ID;
  }

  @Override
  protected void fillBody(IManagedForm managedForm, FormToolkit toolkit) {
    Composite body = managedForm.getForm().getBody();
    // Two equal-width columns. Table-wrap layout places children in creation order, so the left
    // composite must be created before the right one.
    body.setLayout(FormLayoutFactory.createFormTableWrapLayout(true, 2));
    Composite left = toolkit.createComposite(body);
    left.setLayout(FormLayoutFactory.createFormPaneTableWrapLayout(false, 1));
    left.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
    // The constructor builds the section inside the left composite and subscribes to the editable
    // manifest. Adding it as a part lets the form drive its refresh, commit and dispose.
    IFormPart formPart = new SubsystemGeneralInfo(this, left);
    managedForm.addPart(formPart);
    Composite right = toolkit.createComposite(body);
    right.setLayout(FormLayoutFactory.createFormPaneTableWrapLayout(false, 1));
    right.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
    // The three sections appear top to bottom in the order of these calls.
    createExportSection(toolkit, right);
    createTestingSection(toolkit, right, NLSMessages.SubsystemOverviewPage_TestingSectionDescription);
    createContentSection(toolkit, right);
  }

  private void createContentSection(FormToolkit toolkit, Composite parent) {
    Section section = createStaticSection(toolkit, parent, NLSMessages.SubsystemOverviewPage_Sec1Title);
    Composite container = createStaticSectionClient(toolkit, section);
    section.setClient(container);
    // Each page ID here must match the ID the target page was registered with. Otherwise
    // setActivePage finds no page to show. Requirements uses the page's own constant, and the
    // other two are literals.
    createPageLink(container, toolkit, NLSMessages.SubsystemOverviewPage_content, "content"); //$NON-NLS-1$
    createPageLink(container, toolkit, NLSMessages.SubsystemOverviewPage_requirements, SubsystemRequirementsPage.ID);
    createPageLink(container, toolkit, NLSMessages.SubsystemOverviewPage_capabilities, "capabilities"); //$NON-NLS-1$
  }

  /**
   * The content markup must carry an href equal to pageId and may reference the image under the
   * key "page". A link whose href differs is ignored by the listener below.
   */
  private void createPageLink(Composite container, FormToolkit toolkit,
      String content, final String pageId) {
    PDELabelProvider lp = PDEPlugin.getDefault().getLabelProvider();
    FormText contentLink = createClient(container, content, true, toolkit);
    contentLink.setImage("page", lp.get(PDEPluginImages.DESC_PAGE_OBJ, 8)); //$NON-NLS-1$
    contentLink.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        // Only the matching href switches pages, so a single FormText can hold extra links without
        // triggering navigation.
        if (pageId.equals(e.getHref())) {
          getEditor().setActivePage(pageId);
        }
      }
    });
  }

  private void createExportSection(FormToolkit toolkit, Composite parent) {
    Section section = createStaticSection(toolkit, parent, NLSMessages.SubsystemOverviewPage_Sec2Title);
    Composite container = createStaticSectionClient(toolkit, section);
    section.setClient(container);
    FormText text = createClient(container, NLSMessages.SubsystemOverviewPage_export, true, toolkit);
    // The "export" key must match the image reference in the export markup for the icon to show.
    text.setImage("export", ImageHolder.getImage("/icons/obj16/esa_export.gif")); //$NON-NLS-1$ //$NON-NLS-2$
    text.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        // Every link in this text triggers export, whatever its href.
        exportSubsystem();
      }
    });
  }
}
