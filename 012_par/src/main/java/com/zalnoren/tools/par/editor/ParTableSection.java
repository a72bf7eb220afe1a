/*
 * Serves as the common base for this editor's tree-backed list sections on top of TableSection. A
 * boolean array chooses which buttons are built: add, edit, remove, up and down, in that order.
 * Selection changes and button presses pass through widgetSelected, which calls the subclass's
 * handler and then refreshes the count label and the button states. The tree's content-provider
 * methods turn an IParModel input into rows through the abstract getElements, and initialize sets
 * the ParEditor's model as that input.
 */
package com.zalnoren.tools.par.editor;

import com.zalnoren.tools.builder.ui.TableSection;
import com.zalnoren.tools.par.NLSMessages;
import com.zalnoren.tools.par.model.IParModel;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

abstract class ParTableSection extends TableSection {
	/**
	 * Button positions in the flags array. Add, edit and remove use the literal positions 0, 1 and
	 * 2.
	 */
	static final int BTN_UP = 3;
	static final int BTN_DOWN = 4;
	
	private Button btnUp;
	private Button btnDown;

	ParTableSection(FormPage aPage, Composite aParent, String aTitle, String aDescription, boolean[] aButtons) {
		this(aPage, aParent, aTitle, aDescription, aButtons, Section.TITLE_BAR | Section.DESCRIPTION);
	}

	ParTableSection(FormPage aPage, Composite aParent, String aTitle, String aDescription, boolean[] aButtons, int aStyle) {
		super(aPage, aParent, aTitle, aDescription, aButtons, aStyle);
	}

	/**
	 * A single column is 300 wide with no header. Two or more columns are 200 wide each and show a
	 * header row.
	 */
	protected void initColumns(String[] aNames) {
		int colWidth = aNames.length == 1
			? 300
			: 200;

		for (String colName : aNames) {
			TreeColumn col = new TreeColumn(this.tree, SWT.NONE);
			col.setText(colName);
			col.setWidth(colWidth);
		}

		if (aNames.length != 1) {
			this.tree.setHeaderVisible(true);
		}
	}

	/**
	 * The flags array must hold at least five entries, since index 4 is always read. Buttons whose
	 * flag is false stay null, and every later check tests for that.
	 */
	protected void createButtons(Composite aParent, FormToolkit aToolkit, boolean[] aButtons) {
		Composite buttonContainer = aToolkit.createComposite(aParent);
		buttonContainer.setLayout(createButtonsLayout());
		buttonContainer.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		if (aButtons[0]) {
			this.btnAdd = this.createButton(buttonContainer, aToolkit, NLSMessages.ParEditor_SectionGeneral_Add);
		}

		if (aButtons[1]) {
			this.btnEdit = this.createButton(buttonContainer, aToolkit, NLSMessages.ParEditor_SectionGeneral_Edit);
		}

		if (aButtons[2]) {
			this.btnRemove = this.createButton(buttonContainer, aToolkit, NLSMessages.ParEditor_SectionGeneral_Remove);
		}

		if (aButtons[BTN_UP]) {
			this.btnUp = this.createButton(buttonContainer, aToolkit, NLSMessages.ParEditor_SectionGeneral_Up);
		}

		if (aButtons[BTN_DOWN]) {
			this.btnDown = this.createButton(buttonContainer, aToolkit, NLSMessages.ParEditor_SectionGeneral_Down);
		}

		// A nested composite aligned to the bottom holds the count label below the buttons.
		// Because the label is refreshed on every tree paint, it stays current whatever changed
		// the rows.
		Composite comp = aToolkit.createComposite(buttonContainer);
		comp.setLayout(createButtonsLayout());
		comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_END));

		this.lblCount = aToolkit.createLabel(comp, "");
		this.lblCount.setForeground(aToolkit.getColors().getColor(IFormColors.TITLE));
		this.lblCount.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		this.tree.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent aEvent) {
				ParTableSection.this.updateLabel();
			}
		});
	}

	protected void initialize() {
		this.treeViewer.setInput(this.getParModel());
		this.updateButtons();
	}

	/**
	 * With nothing selected, both "first" and "last" start true, so up and down are disabled. Edit
	 * needs exactly one row, remove needs at least one, and add is always enabled. For example,
	 * with 3 rows and only index 2 selected, up is enabled and down is disabled. The index scan
	 * runs only when an up or down button exists.
	 */
	protected void updateButtons() {
		int[] selected = this.getSelectionIndices();

		boolean isFirstSelected = selected.length == 0;
		boolean isLastSelected = selected.length == 0;

		if (this.btnUp != null
				|| this.btnDown != null) {
			for (int i = 0; i < selected.length; i++) {
				int index = selected[i];
				if (index == 0) {
					isFirstSelected = true;
				}

				if (index == this.tree.getItemCount() - 1) {
					isLastSelected = true;
				}
			}
		}
		
		if (this.btnAdd != null) {
			this.btnAdd.setEnabled(true);
		}
		
		if (this.btnEdit != null) {
			this.btnEdit.setEnabled(selected.length == 1);
		}
		
		if (this.btnRemove != null) {
			this.btnRemove.setEnabled(selected.length != 0);
		}
		
		if (this.btnUp != null) {
			this.btnUp.setEnabled(!isFirstSelected);
		}
		
		if (this.btnDown != null) {
			this.btnDown.setEnabled(!isLastSelected);
		}
	}

	protected void handleUp() {
		// Ignore
	}

	protected void handleDown() {
		// Ignore
	}
	
	/**
	 * Add refreshes only the label, since the subclass handler updates buttons itself. Edit
	 * triggers no refresh here. Remove refreshes both the label and the buttons, up and down
	 * refresh the buttons, and a selection on the tree itself refreshes the buttons.
	 */
	public void widgetSelected(SelectionEvent aEvent) {
		Object source = aEvent.getSource();

		if (source == this.btnAdd) {
			this.handleAdd();
			this.updateLabel();
		} else if (source == this.btnEdit) {
			this.handleEdit();
		} else if (source == this.btnRemove) {
			this.handleRemove();
			this.updateLabel();
			this.updateButtons();
		} else if (source == this.btnUp) {
			this.handleUp();
			this.updateButtons();
		} else if (source == this.btnDown) {
			this.handleDown();
			this.updateButtons();
		} else if (source == this.tree) {
			this.updateButtons();
		}
	}

	/**
	 * Any input other than an IParModel yields EMPTY_TABLE, so rows appear only once initialize
	 * has set the model as input.
	 */
	public Object[] getElements(Object aParent) {
		if (aParent instanceof IParModel) {
			IParModel parModel = (IParModel) aParent;

			return this.getElements(parModel);
		}

		return EMPTY_TABLE;
	}

	public Object[] getChildren(Object aParentElement) {
		if (aParentElement instanceof IParModel) {
			IParModel parModel = (IParModel) aParentElement;

			return this.getElements(parModel);
		}

		return EMPTY_TABLE;
	}

	public Object getParent(Object aElement) {
		if (aElement instanceof IParModel) {
			IParModel parModel = (IParModel) aElement;

			return this.getElements(parModel);
		}

		return null;
	}

	abstract Object[] getElements(IParModel aParModel);

	/**
	 * Both helpers assume the page's editor is a ParEditor; any other editor type fails the cast.
	 */
	final IParModel getParModel() {
		ParEditor parEditor = (ParEditor) this.page.getEditor();
		return parEditor.getModel();
	}

	final IProject getProject() {
		ParEditor parEditor = (ParEditor) this.page.getEditor();
		return parEditor.getProject();
	}

}
