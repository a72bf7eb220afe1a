/*
 * Supplies text and icons for manifest header elements shown in viewers, with getText and getImage
 * both answering as for column 0. Text is the header's toString for any SimpleManifestHeader and
 * the inherited label for anything else. Icons are chosen by element kind. For bundle-like entries
 * the named bundle is looked up through PDEUtils.findBundle, and getFlags turns the found plugin
 * model into overlay flags. The inherited get method then combines the descriptor and the flags
 * into an image.
 */
package com.zalnoren.tools.builder.ui.internal;

import com.zalnoren.tools.builder.core.subsystem.model.DeployedContentElement;
import com.zalnoren.tools.builder.core.subsystem.model.ExportPackageElement;
import com.zalnoren.tools.builder.core.subsystem.model.ImportPackageElement;
import com.zalnoren.tools.builder.core.subsystem.model.OSGiServiceElement;
import com.zalnoren.tools.builder.core.subsystem.model.RequiredBundleElement;
import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemContentElement;
import com.zalnoren.tools.builder.ui.internal.subsystem.ImageHolder;
import com.zalnoren.tools.common.PDEUtils;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.internal.core.ibundle.IBundlePluginModelBase;
import org.eclipse.pde.internal.core.plugin.ExternalPluginModelBase;
import org.eclipse.pde.internal.core.plugin.WorkspacePluginModelBase;
import org.eclipse.pde.internal.ui.PDEPluginImages;
import org.eclipse.pde.internal.ui.util.SharedLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Version;
import org.osgi.framework.VersionRange;

/**
 * Provides labels for the used viewers in table components.
 *
 */
@SuppressWarnings("restriction")
public final class CommonLabelProvider extends SharedLabelProvider {
	
	/**
	 * Package-private, so only code in this package can create instances.
	 */
	CommonLabelProvider() {
	}
	
	/**
	 * Viewers that ask for a single image get the first column's image, so single-column and table
	 * views follow one set of rules.
	 */
	public Image getImage(Object element) {
		return getColumnImage(element, 0);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
	 */
	public String getText(Object element) {
		return getColumnText(element, 0);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		if (element instanceof SimpleManifestHeader) {
			return getColumnImage((SimpleManifestHeader)element, columnIndex);
		} else {
			return null;
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
	 */
	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof SimpleManifestHeader) {
			return getColumnText((SimpleManifestHeader)element, columnIndex);
		} else {
			// Objects that are not manifest headers get the text the inherited SharedLabelProvider
			// produces.
			return super.getText(element);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.BaseLabelProvider#dispose()
	 */
	public void dispose() {
		super.dispose();
	}
	
	private String getColumnText(SimpleManifestHeader element, int columnIndex) {
		// The column index is ignored, so every column shows the same toString text.
		return element == null ? "" : element.toString(); 
	}
	
	private Image getColumnImage(SimpleManifestHeader element, int columnIndex) {
		
		// Only the first column carries an icon; every other column gets none.
		if (columnIndex != 0) {
			return null;
		}
		
		if (element instanceof SubsystemContentElement) {
			int flags = 0;
			
			SubsystemContentElement repoElement = (SubsystemContentElement)element;
			// The bundle icon is the default, so a type that matches none of the branches below
			// keeps it with flags 0.
			ImageDescriptor descriptor = PDEPluginImages.DESC_PLUGIN_OBJ;
			
			if ("osgi.fragment".equals(repoElement.getType())) {
				descriptor = PDEPluginImages.DESC_FRAGMENT_OBJ;
				try {
					final VersionRange version = repoElement.getVersion();
					// A found or missing model is turned into flags by getFlags; an
					// IllegalArgumentException from reading the version or from the lookup sets
					// flags to 1 instead of failing the label.
					final IPluginModelBase bundle = PDEUtils.findBundle(repoElement.getValue(), version);
					flags = getFlags(bundle);
				} catch (IllegalArgumentException e) {
					flags = 1;
				}				
			} else if ("osgi.bundle".equals(repoElement.getType())) {
				descriptor = PDEPluginImages.DESC_PLUGIN_OBJ;
				try {
					final VersionRange version = repoElement.getVersion();
					final IPluginModelBase bundle = PDEUtils.findBundle(repoElement.getValue(), version);
					flags = getFlags(bundle);
				} catch (IllegalArgumentException e) {
					flags = 1;
				}
			} else if ("osgi.subsystem.feature".equals(repoElement.getType())) {
				// The three subsystem types share one icon and get no lookup, so their flags stay
				// 0 unless the entry is optional.
				descriptor = ImageHolder.getImageDescriptor("/icons/obj16/esa_obj.gif");			
			} else if ("osgi.subsystem.composite".equals(repoElement.getType())) {
				descriptor = ImageHolder.getImageDescriptor("/icons/obj16/esa_obj.gif");			
			} else if ("osgi.subsystem.application".equals(repoElement.getType())) {
				descriptor = ImageHolder.getImageDescriptor("/icons/obj16/esa_obj.gif");			
			}
			
			if (repoElement.isOptional()) {
				// OR'd in, so optionality adds to any flags from the lookup; for example, an
				// optional bundle that was not found gets 2 | 0x200 = 0x202.
				flags |= 0x200;
			}
			return get(descriptor, flags);			
		} else if (element instanceof DeployedContentElement) {
			int flags = 0;
			
			DeployedContentElement repoElement = (DeployedContentElement)element;
			ImageDescriptor descriptor = PDEPluginImages.DESC_PLUGIN_OBJ;
			
			if ("osgi.fragment".equals(repoElement.getType())) {
				descriptor = PDEPluginImages.DESC_FRAGMENT_OBJ;
				try {
					final Version v = repoElement.getVersion();
					// Deployed content carries an exact Version, which is passed on in its string
					// form, or as null when absent; unlike subsystem content, optionality is not
					// checked for these elements.
					final String version = v != null ? v.toString() : null;
					final IPluginModelBase bundle = PDEUtils.findBundle(repoElement.getValue(), version);
					flags = getFlags(bundle);
				} catch (IllegalArgumentException e) {
					flags = 1;
				}
			} else if ("osgi.bundle".equals(repoElement.getType())) {
				descriptor = PDEPluginImages.DESC_PLUGIN_OBJ;
				try {
					final Version v = repoElement.getVersion();
					final String version = v != null ? v.toString() : null;
					final IPluginModelBase bundle = PDEUtils.findBundle(repoElement.getValue(), version);
					flags = getFlags(bundle);
				} catch (IllegalArgumentException e) {
					flags = 1;
				}
			} else if ("osgi.subsystem.feature".equals(repoElement.getType())) {
				descriptor = ImageHolder.getImageDescriptor("/icons/obj16/esa_obj.gif");			
			} else if ("osgi.subsystem.composite".equals(repoElement.getType())) {
				descriptor = ImageHolder.getImageDescriptor("/icons/obj16/esa_obj.gif");			
			} else if ("osgi.subsystem.application".equals(repoElement.getType())) {
				descriptor = ImageHolder.getImageDescriptor("/icons/obj16/esa_obj.gif");			
			}
			
			return get(descriptor, flags);			
		} else if (element instanceof RequiredBundleElement) {
			int flags = 0;
			
			ImageDescriptor descriptor = PDEPluginImages.DESC_PLUGIN_OBJ;
			RequiredBundleElement rb = (RequiredBundleElement) element;
			try {
				final VersionRange version = rb.getVersion();
				final IPluginModelBase bundle = PDEUtils.findBundle(rb.getValue(), version);
				// Required bundles carry no type, so the fragment icon is chosen only when the
				// lookup finds a fragment model.
				if (bundle != null && bundle.isFragmentModel()) {
					descriptor = PDEPluginImages.DESC_FRAGMENT_OBJ;
				}
				flags = getFlags(bundle);
			} catch (IllegalArgumentException e) {
				flags = 1;
			}
			
			if (rb.isOptional()) {
				flags |= 0x200;
			}
			
			return get(descriptor, flags);
		} else if (element instanceof OSGiServiceElement) {
			// Services use the shared JDT interface icon, while exported and imported packages
			// below share the package icon with no flags.
			return JavaUI.getSharedImages().getImage("org.eclipse.jdt.ui.int_obj.gif");
		} else if (element instanceof ExportPackageElement) {
			return get(PDEPluginImages.DESC_PACKAGE_OBJ, 0);
		} else if (element instanceof ImportPackageElement) {
			return get(PDEPluginImages.DESC_PACKAGE_OBJ, 0);
		}
		return null;
	}
	
	/**
	 * Derives overlay flags from a looked-up plugin model. A null model gives 2, a disabled model
	 * gives 1, and an enabled model whose resource lies in a missing or closed project gives 2.
	 * For any non-null model, external models then add 0x20, and models that are neither bundle
	 * nor workspace models add 1. Example: a disabled external model yields 1 | 0x20 = 0x21.
	 */
	private static int getFlags(IPluginModelBase element) {
		int flags = 0;
		
		if (element == null) {
			flags = 2;
		} else {
			if (!element.isEnabled())
				flags = 1;
			else {
				IResource resource = element.getUnderlyingResource();
				// An enabled model with no underlying resource keeps flags 0 here.
				if (resource != null) {
					IProject project= resource.getProject();
					if (project == null || !project.isOpen() )
						flags = 2;				
				}
			}
			
			if (element instanceof ExternalPluginModelBase) {
				flags |= 0x20;
			} else if (!(element instanceof IBundlePluginModelBase) 
						&& !(element instanceof WorkspacePluginModelBase)) {
				flags |= 1;
			}			
		}
		
		return flags;
	}
}
