/*
 * Shows the resource components of an image description model in a filterable two-column tree,
 * target path and source location, with side buttons to add, remove, move up, move down and edit
 * entries. setModel hands the model to the viewer, whose flat content provider pulls the model's
 * ResourceComponent list; the handlers then change the model and refresh the viewer. Removal,
 * reordering and property edits run inside model.execute with a ModelProcessor, while adding calls
 * addComponent directly. Selection changes drive button enablement, every paint refreshes the item
 * count label, and refreshStatus shows or hides a status line from the model's validation results.
 * setModel must be called before any handler or refreshStatus, since they dereference the model.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.ImageBuilderProvider;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.ResourceComponent;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelProcessor;
import com.zalnoren.tools.builder.model.ResourceModel;
import com.zalnoren.tools.builder.model.ValidationStatus;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.common.CMultiStatus;
import com.zalnoren.tools.common.ui.StatusLine;
import com.zalnoren.tools.common.ui.StatusSectionDecoration;
import com.zalnoren.tools.common.ui.UIUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.ide.IDE;

/**
 * Widget and model references are kept in fields because the button handlers, the label providers
 * and refreshStatus all work on the same tree and model.
 */
public class FileFoldersSection {

	private Composite	control;

	/**
	 * Null until setModel is called; the handlers, refreshStatus and relative location resolution
	 * all read it.
	 */
	private ImageDescriptionModel							model;

	private Tree								tree;
	private TreeViewer								resourcesViewer;

	private Button									addBtn;
	private Button									removeBtn;
	private Button									upBtn;
	private Button									downBtn;
	private Button									propertiesBtn;

	private Label										totalCounter;

	private StatusSectionDecoration						statusSectionDecoration;
	private StatusLine									statusLine;
	/**
	 * One layout data object is shared with the status line so that refreshStatus can flip its
	 * exclude flag; the span of 2 stretches the line under both the tree and the button column.
	 */
	private final GridData								statusLineData	= new GridData(GridData.FILL_HORIZONTAL);

	private ImageBuilderProvider												provider;

	public FileFoldersSection(Composite parent, StatusSectionDecoration statusSectionDecoration,
			FormToolkit toolkit, ImageBuilderProvider provider) {

		this.statusSectionDecoration = statusSectionDecoration;
		this.provider = provider;

		control = new Composite(parent, SWT.NONE);
		control.setLayout(new GridLayout(2, false));

		// A leaf matches when any column text matches the pattern, checking the target column
		// before the source column. A null column text or an element that is not a
		// ResourceComponent never matches.
		PatternFilter patternFilter = new PatternFilter() {
			@Override
			protected boolean isLeafMatch(Viewer viewer, Object element) {
				ILabelProvider labelProvider = (ILabelProvider)((StructuredViewer)viewer).getLabelProvider();
				String text = null;
				if (labelProvider instanceof LabelProviderTree && element instanceof ResourceComponent) {
					Control viewerControl = viewer.getControl();
					if (viewerControl instanceof Tree) {
						int columnCount = ((Tree)viewerControl).getColumnCount();
						for (int i = 0; i < columnCount; i++) {
							text = getColumnText(element, i);
							if (text == null) {
								return false;
							}
							if (wordMatches(text)) {
								return true;
							}
						}
						return false;
					}
				}
				return false;
			}
		};
		// The pattern can match anywhere in a column text, not only at the start of a word.
		patternFilter.setIncludeLeadingWildcard(true);
		// SWT.MULTI allows the multi-item selections that the remove, up and down handlers iterate
		// over.
		FilteredTree filteredTree = new FilteredTree(control, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.FULL_SELECTION | SWT.VIRTUAL, patternFilter, true);
		resourcesViewer = filteredTree.getViewer();

		tree = (Tree) resourcesViewer.getControl();
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);

		// Hash lookup maps model elements to tree items, which setSelection in handleAddResource
		// relies on to find the new resource's item.
		resourcesViewer.setUseHashlookup(true);
		resourcesViewer.setLabelProvider(new LabelProviderTree());
		// The list is flat because hasChildren is always false. getElements returns the components
		// in model order, and that order is what the up and down handlers reorder. Any input other
		// than the model yields null.
		resourcesViewer.setContentProvider(new ITreeContentProvider() {

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			@Override
			public void dispose() {
			}

			@Override
			public boolean hasChildren(Object element) {
				return false;
			}

			@Override
			public Object getParent(Object element) {
				return null;
			}

			@Override
			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof ImageDescriptionModel) {
					ImageDescriptionModel model = (ImageDescriptionModel)inputElement;
					List<ResourceComponent> resourceComponents = model
							.getComponents(ResourceComponent.class);
					return resourceComponents.toArray(new ResourceComponent[resourceComponents.size()]);
				}
				return null;
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				if (parentElement instanceof ImageDescriptionModel) {
					ImageDescriptionModel model = (ImageDescriptionModel)parentElement;
					List<ResourceComponent> resourceComponents = model
							.getComponents(ResourceComponent.class);
					return resourceComponents.toArray(new ResourceComponent[resourceComponents.size()]);
				}
				return null;
			}
		});

		// Column indices 0 and 1 must stay in step with getColumnText, getColumnImage and the
		// filter loop.
		TreeColumn tc1 = new TreeColumn(tree, SWT.LEFT);
		tc1.setWidth(200);
		tc1.setText(NLSMessages.FileFoldersSection_Target_Column);

		TreeColumn tc2 = new TreeColumn(tree, SWT.LEFT);
		tc2.setWidth(200);
		tc2.setText(NLSMessages.FileFoldersSection_Source_Column);

		// The count is refreshed on every paint rather than on model change, so it follows
		// whatever the tree currently holds, including the effect of an active filter.
		tree.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent e) {
				updateTotalCount();
			}
		});
		Composite btnComposite = new Composite(control, SWT.NONE);
		btnComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		GridLayout layout = new GridLayout(1, true);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		btnComposite.setLayout(layout);

		addBtn = toolkit.createButton(btnComposite, NLSMessages.FileFoldersSection_Add_Button, SWT.PUSH);
		addBtn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		addBtn.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				handleAddResource();
			}
		});

		removeBtn = toolkit.createButton(btnComposite, NLSMessages.FileFoldersSection_Remove_Button, SWT.PUSH);
		removeBtn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		removeBtn.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				handleRemoveResource();
			}
		});

		upBtn = toolkit.createButton(btnComposite, NLSMessages.FileFoldersSection_Up_Button, SWT.PUSH);
		upBtn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		upBtn.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				handleUpResource();
			}
		});

		downBtn = toolkit.createButton(btnComposite, NLSMessages.FileFoldersSection_Down_Button, SWT.PUSH);
		downBtn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		downBtn.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				handleDownResource();
			}
		});

		propertiesBtn = toolkit.createButton(btnComposite, NLSMessages.FileFoldersSection_Properties_Button,
				SWT.PUSH);
		propertiesBtn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		propertiesBtn.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				handleResourceProperties();
			}
		});

		// Starts at zero until the first paint of the tree.
		totalCounter = toolkit
				.createLabel(
						btnComposite,
						NLS.bind(NLSMessages.ImageDescriptionEditor_Total_Count, Integer.toString(0)));
		totalCounter.setForeground(toolkit.getColors().getColor(FormColors.TITLE));
		totalCounter.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_END | GridData.FILL_BOTH));

		resourcesViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtons();
			}
		});

		// Opening an entry, for example by double-clicking it, acts like the Properties button.
		resourcesViewer.addOpenListener(new IOpenListener() {

			@Override
			public void open(OpenEvent event) {
				handleResourceProperties();
			}
		});

		// The status line starts excluded from the layout because statusLineData.exclude is set;
		// refreshStatus decides later whether it takes space.
		statusLine = (StatusLine)statusSectionDecoration
				.createStatusLine(control);
		statusLineData.horizontalSpan = 2;
		statusLineData.exclude = true;
		statusLine.setLayoutData(statusLineData);

		// With no selection yet, this leaves only the Add button enabled.
		updateButtons();
	}

	public Composite getControl() {
		return control;
	}

	/**
	 * Setting the input makes the viewer call getElements for the new model before the refresh.
	 */
	public void setModel(ImageDescriptionModel model) {
		this.model = model;

		resourcesViewer.setInput(model);
		updateView();
	}

	public void updateView() {
		resourcesViewer.refresh();
	}

	/**
	 * Remove works on any selection and Properties only on exactly one item; Up and Down also
	 * depend on where the selected items sit.
	 */
	private void updateButtons() {
		boolean hasSelection = !resourcesViewer.getSelection().isEmpty();
		boolean multiple = resourcesViewer.getTree().getSelectionCount() > 1;

		removeBtn.setEnabled(hasSelection);
		propertiesBtn.setEnabled(hasSelection && !multiple);
		updateUpButtonState();
		updateDownButtonState();
	}

	/**
	 * Paint events can arrive while widgets are being disposed, so a missing or disposed label is
	 * skipped.
	 */
	private void updateTotalCount() {
		if (totalCounter == null || totalCounter.isDisposed()) {
			return;
		}
		totalCounter.setText(NLS
				.bind(NLSMessages.ImageDescriptionEditor_Total_Count, Integer.toString(tree.getItemCount())));
	}

	/**
	 * Only a leading "fs:" is stripped, for example "fs:/data/a.txt" becomes "/data/a.txt"; any
	 * other location is shown unchanged.
	 */
	private static String getResourceSourceLabel(ResourceComponent resource) {
		String location = resource.getLocation();
		if (location.startsWith("fs:")) {
			location = location.substring("fs:".length());
		}
		return location;
	}

	/**
	 * An empty target path falls back to the last segment of the location, for example
	 * "fs:/data/conf" shows as "conf".
	 */
	private static String getResourceTargetLabel(ResourceComponent resource) {
		String targetPath = resource.getTargetPath();
		if (targetPath.length() == 0) {
			targetPath = new Path(resource.getLocation()).lastSegment();
		}
		return targetPath;
	}

	/**
	 * Only statuses attached to ResourceComponent elements are collected. The combined status
	 * starts as OK, so a null or empty list keeps it OK and the status line stays hidden. Any
	 * other severity un-excludes the line, and layout(true, true) recomputes sizes so the change
	 * becomes visible. The same combined status also updates the section decoration.
	 */
	public void refreshStatus() {
		com.zalnoren.tools.builder.model.ImageDescriptionModel model2 = model;
		List<ValidationStatus> statuses = model2.getStatus();

		CMultiStatus mStatus = new CMultiStatus("com.zalnoren.tools.builder.ui", IStatus.OK, null);

		if (statuses != null && statuses.size() > 0) {
			for (ValidationStatus status : statuses) {
				if (status.getElement() instanceof ResourceComponent) {
					mStatus.add(new Status(status.getSeverity(), "com.zalnoren.tools.builder.ui", status
							.getMessage()));
				}
			}
		}
		
		if (mStatus.getSeverity() == IStatus.OK) {
			statusLineData.exclude = true;
		}
		else {
			statusLineData.exclude = false;
		}

		statusSectionDecoration.updateStatus(mStatus);
		statusLine.updateStatus(mStatus);
		control.layout(true, true);
	}

	/**
	 * The builder initializes the new resource against the model before it is added. Selecting it
	 * with reveal set to true scrolls the new entry into view, which also fires updateButtons.
	 */
	private void handleAddResource() {
		AddEditFSResourceDialog dialog = new AddEditFSResourceDialog(UIUtils.getActiveWorkbenchShell(),
				model);
		if (dialog.open() == Dialog.OK) {
			final ResourceModel resource = dialog.getResource();
			provider.getBuilder().initializeComponent(resource, model);
			model.addComponent(resource);

			resourcesViewer.setSelection(new StructuredSelection(resource), true);
		}
	}

	/**
	 * Redraw is turned off so the tree does not repaint for each removed item, and the finally
	 * block turns it back on even if a removal throws. The selection is captured before the model
	 * changes, and every selected element is cast to ResourceModel.
	 */
	private void handleRemoveResource() {
		resourcesViewer.getTree().setRedraw(false);
		try {
			IStructuredSelection selection = (IStructuredSelection)resourcesViewer.getSelection();
			model.execute(new ModelProcessor() {

				@Override
				public void process(ImageDescriptionModel model) {
					for (Iterator<?> it = selection.iterator(); it.hasNext();) {
						ResourceModel resource = (ResourceModel)it.next();
						model.removeComponent(resource);
					}
				}
			});
		}
		finally {
			resourcesViewer.getTree().setRedraw(true);
		}
	}

	/**
	 * The selection is walked from last to first, and each item is swapped with the item above it.
	 * Tree indices are read before updateView runs, so they reflect the order before the move.
	 * This relies on no selected item being at index 0, which updateUpButtonState ensures by
	 * disabling the button; otherwise getItem(index - 1) would be asked for -1.
	 */
	private void handleUpResource() {
		Tree tree = resourcesViewer.getTree();
		final TreeItem[] selected = tree.getSelection();
		if (selected != null && selected.length > 0) {
			model.execute(new ModelProcessor() {

				@Override
				public void process(ImageDescriptionModel model) {
					for (int i = selected.length - 1; i >= 0; i--) {
						int index = tree.indexOf(selected[i]);
						ComponentModel component1 = (ComponentModel)tree.getItem(index - 1).getData();
						ComponentModel component2 = (ComponentModel)selected[i].getData();

						model.swapComponents(component1, component2);
					}
					updateView();
				}
			});
		}
		// showSelection scrolls the moved items into view, and the button states are recomputed
		// for their new positions.
		tree.showSelection();
		updateUpButtonState();
		updateDownButtonState();
	}

	/**
	 * This mirrors handleUpResource but walks the selection forward and swaps each item with the
	 * one below it. It relies on the last item not being selected, which updateDownButtonState
	 * ensures; otherwise getItem(elementIndex + 1) would go past the end.
	 */
	private void handleDownResource() {
		Tree tree = resourcesViewer.getTree();
		final TreeItem[] selected = tree.getSelection();
		if (selected != null && selected.length > 0) {
			model.execute(new ModelProcessor() {

				@Override
				public void process(ImageDescriptionModel model) {
					for (TreeItem element : selected) {
						ComponentModel component1 = (ComponentModel)element.getData();
						int elementIndex = tree.indexOf(element);
						TreeItem tableItem = tree.getItem(elementIndex + 1);
						ComponentModel component2 = (ComponentModel)tableItem.getData();

						model.swapComponents(component1, component2);
					}
					updateView();
				}
			});
		}
		tree.showSelection();
		updateUpButtonState();
		updateDownButtonState();
	}

	/**
	 * Only the first selected element is edited. The dialog is opened inside model.execute, so any
	 * edits it makes to the resource happen within that processor run. An empty selection does
	 * nothing.
	 */
	private void handleResourceProperties() {
		IStructuredSelection selection = (IStructuredSelection)resourcesViewer.getSelection();
		final ResourceModel resource = (ResourceModel)selection.getFirstElement();
		if (resource != null) {
			model.execute(new ModelProcessor() {

				@Override
				public void process(ImageDescriptionModel model) {
					AddEditFSResourceDialog dialog = new AddEditFSResourceDialog(FileFoldersSection.this
							.getControl().getShell(), model, resource);
					dialog.open();
				}
			});
		}
	}

	/**
	 * Up is disabled when nothing is selected or when any selected item is already at index 0,
	 * because a multi-item move shifts every item together.
	 */
	private void updateUpButtonState() {
		Tree tree = resourcesViewer.getTree();
		TreeItem[] selected = tree.getSelection();
		boolean enabled = true;
		if (selected == null || selected.length == 0) {
			enabled = false;
		}
		else {
			for (TreeItem element : selected) {
				if (tree.indexOf(element) == 0) {
					enabled = false;
					break;
				}
			}
		}
		upBtn.setEnabled(enabled);
	}

	/**
	 * Down is disabled when nothing is selected or when any selected item is at the last index,
	 * getItemCount() - 1. With three items, selecting the one at index 2 disables Down.
	 */
	private void updateDownButtonState() {
		Tree tree = resourcesViewer.getTree();
		TreeItem[] selected = tree.getSelection();
		boolean enabled = true;
		int last = tree.getItemCount() - 1;
		if (selected == null || selected.length == 0) {
			enabled = false;
		}
		else {
			for (TreeItem element : selected) {
				if (tree.indexOf(element) == last) {
					enabled = false;
					break;
				}
			}
		}
		downBtn.setEnabled(enabled);
	}

	/**
	 * Only column 0 gets an image. A location that resolves to a workspace project shows the
	 * project icon; otherwise the file system decides between the file icon and the folder icon. A
	 * path that cannot be resolved, or that does not exist on disk, shows no image.
	 */
	private Image getColumnImage(Object element, int columnIndex) {
		if (element instanceof ResourceComponent) {
			switch (columnIndex) {
				case 0:
					IPath filesysLocation = getFilesystemLocation((ResourceComponent)element);
					if (filesysLocation == null) {
						return null;
					}
					IContainer workspaceContainer = ResourcesPlugin.getWorkspace().getRoot()
							.getContainerForLocation(filesysLocation);
					if (workspaceContainer != null &&
							workspaceContainer.getType() == IResource.PROJECT) {
						return PlatformUI.getWorkbench().getSharedImages()
								.getImage(IDE.SharedImages.IMG_OBJ_PROJECT);
					}
					else {
						File file = new File(filesysLocation.toString());
						if (file.isFile()) {
							return PlatformUI.getWorkbench().getSharedImages()
									.getImage(ISharedImages.IMG_OBJ_FILE);
						}
						else if (file.isDirectory()) {
							return PlatformUI.getWorkbench().getSharedImages()
									.getImage(ISharedImages.IMG_OBJ_FOLDER);
						}
						else {
							return null;
						}
					}
			}
		}
		return null;
	}

	/**
	 * Only "fs:" locations are resolved; any other scheme returns null. A relative path is
	 * appended to the folder of the model's "file:" location, after uptoSegment drops the file
	 * name. For example, model "file:/work/img/desc.xml" with "fs:data/x" gives
	 * "/work/img/data/x". A relative path with no "file:" model location returns null.
	 */
	private IPath getFilesystemLocation(ResourceComponent resource) {
		String location = resource.getLocation();

		if (location != null && location.startsWith("fs:")) {
			String newLocation = prepareLocation(location.substring("fs:".length()));
			IPath path = new Path(newLocation);
			if (path.isAbsolute()) {
				return path;
			}
			else {
				// relative locations are resolved against the folder of the image description file
				String baseLocation = model.getLocation();
				if (baseLocation != null && baseLocation.startsWith("file:")) {
					IPath basePath = new Path(baseLocation.substring("file:".length()));
					return basePath.uptoSegment(basePath.segmentCount() - 1).append(
							path);
				}
			}
		}
		return null;
	}

	/**
	 * The location is first parsed as a URI and its decoded path is used when present, for example
	 * "/data/a%20b" becomes "/data/a b". A string that fails to parse is returned as given. A URI
	 * without a path falls through to stripping "fs:" and normalizing with
	 * ModelHelper.getCorrectLocation.
	 */
	private static String prepareLocation(String resourceLocation) {
		try {
			URI newUri = new URI(resourceLocation);
			String uriPath = newUri.getPath();
			if (uriPath != null) {
				return uriPath;
			}
		}
		catch (URISyntaxException e) {
			return resourceLocation;
		}

		String newLocation = resourceLocation;
		if (resourceLocation.startsWith("fs:")) {
			newLocation = resourceLocation.substring("fs:".length());
		}
		return ModelHelper.getCorrectLocation(newLocation, true);
	}

	/**
	 * Any column other than 0 or 1, or any element that is not a ResourceComponent, gives null,
	 * and that null ends the filter's match loop.
	 */
	private static String getColumnText(Object element, int columnIndex) {
		if (element instanceof ResourceComponent) {
			ResourceComponent resource = (ResourceComponent)element;
			switch (columnIndex) {
				case 0:
					return getResourceTargetLabel(resource);
				case 1:
					return getResourceSourceLabel(resource);
			}
		}
		return null;
	}

	/**
	 * As a plain ILabelProvider this always describes column 0, and its update leaves the cell
	 * untouched.
	 */
	private class ToolTipLabelProvider extends CellLabelProvider implements ILabelProvider {

		@Override
		public Image getImage(Object element) {
			return getColumnImage(element, 0);
		}

		@Override
		public String getText(Object element) {
			return getColumnText(element, 0);
		}

		@Override
		public void update(ViewerCell cell) {
		}
	}

	/**
	 * Renders each cell through update, so the tree shows per-column text and images.
	 */
	private class LabelProviderTree extends ToolTipLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return FileFoldersSection.this.getColumnImage(element, columnIndex);
		}

		public String getColumnText(Object element, int columnIndex) {
			return FileFoldersSection.getColumnText(element, columnIndex);
		}

		@Override
		public void update(ViewerCell cell) {
			Object element = cell.getElement();
			int columnIndex = cell.getColumnIndex();
			String text = getColumnText(element, columnIndex);

			// Column 0 text is split at its first space: the part before it keeps the default
			// colors and the rest is drawn dark gray. For "lib extra" the ranges are 0..3 and
			// 4..9, that is name.length() + 1 = 4 with length 9 - 3 - 1 = 5. A leading space,
			// where pos is 0, or no space at all adds no styles.
			if (columnIndex == 0) {
				// text after the first space is rendered in dark gray
				int pos = text.indexOf(' ');
				if (pos > 0) {
					String name = text.substring(0, pos);
					List<StyleRange> styles = new ArrayList<StyleRange>();
					TextStyle style = new TextStyle();
					styles.add(new StyleRange(0, name.length(), style.foreground, style.background));
					styles.add(new StyleRange(name.length() + 1, text.length() - name.length() - 1, Display.getCurrent()
							.getSystemColor(SWT.COLOR_DARK_GRAY), style.background));
					cell.setStyleRanges(styles.toArray(new StyleRange[styles.size()]));
				}
			}
			cell.setText(text);
			cell.setImage(getColumnImage(element, columnIndex));
		}
	}
}
