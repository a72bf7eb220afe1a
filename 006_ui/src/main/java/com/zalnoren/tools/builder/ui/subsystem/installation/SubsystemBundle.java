/*
 * Represents one workspace subsystem project as a launcher bundle. The constructor computes the
 * symbolic name, version, key and display name once from the model. It keeps the model for later
 * lookups of source containers, the project and an installation item.
 */
package com.zalnoren.tools.builder.ui.subsystem.installation;

import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemModel;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemUtil;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.rlauncher.configuration.AbstractBundle;
import com.zalnoren.tools.rlauncher.configuration.IBundlesListProvider;
import com.zalnoren.tools.rlauncher.delegate.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;

/**
 * <code>IBundle</code> that represents a subsystem project in the workspace.
 * 
 */
final class SubsystemBundle extends AbstractBundle {

    private final String symName;
    
    private final String version;

    private final String key;
    
    private final String name;
    
    private ISubsystemModel model;
    
    public SubsystemBundle(IBundlesListProvider provider, ISubsystemModel model) {
		super(provider);
        // The derived fields below are computed only here, so later edits to the model do not
        // change them.
        this.model = model;
        //init values
		symName = getSymName(model);
        version = SubsystemUtil.getVersion(model.getVersion());
		// Built from the same prefix and project name as SubsystemBundlesListProvider.getKey, so a
		// key computed from the project finds this bundle in the provider's map.
		key = Helper.generateKey(SubsystemBundlesListProvider.PROVIDER_PREFIX, 
				model.getProject().getName());
        name = Helper.getBundleNameAndVersion(symName, version);
	}
	
    public String getSymbolicName() {
		return symName;
	}

	public String getVersion() {
		return version;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Gathers the source containers of every BundleModel in the model's image description, in list
	 * order. A bundle returning null adds nothing, and no bundles give an empty array.
	 */
	public ISourceContainer[] getSourceContainers() throws CoreException {
		final ImageDescriptionModel image = model.getImageDescription();
		
		List<BundleModel> bundleModels = image.getComponents(BundleModel.class);
		List<ISourceContainer> containers = new ArrayList<ISourceContainer>();
		
		for (BundleModel bundle : bundleModels) {
			ISourceContainer[] bundleSrcContainers = bundle.getSourceContainers();
			if (null != bundleSrcContainers) {
				containers.addAll( Arrays.asList(bundleSrcContainers));
			}
		}
		return containers.toArray(new ISourceContainer[containers.size()]);
	}

	public Object getBundleObject() {
		return model.getProject();
	}
	
    public InstallationItem getInstallationItem() {
    	return new SubsystemItem(model.getProject());
    }
    
    /**
     * Falls back to the project name when the model has no symbolic name; for a project named demo
     * this yields demo.
     */
    private static String getSymName(ISubsystemModel model) {
        String symName = model.getSymbolicName();
        return (symName != null ? symName : model.getProject().getName());
    }

}
