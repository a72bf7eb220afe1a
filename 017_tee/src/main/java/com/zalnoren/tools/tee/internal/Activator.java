package com.zalnoren.tools.tee.internal;

import com.zalnoren.tools.rlauncher.delegate.RemoteLaunch;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jdt.internal.junit.model.TestRunSession;
import org.eclipse.jdt.junit.JUnitCore;
import org.eclipse.jdt.junit.TestRunListener;
import org.eclipse.jdt.junit.model.ITestRunSession;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.statushandlers.IStatusAdapterConstants;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public final class Activator extends AbstractUIPlugin {

	/** The shared instance */
	private static Activator plugin;

	/**
	 * This listener is responsible for terminating the test case launch when
	 * the test execution finishes
	 */
	private final TestRunListener finishListener = new TestRunListener() {

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * org.eclipse.jdt.junit.TestRunListener#sessionFinished(org.eclipse.jdt
		 * .junit.model.ITestRunSession)
		 */
		public void sessionFinished(ITestRunSession aSession) {
			// The cast to the internal TestRunSession is needed because the public ITestRunSession
			// does not expose the launch.
			ILaunch theLaunch = ((TestRunSession) aSession).getLaunch();
			// Only remote launches are terminated; other JUnit sessions are left alone.
			if (theLaunch instanceof RemoteLaunch) {
				try {
					// The checks avoid terminating a launch that cannot be or already has been
					// terminated.
					if (theLaunch.canTerminate() && !theLaunch.isTerminated()) {
						theLaunch.terminate();
					}
				} catch (DebugException e) {
					// A DebugException carrying the shared cancel status is treated as a user
					// cancel and not logged.
					if (!Status.CANCEL_STATUS.equals(e.getStatus())) {
						Activator.error(
								NLSMessages.Activator_FailedToTerminateLaunchErr,
								e);
					}
				}
			}
		}
	};

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void start(BundleContext aContext) throws Exception {
		super.start(aContext);
		// The shared instance is set before the listener is added, because the listener logs
		// through getDefault().
		plugin = this;
		JUnitCore.addTestRunListener(finishListener);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void stop(BundleContext aContext) throws Exception {
		// The listener is removed before the plug-in stops, so no session event reaches a stopped
		// plug-in. The shared instance is not cleared.
		JUnitCore.removeTestRunListener(finishListener);
		super.stop(aContext);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#initializeImageRegistry(org.eclipse
	 * .jface.resource.ImageRegistry)
	 */
	@Override
	protected void initializeImageRegistry(ImageRegistry aImageReg) {
		UIImage.initializeImageRegistry(aImageReg);
	}

	/**
	 * Gets the instance of this plug-in.
	 * 
	 * @return the instance of this plug-in.
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Logs error entry.
	 * 
	 * @param aMessage
	 *            the error message.
	 * @param aEx
	 *            the exception, associated with the error.
	 */
	public static void error(String aMessage, Throwable aEx) {
		log(newStatus(IStatus.ERROR, aMessage, aEx));
	}

	/**
	 * Logs warning entry.
	 * 
	 * @param aMessage
	 *            the warning message.
	 * @param aEx
	 *            the exception, associated with the warning.
	 */
	public static void warning(String aMessage, Throwable aEx) {
		log(newStatus(IStatus.WARNING, aMessage, aEx));
	}

	/**
	 * Logs information entry.
	 * 
	 * @param aMessage
	 *            the information message.
	 */
	public static void info(String aMessage) {
		log(newStatus(IStatus.INFO, aMessage, null));
	}

	/**
	 * Logs the given status.
	 * 
	 * @param aStatus
	 *            an {@link IStatus}.
	 */
	public static void log(IStatus aStatus) {
		// Requires the plug-in to have started: before start getDefault() returns null and this
		// throws NullPointerException.
		getDefault().getLog().log(aStatus);
	}

	/**
	 * Creates new {@link CoreException} object with error status severity.
	 * 
	 * @param aMessage
	 *            the message for the status.
	 * @param aEx
	 *            the optional nested exception.
	 * @return the corresponding {@link CoreException} object.
	 */
	public static CoreException newCoreException(String aMessage, Throwable aEx) {
		return new CoreException(newStatus(IStatus.ERROR, aMessage, aEx));
	}

	/**
	 * Creates new status with severity - <code>aSeverity</code> and message -
	 * <code>aMessage</code>.
	 * 
	 * @param aSeverity
	 *            specifies the severity. One of {@link IStatus#ERROR},
	 *            {@link IStatus#WARNING}, {@link IStatus#INFO} and
	 *            {@link IStatus#OK}.
	 * @param aMessage
	 *            the message for the status.
	 * @param aEx
	 *            the optional nested exception.
	 * @return the corresponding {@link IStatus} object.
	 */
	public static IStatus newStatus(int aSeverity, String aMessage,
			Throwable aEx) {
		return new Status(aSeverity, getPluginID(), aMessage, aEx);
	}

	/**
	 * Creates new status with severity - <code>aSeverity</code> , message -
	 * <code>aMessage</code> and status code - aCode.
	 * 
	 * @param aSeverity
	 *            specifies the severity. One of {@link IStatus#ERROR},
	 *            {@link IStatus#WARNING}, {@link IStatus#INFO} and
	 *            {@link IStatus#OK}.
	 * @param aCode
	 *            the status code.
	 * @param aMessage
	 *            the message for the status.
	 * @param aEx
	 *            the optional nested exception.
	 * @return the corresponding {@link IStatus} object.
	 */
	public static IStatus newStatus(int aSeverity, int aCode, String aMessage,
			Throwable aEx) {
		return new Status(aSeverity, getPluginID(), aCode, aMessage, aEx);
	}

	/**
	 * Gets the ID of this plug-in.
	 * 
	 * @return the ID of this plug-in.
	 */
	public static String getPluginID() {
		// The bundle's symbolic name serves as the plug-in ID on every status created here.
		return plugin.getBundle().getSymbolicName();
	}

	/**
	 * Logs and shows the exception contained in the passed
	 * {@link InvocationTargetException} object.
	 * 
	 * @param aEx
	 *            an {@link InvocationTargetException} object.
	 * @param aTitle
	 *            the title of the error dialog which will be shown.
	 */
	public static void catchITException(InvocationTargetException aEx,
			String aTitle) {
		Throwable target = aEx.getTargetException();
		StatusAdapter status;
		// A CoreException keeps its own status and severity; any other target becomes a WARNING
		// with the target's message.
		if (target instanceof CoreException) {
			CoreException cex = (CoreException) target;
			status = new StatusAdapter(cex.getStatus());
		} else {
			status = new StatusAdapter(newStatus(IStatus.WARNING,
					target.getMessage(), target));
		}
		// The title is shown as the title of the error dialog.
		status.setProperty(IStatusAdapterConstants.TITLE_PROPERTY, aTitle);
		// LOG writes the status to the log; BLOCK shows it in a modal dialog, so the call blocks
		// until the user closes it.
		StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.BLOCK);
	}
}
