package com.zalnoren.tools.builder.spi;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.core.internal.BuilderPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.pde.core.target.ITargetHandle;
import org.eclipse.pde.core.target.ITargetPlatformService;
import org.eclipse.pde.core.target.LoadTargetDefinitionJob;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Base class for core-only headless launchers. Contains useful methods for importing
 * projects, loading Eclipse target etc.
 */
public abstract class HeadlessApplication implements IApplication {
	/**
	 * Boxed because IApplication.start returns its exit code as an Object.
	 */
	protected static final Integer EXIT_FAILED = 1;

	/**
	 * Static switches shared by all subclasses: warnings print by default, debug output does not.
	 */
	protected static boolean warning = true;

	// enable to get detailed dump of actions
	protected static boolean debug = false;

	public void stop() {
		// nothing to do
	}

	/**
	 * Reloads the workspace target definition, as if Select Target Definition dialog has been used.
	 *
	 * @throws CoreException
	 */
	protected static void reloadTarget() throws CoreException {
		// Requires this class to be loaded by an OSGi bundle.
		BundleContext ctx = FrameworkUtil.getBundle(HeadlessApplication.class).getBundleContext();
		// The tracker stays open only while the service is fetched and used; the finally block
		// closes it even on failure.
		ServiceTracker targetTrack = new ServiceTracker(ctx, ITargetPlatformService.class.getName(), null);
		targetTrack.open();
		try {
			ITargetPlatformService service = (ITargetPlatformService) targetTrack.getService();
			// Without a target platform service this returns without reloading anything.
			if (service != null) {
				ITargetHandle handle = service.getWorkspaceTargetHandle();
				Job job = new LoadTargetDefinitionJob(handle.getTargetDefinition());
				job.setUser(false);
				job.schedule();
				// Blocks until loading finishes, so the target is in place on return. An interrupt
				// is only logged, and the caller continues.
				job.join();
			}
		} catch (InterruptedException e) {
			BuilderPlugin.warning(e.getMessage(), e);
		} finally {
			targetTrack.close();
		}
	}

	/**
	 * Creates new builder instance configured for use with specified PDE target part name
	 * and makes it the default builder.
	 *
	 * @param part the PDE target part used in development environment
	 * @return configured builder instance
	 * @throws CoreException if the creation failed for any reason
	 */
	protected static ImageBuilder setTP(String part) throws CoreException {
		// The new builder replaces the default for every later BuilderCore user.
		ImageBuilder builder = BuilderCore.createBuilder(part, null);
		BuilderCore.setDefaultBuilder(builder);
		return builder;
	}

	/**
	 * Imports project from filesystem (located at given absolute path) to current Eclipse
	 * workspace.
	 *
	 * @param projectPath absolute path to project in filesystem
	 * @return true if succesful, false if the project already exists
	 * @throws CoreException on import failures
	 */
	protected static boolean importProject(IPath projectPath) throws CoreException {
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// The name stored in .project, not the folder name, decides the workspace project name.
		final IProjectDescription description = workspace.loadProjectDescription(
			projectPath.append("/.project"));
		final IProject project = workspace.getRoot().getProject(description.getName());
		// An existing project is left untouched.
		if (project.exists()) {
			warning("Project already exists: " + project.getName());
			return false;
		}
		IWorkspaceRunnable runnable = new IWorkspaceRunnable() {
			public void run(IProgressMonitor aMonitor) throws CoreException {
				project.create(description, aMonitor);
				project.open(IResource.NONE, aMonitor);
			}
		};
		// The root modify rule holds the whole workspace while create and open run as one batched
		// operation, with no progress monitor.
		workspace.run(runnable, workspace.getRuleFactory().modifyRule(workspace.getRoot()),
			IResource.NONE, null);
		return true;
	}

	/**
	 * Deletes previously imported project. Does nothing if project does not exist.
	 *
	 * @param name project name
	 * @return true if succesful, false if the project does not exist
	 * @throws CoreException on removal failures
	 */
	protected static boolean deleteProject(String name) throws CoreException {
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IProject project = workspace.getRoot().getProject(name);
		if (!project.exists()) {
			warning("Project does not exist: " + project.getName());
			return false;
		}
		IWorkspaceRunnable runnable = new IWorkspaceRunnable() {
			public void run(IProgressMonitor aMonitor) throws CoreException {
				// deleteContent false, force true: the project leaves the workspace but its files
				// stay on disk.
				project.delete(false, true, aMonitor);
			}
		};
		workspace.run(runnable, workspace.getRuleFactory().modifyRule(workspace.getRoot()),
			IResource.NONE, null);
		return true;
	}

	/**
	 * Deletes all projects from the workspace.
	 *
	 * @throws CoreException in case of deletion failures
	 */
	protected static void deleteAllProjects() throws CoreException {
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// Collects the project list before the runnable runs; projects added afterwards are not
		// deleted.
		final IProject[] projects = workspace.getRoot().getProjects();
		IWorkspaceRunnable runnable = new IWorkspaceRunnable() {
			public void run(IProgressMonitor aMonitor) throws CoreException {
				for (IProject project: projects) {
					project.delete(false, true, aMonitor);
				}
			}
		};
		workspace.run(runnable, workspace.getRuleFactory().modifyRule(workspace.getRoot()),
			IResource.NONE, null);
	}

	protected static void warning(String msg) {
		if (warning) {
			System.out.println(msg);
		}
	}

	protected static void debug(String msg) {
		if (debug) {
			System.out.println(msg);
		}
	}

	/**
	 * Returns the argument after index i. For {"-tp", "x"} and i = 0 this gives "x"; it gives null
	 * when i is the last index.
	 */
	protected static String getStringArg(String[] args, int i) {
		if (args.length <= i + 1) {
			return null;
		}
		return args[i + 1];
	}
}
