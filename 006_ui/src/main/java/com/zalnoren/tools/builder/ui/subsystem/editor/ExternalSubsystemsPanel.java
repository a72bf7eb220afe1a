/*
 * Shows a list of externally chosen subsystem archive (.esa) files and lets the user add them
 * through a file dialog and remove them with a button or the Delete key. initialize must run
 * before createContents, because it creates the empty bundles list that createContents shows and
 * loads the feature's own SubsystemFileModel components, which browsing then refuses to add again.
 * handleBrowse and handleRemove both change bundles first, then push its whole content into the
 * SelectionPanel and recompute the Remove button state. In single-selection mode a newly browsed
 * file replaces the one existing entry instead of being appended. Row labels come from one of two
 * ToolTipLabelProvider subclasses picked by platform, both delegating names and icons to a
 * SubsystemLabelProvider and showing the file's absolute path as a tooltip.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.SubsystemFileModel;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemUtil;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.builder.ui.spi.ComponentLabelProvider;
import com.zalnoren.tools.common.PlatformUtils;
import com.zalnoren.tools.common.ui.SelectionPanel;
import com.zalnoren.tools.common.ui.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * This panel displays information about the external subsystem dependencies of the feature.
 */
final class ExternalSubsystemsPanel extends AbstractSubsystemPanel {
	/**
	 * True, if the viewer supports multiple selection, false otherwise.
	 */
	private boolean			isMultiSelection;

	/**
	 * The subsystems viewer
	 */
	private TreeViewer		viewer;

	/**
	 * The subsystems table
	 */
	private Tree			subsystemsTable;

	/**
	 * Browse subsystems button
	 */
	private Button			btnBrowse;

	/**
	 * Remove subsystem button
	 */
	private Button			btnRemove;

	/**
	 * The subsystems that are local in this feature
	 */
	private List<SubsystemFileModel>	subsystemFiles;

	/**
	 * {@inheritDoc}
	 */
	public void initialize(ImageDescriptionModel inputModel, IRunnableContext runnableContext,
			IStatusHandler statusHandler) {
		// Base-class setup runs first, before this panel's own lists are built.
		super.initialize(inputModel, runnableContext, statusHandler);

		// set the values
		bundles = new ArrayList<ComponentModel>();

		// These feature-local subsystem files act as an exclusion list in handleBrowse; bundles is
		// reset to empty on every initialize, so earlier external choices are dropped.
		subsystemFiles = inputModel.getComponents(SubsystemFileModel.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getComponentType() {
		return NLSMessages.ExternalSubsystemsPanel_ComponentName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Control createContents(Composite composite, boolean multiSelection) {
		
		// init class fields
		isMultiSelection = multiSelection;
		
		// cretae swt controls
		int selectionStyle = isMultiSelection ? SWT.NONE : SWT.SINGLE;
		Composite parent = new Composite(composite, selectionStyle);
		// Three columns with unequal widths; the panel fills horizontally but does not grab extra
		// vertical space.
		parent.setLayout(new GridLayout(3, false));
		parent.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		Group extBundelsGroup = new Group(parent, SWT.SHADOW_ETCHED_OUT);
		extBundelsGroup.setText(NLSMessages.ExternalSubsystemsPanel_Title);

		// The group spans all three parent columns and is never shorter than 100 pixels.
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.minimumHeight = 100;
		gd.horizontalSpan = 3;

		extBundelsGroup.setLayoutData(gd);

		// create the layout and the bundles table
		GridLayout layout = new GridLayout();
		// Two columns: the selection tree on the left, the button column on the right.
		layout.numColumns = 2;
		extBundelsGroup.setLayout(layout);
			
		panel = new SelectionPanel(extBundelsGroup, isMultiSelection ? SWT.NONE : SWT.SINGLE);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer = panel.getViewer();
		subsystemsTable = viewer.getTree();
		// The Delete key runs the same removal path as the Remove button.
		subsystemsTable.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				super.keyPressed(e);

				switch (e.keyCode) {
				case SWT.DEL:
					handleRemove();
					break;
				}
			}
		});

		// bind labels and icons
		ColumnViewerToolTipSupport.enableFor(viewer);

		// Tooltip support must be enabled on the viewer for getToolTipText and the timing methods
		// to take effect. Windows gets the provider that colours text through StyleRanges in
		// update(ViewerCell); other platforms get the ITableLabelProvider variant.
		if (PlatformUtils.isWindows()) {
			viewer.setLabelProvider(new LabelProviderWin());
		}
		else {
			viewer.setLabelProvider(new LabelProviderLinux());
		}

		// add selection listener to the bundles table
		subsystemsTable.addSelectionListener(new SelectionAdapter() {
			// Remove enablement depends on the selection count, so it is recomputed on each
			// selection change.
			public void widgetSelected(SelectionEvent e) {
				updateButtons();
			}
		});

		// Zero margins and top alignment keep the buttons level with the top of the tree.
		Composite butComp = new Composite(extBundelsGroup, SWT.NONE);
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		butComp.setLayout(layout);

		gd = new GridData();
		gd.verticalAlignment = GridData.BEGINNING;
		butComp.setLayoutData(gd);

		btnBrowse = new Button(butComp, SWT.PUSH);
		btnBrowse.setText(NLSMessages.ExternalSubsystemsPanel_Browse);
		btnBrowse.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleBrowse();
			}
		});

		btnRemove = new Button(butComp, SWT.PUSH);
		btnRemove.setText(NLSMessages.ExternalSubsystemsPanel_Remove);
		btnRemove.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnRemove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleRemove();
			}
		});

		// bundles is still empty right after initialize, so this normally shows an empty list and
		// sets the initial button state.
		panel.setItems(bundles.toArray());
		updateButtons();

		return parent;
	}

	/**
	 * Adds the chosen .esa files to bundles, skipping any file already listed there or present
	 * among the feature's local subsystem files; duplicates are found with contains, so they
	 * depend on SubsystemFileModel equality.
	 */
	private void handleBrowse() {
		// browse for more dependencies using a file dialog
		int dialogStyle = SWT.OPEN | (isMultiSelection ? SWT.MULTI : 0);
		FileDialog fd = new FileDialog(UIUtils.getActiveWorkbenchShell(), dialogStyle);
		fd.setFilterNames(new String[] { NLSMessages.ExternalSubsystemsPanel_SelectSubsystems + "esa" });

		fd.setFilterExtensions(new String[] { "*.esa" });
		fd.setText(NLSMessages.ExternalSubsystemsPanel_Open);

		// open returns null when the dialog is cancelled, and then nothing changes.
		String result = fd.open();
		if (result == null) {
			return;
		}

		// validate the selection
		String[] fileNames = fd.getFileNames();
		if (fileNames.length == 0) {
			return;
		}

		// The currently checked elements are gathered so they can be reapplied together with the
		// new ones after the items are replaced.
		List<Object> checked = new ArrayList<Object>();
		if (viewer instanceof CheckboxTreeViewer) {
			checked.addAll(Arrays.asList(((CheckboxTreeViewer) viewer).getCheckedElements()));
		}

		boolean refresh = false;

		for (String name : fileNames) {
			// add the selected file and refresh the control
			File file = new File(fd.getFilterPath(), name);
			SubsystemFileModel sModel = SubsystemUtil.createSubsystemFileModel(file);
			if (subsystemFiles.contains(sModel) || bundles.contains(sModel)) {
				continue;
			}
			
			if (!isMultiSelection) {
				// With one entry present it is swapped out and the checked list reduced to the new
				// file: list [a.esa] plus chosen b.esa gives [b.esa], with only b.esa checked.
				if (bundles.size() == 1) {
					bundles.set(0, sModel);

					checked.clear();
					checked.add(sModel);

					refresh = true;
				}
				else {
					bundles.add(sModel);
					checked.add(sModel);
					refresh = true;
				}
			}
			else {
				bundles.add(sModel);
				checked.add(sModel);
				refresh = true;
			}
		}

		// If every chosen file was already known, the viewer is left untouched.
		if (!refresh) {
			return;
		}

		panel.setItems(bundles.toArray());
		if (viewer instanceof CheckboxTreeViewer) {
			((CheckboxTreeViewer) viewer).setCheckedElements(checked.toArray());
		}

		updateButtons();
	}

	/**
	 * Removes the model behind each selected tree row from bundles; the viewer is reset only if at
	 * least one removal actually changed the list.
	 */
	private void handleRemove() {
		boolean refresh = false;

		TreeItem[] selection = subsystemsTable.getSelection();
		for (int i = selection.length - 1; i >= 0; i--) {
			// Each tree item's data is expected to be a ComponentModel; another type would raise
			// ClassCastException here.
			ComponentModel comp = (ComponentModel) selection[i].getData();

			refresh |= bundles.remove(comp);
		}

		if (!refresh) {
			return;
		}

		panel.setItems(bundles.toArray());
		updateButtons();
	}

	/**
	 * Remove is enabled only in multi-selection mode and only while at least one row is selected;
	 * Browse is never disabled here.
	 */
	private void updateButtons() {
		if (!isMultiSelection) {
			btnRemove.setEnabled(false);
		}
		else {
			btnRemove.setEnabled(subsystemsTable.getSelectionCount() > 0);
		}
	}

	/**
	 * Shared label logic: column 0 text and icon come from the SubsystemLabelProvider, column 1 is
	 * the file's absolute path, and the tooltip shows that path for SubsystemFileModel rows and
	 * nothing for other elements.
	 */
	private abstract class ToolTipLabelProvider extends CellLabelProvider implements ILabelProvider {
		private final ComponentLabelProvider	labelProvider	= new SubsystemLabelProvider();

		public String getToolTipText(Object element) {
			if (element instanceof SubsystemFileModel) {
				File file = ((SubsystemFileModel) element).getFile();
				return file != null ? file.getAbsolutePath() : null;
			}

			return null;
		}

		/**
		 * The tooltip appears 6 pixels right and 5 down from the cursor, after 200 ms, and stays
		 * for 5000 ms.
		 */
		public Point getToolTipShift(Object object) {
			return new Point(6, 5);
		}

		public int getToolTipDisplayDelayTime(Object object) {
			return 200;
		}

		public int getToolTipTimeDisplayed(Object object) {
			return 5000;
		}

		public Image getImage(Object element) {
			return null;
		}

		public String getText(Object element) {
			return getColumnText(element, 0);
		}

		/**
		 * Intentionally empty here; LabelProviderWin overrides it to fill cells itself.
		 */
		public void update(ViewerCell cell) {
		}

		/**
		 * The delegate label provider is disposed together with this provider.
		 */
		public void dispose() {
			labelProvider.dispose();
			super.dispose();
		}

		/**
		 * The element is cast to SubsystemFileModel unconditionally. Column 0 turns a null name
		 * into "", column 1 returns null when the model has no location or no file, and any other
		 * column yields "".
		 */
		protected String getColumnText(Object element, int columnIndex) {
			SubsystemFileModel model = (SubsystemFileModel) element;
			String result = ""; //$NON-NLS-1$
			switch (columnIndex) {
			case 0:
				result = labelProvider.getText(element);
				break;

			case 1:
				String location = model.getLocation();
				if (location == null) {
					return null;
				}
				File file = model.getFile();

				return file != null ? file.getAbsolutePath() : null;
			}
			return result != null ? result : ""; //$NON-NLS-1$
		}

		protected Image getColumnImage(Object element, int columnIndex) {
			return columnIndex == 0 ? labelProvider.getImage(element) : null;
		}
	}

	/**
	 * Only widens the inherited protected column methods to public so the class satisfies
	 * ITableLabelProvider.
	 */
	private class LabelProviderLinux extends ToolTipLabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return super.getColumnImage(element, columnIndex);
		}

		public String getColumnText(Object element, int columnIndex) {
			return super.getColumnText(element, columnIndex);
		}
	}

	private class LabelProviderWin extends ToolTipLabelProvider {
		/**
		 * Display.getCurrent requires this provider to be built on the UI thread; the colour is a
		 * system colour, which SWT does not allow to be disposed.
		 */
		private final Color	systemColor	= Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);

		public void update(ViewerCell cell) {
			Object element = cell.getElement();
			int columnIndex = cell.getColumnIndex();
			String text = super.getColumnText(element, columnIndex);
			if (columnIndex == 0) {
				// Text before the first space keeps default colours and the rest is drawn dark
				// gray: "foo 1.0.0" gives range 0 to 3 default and range 4 of length 5 gray. Text
				// starting with a space or having none stays unstyled.
				int pos = text.indexOf(' '); //$NON-NLS-1$
				if (pos > 0) {
					String name = text.substring(0, pos);

					List<StyleRange> styles = new ArrayList<StyleRange>();

					// A fresh TextStyle has null foreground and background, meaning the cell's
					// default colours.
					TextStyle style = new TextStyle();

					styles.add(new StyleRange(0, name.length(), style.foreground, style.background));
					styles.add(new StyleRange(name.length() + 1, text.length() - name.length() - 1, systemColor, style.background));

					cell.setStyleRanges(styles.toArray(new StyleRange[styles.size()]));
				}
			}

			cell.setText(text);
			cell.setImage(super.getColumnImage(element, columnIndex));
		}
	}
}
