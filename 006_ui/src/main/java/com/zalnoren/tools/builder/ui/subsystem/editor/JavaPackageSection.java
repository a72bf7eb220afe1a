/*
 * Base class for manifest sections listing Java packages; it offers as candidates every package
 * exported by the active target platform bundles and lets subclasses build the header element
 * through createPackage.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.common.PDEUtils;
import com.zalnoren.tools.common.TargetPlatformFilterManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.ExportPackageDescription;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.swt.widgets.Composite;

abstract class JavaPackageSection extends CompositeManifestHeaderSection {

	/**
	 * @param headerName
	 * @param page
	 * @param parent
	 * @param title
	 * @param description
	 */
	public JavaPackageSection(String headerName, AbstractSubsystemEditorPage page, Composite parent, String title, String description) {
		super(headerName, page, parent, title, description);
	}

	/**
	 * {@inheritDoc}
	 */
	protected List<SimpleManifestHeader> getPossibleValues() {
		// Starts from PDE's active bundles and narrows them with the target platform filter when
		// one is available.
		IPluginModelBase[] models = PDEUtils.getActiveBundles();
		TargetPlatformFilterManager filterManager = TargetPlatformFilterManager.getInstance();
		if (filterManager != null) {
			models = filterManager.filter(models);
		}

		// The bundle count is only an initial capacity; the list may end up larger or smaller.
		List<SimpleManifestHeader> packages = new ArrayList<SimpleManifestHeader>(models.length);

		for (IPluginModelBase plugin : models) {
			// Fragments and bundles without a symbolic name contribute no packages.
			if (plugin.isFragmentModel()) {
				continue;
			}

			BundleDescription description = plugin.getBundleDescription();
			String symbolicName = description.getSymbolicName();
			if (symbolicName == null) {
				continue;
			}

			ExportPackageDescription[] exported = description.getExportPackages();

			for (int j = 0; j < exported.length; j++) {
				String name = exported[j].getName();
				// Core Java packages are excluded: "java.util" is skipped but "javax.swing" is
				// kept.
				if ("java".equals(name) || name.startsWith("java.")) {
					continue;
				}

				SimpleManifestHeader pack = createPackage(exported[j]);
				// Duplicates are dropped by element equality, keeping the first occurrence and the
				// bundle order.
				if (!packages.contains(pack)) {
					packages.add(pack);
				}
			}
		}

		return packages;
	}

	/**
	 * {@inheritDoc}
	 */
	protected String getAddDialogTitle() {
		return NLSMessages.JavaPackageSection_AddDialogTitle;
	}

	/**
	 * @param desc description model used to create the package element
	 * @return the package element
	 */
	protected abstract SimpleManifestHeader createPackage(ExportPackageDescription desc);
}
