/*
 * Collects bundle groups and their bundles from every list provider registered with the shared
 * BundlesProvider, drops system bundles, and sorts both groups and bundles by name, ignoring case.
 * It acts as the tree content provider with itself as the root. The root's children are the
 * groups, and each group's children are its bundles. It also maps bundles by key to count them and
 * merges required-bundle lookups across providers.
 */
package com.zalnoren.tools.rlauncher.bundles.tree;

import com.zalnoren.tools.osgimanagement.SystemBundlesProvider;
import com.zalnoren.tools.rlauncher.configuration.BundlesProvider;
import com.zalnoren.tools.rlauncher.configuration.IBundle;
import com.zalnoren.tools.rlauncher.configuration.IBundleGroup;
import com.zalnoren.tools.rlauncher.configuration.IBundlesListProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.pde.core.plugin.IPluginModelBase;

public final class BundlesTreeModel implements ITreeContentProvider {
    
	/**
     * Orders bundles by name, ignoring case.
     */
    private static final class BundlesComparator implements Comparator<IBundle> {
        public int compare(IBundle o1, IBundle o2) {
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }
	
	/**
	 * One shared empty array is returned for every element with no children.
	 */
	private final Object[] noChildren = new Object[0];
	
	private final IBundleGroup[] groups;
	
	private final IBundlesListProvider[] providers;
	
	private final BundlesProvider bProvider;
	
	// maps bundles from all providers
	private final Map<String, IBundle> availableBundles = new HashMap<String, IBundle>();
	
	// maps groups to their bundles
	private final Map<IBundleGroup, BundleGroupData> bundleGroups = new HashMap<IBundleGroup, BundleGroupData>();
	
	public BundlesTreeModel() {
		bProvider = BundlesProvider.getInstance();
		
		Map<String, IBundlesListProvider> availableProviders = bProvider.getBundlesListProviders();
        // Provider order follows the map's iteration order, and group order is fixed later by
        // sorting.
        providers = availableProviders.values().toArray(new IBundlesListProvider[availableProviders.size()]);
        
        List<IBundleGroup> allgroups = new ArrayList<IBundleGroup>();
        Set<String> systemBundleIDS = SystemBundlesProvider.getSystemBundlesIDs();
        Comparator<IBundle> bundleComparator = new BundlesComparator();
        // get all groups and their bundles from every provider
        for (IBundlesListProvider bundleListProvider : providers) {
        	List<IBundleGroup> groups = bundleListProvider.getGroups();
        	if (groups != null) {
        		for (IBundleGroup group : groups) {
        			// collect the group's bundles without the system bundles
        			BundleGroupData data = new BundleGroupData(group, systemBundleIDS);
        			bundleGroups.put(group, data);
					// sort them and map for later usage in cases like required bundles etc
					List<IBundle> bundles = data.allBundles;
					// Sorts the group's cached list in place, so getBundles and the tree show
					// bundles in name order.
					Collections.sort(bundles, bundleComparator);
					for (IBundle bundle : bundles) {
						availableBundles.put(bundle.getKey(), bundle);
					}
				}
        		allgroups.addAll(groups);
        	}
		}
        
        // sort groups
        Collections.sort(allgroups, new Comparator<IBundleGroup>() {
            public int compare(IBundleGroup o1, IBundleGroup o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        groups = allgroups.toArray(new IBundleGroup[allgroups.size()]);
	}

	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		// The model is used as the viewer input, so asking for the model's own children yields the
		// top-level groups.
		if (this.equals(parentElement)) {
			return getBundleGroups();
		} else if (parentElement instanceof IBundleGroup) {
			return getBundles((IBundleGroup) parentElement);
		}
		
		return noChildren;
	}

	/**
	 * Only bundles have a parent, found through their provider. Groups are top-level and return
	 * null.
	 */
	public Object getParent(Object element) {
		if (element instanceof IBundle) {
			return getGroup((IBundle) element);
		}
		
		return null;
	}

	public boolean hasChildren(Object element) {
		// Anything that is not a bundle reports children, so a group shows an expander even when
		// it has no bundles left after filtering.
		return !(element instanceof IBundle);
	}

	public void dispose() {
		// nothing to do
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// nothing to do
	}
	
	public IBundleGroup[] getBundleGroups() {
		return groups;
	}
	
	/**
	 * Asks the bundle's own provider rather than this model's map, so it also works for bundles
	 * outside the cached groups.
	 */
	public static IBundleGroup getGroup(final IBundle bundle) {
		return bundle.getBundlesProvider().getGroup(bundle);
	}
	
	/**
	 * Precondition: the group must be one of this model's groups. Each call returns a new array in
	 * sorted name order.
	 */
	public IBundle[] getBundles(final IBundleGroup group) {
		BundleGroupData data = bundleGroups.get(group);
		int size = data.allBundles.size();
		return data.allBundles.toArray(new IBundle[size]);
	}
	
	public int getBundlesCount(final IBundleGroup group) {
		BundleGroupData data = bundleGroups.get(group);
		return data.allBundles.size();
	}
	
	public int getBundlesCount() {
		return availableBundles.size();
	}
	
	/**
	 * Merges every provider's answer into a set, which removes duplicates. Providers that return
	 * null are skipped, and the result order is unspecified.
	 */
	public IBundle[] getRequiredBundles(final IBundle[] selected, final boolean includeOptionalDependencies) {
		Set<IBundle> results = new HashSet<IBundle>();
		
		for (IBundlesListProvider bundleListProvider : providers) {
			List<IBundle> requiredBundles = bundleListProvider.getRequiredBundles(selected,
					includeOptionalDependencies);
			if (requiredBundles != null) {
				results.addAll(requiredBundles);
			}
		}
		
		return results.toArray(new IBundle[results.size()]);
	}
	
	/**
	 * Looks the key up through the shared BundlesProvider, not through the local availableBundles
	 * map.
	 */
	public IBundle getBundle(final String key) {
		return bProvider.getBundle(key);
	}
	
	/**
	 * Holds all required data for a bundle group.
	 */
	private static final class BundleGroupData {
		
		final List<IBundle> allBundles;
		
		final IBundleGroup group;
		
		final IBundlesListProvider provider;
		
		/**
		 * Keeps every bundle whose object is not a plugin model or lacks a description or symbolic
		 * name. A bundle is dropped only when its symbolic name is in the system set, and it is
		 * removed from the provider's list in place, so that list must support removal.
		 */
		BundleGroupData(final IBundleGroup bundleGroup, final Set<String> systemBundleIDS) {
			this.group = bundleGroup;
			provider = group.getBundlesProvider();
			allBundles = provider.getBundles(group);
			 // apply bundles set filtering
            Iterator<IBundle> bundlesIterator = allBundles.iterator();
            while (bundlesIterator.hasNext()) {
                IBundle bundle = bundlesIterator.next();
                Object bundleObject = bundle.getBundleObject();
                if (bundleObject instanceof IPluginModelBase) {
                	IPluginModelBase pmodel = (IPluginModelBase) bundleObject;
                	BundleDescription description = pmodel.getBundleDescription();
                	if (description != null) {
                		String symbolicName = description.getSymbolicName();
                		if (symbolicName != null) {
                			 if (systemBundleIDS.contains(symbolicName)) {
                                 bundlesIterator.remove();
                             }
                		}
                	}
                }
            }
		}
		
	}
	
}
