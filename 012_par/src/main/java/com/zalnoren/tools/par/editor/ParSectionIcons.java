/*
 * Shows the model's icons as a two-column tree with columns for location and MIME type, and offers
 * add, edit and remove. Add and edit both go through one dialog method, where an index of -1 means
 * a new icon. After a confirmed dialog, the model is changed first, then the view is refreshed,
 * marked dirty, re-selected and its buttons updated. Removal deletes the selected rows from the
 * highest index down.
 */
package com.zalnoren.tools.par.editor;

import com.zalnoren.tools.par.NLSMessages;
import com.zalnoren.tools.par.dialog.IconDialog;
import com.zalnoren.tools.par.model.IParModel;
import com.zalnoren.tools.par.model.ParIcon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Section;

final class ParSectionIcons extends ParTableSection {
	/**
	 * Flags by button position, read by ParTableSection.createButtons as add, edit, remove, up,
	 * down. With up and down false, those buttons are never created.
	 */
	private static final boolean BUTTONS[] = {
			true, // ADD
			true, // EDIT
			true, // REMOVE
			false, // UP
			false, // DOWN
	};

	ParSectionIcons(FormPage aPage, Composite aParent) {
		super(aPage, aParent, NLSMessages.ParEditor_SectionIcons_Text, NLSMessages.ParEditor_SectionIcons_Descr, BUTTONS, ExpandableComposite.TWISTIE | ExpandableComposite.TITLE_BAR | Section.DESCRIPTION);
	}

	/**
	 * Supplies cell and filter text: column 0 is the icon URL, column 1 its MIME type, and any
	 * other column or any element that is not a ParIcon gives an empty string.
	 */
	protected String getTextToFilter(Object aElement, int aIndex) {
		if (aElement instanceof ParIcon == false) {
			return "";
		}

		ParIcon icon = (ParIcon) aElement;

		switch (aIndex) {
			case 0 :
				return icon.getUrl();
			case 1 :
				return icon.getMimeType();
			default :
				return "";
		}
	}

	protected void initTable() {
		this.treeViewer.setLabelProvider(new ParTreeLabelProvider());

		this.initColumns(new String[] { NLSMessages.ParEditor_SectionIcons_Col0, NLSMessages.ParEditor_SectionIcons_Col1 });
	}

	protected void handleAdd() {
		this.openDialog(-1);
	}

	/**
	 * Uses only the first selected row, which relies on the edit button being enabled only when
	 * exactly one row is selected.
	 */
	protected void handleEdit() {
		TreeItem[] selection = this.tree.getSelection();
		int index = this.tree.indexOf(selection[0]);
		this.openDialog(index);
	}

	/**
	 * For an edit, the dialog is seeded with the chosen icon's URL and MIME type. For an add, both
	 * stay null. The dialog also receives the full icon array and the project. A cancelled dialog
	 * leaves the model and view untouched.
	 */
	private void openDialog(int aIndex) {
		IParModel parModel = this.getParModel();
		ParIcon[] icons = parModel.getIcons();

		String url = null;
		String mimeType = null;

		ParIcon oldIcon = null;

		if (aIndex != -1) { // Edit
			oldIcon = icons[aIndex];
			url = oldIcon.getUrl();
			mimeType = oldIcon.getMimeType();
		}

		IconDialog dlg = new IconDialog(this.tree.getShell(), icons, this.getProject(), url, mimeType);

		int res = dlg.open();
		if (res == Dialog.OK) {
			url = dlg.getLocation();
			mimeType = dlg.getMimeType();

			// A new ParIcon is always built from the dialog values, so an edit replaces the
			// element at that index instead of changing the old one.
			ParIcon icon = new ParIcon(url, mimeType);

			if (aIndex == -1) {
				parModel.addIcon(icon, -1);
			} else {
				parModel.editIcon(icon, aIndex);
			}

			this.refresh();
			this.markDirty();
			this.treeViewer.setSelection(new StructuredSelection(icon), true);
			this.updateButtons();
		}
	}

	protected void handleRemove() {
		IParModel parModel = this.getParModel();

		TreeItem[] selection = this.tree.getSelection();
		int[] selected = new int[selection.length];

		for (int i = 0; i < selection.length; i++) {
			selected[i] = this.tree.indexOf(selection[i]);
		}

		// Removing in descending index order keeps the remaining indices valid. For example, with
		// rows 1 and 3 selected, row 3 is removed first; removing row 1 first would shift the old
		// row 3 down to index 2.
		Arrays.sort(selected);

		for (int i = selected.length - 1; i >= 0; i--) {
			parModel.removeIcon(selected[i]);
		}

		this.refresh();
		this.markDirty();
	}

	Object[] getElements(IParModel aParModel) {
		return aParModel.getIcons();
	}

	/**
	 * Gives a whole-row text equal to the column 0 text, which is the URL.
	 */
	private class ToolTipLabelProvider extends CellLabelProvider implements ILabelProvider {
		public Image getImage(Object element) {
			return null;
		}

		public String getText(Object aElement) {
			return ParSectionIcons.this.getTextToFilter(aElement, 0);
		}

		public void update(ViewerCell cell) {

		}
	}

	private class ParTreeLabelProvider extends ToolTipLabelProvider {
		public Image getColumnImage(Object aElement, int aColumnIndex) {
			return null;
		}

		public String getColumnText(Object aElement, int aColumnIndex) {
			return ParSectionIcons.this.getTextToFilter(aElement, aColumnIndex);
		}

		/**
		 * In column 0, text that has a space after its first character is split into two styled
		 * ranges: the first word in the default colors, and the rest in dark gray. For example, "a
		 * b" gives the range (0,1) plain and (2,1) gray. Text with no space, or one that starts
		 * with a space, gets no style ranges.
		 */
		public void update(ViewerCell aCell) {
			Object element = aCell.getElement();

			int columnIndex = aCell.getColumnIndex();
			String text = this.getColumnText(element, columnIndex);

			if (columnIndex == 0) {
				int pos = text.indexOf(' ');
				if (pos > 0) {
					String name = text.substring(0, pos);

					List styles = new ArrayList();
					TextStyle style = new TextStyle();
					styles.add(new StyleRange(0, name.length(), style.foreground, style.background));

					styles.add(new StyleRange(name.length() + 1, text.length() - (name.length() + 1), Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY), style.background));

					aCell.setStyleRanges((StyleRange[]) styles.toArray(new StyleRange[styles.size()]));
				}
			}
			aCell.setText(text);
			aCell.setImage(this.getColumnImage(element, columnIndex));
		}

	}
}
