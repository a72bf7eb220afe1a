/*
 * Shows the components of the subsystem's image description in a tree, and keeps the subsystem
 * manifests in step with them. Add opens a dialog and Remove takes the tree selection; both change
 * the image model inside imageModel.execute. modelChanged receives the image model's events,
 * gathers added and removed components, and passes them to handleChange. If the auto-add
 * preference is on, handleChange rewrites the Subsystem-Content header of the manifest and the
 * Deployed-Content header of the deployment manifest. initialize registers this section with both
 * the image model and the PDE model manager, and dispose unregisters it from both.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.CompositeManifestHeader;
import com.zalnoren.tools.builder.core.subsystem.model.DeployedContentElement;
import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemManifest;
import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemModel;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemBundleModel;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemContentElement;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemUtil;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelChangedEvent;
import com.zalnoren.tools.builder.model.ModelListener;
import com.zalnoren.tools.builder.model.ModelProcessor;
import com.zalnoren.tools.builder.ui.internal.editor.DefaultLabelProvider;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.builder.ui.subsystem.preferences.SubsystemPreferencesPage;
import com.zalnoren.tools.common.model.BundleInfo;
import com.zalnoren.tools.common.ui.UIUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.pde.internal.core.IPluginModelListener;
import org.eclipse.pde.internal.core.PDECore;
import org.eclipse.pde.internal.core.PluginModelDelta;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

/**
 * This section is used to display, add and remove content to an image (local) repository.
 */
final class LocalRepositorySection extends SubsystemTableSection implements
		IPluginModelListener, ModelListener {
	/**
	 * Add and Remove buttons.
	 */
	private static final boolean[] BUTTONS = new boolean[] { true, false, true };

	/** The corresponding image description. */
	private ImageDescriptionModel imageModel;

	/**
	 * Creates a new local repository section with the given parent and tree viewer style.
	 * 
	 * @param aPage
	 *            The editors parent page.
	 * @param aParent
	 *            The section's parent widget.
	 * @param aStyle
	 *            The tree viewer style bits.
	 */
	public LocalRepositorySection(AbstractSubsystemEditorPage aPage,
			Composite aParent, int aStyle) {
		super(aPage, aParent, NLSMessages.LocalRepoSection_Name,
				NLSMessages.LocalRepoSection_Description, BUTTONS, aStyle);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.pde.internal.core.IPluginModelListener#modelsChanged(org.eclipse.pde.internal.core.PluginModelDelta)
	 */
	public void modelsChanged(PluginModelDelta aDelta) {
		// asyncExec queues the refresh onto the display's thread. Disposal is checked again inside
		// the runnable because the section can be disposed before the queued runnable runs.
		final Control control = treeViewer.getControl();
		if (!control.isDisposed()) {
			control.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!control.isDisposed()) {
						treeViewer.refresh();
					}
				}
			});
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.tools.builder.model.ModelListener#modelChanged(com.zalnoren.tools.builder.model.ModelChangedEvent)
	 */
	public void modelChanged(ModelChangedEvent event) {
		// type 16384 is a composite event carrying child events
		int size = event.getType() == ModelChangedEvent.COMPOSITE ? 5 : 1;
		// One list is reused for both passes. Additions are handled first, then the list is
		// cleared and filled with removals, so a single composite event can both add and remove
		// header entries.
		final List<ComponentModel> models = new ArrayList<ComponentModel>(size);
		boolean refresh = false;

		// added
		collectElements(event, ModelChangedEvent.ADD, models);
		if (!models.isEmpty()) {
			// The manifest headers are rewritten synchronously here, while the tree refresh, dirty
			// marking and button update are deferred to the display thread below.
			handleChange(models, false);
			refresh = true;
		}

		// removed
		models.clear();
		collectElements(event, ModelChangedEvent.REMOVE, models);
		if (!models.isEmpty()) {
			handleChange(models, true);
			refresh = true;
		}

		// If the event held neither an ADD nor a REMOVE, nothing is refreshed and the editor is
		// not marked dirty.
		if (!refresh) {
			return;
		}

		final Control control = treeViewer.getControl();
		if (!control.isDisposed()) {
			control.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!control.isDisposed()) {
						refresh();
						markDirty();
						updateButtons();
					}
				}
			});
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.tools.builder.ui.subsystem.editor.SubsystemTableSection#dispose()
	 */
	public void dispose() {
		imageModel.removeModelListener(this);
		PDECore.getDefault().getModelManager().removePluginModelListener(this);
		super.dispose();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.tools.builder.ui.subsystem.editor.SubsystemTableSection#getTextToFilter(java.lang.Object, int)
	 */
	protected String getTextToFilter(Object aElement, int aIndex) {
		// Filtering matches the symbolic name only; elements that are not a BundleInfo have none.
		if (!(aElement instanceof BundleInfo)) {
			return ""; //$NON-NLS-1$
		}
		BundleInfo entry = (BundleInfo) aElement;
		return entry.getSymbolicName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.tools.builder.ui.subsystem.editor.SubsystemTableSection#initTable()
	 */
	protected void initTable() {
		treeViewer.setLabelProvider(new DefaultLabelProvider());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.tools.builder.ui.subsystem.editor.SubsystemTableSection#initialize()
	 */
	protected void initialize() {
		// getElements dereferences imageModel, so the field is assigned before super.initialize()
		// runs. The image model listener is attached last.
		PDECore.getDefault().getModelManager().addPluginModelListener(this);
		ISubsystemModel model = getModel();
		imageModel = model.getImageDescription();
		super.initialize();
		imageModel.addModelListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.tools.builder.ui.subsystem.editor.SubsystemTableSection#handleAdd()
	 */
	@Override
	protected void handleAdd() {
		IProject pr = getModel().getProject();
		Shell sh = UIUtils.getActiveWorkbenchShell();
		// Whether the editable manifest already exists is handed to the dialog as its last
		// argument.
		boolean add = getModel().getEditableManifest().exists();
		AddLocalRepoContentDialog dialog = new AddLocalRepoContentDialog(sh,
				imageModel, pr, true, add);
		if (dialog.open() != Window.OK) {
			return;
		}
		// Selected elements are cast to ComponentModel inside the processor, so the dialog must
		// return only ComponentModel instances.
		final Object[] selected = dialog.getSelected();
		if (selected.length == 0) {
			return;
		}
		imageModel.execute(new ModelProcessor() {
			public void process(ImageDescriptionModel aModel) {
				for (Object element : selected) {
					aModel.addComponent((ComponentModel) element);
				}
			}
		});
		// Selecting the added objects with reveal set to true scrolls the new entries into view.
		treeViewer.setSelection(new StructuredSelection(selected), true);
		updateButtons();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.tools.builder.ui.subsystem.editor.SubsystemTableSection#handleRemove()
	 */
	protected void handleRemove() {
		final TreeItem[] selected = tree.getSelection();
		if (selected == null || selected.length == 0) {
			return;
		}
		// The position of the first selected row is remembered so that a nearby row can be
		// selected again once the rows are removed.
		final int selectedIndex = tree.indexOf(selected[0]);
		imageModel.execute(new ModelProcessor() {
			public void process(ImageDescriptionModel aModel) {
				// Components are removed from the last selected item backwards; each item's data
				// is expected to be a ComponentModel.
				for (int i = selected.length - 1; i >= 0; i--) {
					ComponentModel component = (ComponentModel) selected[i]
							.getData();
					aModel.removeComponent(component);
				}
			}
		});
		
		// Example: with 5 rows and row 4 selected and removed, 4 rows remain; 4 > 4 fails, so the
		// last row, index 3, is selected instead. If the tree is empty, nothing is selected.
		if (tree.getItemCount() > selectedIndex) {
			tree.setSelection(tree.getItem(selectedIndex));
		} else if (tree.getItemCount() > 0) {
			tree.setSelection(tree.getItem(tree.getItemCount() - 1));
		}
		updateButtons();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalnoren.tools.builder.ui.subsystem.editor.SubsystemTableSection
	 * #getElements
	 * (com.zalnoren.tools.builder.core.subsystem.model.ISubsystemModel)
	 */
	protected Object[] getElements(ISubsystemModel aParModel) {
		// The parameter is not used; the elements always come from imageModel.
		List<ComponentModel> bundles = imageModel
				.getComponents(ComponentModel.class);
		return bundles.toArray(new ComponentModel[bundles.size()]);
	}

	/**
	 * Appends to elements each changed element whose event has the given type, descending
	 * recursively through composite events. Example: a composite holding ADD a, REMOVE b and a
	 * nested composite with ADD c yields [a, c] for ADD and [b] for REMOVE. A non-composite event
	 * of another type contributes nothing.
	 */
	private void collectElements(ModelChangedEvent event, int type,
			List<ComponentModel> elements) {
		if (event.getType() == type) {
			elements.add((ComponentModel) event.getChangedElement());
			return;
		}
		if (event.getType() != ModelChangedEvent.COMPOSITE) {
			return;
		}
		List<ModelChangedEvent> events = event.getEvents();
		for (ModelChangedEvent child : events) {
			collectElements(child, type, elements);
		}
	}

	private void handleChange(List<ComponentModel> elements, boolean remove) {
		// When the preference is off, manifest headers are left untouched, but modelChanged still
		// refreshes the tree.
		if (!SubsystemPreferencesPage.autoAddToContentRepo()) {
			return;
		}
		ISubsystemModel model = getModel();
		ISubsystemManifest manifest = model.getManifest();
		// Each manifest is edited only if it exists and is valid; the two manifests are checked
		// independently, so one can be updated while the other is skipped.
		if (manifest.exists() && manifest.isValid()) {
			boolean headerChanged = false;
			CompositeManifestHeader header = manifest
					.getCompositeHeader("Subsystem-Content"); //$NON-NLS-1$
			for (ComponentModel component : elements) {
				if (!filterModel(component)) {
					continue;
				}
				if (remove) {
					boolean removed = header
							.removeComponent(createContentElement(component));
					// Equivalent to headerChanged || removed: once any component changes the
					// header it stays true, and updateHeader is called once, after the loop.
					headerChanged = headerChanged ? true : removed;
				} else {
					boolean added = header
							.addComponent(createContentElement(component));
					headerChanged = headerChanged ? true : added;
				}
			}
			if (headerChanged) {
				manifest.updateHeader(header, getLineSeparator());
			}
		}
		// Same pass over the deployment manifest, using exact versions in Deployed-Content instead
		// of the fixed ranges used in Subsystem-Content.
		ISubsystemManifest depMan = model.getDeploymentManifest();
		if (depMan.exists() && depMan.isValid()) {
			boolean headerChanged = false;
			CompositeManifestHeader header = depMan
					.getCompositeHeader("Deployed-Content"); //$NON-NLS-1$
			for (ComponentModel component : elements) {
				if (!filterModel(component)) {
					continue;
				}
				if (remove) {
					boolean removed = header
							.removeComponent(createDeployedContentElement(component));
					headerChanged = headerChanged ? true : removed;
				} else {
					boolean added = header
							.addComponent(createDeployedContentElement(component));
					headerChanged = headerChanged ? true : added;
				}
			}
			if (headerChanged) {
				depMan.updateHeader(header, getLineSeparator());
			}
		}
	}

	/**
	 * Returns true only for components that should be mirrored into the manifest headers. A
	 * component qualifies if it is a BundleInfo that is also a BundleModel or
	 * SubsystemBundleModel, has a non-null symbolic name, and has no location containing "maven:".
	 * A null location is accepted.
	 */
	private static boolean filterModel(ComponentModel model) {
		if (!(model instanceof BundleInfo)) {
			return false;
		}
		if (!(model instanceof BundleModel)
				&& !(model instanceof SubsystemBundleModel)) {
			return false;
		}
		String symName = ((BundleInfo) model).getSymbolicName();
		if (symName == null) {
			return false;
		}
		String location = model.getLocation();
		if (location != null && location.indexOf("maven:") != -1) { //$NON-NLS-1$
			return false;
		}
		return true;
	}

	private static SubsystemContentElement createContentElement(
			ComponentModel component) {
		String type = SubsystemUtil.getComponentType(component);
		// The cast relies on filterModel having accepted the component before this method is
		// called.
		BundleInfo model = (BundleInfo) component;
		// The version is turned into a fixed range by SubsystemUtil.getFixedRange, unlike the
		// deployed variant below, which uses SubsystemUtil.getVersion.
		String version = SubsystemUtil.getFixedRange(model.getVersion());
		return new SubsystemContentElement(model.getSymbolicName(), version,
				type);
	}

	private static DeployedContentElement createDeployedContentElement(
			ComponentModel component) {
		String type = SubsystemUtil.getComponentType(component);
		BundleInfo model = (BundleInfo) component;
		String version = SubsystemUtil.getVersion(model.getVersion());
		return new DeployedContentElement(model.getSymbolicName(), version,
				type);
	}
}
