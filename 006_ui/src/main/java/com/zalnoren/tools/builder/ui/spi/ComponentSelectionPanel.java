package com.zalnoren.tools.builder.ui.spi;

import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Component selection panel. This component selection panel allows the user to select components (such as bundles, files) when
 * building a component. Component selection is organized in a list of panels. Each panel displays components which belong to a single
 * component type.
 */
public interface ComponentSelectionPanel {
	/**
	 * Initializes component panel before creating the control with the model used by the image builder, the runnable context and the
	 * status handler for this component panel.
	 * 
	 * @param model
	 *            {@code ImageDescriptionModel}
	 * @param runnableContext
	 *            {@code IRunnableContext}
	 * @param statusHandler
	 *            {@code IStatusHandler}
	 */
	void initialize(ImageDescriptionModel model, IRunnableContext runnableContext, IStatusHandler statusHandler);

	/**
	 * Creates the controls of this component panel.
	 * 
	 * @param parent
	 *            {@code Composite}
	 * @return {@code Control}
	 */
	Control createContents(Composite parent, boolean showComponentSections);

	/**
	 * Returns the selected components of this component selection panel.
	 * 
	 * @return {@code ComponentModel[]}
	 */
	ComponentModel[] getSelected();

	/**
	 * Returns the component type for which this panel selects components.
	 * 
	 * @return String
	 */
	String getComponentType();

	/**
	 * Returns current status of this component panel.
	 * 
	 * @return {@code IStatus}
	 */
	IStatus getStatus();
}
