/*
 * Form editor page that shows the bundles of an image description model in a single BundlesSection
 * and keeps that section in step with model events. setModel moves this page's listener from the
 * old model to the new one, and dispose removes it. The section exists only after fillBody runs,
 * so events and model changes before that leave the view alone. Within a composite event, bundle
 * changes are merged into one updateView, and the status refresh and relayout run once, at the
 * end.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.ImageBuilderProvider;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelChangedEvent;
import com.zalnoren.tools.builder.model.ModelListener;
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
 * A page that displays bundles of an image description model
 */
public final class BundlesPage extends AbstractBuilderPage implements ModelListener {

	/**
	 * The page ID
	 */
	private static final String PAGE_ID = "bundles_page"; //$NON-NLS-1$

	/** Preferences provider */
	private final ImageBuilderProvider provider;

	/**
	 * bSection is null until fillBody runs. compoundChange is true while a composite event is
	 * handled, so the nested modelChanged calls skip the status refresh and relayout.
	 */
	private BundlesSection bSection;
	private boolean compoundChange;

	/**
	 * Constructor
	 * 
	 * @param editor
	 *            the editor
	 */
	public BundlesPage(FormEditor editor, ImageBuilderProvider provider) {
		super(editor, PAGE_ID, NLSMessages.ImageDescriptionEditor_Bundles_Title);
		this.provider = provider;
	}

	@Override
	public void setModel(ImageDescriptionModel model) {
		// Detaches from the previous model first so its events no longer reach this page.
		if (this.model != null) {
			this.model.removeModelListener(this);
		}
		super.setModel(model);
		if (model != null) {
			model.addModelListener(this);
			if (bSection != null) {
				bSection.setModel(model);
				bSection.refreshStatus();
			}
		}
	}

	@Override
	public void modelChanged(ModelChangedEvent e) {
		if (bSection == null) {
			return;
		}
		int type = e.getType();
		// 16384: compound change
		if (type == ModelChangedEvent.COMPOSITE) {
			List<ModelChangedEvent> events = e.getEvents();
			boolean bundlesSectionChanged = false;
			// A child event counts as a bundles change when its element is a BundleModel, or is
			// the ImageDescription with no changed attribute. Such events only set a flag for one
			// updateView at the end; any other event is handled by calling modelChanged again for
			// it.
			compoundChange = true;
			try {
				for (ModelChangedEvent event : events) {
					if (event.getChangedElement() instanceof BundleModel
							|| (event.getChangedElement() instanceof ImageDescription && event.getChangedAttribute() == null)) {
						bundlesSectionChanged = true;
					} else {
						modelChanged(event);
					}
				}
			} finally {
				// Inside finally, so the flag is cleared and the view updated even if a nested
				// handler throws; otherwise later events would never refresh the status.
				if (bundlesSectionChanged) {
					bSection.updateView();
				}
				compoundChange = false;
			}
		} else {
			Object src = e.getChangedElement();
			// 1: insert, 2: remove, 4: change
			if (type == ModelChangedEvent.ADD) {
				if (src instanceof BundleModel) {
					bSection.addBundle((BundleModel) src);
				}
			} else if (type == ModelChangedEvent.REMOVE) {
				if (src instanceof BundleModel) {
					bSection.removeBundle((BundleModel) src);
				}
			} else if (type == ModelChangedEvent.CHANGE) {
				if (src instanceof BundleModel) {
					bSection.updateBundle((BundleModel) src);
				} else {
					// A CHANGE event on anything other than a bundle rebuilds the whole section
					// view.
					bSection.updateView();
				}
			}
		}
		if (!compoundChange) {
			bSection.refreshStatus();
			// layout(true, true) lays out the changed controls and all of their descendants, so
			// rows that were added or removed take up their space.
			getManagedForm().getForm().layout(true, true);
		}
	}

	@Override
	public void dispose() {
		if (model != null)
			model.removeModelListener(this);
		super.dispose();
	}

	@Override
	protected Image getImage() {
		return UIResources.getImage("/icons/obj16/plugin_obj.gif"); //$NON-NLS-1$
	}

	@Override
	protected void fillBody(IManagedForm managedForm, FormToolkit toolkit) {
		ScrolledForm form = managedForm.getForm();
		Composite parent = form.getBody();

		GridLayout layout = FormLayoutFactory.createFormGridLayout(false, 1);
		parent.setLayout(layout);
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		Section section = toolkit.createSection(parent, Section.TITLE_BAR);
		section.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout());
		client.setLayoutData(new GridData(GridData.FILL_BOTH));
		toolkit.paintBordersFor(client);
		section.setClient(client);
		section.setText(NLSMessages.ImageDescriptionEditor_Bundles_Title);

		// The decoration wraps the section; setModel must precede refreshStatus so the status is
		// computed from the current model.
		bSection = new BundlesSection(client, new StatusSectionDecoration(section), toolkit, provider);
		bSection.setModel(model);
		bSection.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		bSection.refreshStatus();
	}
}
