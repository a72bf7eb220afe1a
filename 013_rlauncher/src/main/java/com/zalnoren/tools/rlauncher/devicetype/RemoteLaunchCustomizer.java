package com.zalnoren.tools.rlauncher.devicetype;

import com.zalnoren.tools.iagent.client.DeviceConnector;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * This interface allows developer to extend the "Remote OSGi application"
 * launch configurations to support remote side customization.
 */
public interface RemoteLaunchCustomizer {

	/**
	 * Called pre the launch execution. Allows the developer to customize the
	 * launch process and VM. He can add new arguments, bundles to be installed
	 * remotely. This method could throw {@link CoreException} if remote side
	 * customization fails. In such case the new VM process won't be completed
	 * and the launch fails.
	 * 
	 * @param configuration
	 *            {@link ILaunchConfiguration} the current launch.
	 * @param mode
	 *            {@link String} the mode of the launch.
	 * @param customizerMonitor
	 *            {@link CustomizerMonitor} used to notify for different stages.
	 * @throws {@link CoreException}.
	 */
	public void preLaunch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor,
			CustomizerMonitor customizerMonitor) throws CoreException;

	/**
	 * Called after the launch completion.
	 * 
	 * @param configuration
	 * @param mode
	 * @param launch
	 * @throws CoreException
	 */
	public void postLaunch(ILaunchConfiguration configuration, String mode,
			ILaunch launch) throws CoreException;

	/**
	 * Allows remote side customization to pass a launch object used to create
	 * the launch created delegate.
	 * 
	 * @param configuration
	 * @param mode
	 * @return {@link ILaunch} the remote side provided launch object to be used
	 *         for the launch operations. <code>null</code> is accepted value.
	 *         If null the internal launch will be used.
	 */
	public ILaunch getAgentsLaunch(ILaunchConfiguration configuration,
			String mode) throws CoreException;

	/**
	 * Provides customization for provided vm arguments.
	 * 
	 * @param configuration
	 * @param mode
	 * @param vmargs
	 */
	public String[] getVMArguments(ILaunchConfiguration configuration,
			String mode, String[] vmargs) throws CoreException;

	/**
	 * Called while launching a VM. Return false if the 'client' decides to
	 * continue using its own launching.
	 * 
	 * @param launch
	 *            {@link ILaunch} the launch object to attach to
	 * @param configuration
	 *            {@link ILaunchConfiguration} launch configuration
	 * @param mode
	 *            {@link String} the mode of the launch
	 * @param map
	 *            {@link Map} connections management data
	 * @param monitor
	 *            {@link IProgressMonitor}
	 * 
	 * @return {@link boolean} data attachment result. <code>TRUE</code> if
	 *         attached successful, otherwise <code>FALSE</code>. If is not set
	 *         to true than an attempt will be made to attach using internal
	 *         connection mechanism. This mechanism will be used also as a
	 *         fallback if supporting code throws a {@link CoreException}
	 */
	public boolean attachAgent(ILaunch launch,
			ILaunchConfiguration configuration, String mode, Map map,
			IProgressMonitor monitor) throws CoreException;

	/**
	 * Gives 'client' access to the internal connections/threads data
	 * management. The 'client' should read/write data on the provided map in
	 * order to provide consistent mapping information.
	 * 
	 * @param launch
	 *            {@link ILaunch} the lanch used
	 * @param configuration
	 *            {@link ILaunchConfiguration} launch configuration
	 * @param mode
	 *            {@link String} the mode of the launch
	 * @param map
	 *            {@link Map} the common to internal mechanism connection
	 *            information used for multiple terminate purposes
	 * 
	 * @return {@link boolean} management data setup result.
	 *         <code>TRUE</code> if setup successful, otherwise
	 *         <code>FALSE</code>.
	 */
	public boolean setupAgentConnectionMap(ILaunch launch,
			ILaunchConfiguration configuration, String mode, Map map)
			throws CoreException;

	/**
	 * Returns the DeviceConnector for this launch. It gets the same configuration, mode and launch
	 * as preLaunch, plus a monitor for progress. It may throw CoreException like the other
	 * callbacks.
	 */
	public DeviceConnector getDeviceConnector(ILaunchConfiguration configuration,
			String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException;

	/**
	 * Ends the customized launch. It gets the configuration, mode and launch it was started with.
	 * A CoreException passes to the caller.
	 */
	public void terminate(ILaunchConfiguration configuration, String mode,
			ILaunch launch) throws CoreException;
}
