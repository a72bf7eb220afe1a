/*
 * Relays customizer events to a launcher: a pre-terminate event terminates the launcher with a
 * null progress monitor, and any CoreException from terminating is ignored.
 */
package com.zalnoren.tools.rlauncher.delegate;

import com.zalnoren.tools.rlauncher.devicetype.CustomizerMonitor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

public final class CustomizerMonitorImpl implements CustomizerMonitor {

	private RLauncher launcher;
	
	/**
	 * Until this is called, the launcher is null and every event is ignored.
	 */
	public void setLauncher(RLauncher rLauncher){
		this.launcher = rLauncher;
	}

	@Override
	public void onCustomizerEvent(int eventType, Object eventData) {
		// handle events from customizer plugin: event type 1 terminates the launch
		if(eventType == CUSTOMIZER_PRE_TERMINATE && launcher != null) {
			try {
				launcher.terminate(new NullProgressMonitor());
			} catch (CoreException e) {}
		}
	}

}
