package com.zalnoren.tools.rlauncher.delegate;

import com.zalnoren.tools.rlauncher.RLauncherPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Allows the caller to create {@link Lock locks} indexed by the transport of a
 * {@link ILaunchConfiguration}. This way, only one launch per transport
 * can hold the lock at a single moment. 
 */
public final class LaunchSemaphores {

	/**
	 * Represents a {@link Lock}.
	 */
	public interface Lock {
		
		/**
		 * Release this lock.
		 */
		void unlock();
	}
	
	// use this token to indicate whether the resource is acquired or not
	private static final Object LOCKED = new Object();
	
	// maps each transport/driver string to a LOCKED token in order to guarantee
	// a single access to the resource
	private static Map semaphores = new HashMap();
	
	private LaunchSemaphores() { /* unused */ }

	/**
	 * Acquire a {@link LaunchSemaphoresLock} for a launch that contains this configuration.
	 * 
	 * @param configuration the configuration that contains transport and driver info
	 * 
	 * @throws CoreException whenever the configuration does not have both transport type and id set
	 */
	public static Lock acquireSemaphore(ILaunchConfiguration configuration) throws CoreException {
		String transportType = configuration.getAttribute("mtoolkit.rlauncher.transport.type", (String) null); 
		String transportId = configuration.getAttribute("mtoolkit.rlauncher.transport.id", (String) null);
		// The key is built before the null check so the error message shows which part is "null".
		String key = Helper.generateKey(transportType, transportId);
		if (transportType == null || transportId == null) {
			throw RLauncherPlugin.newException(IStatus.ERROR, "Launch configuration doesn't contain all required information: " + key, null);
		}
		
		synchronized (semaphores) {
			// The wait repeats until no holder of this key remains. Waking does not mean this key
			// was freed, because unlock wakes waiters for all keys.
			while (semaphores.get(key) == LOCKED) {
				try {
					semaphores.wait();
				} catch (InterruptedException ignored) {
					/* IGNORED */
				}
			}
			// found a free position
			semaphores.put(key, LOCKED);
			// The key is released only by unlock. A lock that is never unlocked blocks every later
			// launch on the same transport indefinitely.
			return new LaunchSemaphoresLock(key);
		}		
	}

	/**
	 * {@link Lock} implementation that unlocks a launch configuration
	 */
	private static class LaunchSemaphoresLock implements Lock {
		
		private final String key;

		public LaunchSemaphoresLock(String key) {
			this.key = key;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void unlock() {
			synchronized (semaphores) {
				// free the lock
				semaphores.remove(key);
				// notifyAll rather than notify, because waiters on the same monitor may be waiting
				// for different keys.
				semaphores.notifyAll();
			}
		}
	}
}
