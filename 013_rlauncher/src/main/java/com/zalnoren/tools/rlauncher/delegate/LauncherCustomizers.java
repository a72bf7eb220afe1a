/*
 * Looks up launch customizers registered for a device type in the extension registry and wraps
 * each one so its class is loaded only on first use. A launch calls beginLaunch on its thread to
 * read the configuration's device type and store the matching customizers in a thread-local list.
 * Until endLaunch clears that list, getCurrentCustomizers on the same thread returns it. Other
 * threads, or calls made before beginLaunch, get an empty list.
 */
package com.zalnoren.tools.rlauncher.delegate;

import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.rlauncher.RLauncherPlugin;
import com.zalnoren.tools.rlauncher.devicetype.CustomizerMonitor;
import com.zalnoren.tools.rlauncher.devicetype.RemoteLaunchCustomizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Manager for launch customizers as they are defined in the {@link #CUSTOMIZERS_EXT_POINT}
 * extension point. 
 */
public final class LauncherCustomizers {

	/** Identifier of the extension point */
	private static final String CUSTOMIZERS_EXT_POINT = "com.zalnoren.tools.rlauncher.launchCustomizers";
	/** Identifier of the <code>type</code> attribute */
	private static final String TYPE_ATTR = "type";
	/** Identifier of the <code>class</code> attribute */
	private static final String CLASS_ATTR = "class";

	/**
	 * Each thread has its own list, and null means no launch is in progress on that thread;
	 * beginLaunch sets it and endLaunch resets it to null.
	 */
	private static ThreadLocal<List<RemoteLaunchCustomizer>> customizers = new ThreadLocal<List<RemoteLaunchCustomizer>>();

	private final IExtensionRegistry registry;

	public LauncherCustomizers(IExtensionRegistry registry) {
		this.registry = registry;
	}

	/**
	 * @param deviceType the device type to get customizers for
	 * @return list of all registered {@link RemoteLaunchCustomizer customizers}
	 *         for the given <code>type</code>
	 */
	public List<RemoteLaunchCustomizer> getCustomizers(String deviceType) {
		// A configuration without a device type attribute arrives here as null and gets an
		// immutable empty list without touching the registry.
		if (deviceType == null) {
			return Collections.emptyList();
		}

		// read all configuration elements
		List<IConfigurationElement> suitableElements = getSuitableConfigurationElements(deviceType);

		// wrap all remote launch customizers
		return wrapCustomizers(suitableElements);
	}

	/**
	 * An element is kept only if its type equals the device type exactly and it declares a class;
	 * calling equals on deviceType keeps a missing type attribute from throwing.
	 */
	private List<IConfigurationElement> getSuitableConfigurationElements(String deviceType) {
		IConfigurationElement[] elements = registry.getConfigurationElementsFor(CUSTOMIZERS_EXT_POINT);
		List<IConfigurationElement> suitableElements = new ArrayList<IConfigurationElement>(elements.length);

		for (IConfigurationElement element : elements) {
			// Elements without a class are dropped silently here, so the wrapper constructor's
			// class check does not fail for elements that pass this filter.
			if (deviceType.equals(element.getAttribute(TYPE_ATTR)) && element.getAttribute(CLASS_ATTR) != null) {
				suitableElements.add(element);
			}
		}
		return suitableElements;
	}

	public static void beginLaunch(ILaunchConfiguration configuration) throws CoreException {
		// Clearing first means that if reading the configuration below throws CoreException, this
		// thread does not keep the list from an earlier launch that never called endLaunch.
		if (customizers.get() != null) {
			endLaunch();
		}

		LauncherCustomizers customizersManager = new LauncherCustomizers(Platform.getExtensionRegistry());
		List<RemoteLaunchCustomizer> customizersList = customizersManager
				.getCustomizers(configuration.getAttribute("mtoolkit.rlauncher.device.type", (String) null));
		customizers.set(customizersList);
	}

	/**
	 * A failing element is logged and skipped, so one bad contribution leaves the rest usable; the
	 * result keeps the registry's element order.
	 */
	private static List<RemoteLaunchCustomizer> wrapCustomizers(List<IConfigurationElement> customizers) {
		List<RemoteLaunchCustomizer> wrappedCustomizers = new ArrayList<RemoteLaunchCustomizer>(customizers.size());
		for (IConfigurationElement element : customizers) {
			try {
				wrappedCustomizers.add(new LaunchCustomizerWrapper(element));
			} catch (CoreException e) {
				RLauncherPlugin.error("Invalid launch customizer encountered", e);
			}
		}
		return wrappedCustomizers;
	}

	public static void endLaunch() {
		customizers.set(null);
	}

	/**
	 * The empty list returned when nothing was set is immutable, so callers must not add to it.
	 */
	public static List<RemoteLaunchCustomizer> getCurrentCustomizers() {
		List<RemoteLaunchCustomizer> customizersList = customizers.get();
		if (customizersList == null) {
			customizersList = Collections.emptyList();
		}
		return customizersList;
	}

	/**
	 * Class used to lazily instantiate a {@link RemoteLaunchCustomizer} implementation
	 * only when the concrete operation is requested.
	 */
	static final class LaunchCustomizerWrapper implements RemoteLaunchCustomizer {

		private final IConfigurationElement element;
		/**
		 * Null until the first forwarded call succeeds, then cached; access is not synchronized.
		 */
		private RemoteLaunchCustomizer delegate;

		/**
		 * Creates launch customizers wrapper for the given <code>element</code>
		 * @param element the configuration element describing the customizer
		 */
		public LaunchCustomizerWrapper(IConfigurationElement element) throws CoreException {
			// Both checks run before the class is loaded, so a malformed contribution fails at
			// wrap time rather than mid-launch.
			if (element.getAttribute(TYPE_ATTR) == null) {
				throw RLauncherPlugin.newException(IStatus.ERROR, "Launch customizers must specify 'type' attribute", null);
			}

			if (element.getAttribute(CLASS_ATTR) == null) {
				throw RLauncherPlugin.newException(IStatus.ERROR, "Launch customizers must specify 'class' attribute", null);
			}
			this.element = element;
		}

		/**
		 * @return the underlying {@link RemoteLaunchCustomizer} instantiated from
		 *         the {@link #element}
		 */
		public RemoteLaunchCustomizer getDelegate() throws CoreException {
			// If createExecutableExtension throws, delegate stays null, so the next call tries to
			// load the class again instead of caching the failure.
			if (delegate == null) {
				// instantiate the delegate only when required
				try {
					delegate = (RemoteLaunchCustomizer) element.createExecutableExtension("class");
				} catch (CoreException e) {
					throw RLauncherPlugin.newException(IStatus.ERROR, "Unable to load remote launcher customizer", e);
				}
			}
			return delegate;
		}

		/**
		 * {@inheritDoc}
		 */
		public void preLaunch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor, CustomizerMonitor customizerMonitor)
				throws CoreException {
			// Each forwarding method goes through getDelegate, so whichever customizer method is
			// called first triggers class loading. A load error surfaces as CoreException from
			// that call.
			getDelegate().preLaunch(configuration, mode, launch, monitor, customizerMonitor);
		}

		/**
		 * {@inheritDoc}
		 */
		public void postLaunch(ILaunchConfiguration configuration, String mode, ILaunch launch) throws CoreException {
			getDelegate().postLaunch(configuration, mode, launch);
		}

		@Override
		public ILaunch getAgentsLaunch(ILaunchConfiguration configuration, String mode) throws CoreException {
			return getDelegate().getAgentsLaunch(configuration, mode);
		}

		@Override
		public String[] getVMArguments(ILaunchConfiguration configuration, String mode, String[] existingArgs) throws CoreException {
			return getDelegate().getVMArguments(configuration, mode, existingArgs);
		}

		@Override
		public boolean attachAgent(ILaunch debugLaunch, ILaunchConfiguration configuration, String mode, Map agentMap, IProgressMonitor monitor)
				throws CoreException {
			return getDelegate().attachAgent(debugLaunch, configuration, mode, agentMap, monitor);
		}

		@Override
		public DeviceConnector getDeviceConnector(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
				throws CoreException {
			return getDelegate().getDeviceConnector(configuration, mode, launch, monitor);
		}

		@Override
		public void terminate(ILaunchConfiguration configuration, String mode, ILaunch launch) throws CoreException {
			getDelegate().terminate(configuration, mode, launch);
		}

		@Override
		public boolean setupAgentConnectionMap(ILaunch debugLaunch, ILaunchConfiguration configuration, String mode, Map agentMap) throws CoreException {
			return getDelegate().setupAgentConnectionMap(debugLaunch, configuration, mode, agentMap);
		}
	}
}
