package com.zalnoren.tools.tee.internal.menu;

import com.zalnoren.tools.common.ui.installation.InstallationHistory;
import com.zalnoren.tools.common.ui.installation.InstallationItemProcessor;
import com.zalnoren.tools.common.ui.installation.InstallationTarget;
import com.zalnoren.tools.osgimanagement.installation.FrameworkTarget;
import com.zalnoren.tools.tee.delegate.JUnitShortcut;
import com.zalnoren.tools.tee.internal.NLSMessages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressConstants;

/**
 * The action that is used to test this bundle to a specific target.
 */
public final class TestToAction extends Action {

	/**
	 * The target to install to.
	 */
	private final FrameworkTarget target;
	
	/**
	 * The current selection.
	 */	
	private final IStructuredSelection selection;

	/**
	 * The installation item procesor of the item's project.
	 */
	private final InstallationItemProcessor processor;
	
	/**
	 * Constructor.
	 * 
	 * @param target {@link InstallationTarget} The target to install to.
	 * @param processor {@link InstallationItemProcessor} The selected item's processor.
	 * @param selection {@link IStructuredSelection} The current selection.
	 */
	public TestToAction(final InstallationTarget target, final InstallationItemProcessor processor, final IStructuredSelection selection) {
		// The target's name becomes the action label. This runs before the type check, so a null
		// target fails here.
		super(target.getName());
		if (!(target instanceof FrameworkTarget)) {
			throw new IllegalStateException(NLSMessages.TestAction_Unsupported_Target);
		}
		
		this.target = (FrameworkTarget) target;
		this.selection = selection;
		this.processor = processor;
	}
	
	@Override
	public void run() {
		// Saving first, with a prompt, lets the launch use the current sources. If the user
		// cancels the prompt, nothing is tested.
		boolean save = PlatformUI.getWorkbench().saveAllEditors(true);
		if (!save) {
			return;
		}

		final Job job = new Job(NLS.bind(NLSMessages.TestAction_Testing_To, this.target.getName())) {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				// History is promoted and saved before launching, so the target is recorded even
				// when the launch then fails.
				InstallationHistory.getDefault().promoteHistory(TestToAction.this.target, TestToAction.this.processor);
				InstallationHistory.getDefault().saveHistory();
				try {
					final JUnitShortcut shortcut = JUnitShortcut.getLauncher(ILaunchManager.RUN_MODE);
					shortcut.setCreateTemporaryConfiguration(true);
					final IMemento config = TestToAction.this.target.getFramework().getConfig();
					// A framework without "framework_id_key" is tested on "localhost".
					String deviceAddress = config.getString("framework_id_key");
					if (deviceAddress == null) {
						deviceAddress = "localhost";
					}
					shortcut.setDeviceAddress(deviceAddress);
					// fall back to the default PMP port when none is configured
					int pmpPort = 1450;
					final Integer portProp = config.getInteger("pmp-port");
					if (portProp != null) {
						pmpPort = portProp;
					}
					shortcut.setPmpPort(pmpPort);
					shortcut.launch(TestToAction.this.selection, ILaunchManager.RUN_MODE);
				} catch (CoreException e) {
					// A launch failure is reported through the job's result status rather than
					// thrown.
					return e.getStatus();
				}
				// Cancellation is checked only after the launch call returns, so it does not stop
				// a launch already under way.
				if (monitor.isCanceled()) {					
					return Status.CANCEL_STATUS;
				}			
				return Status.OK_STATUS;
			}
		};
		
		// A user job shows its progress to the user, with the processor's target image as its
		// icon.
		job.setUser(true);
		job.setProperty(IProgressConstants.ICON_PROPERTY, this.processor.getGeneralTargetImageDescriptor());
		job.schedule();
	}

}
