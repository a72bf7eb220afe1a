/*
 * Exports a subsystem project into a temporary .esa file under a subsystem folder in the plug-in's
 * state location, and serves that file as installation content. prepare must succeed before
 * getInputStream or getLocation return content. Each prepare deletes the previously exported file,
 * and dispose deletes the current one.
 */
package com.zalnoren.tools.builder.ui.subsystem.installation;

import com.zalnoren.tools.builder.core.subsystem.model.SubsystemExporter;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemModel;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.subsystem.export.SubsystemExporterExt;
import com.zalnoren.tools.common.ui.installation.InstallationItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Installation item for a single subsystem project. 
 * 
 */
final class SubsystemItem implements InstallationItem {
	
	private IProject project;
	/**
	 * Null until a prepare call succeeds; a failed prepare also leaves it null.
	 */
	private File preparedFile;
	
	public SubsystemItem(IProject project) {
		this.project = project;
	}

	public IStatus prepare(IProgressMonitor monitor, Map properties) {
		Activator plugin = Activator.getDefault();
		IPath location = plugin.getStateLocation();
		location = location.append( "subsystem");//$NON-NLS-1$
		
		File dir = location.toFile();
		if (!dir.exists()) {
			// If the folder cannot be created, an error status is returned before any export is
			// attempted.
			if (!dir.mkdirs()) {
				String msg = NLSMessages.SubsystemItem_ErrCantWrite;
				return Activator.newStatus(IStatus.ERROR, msg, null);
			}
		}
		
		// Deleting the old export first keeps repeated prepare calls from piling up files.
		if (preparedFile != null) {
			preparedFile.delete();
			preparedFile = null;
		}
		File file = null;
		try {
			file = File.createTempFile("subsystem", ".esa", dir); //$NON-NLS-1$ //$NON-NLS-2$
			
			//	export the esa file into temporary file.
			SubsystemExporter exporter = new SubsystemExporterExt();
			exporter.export( new SubsystemModel(project), file, properties, monitor);
			// Ownership moves to preparedFile, and clearing file keeps the finally block from
			// deleting it. If the export throws, file is still set and the partial file is
			// removed.
			preparedFile = file;
			file = null;
		} catch (IOException e) {
			return Activator.newStatus(IStatus.ERROR, e.getMessage(), e);
		} catch (CoreException e) {
			return e.getStatus();
		} finally {
            if (file != null) {
                file.delete();
            }
            // Runs on every path, including the error returns.
            monitor.done();
        }
			
		return Status.OK_STATUS;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Also thrown after a failed prepare, because the earlier export was already discarded.
		if (preparedFile == null) {
			throw new IOException(NLSMessages.SubsystemItem_ItemNotPrepared);
		}
		return new FileInputStream(preparedFile);
	}
	
	@Override
	public String getLocation() {
		if (preparedFile != null) {
			return preparedFile.getAbsolutePath();
		}
		return null;
	}
	
	public void setLocation(File file) {		
	}
	
	@Override
	public String getMimeType() {
		return "application/vnd.osgi.subsystem";//$NON-NLS-1$
	}
	
	@Override
	public String getName() {
		// For a project named demo, the name is demo.esa.
		StringBuilder sb = new StringBuilder();
		sb.append( project.getName());
		sb.append( '.');
		sb.append("esa");//$NON-NLS-1$
		return sb.toString();
	}
	
	@Override
	public void dispose() {
		if (preparedFile != null) {
			preparedFile.delete();
		}
	}
	
	public InstallationItem[] getChildren() {
		return null;
	}
	
	public Object getAdapter(Class adapter) {
		return null;
	}

}
