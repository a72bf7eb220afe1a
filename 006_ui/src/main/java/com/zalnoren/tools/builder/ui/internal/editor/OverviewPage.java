/*
 * Editor page that lays out four sections (general, platform, build/OSGi settings and framework
 * options) in a two-column form and keeps them in step with the image description model. The page
 * registers itself as a model listener. modelChanged sends each event to the section whose view
 * depends on the changed element or attribute, then has all four sections refresh their status and
 * relays the form. The sections exist only after fillBody has run. Until then, setModel only
 * records the model and the listener, and modelChanged ignores events. setModel and dispose both
 * remove the listener from the model being replaced or released.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.ImageBuilderProvider;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.model.FrameworkOptionsModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelChangedEvent;
import com.zalnoren.tools.builder.model.ModelListener;
import com.zalnoren.tools.builder.model.PlatformModel;
import com.zalnoren.tools.builder.model.ScriptModel;
import com.zalnoren.tools.builder.model.VMModel;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.images.UIResources;
import com.zalnoren.tools.common.ui.StatusSectionDecoration;

import java.util.List;

import org.eclipse.pde.internal.ui.editor.FormLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public final class OverviewPage extends AbstractBuilderPage implements ModelListener {

	private static final String PAGE_ID = "overview_page"; //$NON-NLS-1$

	private final ImageBuilderProvider provider;

	private GeneralSettingsSection gsSettingsSection;
	private PlatformSettingsSection platformSettingsSection;
	private OSGiSettingsSection osgiSettingsSection;
	private FrameworkOptionsSection fwOptionsSection;
	
	/**
	 * This is true while the nested events of a composite event are replayed. It keeps the
	 * per-event status refresh from running, so a whole composite leads to a single refresh and
	 * relayout.
	 */
	private boolean compoundChange;

	public OverviewPage(FormEditor editor, ImageBuilderProvider provider) {
		super(editor, PAGE_ID, NLSMessages.ImageDescriptionEditor_Overview_Title);
		this.provider = provider;
	}

	public void setModel(ImageDescriptionModel model) {
		// The listener is taken off the old model before the inherited setModel replaces the
		// field, so the replaced model stops notifying this page.
		if (this.model != null)
			this.model.removeModelListener(this);
		super.setModel(model);
		if (model != null) {
			model.addModelListener(this);
			// All four sections are created together in fillBody, so a check on one stands for
			// all. Before fillBody runs, fillBody itself hands the model to the sections.
			if (gsSettingsSection != null) {
			    gsSettingsSection.setModel(model);
			    platformSettingsSection.setModel(model);
			    osgiSettingsSection.setModel(model);
			    fwOptionsSection.setModel(model);
			    
			    gsSettingsSection.refreshStatus();
			    platformSettingsSection.refreshStatus();
			    osgiSettingsSection.refreshStatus();
                fwOptionsSection.refreshStatus();
			}
		}
	}

	public void modelChanged(ModelChangedEvent e) {
		// Events that arrive before fillBody has built the sections are dropped.
		if (gsSettingsSection == null)
			return;
		int type = e.getType();
		// compound event carrying nested events
		if (type == ModelChangedEvent.COMPOSITE) {
			List<ModelChangedEvent> events = e.getEvents();
			// For a composite holding three events, each nested call updates its section and skips
			// the refresh. The finally block then clears the flag, even if a nested call throws,
			// and the outer call refreshes once.
			compoundChange = true;
			try {
				for (ModelChangedEvent event : events)
					modelChanged(event);
			} finally {
				compoundChange = false;
			}
		} else {
			Object src = e.getChangedElement();

			// Delegate to sections
			if (src instanceof VMModel) {
				// Only ADD and REMOVE events on a VM model update the platform section, and other
				// event types on it cause no view update.
				if (type == ModelChangedEvent.ADD)
					platformSettingsSection.updateView();
				else if (type == ModelChangedEvent.REMOVE)
					platformSettingsSection.updateView();
			} else if (src instanceof PlatformModel) {
				platformSettingsSection.updateView();
			} else if (src instanceof ScriptModel) {
				platformSettingsSection.updateView();
			} else if (src instanceof ImageDescription) {
				// The "name" attribute goes to the general section, and the four attribute keys
				// written by OSGiSettingsSection go to that section. Any other attribute updates
				// no view but still triggers the status refresh below.
				String attr = e.getChangedAttribute();
				if ("com.zalnoren.tools.builder.includeTooling".equals(attr)) { //$NON-NLS-1$
					osgiSettingsSection.updateView();
				} else if ("name".equals(attr)) { //$NON-NLS-1$
					gsSettingsSection.updateView();
				} else if ("com.zalnoren.tools.builder.includemBSA".equals(attr)) { //$NON-NLS-1$
				    osgiSettingsSection.updateView();
				} else if ("com.zalnoren.tools.builder.stripDebugInfo".equals(attr)) { //$NON-NLS-1$
				    osgiSettingsSection.updateView();
				} else if ("include.test.environment".equals(attr)) { //$NON-NLS-1$
				    osgiSettingsSection.updateView();
				}
			} else if (src instanceof FrameworkOptionsModel) {
			    fwOptionsSection.updateView();
			}
		}
		// Inform sections for changes.
		if (!compoundChange) {
			// Each section may show or hide its status line, so the whole form is laid out again
			// after all four refresh.
			gsSettingsSection.refreshStatus();
			platformSettingsSection.refreshStatus();
			osgiSettingsSection.refreshStatus();
			fwOptionsSection.refreshStatus();
			getManagedForm().getForm().layout(true, true);
		}
	}
	
	public void dispose() {
		// Removes the listener before the page is disposed, so the model does not keep notifying a
		// disposed page.
		if(model != null)
			model.removeModelListener(this);
		super.dispose();
	}

	protected Image getImage() {
		return UIResources.getImage("/icons/obj16/img_desc.gif"); //$NON-NLS-1$
	}

	protected void fillBody(IManagedForm managedForm, FormToolkit toolkit) {
		final ScrolledForm form = managedForm.getForm();
		Composite parent = form.getBody();

		// In the two-column grid, the one-column general section leaves a cell free that the
		// two-column platform section cannot fill. The platform section therefore wraps to its own
		// row, and the build and framework sections then share the next row.
		parent.setLayout(FormLayoutFactory.createFormGridLayout(true, 2));
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridData gdTop = new GridData(SWT.FILL, SWT.TOP, true, false);

		Section gss =  toolkit.createSection(parent, Section.TITLE_BAR);
		Composite client = toolkit.createComposite(gss, SWT.WRAP);
		client.setLayout(new FillLayout());
		
		toolkit.paintBordersFor(client);
		// Each settings object is built inside the section's client composite, and it gets a
		// StatusSectionDecoration on the Section so status shows at section level.
		gsSettingsSection = new GeneralSettingsSection(client, new StatusSectionDecoration(gss));

		gss.setLayoutData(gdTop);
		gss.setClient(client);
		gss.setText(NLSMessages.ImageDescriptionEditor_General_Title);
        gss.getClient().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        
		GridData gdWide1 = new GridData(SWT.FILL, SWT.TOP, true, false);
		gdWide1.horizontalSpan = 2;
		Section pss = toolkit.createSection(parent, Section.TITLE_BAR | Section.TWISTIE | Section.EXPANDED);
		client = toolkit.createComposite(pss, SWT.WRAP);
		client.setLayout(new GridLayout());
		
		toolkit.paintBordersFor(client);
		platformSettingsSection = new PlatformSettingsSection(client, new StatusSectionDecoration(pss), toolkit, provider);

		pss.setLayoutData(gdWide1);
		pss.setClient(client);
		pss.setText(NLSMessages.ImageDescriptionEditor_Platform_Settings_Title);
		client.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Size hints of 500 by 200 give the platform control a starting size, and FILL_BOTH lets
		// it grow from there.
		GridData gdInternal1 = new GridData(GridData.FILL_BOTH);
		gdInternal1.heightHint = 200;
		gdInternal1.widthHint = 500;
		gdInternal1.horizontalSpan = 2;
		platformSettingsSection.getControl().setLayoutData(gdInternal1);

		gdTop = new GridData(SWT.FILL, SWT.TOP, true, false);
		Section osgi = toolkit.createSection(parent, Section.TITLE_BAR | Section.TWISTIE
				| Section.EXPANDED);
		client = toolkit.createComposite(osgi, SWT.WRAP);
		client.setLayout(new FillLayout());
		
		toolkit.paintBordersFor(client);
		osgiSettingsSection = new OSGiSettingsSection(client, new StatusSectionDecoration(osgi), toolkit);

		osgi.setLayoutData(gdTop);
		osgi.setClient(client);
		osgi.setText(NLSMessages.ImageDescriptionEditor_Build_Settings_Title);
        osgi.getClient().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        gdTop = new GridData(SWT.FILL, SWT.TOP, true, false);
        Section fw = toolkit.createSection(parent, Section.TITLE_BAR | Section.TWISTIE
                | Section.EXPANDED);
        client = toolkit.createComposite(fw, SWT.WRAP);
        client.setLayout(new FillLayout());
        
        toolkit.paintBordersFor(client);
        fwOptionsSection = new FrameworkOptionsSection(client, new StatusSectionDecoration(fw), toolkit); 

        fw.setLayoutData(gdTop);
        fw.setClient(client);
        fw.setText(NLSMessages.ImageDescriptionEditor_Framework_Options_Title);
        fw.getClient().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// The model is handed over only after every section exists. OSGiSettingsSection.setModel
		// reads attributes from the model at once, so fillBody relies on the model already being
		// set.
		gsSettingsSection.setModel(model);
		platformSettingsSection.setModel(model);
		osgiSettingsSection.setModel(model);
		fwOptionsSection.setModel(model);
	}
}
