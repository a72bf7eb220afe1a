/*
 * Sets the bundle up on start and tears it down on stop. Start prepares native libraries and
 * configuration, then publishes a CoreImpl as the Core service. Stop withdraws the service before
 * disposing the core.
 */
package com.zalnoren.tools.mbsalib;

import com.zalnoren.mbsa.core.Core;
import com.zalnoren.mbsa.impl.core.CoreImpl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public final class Activator implements BundleActivator {
	/** @see #stop(BundleContext)  */
	private CoreImpl core;
	
	/** @see #stop(BundleContext)  */
	private ServiceRegistration<Core> reg;
	
    /**
     * @see BundleActivator#start(BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        // Runs first, so the mbsa.lib.core.* system properties are set before CoreImpl exists. Any
        // IOException aborts start before registration.
        LibLoader.init(context);
        core = new CoreImpl();
         reg = context.registerService(Core.class, core, null);
    }

    /**
     * @see BundleActivator#stop(BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
    	// Unregistering before dispose stops the framework from handing out the core once it is
    	// disposed.
    	reg.unregister();
    	core.dispose();
    }
}
