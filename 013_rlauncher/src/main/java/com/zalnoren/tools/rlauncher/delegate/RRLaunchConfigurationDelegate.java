/*
 * Runs a launch configuration on a remote OSGi framework reached through a device connection, and
 * attaches a debugger or profiler to the restarted remote VM. Eclipse calls getLaunch first, which
 * opens a customizer session and returns either a launch supplied by a customizer or one
 * RemoteLaunch shared by every configuration with the same transport id and type. launch then
 * serializes work per device, notifies customizers, obtains a DeviceConnector, restarts the remote
 * VM, registers a Framework in the model, and installs bundles; on failure it unwinds these steps.
 * remoteVMStarted builds a socket-attach connect map and retries the attach, asking the user from
 * the third attempt on. The instance also listens for terminate events to detach frameworks and
 * source containers.
 */
package com.zalnoren.tools.rlauncher.delegate;

import com.zalnoren.tools.common.PluginUtilities;
import com.zalnoren.tools.common.ui.UIUtils;
import com.zalnoren.tools.common.ui.lm.LMUI;
import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.spi.ConnectionManager;
import com.zalnoren.tools.iagent.client.spi.DeviceConnectorSpi;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.osgimanagement.model.FrameworkConnectionListener;
import com.zalnoren.tools.osgimanagement.model.Model;
import com.zalnoren.tools.rlauncher.NLSMessages;
import com.zalnoren.tools.rlauncher.RLauncherPlugin;
import com.zalnoren.tools.rlauncher.devicetype.CustomizerMonitor;
import com.zalnoren.tools.rlauncher.devicetype.RemoteLaunchCustomizer;
import com.zalnoren.tools.rlauncher.preferences.RLauncherPreferencesPage;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMConnector;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Each registered remote launch customizer gets the first chance at most steps: providing the
 * launch, the connector, VM arguments, the connect map and the agent attach. The default behaviour
 * here is used only when every customizer declines by returning null or false.
 */
public class RRLaunchConfigurationDelegate extends LaunchConfigurationDelegate
		implements IDebugEventSetListener {

	/**
	 * The MBS_*_MODE strings are passed to restartVM as the runtime mode; run mode maps to an
	 * empty string rather than to "run".
	 */
	protected static final String MBS_DEBUG_MODE = "debug";
	protected static final String MBS_RUN_MODE = "";
	protected static final String MBS_PROFILE_MODE = "profile";

	/**
	 * A CoreException with this status code makes doAttachAgentAttempts rethrow at once instead of
	 * waiting and retrying.
	 */
	protected static final int ERR_INTERRUPT_LAUNCH = 1000;

	/**
	 * Monitor that waitToConnect waits on, in timed slices, between checks of whether the remote
	 * VM is active.
	 */
	private final Object lock = new Object();

	/**
	 * Registration happens only when the debug plugin is available; without it handleDebugEvents
	 * is never called and terminated processes keep their frameworks.
	 */
	public RRLaunchConfigurationDelegate() {
		DebugPlugin manager = DebugPlugin.getDefault();
		if (manager != null)
			manager.addDebugEventListener(this);
	}

	/**
	 * Picks the ILaunch the launch method will receive: the first customizer that returns an agent
	 * launch wins, otherwise the shared OSGi launch for this transport is reused or created.
	 */
	public ILaunch getLaunch(ILaunchConfiguration configuration,
			String launchMode) throws CoreException {
		// beginLaunch runs before the customizer list is read here; the matching endLaunch is in
		// the finally block of launch, so every getLaunch call needs a following launch call.
		initializeCustomizers(configuration);
		ILaunch debugLaunch = getAgentLaunchFromCustomizers(configuration,
				launchMode, LauncherCustomizers.getCurrentCustomizers());
		if (debugLaunch != null) {
			return debugLaunch;
		}
		return getOSGiLaunch(configuration, launchMode);
	}

	/**
	 * Progress is split into 100 units: 5 for LMUI.verify, 10 for pre-launch, 5 for connecting, 5
	 * for initialize, 25 for restartVM, 5 for addFramework, 5 for the console, 30 for bundles and
	 * 10 for postLaunch.
	 */
	public void launch(ILaunchConfiguration configuration, String launchMode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {
		final SubMonitor sub = SubMonitor.convert(monitor, 100);
		sub.setTaskName("Checking status of your licence...");
		LMUI.verify(sub.newChild(5));
		// Becomes true only after postLaunch has run and the monitor is not canceled; any
		// exception or cancel leaves it false so the finally block undoes the partial launch.
		boolean successful = false;
		LaunchProcess process = null;
		LaunchSemaphores.Lock launchLock = null;
		// A one-element array so the anonymous connection listener and the finally block can see
		// the Framework assigned later in the try block.
		final Framework[] fw = new Framework[1];
		try {
			sub.setTaskName("Waiting for other launches on the device...");
			// Held until the innermost finally, which unlocks it even when cleanup or endLaunch
			// throws.
			launchLock = LaunchSemaphores.acquireSemaphore(configuration);
			final List<RemoteLaunchCustomizer> customizersList = LauncherCustomizers
					.getCurrentCustomizers();
			sub.setTaskName("Prelaunch preparations...");
			// The monitor is handed to customizers before the launcher exists; setLauncher fills
			// it in only after the connector is obtained and the launcher initialized.
			CustomizerMonitorImpl customizerMonitor = new CustomizerMonitorImpl();
			preLaunchNotification(configuration, launchMode, launch,
					customizersList, sub.newChild(10), customizerMonitor);
			preLaunch(launch);
			sub.setTaskName("Connecting to the remote OSGi environment...");
			// The first customizer returning a connector is used; otherwise getConnector opens a
			// pooled connection from the configuration's transport attributes.
			DeviceConnector dConnector = getConnectorFromCustomizers(
					configuration, launchMode, launch, customizersList,
					sub.newChild(5));
			final RLauncher launcher = new RLauncherImpl(dConnector);
			launcher.initialize(launch, configuration, this, sub.newChild(5));
			customizerMonitor.setLauncher(launcher);
			try {
				// A null process is tolerated below: the framework is then added with a null
				// identifier and is not linked to any process.
				process = launcher.startLaunchProcess(launch, customizersList);
			} catch (IAgentException e) {
				throw RLauncherPlugin.newException(
						IStatus.ERROR,
						"Unable to start launch process", e);
			}
			String[] args = getVMArguments(configuration, launchMode,
					customizersList);
			// The remote VM is restarted with the merged VM arguments and the MBS mode derived
			// from the Eclipse launch mode, e.g. debug maps to "debug" and run to "".
			launcher.restartVM(args, launchMode,
					getMBSRuntimeMode(configuration, launchMode),
					sub.newChild(25));
			// Waits a bounded time for the VM to come back; it returns without error even if the
			// VM never reports active, and later steps then fail on their own.
			waitToConnect(dConnector);
			addToLaunchHistory(configuration, launchMode, null);
			String identifier = null;
			if (process != null)
				identifier = process.getLabel();
			// The framework is named after the launch process label so it can be matched to this
			// launch in the model.
			fw[0] = Util.addFramework(dConnector, identifier, sub.newChild(5));
			// A PMP port reported by the connector is copied into the framework configuration so
			// later connections to this framework use the same port.
			Integer port = (Integer) dConnector.getProperties().get("pmp-port");
			if (port != null) {
				fw[0].getConfig().putInteger("pmp-port", port);
			}
			// An empty certificate list is treated like an absent one and leaves the framework's
			// signing certificates untouched.
			List certUids = configuration.getAttribute(
					"mtoolkit.rlauncher.sign.certificate.ids", (List) null);
			if (certUids != null && certUids.size() != 0) {
				fw[0].setSignCertificateUids(certUids);
			}
			// The console is reattached on each reconnect, but the listener removes itself on the
			// first disconnect, so only reconnects before that point trigger a reattach.
			fw[0].addConnectionListener(new FrameworkConnectionListener() {
				@Override
				public void disconnected() {
					fw[0].removeConnectionListener(this);
				}

				@Override
				public void connected() {
					try {
						launcher.attachConsole(new NullProgressMonitor());
					} catch (CoreException e) {
						RLauncherPlugin.log(e.getStatus());
					}
				}
			});
			// Linking the process to the framework lets handleDebugEvents remove the framework
			// when the process terminates.
			if (process != null)
				process.setFw(fw[0]);
			launcher.attachConsole(sub.newChild(5));
			launcher.installBundles(fw[0], launch, sub.newChild(30));
			launcher.startConnectionMonitoring();
			postLaunch(launch, dConnector, sub.newChild(10));
			// Computed before postLaunchNotification, so on cancel customizers are still notified,
			// then the cancel exception below triggers the same cleanup as a failure.
			successful = !sub.isCanceled();
			postLaunchNotification(configuration, launchMode, launch,
					customizersList);
			if (sub.isCanceled()) {
				throw new CoreException(Status.CANCEL_STATUS);
			}
		} finally {
			try {
				// Cleanup order matters: the framework leaves the model first, then the process is
				// terminated and customizers are told to terminate before the process loses its
				// framework link.
				if (!successful) {
					try {
						removeFramework(fw[0]);
						if (process != null) {
							process.terminate();
							closeCustomizers(configuration, launchMode, launch,
									LauncherCustomizers.getCurrentCustomizers());
							// do not allow the fw to be removed when
							// launch is terminated
							process.setFw(null);
						}
						// The shared launch is kept if it still holds another LaunchProcess. For
						// example, when two configurations run on one device and the second fails,
						// the first one's process keeps the launch alive; otherwise it is
						// terminated and removed.
						boolean removeLaunch = true;
						for (IProcess p : launch.getProcesses()) {
							if (p instanceof LaunchProcess
									&& !p.equals(process)) {
								removeLaunch = false;
								break;
							}
						}
						if (removeLaunch) {
							launch.terminate();
							DebugPlugin.getDefault().getLaunchManager()
									.removeLaunch(launch);
						}
					} catch (CoreException e) {
						RLauncherPlugin.error("Failed to terminate cleanly", e);
					}
				}
				// Closes the customizer session opened in getLaunch on both the success and
				// failure paths.
				LauncherCustomizers.endLaunch();
			} finally {
				if (launchLock != null) {
					launchLock.unlock();
				}
				monitor.done();
			}
		}
	}

	/**
	 * When the attribute is true (the default), a throwaway Launch for the configuration is added,
	 * terminated and removed at once, so launch listeners see the configuration without leaving a
	 * live entry. Failures are only logged.
	 */
	private static void addToLaunchHistory(ILaunchConfiguration configuration,
			String launchMode, ILaunch launch) {
		try {
			boolean addToHistory = configuration.getAttribute(
					"mtoolkit.rlauncher.addtohistory",
					true);
			if (addToHistory) {
				ILaunch dummyLaunch = new Launch(configuration, launchMode,
						null);
				ILaunchManager lManager = DebugPlugin.getDefault()
						.getLaunchManager();
				lManager.addLaunch(dummyLaunch);
				dummyLaunch.terminate();
				lManager.removeLaunch(dummyLaunch);
			}
		} catch (CoreException e) {
			RLauncherPlugin.error("Failed to add launch to the manager", e);
		}
	}

	/**
	 * Substitutes variables in the whole argument text, splits it on single spaces, and lets each
	 * customizer in turn replace the array; a null result keeps the previous one. Each non-empty
	 * element is then substituted again, so variables introduced by customizers are also resolved.
	 * Quoting is not honoured: "-Dx=a b" becomes the two tokens "-Dx=a" and "b". Tabs are not
	 * separators, and runs of spaces give no empty tokens.
	 */
	protected String[] getVMArguments(ILaunchConfiguration config,
			String launchMode, List<RemoteLaunchCustomizer> customizers) {
		String[] vmArgs = new String[0];
		IStringVariableManager variablesManager = PluginUtilities
				.getStringVariableManager();
		try {
			String vmArgsText = config.getAttribute(
					"mtoolkit.rlauncher.vmarguments",
					"");
			if ((vmArgsText != null) && (vmArgsText.length() > 0)) {
				if (variablesManager != null) {
					try {
						vmArgsText = variablesManager
								.performStringSubstitution(vmArgsText);
					} catch (CoreException e) {
						// On a substitution failure the unsubstituted text is split and used as
						// is.
						RLauncherPlugin.warning(e.getMessage(), e);
					}
				}
				List<String> args = new ArrayList<String>();
				StringTokenizer tokenizer = new StringTokenizer(vmArgsText, " ");
				while (tokenizer.hasMoreTokens()) {
					args.add(tokenizer.nextToken());
				}
				vmArgs = args.toArray(new String[args.size()]);
			}
			for (RemoteLaunchCustomizer customizer : customizers) {
				String[] customizerArgs = customizer.getVMArguments(config,
						launchMode, vmArgs);
				if (customizerArgs != null) {
					vmArgs = customizerArgs;
				}
			}
		} catch (CoreException e) {
			// An error from the configuration or a customizer is logged and the arguments computed
			// so far are kept, possibly an empty array.
			RLauncherPlugin.error("Failed to compute VM arguments", e);
		}
		if (variablesManager != null) {
			for (int i = 0; i < vmArgs.length; i++) {
				if (vmArgs[i].length() > 0) {
					try {
						vmArgs[i] = variablesManager
								.performStringSubstitution(vmArgs[i]);
					} catch (CoreException e) {
						RLauncherPlugin.warning(e.getMessage(), e);
					}
				}
			}
			return vmArgs;
		} else {
			return vmArgs;
		}
	}

	/**
	 * Maps run to "", debug to "debug" and profile to "profile"; any other mode string is returned
	 * unchanged. The configuration is not consulted.
	 */
	protected String getMBSRuntimeMode(ILaunchConfiguration configuration,
			String launchMode) {
		if (ILaunchManager.RUN_MODE.equals(launchMode)) {
			return MBS_RUN_MODE;
		} else if (ILaunchManager.DEBUG_MODE.equals(launchMode)) {
			return MBS_DEBUG_MODE;
		} else if ("profile".equals(launchMode)) {
			return MBS_PROFILE_MODE;
		}
		return launchMode;
	}

	/**
	 * Extension hook with an empty default body; subclasses may override it.
	 */
	protected void beforeInstallBundles(ILaunch launch,
			DeviceConnector connector, BundlesInstaller bundlesInstaller)
			throws CoreException {
	}

	protected void afterInstallBundles(ILaunch launch,
			DeviceConnector connector, BundlesInstaller bundlesInstaller)
			throws CoreException {
	}

	/**
	 * Invoked before the process of launch is started.
	 */
	protected void preLaunch(ILaunch launch) throws CoreException {

	}

	/**
	 * Invoked after the bundles are installed.
	 */
	protected void postLaunch(ILaunch launch, DeviceConnector connector,
			IProgressMonitor monitor) throws CoreException {

	}

	/**
	 * Customizers are called in list order and share one progress monitor; an exception from one
	 * skips the rest and sends launch into its failure cleanup.
	 */
	private static void preLaunchNotification(ILaunchConfiguration configuration,
			String launchMode, ILaunch launch,
			List<RemoteLaunchCustomizer> customizers, IProgressMonitor monitor,
			CustomizerMonitor customizerMonitor) throws CoreException {
		for (RemoteLaunchCustomizer customizer : customizers) {
			customizer.preLaunch(configuration, launchMode, launch, monitor,
					customizerMonitor);
		}
	}

	private static void initializeCustomizers(ILaunchConfiguration configuration)
			throws CoreException {
		LauncherCustomizers.beginLaunch(configuration);
	}

	/**
	 * Called after bundles are installed, including on a canceled run, before the cancel is
	 * reported.
	 */
	private static void postLaunchNotification(
			ILaunchConfiguration configuration, String launchMode,
			ILaunch launch, List<RemoteLaunchCustomizer> customizers)
			throws CoreException {
		for (RemoteLaunchCustomizer customizer : customizers) {
			customizer.postLaunch(configuration, launchMode, launch);
		}
	}

	/**
	 * Used only on the failure path; an exception stops the remaining customizers and is logged by
	 * the caller's catch.
	 */
	private static void closeCustomizers(ILaunchConfiguration configuration,
			String launchMode, ILaunch launch,
			List<RemoteLaunchCustomizer> customizers) throws CoreException {
		for (RemoteLaunchCustomizer customizer : customizers) {
			customizer.terminate(configuration, launchMode, launch);
		}
	}

	/**
	 * Returns the first non-null launch offered by a customizer, or null when none applies.
	 */
	private static ILaunch getAgentLaunchFromCustomizers(
			ILaunchConfiguration configuration, String launchMode,
			List<RemoteLaunchCustomizer> list) throws CoreException {
		for (RemoteLaunchCustomizer customizer : list) {
			ILaunch debugLaunch = customizer.getAgentsLaunch(configuration,
					launchMode);
			if (debugLaunch != null) {
				return debugLaunch;
			}
		}
		return null;
	}

	private DeviceConnector getConnectorFromCustomizers(
			ILaunchConfiguration configuration, String launchMode,
			ILaunch launch, List<RemoteLaunchCustomizer> customizers,
			IProgressMonitor monitor) throws CoreException {
		for (RemoteLaunchCustomizer customizer : customizers) {
			DeviceConnector connector = customizer.getDeviceConnector(
					configuration, launchMode, launch, monitor);
			if (connector != null) {
				return connector;
			}
		}
		return getConnector(configuration, launchMode, launch, monitor);
	}

	/**
	 * Scans live launches for a RemoteLaunch whose configuration has the same transport id and
	 * type; the loop does not stop, so the last match wins. A reused launch is switched to the
	 * requested mode. Otherwise a new RemoteLaunch is built on a device-level working copy with
	 * its own source lookup director. Either way, this configuration's source containers are then
	 * added to the launch's director, so one shared launch can look up sources for several
	 * configurations.
	 */
	protected ILaunch getOSGiLaunch(ILaunchConfiguration configuration,
			String launchMode) throws CoreException {
		ILaunch osgiLaunch = null;
		String currentId = configuration.getAttribute(
				"mtoolkit.rlauncher.transport.id", "");
		String currentType = configuration.getAttribute(
				"mtoolkit.rlauncher.transport.type", "");
		ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager()
				.getLaunches();
		for (int i = 0; i < launches.length; i++) {
			if (launches[i] instanceof RemoteLaunch
					&& !launches[i].isTerminated()) {
				ILaunchConfiguration config = launches[i]
						.getLaunchConfiguration();
				String existingTransportId = config.getAttribute(
						"mtoolkit.rlauncher.transport.id", "");
				String existingTransportType = config.getAttribute(
						"mtoolkit.rlauncher.transport.type", "");
				if (currentId.equals(existingTransportId)
						&& currentType.equals(existingTransportType)) {
					osgiLaunch = launches[i];
				}
			}
		}
		if (osgiLaunch != null && !osgiLaunch.getLaunchMode().equals(launchMode)) {
			((RemoteLaunch)osgiLaunch).setLaunchMode(launchMode);
		}
		if (osgiLaunch == null) {
			// The default createDeviceLaunch never returns null, but an override may, so null is
			// checked.
			ILaunchConfiguration deviceConfig = createDeviceLaunch(
					configuration, currentId, currentType);
			if (deviceConfig == null) {
				throw RLauncherPlugin.newException(IStatus.ERROR,
						"Unable to create aggregated launch configuration",
						null);
			}
			ISourceLookupDirector sourceLookupDirector = new RemoteLaunchSourceLookupDirector();
			sourceLookupDirector.initializeDefaults(deviceConfig);
			osgiLaunch = new RemoteLaunch(deviceConfig, launchMode,
					(ISourceLocator) sourceLookupDirector);
		}
		ISourceLocator locator = osgiLaunch.getSourceLocator();
		if (locator instanceof RemoteLaunchSourceLookupDirector) {
			RemoteLaunchSourceLookupDirector director = (RemoteLaunchSourceLookupDirector) locator;
			director.updateSourceContainers(configuration, true);
		}
		return osgiLaunch;
	}

	/**
	 * Returns an unsaved working copy with output capture and console disabled and marked private,
	 * carrying the transport id and type used to match shared launches. The caller does not save
	 * it.
	 */
	protected ILaunchConfigurationWorkingCopy createDeviceLaunch(
			ILaunchConfiguration configuration, String transportId,
			String transportType) throws CoreException {
		ILaunchConfigurationWorkingCopy copy = configuration.getWorkingCopy();
		copy.setAttribute(DebugPlugin.ATTR_CAPTURE_OUTPUT, false);
		copy.setAttribute("org.eclipse.debug.ui.ATTR_CONSOLE_OUTPUT_ON", false);
		copy.setAttribute("org.eclipse.debug.ui.private", true);
		copy.setAttribute("mtoolkit.rlauncher.transport.id", transportId);
		copy.setAttribute("mtoolkit.rlauncher.transport.type", transportType);
		copy.setMappedResources(configuration.getMappedResources());
		return copy;
	}

	/**
	 * Works on a copy of the configuration, so writing the connect map never changes the user's
	 * stored configuration. Customizers are tried first, then the default socket attach.
	 */
	public void remoteVMStarted(ILaunch debugLaunch,
			ILaunchConfiguration config, String launchMode, Map props,
			IProgressMonitor monitor) throws CoreException {
		RLauncherPlugin
				.debug("RRLaunchConfigurationDelegate.remoteVMStarted(): VM is started, trying to attach debugger/profiler...");
		ILaunchConfiguration attachAgentConfiguration = createConfigurationCopy(
				config, launchMode);
		if (!attachAgentByCustomizers(debugLaunch, attachAgentConfiguration,
				launchMode, props, monitor)) {
			attachAgent(debugLaunch, attachAgentConfiguration, launchMode,
					props, monitor);
		}
	}

	protected ILaunchConfiguration createConfigurationCopy(
			ILaunchConfiguration configuration, String launchMode)
			throws CoreException {
		// ILaunchConfiguration.copy returns a working copy, which setupAgentConnectionMap
		// requires; an override that returns anything else makes the attach fail with an internal
		// error.
		return configuration.copy("attach agent copy");
	}

	/**
	 * Returns false without asking customizers when a connected Java debug target already exists;
	 * attachAgent then sees the same target and returns too. Disconnected targets are removed
	 * first so customizers start from a clean launch.
	 */
	private static boolean attachAgentByCustomizers(ILaunch debugLaunch,
			ILaunchConfiguration config, String launchMode, Map props,
			IProgressMonitor monitor) throws CoreException {
		for (IDebugTarget target : debugLaunch.getDebugTargets()) {
			if (target instanceof IJavaDebugTarget && !target.isDisconnected()) {
				return false;
			} else if (target.isDisconnected()) {
				debugLaunch.removeDebugTarget(target);
			}
		}
		List<RemoteLaunchCustomizer> customizersList = LauncherCustomizers
				.getCurrentCustomizers();
		for (RemoteLaunchCustomizer customizer : customizersList) {
			if (customizer.attachAgent(debugLaunch, config, launchMode, props,
					monitor)) {
				return true;
			}
		}
		return false;
	}

	public void attachAgent(ILaunch debugLaunch,
			ILaunchConfiguration configuration, String launchMode, Map props,
			IProgressMonitor monitor) throws CoreException {
		// Run mode needs no agent, so nothing is attached.
		if (launchMode.equals(ILaunchManager.RUN_MODE)) {
			return;
		}
		if (debugLaunch == null || debugLaunch.isTerminated()) {
			return;
		}
		// A connected Java target means the agent is already attached. Disconnected or terminated
		// targets are dropped so the new target does not appear beside stale ones.
		for (IDebugTarget target : debugLaunch.getDebugTargets()) {
			if (target instanceof IJavaDebugTarget && !target.isDisconnected()) {
				return;
			} else if (target.isDisconnected() || target.isTerminated()) {
				debugLaunch.removeDebugTarget(target);
			}
		}
		setupAgentConnectionMap(debugLaunch, configuration, launchMode, props);
		doAttachAgentAttempts(debugLaunch, configuration, monitor);
	}

	/**
	 * Updates config with information about the remote VM socket required for
	 * attaching JDI
	 * 
	 * @param launchMode
	 *            - mode for which to attach the agent
	 * @param props
	 *            - launch properties, containing information about the socket
	 *            (if any available)
	 */
	protected void setupAgentConnectionMap(ILaunch debugLaunch,
			ILaunchConfiguration configuration, String launchMode, Map props)
			throws CoreException {
		// The connect map is written back into the configuration, which only a working copy
		// allows.
		if (!(configuration instanceof ILaunchConfigurationWorkingCopy)) {
			throw RLauncherPlugin.newException(IStatus.ERROR,
					"Internal error: Cannot setup debugger/profiler attach",
					null);
		}
		if (setupAgentConnectionMapByCustomizers(debugLaunch, configuration,
				launchMode, props)) {
			return;
		}
		doSetupAgentConnectionMap(debugLaunch, configuration, launchMode, props);
	}

	/**
	 * Fills the connect map: the timeout comes from preferences; the port is the configured debug
	 * port (default 8000) only in debug mode with auto-detect off, otherwise an existing port is
	 * kept or one is derived from the VM properties; the hostname defaults to the transport id.
	 * For example, debug mode with auto-detect on and props address "host:8787" gives port "8787".
	 */
	protected void doSetupAgentConnectionMap(ILaunch debugLaunch,
			ILaunchConfiguration configuration, String launchMode, Map props)
			throws CoreException {
		Map argMap = configuration.getAttribute(
				IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP,
				(Map) null);
		if (argMap == null) {
			argMap = new HashMap();
		}

		argMap.put("timeout", Long.toString(RLauncherPreferencesPage
				.getDebugProfileAttachTimeout()));
		final boolean autoDetectDebug = configuration.getAttribute(
				"mtoolkit.rlauncher.auto.detect.debug",
				true);
		if ("debug".equals(launchMode) && !autoDetectDebug) {
			int debugPort = configuration.getAttribute(
					"debug.port",
					8000);
			argMap.put("port", new Integer(debugPort).toString());
		} else if (argMap.get("port") == null) {
			argMap.put("port", getAgentPortFromModeProperties(launchMode, props));
		}
		if (argMap.get("hostname") == null) {
			argMap.put("hostname",
					configuration.getAttribute("mtoolkit.rlauncher.transport.id",
							(String) null));
		}
		// Only a working copy can store the map; for any other configuration the computed map is
		// discarded.
		if (configuration instanceof ILaunchConfigurationWorkingCopy) {
			((ILaunchConfigurationWorkingCopy) configuration)
					.setAttribute(
							IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP,
							argMap);
		}
	}

	/**
	 * Only debug and profile modes can yield a port; any other mode throws. Run mode never arrives
	 * here because attachAgent returns early.
	 */
	private static String getAgentPortFromModeProperties(String launchMode,
			Map props) throws CoreException {
		if ("debug".equals(launchMode)) {
			return getAgentPortForDebugMode(props);
		} else if ("profile".equals(launchMode)) {
			return getAgentPortForProfileMode(props);
		}
		throw RLauncherPlugin.newException(IStatus.ERROR,
				"Trying to launch in unsupported mode: " + launchMode, null);
	}

	/**
	 * The "net" property makes profiling fail with an error; "attach", then "listen", is used
	 * directly as the port; otherwise the debug "address" rule applies.
	 */
	private static String getAgentPortForProfileMode(Map props)
			throws CoreException {
		if (props.get("net") != null) {
			throw RLauncherPlugin
					.newException(
							IStatus.ERROR,
							"Attaching profiling agent in server (device client) mode is not supported",
							null);
		} else if (props.get("attach") != null) {
			return (String) props.get("attach");
		} else if (props.get("listen") != null) {
			return (String) props.get("listen");
		}
		return getAgentPortForDebugMode(props);
	}

	/**
	 * Takes the text after the first colon of "address": "host:8787" gives "8787", and "8787" is
	 * returned whole. A missing address is an error because the agent port cannot be known.
	 */
	private static String getAgentPortForDebugMode(Map props)
			throws CoreException {
		String address = (String) props.get("address");
		if (address == null) {
			throw RLauncherPlugin.newException(IStatus.ERROR,
					"Debugging/profiling agent is waiting on undetermined port",
					null);
		}
		int idx = address.indexOf(':');
		if (idx == -1) {
			return address;
		}
		return address.substring(idx + 1);
	}

	/**
	 * Returns true as soon as one customizer reports it has set up the map, which skips the
	 * default setup.
	 */
	private static boolean setupAgentConnectionMapByCustomizers(
			ILaunch debugLaunch, ILaunchConfiguration configuration,
			String launchMode, Map props) throws CoreException {
		List<RemoteLaunchCustomizer> customizersList = LauncherCustomizers
				.getCurrentCustomizers();
		for (RemoteLaunchCustomizer customizer : customizersList) {
			if (customizer.setupAgentConnectionMap(debugLaunch, configuration,
					launchMode, props)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Attaches the debugger/profiler to the remote process
	 * 
	 * @param debugLaunch
	 *            - launch.
	 * @param configuration
	 *            - contains the connect map (host and port on which the
	 *            remote JVM is waiting for connection)
	 * @param monitor
	 *            - status monitor
	 */
	protected void doAttachAgent(ILaunch debugLaunch,
			ILaunchConfiguration configuration, IProgressMonitor monitor)
			throws CoreException {
		// Reads back the connect map stored by setupAgentConnectionMap in the same configuration
		// copy.
		Map argMap = configuration.getAttribute(
				IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP,
				(Map) null);
		RLauncherPlugin
				.debug("RRLaunchConfigurationDelegate.doAttachAgent(): Attach debugger with arguments: "
						+ argMap);
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		// The launch is registered with the manager before connecting, so the debug target the
		// connector creates belongs to a registered launch.
		manager.addLaunch(debugLaunch);
		connectSocketAttachConnector(debugLaunch, monitor, argMap);
	}

	/**
	 * Tries once; if that fails for any reason other than ERR_INTERRUPT_LAUNCH, it sleeps 2
	 * seconds and keeps retrying. Attempt 2 runs silently and from attempt 3 the user is asked
	 * each time. The loop ends only on success or when a cancel exception propagates. If every
	 * attempt failed and the launch has no processes or debug targets, it is removed from the
	 * manager.
	 */
	private void doAttachAgentAttempts(ILaunch debugLaunch,
			ILaunchConfiguration configuration, IProgressMonitor monitor)
			throws CoreException {
		Map argMap = configuration.getAttribute(
				IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP,
				(Map) null);
		RLauncherPlugin
				.debug("RRLaunchConfigurationDelegate.doAttachAgentAttempts(): Attach debugger with arguments: "
						+ argMap);
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		manager.addLaunch(debugLaunch);
		boolean successful = false;
		try {
			RLauncherPlugin
					.debug("RRLaunchConfigurationDelegate.doAttachAgent(): Attach debugger, first attempt!");
			doAttachAgent(debugLaunch, configuration, monitor);
			RLauncherPlugin
					.debug("RRLaunchConfigurationDelegate.doAttachAgent(): First attempt is successful!");
			successful = true;
		} catch (CoreException e) {
			if (e.getStatus().getCode() == ERR_INTERRUPT_LAUNCH) {
				// debugging process is interrupted by user
				throw e;
			}
			RLauncherPlugin
					.debug("RRLaunchConfigurationDelegate.doAttachAgent(): First attempt failed: "
							+ e);
			RLauncherPlugin.debug(e);
			// wait before retrying
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				// Ignore this one
			}
			// The first attempt counts as 1, so the loop starts at attempt 2, the last attempt
			// made without asking the user.
			int attempt = 1;
			while (!successful) {
				attempt++;
				RLauncherPlugin
						.debug("RRLaunchConfigurationDelegate.doAttachAgent(): Attach debugger, attempt: "
								+ attempt + '!');
				successful = retryAttachAgent(debugLaunch, configuration,
						attempt, monitor);
			}
		} finally {
			RLauncherPlugin
					.debug("RRLaunchConfigurationDelegate.doAttachAgent(): sucessful = "
							+ successful);
			if (!successful && !debugLaunch.hasChildren()) {
				RLauncherPlugin
						.debug("RRLaunchConfigurationDelegate.doAttachAgent(): Attach agent failed. Removing launch");
				manager.removeLaunch(debugLaunch);
			}
		}
	}

	/**
	 * Attempts below 3 retry without asking. From attempt 3, a modal dialog runs on the UI thread
	 * through syncExec, and its choice is carried back in a one-element array.
	 */
	private boolean retryAttachAgent(final ILaunch debugLaunch,
			ILaunchConfiguration configuration, int attempt,
			IProgressMonitor monitor) throws CoreException {
		final int[] returnCode = new int[1];
		if (attempt < 3) {
			returnCode[0] = 0;
		} else {
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

				public void run() {
					final int[] returnCodes = new int[] { 0, 1 };
					final String[] buttonsAttachAgent = new String[] {
							NLSMessages.DialogsConstants_Button_Try_Again,
							NLSMessages.DialogsConstants_Button_Text_Cancel };

					ILaunchConfiguration config = debugLaunch
							.getLaunchConfiguration();
					String dialogMessage = NLS.bind(
							NLSMessages.DialogsConstants_Attach_Agent_Failed,
							config.getName());
					MessageDialog dialog = new MessageDialog(UIUtils
							.getActiveWorkbenchShell(),
							NLSMessages.DialogsConstants_Attach_Agent, null,
							dialogMessage, MessageDialog.QUESTION, buttonsAttachAgent,
							IDialogConstants.CANCEL_ID);

					dialog.setBlockOnOpen(true);
					dialog.open();
					int code = dialog.getReturnCode();
					// Button index 0 means try again and 1 means cancel; a negative code, as when
					// the dialog is closed without a button, is treated as cancel.
					if (code > -1) {
						returnCode[0] = returnCodes[dialog.getReturnCode()];
					} else {
						returnCode[0] = 1;
					}
				}
			});
		}
		switch (returnCode[0]) {
		// A failed retry is only logged and returns false, so the caller loops to the next
		// attempt.
		case 0:
			try {
				doAttachAgent(debugLaunch, configuration, monitor);
				return true;
			} catch (CoreException e) {
				RLauncherPlugin
						.debug("RRLaunchConfigurationDelegate.doAttachAgent(): Attempt "
								+ attempt + " failed!" + e);
			}
			break;
		case 1:
			// Cancel ends the retry loop by propagating out of doAttachAgentAttempts, whose
			// finally block may then remove the launch.
			throw new CoreException(Status.CANCEL_STATUS);
		}
		return false;
	}

	/**
	 * Uses the standard JDT socket-attach connector with the connect map's hostname, port and
	 * timeout; a missing connector is an error.
	 */
	private static void connectSocketAttachConnector(ILaunch debugLaunch,
			IProgressMonitor monitor, Map argMap) throws CoreException {
		IVMConnector connector = JavaRuntime
				.getVMConnector(IJavaLaunchConfigurationConstants.ID_SOCKET_ATTACH_VM_CONNECTOR);
		if (connector == null) {
			throw RLauncherPlugin.newException(IStatus.ERROR,
					"No socket attach connector found. Cannot attach to remote VM",
					null);
		}
		connector.connect(argMap, monitor, debugLaunch);
		return;
	}

	/**
	 * Does nothing if the timeout preference is below 3. Otherwise it checks up to 3 times whether
	 * the VM is active, waiting timeout/3 milliseconds after each failed check; for example, 9000
	 * gives checks separated by waits of 3000. An agent exception counts as not active, interrupts
	 * are ignored, and it returns normally even if the VM never becomes active.
	 */
	private void waitToConnect(DeviceConnector dConnector) throws CoreException {
		long timeout = RLauncherPreferencesPage.getFrameworkConnectTimeout();
		if (timeout < 3) {
			return;
		}
		synchronized (this.lock) {
			for (int i = 0; i < 3; i++) {
				try {
					if (dConnector.getVMManager().isVMActive()) {
						return;
					}
				} catch (IAgentException e) {
					// continue
				}
				try {
					this.lock.wait(timeout / 3);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Builds connection properties from the configuration, with MBSA3 ports defaulting to 5670 and
	 * 5671, and gets a pooled connector for the transport type and id. If the connector exposes
	 * its connection manager and has no active control connection, the user may be asked whether
	 * to continue; answering No cancels.
	 */
	public DeviceConnector getConnector(
			final ILaunchConfiguration configuration,
			final String launchMode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException
	{
		final SubMonitor subMonitor = SubMonitor.convert(monitor);
		try {
			subMonitor.beginTask("Establishing connection", 3); //$NON-NLS-1$
			ConnectionPool connectionPoolInstance = ConnectionPool.getInstace();
			subMonitor.worked(1);

			String transportType = configuration.getAttribute(
					"mtoolkit.rlauncher.transport.type", "");
			String deviceIP = configuration.getAttribute(
					"mtoolkit.rlauncher.transport.id", "");
			int mbsa3Port = configuration.getAttribute("mbsa3-port",
					5670);
			int mbsa3PortRangeEnd = configuration.getAttribute("mbsa3-port-end",
					5671);
			// -1 marks an unset PMP port, which is then left out of the properties entirely.
			int iagentPMPPort = configuration.getAttribute("pmp-port",-1);
			boolean isTemporary = configuration.getAttribute("framework-connection-temporary",false);
			Dictionary properties = new Hashtable();
			if(iagentPMPPort != -1)
				properties.put("pmp-port", new Integer(iagentPMPPort));
			properties.put("mbsa3-port", new Integer(mbsa3Port));
			properties.put("mbsa3-port-end", new Integer(mbsa3PortRangeEnd));
			properties.put("framework-connection-temporary", isTemporary);
			// This child monitor is shared with the dialog runnable; syncExec finishes before the
			// cancel flag is read below, so the No answer is always seen.
			final SubMonitor sub = subMonitor.newChild(1);
			DeviceConnector dConnector = connectionPoolInstance.getConnection(transportType, deviceIP, properties, sub);
			subMonitor.worked(1);
			if (dConnector instanceof DeviceConnectorSpi) {
				DeviceConnectorSpi connectorSpi = (DeviceConnectorSpi) dConnector;
				ConnectionManager manager = connectorSpi.getConnectionManager();
				// 2 is the control connection type
				if (!RLauncherPreferencesPage.dontShowMissingCtrlConDlg() && manager.getActiveConnection(2) == null) {
					final Display display = PlatformUI.getWorkbench().getDisplay();
					display.syncExec(new Runnable() {

						public void run() {
							Shell shell = UIUtils.getActiveWorkbenchShell();
							IPreferenceStore store = RLauncherPlugin.getDefault().getPreferenceStore();
							MessageDialogWithToggle dialog = MessageDialogWithToggle
									.openYesNoQuestion( shell
											, NLSMessages.RRLaunchConfigurationDelegate_CtrlNotAvailDlgTitle
											, NLSMessages.RRLaunchConfigurationDelegate_CtrlNotAvailDlgMsg
											, null
											, false
											, store
											, "rlauncher_dont_show_missig_ctrl_con"
											);
							// The toggle state is stored explicitly under the same key the dialog
							// was given, so the preference is set even if the dialog itself does
							// not save it.
							store.setValue( "rlauncher_dont_show_missig_ctrl_con"
									, dialog.getToggleState()
									);
							if (dialog.getReturnCode() == IDialogConstants.NO_ID) {
								sub.setCanceled(true);
							}
						}
					});
				}
			}
			if (sub.isCanceled()) {
				throw new CoreException(Status.CANCEL_STATUS);
			}
			if (dConnector != null) {
				return dConnector;
			}
		} catch (IAgentException e) {
			// An agent error that occurs while the user is canceling is reported as a cancel
			// rather than as a connection failure.
			if (subMonitor.isCanceled()) {
				throw new CoreException(Status.CANCEL_STATUS);
			}
			throw RLauncherPlugin.newException(IStatus.ERROR,
					"Failed to establish connection", e);
		}
		// Reached only when the pool returned null without throwing.
		throw RLauncherPlugin.newException(IStatus.ERROR,
				"Unable to connect to remote framework", null);
	}

	/**
	 * On a terminate event from an AbstractProcess: a LaunchProcess's framework is removed from
	 * the model and unlinked, the configuration's source containers are removed from the shared
	 * director, and for the socket transport the process is dropped from the launch when others
	 * remain. For example, with processes A and B on one socket launch, A's termination removes A,
	 * while B's later termination leaves B in place because it is then the only process.
	 */
	public void handleDebugEvents(DebugEvent[] events) {
		for (DebugEvent event : events) {
			if (event.getKind() == DebugEvent.TERMINATE
					&& event.getSource() instanceof AbstractProcess) {
				AbstractProcess process = (AbstractProcess) event.getSource();
				ILaunch launch = process.getLaunch();
				ILaunchConfiguration configuration = launch
						.getLaunchConfiguration();
				// Launches without a configuration are skipped, since source containers and the
				// transport type are keyed by it.
				if (configuration != null) {
					if (process instanceof LaunchProcess) {
						LaunchProcess lprocess = (LaunchProcess) process;
						removeFramework(lprocess.getFw());
						lprocess.setFw(null);
					}
					ISourceLocator locator = launch.getSourceLocator();
					if (locator instanceof RemoteLaunchSourceLookupDirector) {
						RemoteLaunchSourceLookupDirector director = (RemoteLaunchSourceLookupDirector) locator;
						director.removeSourceContainers(configuration);
					}
					try {
						String currentType = configuration.getAttribute(
								"mtoolkit.rlauncher.transport.type", "");
						if ("socket"
										.equals(currentType)
								&& launch.getProcesses().length > 1) {
							launch.removeProcess(process);
						}
					} catch (CoreException e) {
					}
				}
			}
		}
	}

	/**
	 * Detaches the framework from its parent model; a null framework or one with no parent is left
	 * alone, which makes repeated calls harmless.
	 */
	private static void removeFramework(Framework fw) {
		if (fw != null) {
			Model parent = fw.getParent();
			if (parent != null) {
				parent.removeElement(fw);
			}
		}
	}
}
