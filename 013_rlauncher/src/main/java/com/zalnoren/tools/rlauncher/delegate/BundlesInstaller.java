/*
 * Installs a list of bundle keys on a connected framework through a FrameworkProcessor, and keeps
 * a static count map shared by all instances. Callers register keys with addBundles and then call
 * installBundles. installBundles resolves the keys into installation items, marks the items not
 * chosen for autostart, runs the processor and records the returned packages in the count map. The
 * static uninstallBundles reads those counts, so a bundle installed several times is removed from
 * the device only on its last uninstall; clearInstalledBundles resets all counts.
 */
package com.zalnoren.tools.rlauncher.delegate;

import com.zalnoren.tools.common.certificates.CertUtils;
import com.zalnoren.tools.common.certificates.ICertificateDescriptor;
import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.iagent.client.DeploymentManager;
import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.RemoteBundle;
import com.zalnoren.tools.iagent.client.RemotePackage;
import com.zalnoren.tools.osgimanagement.installation.FrameworkProcessor;
import com.zalnoren.tools.osgimanagement.installation.FrameworkTarget;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.rlauncher.NLSMessages;
import com.zalnoren.tools.rlauncher.RLauncherPlugin;
import com.zalnoren.tools.rlauncher.configuration.BundlesProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * This class installs bundles on a framework and keeps track of the installed bundles.
 */
public final class BundlesInstaller {

	/**
	 * Map of all installed bundles with a count of additional installs. It is used during uninstallation
	 * of the bundles: a bundle is uninstalled only when its count is zero, otherwise the count is decreased.
	 */
	private static final Map<Object, Integer> INSTALLED_BUNDLES_MAP = new HashMap<Object, Integer>();

	/**
	 * Used for parsing signing certificates from signCertificateUids. 
	 */
	private final List<String> signCertificateUids;

	/**
	 * Bundle keys in insertion order, without duplicates; they are resolved into installation
	 * items only when installBundles runs.
	 */
	private final List<String> bundles = new ArrayList<String>();

	/**
	 * Keys whose items stay startable; the item of any other key goes into the dont_start set.
	 */
	private final Set<String> bundlesToStart = new HashSet<String>();

	/**
	 * Passed unchanged to the processor as the auto_update_items property.
	 */
	private final boolean autoUpdateBundles;

	public BundlesInstaller(List<String> signCertificates, boolean autoUpdateBundles) {
		this.signCertificateUids = signCertificates;
		this.autoUpdateBundles = autoUpdateBundles;
	}

	/**
	 * Only a key's first addition counts: adding an existing key again, even with autostart true,
	 * neither duplicates it nor adds it to bundlesToStart.
	 */
	public void addBundles(List<String> bundlesList, boolean autostart) {
		for (String bundle : bundlesList) {
			if (!bundles.contains(bundle)) {
				bundles.add(bundle);
				if (autostart) {
					bundlesToStart.add(bundle);
				} 
			}
		}
	}

	/**
	 * Installs the added bundles on the given framework.
	 * @param target - the framework to install on
	 * @param startBundles - flag for starting bundles
	 * @param monitor - progress monitor
	 * @return installed packages
	 * @throws CoreException
	 * @throws IAgentException 
	 */
	public List<RemotePackage> installBundles(Framework target,
				boolean startBundles, IProgressMonitor monitor) throws CoreException,
				IAgentException {
		List<ICertificateDescriptor> certificates = null;
		// Every listed UID must resolve to a certificate, so three UIDs with only two found
		// descriptors fail here, before the connection is checked.
		if(signCertificateUids != null) {
			certificates = CertUtils.getCertificates(signCertificateUids);
			if(certificates.size() < signCertificateUids.size()) {
				throw RLauncherPlugin.newException(IStatus.ERROR, NLSMessages.DialogsConstants_Sign_Problem, null);
			}
		}
		if (!target.isConnected()) {
			throw RLauncherPlugin.newException(IStatus.ERROR, "Bundles cannot be installed, because connector is not available", null); //$NON-NLS-1$
		} else {
			// Filled by getInstallationItems with the items whose keys were not added with
			// autostart.
			Set<InstallationItem> dontStart = new HashSet<InstallationItem>();
			Collection<InstallationItem> bundleItems = getInstallationItems(bundles, dontStart);
			// Returns before the try block, so nothing is disposed or recorded in the count map.
			if (bundleItems.isEmpty()) {
				return Collections.EMPTY_LIST;
			}
			List<RemotePackage> installedPackages = new ArrayList<RemotePackage>(bundleItems.size());
			try {
				FrameworkProcessor processor = new FrameworkProcessor();
				processor.setUseAdditionalProcessors(true);
				Map properties = new Hashtable();
				if (certificates != null && certificates.size() > 0) {
					properties.put("signing_certificates", certificates); //$NON-NLS-1$
				}
				properties.put("dont_start", dontStart); //$NON-NLS-1$
				properties.put("auto_start_items", startBundles); //$NON-NLS-1$
				properties.put("auto_update_items", autoUpdateBundles); //$NON-NLS-1$

				InstallationItem[] bundlesArrray = bundleItems.toArray(new InstallationItem[bundleItems.size()]);
				IStatus status = processor.processInstallationItems(bundlesArrray, properties, 
														new FrameworkTarget(target), installedPackages, monitor);
				// A cancelled run returns whatever was installed so far; the finally block still
				// disposes the items and counts those packages.
				if (status.matches(IStatus.CANCEL)) {
					return installedPackages;
				}
				// Packages installed before an error are still counted in the map, because the
				// finally block runs before the exception leaves.
				if (status.matches(IStatus.ERROR)) {
					throw new CoreException(status);
				} 
				if (!status.isOK()) {
					RLauncherPlugin.log(status);
				}
			} finally {
				for (InstallationItem item : bundleItems) {
					item.dispose();
				}
				updateInstalledBundlesMap(installedPackages);
				monitor.done();
			}
			return installedPackages;
		}
	}

	/**
	 * Clears the map of installed bundles.
	 */
	public static void clearInstalledBundles() {
		INSTALLED_BUNDLES_MAP.clear();
	}

	/**
	 * Nothing is uninstalled while the count map is empty, but the caller's list is still cleared
	 * at the end; if the deployment manager cannot be obtained, the method logs and returns with
	 * the list untouched.
	 */
	public static void uninstallBundles(List<RemotePackage> bundlesForUninstall, DeviceConnector dConnector) {
		if (bundlesForUninstall == null || bundlesForUninstall.isEmpty()) {
			return;
		}
		if (!INSTALLED_BUNDLES_MAP.isEmpty()) {
			DeploymentManager deploymentManager;
			try {
				deploymentManager = dConnector.getDeploymentManager();
			} catch (IAgentException e) {
				RLauncherPlugin.error(e.getMessage(), e);
				return;
			}
			for (Iterator<RemotePackage> iter = bundlesForUninstall.iterator(); iter.hasNext();) {
				RemotePackage next = iter.next();
				// Non-bundle packages are keyed by the object itself and never counted, so they
				// are removed from the map and uninstalled at once, ignoring failures.
				if (!(next instanceof RemoteBundle)) {
					INSTALLED_BUNDLES_MAP.remove(next);
					RemotePackage nextItem = next;
					try {
						nextItem.uninstall(null);
					} catch (IAgentException e) {
					}		
					continue;
				}
				RemoteBundle nextBundle = (RemoteBundle) next;
				String bundleName = null;
				String bundleVer = null;
				String bundleNameVer = null;
				try {
					bundleName = nextBundle.getSymbolicName();
					bundleVer = nextBundle.getVersion();
					bundleNameVer = Helper.getBundleNameAndVersion(bundleName, bundleVer);
				} catch (IAgentException e) {
				}
				
				// A bundle whose symbolic name or location cannot be read is skipped, and its
				// count stays as it is.
				if (bundleName == null) {
					continue;
				}
					
				String bundleLocation = null;
				try {
					bundleLocation = nextBundle.getLocation();
				} catch (IAgentException e) {
				}

				if (bundleLocation == null) {
					continue;
				}
				// Tries the name-and-version key first and then the bare name, so an entry stored
				// under just the name also matches.
				String key = bundleNameVer;
				Integer value = INSTALLED_BUNDLES_MAP.get(key);
				if (value == null) {
					key = bundleName;
					value = INSTALLED_BUNDLES_MAP.get(key);
				}
				
				if (value != null) {
					int intValue = value.intValue();
					// Zero means no extra installs remain. A bundle installed twice has count 1:
					// the first uninstall lowers it to 0, and the second removes it from the
					// device and from the map.
					if (intValue == 0) {					
						RemoteBundle[] bundle = null;
						try {
							// Looks the bundle up again on the device by name and version and
							// uninstalls the first match; the map entry is removed even if the
							// lookup or the uninstall fails.
							bundle = deploymentManager.getBundles(bundleName, bundleVer);
						} catch (IAgentException e1) {
							RLauncherPlugin.error("Failed to uninstall bundle", e1); //$NON-NLS-1$
						}
						
						try {
							if (bundle != null) {
								bundle[0].uninstall(null);
							}
						} catch (IAgentException e) {
							RLauncherPlugin.error("Failed to uninstall bundle", e); //$NON-NLS-1$
						}
						INSTALLED_BUNDLES_MAP.remove(key);
					} else {
						INSTALLED_BUNDLES_MAP.put(key, new Integer(intValue - 1));
					}
				}
			}
		}
		bundlesForUninstall.clear();
	}

	/**
	 * Returns the installation items for the given bundle keys and collects
	 * the items which should not be started.
	 * @param bundles keys of the bundles
	 * @param dontStart receives the items not to be started
	 * @return installation items
	 * @throws CoreException 
	 */
	public Collection<InstallationItem> getInstallationItems(
			List<String> bundles, Set<InstallationItem> dontStart) throws CoreException {	
		// Each entry whose key is not in bundlesToStart is added to dontStart; the values of the
		// provider's map are returned.
		Map<String, InstallationItem> items = BundlesProvider.getInstallationItems(bundles);
		for(Map.Entry<String, InstallationItem> item: items.entrySet()){
			if(!bundlesToStart.contains(item.getKey())){
				dontStart.add(item.getValue());
			}
		}
		return items.values();
	}

	/**
	 * After install we need to update the map of installed bundles.
	 * @param installedBundles
	 */
	private static void updateInstalledBundlesMap(List<RemotePackage> installedBundles) {
		// The first install of a name-and-version key stores 0, and each later install adds 1.
		// Non-bundle packages are stored under the object itself with 0. A bundle whose name or
		// version cannot be read is not recorded.
		for (int i = 0; i < installedBundles.size(); i++) {
			Object next = installedBundles.get(i);
			if (next instanceof RemoteBundle) {
				RemoteBundle bundle = (RemoteBundle) next;
				try {
					String key = Helper.getBundleNameAndVersion(bundle.getSymbolicName(), bundle.getVersion());
					if (INSTALLED_BUNDLES_MAP.containsKey(key)) {
						int newValue = INSTALLED_BUNDLES_MAP.get(key).intValue() + 1;
						INSTALLED_BUNDLES_MAP.put(key, newValue);
					} else {
						INSTALLED_BUNDLES_MAP.put(key, 0);
					}
				} catch (IAgentException e) {
				}
			} else {
				INSTALLED_BUNDLES_MAP.put(next, 0);
			}
		}
	}
}
