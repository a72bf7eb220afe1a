package com.zalnoren.tools.rlauncher.console;

import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.osgimanagement.console.ConsoleManager;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchesListener;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IOConsole;

/**
 * An instance of this class encapsulates the creation and management of the console
 * connected to a device. The console is removed when the launch it has been created
 * for is removed.
 * 
 */
public final class LauncherConsole implements ILaunchesListener {
	/*
	 * This console parent object, shared by Launch and IConsole.
	 */
	private DeviceConnector connector = null;
	/*
	 * Lazy initialized.
	 */
	private IOConsole ioConsole;
	/**
	 * Console title; passed to connectConsole on the first connect().
	 */
	final private String label;
	private ILaunch launch;
	/**
	 * Volatile so a disconnect() on one thread sees a connect() made on another.
	 */
	volatile private boolean connected;
	/*
	 * Creates new <code>LauncherConsole<code> and also add it as a launches listener.
	 *
	 * @param label console title.
	 * @param connection DeviceConnector of the monitored device.
	 * @param launch the launch which will be monitored for removal.
	 */
	
	public LauncherConsole(String label, DeviceConnector connection, ILaunch launch) {
		this.label = label;
		this.connector = connection;
		this.launch = launch;
		DebugPlugin manager = DebugPlugin.getDefault();
		ILaunchManager launchManager = manager.getLaunchManager();
		if (launchManager != null) {
			// Kept registered until the monitored launch is removed; launchesRemoved() then
			// unregisters it.
			launchManager.addLaunchListener(this);
		}
	}
	
	/*
	 * Connect to the console.
	 */
	public void connect() {
		// Connects at most once; after a disconnect() ioConsole stays set, so a later call does
		// not reconnect.
		if (ioConsole == null) {
			ioConsole = ConsoleManager.connectConsole(connector, label, getProcess());
			connected = true;
		}
	}

	/**
	 * Disconnect to this console.
	 */
	public void disconnect() {
		// Repeated calls do nothing; the connector reference is dropped after the first one.
		if (!connected) {
			return;
		}
		ConsoleManager.disconnectConsole(connector);
		connected = false;
		connector = null;
	}

	public IOConsole getIO() {
		return ioConsole;
	}
	
	/**
	 * Do nothing
	 * @see ILaunchesListener#launchesAdded(ILaunch[])
	 */
	public void launchesAdded(ILaunch[] launches) {}
	/**
	 * Do nothing
	 * @see ILaunchesListener#launchesChanged(ILaunch[])
	 */
	public void launchesChanged(ILaunch[] launches) {}

	/**
	 * When the launch of the monitored process is removed,
	 * closes the console.
	 * @see ILaunchesListener#launchesRemoved(ILaunch[])
	 */
	public void launchesRemoved(ILaunch[] launches) {
		for (ILaunch mLaunch : launches) {
			// A null launch means removal was already handled, so later events are ignored.
			if (launch == null || !launch.equals(mLaunch)) {
				continue;
			}
			launch = null;
			DebugPlugin manager = DebugPlugin.getDefault();
			ILaunchManager launchManager = manager.getLaunchManager();
			if (launchManager != null) {
				launchManager.removeLaunchListener(this);
			}
			// Null when connect() was never called, so there is no console to remove.
			if (ioConsole != null) {
				IConsole[] consoles = {ioConsole};
				ConsolePlugin.getDefault().getConsoleManager().removeConsoles(consoles);
			}
			break;
		}
	}
	
	/**
	 * The first process of the launch, or null when it has none.
	 */
	private IProcess getProcess() {
		IProcess[] processes = launch.getProcesses();
		if (processes != null && processes.length > 0) {
			return  processes[0];
		}
		return null;
	}	
}
