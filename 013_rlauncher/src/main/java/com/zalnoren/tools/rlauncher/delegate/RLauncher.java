package com.zalnoren.tools.rlauncher.delegate;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.osgimanagement.model.Framework;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Encapsulates common methods used for all debug/run VM of the remote launcher members
 * (like {@link #initialize(ILaunch, ILaunchConfiguration, RRLaunchConfigurationDelegate, IProgressMonitor) initializing})
 */
public interface RLauncher {
	
	/**
	 * Terminate and cleanup the current launcher. Ensures all threads 
	 * are terminated and all used resources are released.
	 * 
	 * @param monitor the progress monitor to use to monitor the launch progress.
	 */
	public void terminate(IProgressMonitor monitor) throws CoreException;

	/**
	 * Attach log console to the remote VM running the osgi framework.
	 * 
	 * @param monitor the progress monitor to use to monitor the launch progress.
	 */
	public void attachConsole(IProgressMonitor monitor) throws CoreException;
	
	/**
	 * Install all required bundles for the given launch configuration (determined from the parameters passed in {@link #initialize(ILaunch, ILaunchConfiguration, RRLaunchConfigurationDelegate, IProgressMonitor)})
	 * 
	 * @param fw the instance connection of the remote framework
	 * @param launch the launch the bundles are installed for
	 * @param monitor the progress monitor to use to monitor the launch progress.
	 */
	public void installBundles(Framework fw, ILaunch launch, IProgressMonitor monitor) throws CoreException;

	/**
	 * Start the monitoring process for this launcher.
	 */
	public void startConnectionMonitoring() throws CoreException;
	
	/**
	 * Initialize the launcher for the given launch and launch configuration
	 * 
	 * @param launch the launch to initialize the launcher for
	 * @param configuration the {@link ILaunchConfiguration configuration} to be used when launching.
	 * @param launchConfigDelegate the launch configuration delegate
	 * @param monitor the progress monitor to use to monitor the launch progress.
	 */
	public void initialize(ILaunch launch, ILaunchConfiguration configuration, RRLaunchConfigurationDelegate launchConfigDelegate, IProgressMonitor monitor) throws CoreException;
	
	/**
	 * Create a LaunchProcess object and add it to the specified launch
	 * @param launch the launch for which the LaunchProcess is created
	 * @param connector the list passed for the launch process
	 * @return the launch process
	 */
	public LaunchProcess startLaunchProcess(ILaunch launch, List connector) throws IAgentException;

	/**
	 * Restarts VM with its current properties
	 * @param vmArguments the VM arguments
	 * @param launchMode the launch mode
	 * @param framework the framework
	 * @param monitor the progress monitor to use to monitor the launch progress.
	 * @return true iff the restart was successful
	 */
	public boolean restartVM(String[] vmArguments, String launchMode, String framework, IProgressMonitor monitor) throws CoreException;
}
