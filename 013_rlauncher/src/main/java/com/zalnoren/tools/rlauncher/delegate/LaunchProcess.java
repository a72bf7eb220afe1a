package com.zalnoren.tools.rlauncher.delegate;

import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.RemotePackage;
import com.zalnoren.tools.iagent.client.spi.ConnectionEvent;
import com.zalnoren.tools.iagent.client.spi.ConnectionListener;
import com.zalnoren.tools.iagent.client.spi.DeviceConnectorSpi;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.rlauncher.RLauncherPlugin;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;

/**
 * Class that models iAgent launch in a launch process.
 * This provides support for terminating if the connection to the target goes down,
 * as well as controlling whether the launch may be terminated in any given moment.
 */
public final class LaunchProcess extends AbstractProcess implements ConnectionListener {

	/** Holds the terminate flag */
	private volatile boolean isTerminated = false;

	/**
	 * While false, connectionChanged ignores every event, so callers can keep a connection loss
	 * from terminating this process.
	 */
	private volatile boolean enableConnectionEvents = true;
	
	private final RLauncher launcher;
	private String processLabel;
	private List<RemotePackage> installedBundles;
	private final DeviceConnector connector;
	private Framework fw;
	
	private final ILaunchConfiguration configuration;
	
	/**
	 * Creates launch that monitors connection status on connector.
	 * 
	 * @param launcher the launcher terminated together with this process
	 * @param launch the launch this process belongs to
	 * @param configuration the launch configuration of this process
	 * @param connector the IAgent connection used for this process
	 */
	public LaunchProcess(RLauncher launcher, ILaunch launch, ILaunchConfiguration configuration, DeviceConnector connector) {
		super(launch, configuration.getName());
		this.configuration = configuration;
		// The process is added to the launch before connector, launcher and label are assigned, so
		// getConnector and getLabel return null until the lines below run.
		launch.addProcess(this);
		
		this.connector = connector;
		this.launcher = launcher;
		
		String configuredProcessLabel = configuration.getName() + " [OSGi Runtime]";
		String dateString = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date());
		// Example: configuration "cfg" gives "cfg [OSGi Runtime] (<medium date> <medium time>)",
		// fixed at creation.
		this.processLabel = MessageFormat.format("{0} ({1})", configuredProcessLabel, dateString);

		// Only SPI connectors deliver connection events. With any other connector, losing the
		// connection never terminates the process.
		if (connector instanceof DeviceConnectorSpi) {
			DeviceConnectorSpi spiConnector = (DeviceConnectorSpi)connector;
			spiConnector.getConnectionManager().addConnectionListener(this);
		}
		fireEvent(DebugEvent.CREATE);
	}
	
	/**
	 * @return the device connector used for this launch
	 */
	public DeviceConnector getConnector() {
		return connector;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getExitValue() throws DebugException {
		// Always 0, whatever the remote side did.
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getLabel() {
		return processLabel;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean canTerminate() {
		if (isTerminated) {
			return false;
		}
		
		ILaunch launch = getLaunch();
		// In profile mode the process cannot be terminated while any debug target is suspended. In
		// every other mode it can be terminated until it is terminated.
		if (ILaunchManager.PROFILE_MODE.equals(launch.getLaunchMode())) {
			for (IDebugTarget target : launch.getDebugTargets()) {
				if (target.isSuspended()) {
					return false;
				}
			}
			return true;
		} else {
			return true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isTerminated() {
		return isTerminated;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override 
	public void terminate() throws DebugException {
		if (isTerminated) {
			return;
		}
		
		// The flag is set before launcher.terminate, so a re-entrant call (for example from a
		// connection event raised during shutdown) returns early. If launcher.terminate throws,
		// the process stays marked terminated and no TERMINATE event is fired.
		isTerminated = true;

		if (connector instanceof DeviceConnectorSpi) {
			DeviceConnectorSpi spiConnector = (DeviceConnectorSpi)connector;
			spiConnector.getConnectionManager().removeConnectionListener(this);
		}
		
		try {
			launcher.terminate(new NullProgressMonitor());
		} catch (CoreException ce) {
			throw new DebugException(RLauncherPlugin.newStatus(IStatus.ERROR, "Failed to properly terminate launch process", ce));
		}
		
		fireEvent(DebugEvent.TERMINATE);
	}
	
	/**
	 * Listens for events of connection state
	 */
	public void connectionChanged(ConnectionEvent event) {
		
		if(!enableConnectionEvents) {
			return;
		}
		
		switch (event.getType()) {
		// connection lost
		case ConnectionEvent.DISCONNECTED:
			try {
				// Runs on the connector's event thread, where an exception cannot reach a caller,
				// so failures are only logged.
				terminate();
			} catch (DebugException e) {
				RLauncherPlugin.log(e.getStatus());
			}
			break;
		}
	}

	public void enableConnectionEvents(boolean enable) {
		this.enableConnectionEvents = enable;
	}
	
	public ILaunchConfiguration getConfiguration() {
		return configuration;
	}

	public void setInstalledBundles(List<RemotePackage> installedBundles) {
		this.installedBundles = installedBundles;
	}

	public List<RemotePackage> getInstalledBundles() {
		return installedBundles;
	}

	public Framework getFw() {
		return fw;
	}

	public void setFw(Framework fw) {
		this.fw = fw;
	}

	
}
