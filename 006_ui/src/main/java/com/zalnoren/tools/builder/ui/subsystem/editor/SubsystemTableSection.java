/*
 * Feeds a subsystem editor table with rows taken from the editor's subsystem model. initialize
 * sets that model as the viewer input, and both element and child requests from the viewer are
 * routed to the abstract getElements(ISubsystemModel) that each subclass implements. Any input
 * that is not a subsystem model yields EMPTY_TABLE instead.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemModel;
import com.zalnoren.tools.builder.ui.TableSection;

import org.eclipse.swt.widgets.Composite;

/**
 * Base table section for the subsystem editor pages. Its input is the
 * subsystem model of the editor.
 */
abstract class SubsystemTableSection extends TableSection {

	public SubsystemTableSection(AbstractSubsystemEditorPage page,
			Composite composite, String title, String description,
			boolean[] btns, int style) {
		super(page, composite, title, description, btns, style);
	}
	
    /**
     * Receives the viewer input set in initialize, which is the editor's model, and delegates to
     * the subclass overload.
     */
    public Object[] getElements(Object parent) {
        if (parent instanceof ISubsystemModel) {
            ISubsystemModel parModel = (ISubsystemModel) parent;
            return getElements(parModel);
        } else {
            return EMPTY_TABLE;
        }
    }
    
    public Object[] getChildren(Object parent) {
        if (parent instanceof ISubsystemModel) {
            ISubsystemModel parModel = (ISubsystemModel) parent;
            return getElements(parModel);
        } else {
            return EMPTY_TABLE;
        }
    }
    
    /**
     * Returns null for every element, whether or not it is a subsystem model.
     */
    @Override
    public Object getParent(Object element) {
        if (element instanceof ISubsystemModel) {
            ISubsystemModel parModel = (ISubsystemModel) element;
            return null;
        } else {
            return null;
        }
    }    
    
    /**
     * Requires the page's editor to be a SubsystemEditor; any other editor makes this cast throw
     * ClassCastException.
     */
    protected final ISubsystemModel getModel() {
    	SubsystemEditor editor = (SubsystemEditor) page.getEditor();
    	return editor.getModel();
    }
    
    /**
     * Subclasses return the rows to show for the given model.
     */
    protected abstract Object[] getElements(ISubsystemModel model);

    @Override
    protected void initialize() {
        treeViewer.setInput(getModel());
        updateButtons();
    }
    
    /**
     * Relies on page being the AbstractSubsystemEditorPage that the constructor requires.
     */
    protected final String getLineSeparator() {
    	return ((AbstractSubsystemEditorPage) page).getLineSeparator();
    }
 
}
