/*
 * Hyperlink on a manifest header that, when followed, opens the deployed element editor for that
 * header through Utility; the region and header are kept by the inherited base.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;
import com.zalnoren.tools.builder.ui.subsystem.wizards.Utility;

import org.eclipse.jface.text.IRegion;

class ProvisionResourceHyperlink extends AbstractHyperlink {
	public ProvisionResourceHyperlink(final IRegion region, final SimpleManifestHeader element) {
		super(region, element);
	}

	public void open() {
		Utility.openDeployedElementEditor(element);
	}
}
