/*
 * Lets the user pick Maven-built bundles to add to an image description, either from Maven
 * projects in the workspace or from pom.xml files found under a chosen external folder. initialize
 * must run before createContents, because createContents ends by starting the workspace scan
 * through the stored runnable context. Both sources share one operation that parses each pom.xml
 * and drops projects with "pom" packaging and bundles the model already holds. It then hands the
 * remaining bundles to the selection panel on the UI thread. The last result of each source is
 * cached, so switching back to a source redisplays its result without a rescan.
 */
package com.zalnoren.tools.builder.maven.ui.internal;

import com.zalnoren.tools.builder.maven.MavenBundleModel;
import com.zalnoren.tools.builder.maven.MavenModelFactory;
import com.zalnoren.tools.builder.maven.MavenModelHelper;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.spi.ComponentSelectionPanel;
import com.zalnoren.tools.common.ui.SelectionPanel;
import com.zalnoren.tools.common.ui.UIUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.project.MavenProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.m2e.core.project.IMavenProjectFacade;
import org.eclipse.m2e.core.project.IMavenProjectRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Component selection panel for bundles created via Maven.
 */
public final class MavenBundlesPanel implements ComponentSelectionPanel {

	/**
	 * Shared OK status that getStatus returns no matter what is selected; its message prompts the
	 * user to select bundles.
	 */
	private static final IStatus STATUS = 
		Activator.newStatus(IStatus.OK, NLSMessages.TargetBundlesPanel_SelectBundles, null);
	
	/**
	 * Set in initialize; its existing BundleModel components are filtered out of every scan
	 * result.
	 */
	private ImageDescriptionModel model;
	/**
	 * Result of the last finished external scan, written on the UI thread. It is null until a scan
	 * completes and is shown again on switching back to external only while a location is
	 * displayed.
	 */
	private List<BundleModel> lastExternalItems;
	/**
	 * Once a workspace scan has stored its result here, switchLocationType reuses it and does not
	 * rescan the workspace again for this panel.
	 */
	private List<BundleModel> lastWorkspaceItems;
	/**
	 * Runs both scan operations forked and cancelable.
	 */
	private IRunnableContext context;

	// widgets
	private Button btnWorkspace;
	private Button btnExternal;
	private Label lblLocation;
	private Text txtLocation;
	private Button btnBrowse;
	private SelectionPanel panel;
	
	/**
	 * Default constructor.
	 */
	public MavenBundlesPanel() {

	}
	
    /**
     * {@inheritDoc}
     */
	public void initialize(ImageDescriptionModel model, IRunnableContext context,
			IStatusHandler statusHandler) {
		this.model = model;
		this.context = context;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Control createContents(Composite parent, boolean isMultiSelection) {
		Composite container = new Composite(parent, isMultiSelection ? SWT.NONE : SWT.SINGLE);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		Group locationGroup = new Group(container, SWT.NONE);
		locationGroup.setText("Projects Location"); //$NON-NLS-1$
		locationGroup.setLayout(new GridLayout(3, false));
		locationGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		// configure types button
		btnWorkspace = new Button(locationGroup, SWT.RADIO);
		btnWorkspace.setText("Workspace Maven projects"); //$NON-NLS-1$
		btnWorkspace.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		// Workspace is the starting source, matching the switchLocationType(false) call at the end
		// of createContents.
		btnWorkspace.setSelection(true);
		btnWorkspace.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// SWT radio buttons send a selection event to the button losing selection too, so
				// this check lets only the newly selected button act.
				if (btnWorkspace.getSelection()) {
					switchLocationType(false);
				}
			}
		});
		btnExternal =  new Button(locationGroup, SWT.RADIO);
		btnExternal.setText("External Maven projects"); //$NON-NLS-1$
		btnExternal.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		btnExternal.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (btnExternal.getSelection()) {
					switchLocationType(true);
				}
			}
		});
		
		// configure location text
		lblLocation = new Label(locationGroup, SWT.NONE);
		lblLocation.setText("Location: "); //$NON-NLS-1$
		GridData gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gridData.horizontalIndent = 16;
		lblLocation.setLayoutData(gridData);
		
		// Read-only, so the location changes only through Browse, which also starts the scan for
		// it.
		txtLocation = new Text(locationGroup, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		txtLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		btnBrowse = new Button(locationGroup, SWT.PUSH);
		btnBrowse.setText("Browse..."); //$NON-NLS-1$
		btnBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				doBrowse();
			}
		});
		btnBrowse.setLayoutData(new GridData());
		
		panel = new SelectionPanel(container,
				isMultiSelection ? SWT.NONE : SWT.SINGLE);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		panel.getViewer().setLabelProvider(new MavenLabelProvider());
		
		// Fills the list with workspace projects at once; this needs the context already stored by
		// initialize.
		switchLocationType(false);
		
		return container;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getComponentType() {
		return "Maven-built Bundles"; //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	public ComponentModel[] getSelected() {
		Object[] selected = panel.getSelected();
		// A null selection is reported as an empty array rather than null.
		if (selected == null) {
			return new ComponentModel[0];
		}
		
		List<ComponentModel> result = new ArrayList<>();
		for (Object element : selected) {
			// Each item is cast, so everything put into the panel must be a ComponentModel.
			result.add((ComponentModel)element);
		}
		
		return result.toArray(new ComponentModel[result.size()]);
	}

	/**
	 * {@inheritDoc}
	 */
	public IStatus getStatus() {
		return STATUS;
	}
	
	/*
	 * Switches between two possible Maven projects location - workspace projects 
	 * or external locations.
	 */
	private void switchLocationType(boolean external) {
		setExternalLocationEnabled(external);
		if (external) {
			// Cancelled or failed browses clear the text, so an empty location shows an empty list
			// even when an older external result is still cached.
			if (txtLocation.getText().length() > 0 && lastExternalItems != null) {
				panel.setItems(lastExternalItems.toArray());
			} else {
				panel.setItems(new Object[0]);				
			}
		} else if (lastWorkspaceItems != null) {
			panel.setItems(lastWorkspaceItems.toArray());
		} else {
			// The list is cleared before the scan so external items are not left on screen while
			// workspace projects load.
			panel.setItems(new Object[0]);
			IRunnableWithProgress job = new ProcessWorkspaceMavenProjectsOperation();
			try {
				context.run(true, true, job);
			} catch (InterruptedException e) {
			} catch (InvocationTargetException e) {
				Activator.warning("Could not determine workspace Maven projects", e); //$NON-NLS-1$
			}
		} 		
	}
	
	private void setExternalLocationEnabled(boolean enabled) {
		lblLocation.setEnabled(enabled);
		txtLocation.setEnabled(enabled);
		btnBrowse.setEnabled(enabled);
	}
	
	private void doBrowse() {
		DirectoryDialog dialog = new DirectoryDialog(UIUtils.getActiveWorkbenchShell());
		dialog.setText("Select Location"); //$NON-NLS-1$
		
		String initialLocation = txtLocation.getText();
		if (initialLocation.length() > 0) {
			// Reopens the dialog at the folder chosen last time.
			dialog.setFilterPath(initialLocation);			
		}
		
		String location = dialog.open();		
		// A dismissed dialog returns null; the previous location and list stay as they were.
		if (location == null) {
			return;
		}
		
		txtLocation.setText(location);
		panel.setItems(new Object[0]); // clean the panel
		
		IRunnableWithProgress job = new ProcessMavenLocationOperation(location);
		try {
			context.run(true, true, job);
		} catch (InterruptedException e) {
			// Clearing the text makes a later switch to external show an empty list rather than
			// the older cached result.
			txtLocation.setText(""); //$NON-NLS-1$
		} catch (InvocationTargetException e) {
			txtLocation.setText(""); //$NON-NLS-1$
			Activator.warning(
					"Error occured during processing Maven project location: " + location, e); //$NON-NLS-1$
		}
	}
	
	/*
	 * Returns Maven bundle model from the given Maven pom.xml file. 
	 */
	private static MavenBundleModel createMavenBundle(File file) {
		MavenBundleModel bModel = MavenModelFactory.createBundle(file.toURI().toString());
		// Skip projects with "pom" packaging
		MavenProject project;
		try {
			// The project is parsed only to read its packaging; a read failure is logged and null
			// makes the caller skip this file.
			project = MavenModelHelper.getMavenProject(bModel, null);
		} catch (CoreException e) {
			Activator.warning("Could not read Maven project", e); //$NON-NLS-1$
			return null;
		}
		String packagingType = project.getPackaging();
		// Aggregator poms with "pom" packaging yield no bundle.
		if ("pom".equals(packagingType)) { //$NON-NLS-1$
			return null;
		} 
		return bModel;
	}
	
	/**
	 * Subclasses supply the pom files and decide where the result goes. run parses, filters
	 * duplicates, reports progress and treats cancellation as InterruptedException.
	 */
	private abstract class ProcessMavenBuildOperation implements IRunnableWithProgress {
		
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			// 100 units in all: 40 for collecting files, the other 60 spread across parsing.
			monitor.beginTask("Processing Location", 100);
			List<File> files = getMavenFiles(monitor);
			if (monitor.isCanceled()) {
				monitor.done();
				throw new InterruptedException();
			}
			
			monitor.worked(40);
			// The fraction left over is carried in worked. For 7 files each step is about 8.57, so
			// 8 is reported after the first file and the 0.57 left is added to the next step.
			// About 60 units are reported in all, and with no files the divisor 1 avoids dividing
			// by zero.
			double workStep = 60.0f / (files.size() > 0 ? files.size() : 1);
			double worked = 0;

			List<BundleModel> newBundles = new ArrayList<BundleModel>();
			for (File file : files) {
				monitor.subTask("Parsing: " + file.getAbsolutePath()); //$NON-NLS-1$
				MavenBundleModel model = createMavenBundle(file);

				worked += workStep;
				int intWorked = (int)worked;
				if (intWorked > 0) {
					monitor.worked(intWorked);
					worked -= intWorked;
				}
				
				if (model == null) {
					continue;
				}
				// The model's components are read again for each file, and equals decides whether
				// a bundle is already present.
				List<BundleModel> bundles = MavenBundlesPanel.this.model.getComponents(BundleModel.class);
				boolean found = false;
				for (BundleModel bundle : bundles) {
					if (bundle.equals(model)) {
						found = true;
						break;
					}
				}
				if (!found) {
					newBundles.add(model);
				}
			}
			// Cancelling after parsing drops the results, so setItems is not called and the cached
			// lists stay as they were.
			if (monitor.isCanceled()) {
				monitor.done();
				throw new InterruptedException();
			}
			setItems(newBundles);	
			monitor.done();
		}
		
		/**
		 * Returns the pom.xml files to parse; may return early when the monitor is cancelled.
		 */
		abstract List<File> getMavenFiles(IProgressMonitor monitor);
		
		/**
		 * Called from the operation's thread, which may not be the UI thread, so implementations
		 * must switch to the display thread before touching widgets.
		 */
		abstract void setItems(List<BundleModel> bundles);
	}
	
	private final class ProcessMavenLocationOperation extends ProcessMavenBuildOperation {

		private final File location;
		
		public ProcessMavenLocationOperation(String location) {
			this.location = new File(location);
		}
		
		List<File> getMavenFiles(IProgressMonitor monitor) {
			return getMavenFiles0(location, monitor);
		}
		
		/**
		 * Walks the tree depth-first and collects every file named pom.xml, ignoring case. A
		 * missing path or a plain file yields an empty list, and cancelling returns what was found
		 * so far.
		 */
		List<File> getMavenFiles0(File location, IProgressMonitor monitor) {
			List<File> result = new ArrayList<File>();
			
			if (monitor == null) {
				monitor = new NullProgressMonitor();
			}
			monitor.subTask(location.getAbsolutePath());
			
			if (!location.exists() || !location.isDirectory()) {
				return result;
			}
			File[] files = location.listFiles();
			// listFiles returns null when the directory cannot be read.
			if (files == null) {
				return result;
			}
			
			for (File file : files) {
				if (monitor.isCanceled()) {
					return result;
				}
				if (file.isDirectory()) {
					result.addAll(getMavenFiles0(file, monitor));
				} else if ("pom.xml".equalsIgnoreCase(file.getName()) && file.exists()) { //$NON-NLS-1$
				    result.add(file);
				}
			}
			
			return result;
		}

		void setItems(final List<BundleModel> newBundles) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			// syncExec makes the worker wait until the UI has been updated; the panel may already
			// be disposed if the dialog closed during the scan.
			display.syncExec(new Runnable() {				
				public void run() {
					if (panel == null || panel.isDisposed()) {
						return;
					}
				    lastExternalItems = newBundles;
					panel.setItems(newBundles.toArray());
				}
			});
		}	
	}
	
	private final class ProcessWorkspaceMavenProjectsOperation extends ProcessMavenBuildOperation {

		List<File> getMavenFiles(IProgressMonitor monitor) {
			List<File> result = new ArrayList<File>();
			
			IMavenProjectRegistry projectMng = MavenPlugin.getMavenProjectRegistry();
			IMavenProjectFacade[] facades = projectMng.getProjects();
			for (IMavenProjectFacade facade : facades) {
				// Aggregator projects are left out here before parsing, and createMavenBundle
				// checks the packaging again.
				if (!facade.getPackaging().equals("pom")) { //$NON-NLS-1$
					result.add(facade.getPomFile());
				}
			}
			
			return result;
		}
		
		void setItems(final List<BundleModel> newBundles) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			// Skips the update when the workbench display is gone, so the result is neither cached
			// nor shown.
			if (display == null || display.isDisposed()) {
				return;
			}
			display.syncExec(new Runnable() {
				
				public void run() {
					if (panel == null || panel.isDisposed()) {
						return;
					}
					lastWorkspaceItems = newBundles;
					panel.setItems(newBundles.toArray());
				}
			});
		}
	}
}
