package com.zalnoren.tools.maven.internal.installation;

import com.zalnoren.tools.common.ui.installation.BaseFileItem;
import com.zalnoren.tools.maven.MavenUtils;
import com.zalnoren.tools.maven.internal.MavenCorePlugin;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Base class for Maven installation items.
 */
public abstract class AbstractMavenItem extends BaseFileItem {

	/**
	 * The item provider.
	 */
	protected MavenInstallationItemProvider mavenProvider;

	/**
	 * Constructs new abstract item.
	 *
	 * @param provider the item provider.
	 */
	protected AbstractMavenItem(MavenInstallationItemProvider provider) {
		// The file stays null until a build finishes, which setGeneratedArtifact relies on.
		super(null, "application/java-archive");
		this.mavenProvider = provider;
	}

	@Override
	public IStatus prepare(IProgressMonitor monitor, Map properties) {
		// Handle 'null' value for this parameter explicitly
		IProgressMonitor completeMonitor = monitor;
		if (completeMonitor == null) {
			completeMonitor = new NullProgressMonitor();
		}
		completeMonitor.beginTask("Preparing installation items...", 1);
		try {
			completeMonitor.subTask(getDisplayName());
			IStatus prepareItemStatus = prepareItem(this, properties, completeMonitor);
			// matches is true for either severity bit, so an error or cancel stops here without
			// reporting work, while warnings fall through and prepare still returns OK.
			if (prepareItemStatus.matches(IStatus.ERROR | IStatus.CANCEL)) {
				return prepareItemStatus;
			}
			completeMonitor.worked(1);
		}
		finally {
			completeMonitor.done();
		}
		return Status.OK_STATUS;
	}

	/**
	 * Returns the actual type of the item.
	 *
	 * @return the actual type of the item.
	 */
	public String getMimeType() {
		// The type is recomputed on every call, so it reports a jar until a ".esa" artifact has
		// been set.
		if (null != this.baseFile && this.baseFile.getName().endsWith(".esa")) {
			this.mimeType = "application/vnd.osgi.subsystem";
		}
		else {
			this.mimeType = "application/java-archive";
		}
		return this.mimeType;
	}

	/**
	 * Completes preparation for the build item.
	 *
	 * @param monitor the progress monitor
	 * @param properties the preparation script properties
	 * @return the status of the operation
	 */
	public IStatus completePrepare(IProgressMonitor monitor, Map properties) {
		// This calls BaseFileItem.prepare directly, skipping this class's override so that the
		// Maven build does not run again.
		return super.prepare(monitor, properties);
	}

	/**
	 * Sets the location of the generated artifact
	 *
	 * @param generatedBase the location of the generated artifact
	 */
	protected void setGeneratedArtifact(File generatedBase) {
		// Each item takes an artifact location only once, so calling prepare a second time on the
		// same item throws IllegalStateException out of prepare, since only CoreException is
		// caught.
		if (baseFile != null) {
			throw new IllegalStateException("Cannot set generated artifact location twice for Maven installation item: " + getDisplayName());
		}
		baseFile = generatedBase;
	}

	/**
	 * Returns the POM location at filesystem.
	 *
	 * @return the POM location at filesystem.
	 */
	public abstract File getPomLocationAtFilesystem();

	/**
	 * Returns the item's display name.
	 *
	 * @return the item's display name.
	 */
	public abstract String getDisplayName();

	/**
	 * Prepares the specified item.
	 *
	 * @param item the item to prepare
	 * @param properties scripting properties
	 * @param monitor the progress monitor
	 * @return the status of the operation
	 */
	private static IStatus prepareItem(AbstractMavenItem item, Map properties, IProgressMonitor monitor) {
		File pomFile = item.getPomLocationAtFilesystem();
		if (pomFile == null || !(pomFile.exists())) {
			return MavenCorePlugin.newStatus(IStatus.ERROR, "Cannot find pom.xml for " + item.getDisplayName(), null);
		}
		try {
			MavenUtils.launchDefaultBuild(pomFile.getParentFile(), monitor);
			File generatedBase = MavenUtils.locateMavenArtifact(pomFile.getParentFile());
			if (!(generatedBase.exists())) {
				return MavenCorePlugin.newStatus(IStatus.ERROR, "Unable to find Maven artifact at expected location: " + generatedBase.getAbsolutePath(), null);
			}
			// The cancel check comes before the artifact is recorded, so a cancelled item keeps a
			// null base file.
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			item.setGeneratedArtifact(generatedBase);
			IStatus customPrepareStatus = item.completePrepare(monitor, properties);
			if (customPrepareStatus.matches(IStatus.ERROR)) {
				return customPrepareStatus;
			}
			// Non-error statuses from the base preparation are logged only; the caller receives
			// OK.
			if (!(customPrepareStatus.isOK())) {
				MavenCorePlugin.log(customPrepareStatus);
			}
		}
		catch (CoreException e) {
			return MavenCorePlugin.newStatus(IStatus.ERROR, "Unable to execute Maven build for " + item.getDisplayName(), e);
		}
		return Status.OK_STATUS;
	}

}
