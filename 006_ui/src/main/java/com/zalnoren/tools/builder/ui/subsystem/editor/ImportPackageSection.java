/*
 * The editor section for the Import-Package header, listing packages in a two-column tree of name
 * and resolution. Candidate packages come from the inherited getPossibleValues, and createPackage
 * turns each exported package into an ImportPackageElement with its name and formatted version.
 * Double-clicking a Resolution cell opens an inline editor through the inherited
 * createResolutionEditor, and the section listens to the model for changes.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.ImportPackageElement;
import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemUtil;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.osgi.service.resolver.ExportPackageDescription;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;

/**
 * This section displays the imported packages. 
 */
final class ImportPackageSection extends JavaPackageSection {

	/**
	 * @param page
	 * @param parent
	 */
	public ImportPackageSection(AbstractSubsystemEditorPage page, Composite parent) {
		super("Import-Package", page, parent, NLSMessages.SubsystemRequirementsPage_ImportedPackages,
				NLSMessages.SubsystemRequirementsPage_ImportedPackagesDesc);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void initTable() {
		treeViewer.setLabelProvider(new ImportPackageTableLabelProvider());
		getModel().addModelListener(this);

		initColumns(new String[] {"Name","Resolution"});

		// One TreeEditor is shared by all rows, so at most one inline editor exists at a time.
		final TreeEditor editor = new TreeEditor(tree);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;

		tree.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent event) {
				Point pt = new Point(event.x, event.y);
				// Only double-clicks open an editor; single clicks are ignored.
				if (event.count != 2) {
					return;
				}

				// Any previous editor control is disposed before a new one is considered, even if
				// the click then hits no editable cell.
				Control old = editor.getEditor();
				if (old != null) {
					old.dispose();
				}

				// Identify the selected row
				TreeItem tItem = tree.getItem(pt);
				if (tItem == null) {
					return;
				}

				ViewerCell cell = treeViewer.getCell(pt);
				if (cell == null) {
					return;
				}

				int colIndex = cell.getColumnIndex();
				// Only the Resolution column, index 1, is editable inline.
				if (colIndex == 1) {
					createResolutionEditor(tItem, editor, 1	);
				}
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	protected String getAddDialogMessage() {
		return NLSMessages.JavaPackageSection_AddDialogImportMessage;
	}

	/**
	 * {@inheritDoc}
	 */
	protected SimpleManifestHeader createPackage(ExportPackageDescription desc) {
		// The OSGi version is converted into a string by SubsystemUtil before building the import
		// element.
		String version = SubsystemUtil.getVersion(desc.getVersion());
		return new ImportPackageElement(desc.getName(), version);
	}

	private static class ImportPackageTableLabelProvider extends TableLabelProvider {
		public String getColumnText(Object obj, int columnIndex) {
			if (!(obj instanceof SimpleManifestHeader)) {
				return super.getColumnText(obj, columnIndex);
			}

			SimpleManifestHeader element = (SimpleManifestHeader) obj;
			// The Resolution column shows "optional" only when the directive is exactly
			// "optional"; a missing or any other value shows as "mandatory". Other columns and
			// non-header objects use the base label provider.
			if (columnIndex == 1) {
				String resolution = element.getDirective("resolution");
				if ("optional".equals(resolution)) {
					return "optional";
				}
				else {
					return "mandatory";
				}
			}

			return super.getColumnText(element, columnIndex);
		}
	}
}
