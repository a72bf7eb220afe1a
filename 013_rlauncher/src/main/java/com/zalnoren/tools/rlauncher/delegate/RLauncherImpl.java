/*
 * Runs one remote launch on a device connection, from reading the launch configuration through
 * bundle install, optional VM restart, console output and teardown. The call order matters:
 * initialize loads the configuration attributes and registers the connector with the shared
 * ConnectionPool, and startLaunchProcess creates the LaunchProcess. attachConsole, installBundles,
 * restartVM and terminate all read that process, so they need it to exist first. installBundles
 * builds its BundlesInstaller lazily from the stored selection and records the installed bundles
 * on the process, which lets terminate uninstall them later. terminate releases the pooled
 * connection and console only when no other live launch process still uses them, and it is also
 * triggered when the pool reports this connector broken.
 */
package com.zalnoren.tools.rlauncher.delegate;

import com.zalnoren.tools.common.ui.UIUtils;
import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.mbsmanager.MBSManagerSupport;
import com.zalnoren.tools.iagent.client.spi.AbstractConnection;
import com.zalnoren.tools.iagent.client.spi.DeviceConnectorSpi;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.rlauncher.RLauncherPlugin;
import com.zalnoren.tools.rlauncher.configuration.Compatibility;
import com.zalnoren.tools.rlauncher.configuration.RRTabConstants;
import com.zalnoren.tools.rlauncher.console.LauncherConsole;
import com.zalnoren.tools.rlauncher.console.Utils;
import com.zalnoren.tools.rlauncher.dialogs.RestartVMDialog;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IOConsole;

/**
 * Listens to ConnectionPool events once startConnectionMonitoring registers it, and keeps
 * per-launch state in mutable fields, so each instance serves one launch.
 */
public final class RLauncherImpl implements RLauncher, RRTabConstants, ConnectionListener {
    /**
     * The lock is static, so restart sequences from every launcher instance in the JVM run one at
     * a time, not just those of this instance.
     */
    private static final Object RESTART_VM_LOCK = new Object();

    /**
     * The bundle fields and flags below are filled by setLaunchConfigurationInformation during
     * initialize, and are read later when the installer is built and during terminate.
     */
    private List selectedBundles;
    private List signCertificateUids;
    private boolean bStartBundles;
    private boolean bUninstallBundles;
    private boolean bAutoUpdateBundles;

    private final DeviceConnector dConnector;
    private RestartVMDialog restartDialog;
    private RRLaunchConfigurationDelegate delegate;
    private ILaunchConfiguration configuration;
    private ILaunch launch;
    private LaunchProcess process;
    private LauncherConsole console;
    private BundlesInstaller bundlesInstaller;

    public RLauncherImpl(DeviceConnector dConnector) {
        this.dConnector = dConnector;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.tools.rlauncher.delegate.RLauncher#initialize(ILaunch, ILaunchConfiguration, RRLaunchConfigurationDelegate, IProgressMonitor)
     */
    @Override
    public void initialize(ILaunch launch, ILaunchConfiguration config, RRLaunchConfigurationDelegate delegate, IProgressMonitor monitor) throws CoreException {
        monitor.beginTask("Initialize remote launcher", 3);

        this.delegate = delegate;
        this.launch = launch;
        this.configuration = config;

        // This has to run after configuration is assigned, because it reads every attribute from
        // that field.
        setLaunchConfigurationInformation();

        // Register the connection used in the connection pool.
        ConnectionPool.getInstace().addConnection(dConnector);

        monitor.worked(1);
    }

    @Override
    public void attachConsole(IProgressMonitor monitor) {
        monitor.beginTask("Redirecting remote output", 1);

        Dictionary connProps = dConnector.getProperties();

        // Construct remote console title
        String consoleTitle = new StringBuilder("Framework (")
                .append(connProps.get("transport-type"))
                .append("=")
                .append(connProps.get("transport-id"))
                .append(") (").append(process.getLabel()).append(")")
                .toString(); 

        // Get available consoles.
        IConsole[] allConsoles = ConsolePlugin.getDefault().getConsoleManager().getConsoles();

        IOConsole rConsole = null;

        // Looks for an existing console bound to the same connection. If the connector is still
        // active, the scan stops there. Otherwise the stale console is removed from the console
        // manager before a new one is created below.
        for (IConsole iConsole : allConsoles) {
            if (Utils.isConsoleConnectionSame(iConsole, dConnector, false)) {
                rConsole = (IOConsole) iConsole;

                if (rConsole == null || dConnector.isActive()) {
                    // Console is already up and running, do nothing
                    break;
                }

                // Console has been closed
                ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[] { rConsole });
                rConsole = null;
            }
        }

        console = new LauncherConsole(consoleTitle, dConnector, launch);
        console.connect();
    }

    @Override
    public void installBundles(Framework fw, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        // The installer is created once per launcher and reused on later calls. It needs
        // initialize to have run, because setUpInstaller builds nothing while selectedBundles is
        // null.
        if (bundlesInstaller == null) {
            setUpInstaller();
        }

        try {
            delegate.beforeInstallBundles(launch, fw.getConnector(), bundlesInstaller);

            // Install remote bundles.
            List installedBundles = bundlesInstaller.installBundles(fw, bStartBundles, monitor);
            // Storing the result on the process is what lets terminate later uninstall exactly
            // these bundles through uninstallBundles.
            process.setInstalledBundles(installedBundles);

            // On cancel, the after-install hook is skipped, but the bundles installed so far stay
            // recorded on the process.
            if (monitor.isCanceled()) {
                return;
            }

            delegate.afterInstallBundles(launch, fw.getConnector(), bundlesInstaller);
        } catch (IAgentException e) {
            // For this one agent error code, the agent's own localized message becomes the error
            // and no cause is attached; any other agent failure gets a generic message and keeps
            // the exception as its cause.
            if (e.getErrorCode() == -5006) {
                //TODO locale
                throw RLauncherPlugin.newException(IStatus.ERROR, e.getLocalizedMessage(), null);
            } else {
                throw RLauncherPlugin.newException(IStatus.ERROR, "Failed to install selected bundles on remote framework", e);
            }
        } finally {
            monitor.done();
        }
    }

    @Override
    public boolean restartVM(String[] arguments, String launchMode, String runtimeMode, IProgressMonitor m) throws CoreException {
        synchronized (RESTART_VM_LOCK) {
            boolean vmRestarted = false;

            try {
                // May show the restart dialog and throws a CANCEL-status CoreException if the user
                // cancels, which leaves this method through the finally block.
                RestartVMOperation operation = restartVM0(arguments, process, launchMode, runtimeMode);

                // Even without a restart, the delegate is told the VM is up, so debug or profiling
                // agents still get attached in the matching mode.
                if (!operation.needRestart()) {
                    // nothing to restart, just attach debugger/profiler
                    delegate.remoteVMStarted(launch, configuration, launchMode, getRuntimeProperties(operation, launchMode), m);
                } else {
                    SubMonitor sub = SubMonitor.convert(m, "Restarting VM...", 100);

                    m.setTaskName("Restarting VM");
                    m.subTask("Requesting VM restart...");

                    // do start
                    operation.start();

                    // now wait
                    m.subTask("Waiting for VM to start...");
                    // The restart timeout is split 60/40 between waiting for the VM and finishing
                    // the operation; a timeout of 10000 gives 6000 here and 4000 to finish below.
                    operation.waitForState(3, (long) (.6 * operation.getVMRestartTimeout()));

                    m.worked(20);

                    try {
                        m.subTask("VM should be ready, attaching required agents...");

                        // Takes 30 of the submonitor's 100 units for the delegate's agent
                        // attachment.
                        delegate.remoteVMStarted(launch, configuration, launchMode, getRuntimeProperties(operation, launchMode), sub.newChild(30));

                        operation.finish((long) (.4 * operation.getVMRestartTimeout()));
                    } catch (Throwable e) {
                        if (e instanceof CoreException
                                && ((CoreException) e).getStatus().getSeverity() == IStatus.CANCEL) {
                            throw (CoreException) e;
                        }
                        if (ILaunchManager.RUN_MODE.equals(launchMode)) {
                            throw RLauncherPlugin.newException(IStatus.ERROR,
                                    "Failed to restart remote VM in proper mode", e);
                        } else {
                            throw RLauncherPlugin.newException(IStatus.ERROR,
                                    "Failed to attach debug/profiling agent", e);
                        }
                    }

                    // Reached only after start, wait, attach and finish have all succeeded, so
                    // true means a restart actually happened.
                    vmRestarted = true;
                }
            } catch (IAgentException e) {
                throw RLauncherPlugin.newException(IStatus.ERROR,
                        "Failed to restart remote VM in proper mode", e);
            } finally {
                m.done();
            }
            return vmRestarted;
        }
    }

    /* (non-Javadoc)
     * @see com.zalnoren.tools.rlauncher.delegate.RLauncher#startLaunchProcess(org.eclipse.debug.core.ILaunch, java.util.List)
     */
    @Override
    public LaunchProcess startLaunchProcess(ILaunch launch, List customizers) throws IAgentException {
        // Replaces any earlier process; every later method of this class uses this field.
        process = new LaunchProcess(this, launch, configuration, dConnector);
        return process;
    }

    @Override
    public void connectionBroken(DeviceConnector aConnection) {
        // Identity comparison, so only a broken event for this launcher's own connector ends the
        // launch.
        if (dConnector == aConnection) {
            terminate(new NullProgressMonitor());
        }
    }

    @Override
    public void terminate(IProgressMonitor monitor) {
        // Unregistering first means a later connection-broken event no longer reaches this
        // launcher.
        ConnectionPool.removeDeviceConnectionListener(this);
        ConnectionPool connectionPoolInstance = ConnectionPool.getInstace();

        try {
            // A second call returns here because the finally block below has already cleared
            // launch. The finally block also runs on this early return.
            if (launch == null || dConnector == null || !dConnector.isActive()) {
                return;
            }

            try {
                // Bundles are uninstalled only while the connection is live and the configuration
                // asked for it. Agent failures are swallowed so the rest of the teardown still
                // runs.
                AbstractConnection connection = ((DeviceConnectorSpi)dConnector).getConnectionManager().getActiveConnection(1);
                if (connection != null && connection.isConnected() && bUninstallBundles) {
                    uninstallBundles(process);
                }
            } catch (IAgentException ex) {
                // Do nothing;
            }

            String key = Helper.generateKey(dConnector);

            // The pooled connection is closed only when no other live LaunchProcess in this launch
            // still needs it; closing failures are ignored.
            if (!hasActiveProcesses()) {
                try {
                    connectionPoolInstance.closeConnection(key);
                } catch (IAgentException e) {}
            }

            // Bundle bookkeeping and the console are cleared only once the pool reports the key
            // inactive, so a connection still held elsewhere keeps them.
            if (!connectionPoolInstance.isActive(key)) {
                clearBundleMap();
                closeConsole();
            }
        } finally {
            // Drop reference to the launch
            launch = null;
        }
    }

    @Override
    public void startConnectionMonitoring() {
        ConnectionPool.addConnectionListener(this);
    }

    /**
     * Closes the console linked with this launcher.
     */
    public void closeConsole() {
        if (console != null) {
            console.disconnect();
            console = null;
        }
    }

    /**
     * Uninstalls installed by this ILauncher project bundles.
     */
    public void uninstallBundles(LaunchProcess process) {
        // The guard means nothing is uninstalled unless installBundles has built an installer; the
        // bundle list and connector both come from the given process.
        if (bundlesInstaller != null) {
            BundlesInstaller.uninstallBundles(process.getInstalledBundles(), process.getConnector());
        }
    }

    /**
     * Clears list of installed by this ILauncher project bundles
     */
    public void clearBundleMap() {
        // clearInstalledBundles is a static call, so what it clears is not scoped to this launcher
        // instance.
        if (bundlesInstaller != null) {
            BundlesInstaller.clearInstalledBundles();
        }
    }

    private void setUpInstaller() throws CoreException {
        if (selectedBundles != null) {
            // A copy is handed to the installer so that it does not share the list object held in
            // selectedBundles.
            List sBundles = (List) ((ArrayList) selectedBundles).clone();
            bundlesInstaller = new BundlesInstaller(signCertificateUids, bAutoUpdateBundles);
            bundlesInstaller.addBundles(sBundles, bStartBundles);
        }
    }

    private void setLaunchConfigurationInformation() throws CoreException {
        // A missing selection becomes an empty list, so after this method setUpInstaller always
        // builds an installer.
        selectedBundles = configuration.getAttribute("mtoolkit.rlauncher.selectedBundles", (List) null);

        if (selectedBundles != null) {
            selectedBundles = Compatibility.getBundleKeys(selectedBundles);
        } else {
            selectedBundles = new ArrayList(1);
        }

        // Defaults when an attribute is absent: no auto-update, start bundles, uninstall on
        // terminate, and no signing certificate ids.
        bAutoUpdateBundles = configuration.getAttribute("mtoolkit.rlauncher.bundles.autoupdate", false);
        bStartBundles = configuration.getAttribute("mtoolkit.rlauncher.start", true);
        bUninstallBundles = configuration.getAttribute("mtoolkit.rlauncher.bundles.uninstall", true);
        signCertificateUids = configuration.getAttribute("mtoolkit.rlauncher.sign.certificate.ids", (List) null);
    }

    private RestartVMOperation restartVM0(String[] args, LaunchProcess process, final String launchMode, String runtimeMode) throws CoreException {
        try {
            RestartVMOperation operation = new RestartVMOperation(process, MBSManagerSupport.getMBSManager(dConnector), args, launchMode,
                    runtimeMode);

            boolean restartRuntime = configuration.getAttribute("mtoolkit.rlauncher.restart.runtime", false);
            boolean confirmRestart = configuration.getAttribute("mtoolkit.rlauncher.restart.confirm", false);

            // Decision order: a configured restart without confirmation forces one straight away.
            // An inactive VM is returned untouched. A VM that neither needs a restart nor asks for
            // confirmation is also returned untouched. Only the remaining cases show the dialog.
            if (restartRuntime && !confirmRestart) { // always restart runtime?
                // no need to ask and check anything
                operation.forceRestart();
                return operation; // done here
            }

            if (!operation.isVMActive()) {
                return operation; // don't do anything
            }

            final boolean needsRestart = operation.needRestart();
            // With confirmation set, the dialog appears even when no restart is needed; in that
            // case the dialog receives true for its last argument.
            if (!(operation.needRestart() || confirmRestart)) {
                // no restart necessary
                return operation;
            }

            // The dialog's launch-anyway choice is enabled only in run mode.
            final boolean bEnabledLaunchAnyWay = ILaunchManager.RUN_MODE.equals(launchMode);
            // syncExec blocks until the dialog has closed on the UI thread, so restartDialog is
            // assigned before its return code is read.
            PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
                @Override
                public void run() {
                    restartDialog = new RestartVMDialog(
                            UIUtils.getActiveWorkbenchShell(),
                            bEnabledLaunchAnyWay,
                            process,
                            !needsRestart);
                    restartDialog.open();
                }
            });

            int returnCode = restartDialog.getReturnCode();

            switch (returnCode) {
                case RestartVMDialog.CODE_RESTART: // Terminate Launch and Continue
                    // Terminates every other LaunchProcess in the same launch; a failure on one is
                    // logged and the loop moves on to the rest.
                    IProcess[] currentLaunches = process.getLaunch().getProcesses();

                    if (currentLaunches != null && currentLaunches.length > 0) {
                        for (int i = 0; i < currentLaunches.length; i++) {
                            try {
                                if (!process.equals(currentLaunches[i]) && (currentLaunches[i] instanceof LaunchProcess)) {
                                    currentLaunches[i].terminate();
                                }
                            } catch (DebugException e) {
                                RLauncherPlugin.error("Failed to terminate running launch", e);
                            }
                        }
                    }

                    // do what user configured to do
                    if (restartRuntime) {
                        // Without the configured runtime restart, the operation keeps its own view
                        // of whether a restart is needed.
                        operation.forceRestart();
                    }
                    break;
                case RestartVMDialog.CODE_CANCEL: // Cancel Current launch
                    // Any return code not handled here falls through, and the operation is
                    // returned unchanged.
                    throw new CoreException(Status.CANCEL_STATUS);
                case RestartVMDialog.CODE_CONTINUE: // Launch Anyway without apply changes
                    operation.doNotRestart();
                    break;
            }

            return operation;
        } catch (IAgentException e) {
            throw RLauncherPlugin.newException(IStatus.ERROR, "Failed to determine whether VM needs restart", e);
        }
    }

    private Map getRuntimeProperties(RestartVMOperation operation, String launchMode) throws CoreException {
        // copy
        Map props = new HashMap();

        Map runtimeProperties = operation.getRuntimeProperties();

        if (runtimeProperties != null) {
            props.putAll(runtimeProperties);
        }

        // The default address is set only for profile and debug modes; run mode gets none. In
        // debug mode with transport-id "host" the value becomes "host:8000".
        if (!props.containsKey("address")) {
            // no custom address, set vm default
            if (ILaunchManager.PROFILE_MODE.equals(launchMode)) {
                props.put("address",
                        dConnector.getProperties().get("transport-id") + ":" + new Integer(5115));
            } else if (ILaunchManager.DEBUG_MODE.equals(launchMode)) {
                props.put("address",
                        dConnector.getProperties().get("transport-id") + ":" + Integer.valueOf(8000));
            }
        }

        return props;
    }

    private boolean hasActiveProcesses() {
        // Needs a non-null launch; terminate checks that before it calls this method.
        IProcess[] processes = launch.getProcesses();

        if (processes == null) {
            return false;
        }

        for (int i = 0; i < processes.length; i++) {
            // A process counts only if it is a LaunchProcess, not yet terminated, still
            // terminable, and not this launcher's own process.
            if (processes[i] instanceof LaunchProcess
                    && !processes[i].isTerminated()
                    && processes[i].canTerminate()
                    && !process.equals(processes[i])) {
                return true;
            }
        }

        return false;
    }
}
