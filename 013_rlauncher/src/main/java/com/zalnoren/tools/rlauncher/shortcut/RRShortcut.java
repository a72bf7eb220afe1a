/*
 * Launch shortcut that creates or reuses a remote OSGi launch configuration. Both launch entry
 * points pass control to the base shortcut, which calls findLaunchConfiguration. When no matching
 * configuration exists yet, that method first asks for a device address, and cancelling aborts the
 * launch. New configurations are filled by the initializeConfiguration hook: socket transport to
 * that address, with every bundle from every provider selected. The bundle keys of the selected
 * projects are then merged in and the configuration is saved. The fields selection, deviceAddress
 * and pmpPort carry state between these calls.
 */
package com.zalnoren.tools.rlauncher.shortcut;

import com.zalnoren.tools.rlauncher.NLSMessages;
import com.zalnoren.tools.rlauncher.configuration.BundlesProvider;
import com.zalnoren.tools.rlauncher.configuration.IBundle;
import com.zalnoren.tools.rlauncher.configuration.IBundlesListProvider;
import com.zalnoren.tools.rlauncher.configuration.RRTabConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.pde.ui.launcher.AbstractLaunchShortcut;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Shortcut type for the <i>rLauncher</i> tool
 */
@SuppressWarnings("restriction")
public class RRShortcut
        extends AbstractLaunchShortcut implements RRTabConstants {
    /**
     * Set only by the selection launch. Editor launches keep the value from the last selection
     * launch, or null if there was none.
     */
    protected ISelection selection;
    
    /**
     * The dialog overwrites this value and sets it to null on cancel; setupTransport writes it as
     * the transport id.
     */
    protected String deviceAddress = "localhost";
    protected int pmpPort = DEFAULT_PMP_PORT;

    @Override
    public void launch(ISelection selection, String launchMode) {
        this.selection = selection;
        launch(launchMode);
    }

    @Override
    public void launch(IEditorPart editor, String launchMode) {
        launch(launchMode);
    }

    @Override
    protected String getLaunchConfigurationTypeName() {
        // getLaunchConfigurations also uses this type id to list the existing configurations.
        return "org.eclipse.jdt.launching.remoteOsgi";
    }
    
    protected ILaunchConfiguration findLaunchConfiguration(final String launchMode) {
        final Display display = PlatformUI.getWorkbench().getDisplay();
        // Without a live display, the dialog cannot be run through syncExec.
        if (display == null || display.isDisposed()) {
            return null;
        }
        
        ILaunchConfiguration[] configs = getLaunchConfigurations();
        // The prompt appears only when no non-private configuration of the type exists; otherwise
        // deviceAddress keeps its current value.
        if  (configs.length == 0) {
            // syncExec blocks until the dialog closes, so the null check after it sees the result.
            display.syncExec(new Runnable() {
                public void run() {
                    // A one-element array lets the anonymous validator store the text it checks.
                    // Input such as "  host1 " is saved as "host1", and OK is enabled only for
                    // non-blank text.
                    final String[] deviceAddr = new String[] {"localhost"};
                    InputDialog dialog = new InputDialog(display.getActiveShell(),
                            NLSMessages.IPDialog_Title, NLSMessages.IPDialog_Message, deviceAddr[0],
                            new IInputValidator() {
                                public String isValid(String newText) {
                                    if (newText != null) {
                                        newText = newText.trim();
                                        if (newText.length() > 0) {
                                            deviceAddr[0] = newText;
                                            return null;
                                        }
                                    }
                                    
                                    return NLSMessages.IPDialog_Error_Message;
                                }
                            });
                    
                    // Reset first, so a cancelled dialog leaves null and the check below can
                    // detect it.
                    deviceAddress = null;
                    dialog.setBlockOnOpen(true);
                    if (dialog.open() == Window.OK) {
                        deviceAddress = deviceAddr[0];
                    }
                }
            });
            
            if (deviceAddress == null) {
                return null;
            }
        }
        
        ILaunchConfiguration config = super.findLaunchConfiguration(launchMode);
        if (config == null) {
            return null;
        }
        
        ILaunchConfigurationWorkingCopy wc;
        try {
            // If no working copy can be obtained, the configuration is returned as is, without the
            // selection merge.
            wc = config.getWorkingCopy();
        } catch (CoreException e) {
            return config;
        }
        
        if (wc == null) {
            return config;
        }
        
        setupSelection(wc);
        try {
            // The saved configuration is launched. If saving fails, the unsaved working copy is
            // returned so the launch can still go ahead.
            return wc.doSave();
        } catch (CoreException e) {
            return wc;
        } 
    }

    @Override
    protected void initializeConfiguration(ILaunchConfigurationWorkingCopy wc) {
        setupTransport(wc);
        setupBundles(wc);
        
        wc.setAttribute("mtoolkit.rlauncher.restart.runtime", false);
        wc.setAttribute("mtoolkit.rlauncher.restart.confirm", false);
        // Autostart and bundle auto-update follow the instance-scope preferences read by
        // getRemoteManagementPref.
        wc.setAttribute("mtoolkit.rlauncher.start", getRemoteManagementPref("autostart_after_install"));
        wc.setAttribute("mtoolkit.rlauncher.vmarguments", "");
        wc.setAttribute("mtoolkit.rlauncher.bundles.uninstall", true);
        wc.setAttribute("mtoolkit.rlauncher.bundles.autoupdate", getRemoteManagementPref("auto_update_bundles_on_install"));
        // An empty list stores no certificate ids.
        wc.setAttribute("mtoolkit.rlauncher.sign.certificate.ids", new ArrayList(0));
        wc.setAttribute("mtoolkit.rlauncher.showSelectedOnly", false);
        wc.setAttribute("mtoolkit.rlauncher.include.optional", true);
    }
    
    @Override
    protected boolean isGoodMatch(ILaunchConfiguration configuration) {
        // Every configuration of the type counts as a match, so any non-private one is reused and
        // the address prompt is skipped.
        return true;
    }
    
    protected void setupTransport(ILaunchConfigurationWorkingCopy wc) {
        wc.setAttribute("mtoolkit.rlauncher.device.type", "plainSocket");
        wc.setAttribute("mtoolkit.rlauncher.transport.type", "socket");
        // Uses the address chosen in the dialog, so this must run after findLaunchConfiguration
        // has set it.
        wc.setAttribute("mtoolkit.rlauncher.transport.id", deviceAddress);
        wc.setAttribute("mtoolkit.rlauncher.auto.detect.pmp", false);
        wc.setAttribute("pmp-port", pmpPort);
        wc.setAttribute("mbsa3-port", DEFAULT_MBSA3_PORT);
        wc.setAttribute("mbsa3-port-end", DEFAULT_MBSA3_PORT_END);
    }
    
    /**
     * Providers that return null are skipped. Keys are added in provider order, and duplicates are
     * not removed.
     */
    protected void setupBundles(ILaunchConfigurationWorkingCopy wc) {
        List<String> bundlesToBeSelect = new ArrayList<String>();
        BundlesProvider provider = BundlesProvider.getInstance();
        Collection<IBundlesListProvider> bundlesListProviders = provider.getBundlesListProviders().values();
        for (IBundlesListProvider bundleListProvider : bundlesListProviders) {
            List<IBundle> bundles = bundleListProvider.getAllBundles();
            if(bundles != null) {
                for(IBundle bundle : bundles) {
                    bundlesToBeSelect.add(bundle.getKey());
                }
            }
        }
        
        wc.setAttribute("mtoolkit.rlauncher.selectedBundles", bundlesToBeSelect);
    }

    protected void setupSelection(ILaunchConfigurationWorkingCopy wc) {
        // A null or non-structured selection leaves the bundle list unchanged.
        if (!(selection instanceof IStructuredSelection)) {
            return;
        }
        
        List<String> configBundles = null;
        try {
            configBundles = wc.getAttribute("mtoolkit.rlauncher.selectedBundles", new ArrayList<String>(10));
        } catch (CoreException e) {
            // If the stored list cannot be read, the merge starts from an empty list.
            configBundles = new ArrayList<String>(10);
        }
        
        BundlesProvider provider = BundlesProvider.getInstance();
        Collection<IBundlesListProvider> bundlesListProviders = provider.getBundlesListProviders().values();
        
        for (Object selected : (IStructuredSelection) selection) {
            IProject project = null;
            // Only projects, project natures and Java projects map to bundle keys; other selected
            // elements are ignored.
            if (selected instanceof IProject) {
                project = (IProject) selected;
            } else if (selected instanceof IProjectNature) {
                project = ((IProjectNature) selected).getProject();
            } else if (selected instanceof IJavaProject) {
                project = ((IJavaProject) selected).getProject();
            } else {
                continue;
            }
            
            // only the first provider that yields a new key contributes
            for (IBundlesListProvider bundleListProvider : bundlesListProviders) {
                String bundleKey = bundleListProvider.getKey(project);
                // A key that is already present does not stop the search. For example, if provider
                // A returns a key already in the list and provider B returns k2, then k2 is added.
                if (bundleKey != null && !configBundles.contains(bundleKey)) {
                    configBundles.add(bundleKey);
                    break;
                }
            }
        }
        
        // The caller saves this attribute through doSave.
        wc.setAttribute("mtoolkit.rlauncher.selectedBundles", configBundles);
    }
    
    private ILaunchConfiguration[] getLaunchConfigurations() {
        List<ILaunchConfiguration> result = new ArrayList<ILaunchConfiguration>();
        try {
            ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
            ILaunchConfigurationType type = manager
                        .getLaunchConfigurationType(getLaunchConfigurationTypeName());
            ILaunchConfiguration[] configurations = manager.getLaunchConfigurations(type);
            for (int i = 0; i < configurations.length; i++) {
                // Private configurations are left out, and so are any rejected by isGoodMatch.
                if (!DebugUITools.isPrivate(configurations[i]) && isGoodMatch(configurations[i])) {
                    result.add(configurations[i]);
                }
            }
        } catch (CoreException e) {
            // nothing to do here           
        }
        
        // If a CoreException occurs, the result is empty, which causes the address prompt to
        // appear.
        return result.toArray(new ILaunchConfiguration[result.size()]);
    }
    
    private static boolean getRemoteManagementPref(String aName) {
        // Reads another plugin's instance-scope node; a key with no value and no registered
        // default reads as false.
        ScopedPreferenceStore s = new ScopedPreferenceStore(InstanceScope.INSTANCE,
                "com.zalnoren.tools.osgimanagement");

        return s.getBoolean(aName);
    }

}
