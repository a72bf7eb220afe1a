/*
 * Landing page of the PAR editor, laid out as two columns. The left pane holds the general-info
 * and icons sections, and the right pane holds the actions, testing and content sections. The
 * actions and content sections are FormText blocks built from fixed markup, and each link in them
 * carries one of the LINK_* hrefs. This page listens to both blocks: linkActivated turns a
 * dependencies, device-requirements or catalog-properties link into a page switch by the target
 * page's PAGE_ID, and turns the export link into an export() call passed to Activator.async.
 */
package com.zalnoren.tools.par.editor;

import com.zalnoren.tools.par.Activator;
import com.zalnoren.tools.par.NLSMessages;
import com.zalnoren.tools.par.UIImage;

import org.eclipse.pde.internal.ui.PDELabelProvider;
import org.eclipse.pde.internal.ui.PDEPlugin;
import org.eclipse.pde.internal.ui.PDEPluginImages;
import org.eclipse.pde.internal.ui.editor.FormLayoutFactory;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Overview form page
 */
final class ParPageOverview extends ParFormPage implements IHyperlinkListener {

  /** ID of the page */
  private static final String PAGE_ID = "par_overview";

  // Links and hyperlinks
  private static final String IMG_EXPORT = "export";
  /**
   * Each LINK_* value appears as an href attribute in the markup below and is compared with
   * HyperlinkEvent.getHref() in linkActivated, so both places must use the identical string. Each
   * IMG_* value is an image key that the list items reference and that setImage binds to an actual
   * image.
   */
  private static final String LINK_EXPORT = "par_export";
  private static final String IMG_PAGE = "page";
  private static final String LINK_DEP = "dependencies";
  private static final String LINK_DEV_REQ = "devreq";
  private static final String LINK_CAT_PROP = "catprop";

  // Actions HTML markup
  private static final String HTML_ACTIONS = "<form><p>" + NLSMessages.ParEditor_SectionActions_Text + "</p>" 
                                             + "<li style=\"image\" value=\"" + IMG_EXPORT + "\" bindent=\"5\"><a href=\"" 
                                             + LINK_EXPORT + "\">" + NLSMessages.ParEditor_LinkExport_Text + "</a>: " + 
                                NLSMessages.ParEditor_LinkExport_Descr + "</li></form>";

  // Content HTML markup
  private static final String HTML_CONTENT 
  = "<form><p>" + NLSMessages.ParEditor_SectionContent_Text + "</p>"
      + "<li style=\"image\" value=\"" + IMG_PAGE + "\" bindent=\"5\"><a href=\"" + LINK_DEV_REQ + "\">"
      + NLSMessages.ParEditor_LinkDevReq_Text + "</a>: "
      + NLSMessages.ParEditor_LinkDevReq_Descr + "</li>" 
      + "<li style=\"image\" value=\"" + IMG_PAGE + "\" bindent=\"5\"><a href=\"" + LINK_CAT_PROP + "\">"
      + NLSMessages.ParEditor_LinkCatProp_Text + "</a>: "
      + NLSMessages.ParEditor_LinkCatProp_Descr + "</li>" 
      + "<li style=\"image\" value=\"" + IMG_PAGE + "\" bindent=\"5\"><a href=\"" + LINK_DEP + "\">"
      + NLSMessages.ParEditor_LinkDep_Text + "</a>: "
      + NLSMessages.ParEditor_LinkDep_Descr + "</li>"
      + "</form>";

  /**
   * Creates an instance of this class
   * @param aEditor a pointer to the PAR editor
   */
  ParPageOverview(FormEditor aEditor) {
    super(aEditor, PAGE_ID, NLSMessages.ParPageOverview_Title);
  }
  
  /**
   * @see com.zalnoren.tools.par.editor.ParFormPage#getHelpResource()
   */
  protected String getHelpResource() {
    return "com.zalnoren.tools.par.par_editor_overview";
  }

  /**
   * @see com.zalnoren.tools.par.editor.ParFormPage#fillBody(org.eclipse.ui.forms.IManagedForm, org.eclipse.ui.forms.widgets.FormToolkit)
   */
  protected void fillBody(IManagedForm aManagedForm, FormToolkit aToolkit) {
    Composite body = aManagedForm.getForm().getBody();
    // The body has two columns, and each pane below gets FILL_GRAB so that both panes share the
    // available width.
    TableWrapLayout layout = FormLayoutFactory.createFormTableWrapLayout(true, 2);
    body.setLayout(layout);

    // The left pane uses a single-column table-wrap layout, so its sections stack vertically in
    // the order they are added.
    Composite left = aToolkit.createComposite(body);
    TableWrapLayout paneLayout = FormLayoutFactory.createFormPaneTableWrapLayout(false, 1);
    left.setLayout(paneLayout);
    TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
    left.setLayoutData(td);
    
    // Add general info section
    IFormPart formPart = new ParSectionGeneralInfo(this, left);
    aManagedForm.addPart(formPart);
    
    formPart = new ParSectionIcons(this, left);
    aManagedForm.addPart(formPart);

    // The right pane is built the same way as the left one, with its own single-column pane layout
    // and FILL_GRAB data.
    Composite right = aToolkit.createComposite(body);
    paneLayout = FormLayoutFactory.createFormPaneTableWrapLayout(false, 1);
    right.setLayout(paneLayout);
    td = new TableWrapData(TableWrapData.FILL_GRAB);
    right.setLayoutData(td);

    // The on-screen order of the right pane follows the call order: actions, then testing, then
    // content.
    createParActionsSection(aToolkit, right);
    createTestingSection(aToolkit, right, NLSMessages.ParPageOverview_TestingSectionDescription);

    createParContentSection(aToolkit, right);
  }

  /**
   * Builds a static section whose client is a FormText rendered from HTML_ACTIONS. The export
   * image is registered under IMG_EXPORT so the list bullet in the markup can show it, and this
   * page becomes a hyperlink listener so the export link reaches linkActivated.
   */
  private void createParActionsSection(FormToolkit aToolkit, Composite aParent) {
    Section section = createStaticSection(aToolkit, aParent, NLSMessages.ParEditor_SectionActions_Title);
    Composite container = createStaticSectionClient(aToolkit, section);
    section.setClient(container);
    FormText text = createClient(container, HTML_ACTIONS, true, aToolkit);
    text.setImage(IMG_EXPORT, UIImage.getImage("icons/obj16/par_export.gif"));
    text.addHyperlinkListener(this);
  }

  private void createParContentSection(FormToolkit aToolkit, Composite aParent) {
    Section section = createStaticSection(aToolkit, aParent, NLSMessages.ParEditor_SectionContent_Title);
    Composite container = createStaticSectionClient(aToolkit, section);
    section.setClient(container);
    FormText text = createClient(container, HTML_CONTENT, true, aToolkit);
    PDELabelProvider lp = PDEPlugin.getDefault().getLabelProvider();
    // All three content list items use PDE's page icon, taken from the PDE label provider and
    // bound once under the IMG_PAGE key.
    text.setImage(IMG_PAGE, lp.get(PDEPluginImages.DESC_PAGE_OBJ, PDELabelProvider.F_EDIT));
    text.addHyperlinkListener(this);
  }

  /**
   * @see org.eclipse.ui.forms.events.IHyperlinkListener#linkActivated(org.eclipse.ui.forms.events.HyperlinkEvent)
   */
  public void linkActivated(HyperlinkEvent aEvent) {
    // The href is the string from the activated link's href attribute. A value that matches none
    // of the four constants falls through every branch and does nothing.
    Object href = aEvent.getHref();
    if (href.equals(LINK_DEP)) {
      // Switching pages by ID depends on the target pages' package-visible PAGE_ID constants
      // matching the IDs those pages gave their base constructors.
      getEditor().setActivePage(ParPageDependencies.PAGE_ID);
    } else if (href.equals(LINK_DEV_REQ)) {
      getEditor().setActivePage(ParPageDevReq.PAGE_ID);
    } else if (href.equals(LINK_CAT_PROP)) {
      getEditor().setActivePage(ParPageCatProp.PAGE_ID);
    } else if (href.equals(LINK_EXPORT)) {
      // Export is not called directly inside the hyperlink callback; a Runnable that calls
      // export() is handed to Activator.async instead.
      Activator.async(new Runnable() {

        public void run() {
          export();
        }

      });
    }
  }

  /**
   * @see org.eclipse.ui.forms.events.IHyperlinkListener#linkEntered(org.eclipse.ui.forms.events.HyperlinkEvent)
   */
  public void linkEntered(HyperlinkEvent aEvent) {
    // Ignore
  }

  /**
   * @see org.eclipse.ui.forms.events.IHyperlinkListener#linkExited(org.eclipse.ui.forms.events.HyperlinkEvent)
   */
  public void linkExited(HyperlinkEvent aEvent) {
    // Ignore
  }
}
