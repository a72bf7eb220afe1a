package com.zalnoren.tools.rlauncher.console;

import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.osgimanagement.console.ConsoleManager;
import com.zalnoren.tools.rlauncher.delegate.LaunchProcess;
import com.zalnoren.tools.rlauncher.delegate.RemoteLaunch;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.part.IPageBookViewPage;
import org.eclipse.ui.part.IPageSite;

/**
 * This is a helper class which listens for debug selections and brings
 * the matching OSGi management console to the front.
 * 
 */
public final class ConsolePageParticipant implements IConsolePageParticipant, IDebugContextListener {

	/**
	 * Set only by init() for OSGi management consoles, so both fields are non-null whenever
	 * debugContextChanged runs.
	 */
	private IConsole console;
	private IPageBookViewPage page;

	/**
	 * Do nothing.
	 * @see IConsolePageParticipant#activated()
	 */
	public void activated() {
	}

	/**
	 * Do nothing.
	 * @see IConsolePageParticipant#deactivated()
	 */
	public void deactivated() {
	}
	
	/**
	 * Initialize fields and add debug context listener.
	 * @see IConsolePageParticipant#init(IPageBookViewPage, IConsole)
	 */
	public void init(IPageBookViewPage pp, IConsole cons) {
		// Other consoles are ignored, so this participant never registers a debug context listener
		// for them.
		if (!ConsoleManager.isOSGiManagementConsole(cons)) {
			return;
		}
		this.console = cons;
		this.page = pp;
		DebugUITools.getDebugContextManager().addDebugContextListener(this);
	}
	
	/**
	 * Clean up.
	 */
	public void dispose() {
		DebugUITools.getDebugContextManager().removeDebugContextListener(this);
	}
	
	/**
	 * Does not return adapters.
	 */
	public Object getAdapter(Class adapter) {
		return null;
	}
	
	/**
	 * When debug context is change, find the launch properties for the selection
	 * and if not null compare them with those this console is assigned to.
	 *
	 * @param event the context event.
	 */
	public void debugContextChanged(DebugContextEvent event) {
		// Relies on the OSGi management console also implementing the debug UI console type.
		org.eclipse.debug.ui.console.IConsole mConsole = (org.eclipse.debug.ui.console.IConsole) console;
		IStructuredSelection selection = (IStructuredSelection) event.getContext();
		Object element = selection.getFirstElement();
		ILaunch mLaunch = null;
		if (element instanceof ILaunch) {
			mLaunch = (ILaunch) element;
		} else {
			if (element instanceof IProcess) {
				mLaunch = ((IProcess) element).getLaunch();
			} else if (element instanceof IDebugTarget) {
				mLaunch = ((IDebugTarget) element).getLaunch();
			}
		}
		// Also covers a null launch, when the selection is neither a launch, a process nor a debug
		// target.
		if (!(mLaunch instanceof RemoteLaunch)) {
			return;
		}
		IProcess[] processes = mLaunch.getProcesses();
		if (processes == null || processes.length == 0) {
			return;
		}
		for (int i = 0; i < processes.length; i++) {
			if (processes[i].getStreamsProxy() != null) {
				// nothing to do if any process of the launch has its own streams
				return;
			}
		}
		// Only the first process of the launch is matched against this console.
		IProcess process = processes[0];
		// Fast path: the launch owns the very process this console was created for.
		if (process.equals(mConsole.getProcess())) {
			showConsole();
			return;
		}
		// Otherwise match by connector, by reference only, so a different connector to the same
		// device does not bring this console forward.
		if (process instanceof LaunchProcess) {
			LaunchProcess launchProcess = (LaunchProcess) process;
			DeviceConnector dConnector = launchProcess.getConnector();
			if (Utils.isConsoleConnectionSame(console, dConnector, true)) {
				showConsole();
			}
		}
	}
	
	/**
	 * Display the console.
	 */
	private void showConsole() {
		IPageSite site = page.getSite();
		if (site != null) {
			// If the console view is not open in this page, nothing is shown.
			IConsoleView view = (IConsoleView) site.getPage().findView("org.eclipse.ui.console.ConsoleView"); //$NON-NLS-1$
			if (view != null) {
				view.display(console);
			}
		}
	}
}
