/*
 * Finds the image's bundles that come from a PDE location and whose workspace plugin model no
 * longer matches their stored symbolic name and version. Unless the synchronize preference is
 * "never", it replaces each one with a fresh BundleModel built from that plugin model. Unless the
 * preference is "always", the user is asked first. Each replacement keeps the old start level,
 * activation policy and list position, and all replacements run inside one ModelProcessor passed
 * to execute.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.model.ModelProcessor;
import com.zalnoren.tools.builder.ui.internal.preferences.ImageBuilderPreferencesPage;
import com.zalnoren.tools.common.PDEUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.swt.widgets.Shell;

/**
 * Provides utility methods for synchronizing of bundle model objects with originating PDE bundle descriptions.
 */
public class BundlesSynchronizer {

	private final ImageDescriptionModel image;

	/**
	 * Creates a new BundlesSynchronizer object.
	 * 
	 * @param image the image that to be synchronized
	 * @throws NullPointerException if <tt>image</tt> is <tt>null</tt>.
	 */
	public BundlesSynchronizer(ImageDescriptionModel image) {
		if (image == null) {
			throw new NullPointerException("image");
		}
		this.image = image;
	}
	
	/**
	 * Synchronizes the image bundle model objects according to the current preference settings.
	 * 
	 * @param parentShell the parent shell
	 */
	public void synchronize(final Shell parentShell) {
		List<BundleModel> bundles = image.getComponents(BundleModel.class);
		if (bundles == null) {
			return;
		}
		// LinkedHashMap keeps the model's bundle order, both for the dialog and for the
		// replacements.
		final Map<BundleModel, IPluginModelBase> bundlesToUpdate = new LinkedHashMap<BundleModel, IPluginModelBase>();
		for (BundleModel bundle : bundles) {
			if (!ModelHelper.isPDEBundleLocation(bundle.getLocation())) {
				continue;
			}
			Object bundleObject = bundle.getBundleObject();
			if (bundleObject instanceof IPluginModelBase) {
				IPluginModelBase pluginModel = (IPluginModelBase) bundleObject;
				BundleDescription bundleDesc = pluginModel.getBundleDescription();
				// Bundles without a bundle description, or that still match their plugin, are left
				// out.
				if (bundleDesc != null && !PDEUtils.isMatch(pluginModel.getPluginBase(), bundle.getSymbolicName(), bundle.getVersion(), 3)) {
					bundlesToUpdate.put(bundle, pluginModel);
				}
			}
		}
		if (bundlesToUpdate.isEmpty()) {
			return;
		}
		String synchronize = ImageBuilderPreferencesPage.getSynchronizeBundles();
		if ("never".equals(synchronize)) {
			return;
		}
		// Any preference value other than "never" or "always", including an unset one, leads to
		// the prompt.
		if (!"always".equals(synchronize)) {
			SynchronizeBundlesDialog dialog = new SynchronizeBundlesDialog(parentShell, bundlesToUpdate);
			int res = dialog.open();
			// NO returns and, if remembered, stores "never"; YES proceeds and, if remembered,
			// stores "always". Any other result, such as closing the dialog, returns without
			// changes.
			switch (res) {
				case IDialogConstants.NO_ID :
					if (dialog.isRememberDecision()) {
						ImageBuilderPreferencesPage.setSynchronizeBundles("never");
					}
					return;
				case IDialogConstants.YES_ID :
					if (dialog.isRememberDecision()) {
						ImageBuilderPreferencesPage.setSynchronizeBundles("always");
					}
					break;
				default :
					return;
			}
		}
		image.execute(new ModelProcessor() {

			@Override
			public void process(ImageDescriptionModel model) {
				for (BundleModel oldBundle : bundlesToUpdate.keySet()) {
					IPluginModelBase pluginModel = bundlesToUpdate.get(oldBundle);
					BundleModel newBundle = ModelFactory.createBundle(pluginModel);
					newBundle.setStartLevel(oldBundle.getStartLevel());
					newBundle.setActivationPolicy(oldBundle.getActivationPolicy());
					// The index is read before removal so the new bundle goes back into the same
					// slot: with [A, B, C], removing B at index 1 gives [A, C], and adding at
					// index 1 gives [A, B', C].
					int index = model.getComponents().indexOf(oldBundle);
					model.removeComponent(oldBundle);
					model.addComponent(newBundle, index);
				}
			}
		});
	}
}
