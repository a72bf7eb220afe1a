/*
 * Form page that shows the resources of a system image in a titled section holding a
 * FileFoldersSection, and keeps that section in step with an ImageDescriptionModel. The page
 * registers itself as a listener on the current model; setModel moves the listener from the old
 * model to the new one, and dispose detaches it. fillBody builds the section and gives it the
 * model, so a model set earlier is applied once the body exists. modelChanged unpacks composite
 * events by calling itself for each nested event, and redraws the resource list only for resource
 * changes.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.ImageBuilderProvider;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelChangedEvent;
import com.zalnoren.tools.builder.model.ModelListener;
import com.zalnoren.tools.builder.model.ResourceModel;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.images.UIResources;
import com.zalnoren.tools.common.ui.StatusSectionDecoration;

import java.util.List;

import org.eclipse.pde.internal.ui.editor.FormLayoutFactory;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The page containing the additional resources associated with a system image.
 */
public final class ResourcesPage extends AbstractBuilderPage implements ModelListener {

  private static final String PAGE_ID = "resources_page";
  private final ImageBuilderProvider provider;

  /**
   * The section displays the resources assigned to the system image.
   */
  private FileFoldersSection resourcesSection;
  // used to check model compound changes
  private boolean compoundChange;

  /**
   * Creates new {@link ResourcesPage}.
   */
  public ResourcesPage(FormEditor editor, ImageBuilderProvider provider) {
    super(editor, PAGE_ID, NLSMessages.ImageDescriptionEditor_Resources_Title);
    this.provider = provider;
  }

  /**
   * Sets the model of the page.
   * 
   * @param model
   *            the page model
   */
  public void setModel(ImageDescriptionModel model) {
    // Detach from the model held so far, so events from a replaced model no longer reach this
    // page.
    if (this.model != null) {
      this.model.removeModelListener(this);
    }
    super.setModel(model);

    if (model != null) {
      model.addModelListener(this);
      // The section exists only after fillBody has run; until then fillBody passes the model to it
      // instead.
      if (resourcesSection != null) {
        resourcesSection.setModel(model);
        resourcesSection.refreshStatus();
      }
    }
  }

  /**
   * Updates the view when the model changes.
   */
  public void modelChanged(ModelChangedEvent e) {
    // Events that arrive before the body is built are ignored.
    if (resourcesSection == null) { // still not initialized
      return;
    }
    int type = e.getType();

    // compound event carrying nested events
    if (type == ModelChangedEvent.COMPOSITE) {
      List<ModelChangedEvent> events = e.getEvents();
      // While set, the nested calls skip the status refresh and relayout at the end of this
      // method. Example: a composite event with three nested resource events calls updateView
      // three times but refreshes the status only once, in the outer call.
      compoundChange = true;
      try {
        for (ModelChangedEvent event : events) {
          modelChanged(event);
        }
      } finally {
        // Reset in finally so that a failing nested handler does not leave later events without
        // status refresh.
        compoundChange = false;
      }
    } else {
      Object src = e.getChangedElement();
      // Only resource changes redraw the section's list; changes to other elements still reach the
      // status refresh below.
      if (src instanceof ResourceModel) {
        resourcesSection.updateView();
      }
    }

    if (!compoundChange) {
      resourcesSection.refreshStatus();
      // Relayout the whole form, since the status refresh may change how much room the section
      // needs.
      getManagedForm().getForm().layout(true, true);
    }
  }

  public void dispose() {
    // Stop listening so the model holds no reference to a disposed page.
    if (model != null) {
      model.removeModelListener(this);
    }
    super.dispose();
  }

  protected Image getImage() {
    return UIResources.getImage("/icons/obj16/plugin_obj.gif"); //$NON-NLS-1$
  }

  protected void fillBody(IManagedForm managedForm, FormToolkit toolkit) {
    ScrolledForm form = managedForm.getForm();
    Composite parent = form.getBody();
    parent.setLayout(FormLayoutFactory.createFormGridLayout(false, 1));
    parent.setLayoutData(new GridData(GridData.FILL_BOTH));

    Section section = toolkit.createSection(parent, Section.TITLE_BAR);
    section.setLayoutData(new GridData(GridData.FILL_BOTH));

    Composite client = toolkit.createComposite(section);
    client.setLayout(new GridLayout());
    client.setLayoutData(new GridData(GridData.FILL_BOTH));
    toolkit.paintBordersFor(client);
    section.setClient(client);
    section.setText(NLSMessages.ImageDescriptionEditor_Additional_Resources_Title);

    // The decoration wraps the enclosing Section, so the new section can report its status on it.
    resourcesSection = new FileFoldersSection(client, new StatusSectionDecoration(section), toolkit, provider);
    resourcesSection.setModel(model);
    resourcesSection.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
  }
}
