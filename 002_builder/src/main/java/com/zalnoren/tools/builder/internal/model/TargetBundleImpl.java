/*
 * Models a bundle identified by symbolic name and version, kept as a location string that
 * TargetBundleProcessor builds or parses. Every constructor fixes the name and version, then calls
 * validate, which rejects a null symbolic name. The PDE plugin model and the bundle type are
 * looked up through PDEUtils in initializeBundle. getBundleType and getBundleObject rerun that
 * lookup on every call, choosing the target-platform search for "tp:" locations and the general
 * search otherwise.
 */
package com.zalnoren.tools.builder.internal.model;

import com.zalnoren.tools.builder.internal.processors.TargetBundleProcessor;
import com.zalnoren.tools.builder.spi.AbstractBundleModel;
import com.zalnoren.tools.builder.spi.ComponentBase;
import com.zalnoren.tools.common.PDEUtils;

import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.pde.core.plugin.IPluginModelBase;

public final class TargetBundleImpl extends AbstractBundleModel {

	private final String symbolicName;
	private final String version;
	private String type;
	private IPluginModelBase plugin;

	public TargetBundleImpl(ComponentBase base) {
		super(base);
		// The location is split into an id, taken from x, and a version, taken from y.
		Pair<String, String> idVersionPair = TargetBundleProcessor.parseLocation(getLocation());
		symbolicName = idVersionPair.x();
		version = idVersionPair.y();
		validate();
	}

	public TargetBundleImpl(String scheme, String id, String version) {
		super(TargetBundleProcessor.generateLocation(scheme, id, version));
		symbolicName = id;
		this.version = version;
		validate();
	}

	public TargetBundleImpl(IPluginModelBase plugin) {
		super(generateLocation(plugin));
		BundleDescription description = plugin.getBundleDescription();
		symbolicName = description.getSymbolicName();
		version = description.getVersion() != null ? description.getVersion().toString() : null;
		this.plugin = plugin;
		// The lookup overwrites the plugin just assigned with whatever PDEUtils finds for the
		// generated location.
		initializeBundle();
		validate();
	}

	@Override
	public String getSymbolicName() {
		return symbolicName;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getBundleType() {
		// The lookup runs again on each call, so the result follows the current PDE state.
		initializeBundle();
		return type;
	}

	@Override
	public Object getBundleObject() {
		initializeBundle();
		return plugin;
	}

	@Override
	public boolean isSystemBundle() {
		// The literal name is accepted directly; otherwise the name is compared with the symbolic
		// name of the bundle PDEUtils finds for "system.bundle".
		if ("system.bundle".equals(getSymbolicName())) { //$NON-NLS-1$
			return true;
		}
		IPluginModelBase sB = PDEUtils.findBundle("system.bundle", (String) null); //$NON-NLS-1$
		if (sB != null) {
			BundleDescription sbDesc = sB.getBundleDescription();
			if (sbDesc != null) {
				return getSymbolicName().equals(sbDesc.getSymbolicName());
			}
		}
		return false;
	}

	private void initializeBundle() {
		String location = getLocation();

		if (location.startsWith("tp:")) { //$NON-NLS-1$
			plugin = PDEUtils.findTargetPlatformBundle(symbolicName, version);
		} else if (location.startsWith("ws:")) {
			plugin = PDEUtils.findBundle(symbolicName, version);
		} else {
			plugin = PDEUtils.findBundle(symbolicName, version);
		}

		if (plugin != null) {
			// A bundle that cannot be found is reported as "host".
			type = plugin.isFragmentModel() ? "fragment" : "host"; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			type = "host"; //$NON-NLS-1$
		}
	}

	private void validate() {
		if (symbolicName == null) {
			throw new IllegalStateException("Bundle models must have symbolic name set");
		}
	}

	private static String generateLocation(IPluginModelBase plugin) {
		BundleDescription description = plugin.getBundleDescription();
		// The scheme written here decides which lookup initializeBundle later uses.
		String scheme = PDEUtils.isTargetPlatformBundle(plugin) ? "tp" : "ws";
		String symbolicName = description.getSymbolicName();
		String version = description.getVersion() != null ? description.getVersion().toString() : null;

		return TargetBundleProcessor.generateLocation(scheme, symbolicName, version);
	}
}
