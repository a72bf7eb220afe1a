/*
 * Provides an Eclipse launch configuration tab that lets the user edit the bundle list of a target
 * image when the device type is "com.zalnoren.tools.mbs", and shows a plain message panel for any
 * other type. initializeFrom reads the device type, obtains an ImageBuilder once, rebuilds the
 * panel, then loads or creates the ImageDescriptionModel and registers this tab as its listener.
 * Model events update the bundles section and clear the template, so that performApply then
 * serializes the model inline into the configuration. isValid rereads the configuration and
 * validates the image, reporting errors through setErrorMessage and the first warning through
 * setMessage. The builder and its failure are shared state: once either is set, no new attempt to
 * load a builder is made.
 */
package com.zalnoren.tools.mbs.internal.device;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.ImageBuilderProvider;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelChangedEvent;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.model.ModelListener;
import com.zalnoren.tools.builder.model.ValidationStatus;
import com.zalnoren.tools.builder.ui.UIHelper;
import com.zalnoren.tools.builder.ui.internal.editor.BundlesSection;
import com.zalnoren.tools.common.ui.ErrorPanel;
import com.zalnoren.tools.common.ui.StatusSectionDecoration;
import com.zalnoren.tools.mbs.internal.MBSPlugin;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The tab provider for the MBS emulator.
 *
 */
public final class MBSEmulatorTabProvider extends AbstractLaunchConfigurationTab implements
        ModelListener, ImageBuilderProvider {
    
    private static final String TAB_NAME = "Target Image";
    private static final String TAB_ID = "com.zalnoren.tools.mbs.tabprovider";
    
    /**
     * Set from the device type by both initializeFrom and isValid; decides which panel is built,
     * whether validation runs and whether performApply writes anything.
     */
    private boolean createAdvancedContents;
    
    private BundlesSection bSection;
    private ImageDescriptionModel model;
    private Composite mainContent;
    
    /**
     * Last device type read by initializeFrom.
     */
    private String type;
    
    /**
     * Written to the configuration by performApply; assigned only through setImageBase, which may
     * derive it from bundlesTemplate.
     */
    private String imageBase;
    private String bundlesTemplate;
    
    private ImageBuilder builder;
    
    
    private String errorMessage;
    /**
     * At most one of builder and builderFailure is set by initializeImageBuilder; a recorded
     * failure blocks any later retry for the life of this tab.
     */
    private Exception builderFailure;
    /**
     * Message shown when the control was created, restored by validateImage when no problem is
     * found.
     */
    private String originalMessage;


    @Override
    public String getName() {
        return TAB_NAME;
    }

    @Override
    public void createControl(Composite parent) {
        mainContent = new Composite(parent, SWT.NONE);
        
        GridLayout gl = new GridLayout(1, false);
        mainContent.setLayout(gl);
        
        // Starts with the empty panel; initializeFrom replaces it through createPanelForType once
        // the device type is known.
        createEmptyPanel(mainContent);
        
        setControl(mainContent);
        
        originalMessage = getMessage();
    }

    @Override
    public ImageBuilder getBuilder() {
        return builder;
    }

    /**
     * No attributes are written; initializeFrom and isValid supply their own defaults when
     * attributes are absent.
     */
    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
    }

    
    @Override
    public void initializeFrom(ILaunchConfiguration configuration) {
        try {
            // The advanced panel is shown only for the "com.zalnoren.tools.mbs" device type; a
            // missing attribute falls back to "plainSocket", which gives the empty panel.
            final String configType = 
                configuration.getAttribute("mtoolkit.rlauncher.device.type", "plainSocket");
            if (!configType.equals(type)) {
                type = configType;
            }
            
            createAdvancedContents = "com.zalnoren.tools.mbs".equals(type);
        } catch (CoreException e) {
        }

        if (createAdvancedContents) {
            // The builder must be loaded before createPanelForType, because a null builder makes
            // that method show the error panel instead of the bundles section.
            initializeImageBuilder();
        }
        
        createPanelForType();
        // bSection only exists when createPanel ran, which needs both a builder and the advanced
        // device type.
        if (builder != null && createAdvancedContents) {
            boolean includeOptional = false;
            try {
                includeOptional = 
                    configuration.getAttribute("mtoolkit.rlauncher.include.optional", false);
                bundlesTemplate =
                    configuration.getAttribute("mtoolkit.rlauncher.mbsemulator.bundles.template", "");
                // A null stored image base makes setImageBase derive the value from the template
                // just read.
                setImageBase
                    (configuration.getAttribute("mtoolkit.rlauncher.mbsemulator.imagebase", (String)null));
            } catch (CoreException e) {
                MBSPlugin.log(e.getStatus());
            }
            if ("<none>".equals(bundlesTemplate)) {
                model = ModelFactory.createDescription();
            } else {
                model = Helper.loadDescription(configuration, builder);
            }
            // Registration makes model edits reach modelChanged, which keeps the bundles section
            // and the template state in step.
            model.addModelListener(this);
            bSection.setModel(model);
            bSection.setInludeOptional(includeOptional);
        }
    }


    @Override
    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
        if (!createAdvancedContents) {
            return;
        }
        
        // Recomputes imageBase from the current template; with an empty template the field keeps
        // whatever value it already had.
        setImageBase(null);
        configuration.setAttribute("mtoolkit.rlauncher.mbsemulator.imagebase", imageBase);
        configuration.setAttribute("mtoolkit.rlauncher.mbsemulator.bundles.template", bundlesTemplate);
        configuration.setAttribute("mtoolkit.rlauncher.include.optional",
                bSection != null ? bSection.getInludeOptional() : true);
        
        if ("".equals(bundlesTemplate)) {
            if (model != null) {
                // The model is saved to memory and stored as a string attribute, decoded with the
                // platform default charset.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                model.save(baos);
                String strBundles = new String(baos.toByteArray());
                configuration.setAttribute("mtoolkit.rlauncher.mbsemulator.bundles", strBundles);
            }
        } else {
            try {
                bundlesTemplate =
                    configuration.getAttribute("mtoolkit.rlauncher.mbsemulator.bundles.template", "");
            } catch (CoreException e) {
            }
        }
    }


    @Override
    public String getId() {
        return TAB_ID;
    }

    
    @Override
    public Image getImage() {
        return MBSPlugin.getDefault().
            getImageRegistry().get("target_image_tab_icon");
    }
    

    @Override
    public boolean isValid(ILaunchConfiguration launchConfig) {
        // Cleared first so that a configuration passing every check reports no error.
        errorMessage = null;

        try {
            String configType = 
                launchConfig.getAttribute("mtoolkit.rlauncher.device.type", "plainSocket");
            // Recomputed from the configuration being checked, overwriting what initializeFrom
            // set.
            createAdvancedContents = "com.zalnoren.tools.mbs".equals(configType);
            bundlesTemplate =
                launchConfig.getAttribute("mtoolkit.rlauncher.mbsemulator.bundles.template", "");
            setImageBase(launchConfig.getAttribute("mtoolkit.rlauncher.mbsemulator.imagebase", (String)null));
            
        } catch (CoreException e) {
            // An unreadable attribute turns validation off, so the configuration is reported
            // valid.
            createAdvancedContents = false;
        }
        
        if (createAdvancedContents) {
            validateImage(launchConfig);
        }
        
        // Passing null clears any error previously shown in the dialog.
        setErrorMessage(errorMessage);
        
        if (errorMessage == null) {
            return true;
        } else {
            return false;
        }
    }
    
    
    @Override
    public void modelChanged(ModelChangedEvent event) {
        // a save (performApply writes the model) changes no bundle
        if (event.getType() == ModelChangedEvent.SAVE) {
            return;
        }
        updateModel(event);
        
        // Makes the dialog rerun validation and enable Apply after the edit.
        updateLaunchConfigurationDialog();
    }


    private static Control createErrorPanel(Composite parent, IStatus status) {
        ErrorPanel panel = new ErrorPanel(parent, SWT.NONE, 0);
        panel.setStatus(status);
        // Fills the whole main area so the error status is the only content.
        panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return panel;
    }


    private void createPanelForType() {
        // Nothing to rebuild before createControl has made the main composite.
        if (mainContent == null) {
            return;
        }
        // Every old child is disposed because the panel kind can change between calls; this also
        // disposes the toolkit through the listener set up in createPanel.
        Control[] children = mainContent.getChildren();
        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
                children[i].dispose();
            }
        }
        if (createAdvancedContents) {
            if (builder == null) {
                String message;
                // A cancelled load gets its own message because builderFailure stays set and the
                // load is not retried until a full reload.
                if (builderFailure instanceof OperationCanceledException) {
                    message = "OSGi Runtime loading has been canceled. Full reload is required.";
                } else {
                    message = "OSGi Runtime load failed";
                }
                createErrorPanel(mainContent, MBSPlugin.newStatus(IStatus.ERROR, message, builderFailure));
            } else {
                PlatformUI.getWorkbench().
                getHelpSystem().setHelp(mainContent, 
                        "com.zalnoren.tools.mbsemulator.target_image_tab");
                createPanel(mainContent);
            }
        } else {
            createEmptyPanel(mainContent);
        }
        // Layout and redraw are needed since children were replaced after the composite was first
        // shown.
        mainContent.layout();
        mainContent.redraw();
        mainContent.getParent().redraw();
    }


    private Control createPanel(Composite parent) {
        final FormToolkit toolkit = new FormToolkit(parent.getDisplay());
        
        // Create hidden section
        Composite bsComposite = new Composite(parent, SWT.NONE);
        GridData gd = new GridData();
        gd.heightHint = 0;
        bsComposite.setLayoutData(gd);
        Section bs = toolkit.createSection(bsComposite, Section.EXPANDED);
        // The toolkit lives as long as the hidden section and is released when the panel is torn
        // down.
        bs.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                toolkit.dispose();
            }
        });
        
        // Create bundles section
        bSection = new BundlesSection(parent, new StatusSectionDecoration(bs), null, this);
        GridData gd1 = new GridData(GridData.FILL_BOTH);
        gd1.horizontalSpan = 2;
        bSection.getControl().setLayoutData(gd1);
        // Toggling the include optional option marks the dialog dirty so performApply stores the
        // new value.
        bSection.addIncludeOptionalSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateLaunchConfigurationDialog();
            }
        });
        
        // Returns the parent, not a newly created control.
        return parent;
    }
    
    
    private static Control createEmptyPanel(Composite parent) {
        //if there is no properties to set -> show descriptive message
        Composite content = new Composite(parent, SWT.NONE);
        
        GridLayout groupLayout  = new GridLayout(1, false);
        content.setLayout(groupLayout);
        
        // SWT.WRAP with a horizontally filling layout lets the message wrap to the dialog width.
        Label dirLabel = new Label(content, SWT.WRAP);
        dirLabel.setText("There is no additional data for this connection type.");
        dirLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        return content;
    }


    private void validateImage(ILaunchConfiguration launchConfig) {
        // isValid may run before initializeFrom, so the builder is requested here as well.
        initializeImageBuilder();
        if (builder == null) {
            errorMessage = "OSGi Runtime is not loaded";
            return;
        }
        ILaunchConfiguration config = launchConfig;
        // The image location is the plugin images base with the configuration name appended; this
        // local value shadows the field.
        String imageBase = MBSPlugin.getImagesBase().append(config.getName()).toString();
        
        List<ValidationStatus> validationResult = new ArrayList<ValidationStatus>();
        boolean problem = false;
        try {
            // Hard errors come back as a CoreException, while warnings are only collected into
            // validationResult.
            Helper.validateImageDescription(config, imageBase, builder, validationResult);
        } catch (CoreException e) {
            errorMessage = "Incorrect target image. " + e.getLocalizedMessage();
            problem = true;
        }

        // check for warnings
        if (!problem) {
            // Only the first warning is shown, and it does not make the configuration invalid.
            for (ValidationStatus status : validationResult) {
                if (status.getSeverity() == IStatus.WARNING) {
                    setMessage("Warning! " + status.getMessage());
                    problem = true;
                    break;
                }
            }
        }
        
        if (!problem) {
            // With no error and no warning, any earlier warning text is replaced by the original
            // message.
            setMessage(originalMessage);
        }
    }
    
    
    private void initializeImageBuilder() {
        // Only one attempt is made: a stored failure or an existing builder skips the call.
        if (builder == null && builderFailure == null) {
            try {
                builder = UIHelper.retrieveDefaultBuilder(getLaunchConfigurationDialog(), false);
            } catch (OperationCanceledException e) {
                builderFailure = e;
            } catch (CoreException e) {
                builderFailure = e;
            }
        }
    }
    
    
    private void updateModel(ModelChangedEvent event) {
        int type = event.getType();
        // composite event carrying a list of events
        if (type == ModelChangedEvent.COMPOSITE) {
            List<ModelChangedEvent> events = event.getEvents();
            if (events != null) {
                for (int i = 0; i < events.size(); ++i) {
                    updateModel(events.get(i));
                }
            }
            return;
        }
        Object src = event.getChangedElement();
        switch (type) {
            case ModelChangedEvent.ADD:
                // setImageBase runs while the old template is still set, so imageBase is derived
                // from it before the template is cleared; later calls with an empty template leave
                // that value in place.
                setImageBase(null);
                bundlesTemplate = "";
                bSection.addBundle((BundleModel)src);
                break;
            case ModelChangedEvent.REMOVE:
                setImageBase(null);
                bundlesTemplate = "";
                bSection.removeBundle((BundleModel)src);
                break;
            case ModelChangedEvent.CHANGE:
                setImageBase(null);
                bundlesTemplate = "";
                if (src instanceof BundleModel) {
                    bSection.updateBundle((BundleModel)src);
                } else {
                    bSection.updateView();
                }
                break;
            // SAVE and any other event type leave the section and template untouched.
            default:
                break;
        }
    }
    
    
    private void setImageBase(String imageBase) {
        // An explicit value, or a null template, is stored as given, including null.
        if (imageBase != null || bundlesTemplate == null) {
            this.imageBase = imageBase;
        } else {
            // An empty template leaves the field unchanged.
            if (!"".equals(bundlesTemplate)) {
                try {
                    String runtimeLocation = BuilderCore.getCurrentRuntimeLocation();
                    // The template is resolved to a file URI only when a current runtime location
                    // exists; otherwise the field becomes null, the argument passed here.
                    if (runtimeLocation != null) {
                        this.imageBase = ModelHelper.resolveToFile(
                                new URI(bundlesTemplate)).toURI().toString();
                    } else {
                        this.imageBase = imageBase;
                    }
                } catch (URISyntaxException e) {
                    // A template that is not a valid URI yields no image base.
                    this.imageBase = null;
                }
            }
        }
    }
    
}
