/*
 * An abstract form-editor section that lists the components of one composite manifest header in a
 * tree and lets the user add them, remove them, sort them and set each one's resolution directive.
 * The refresh method reads the header again from the editable manifest before the inherited
 * refresh runs. The add, remove and resolution handlers change the header in memory and mark the
 * section dirty. Commit then writes the header to the deployment manifest and the manifest through
 * updateHeaderValue. Listeners added in initTable and initialize schedule refreshes on the UI
 * thread, and dispose removes them.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.CompositeManifestHeader;
import com.zalnoren.tools.builder.core.subsystem.model.IModelListener;
import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemManifest;
import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemModel;
import com.zalnoren.tools.builder.core.subsystem.model.ModelChangedEvent;
import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.common.ui.UIUtils;

import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.pde.internal.core.IPluginModelListener;
import org.eclipse.pde.internal.core.PDECore;
import org.eclipse.pde.internal.core.PluginModelDelta;
import org.eclipse.pde.internal.ui.PDEPluginImages;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Manifest editor section for composite header value editing. This section enables user to add
 * elements, remove elements and edit the attributes of the selected element.
 *
 */
abstract class CompositeManifestHeaderSection extends SubsystemTableSection 
		implements IModelListener, IPluginModelListener {

	/**
	 * Button flags passed to the superclass constructor; the superclass decides how each of the
	 * three positions maps to a button.
	 */
	private static final boolean[] BUTTONS = new boolean[] {true, false, true};
		
	// the name of the header associated with this section
	protected final String headerName;
	// the model of the header associated with this section
	protected CompositeManifestHeader header;
	/**
	 * Check-box action built in createSectionToolbar that switches the tree between sorted and
	 * unsorted order.
	 */
	private Action sortAction;
	
    /**
     * Create a section with title bar and description style
     *
     * @param hName
     * @param page
     * @param parent
     * @param title
     * @param description
     */
    public CompositeManifestHeaderSection(String hName, AbstractSubsystemEditorPage page, Composite parent,
			String title, String description) {
        // Uses the title bar and description styles together.
        this(hName, page, parent, title, description, Section.TITLE_BAR | Section.DESCRIPTION);
    }

    /**
     *
     * @param hName
     * @param page
     * @param parent
     * @param title
     * @param description
     * @param style
     */
    public CompositeManifestHeaderSection(String hName, AbstractSubsystemEditorPage page,
			Composite parent, String title, String description, int style) {
        super(page, parent, title, description, BUTTONS, style);
        // Checked here because modelChanged calls headerName.equals and refresh looks the header
        // up by this name.
        Assert.isNotNull(hName);
		this.headerName = hName;
	}
    
    @Override
	public void dispose() {
		// Removes the listeners added in initialize and initTable, so a disposed section gets no
		// further model events.
		PDECore.getDefault().getModelManager().removePluginModelListener(this);
		getModel().removeModelListener(this);
		super.dispose();
	}
    
    /**
     * Plugin model changes do not read the header again. Only the inherited refresh runs, on the
     * UI thread, which skips this class's refresh and its check for an editable manifest.
     */
    public void modelsChanged(PluginModelDelta delta) {
		Activator.async(new Runnable() {
			public void run() {
				CompositeManifestHeaderSection.super.refresh();
			}
		});
	}

	public void modelChanged(final ModelChangedEvent event) {
		int et = event.getEventType();
		// A reload (RELOADED, e.g. after editing the source page) and SET_HEADER and
		// REMOVE_HEADER for this header trigger a refresh. Every other event type is ignored.
		if (et != ModelChangedEvent.RELOADED
				&& et != ModelChangedEvent.SET_HEADER
				&& et != ModelChangedEvent.REMOVE_HEADER) {
			return;
		}
		// refresh section
		if (et == ModelChangedEvent.RELOADED || headerName.equals(event.getHeaderName())) {
			Activator.async(new Runnable() {
				public void run() {
					// The header is re-read only when the editable manifest exists, and the
					// inherited refresh is used, so the exception cannot be thrown from here.
					ISubsystemManifest manifest = getModel().getEditableManifest();
					if (manifest.exists()) {
						// When the editable manifest does not exist, the header from the last read
						// is kept.
						header = manifest.getCompositeHeader(headerName);
					}
					CompositeManifestHeaderSection.super.refresh();
				}
			});
		}
	}

	/**
	 * Throws IllegalStateException when there is no editable manifest, so callers must only use it
	 * once one exists; otherwise it replaces header with the current value before the tree is
	 * rebuilt.
	 */
	@Override
	public void refresh() {
		ISubsystemManifest manifest = getModel().getEditableManifest();
		if (!manifest.exists()) {
			throw new IllegalStateException(NLSMessages.CompositeManifestHeaderSection_ErrNoEditMan); 
		}
		header = manifest.getCompositeHeader(headerName);
		super.refresh();
	}
	
	@Override
	public void commit(boolean onSave) {
		// The header is written into the manifests before the inherited commit runs.
		updateHeaderValue(header);
		super.commit(onSave);
	}

	/**
	 * Handle add button
	 */
	@Override
	protected void handleAdd() {
		// getPossibleValues must return a modifiable list, because components already in the
		// header are removed from it here, matched by equals, so the dialog offers only new
		// values.
		List<SimpleManifestHeader> possibleValues = getPossibleValues();
		for (SimpleManifestHeader component : header) {
			possibleValues.remove(component);
		}
		Shell sh = UIUtils.getActiveWorkbenchShell();
		ILabelProvider list = new TableLabelProvider();
		ILabelProvider details = new TableLabelProvider();
		SelectionDialog dialog = new CompositeManHeaderSelectionDialog(sh, list, details, 
				possibleValues, true);
		dialog.setTitle(getAddDialogTitle());
        dialog.setMessage(getAddDialogMessage());
        dialog.create();
        if (dialog.open() != Window.OK) 
        	return;
        Object[] selected = dialog.getResult();
        // A dialog closed with nothing chosen leaves the header unchanged.
        if (selected == null || selected.length == 0) 
        	return;
        
        for (Object selection : selected) {
        	SimpleManifestHeader element = (SimpleManifestHeader) selection;
    		header.addComponent(element);
		}
        
        // The section is marked dirty and refreshed only when adding really changed the header.
        if (header.isDirty()) {
            markDirty();
            super.refresh();
        }
        treeViewer.setSelection(new StructuredSelection(selected), true);
        updateButtons();
	}

	/**
	 * Handle remove button
	 */
	@Override
	protected void handleRemove() {
		
		TreeItem[] selected = tree.getSelection();
		if (selected == null || selected.length == 0) 
			return;
		 
		// The position of the first selected item is kept so the selection can stay in place. For
		// example, with a, b, c, d and b, c selected, the index is 1, and after removal d (now
		// index 1) is selected. Removing only d (index 3) leaves three items, so the last one, c,
		// is selected.
		int selectedIndex = tree.indexOf(selected[0]);
		
		for (int i = selected.length - 1; i >= 0; i--) {
			SimpleManifestHeader element = (SimpleManifestHeader) selected[i].getData();
			header.removeComponent(element);
		}
		
		if (header.isDirty()) {
            markDirty();
            super.refresh();
        }
		
		if (tree.getItemCount() > selectedIndex) {
			tree.setSelection(tree.getItem(selectedIndex));
		} else if (tree.getItemCount() > 0) {
			tree.setSelection(tree.getItem(tree.getItemCount() - 1));
		}
		
		updateButtons();
	}
	
	/**
	 * Get a list of possible values for user to select from when adding element.
	 * @return the possible values
	 */
	protected abstract List<SimpleManifestHeader> getPossibleValues();
	
	/**
	 * @return the add dialog title
	 */
	protected abstract String getAddDialogTitle();	
    
	/**
	 * @return the add dialog message
	 */
	protected abstract String getAddDialogMessage();
	
	/**
	 * Returns EMPTY_TABLE until refresh has read the header.
	 */
	protected Object[] getElements(ISubsystemModel parent) {
		return header != null ? header.getComponents() : EMPTY_TABLE;
	}

	protected String getTextToFilter(Object element, int columnIndex) {
		// A null element filters as an empty string.
		return element == null ? "" : element.toString(); //$NON-NLS-1$
	}
	
	protected void initTable() {
		treeViewer.setLabelProvider(new TableLabelProvider());
		// This listener is removed in dispose.
		getModel().addModelListener(this);
	}
	
	protected void initialize() {
		PDECore.getDefault().getModelManager().addPluginModelListener(this);
		// The sort toolbar is created before the inherited initialization.
		createSectionToolbar(getSection(), page.getManagedForm().getToolkit(), treeViewer);
		super.initialize();
	}
	
	protected ISubsystemManifest getManifest() {
		return getModel().getManifest();
	}
	
	protected ISubsystemManifest getDeploymentManifest() {
		return getModel().getDeploymentManifest();
	}
	
	/**
	 * Does nothing for a clean header. A valid deployment manifest receives the header itself, and
	 * a valid manifest then receives a copy marked dirty. When neither manifest exists and is
	 * valid, nothing is written and the header stays dirty.
	 */
	protected void updateHeaderValue(CompositeManifestHeader header) {
		if (!header.isDirty()) {
			// header has not changed
			return;
		}
		boolean cloneIt = false;
		ISubsystemManifest depManifest = getDeploymentManifest();
		if (depManifest.exists() && depManifest.isValid()) {
			cloneIt = true;
			depManifest.updateHeader(header, getLineSeparator());
		}
		
		ISubsystemManifest manifest = getManifest();
		if (manifest.exists() && manifest.isValid()) {
			if (cloneIt) {
				// Reassigning the parameter leaves the field header untouched.
				header = header.clone();
				header.setDirty(true);
			}
			manifest.updateHeader(header, getLineSeparator());
		}
	}

	protected void createSectionToolbar(Section section, FormToolkit toolkit, final TreeViewer viewer) {
		
		final ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT);		
		ToolBar toolbar = toolBarManager.createControl(section);
		// An SWT cursor is a system resource, so it is disposed by the toolbar's dispose listener
		// below.
		final Cursor cursor = new Cursor(Display.getCurrent(), SWT.CURSOR_HAND);
		toolbar.setCursor(cursor);
		
		toolbar.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (!cursor.isDisposed()) 
					cursor.dispose();
			}
		});
		
		final ViewerComparator comparator = new ViewerComparator();
		
		// add sort action to the tool bar
		sortAction = new Action(NLSMessages.CompositeManifestHeaderSection_SortElements, IAction.AS_CHECK_BOX) {
			public void run() {
				// The check uses identity with the one comparator instance, so the first run sorts
				// the tree and the next run restores the model order.
				if (viewer.getComparator() == comparator) {
					viewer.setComparator(null);
				} else {
					viewer.setComparator(comparator);
				}
				notifyResult(true);
			}
		};
		
		sortAction.setToolTipText(NLSMessages.CompositeManifestHeaderSection_SortElements);
		sortAction.setImageDescriptor(PDEPluginImages.DESC_ALPHAB_SORT_CO);
		toolBarManager.add(sortAction);
		toolBarManager.update(true);
		// Places the toolbar in the section's title area.
		section.setTextClient(toolbar);
	}
	
	protected void createResolutionEditor(final TreeItem selected, TreeEditor editor, int column) {
		final SimpleManifestHeader model = (SimpleManifestHeader) selected.getData();
		// Read-only, so only the two listed values can be chosen.
		final CCombo resolutionEditor = new CCombo(tree, SWT.READ_ONLY | SWT.SINGLE);
		final String OPTIONAL = "optional"; //$NON-NLS-1$
		final String MANDATORY = "mandatory"; //$NON-NLS-1$
		resolutionEditor.add(OPTIONAL);
		resolutionEditor.add(MANDATORY);
		
		String resolution = model.getDirective("resolution"); //$NON-NLS-1$
		// A missing directive is shown as mandatory, since setResolution stores mandatory by
		// removing the directive.
		if (resolution == null) {
			resolution = MANDATORY;
		}
		resolutionEditor.setText(resolution);
		
		// Focus is requested through the display's event queue, after the editor is placed on the
		// item, so that the focus-loss handler below can apply the value.
		resolutionEditor.getDisplay().asyncExec(new Runnable() {
			public void run() {
				resolutionEditor.setFocus();
			}
		});
				
		editor.setEditor(resolutionEditor, selected, column);
		
		// Both choosing a value and losing focus apply the text and dispose the combo.
		resolutionEditor.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				setResolution(model, resolutionEditor.getText());
				resolutionEditor.dispose();
			}
		});
		resolutionEditor.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				setResolution(model, resolutionEditor.getText());
				resolutionEditor.dispose();
			}
		});
	}
	
	/**
	 * Mandatory removes the directive and optional sets it; any other text changes nothing. The
	 * tree row is updated and the section marked dirty only if the model reports a change.
	 */
	protected void setResolution(SimpleManifestHeader model, String resolution) {
		if ("mandatory".equals(resolution)) { //$NON-NLS-1$
			model.removeDirective("resolution"); //$NON-NLS-1$
		} else if ("optional".equals(resolution)) { //$NON-NLS-1$
			model.setDirective("resolution", resolution); //$NON-NLS-1$
		}
		if (model.isDirty()) {
			treeViewer.update(model, null);
			markDirty();
		}
	}
}
