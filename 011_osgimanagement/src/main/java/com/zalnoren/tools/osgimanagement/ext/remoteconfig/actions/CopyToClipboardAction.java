/*
 * Copies the first selected device node's name, with surrounding whitespace trimmed, to the system
 * clipboard as plain text.
 */
package com.zalnoren.tools.osgimanagement.ext.remoteconfig.actions;

import com.zalnoren.tools.osgimanagement.ext.remoteconfig.model.DeviceNode;
import com.zalnoren.tools.osgimanagement.model.AbstractFrameworkTreeAction;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.PlatformUI;

/**
 * An action to copy the device name to clipboard.
 */
public final class CopyToClipboardAction extends
		AbstractFrameworkTreeAction {

	/**
	 * Constructor.
	 * 
	 * @param provider
	 *            the owner selection provider.
	 * @param actionTitle
	 *            the action text.
	 */
	public CopyToClipboardAction(ISelectionProvider provider, String actionTitle) {

		super(provider, actionTitle);
	}

	@Override
	public void run() {

		// The cast assumes that the first selected element is a DeviceNode.
		DeviceNode device = (DeviceNode) getStructuredSelection()
				.getFirstElement();

		Clipboard clipboard = null;

		try {
			clipboard = new Clipboard(PlatformUI.getWorkbench().getDisplay());
			clipboard.setContents(new Object[] { device.getName().trim() },
					new Transfer[] { TextTransfer.getInstance() });
		} finally {
			// The SWT clipboard holds native resources, so it is disposed even when setContents
			// throws.
			if (clipboard != null) {
				clipboard.dispose();
			}
		}

		// Re-applies the action's selection to the provider after copying.
		getSelectionProvider().setSelection(getSelection());

	}
}
