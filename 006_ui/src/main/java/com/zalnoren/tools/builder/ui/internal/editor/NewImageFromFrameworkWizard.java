package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.ScriptComponent;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.model.PlatformModel;
import com.zalnoren.tools.builder.model.ScriptModel;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.UIHelper;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.images.UIResources;
import com.zalnoren.tools.common.PDEUtils;
import com.zalnoren.tools.common.ui.ErrorPanel;
import com.zalnoren.tools.common.ui.SelectionPanel;
import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.RemoteBundle;
import com.zalnoren.tools.iagent.client.VMManager;
import com.zalnoren.tools.osgimanagement.model.Framework;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * Implements wizard for new image from framework deployment creation.
 */
public final class NewImageFromFrameworkWizard extends BasicNewResourceWizard
{
    /**
     * The constant for Provided-Services header.
     */
    private static final String HEADER_PROVIDED_SERVICES = "Provided-Services"; //$NON-NLS-1$

    /**
     * The constant for Lazy-ManifestFilter header.
     */
    private static final String HEADER_LAZY_MF_FILTER = "Lazy-ManifestFilter"; //$NON-NLS-1$

    /**
     * The constant for Lazy-Filter header.
     */
    private static final String HEADER_LAZY_FILTER = "Lazy-Filter"; //$NON-NLS-1$

    /**
     * Platform component attribute for supported OS list.
     */
    private static final String OS_LIST = "com.zalnoren.tools.builder.generator.platformComponent.osList"; //$NON-NLS-1$

    /**
     * The new image wizard page.
     */
    private NewImageFilePage filePage;

    /**
     * The wizard page where image contents is preselected.
     */
    private NewImageContentsPage contentsPage;

    /**
     * The target framework.
     */
    private final Framework fw;

    /**
     * The full constructor.
     * 
     * @param fw
     *            the target framework
     */
    public NewImageFromFrameworkWizard(Framework fw)
    {
        this.fw = fw;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.wizards.newresource.BasicNewResourceWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
     */
    @Override
    public void init(IWorkbench workbench, IStructuredSelection currentSelection)
    {
        super.init(workbench, currentSelection);
        setWindowTitle(NLSMessages.NewImageDescriptionWizard_New_Image_Desc);
        // Needed so getContainer().run in the contents page reports progress in the wizard dialog.
        setNeedsProgressMonitor(true);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.Wizard#performFinish()
     */
    @Override
    public boolean performFinish()
    {
        // A failed or null file creation returns false, which keeps the wizard open.
        IFile file = null;
        try
        {
            // Create the new file
            file = filePage.createNewFile();
        }
        catch (Exception e)
        {
            return false;
        }

        if (file == null)
        {
            return false;
        }

        // Bring up the editor
        IDE.setDefaultEditor(file, "com.zalnoren.tools.builder.ui.ImageDescriptionEditor"); //$NON-NLS-1$
        selectAndReveal(file);

        IWorkbenchWindow workbenchWindow = getWorkbench().getActiveWorkbenchWindow();
        try
        {
            if (workbenchWindow != null)
            {
                IWorkbenchPage page = workbenchWindow.getActivePage();
                if (page != null)
                {
                    IDE.openEditor(page, file, "com.zalnoren.tools.builder.ui.ImageDescriptionEditor", true); //$NON-NLS-1$
                }
            }
        }
        catch (PartInitException e)
        {
            // A nested CoreException in the status gets the detailed ErrorDialog. Otherwise a
            // plain message dialog is shown.
            CoreException nestedException = null;
            IStatus status = e.getStatus();
            if (status != null && status.getException() instanceof CoreException)
            {
                nestedException = (CoreException) status.getException();
            }
            if (nestedException != null)
            {
                ErrorDialog.openError(workbenchWindow.getShell(),
                    NLSMessages.NewImageDescriptionWizard_Editor_Open_Error, e.getMessage(), nestedException.getStatus());
            }
            else
            {
                MessageDialog.openError(workbenchWindow.getShell(),
                    NLSMessages.NewImageDescriptionWizard_Editor_Open_Error, e.getMessage());
            }
        }

        // Returns true even when the editor fails to open, because the file already exists by
        // then.
        return true;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.wizards.newresource.BasicNewResourceWizard#addPages()
     */
    @Override
    public void addPages()
    {
        // The file page reads its initial contents from contentsPage, so both pages must be
        // created here.
        filePage = new NewImageFilePage(getSelection());
        addPage(filePage);

        contentsPage = new NewImageContentsPage();
        addPage(contentsPage);
    }

    /**
     * Retrieves the bundles installed on the target framework.
     * 
     * @param monitor
     *            the progress monitor
     * @return the remote bundles
     * @throws CoreException
     *             if the framework is not connected or failed to retrieve bundles
     */
    private RemoteBundle[] getFwBundles(IProgressMonitor monitor) throws CoreException
    {
        DeviceConnector connector = fw.getConnector();
        // A missing or inactive connector fails with a CoreException before any progress is
        // reported.
        if (connector == null || !connector.isActive())
        {
            throw Activator.newException(IStatus.ERROR, NLSMessages.NewImageFromFrameworkWizard_Framework_Not_Connected, null);
        }
        monitor.beginTask(NLSMessages.NewImageFromFrameworkWizard_Obtaining_Bundles, IProgressMonitor.UNKNOWN);

        try
        {
            // IAgentException from the agent is wrapped so callers only deal with CoreException.
            return connector.getDeploymentManager().listBundles();
        }
        catch (IAgentException e)
        {
            throw Activator.newException(IStatus.ERROR, NLSMessages.NewImageFromFrameworkWizard_Obtaining_Bundles_Failed, e);
        }
        finally
        {
            // done runs on both success and failure, closing the child monitor.
            monitor.done();
        }
    }

    /**
     * The image file creation wizard page.
     */
    private final class NewImageFilePage extends WizardNewFileCreationPage
    {

        /**
         * Creates image file page.
         * 
         * @param selection
         *            the current workbench selection
         */
        public NewImageFilePage(IStructuredSelection selection)
        {
            super(NLSMessages.NewImageDescriptionWizard_New_Image_Desc, selection);
            setDescription(NLSMessages.NewImageFromFrameworkWizard_Create_Image_From_FW);
            setTitle(NLSMessages.NewImageDescriptionWizard_Image_Desc);
            setFileExtension("img"); //$NON-NLS-1$
            setImageDescriptor(UIResources.getImageDescriptor("/icons/wizban/wb_new_img_desc.gif")); //$NON-NLS-1$
        }

        /* (non-Javadoc)
         * @see org.eclipse.ui.dialogs.WizardNewFileCreationPage#validateLinkedResource()
         */
        @Override
        protected IStatus validateLinkedResource()
        {
            // Linked resources are always accepted without checks.
            return Status.OK_STATUS;
        }

        /* (non-Javadoc)
         * @see org.eclipse.ui.dialogs.WizardNewFileCreationPage#createLinkTarget()
         */
        @Override
        protected void createLinkTarget()
        {
            // to prevent creating a directory
        }

        /* (non-Javadoc)
         * @see org.eclipse.ui.dialogs.WizardNewFileCreationPage#createAdvancedControls(org.eclipse.swt.widgets.Composite)
         */
        @Override
        protected void createAdvancedControls(Composite parent)
        {
            PlatformUI.getWorkbench().getHelpSystem()
                .setHelp(parent, "com.zalnoren.tools.builder.new_image_from_fw_wizard"); //$NON-NLS-1$
        }

        /* (non-Javadoc)
         * @see org.eclipse.ui.dialogs.WizardNewFileCreationPage#getInitialContents()
         */
        @Override
        protected InputStream getInitialContents()
        {
            // Returns null if the contents page has not been created yet.
            return (contentsPage != null) ? contentsPage.getInitialContents() : null;
        }
    }

    /**
     * The image contents page where new created image content may be specified.
     */
    private final class NewImageContentsPage extends WizardPage
    {

        /**
         * The current image builder.
         */
        private ImageBuilder builder;

        /**
         * The current selection panel.
         */
        private SelectionPanel bundlesPanel;

        /**
         * The current checkbox.
         */
        private Button checkSkipMissing;

        /**
         * The remote bundles mapped to the matching workspace bundle models.
         */
        Map<RemoteBundle, IPluginModelBase> availableBundles = new HashMap<RemoteBundle, IPluginModelBase>();

        /**
         * Creates image contents page.
         */
        public NewImageContentsPage()
        {
            super(NLSMessages.NewImageDescriptionWizard_New_Image_Desc);
            setDescription(NLSMessages.NewImageFromFrameworkWizard_Select_Image_Bundles);
            setTitle(NLSMessages.NewImageFromFrameworkWizard_Image_Content);
            setImageDescriptor(UIResources.getImageDescriptor("/icons/wizban/wb_new_img_desc.gif")); //$NON-NLS-1$
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
         */
        public void createControl(Composite parent)
        {
            initializeDialogUnits(parent);
            Composite container = new Composite(parent, SWT.NONE);
            container.setLayout(new GridLayout());
            container.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
            container.setFont(parent.getFont());

            try
            {
                // A failed or canceled builder lookup leaves builder null. The error panel is then
                // shown in place of the bundle controls.
                builder = UIHelper.retrieveDefaultBuilder(getContainer(), false);
                createAdvancedControls(container);
            }
            catch (CoreException e)
            {
                showError(container, Activator.newStatus(IStatus.ERROR,
                    NLSMessages.NewImageDescriptionWizard_Runtime_Load_Failed, e));
            }
            catch (OperationCanceledException e)
            {
                showError(container, Activator.newStatus(IStatus.ERROR,
                    NLSMessages.NewImageDescriptionWizard_Runtime_Load_Canceled, e));
            }

            setControl(container);
            PlatformUI.getWorkbench().getHelpSystem()
                .setHelp(getControl(), "com.zalnoren.tools.builder.new_image_from_fw_wizard"); //$NON-NLS-1$
        }

        /**
         * Shows a warning if some selected bundles have no matching workspace bundle.
         * 
         * @return always <code>true</code>
         */
        protected boolean validatePage()
        {
            // The page is never invalid because of missing bundles. They only produce a warning,
            // and Finish stays enabled.
            boolean valid = true;
            if (bundlesPanel != null)
            {
                boolean missingBundles = false;
                Object[] selected = bundlesPanel.getSelected();
                for (int i = 0; i < selected.length; i++)
                {
                    // The lookup is keyed on the RemoteBundle objects stored by
                    // computeAvailableBundles. The selection holds the same objects passed to
                    // setItems.
                    if (!availableBundles.containsKey(selected[i]))
                    {
                        missingBundles = true;
                        break;
                    }
                }
                if (missingBundles)
                {
                    setMessage(NLSMessages.NewImageFromFrameworkWizard_Cannot_Find_Some_Bundles, WARNING);
                }
                else
                {
                    setMessage(null);
                }
            }
            return valid;
        }

        /**
         * Creates the contents composite.
         * 
         * @param parent
         *            the parent composite
         */
        protected void createAdvancedControls(Composite parent)
        {
            Group bundlesGroup = new Group(parent, SWT.NONE);
            bundlesGroup.setLayout(new GridLayout());
            GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
            gridData.widthHint = 480;
            gridData.heightHint = 220;
            bundlesGroup.setLayoutData(gridData);
            bundlesGroup.setText(NLSMessages.NewImageFromFrameworkWizard_Bundles);

            // Create bundles panel
            bundlesPanel = new SelectionPanel(bundlesGroup, SWT.NONE);
            bundlesPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            bundlesPanel.getViewer().setLabelProvider(new BundlesLabelProvider(this));
            // A null comparator keeps the bundles in the order the framework listed them.
            bundlesPanel.getViewer().setComparator(null);
            bundlesPanel.addCheckStateListener(new ICheckStateListener() {
                public void checkStateChanged(CheckStateChangedEvent event)
                {
                    // Every check change refreshes the missing-bundle warning.
                    setPageComplete(validatePage());
                }
            });

            Composite settingsComposite = new Composite(bundlesGroup, SWT.NONE);
            settingsComposite.setLayoutData(new GridData());
            settingsComposite.setLayout(new GridLayout());

            checkSkipMissing = new Button(settingsComposite, SWT.CHECK);
            checkSkipMissing.setLayoutData(new GridData());
            checkSkipMissing.setText(NLSMessages.NewImageFromFrameworkWizard_Skip_Missing_Bundles);

            initialize();
        }

        /**
         * Shows error message.
         * 
         * @param status
         *            the exception to be shown
         * @param parent
         *            the parent composite
         * @return the control
         */
        private Control showError(Composite parent, IStatus status)
        {
            ErrorPanel errorPanel = new ErrorPanel(parent, SWT.NONE, 0);
            errorPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            errorPanel.setStatus(status);
            parent.layout(true);
            // An error panel always marks the page incomplete.
            setPageComplete(false);
            return errorPanel;
        }

        /**
         * Initializes and fills the bundles list.
         */
        private void initialize()
        {
            // With no builder there is nothing to match bundles against, so the list stays empty.
            if (builder == null)
            {
                return;
            }
            // Deferred with asyncExec so the bundle query runs after createControl has returned.
            // The query runs through the container's progress runnable.
            getShell().getDisplay().asyncExec(new Runnable() {
                public void run()
                {
                    fillBundles();
                }
            });
        }

        /**
         * Fills the bundles list.
         */
        private void fillBundles()
        {
            try
            {
                final List<RemoteBundle> items = new ArrayList<RemoteBundle>();
                // fork=true, so the runnable runs outside the UI thread. The items list is filled
                // there and only read after run returns. computeAvailableBundles also runs on that
                // thread.
                getContainer().run(true, true, new IRunnableWithProgress() {
                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
                    {
                        SubMonitor subMonitor = SubMonitor.convert(monitor,
                            NLSMessages.NewImageFromFrameworkWizard_Processing_Bundles, 100);
                        try
                        {
                            // Of the 100 ticks, 10 are reported up front and 50 go to the bundle
                            // listing. The rest are never reported, and monitor.done closes the
                            // task.
                            subMonitor.worked(10);
                            RemoteBundle[] bundles = getFwBundles(subMonitor.newChild(50));
                            items.addAll(Arrays.asList(bundles));
                            computeAvailableBundles(items);
                        }
                        catch (CoreException e)
                        {
                            throw new InvocationTargetException(e);
                        }
                        finally
                        {
                            monitor.done();
                        }
                    }
                });
                // Items are set only after the runnable finishes. On failure or cancel the panel
                // keeps no items and the page is marked incomplete.
                bundlesPanel.setItems(items.toArray());
                // By default, select all bundles shown in the selection panel.
                bundlesPanel.selectAll(true);
            }
            catch (InvocationTargetException e)
            {
                Activator.error(NLSMessages.NewImageFromFrameworkWizard_Processing_Bundles_Failed, e);
                setErrorMessage(NLSMessages.NewImageFromFrameworkWizard_Processing_Bundles_Failed);
                setPageComplete(false);
            }
            catch (InterruptedException e)
            {
                setErrorMessage(NLSMessages.NewImageFromFrameworkWizard_Bundle_Init_Canceled);
                setPageComplete(false);
            }
        }

        /**
         * Computes available bundle models for selected remote bundles.
         * 
         * @param bundles
         *            the available remote bundles
         */
        private void computeAvailableBundles(List<RemoteBundle> bundles)
        {
            // The map is rebuilt from scratch on each fill, so entries never carry over from an
            // earlier listing.
            availableBundles.clear();
            for (Iterator<RemoteBundle> iter = bundles.iterator(); iter.hasNext();)
            {
                RemoteBundle rBundle = iter.next();
                try
                {
                    // A match needs the same symbolic name and the same version. Bundles with no
                    // match, or whose lookup throws IAgentException, are left out of the map. They
                    // then count as missing in validatePage and initializeImage.
                    IPluginModelBase bundle = PDEUtils.findBundle(rBundle.getSymbolicName(), rBundle.getVersion());
                    if (bundle != null)
                    {
                        availableBundles.put(rBundle, bundle);
                    }
                }
                catch (IAgentException e)
                {
                    // ignore
                }
            }
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.jface.dialogs.IDialogPage#setVisible(boolean)
         */
        @Override
        public void setVisible(boolean visible)
        {
            // Page messages are refreshed each time the page is shown.
            if (visible)
            {
                validatePage();
            }

            // No builder available
            if (builder == null)
            {
                getControl().setVisible(visible);
            }
            else
            {
                super.setVisible(visible);
            }
        }

        /**
         * Creates the initial contents of the image description file.
         * 
         * @return the serialized image description
         */
        protected InputStream getInitialContents()
        {
            try
            {
                final Object[] selected = bundlesPanel.getSelected();
                // Widget state is read here on the UI thread. The runnable below runs forked,
                // where SWT widgets must not be touched.
                final ImageDescriptionModel descr = ModelFactory.createDescription();
                final boolean skipMissing = checkSkipMissing.getSelection();

                getContainer().run(true, true, new IRunnableWithProgress() {
                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
                    {
                        try
                        {
                            initializeImage(descr, selected, skipMissing, monitor);
                        }
                        catch (CoreException e)
                        {
                            throw new InvocationTargetException(e);
                        }
                        finally
                        {
                            monitor.done();
                        }
                    }
                });

                // image name is the file name without extension
                String name = filePage.getFileName();
                // The extension check ignores case. For example, "Demo.IMG" becomes "Demo"; the 4
                // is the length of ".img".
                if (name.toLowerCase().endsWith(".img")) //$NON-NLS-1$
                {
                    name = name.substring(0, name.length() - 4);
                }
                // add platform and VM from the remote VM's properties
                try
                {
                    DeviceConnector connector = fw.getConnector();
                    // The connection is checked again because it may have dropped since the
                    // bundles were listed.
                    if (connector == null || !connector.isActive())
                    {
                        throw Activator.newException(IStatus.ERROR, NLSMessages.NewImageFromFrameworkWizard_Framework_Not_Connected, null);
                    }
                    VMManager manager = connector.getVMManager();
                    String osName = manager.getSystemProperty("os.name"); //$NON-NLS-1$
                    String cpu = manager.getSystemProperty("os.arch"); //$NON-NLS-1$
                    // Platform and VM are derived from system properties of the remote VM. They
                    // are added after the bundle components.
                    addPlatform(osName, cpu, descr);
                    String vmName = manager.getSystemProperty("java.vm.name"); //$NON-NLS-1$
                    addScript(vmName, descr);
                }
                catch (Exception e)
                {
                    Activator.error(NLSMessages.NewImageDescriptionWizard_Failed_Contents_Creation, e);
                    setErrorMessage(NLSMessages.NewImageDescriptionWizard_Failed_Contents_Creation);
                    // Every failure here becomes OperationCanceledException, after it is logged
                    // and shown as the page error. If it propagates out of createNewFile,
                    // performFinish returns false and the wizard stays open.
                    throw new OperationCanceledException(e.getMessage());
                }
                descr.setName(name);

                // The description is serialized in memory and handed to the file page as the new
                // file's contents.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                descr.save(baos);
                return new ByteArrayInputStream(baos.toByteArray());
            }
            catch (InvocationTargetException e)
            {
                Activator.error(NLSMessages.NewImageDescriptionWizard_Failed_Contents_Creation, e);
                setErrorMessage(NLSMessages.NewImageDescriptionWizard_Failed_Contents_Creation);
                throw new OperationCanceledException(e.getMessage());
            }
            catch (InterruptedException e)
            {
                setErrorMessage(NLSMessages.NewImageFromFrameworkWizard_Image_Creation_Canceled);
                throw new OperationCanceledException(e.getMessage());
            }
        }

        /**
         * Concats all space characters in the OS name.
         * 
         * @param osName
         *            the OS's name
         * @return the OS's name without spaces
         */
        private String concatName(String osName)
        {
            // Removes every space. For example, "Windows XP" becomes "WindowsXP", which is the
            // form compared against the platform attributes.
            int index = osName.indexOf(" "); //$NON-NLS-1$
            while (index != -1)
            {
                osName = osName.substring(0, index) + osName.substring(index + 1);
                index = osName.indexOf(" "); //$NON-NLS-1$
            }
            return osName;
        }

        /**
         * Adds platform component.
         * 
         * @param osName
         *            the OS's name
         * @param cpuSystem
         *            the CPU system (32 or 64 bit)
         * @param descr
         *            the generated description
         * @throws CoreException
         *             if failed to add the platform
         */
        private void addPlatform(String osName, String cpuSystem, ImageDescriptionModel descr) throws CoreException
        {
            osName = concatName(osName);
            cpuSystem = findSystemCPU(cpuSystem);

            List<PlatformComponent> supportedPlatforms = builder.getSupportedPlatforms();
            // as result could be many - need to search for correct one
            for (Iterator<PlatformComponent> iter = supportedPlatforms.iterator(); iter.hasNext();)
            {
                PlatformComponent pcomp = iter.next();
                // The comparison is written as cpuSystem.equals(cpu), so a component without a cpu
                // attribute never matches.
                String cpu = (String) pcomp.getAttribute("com.zalnoren.tools.builder.platformComponent.cpu"); //$NON-NLS-1$
                if (cpuSystem.equals(cpu))
                {
                    String attribute = (String) pcomp.getAttribute("com.zalnoren.tools.builder.platformComponent.os"); //$NON-NLS-1$
                    // An exact match on the OS attribute wins. Otherwise the comma-separated OS
                    // list is searched, comparing each entry exactly, with no trimming. The loop
                    // does not stop after a hit, so every matching platform component is added.
                    if (osName.equals(attribute))
                    {
                        PlatformModel createPlatform = ModelFactory.createPlatform(pcomp);
                        descr.addComponent(createPlatform);
                    }
                    else
                    {
                        String[] entries = ((String) pcomp.getAttribute(OS_LIST)).split(","); //$NON-NLS-1$
                        for (int i = 0; i < entries.length; i++)
                        {
                            if (entries[i].equals(osName))
                            {
                                // found!
                                PlatformModel createPlatform = ModelFactory.createPlatform(pcomp);
                                descr.addComponent(createPlatform);
                                break;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Tries to determine the VM's CPU system.
         * 
         * @param cpu
         *            the CPU system
         * @return "x86" or "x86_64"
         */
        private String findSystemCPU(String cpu)
        {
            // Any value containing "64" maps to "x86_64", for example "amd64". Every other value
            // maps to "x86".
            if (cpu.indexOf("64") != -1) //$NON-NLS-1$
            {
                return "x86_64"; //$NON-NLS-1$
            }
            return "x86"; //$NON-NLS-1$
        }

        /**
         * Tries to determine the VM from the VM's info.
         * 
         * @param vmName
         *            the VM's name
         * @return the type of VM
         */
        private String findSystemVM(String vmName)
        {
            // Matching is by lower-cased substring, and the first branch that matches wins. An
            // unrecognized name returns null, and then no VM component is added.
            vmName = vmName.toLowerCase();
            String idSystem = null;
            if (vmName.indexOf("java hotspot") != -1) //$NON-NLS-1$
            {
                idSystem = "jdk"; //$NON-NLS-1$
            }
            else if ((vmName.indexOf("cee-j") != -1) || (vmName.indexOf("siege") != -1)) //$NON-NLS-1$ //$NON-NLS-2$
            {
                idSystem = "ceej"; //$NON-NLS-1$
            }
            else if (vmName.indexOf("j9") != -1) //$NON-NLS-1$
            {
                idSystem = "j9"; //$NON-NLS-1$
            }
            else if ((vmName.indexOf("perc") != -1) || (vmName.indexOf("pvm") != -1)) //$NON-NLS-1$ //$NON-NLS-2$
            {
                idSystem = "perc"; //$NON-NLS-1$
            }
            else if (vmName.indexOf("cvm") != -1) //$NON-NLS-1$
            {
                idSystem = "cvm"; //$NON-NLS-1$
            }
            return idSystem;
        }

        /**
         * Adds Java VM component.
         * 
         * @param vmName
         *            the name of VM
         * @param descr
         *            the generated description
         * @throws CoreException
         *             if failed to add the Java VM
         */
        private void addScript(String vmName, ImageDescriptionModel descr) throws CoreException
        {
            // 1. Determine the VM type by its impl. name
            String systemId = findSystemVM(vmName);
            // 2. If found VM in the builder - add the corresponding component
            if (systemId != null)
            {
                // Only the first script component whose id equals the detected system id is added.
                List<ScriptComponent> supportedVMs = builder.getSupportedVMs(null);
                for (Iterator<ScriptComponent> iter = supportedVMs.iterator(); iter.hasNext();)
                {
                    ScriptComponent script = iter.next();
                    if (script.getId().equals(systemId))
                    {
                        ScriptModel scriptModel = ModelFactory.createScript(script);
                        descr.addComponent(scriptModel);
                        break;
                    }
                }
            }
        }

        /**
         * This operates on the specified descriptions and initializes it with the contents of the panel.
         * 
         * @param descr
         *            the descriptor
         * @param selected
         *            the selected objects
         * @param skipMissing
         *            <code>true</code> if missing bundles should not be added
         * @param monitor
         *            the progress monitor
         * @throws CoreException
         *             if failed to initialize the image
         */
        private void initializeImage(ImageDescriptionModel descr, Object[] selected, boolean skipMissing,
                IProgressMonitor monitor) throws CoreException
        {
            SubMonitor subMonitor = SubMonitor.convert(monitor, NLSMessages.NewImageFromFrameworkWizard_Initializing_Bundles,
                100);
            try
            {
                // process selected bundles
                List<BundleModel> resBundles = new ArrayList<BundleModel>();
                // Progress per bundle, spread over 100 ticks. An empty selection uses a divisor of
                // 1, so nothing divides by zero. For example, 3 bundles give a step of about
                // 33.33.
                double step = 100.0 / (selected.length == 0 ? 1 : selected.length);
                double worked = 0;
                for (Object rBundle : selected)
                {
                    // With skipMissing off, every selected bundle is added, even without a
                    // workspace match. With it on, only bundles found in availableBundles are
                    // added.
                    if (!skipMissing || availableBundles.containsKey(rBundle))
                    {
                        // create bundle model and add it to description
                        BundleModel bModel = createBundleModel(descr, (RemoteBundle) rBundle);
                        descr.addComponent(bModel);
                        resBundles.add(bModel);
                    }
                    worked += step;
                    // SubMonitor.worked takes whole ticks, so only the integer part is reported
                    // and the fraction carries over. For 3 bundles this reports 33, 33 and 33,
                    // leaving about 0.99 unreported. A step of exactly 1.0 is reported one bundle
                    // later.
                    if (worked > 1)
                    {
                        int intWorked = (int) worked;
                        subMonitor.worked(intWorked);
                        worked -= intWorked;
                    }
                }

                // Sorting runs once, after all bundle models have been added.
                ModelHelper.sortBundleModel(descr, false);
            }
            finally
            {
                monitor.done();
            }
        }

        /**
         * Creates a bundle model for the specified bundle and initializes it with the builder.
         * 
         * @param descr
         *            to operate on
         * @param rBundle
         *            to create bundle model from
         * @return the create bundle model
         * @throws CoreException
         *             if failed to create the bundle model
         */
        private BundleModel createBundleModel(ImageDescriptionModel descr, RemoteBundle rBundle) throws CoreException
        {
            BundleModel bundle = null;
            try
            {
                String name = rBundle.getSymbolicName();
                // A null symbolic name falls back to the R3 name lookup.
                if (name == null)
                {
                    // R3 compatibility
                    name = Utils.getR3SymbolicName(rBundle);
                }
                bundle = ModelFactory.createBundle(name, rBundle.getVersion());
                // This runs before the start level and activation policy are set, so those two
                // values always come from the remote bundle.
                builder.initializeComponent(bundle, descr);

                // set startLevel - 0 is handled as 1
                int startLevel = rBundle.getBundleStartLevel();
                // A start level of 0 from the remote bundle is stored as 1.
                if (startLevel == 0)
                {
                    startLevel = 1;
                }
                bundle.setStartLevel(startLevel);
                bundle.setActivationPolicy(getActivationPolicy(rBundle));
            }
            catch (IAgentException e)
            {
                throw Activator.newException(IStatus.ERROR,
                    NLSMessages.NewImageFromFrameworkWizard_Bundle_Model_Create_Failed, e);
            }
            return bundle;
        }

        /**
         * Tries to determine activation policy for the specified remote bundle.
         * <ul>
         * <li>If Bundle-ActivationPolicy is specified:</li>
         * <li>Use "lazy" policy if it starts with "lazy".</li>
         * <li>Otherwise or if not specified:</li>
         * <li>Use "lazy" policy if any of the following headers is specified: <code>Provided-Services</code>,
         * <code>Lazy-ManifestFilter</code>, <code>Lazy-Filter</code></li>
         * <li>Use "true" policy if <code>Bundle-Activator</code> or <code>Service-Component</code> is specified.</li>
         * <li>Use "false" policy otherwise</li>
         * </ul>
         * 
         * @param rBundle
         *            the remote bundle
         * @return activation policy
         * @throws IAgentException
         *             if failed to check the OSGi framework
         */
        private String getActivationPolicy(RemoteBundle rBundle) throws IAgentException
        {
            // The checks run in a fixed order and the first hit wins. A Bundle-ActivationPolicy
            // starting with "lazy" beats everything else. Any other value of that header falls
            // through to the checks on the custom headers.
            String apHeader = rBundle.getHeader("Bundle-ActivationPolicy", null); //$NON-NLS-1$
            if (apHeader != null && apHeader.startsWith("lazy")) //$NON-NLS-1$
            { // use this policy
                return "lazy"; //$NON-NLS-1$
            }
            // Any of these three headers, even with an empty value, makes the bundle lazy. This is
            // checked before Bundle-Activator, so a bundle with both is still lazy.
            if (rBundle.getHeader(HEADER_PROVIDED_SERVICES, null) != null
                    || rBundle.getHeader(HEADER_LAZY_MF_FILTER, null) != null
                    || rBundle.getHeader(HEADER_LAZY_FILTER, null) != null)
            {
                return "lazy"; //$NON-NLS-1$
            }
            if (rBundle.getHeader("Bundle-Activator", null) != null //$NON-NLS-1$
                    || rBundle.getHeader("Service-Component", null) != null) //$NON-NLS-1$
            {
                return "true"; //$NON-NLS-1$
            }
            return "false"; //$NON-NLS-1$
        }
    }

    /**
     * The list label provider, showing bundles and component version and image.
     */
    private final class BundlesLabelProvider extends OSGILabelProvider
    {
        // The current contents page.
        private final NewImageContentsPage page;

        /**
         * Constructs new label provider.
         * 
         * @param page
         *            the current image contents page
         */
        public BundlesLabelProvider(NewImageContentsPage page)
        {
            this.page = page;
        }

        /**
         * Returns the image of the matching workspace bundle for remote bundles.
         */
        @Override
        public Image getImage(Object element)
        {
            if (element instanceof RemoteBundle)
            {
                // Remote bundles without a workspace match pass null to the parent label provider.
                return super.getImage(page.availableBundles.get(element));
            }
            return UIResources.getImage("/icons/obj16/plugin_obj.gif"); //$NON-NLS-1$
        }
    }
}
