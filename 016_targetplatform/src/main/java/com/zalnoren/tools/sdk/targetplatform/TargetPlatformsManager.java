/*
 * Keeps the PDE target platform service in step with the builder's runtime location. init opens a
 * tracker for ITargetPlatformService, listens for image-builder events and handles the current
 * location at once, so init must run before any event arrives. Each type-1 event reloads the
 * TPInfo list for the new runtime and picks the first active platform as default. Known targets
 * are reloaded when dirty, and unknown ones are written out by TargetFileGenerator and registered.
 * dispose undoes both registrations made by init.
 */
package com.zalnoren.tools.sdk.targetplatform;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.event.ImageBuilderEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.pde.core.plugin.TargetPlatform;
import org.eclipse.pde.core.target.ITargetHandle;
import org.eclipse.pde.core.target.ITargetPlatformService;
import org.eclipse.pde.core.target.LoadTargetDefinitionJob;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public final class TargetPlatformsManager implements TPManager {

	private List<TPInfo> tpInfos;
	
	private String runtime;
	
	private BundleContext bc;
	
	private ServiceTracker<ITargetPlatformService, ITargetPlatformService> tracker;
	
	
	public TargetPlatformsManager() {
		tpInfos = new ArrayList<TPInfo>(1);
	}
	
	public void init(BundleContext ctx) {
		bc = ctx;
		// No customizer is given, so getTpService returns whatever service the tracker currently
		// holds, or null.
		tracker = new ServiceTracker<ITargetPlatformService, ITargetPlatformService>(bc, ITargetPlatformService.class.getName(), null);
		tracker.open();
		BuilderCore.addImageBuilderListener(this);
		// the platforms of a runtime location set before this start, e.g. by -pluginCustomization
		handle(new ImageBuilderEvent(1, BuilderCore.getCurrentRuntimeLocation()));
	}
	
	public void dispose() {
		BuilderCore.removeImageBuilderListener(this);
		tracker.close();
	}
	
	public List<TPInfo> getTpInfos() {
		// Returns the live list, which handle replaces with a new one on each runtime change.
		return tpInfos;
	}
	
	public ITargetPlatformService getTpService() {
		return tracker.getService();
	}

	public void handle(ImageBuilderEvent event) {
		// Only type-1 events are handled, the same type init raises with the current runtime
		// location; newValue is expected to be that location as a String.
		if(event.type != 1) {
			return;
		}
		this.runtime = (String) event.newValue;
		
		this.tpInfos = Activator.loadTpDefinitions(this.runtime);
		
		TPInfo defaultPlatform = null;
		// The first active platform wins; if none is active, no platform is set as default.
		for (TPInfo platform : this.tpInfos) {
			if(platform.isActive()) {
				defaultPlatform = platform;
				break;
			}
		}
		
		for (TPInfo platform : this.tpInfos) {
			registerTp(platform, defaultPlatform == platform);
		}
	}
	
	private void registerTp(TPInfo tpInfo, boolean setAsDefault) {
		// First check if already known
		ITargetPlatformService service = getTpService();
		// Without the service nothing is registered, and this call does not retry later.
		if (service == null) {
			return;
		}
		boolean reload = false;
		ITargetHandle handle = Activator.findHandle(service, tpInfo);
		if (handle != null) {
			// If yes - check if needs to reset active
			try {
				// If reading the memento fails the exception is swallowed and the stored ID stays
				// as it was.
				tpInfo.setMementoID(handle.getMemento());
			} catch (CoreException e) {
			}
			// A dirty known target is reloaded even when it is not the default.
			if (tpInfo.isDirty()) {
				reload = true;
			}
		} else {
			// If no register it and set active if needed
			try {
				File tpFile = TargetFileGenerator.generate(tpInfo);
				handle = service.getTarget(tpFile.toURI());
				tpInfo.setMementoID(handle.getMemento());
				if(setAsDefault) {
					TargetPlatform.getLocation();
					// Reload is set only after generation and registration succeed, so a failure
					// earlier in this block leaves reload false.
					reload = true;
				}
			} catch (Exception e) {
				Activator.error("Failed to save target definition", e);
			}
		}

		if(reload) {
			loadTargetDefinition(tpInfo, handle);
		}
	}

    private void loadTargetDefinition(TPInfo tpInfo, ITargetHandle target) {
    	// load the target definition and wait for the load jobs to finish
        try {
            LoadTargetDefinitionJob.load(target.getTargetDefinition(), new SetupLastModified(tpInfo));
            // Blocks until every job in the LoadTargetDefinitionJob family finishes; cancellation
            // and interruption end the wait silently.
            Job.getJobManager().join(LoadTargetDefinitionJob.class.getSimpleName(), null);
        } catch (OperationCanceledException e) {
        } catch (InterruptedException e) {
        } catch (CoreException e) {
            Activator.error(e.getMessage(), e);
        }
    }
}
