/*
 * Offers the workspace's subsystem projects to the launcher as one group of SubsystemBundle
 * objects. getGroups, getBundle, getAllBundles and getBundles each rebuild the bundle map from
 * SubsystemUtil.getSubsystemProjects, so every query reflects the current workspace. Bundle keys
 * use the same prefix and project name as getKey, so a project maps straight to its bundle.
 */
package com.zalnoren.tools.builder.ui.subsystem.installation;

import com.zalnoren.tools.builder.core.subsystem.model.SubsystemModel;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemUtil;
import com.zalnoren.tools.builder.ui.internal.subsystem.ImageHolder;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.rlauncher.configuration.AbstractBundlesListProvider;
import com.zalnoren.tools.rlauncher.configuration.BundleGroup;
import com.zalnoren.tools.rlauncher.configuration.IBundle;
import com.zalnoren.tools.rlauncher.configuration.IBundleGroup;
import com.zalnoren.tools.rlauncher.delegate.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

/**
 * <code>IBundlesListProvider</code> for the subsystem installer. 
 * 
 */
public final class SubsystemBundlesListProvider extends AbstractBundlesListProvider {

	/**
	 * The only group this provider reports; getBundles and getGroup compare against this instance.
	 */
	private final BundleGroup bundleGroup = new BundleGroup(this,
			NLSMessages.SubsystemBundlesListProvider_SubsystemProjects);
	
	/**
	 * Maps each bundle key to its bundle; it is replaced by a new map on every query.
	 */
	private Map<String, IBundle> availableBundles;
	
	static final String PROVIDER_PREFIX = "subsystem"; //$NON-NLS-1$
	
    public SubsystemBundlesListProvider() {
	}
   
    public List<IBundleGroup> getGroups() {
        initializeAvailableBundles();
        // Reports the group only when at least one project produced a bundle.
        if (availableBundles.size() > 0) {
        	return Collections.singletonList((IBundleGroup) bundleGroup);
        }
        return Collections.emptyList();
    }
    
    public List<IBundle> getAllBundles() {
        return getAvailableBundlesAsList();
    }

    public List<IBundle> getBundles(IBundleGroup group) {
        // Identity comparison: a group object from another provider gets no bundles, even if it
        // has the same name.
        if (group != bundleGroup) {
            return Collections.emptyList();
        }
        return getAvailableBundlesAsList();
    }
    
    /**
     * Decides by bundle type alone, without checking the current map.
     */
    public IBundleGroup getGroup(IBundle bundle) {
    	if (bundle instanceof SubsystemBundle) {
            return bundleGroup;
        }
        return null;
    }
    
    public IBundle getBundle(String bundleKey) {
        initializeAvailableBundles();
        return availableBundles.get(bundleKey);
    }
    
	/**
	 * Returns a key only for projects that SubsystemUtil recognizes as subsystem projects;
	 * anything else gets null.
	 */
	public String getKey(Object object) {
		if (!(object instanceof IProject)) {
			return null;
		}
		IProject project = (IProject)object;
		
		if (!SubsystemUtil.isSubsystemProject(project)) {
			return null;
		}
		return Helper.generateKey(PROVIDER_PREFIX, project.getName());
	}
	
	public Image getImage(Object element) {
		return ImageHolder.getImage("/icons/obj16/esa_obj.gif"); //$NON-NLS-1$
	}
	
	private List<IBundle> getAvailableBundlesAsList() {
		initializeAvailableBundles();
		List<IBundle> result = new ArrayList<IBundle>(availableBundles.size());
		for (IBundle bundle : availableBundles.values()) {
			result.add(bundle);
		}
		return result;
	}
	
	/**
	 * A fresh map on each call means bundle objects are not reused between queries.
	 */
	private void initializeAvailableBundles() {
		availableBundles = new HashMap<String, IBundle>();
		
		IProject[] projects = SubsystemUtil.getSubsystemProjects();
		populateBundlesMap(availableBundles, projects);
	}
	
	private void populateBundlesMap(Map<String, IBundle> map, IProject[] projects) {
		// A null project array leaves the map empty.
		if (projects == null) {
			return;
		}
		for (IProject project : projects) {
			try {
				SubsystemBundle bundle = new SubsystemBundle(this, new SubsystemModel(project));
				// A later project with the same key replaces the earlier entry.
				map.put(bundle.getKey(), bundle);
			} catch (CoreException e) {
				// projects whose model can't be read are skipped
			}
		}
	}
	
}
