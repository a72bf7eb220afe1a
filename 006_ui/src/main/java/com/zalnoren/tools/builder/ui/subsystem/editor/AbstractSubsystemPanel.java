/*
 * Base for panels that pick subsystems in a selection dialog; subclasses fill bundles, which are
 * shown with the subsystem label provider.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.ui.AbstractComponentSectionPanel;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.common.ui.SelectionPanel;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Abstract implementation of panel that is used to select subsystems.
 */
abstract class AbstractSubsystemPanel extends AbstractComponentSectionPanel {
	/* Content objects for this panel */
	protected List<ComponentModel> bundles;

	/**
	 * The local panel shadows the inherited field; items go to this.panel only when bundles was
	 * set before the controls are created.
	 */
	public Control createContents(Composite parent, boolean isMultiSelection) {
		SelectionPanel panel = (SelectionPanel) super.createContents(parent, isMultiSelection);
		panel.getViewer().setLabelProvider(new SubsystemLabelProvider());

		if (bundles != null) {
			this.panel.setItems(bundles.toArray());
		}
		return panel;
	}

	@Override
	public IStatus getStatus() {
		return Activator.newStatus(IStatus.OK, NLSMessages.AbstractSubsystemPanel_SelectSubsystems, null);
	}
}
