/*
 * Hyperlink on a manifest header that, when followed, opens the content element editor for that
 * header through Utility, always with the same fixed composite path.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;
import com.zalnoren.tools.builder.ui.subsystem.wizards.Utility;

import org.eclipse.jface.text.IRegion;

class PreferredProviderHyperlink extends AbstractHyperlink {
	public PreferredProviderHyperlink(final IRegion region, final SimpleManifestHeader element) {
		super(region, element);
	}

	public void open() {
		String path = "osgi.subsystem.composite";

		Utility.openContentElementEditor(element, path);
	}
}
