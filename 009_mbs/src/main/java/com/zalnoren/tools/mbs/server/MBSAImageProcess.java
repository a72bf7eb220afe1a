/*
 * Eclipse debug process that builds an emulator image directory, points its config files at a
 * connection port, runs the image's start script and tracks that OS process until termination.
 * createTargetImage has to run first. It generates the image, registers bundle source containers,
 * rewrites the port settings, starts the script, wraps its streams, starts a ProcessMonitor thread
 * and adds itself to the launch. terminate runs the stop script, waits a bounded time for the main
 * process, then fires TERMINATE and unregisters the debug listener. The volatile
 * isTerminated/isTerminating flags are shared between callers of terminate and the ProcessMonitor
 * thread.
 */
package com.zalnoren.tools.mbs.server;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ValidationStatus;
import com.zalnoren.tools.common.PlatformUtils;
import com.zalnoren.tools.mbs.internal.MBSPlugin;
import com.zalnoren.tools.mbs.internal.device.Helper;
import com.zalnoren.tools.rlauncher.delegate.AbstractProcess;
import com.zalnoren.tools.rlauncher.delegate.RemoteLaunchSourceLookupDirector;
import com.zalnoren.tools.rlauncher.devicetype.CustomizerMonitor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.internal.core.StreamsProxy;

public final class MBSAImageProcess extends AbstractProcess implements
		IDebugEventSetListener {

	/**
	 * Script names are resolved in imageBase/mbsa/bin; outside Windows, startOSProcess appends
	 * ".sh" to them.
	 */
	public static final String MBSA_START_FILE = "mbsa_start";
	public static final String MBSA_STOP_FILE = "mbsa_stop";
	public static final String MBSA_BASE_PATH = "mbsa/bin";
	public static final String IMAGE_OUTPUT_FORMAT = "directory";

	private static final String WIN_CONFIGS_LOCATION 							= "/configs/win32";
	private static final String JAVA_WIN_CONFIGS_LOCATION 						= "/java/configs/win32";

	private static final String LINUX_CONFIGS_LOCATION 							= "/configs/linux";
	private static final String JAVA_LINUX_CONFIGS_LOCATION 					= "/java/configs/linux";

	private static final String MACOSX_CONFIGS_LOCATION 						= "/configs/macosx";
	private static final String JAVA_MACOSX_CONFIGS_LOCATION 					= "/java/configs/macosx";

	/**
	 * Property keys and config file names rewritten by configureMBSACore and configureJavaMBSA.
	 */
	private static final String TRANSPORT_PORT_START							= "comms.tcp.transport.server.port.range.start";
	private static final String TRANSPORT_PORT_END							= "comms.tcp.transport.server.port.range.end";

	private static final String RTC_TRANSPORT_DATA							= "rtcclient.transport.data";
	private static final String RTC_TRANSPORT_SECOND_DATA					= "rtcclient.transport.second.data";
	private static final String TM_TRANSPORT_DATA							= "tmclient.transport.data";
	private static final String TM_TRANSPORT_SECOND_DATA					= "tmclient.transport.second.data";
	private static final String MBS_MANAGER_ATTEMPTS 						= "mbs.manager.restart.max";
	private static final String MBS_MANAGER_DEFAULT_TARGET  				= "mbs.manager.default.target.type";
	private static final String COMMS_PRS  									= "mbsap.comms.prs";
	private static final String MBS_MANAGER_PRS								= "mbsap.mbsmanager.prs";
	private static final String JAVA_RTC_CONFIG								= "mbsap.rtcclient.prs";
	private static final String JAVA_TM_CONFIG								= "mbsap.tmclient.prs";

	private static final String MBSA_SYNC_NAME 								= "mbsa.sync.name";

	/**
	 * Milliseconds the main process is given after the stop script finishes, before it is
	 * destroyed.
	 */
	private static final int MBSA_STOP_TIMEOUT								= 8000;

	private ILaunch launch;
	private final ILaunchConfiguration configuration;
	private final String imageBase;
	private ImageDescriptionModel description;
	/**
	 * Volatile because ProcessMonitor reads them from its own thread.
	 */
	private volatile boolean isTerminated						= false;
	private volatile boolean isTerminating 						= false;
	private final int connectionPort;
	/**
	 * Set in terminate from the stop script's exit code, not from the main MBSA process; it stays
	 * 0 if that script had not exited.
	 */
	private int exitValue;
	private Process mbsaProcess;
	private final CustomizerMonitor customizerMonitor;
	private StreamsProxy streamsProxy;

	public MBSAImageProcess(final ILaunch launch,
			final ILaunchConfiguration configuration,
			final String imageBase,
			final int connectionPort,
			final CustomizerMonitor customizerMonitor) {
		super(launch, configuration.getName());

		Assert.isNotNull(imageBase);

		this.launch 				= launch;
		this.configuration 			= configuration;
		this.imageBase 				= imageBase;
		this.connectionPort			= connectionPort;
		this.customizerMonitor		= customizerMonitor;

		// The listener added here is removed at the end of terminate.
		DebugPlugin manager = DebugPlugin.getDefault();

		if (manager != null) {
			manager.addDebugEventListener(this);
		}
	}

	@Override
	public String getLabel() {
		return "mBSA Process";
	}

	/**
	 * Returns an ERROR status if the folder cannot be created or validation fails, CANCEL if no
	 * process was started, and otherwise the image builder's own status, which may carry warnings.
	 */
	public IStatus createTargetImage(final IProgressMonitor monitor) throws CoreException {
		File locationDir = new File(imageBase);
		if (!locationDir.exists()) {
			boolean created = locationDir.mkdirs();
			if (!created) {
				return new Status(IStatus.ERROR, "com.zalnoren.tools.mbsemulator",
						"Unable to create target image folder! \n" + locationDir.getAbsolutePath());
			}
		}

		final ImageBuilder imageBuilder = BuilderCore.retrieveDefaultBuilderSync(monitor);

		// Clearing defaults to true; when the launch configuration turns it off, Helper may still
		// require it for this image.
		boolean clearImageStorage = true;
		try {
			clearImageStorage = configuration.getAttribute("mtoolkit.rlauncher.mbsemulator.clear_storage",
					true);
		} catch (CoreException e) {
			// use the default value
		}

		if (!clearImageStorage) {
			clearImageStorage = Helper.needsClearStorage(configuration,
					imageBase,
					imageBuilder);
		}

		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("target.image.output.location", imageBase);
		parameters.put("target.image.output.format", IMAGE_OUTPUT_FORMAT);
		parameters.put("target.image.clear.storage", clearImageStorage);
		parameters.put("generate.emulator.image", Boolean.TRUE);

		List<ValidationStatus> validationResult = new ArrayList<ValidationStatus>();

		try {
			// description is also read by toString, so that method needs this call to have set it.
			description = Helper.validateImageDescription(configuration,
					imageBase,
					imageBuilder,
					validationResult);
		} catch (CoreException e) {
			return new Status(IStatus.ERROR, "com.zalnoren.tools.mbsemulator", e.getMessage());
		}

		final IStatus imageResult = imageBuilder.generateImage(description, parameters, monitor);

		// Only ERROR results abort with an exception; WARNING or INFO results continue and become
		// the return value.
		if (imageResult.matches(IStatus.ERROR)) {
			throw new CoreException(new Status(IStatus.ERROR, "com.zalnoren.tools.mbsemulator",
					"Unable create target image! \n" + imageResult.getMessage()));
		}

		try {
			ISourceLocator locator = launch.getSourceLocator();
			// Source containers are added only when the launch uses a
			// RemoteLaunchSourceLookupDirector; other locators are left alone.
			if (locator instanceof RemoteLaunchSourceLookupDirector) {
				RemoteLaunchSourceLookupDirector director = (RemoteLaunchSourceLookupDirector)locator;
				List<BundleModel> bundleModels = description.getComponents(BundleModel.class);
				List<ISourceContainer> containers = new ArrayList<ISourceContainer>();
				for (BundleModel bundle : bundleModels) {
					ISourceContainer[] bundleSrcContainers = bundle.getSourceContainers();
					if (bundleSrcContainers != null) {
						containers.addAll(Arrays.asList(bundleSrcContainers));
					}
				}
				director.addSourceContainers(configuration, containers);
			}
			// The port settings are written before the start script is launched.
			updateConfigFilesForPort(imageBase + '/' + MBSA_BASE_PATH, connectionPort);
			Process process = startMBSA();

			// startMBSA returns null only when imageBase is null.
			if (process == null) {
				return new Status(IStatus.CANCEL, "com.zalnoren.tools.mbsemulator",
						"MBSA process not started");
			}
			this.mbsaProcess = process;

			// Uses the launch's console encoding when one is set, else the platform charset.
			String encoding = getLaunch().getAttribute("org.eclipse.debug.ui.ATTR_CONSOLE_ENCODING");

			this.streamsProxy = new StreamsProxy(this.mbsaProcess,
					encoding != null ? Charset.forName(encoding) : Platform.getSystemCharset(), "");

			// The monitor calls terminate when the MBSA process exits on its own.
			ProcessMonitor mb = new ProcessMonitor(process);
			mb.start();

			launch.addProcess(this);

			fireEvent(DebugEvent.CREATE);
		} catch (IOException e) {
			throw new CoreException(MBSPlugin.newStatus(IStatus.ERROR,
					"Unable to create target image: " + e.getMessage(), e));
		}

		// Target bundles are recorded only when storage was cleared, that is, when the image was
		// rebuilt from empty storage.
		if (clearImageStorage) {
			Helper.storeTargetBundles(imageBase, configuration, imageBuilder);
		}

		return imageResult;
	}

	public IStreamsProxy getStreamsProxy() {
		return this.streamsProxy;
	}

	@Override
	public boolean canTerminate() {
		// Returns false once termination has begun, so the UI offers no second terminate.
		if(this.isTerminated || this.isTerminating) {
			return false;
		}
		return true;
	}

	@Override
	public synchronized int getExitValue() throws DebugException {
		if (isTerminated()) {
			return this.exitValue;
		} else {
			throw new DebugException(MBSPlugin.newStatus(IStatus.ERROR,
					"Exit value not available until process terminates.", null));
		}
	}

	@Override
	public boolean isTerminated() {
		return this.isTerminated;
	}

	@Override
	public void terminate() throws DebugException {
		// The check and set are atomic, so only one thread performs the shutdown; other callers
		// return at once, even before it finishes.
		synchronized (this) {
			if (this.isTerminating || this.isTerminated) {
				return;
			}
			this.isTerminating = true;
		}

		// The launch is terminated first. ILaunch.terminate terminates its processes, which calls
		// back into this method and returns early because isTerminating is already set.
		if(this.launch != null) {
			try {
				this.launch.terminate();
			} catch (DebugException e) {
				// ignore
			} finally {
				this.launch = null;
			}
		}
		try {
			if (customizerMonitor != null) {
				customizerMonitor.onCustomizerEvent(CustomizerMonitor.CUSTOMIZER_PRE_TERMINATE, null);
			}
			Process process = stopMBSA();
			// Reads the stop script's output so it cannot block on a full pipe.
			StreamsProxy stopStreams = new StreamsProxy(process, Platform.getSystemCharset(), "");
			try {
				// The stop script is waited for without a limit; the main process then gets
				// MBSA_STOP_TIMEOUT before waitProcess destroys it.
				process.waitFor();
				if (this.mbsaProcess != null) {
					waitProcess(mbsaProcess, MBSA_STOP_TIMEOUT);
					this.mbsaProcess = null;
				}
			} catch (InterruptedException e) {
				MBSPlugin.warning("Error stopping MBSA Process! \n" + e.getMessage(), null);
			} finally {
				stopStreams.kill();
				try {
					// If waiting was interrupted, the stop script may still be running; exitValue
					// then throws IllegalThreadStateException and the field keeps its old value.
					this.exitValue = process.exitValue();
				} catch (IllegalThreadStateException e) {}

			}
		} catch (IOException e) {
			MBSPlugin.log(new Status(IStatus.WARNING, "com.zalnoren.tools.mbsemulator",
					"Error stopping MBSA Process \n" + e.getMessage()));
			if (this.mbsaProcess != null) {
				this.mbsaProcess.destroy();
				this.mbsaProcess = null;
			}
		}
		if(this.streamsProxy != null) {
			this.streamsProxy.close();
			this.streamsProxy = null;
		}

		// The flags change only after cleanup, so a ProcessMonitor that wakes during shutdown sees
		// isTerminating and does not call terminate again.
		this.isTerminated = true;
		this.isTerminating = false;

		fireEvent(DebugEvent.TERMINATE);

		DebugPlugin manager = DebugPlugin.getDefault();

		if (manager != null) {
			manager.removeDebugEventListener(this);
		}
	}

	@Override
	public String toString() {
		return "MBSA Image: " + description.getName();
	}

	@Override
	public void handleDebugEvents(DebugEvent[] events) {
		// Ends a launch when every process left in it is either terminated or an MBSAImageProcess.
		// For example, a launch holding this process and one finished process gives 2 of 2, so the
		// launch is terminated.
		for (int i = 0; i < events.length; i++) {
			DebugEvent event = events[i];
			if (event.getKind() == DebugEvent.TERMINATE
					&& event.getSource() instanceof AbstractProcess) {
				AbstractProcess process = (AbstractProcess) event.getSource();
				ILaunch currentLaunch = process.getLaunch();
				if (!currentLaunch.isTerminated()) {
					IProcess[] processes = currentLaunch.getProcesses();
					int countForRemove = 0;
					for (IProcess iProcess : processes) {
						if (iProcess.isTerminated()
								|| iProcess instanceof MBSAImageProcess) {
							countForRemove++;
						}
					}
					if (countForRemove == processes.length) {
						try {
							currentLaunch.terminate();
						} catch (DebugException e) {
						}
					}
				}
			}
		}
	}

	private Process startMBSA() throws IOException {
		MBSPlugin.debug("[MBSTC][startMBSA] Starting MBSA process ");
		Process process = null;
		if(this.imageBase == null) {
			return null;
		}

		File startDir = getStartDir();

		MBSPlugin.debug("MBSAImageProcess.startMBSA(): process dir: " + startDir);

		// With port 5000 the argument is "mbsa.sync.name=mbsa_sync_semaphore_5000"; stopMBSA
		// passes the same value, so both scripts receive the same name for one port.
		String[] args = {
				MBSA_SYNC_NAME + "=mbsa_sync_semaphore_" + connectionPort,
		};
		process = startOSProcess(MBSA_START_FILE, startDir, args);

		return process;
	}

	private Process stopMBSA() throws IOException {
		MBSPlugin.debug("[MBSTC][stopMBSA] Stopping MBSA process ");
		Process process = null;

		File startDir = getStartDir();

		MBSPlugin.debug("MBSAImageProcess.stopMBSA(): process dir: " + startDir);

		String[] args = {
				MBSA_SYNC_NAME + "=mbsa_sync_semaphore_" + connectionPort,
		};
		process = startOSProcess(MBSA_STOP_FILE, startDir, args);

		return process;
	}

	/**
	 * Both scripts run with this directory as the working directory; a missing directory is
	 * reported as an IOException.
	 */
	private File getStartDir() throws IOException {
		String startDirLocation = imageBase + '/' + MBSA_BASE_PATH;
		File dir = new File(startDirLocation);
		if(dir.exists()) {
			return dir.getAbsoluteFile();
		} else {
			throw new IOException("No existing MBSA directory: " + startDirLocation);
		}
	}

	/**
	 * For port 5000, the core comms range start and end both become "5000" and the Java client
	 * transports become "localhost:5000".
	 */
	private static void updateConfigFilesForPort(String destinationDir, int port) throws IOException {
		String coreMBSAAddress 	= "localhost:" + port;
		String coreMBSAPort  	= Integer.toString(port);

		configureMBSACore(destinationDir, coreMBSAPort);
		configureJavaMBSA(destinationDir, coreMBSAAddress);
	}

	private static void configureMBSACore(String destinationDir, String coreMBSAPort)
			throws IOException {
		String coreMBSAPath = null;
		if (PlatformUtils.isWindows()) {
			coreMBSAPath = WIN_CONFIGS_LOCATION;
		} else if (PlatformUtils.isMacOSX()) {
			coreMBSAPath = MACOSX_CONFIGS_LOCATION;
		} else {
			coreMBSAPath = LINUX_CONFIGS_LOCATION;
		}

		// The location constants start with '/', which gives a doubled separator such as
		// "img/mbsa/bin//configs/linux"; java.io.File collapses it.
		MBSAConfigurator coreConfig = new MBSAConfigurator(destinationDir + '/' + coreMBSAPath);
		coreConfig.updateProperty(COMMS_PRS, TRANSPORT_PORT_START, coreMBSAPort);
		coreConfig.updateProperty(COMMS_PRS, TRANSPORT_PORT_END,   coreMBSAPort);
		// An empty string is non-null, so MapBasedConfigurator still rewrites the line, as
		// "mbs.manager.default.target.type = ".
		coreConfig.updateProperty(MBS_MANAGER_PRS, MBS_MANAGER_ATTEMPTS, "0");
		coreConfig.updateProperty(MBS_MANAGER_PRS, MBS_MANAGER_DEFAULT_TARGET, "");
		coreConfig.process();
	}

	private static void configureJavaMBSA(String destinationDir, String coreMBSAAddress) throws IOException {
		String javaMBSAPath = null;
		if (PlatformUtils.isWindows()) {
			javaMBSAPath = JAVA_WIN_CONFIGS_LOCATION;
		} else if (PlatformUtils.isMacOSX()) {
			javaMBSAPath = JAVA_MACOSX_CONFIGS_LOCATION;
		} else {
			javaMBSAPath = JAVA_LINUX_CONFIGS_LOCATION;
		}

		MBSAConfigurator javaConfig = new MBSAConfigurator(destinationDir + '/' + javaMBSAPath);
		javaConfig.updateProperty(JAVA_RTC_CONFIG, RTC_TRANSPORT_DATA,        coreMBSAAddress);
		javaConfig.updateProperty(JAVA_RTC_CONFIG, RTC_TRANSPORT_SECOND_DATA, coreMBSAAddress);
		javaConfig.updateProperty(JAVA_TM_CONFIG, TM_TRANSPORT_DATA, 	      coreMBSAAddress);
		javaConfig.updateProperty(JAVA_TM_CONFIG, TM_TRANSPORT_SECOND_DATA,   coreMBSAAddress);
		javaConfig.process();

	}

	/**
	 * On Windows this runs "cmd /c mbsa_start <args>", relying on startDir as the working
	 * directory; elsewhere it runs the absolute path ".../mbsa_start.sh <args>". Arguments are
	 * copied to the end of the array, after the three or one leading entries.
	 */
	private static Process startOSProcess(String command, File startDir, String[] args) throws IOException {
		if(args == null) {
			args = new String[0];
		}
		String[] execArgs;
		if(PlatformUtils.isWindows()) {
			execArgs = new String[args.length + 3];
			execArgs[0] = "cmd";
			execArgs[1] = "/c";
			execArgs[2] = command;
		} else {
			command = startDir + "/" + command + ".sh";
			execArgs = new String[args.length+1];
			execArgs[0] = command;
		}
		System.arraycopy(args, 0, execArgs, execArgs.length - args.length, args.length);
		return Runtime.getRuntime().exec(execArgs, null, startDir);
	}

	/**
	 * A watchdog thread sleeps for timeout and then destroys the process; if the process exits
	 * first, the watchdog is interrupted and does nothing.
	 */
	private static void waitProcess(final Process process, final int timeout){
		Thread destroyMonitor = new Thread(){
			@Override
			public void run(){
				try {
					sleep(timeout);
					process.destroy();
				} catch (InterruptedException e) {}
			}
		};
		destroyMonitor.start();
		try {
			process.waitFor();
			if (destroyMonitor.isAlive()) {
				destroyMonitor.interrupt();
			}
		} catch (InterruptedException e) {
			MBSPlugin.error("Error stopping process \n" + e.getMessage(), null);
		}
	}

	/**
	 * Runs once per started MBSA process and turns an unexpected exit into a normal terminate.
	 */
	private class ProcessMonitor extends Thread {

		private final Process process;

		ProcessMonitor(Process process) {
			this.process = process;
		}

		@Override
		public void run() {
			try {
				this.process.waitFor();
			} catch (InterruptedException e) {}

			// Skipped when the exit came from terminate itself, so shutdown is not run twice.
			if (!isTerminated && !isTerminating) {
				try {
					terminate();
				} catch (DebugException e) {}
			}
		}
	}
}
