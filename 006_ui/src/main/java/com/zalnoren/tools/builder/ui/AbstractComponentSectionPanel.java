package com.zalnoren.tools.builder.ui;

import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.ui.spi.ComponentSelectionPanel;
import com.zalnoren.tools.common.ui.SelectionPanel;

import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Common implementation for {@link ComponentSelectionPanel}s which support
 * multiple selection as well as single selection of {@link ComponentModel}s.
 */
public abstract class AbstractComponentSectionPanel implements ComponentSelectionPanel {
    /**
     * Panel for selection of components.
     */
    protected SelectionPanel panel;
    /**
     * Context for running long-running operations.
     */
    protected IRunnableContext context;
    /**
     * Currently edited image description.
     */
    protected ImageDescriptionModel model;
    /**
     * Returned when empty array of component models has to be returned.
     */
    protected static final ComponentModel[] EMPTY_ARRAY = new ComponentModel[0];

    /**
     * Stores passed parameters into corresponding fields.
     * 
     * @param model the current image description
     * @param context context for running long-running operations
     * @param handler status handler; not used by this implementation
     */
    public void initialize(ImageDescriptionModel model, IRunnableContext context, IStatusHandler handler) {
        this.model = model;
        this.context = context;
    }

    /**
     * This implementation returns empty array if selection is empty.
     */
    public ComponentModel[] getSelected() {
        // The panel is null until createContents has run, so calling this earlier fails with a
        // NullPointerException.
        Object[] selected = panel.getSelected();
        if ((selected == null) || (selected.length == 0)) {
            // The shared zero-length array is returned for both a null and an empty selection, so
            // callers never get null.
            return EMPTY_ARRAY;
        } else {
            ComponentModel[] result = new ComponentModel[selected.length];
            // A new array is filled on every call, so callers may change it freely. The copy
            // throws ArrayStoreException if the panel holds any element that is not a
            // ComponentModel.
            System.arraycopy(selected, 0, result, 0, selected.length);
            return result;
        }
    }

    /**
     * Creates the selection panel.
     */
    public Control createContents(Composite parent, boolean isMultiSelection) {
        // Multi-selection maps to SWT.NONE and single selection to SWT.SINGLE.
        panel = new SelectionPanel(parent, isMultiSelection ? SWT.NONE : SWT.SINGLE);
        panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return panel;
    }
}
