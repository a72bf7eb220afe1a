/*
 * Packs a subsystem project into a zip archive with the .esa extension, and acts as a component
 * processor that sends other component types to the processors registered with ProcessorsManager.
 * export clones the model, puts the target URI into the parameter map and calls prepareComponent.
 * For a project model, exportProject builds the project, opens the archive, and then calls
 * exportLocalRepo and exportResources in that order. exportLocalRepo prepares each bundle content
 * through prepareComponent (possibly recursively), fixes its versions and zips it. exportResources
 * writes the manifests and the remaining project files. The parameter map carries shared state
 * between calls, namely the output location and the VISITED chain, and outcomes are reported under
 * the preparationStatus key of the result map.
 */
package com.zalnoren.tools.builder.core.subsystem.model;

import com.zalnoren.tools.builder.Component;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.core.internal.builder.ProcessorsManager;
import com.zalnoren.tools.builder.core.internal.subsystem.NLSMessages;
import com.zalnoren.tools.builder.internal.processors.DefaultProcessor;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.spi.AbstractComponentProcessor;
import com.zalnoren.tools.builder.spi.ComponentBase;
import com.zalnoren.tools.builder.spi.ComponentProcessor;
import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.android.AndroidUtils;
import com.zalnoren.tools.common.export.PluginExportManager;
import com.zalnoren.tools.common.model.BundleInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleException;

/**
 * Subsystem components (project or file models) are handled here, and every other component type
 * is routed through findProcessor, so loading and preparing nested content goes through one entry
 * point.
 */
public class SubsystemExporter extends AbstractComponentProcessor {
	/**
	 * The 'SNAPSHOT' constant
	 */
	protected static final String SNAPSHOT = "SNAPSHOT"; //$NON-NLS-1$

	/**
	 * The 'qualifier' constant
	 */
	protected static final String QUALIFIER = "qualifier"; //$NON-NLS-1$

	/**
	 * The parameter key for the visited children during dependencies traversal
	 */
	protected static final String VISITED = "com.zalnoren.tools.builder.core.visited"; //$NON-NLS-1$

	/**
	 * the export parameter used to determine if android classes should be
	 * processed
	 */
	protected static final String ANDROID = "com.zalnoren.tools.builder.core.android"; //$NON-NLS-1$

	/**
	 * Fallback returned by findProcessor when no registered wrapper matches both the component
	 * type and the location scheme.
	 */
	private static final ComponentProcessor defProcessor = new DefaultProcessor();

	/**
	 * {@inheritDoc}
	 */
	public IStatus begin(final ImageDescription description,
			final Map<String, Object> parameters, final IProgressMonitor monitor) {
		// Forwards begin to every registered processor so they can set up before components are
		// prepared; exportLocalRepo calls it once per archive, before any content is prepared.
		final List<IStatus> statuses = new ArrayList<IStatus>();
		final List<ProcessorsManager.ComponentProcessorWrapper> processors = ProcessorsManager
				.getProcessors();
		for (final ComponentProcessor processor : processors) {
			// A null status from a processor counts as OK.
			IStatus status = processor.begin(description, parameters, monitor);
			if (status == null) {
				status = org.eclipse.core.runtime.Status.OK_STATUS;
			}
			// The first ERROR stops the loop and is returned alone, so later processors never
			// receive begin.
			if (status.matches(IStatus.ERROR)) {
				return status;
			}
			if (!status.isOK()) {
				statuses.add(status);
			}
		}

		// Non-OK, non-error statuses are combined. For example, one WARNING and one INFO give a
		// single status wrapping both of them.
		if (statuses.size() > 0) {
			return BuilderPlugin.newStatus(null, null, statuses);
		}
		return Status.OK_STATUS;
	}

	/**
	 * {@inheritDoc}
	 */
	public IStatus end(final ImageDescription description,
			final java.util.Map<String, Object> parameters,
			final IProgressMonitor monitor) {

		// Mirrors begin for the closing phase, with the same rules: null counts as OK, the first
		// ERROR is returned at once, and other non-OK statuses are combined.
		final List<ProcessorsManager.ComponentProcessorWrapper> processors = ProcessorsManager
				.getProcessors();
		final List<IStatus> statuses = new ArrayList<IStatus>();
		for (final ProcessorsManager.ComponentProcessorWrapper processor : processors) {
			IStatus status = processor.end(description, parameters, monitor);
			if (status == null) {
				status = org.eclipse.core.runtime.Status.OK_STATUS;
			}
			if (status.matches(IStatus.ERROR)) {
				return status;
			}
			if (!status.isOK()) {
				statuses.add(status);
			}
		}

		if (!statuses.isEmpty()) {
			return BuilderPlugin.newStatus(null, null, statuses);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Exports the given <tt>ISubsystemModel</tt> as a .esa archive to the given
	 * location, using the given parameters during the process
	 * 
	 * @param model
	 *            the <tt>ISubsystemModel</tt> to export
	 * @param location
	 *            the location in the file system where the archive will be
	 *            created. If location denotes existing file it will be
	 *            overwritten
	 * @param params
	 *            export parameters
	 * @param mon
	 *            the progress monitor to use, may be null
	 * @throws CoreException
	 *             if export process fails in any way
	 */
	public void export(ISubsystemModel model, final File location,
			Map<String, Object> params, IProgressMonitor mon)
			throws CoreException {
		// A null monitor or parameter map is replaced so callees never need null checks; a
		// caller-supplied map is written into directly.
		if (mon == null) {
			mon = new NullProgressMonitor();
		}
		if (params == null) {
			params = new HashMap<String, Object>(5, 1.0F);
		}
		try {
			model = (ISubsystemModel) model.clone();
			// Stored as a canonical file URI, for example a location /tmp/out.esa becomes
			// file:/tmp/out.esa. exportProject then writes there instead of creating a temp file,
			// and getFilePathFromURL turns it back into a path.
			params.put("com.zalnoren.tools.builder.outputLocation", //$NON-NLS-1$
					location.getCanonicalFile().toURI().toString());
			final Map<String, Object> result = prepareComponent(
					SubsystemUtil.createSubsystemProjectModel(model), params,
					mon);

			// Failures come back in the result map, not as exceptions. Only ERROR severity is
			// rethrown here; warnings are dropped.
			if (result != null) {
				final IStatus status = (IStatus) result
						.get("com.zalnoren.tools.builder.preparationStatus"); //$NON-NLS-1$
				if (status != null && status.matches(IStatus.ERROR)) {
					throw new CoreException(status);
				}
			}
		} catch (final IOException e) {
			throw BuilderPlugin.newException(IStatus.ERROR, e.getMessage(), e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ComponentBase loadComponent(final ComponentBase data) {
		// Null when the location has no colon.
		final String scheme = getScheme(data);

		if ("com.zalnoren.tools.builder.subsystem".equals(data.getType())) { //$NON-NLS-1$
			// A subsystem with a file: or rel: location is an archive on disk; any other scheme,
			// including none, is treated as a workspace project.
			if ("file".equals(scheme) || "rel".equals(scheme)) { //$NON-NLS-1$ //$NON-NLS-2$
				return new SubsystemFileModelImpl(data);
			}

			return new SubsystemProjectModelImpl(data);
		}

		// Every other type is loaded by whichever registered processor findProcessor picks.
		final ComponentProcessor processor = findProcessor(data.getType(),
				scheme);
		return processor.loadComponent(data);
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<String, Object> prepareComponent(final Component component,
			final Map<String, Object> params, IProgressMonitor monitor) {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}

		// Non-subsystem components are fully delegated, and a null result from the processor
		// becomes RESULT_OK.
		if (!(component instanceof SubsystemBundleModel)) {
			final ComponentProcessor processor = findProcessor(
					component.getType(), getScheme(component));
			final Map<String, Object> result = processor.prepareComponent(
					component, params, monitor);
			return result == null ? RESULT_OK : result;
		}

		final Map<String, Object> res = new HashMap<String, Object>(3, 1.0F);
		// VISITED holds the chain of subsystem models currently being prepared. exportLocalRepo
		// passes a shallow HashMap copy of the parameters, so nested calls share this same list.
		@SuppressWarnings("unchecked")
		List<SubsystemBundleModel> visited = (List<SubsystemBundleModel>) params
				.get(VISITED);
		if (visited == null) {
			visited = new ArrayList<SubsystemBundleModel>();
			params.put(VISITED, visited);
		}

		// A model already on the chain means it contains itself, directly or through others. For
		// example, preparing A adds A, A's content B is prepared, and B listing A again ends here
		// with the loop error.
		if (visited.contains(component)) {
			final IStatus status = BuilderPlugin.newStatus(IStatus.ERROR,
					NLSMessages.SubsystemExporter_ErrDepLoop, null);
			res.put("com.zalnoren.tools.builder.preparationStatus", status); //$NON-NLS-1$
			return res;
		}

		// 100 work units: exportProject spends 10 on the build, 5 on begin, 1 per bundle content
		// and 5 on end.
		final SubMonitor sub = SubMonitor.convert(monitor,
				NLSMessages.SubsystemExporter_GenImage, 100);

		try {
			visited.add((SubsystemBundleModel) component);

			if (component instanceof SubsystemProjectModel) {
				exportProject((SubsystemProjectModel) component, params, res,
						sub);
			} else if (component instanceof SubsystemFileModel) {
				exportFile((SubsystemFileModel) component, params, res, sub);
			}
		} catch (final CoreException e) {
			// Export failures are turned into the preparationStatus entry instead of propagating,
			// matching how delegated processors report.
			res.put("com.zalnoren.tools.builder.preparationStatus", e.getStatus()); //$NON-NLS-1$
		} finally {
			// Removing in finally keeps only ancestors on the chain. Two siblings that both
			// contain the same subsystem are therefore not reported as a loop.
			visited.remove(component);
			sub.done();
		}

		// Absence of a status means success, so callers can always read the key.
		if (!res.containsKey("com.zalnoren.tools.builder.preparationStatus")) { //$NON-NLS-1$
			res.put("com.zalnoren.tools.builder.preparationStatus", Status.OK_STATUS); //$NON-NLS-1$
		}

		return res;
	}

	/**
	 * Adds <tt>component</tt> to the root of the jar denoted by
	 * <tt>jarOut</tt>
	 * 
	 * @param jarOut
	 *            the <tt>ZipOutputStream</tt> for the jar which will recieve
	 *            the bundle
	 * @param component
	 *            the 'esa:Content' element describing the added bundle
	 * @param bundleFile
	 *            the location of the bundle that would get added
	 * @param params
	 *            export parameters
	 * @throws CoreException
	 *             if component processing fails in any way
	 */
	protected void addComponentModel(final ZipOutputStream jarOut,
			final ComponentModel component, File bundleFile,
			final Map<String, Object> params) throws CoreException {
		// The bundle must exist locally before anything is written to the archive.
		if (!bundleFile.exists()) {
			throw BuilderPlugin.newException(IStatus.ERROR,
					NLSMessages.SubsystemExporter_ErrParsePath + bundleFile,
					null);
		}

		// Dex conversion applies only to BundleModel content and only when the ANDROID parameter
		// holds Boolean.TRUE; a non-Boolean value there would fail the cast.
		Boolean convertToDex = Boolean.FALSE;
		if (component instanceof BundleModel) {
			convertToDex = (Boolean) params.get(ANDROID);
			if (convertToDex == null) {
				convertToDex = Boolean.FALSE;
			}
		}

		final String targetName = SubsystemUtil.getTargetName(component,
				bundleFile);

		File tmpLoc = null;
		try {
			// The converted copy goes to a temp jar. Reassigning bundleFile makes it the one
			// added, while tmpLoc keeps the copy to delete.
			if (convertToDex.booleanValue()) {
				tmpLoc = File.createTempFile("component", //$NON-NLS-1$
						".jar"); //$NON-NLS-1$
				AndroidUtils.convertToDex(bundleFile, tmpLoc,
						new NullProgressMonitor());
				// bundleFile is reassigned so that the temporary dex copy is added, while the
				// finally block deletes only that copy and never the source bundle.
				bundleFile = tmpLoc;
			}
			// addResource closes this stream itself.
			addResource(jarOut, new FileInputStream(bundleFile),
					bundleFile.lastModified(), targetName);
		} catch (final IOException e) {
			throw BuilderPlugin.newException(IStatus.ERROR, e.getMessage(), e);
		}

		finally {
			// Runs even when conversion or zipping fails, so no temp jar is left behind.
			if (tmpLoc != null) {
				FileUtils.delete(tmpLoc);
			}
		}
	}

	protected void exportProject(final SubsystemProjectModel model,
			final Map<String, Object> parameters,
			final Map<String, Object> res, final SubMonitor sub)
			throws CoreException {
		// Without a caller-chosen location, the archive goes to a temp file under the plugin's
		// state folder "subsystem". Its URI is returned in res so the caller, typically
		// exportLocalRepo for nested content, can find it.
		String outLoc = (String) parameters.get("com.zalnoren.tools.builder.outputLocation"); //$NON-NLS-1$
		if (outLoc == null) {
			final File dir = BuilderPlugin.getDefault().getStateLocation()
					.append("subsystem").toFile(); //$NON-NLS-1$
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					throw BuilderPlugin.newException(IStatus.ERROR,
							NLSMessages.SubsystemExporter_ErrCantWrite, null);
				}
			}

			try {
				final File loc = File.createTempFile("subsystem", ".esa", dir); //$NON-NLS-1$//$NON-NLS-2$
				outLoc = loc.getCanonicalFile().toURI().toString();
				res.put("com.zalnoren.tools.builder.outputLocation", outLoc); //$NON-NLS-1$
			} catch (final IOException e) {
				throw BuilderPlugin.newException(IStatus.ERROR, e.getMessage(), e);
			}
		}

		// A project that cannot be read as a subsystem model is reported with its location.
		final ISubsystemModel prjModel = model.getModel();
		if (prjModel == null) {
			final String mLoc = model.getLocation();
			throw BuilderPlugin.newException(IStatus.ERROR,
					NLSMessages.SubsystemExporter_ErrParsePath + mLoc, null);
		}

		// The project is built before export. Problems found are only logged, so export continues
		// even with build errors.
		SubsystemExporter.buildSubsystemProject(prjModel, sub.newChild(10));
		final ImageDescription description = prjModel.getImageDescription();

		final String targetLoc = getFilePathFromURL(description, outLoc);
		if (targetLoc == null) {
			throw BuilderPlugin.newException(IStatus.ERROR,
					NLSMessages.SubsystemExporter_ErrParsePath + outLoc, null);
		}

		ZipOutputStream jarOut = null;
		try {
			// An existing file at the target path is overwritten.
			jarOut = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(targetLoc)));
			// Bundle contents are written first, then manifests and project resources, all into
			// the same stream.
			exportLocalRepo(jarOut, prjModel, parameters, sub);
			exportResources(jarOut, prjModel, parameters, sub);
		} catch (final IOException e) {
			throw BuilderPlugin.newException(IStatus.ERROR, e.getMessage(), e);
		} finally {
			// The stream is closed even on failure, which also finishes the zip's central
			// directory on success.
			FileUtils.close(new Closeable[] { jarOut });
		}
	}

	protected void exportLocalRepo(final ZipOutputStream jarOut,
			final ISubsystemModel m, final Map<String, Object> parameters,
			final SubMonitor sub) throws CoreException {
		final ImageDescription description = m.getImageDescription();

		try {
			// begin runs once per archive, before any content is prepared. Its ERROR aborts the
			// export, but the finally block still calls end.
			IStatus status = begin(description, parameters, sub.newChild(5));
			if (status != null && status.matches(IStatus.ERROR)) {
				throw new CoreException(status);
			}

			final List<ComponentModel> components = description
					.getComponents(ComponentModel.class);
			for (final ComponentModel cmp : components) {
				// Only entries that carry bundle info (location and version) become archive
				// content.
				if (!(cmp instanceof BundleInfo)) {
					continue;
				}

				// Output location and runtimeBundles are dropped from a per-content copy, so a
				// nested subsystem writes to its own temp archive and not over the outer one.
				final Map<String, Object> params = new HashMap<String, Object>(
						parameters);
				params.remove("com.zalnoren.tools.builder.outputLocation"); //$NON-NLS-1$
				params.remove("com.zalnoren.tools.builder.runtimeBundles"); //$NON-NLS-1$
				final Map<String, Object> result = prepareComponent(cmp,
						params, sub.newChild(1));

				status = (IStatus) result
						.get("com.zalnoren.tools.builder.preparationStatus"); //$NON-NLS-1$
				if (status != null && status.matches(IStatus.ERROR)) {
					throw new CoreException(status);
				}

				String location = cmp.getLocation();
				// A location produced by preparation, such as a nested subsystem's temp archive,
				// takes precedence over the declared location.
				if (result.get("com.zalnoren.tools.builder.outputLocation") != null) { //$NON-NLS-1$
					location = (String) result.get("com.zalnoren.tools.builder.outputLocation"); //$NON-NLS-1$
				}

				// Non-PDE locations must use the file: or rel: scheme and are turned into plain
				// file system paths; any other scheme is rejected as an external bundle.
				if (!ModelHelper.isPDEBundleLocation(location)) {
					if (!location.startsWith("file:") //$NON-NLS-1$
							&& !location.startsWith("rel:")) { //$NON-NLS-1$
						throw BuilderPlugin.newException(
								IStatus.ERROR,
								NLSMessages.SubsystemExporter_ErrExternalBundles,
								null);
					}

					final String fileLocation = getFilePathFromURL(description,
							location);
					if (fileLocation == null) {
						final String msg = NLSMessages.SubsystemExporter_ErrParsePath
								+ location;
						throw BuilderPlugin.newException(IStatus.ERROR, msg, null);
					}
					location = fileLocation;
				}

				final File cmpFile = new File(location);
				try {
					// Versions are fixed from the archive actually built, before it is added, so
					// the manifests written later in exportResources carry the concrete version.
					SubsystemExporter.fixContentVersions(m, cmp, cmpFile);
					addComponentModel(jarOut, cmp, cmpFile, parameters);
				} finally {
					// Nested project subsystems are exported to temp files and removed once
					// zipped. A file model without an output location reports its original file,
					// which is why only project models are deleted.
					if (cmp instanceof SubsystemProjectModel) {
						// these files are temporary ...
						FileUtils.delete(cmpFile);
					}
				}
			}
		} finally {
			// end runs even after a failure. An ERROR from it is thrown here and takes the place
			// of any exception already propagating.
			final IStatus status = end(description, parameters,
					sub.newChild(5));
			if (status != null && status.matches(IStatus.ERROR)) {
				throw new CoreException(status);
			}
		}
	}

	/**
	 * Returns the first wrapper, in ProcessorsManager order, whose type matches exactly and whose
	 * schemes accept the location. A null scheme or an empty scheme list matches anything; for
	 * example, scheme "file" matches a wrapper listing {} or {"file"} but not {"rel"}.
	 */
	protected static ComponentProcessor findProcessor(
			final String componentType, final String locationScheme) {
		final List<ProcessorsManager.ComponentProcessorWrapper> processors = ProcessorsManager
				.getProcessors();

		for (final ProcessorsManager.ComponentProcessorWrapper wrapper : processors) {
			if (wrapper.componentType.equals(componentType)
					&& (locationScheme == null
							|| wrapper.locationSchemes.size() == 0 || wrapper.locationSchemes
								.contains(locationScheme))) {
				return wrapper;
			}
		}

		return defProcessor;
	}

	protected static void exportFile(final SubsystemFileModel model,
			final Map<String, Object> parameters,
			final Map<String, Object> res, final SubMonitor sub)
			throws CoreException {
		// The archive must already exist on disk.
		final File file = model.getFile();
		if (file == null || !file.exists()) {
			final String msg = NLS.bind(
					NLSMessages.SubsystemExporter_ErrFileNotExists,
					model.toString());
			throw BuilderPlugin.newException(IStatus.ERROR, msg, null);
		}

		// Without an output location nothing is copied, and the file's own URI is reported as the
		// result. With one, the archive is copied to that path.
		String outLoc = (String) parameters.get("com.zalnoren.tools.builder.outputLocation"); //$NON-NLS-1$
		if (outLoc == null) {
			try {
				outLoc = file.getCanonicalFile().toURI().toString();
				res.put("com.zalnoren.tools.builder.outputLocation", outLoc); //$NON-NLS-1$
			} catch (final IOException e) {
				throw BuilderPlugin.newException(IStatus.ERROR, e.getMessage(), e);
			}
		} else {
			final String targetLoc = getFilePathFromURL(
					model.getImageDescription(), outLoc);
			if (targetLoc == null) {
				throw BuilderPlugin.newException(IStatus.ERROR,
						NLSMessages.SubsystemExporter_ErrParsePath + outLoc,
						null);
			}

			try {
				FileUtils.copy(file, new File(targetLoc));
			} catch (final IOException e) {
				throw BuilderPlugin.newException(IStatus.ERROR, e.getMessage(), e);
			}
		}
	}

	protected static void exportResources(final ZipOutputStream jarOut,
			final ISubsystemModel model, final Map<String, Object> parameters,
			final SubMonitor sub) throws CoreException {
		// subsystem.xml and both manifests are left out of the file copy below; the manifests are
		// written by exportManifests, possibly with a substituted version.
		final IProject project = model.getProject();
		final IFile metadata = project.getFile("/subsystem.xml"); //$NON-NLS-1$
		final IFile man = project.getFile("/OSGI-INF/SUBSYSTEM.MF"); //$NON-NLS-1$
		final IFile depMan = project.getFile("/OSGI-INF/DEPLOYMENT.MF"); //$NON-NLS-1$

		// export manifests
		exportManifests(jarOut, model);

		// Files and folders whose names start with "." are skipped, and such folders are not
		// descended into. The project itself falls through the switch and is visited.
		project.accept(new IResourceVisitor() {
			public boolean visit(final IResource resource) throws CoreException {
				boolean visitIt = true;

				switch (resource.getType()) {
				case IResource.FILE:
					final IFile file = (IFile) resource;
					if (file.exists()
							&& !file.getName().startsWith(".") && !metadata.equals(file) //$NON-NLS-1$
							&& !man.equals(file) && !depMan.equals(file)) {
						// The first segment (the project name) is dropped. For example,
						// /proj/res/a.txt is stored as res/a.txt.
						final String targetPath = file.getFullPath()
								.removeFirstSegments(1).toPortableString();
						addFile(jarOut, file, targetPath);
					}

					visitIt = false;
					break;
				case IResource.FOLDER:
					if (resource.getName().startsWith(".")) { //$NON-NLS-1$
						visitIt = false;
					}
					break;
				}

				return visitIt;
			}
		});

		sub.done();
	}

	protected static void exportManifests(final ZipOutputStream jarOut,
			final ISubsystemModel model) throws CoreException {
		final String version = model.getVersion();
		// A version containing "qualifier", for example 1.0.0.qualifier, has that word replaced by
		// the export qualifier in both manifests only while they are written. Afterwards, both
		// Subsystem-Version headers are set back to the model's version.
		final boolean replaceQualifier = version != null
				&& version.indexOf(QUALIFIER) != -1;
		if (replaceQualifier) {
			final String qualifier = PluginExportManager.getQualifier();
			qualifierReplace(model.getManifest(), qualifier);
			qualifierReplace(model.getDeploymentManifest(), qualifier);
		}

		exportManifest(jarOut, model.getManifest(), "/OSGI-INF/SUBSYSTEM.MF"); //$NON-NLS-1$
		exportManifest(jarOut, model.getDeploymentManifest(),
				"/OSGI-INF/DEPLOYMENT.MF"); //$NON-NLS-1$

		if (replaceQualifier) {
			restoreSubsystemVersion(model.getManifest(), version);
			restoreSubsystemVersion(model.getDeploymentManifest(), version);
		}
	}

	protected static void exportManifest(final ZipOutputStream jarOut,
			final ISubsystemManifest man, final String path)
			throws CoreException {
		// A manifest that is absent or does not exist is simply not written.
		if (man == null || !man.exists()) {
			return;
		}

		// An unchanged manifest is copied from its workspace file. An edited one is formatted from
		// memory, encoded as UTF-8 and stamped with the current time.
		if (!man.isDirty()) {
			addFile(jarOut, man.getFile(), path);
		} else {
			final StringBuilder buffer = new StringBuilder(1024);
			man.format(buffer);
			byte[] bytes;
			try {
				bytes = buffer.toString().getBytes("UTF8"); //$NON-NLS-1$
				addResource(jarOut, new ByteArrayInputStream(bytes),
						System.currentTimeMillis(), path);
			} catch (final UnsupportedEncodingException e) {
				// do nothing
			}
		}
	}

	protected static String getScheme(final Component data) {
		String locationScheme = null;
		final String componentLocation = data.getLocation();
		// Only a location containing a colon is parsed. Otherwise null is returned, which
		// findProcessor treats as matching any scheme.
		if (componentLocation != null && componentLocation.indexOf(':') != -1) {
			locationScheme = ModelHelper.getScheme(componentLocation);
		}
		return locationScheme;
	}

	protected static void addFile(final ZipOutputStream jarOut,
			final IFile file, final String path) throws CoreException {
		// With true, getContents reads the file even if the workspace is out of sync with the
		// local file system.
		addResource(jarOut, file.getContents(true),
				file.getLocalTimeStamp(), path);
	}

	protected static void addResource(final ZipOutputStream jarOut,
			final InputStream content, final long lastModified,
			final String path) throws CoreException {
		try {
			String correctedPath = path;
			// Zip entry names must not start with a slash, so "/OSGI-INF/SUBSYSTEM.MF" becomes
			// "OSGI-INF/SUBSYSTEM.MF".
			if (path.charAt(0) == '/') {
				correctedPath = path.substring(1);
			}

			final ZipEntry newEntry = new ZipEntry(correctedPath);
			newEntry.setMethod(ZipEntry.DEFLATED);
			// A time of -1 leaves the entry's time unset.
			if (lastModified != -1L) {
				newEntry.setTime(lastModified);
			}

			jarOut.putNextEntry(newEntry);

			FileUtils.copy(content, jarOut);
		} catch (final IOException e) {
			throw BuilderPlugin.newException(IStatus.ERROR, e.getMessage(), e);
		} finally {
			// The content stream is always closed here, so callers hand over ownership of it.
			FileUtils.close(new Closeable[] { content });
		}
	}

	protected static void buildSubsystemProject(final ISubsystemModel model,
			final IProgressMonitor monitor) throws CoreException {
		final IProject project = model.getProject();

		// Incremental build; problem markers are then read from the whole project tree.
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, monitor);
		final IMarker[] markers = project.findMarkers(
				IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
		if (markers.length == 0) {
			return;
		}

		final String msg = NLS.bind(NLSMessages.SubsystemExporter_BuildErrors,
				project.getName());
		final MultiStatus fullStatus = new MultiStatus("com.zalnoren.tools.builder.core", //$NON-NLS-1$
				0, msg, null);

		// Only markers of the builder's own problem type with ERROR severity or higher are
		// collected. Markers of other types are ignored.
		for (int j = 0; j < markers.length; j++) {
			final Integer severity = (Integer) markers[j]
					.getAttribute(IMarker.SEVERITY);
			if (severity != null
					&& severity.intValue() >= IMarker.SEVERITY_ERROR
					&& "com.zalnoren.tools.builder.core.problem" //$NON-NLS-1$
							.equals(markers[j].getType())) {
				final String stMsg = (String) markers[j]
						.getAttribute(IMarker.MESSAGE);
				fullStatus.add(BuilderPlugin.newStatus(IStatus.ERROR, stMsg, null));
			}
		}

		// Collected errors are logged and not thrown, so the caller goes on exporting.
		if (fullStatus.matches(IStatus.ERROR)
				|| fullStatus.matches(IStatus.WARNING)) {
			BuilderPlugin.log(fullStatus);
		}
	}

	protected static String getFilePathFromURL(
			final ImageDescription image, final String url) {
		try {
			// A relative URL is resolved against the folder containing the image description, and
			// null is returned when that description or its location is missing.
			if (ModelHelper.isRelativePath(url)) {
				if (image == null) {
					return null;
				}
				String imagePath = image.getLocation();
				if (imagePath == null) {
					return null;
				}
				imagePath = ModelHelper.getContainingFolder(imagePath)
						.toString();
				return ModelHelper.getAbsolutePath(url, imagePath).getPath();
			}

			// Apart from relative paths, only file: URLs map to a local path; any other scheme
			// returns null.
			if (!url.startsWith("file:")) { //$NON-NLS-1$
				return null;
			}

			// getPath decodes escapes, so file:/tmp/my%20dir/a.esa gives /tmp/my dir/a.esa.
			return new URI(url).getPath();
		} catch (final URISyntaxException e) {
			return null;
		} catch (final IllegalArgumentException e) {
			return null;
		}
	}

	protected static void fixContentVersions(final ISubsystemModel model,
			final ComponentModel component, final File buildFile) {
		// The cast holds because exportLocalRepo passes only BundleInfo entries.
		final String version = ((BundleInfo) component).getVersion();
		if (version == null) {
			return;
		}

		// Left unchanged when the declared version contains both "qualifier" and "SNAPSHOT".
		if (version.indexOf(QUALIFIER) != -1
				&& version.indexOf(SNAPSHOT) != -1) {
			return;
		}

		final boolean isSubsystem = component instanceof SubsystemBundleModel;
		// The version actually built is read from the archive: Subsystem-Version for a nested
		// subsystem, Bundle-Version for a bundle.
		final Map<String, String> man = SubsystemUtil.parseArchiveManifest(
				buildFile, isSubsystem);
		if (man == null) {
			return;
		}

		String newVersion = null;
		try {
			if (isSubsystem) {

				newVersion = SubsystemUtil.parseHeader(man,
						"Subsystem-Version"); //$NON-NLS-1$
			} else {
				newVersion = SubsystemUtil.parseHeader(man,
						"Bundle-Version"); //$NON-NLS-1$
			}
		} catch (final BundleException e) {
			// A header that cannot be parsed is logged and treated as having no new version, which
			// leaves the headers untouched.
			BuilderPlugin.error(e.getMessage(), e);
		}
		if (newVersion == null) {
			return;
		}

		final SimpleManifestHeader c = SubsystemUtil.findCElement(model, component);
		final SimpleManifestHeader d = SubsystemUtil.findDElement(model,component);

		// Both headers found by SubsystemUtil get their version attribute rewritten. For example,
		// declared 1.0.0.qualifier and built 1.0.0.abc turn [1.0.0.qualifier,2.0.0) into
		// [1.0.0.abc,2.0.0).
		fixVersionAttribute(c, version, newVersion);
		fixVersionAttribute(d, version, newVersion);
	}

	protected static void qualifierReplace(final ISubsystemManifest man,
			final String qualifier) {
		if (man == null || !man.exists()) {
			return;
		}

		// Expects the manifest to carry a Subsystem-Version header.
		final SimpleManifestHeader version = man.getHeader("Subsystem-Version"); //$NON-NLS-1$
		final String ver = version.getValue();

		// Every occurrence is replaced. For example, 1.0.0.qualifier with qualifier xyz becomes
		// 1.0.0.xyz.
		version.setValue(ver.replace(QUALIFIER, qualifier));
	}

	protected static void restoreSubsystemVersion(final ISubsystemManifest man,
			final String v) {
		if (man == null || !man.exists()) {
			return;
		}

		final SimpleManifestHeader version = man.getHeader("Subsystem-Version"); //$NON-NLS-1$
		// Puts back the value captured before qualifierReplace, so the model keeps its placeholder
		// after export.
		version.setValue(v);
	}

	protected static void fixVersionAttribute(final SimpleManifestHeader header,
			final String version, final String newVersion) {
		if (header == null || newVersion == null) {
			return;
		}

		// Headers without a version attribute are left as they are.
		String ver = header.getAttribute("version");
		if (ver == null) {
			return;
		}

		// A literal substring replacement, so only text equal to the declared version changes, and
		// every occurrence of it changes.
		ver = ver.replace(version, newVersion);
		header.setAttribute("version", ver);
	}
}
