/*
 * Supplies the image and text for each bundle entry in a table viewer, and both column methods
 * ignore the column index. getImage first picks a PDE icon from the kind of bundle. When the
 * element is or resolves to a PDE plugin model, it also builds an integer of flag bits from that
 * model's enabled state, project state, model class and version match, and passes the icon and the
 * flags to the label provider obtained from the plugin activator. The constructor connects to that
 * provider and dispose disconnects from it, which brackets this instance's use of it.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.CommonLabelProvider;
import com.zalnoren.tools.common.PDEUtils;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.RemoteBundle;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.util.NLS;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.internal.core.ibundle.IBundlePluginModelBase;
import org.eclipse.pde.internal.core.plugin.ExternalPluginModelBase;
import org.eclipse.pde.internal.core.plugin.WorkspacePluginModelBase;
import org.eclipse.pde.internal.ui.PDEPluginImages;
import org.eclipse.swt.graphics.Image;

class OSGILabelProvider extends LabelProvider implements ITableLabelProvider {

	private final CommonLabelProvider lProvider;

	public OSGILabelProvider() {
		super();
		lProvider = Activator.getDefault().getLabelProvider();
		lProvider.connect(this);
	}

	public void dispose() {
		lProvider.disconnect(this);
		super.dispose();
	}

	public Image getImage(Object element) {
		String symName = null, version = null;
		// The plugin icon stays unless a file-system location, a "fragment" bundle type or a
		// fragment model replaces it.
		ImageDescriptor descriptor = PDEPluginImages.DESC_PLUGIN_OBJ;
		if (element instanceof BundleModel) {
			BundleModel bundle = (BundleModel) element;
			// A file-system location gets the jar icon. A PDE location swaps the element for its
			// bundle object, so the model checks below apply to it. The name and version are kept
			// from the BundleModel for the match check further down.
			if (ModelHelper.isFileSystemPath(bundle.getLocation())) {
				descriptor = PDEPluginImages.DESC_JAR_OBJ;
			} else if (ModelHelper.isPDEBundleLocation(bundle.getLocation()))
				element = bundle.getBundleObject();
			else {
				if ("fragment".equals(bundle.getBundleType()))
					descriptor = PDEPluginImages.DESC_FRAGMENT_OBJ;
			}
			symName = bundle.getSymbolicName();
			version = bundle.getVersion();
		} else if (element instanceof BundleDescription) {
			BundleDescription bundle = (BundleDescription) element;
			symName = bundle.getSymbolicName();
			version = bundle.getVersion() != null ? bundle.getVersion()
					.toString() : null;
			// The lookup result, possibly null, becomes the element, so a description with no
			// matching bundle ends in the null branch below.
			element = PDEUtils.findBundle(symName, version);
		}
		// overlay flags passed to the shared label provider
		int flags = 0;
		// An unresolved element gets flags 2 and keeps its icon.
		if (element == null) {
			flags = 2;
		} else if (element instanceof IPluginModelBase) {
			IPluginModelBase pmodel = (IPluginModelBase) element;
			if (pmodel.isFragmentModel())
				descriptor = PDEPluginImages.DESC_FRAGMENT_OBJ;
			// A disabled model gives 1. An enabled model whose resource has no project or a closed
			// project gives 2. An enabled model with no underlying resource keeps 0.
			if (!pmodel.isEnabled()) {
				flags = 1;
			} else {
				IResource resource = pmodel.getUnderlyingResource();
				if (resource != null) {
					IProject project = resource.getProject();
					if (project == null || !project.isOpen()) {
						flags = 2;
					}
				}
			}
			if (pmodel instanceof ExternalPluginModelBase) {
				flags |= 0x20;
			} else if (!(pmodel instanceof IBundlePluginModelBase)
					&& !(pmodel instanceof WorkspacePluginModelBase)) {
				flags |= 1;
			}
			// The version check runs only while bit 1 is clear. For example, an enabled external
			// model whose version does not match gives 0x20 | 2 = 0x22. When the element was a
			// plugin model from the start, symName and version are still null here.
			if ((flags & 1) == 0) {
				// version match rule used for the check
				int rule = pmodel instanceof ExternalPluginModelBase ? 4 : 3;
				if (!PDEUtils.isMatch(pmodel.getPluginBase(), symName,
						version, rule)) {
					flags |= 2;
				}
			}
		}
		return lProvider.get(descriptor, flags);
	}

	public String getText(Object element) {
		if (element instanceof BundleDescription) {
			BundleDescription d = (BundleDescription) element;
			// A description without a symbolic name is labelled by its numeric bundle id.
			if (d.getSymbolicName() == null)
				return NLS.bind(NLSMessages.OSGILabelProvider_Bundle_Id,
						Long.valueOf(d.getBundleId()));

			return NLS.bind(NLSMessages.OSGILabelProvider_Bundle_Name_Version,
					d.getSymbolicName(), d.getVersion());
		} else if (element instanceof RemoteBundle) {
			RemoteBundle bundle = (RemoteBundle) element;
			// Name and version each fall back to the unknown label separately, but any
			// IAgentException replaces the whole text with that label.
			try {
				String name = bundle.getSymbolicName();
				if (name == null) {
					name = Utils.getR3SymbolicName(bundle);
				}
				name = name != null ? name
						: NLSMessages.OSGILabelProvider_Unknown_Label;
				String version = bundle.getVersion();
				version = version != null ? version
						: NLSMessages.OSGILabelProvider_Unknown_Label;
				return NLS.bind(
						NLSMessages.OSGILabelProvider_Bundle_Name_Version,
						name, version);
			} catch (IAgentException e) {
				return NLSMessages.OSGILabelProvider_Unknown_Label;
			}
		}
		return element.toString();
	}

	/**
	 * The column index is ignored, so every column shows the same image and text.
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		return getImage(element);
	}

	public String getColumnText(Object element, int columnIndex) {
		return getText(element);
	}
}
