package com.zalnoren.tools.builder.ui;

import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.ImageHolder;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.pde.internal.ui.PDEPluginImages;
import org.eclipse.pde.internal.ui.editor.FormLayoutFactory;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;

/**
 * Adds the "Run", "Debug", "Profile", "Export" and "Help" actions in the form
 * toolbar, the testing section and various utility methods. The launch actions
 * use the launch shortcuts contributed to the "launchShortcuts" extension
 * point having the id returned by {@link #getLaunchShortcutId()} method.
 */
public abstract class AbstractFormPage extends FormPage implements FocusListener {
    /**
     * Last control on the page which has lost focus.
     */
    protected Control lastFocusControl;

    /**
     * Calls {@code super} constructor.
     */
    public AbstractFormPage(FormEditor editor, String pageId, String title) {
        super(editor, pageId, title);
    }

    /**
     * Adds focus listeners for all focus controls on the page recursively,
     * calling the method {@link #addLastFocusListeners(Composite)
     * addLastFocusListeners} with the managed form.
     * 
     * @param parent parent composite of the page
     */
    public void createPartControl(Composite parent) {
        super.createPartControl(parent);
        IManagedForm managedForm = getManagedForm();
        if (managedForm != null) {
            // Listeners are attached after super.createPartControl has built the form content, so
            // every control created in fillBody is covered. There is no managed form when page
            // creation did not produce one.
            addLastFocusListeners(managedForm.getForm());
        }
    }

    /**
     * Adds title image, calls {@link #fillBody(IManagedForm, FormToolkit)} to
     * fill the body of the form and adds the "Run", "Debug", "Profile",
     * "Export" and "Help" actions into the form toolbar.
     * 
     * @param managedForm form to set the context for
     */
    protected void createFormContent(IManagedForm managedForm) {
        ScrolledForm form = managedForm.getForm();
        form.setText(getPartName());
        form.setImage(getImage());

        FormToolkit toolkit = managedForm.getToolkit();
        toolkit.decorateFormHeading(form.getForm());
        // The body is filled before the toolbar is built. Subclasses' fillBody therefore runs
        // while the toolbar is still empty.
        fillBody(managedForm, toolkit);

        IToolBarManager manager = form.getToolBarManager();
        // Toolbar buttons appear in the order they are added: run, debug, profile, export, then
        // help.
        createLaunchAction(manager, ILaunchManager.RUN_MODE);
        createLaunchAction(manager, ILaunchManager.DEBUG_MODE);
        createLaunchAction(manager, ILaunchManager.PROFILE_MODE);
        manager.add(createExportAction());
        IAction helpAction = createHelpAction();
        if (helpAction != null) {
            manager.add(helpAction);
        }
        // getHelpResource is also called in createHelpAction, so both calls must return the same
        // id. Help is set on the body and on the form so that it applies wherever focus lies.
        String contextId = getHelpResource();
        if (contextId != null) {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(form.getBody(), contextId);
            PlatformUI.getWorkbench().getHelpSystem().setHelp(form, contextId);
        }
        // Actions added to the toolbar manager are not shown until the toolbar is updated. This
        // must stay after the last add.
        form.updateToolBar();
    }

    /**
     * Does nothing.
     */
    public void focusGained(FocusEvent event) {
    }

    /**
     * Saves the widget which loses focus as the last focused one.
     */
    public void focusLost(FocusEvent event) {
        // The cast holds because this listener is registered only on Control instances by
        // addLastFocusListeners.
        lastFocusControl = (Control) event.getSource();
    }

    /**
     * Sets focus to the last focused widget. If this widget is a text control,
     * selects its whole text. If the saved focus control has been disposed or
     * has not been set, calls {@link #setFocus()} method.
     */
    public void updateFormSelection() {
        // A disposed control cannot take focus, so a stale reference falls back to the page's
        // default focus.
        if ((lastFocusControl != null) && !lastFocusControl.isDisposed()) {
            Control lastControl = lastFocusControl;
            lastControl.forceFocus();
            if (lastControl instanceof Text) {
                Text text = (Text) lastControl;
                // This selects the whole text, for example characters 0 to 5 for "hello", so
                // typing replaces it.
                text.setSelection(0, text.getText().length());
            }
        } else {
            setFocus();
        }
    }

    /**
     * Creates the help action if the method {@link #getHelpResource()} does not
     * return {@code null}.
     * 
     * @return help action or {@code null}.
     */
    protected IAction createHelpAction() {
        // The context id is final so the anonymous action can capture it. The action displays the
        // id read at creation time.
        final String contextId = getHelpResource();
        if (contextId == null) {
            return null;
        }
        Action helpAction = new Action("help") { //$NON-NLS-1$
                    /**
                     * Launches the help for the context id returned by the
                     * {@link #getHelpResource()} method.
                     */
                    public void run() {
                        PlatformUI.getWorkbench().getHelpSystem().displayHelp(contextId);
                    }
                };
        helpAction.setToolTipText("Help"); //$NON-NLS-1$
        helpAction.setImageDescriptor(PDEPluginImages.DESC_HELP);
        return helpAction;
    }

    /**
     * Creates the testing section and adds the ability of launching the system
     * using the registered launch shortcuts.
     * 
     * @param toolkit form toolkit to use for creation of the section
     * @param parent parent composite of the section
     * @param desctiption form text markup shown before the launch links
     */
    protected void createTestingSection(FormToolkit toolkit, Composite parent, String desctiption) {
        Section section = createStaticSection(toolkit, parent, NLSMessages.SubsystemOverviewPage_TestingSectionTitle);
        Composite container = createStaticSectionClient(toolkit, section);
        section.setClient(container);

        StringBuilder buffer = new StringBuilder();
        buffer.append("<form>"); //$NON-NLS-1$
        // The description is inserted unescaped, so it must be valid FormText markup. If it is
        // not, createClient shows the parse error instead. When no mode has a launcher, the
        // section shows only the description.
        buffer.append(desctiption);
        createLaunchLink(buffer, ILaunchManager.RUN_MODE);
        createLaunchLink(buffer, ILaunchManager.DEBUG_MODE);
        createLaunchLink(buffer, ILaunchManager.PROFILE_MODE);
        buffer.append("</form>"); //$NON-NLS-1$
        FormText testing = createClient(container, buffer.toString(), true, toolkit);
        // These image keys must equal the value attribute written by createLaunchLink, which is
        // the mode string itself.
        testing.setImage(ILaunchManager.RUN_MODE, ImageHolder.getImage("/icons/obj16/run_exc.gif")); //$NON-NLS-1$
        testing.setImage(ILaunchManager.DEBUG_MODE, ImageHolder.getImage("/icons/obj16/debug_exc.gif")); //$NON-NLS-1$
        testing.setImage(ILaunchManager.PROFILE_MODE, ImageHolder.getImage("/icons/obj16/profile_exc.gif")); //$NON-NLS-1$
        testing.addHyperlinkListener(new HyperlinkAdapter() {
            /**
             * Launches the OSGi runtime in the mode given by the link's href.
             * Errors are reported through the activator.
             */
            public void linkActivated(HyperlinkEvent e) {
                // The href is the mode string from createLaunchLink. The launcher is looked up
                // again on each click, so a shortcut that has gone from the registry makes the
                // click do nothing.
                Object href = e.getHref();
                if (href instanceof String) {
                    IConfigurationElement launcher = getLauncher((String) href);
                    if (launcher != null) {
                        try {
                            launch(launcher, (String) href);
                        } catch (CoreException ex) {
                            Activator.error(ex.getMessage(), ex);
                        }
                    }
                }
            }
        });
    }

    /**
     * Adds an action for launching the OSGi runtime in the given mode to the
     * toolbar, if a launcher for this mode is available.
     * 
     * @param manager manager of the form toolbar
     * @param mode one of the modes {@code "run"}, {@code "debug"} or
     *        {@code "profile"}
     * @throws IllegalStateException if a launcher exists for any other mode
     */
    protected void createLaunchAction(IToolBarManager manager, final String mode) {
        final IConfigurationElement launcher = getLauncher(mode);
        // A mode without a launcher gets no toolbar button at all.
        if (launcher == null) {
            return;
        }
        Action launchAction = new Action(mode) {
            /**
             * Launches the OSGi runtime with the mode specified by the contents
             * of the {@code mode} variable.
             * 
             * @see #launch(IConfigurationElement, String)
             */
            public void run() {
                try {
                    launch(launcher, mode);
                } catch (CoreException ex) {
                    Activator.error(ex.getMessage(), ex);
                }
            }
        };
        if (ILaunchManager.RUN_MODE.equals(mode)) {
            launchAction.setImageDescriptor(ImageHolder.getImageDescriptor("/icons/obj16/run_exc.gif")); //$NON-NLS-1$
            launchAction.setToolTipText("Run"); //$NON-NLS-1$
        } else if (ILaunchManager.DEBUG_MODE.equals(mode)) {
            launchAction.setImageDescriptor(ImageHolder.getImageDescriptor("/icons/obj16/debug_exc.gif")); //$NON-NLS-1$
            launchAction.setToolTipText("Debug"); //$NON-NLS-1$
        } else if (ILaunchManager.PROFILE_MODE.equals(mode)) {
            launchAction.setImageDescriptor(ImageHolder.getImageDescriptor("/icons/obj16/profile_exc.gif")); //$NON-NLS-1$
            launchAction.setToolTipText("Profile"); //$NON-NLS-1$
        } else {
            // This is reached only for a mode that found a launcher but is not run, debug or
            // profile. It is thrown before the action is added, so nothing reaches the toolbar.
            throw new IllegalStateException();
        }
        manager.add(launchAction);
    }

    /**
     * Fills the body of the form.
     * 
     * @param managedForm managed form of the page
     * @param toolkit form toolkit used for creation of the controls
     */
    protected abstract void fillBody(IManagedForm managedForm, FormToolkit toolkit);

    /**
     * Launches the OSGi Runtime in the specified mode using the given
     * configuration.
     * 
     * @param launcher configuration which to be used on launch
     * @param mode mode of launch - one of {@code run}, {@code debug} or
     *        {@code profile}
     * @throws CoreException if the launch fails
     */
    protected abstract void launch(IConfigurationElement launcher, String mode) throws CoreException;

    /**
     * Returns the title image of the form page.
     * 
     * @return title image of the page
     */
    protected abstract Image getImage();

    /**
     * Creates "Export" action for the form's toolbar.
     * 
     * @return export action
     */
    protected abstract IAction createExportAction();

    /**
     * Returns the help context identifier of the page.
     * 
     * @return context identifier for the help system or {@code null}. In the
     *         latter case the "Help" action is not added into the form
     *         toolbar.
     */
    protected abstract String getHelpResource();

    /**
     * Returns the configuration element for launching of the OSGi runtime.
     * 
     * @param mode mode of launch - one of {@code run}, {@code debug} or
     *        {@code profile}
     * @return configuration element for launching of the OSGi runtime or
     *         {@code null} if none has been found
     */
    protected IConfigurationElement getLauncher(String mode) {
        ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
        ILaunchConfigurationType type = launchManager.getLaunchConfigurationType("org.eclipse.jdt.launching.remoteOsgi"); //$NON-NLS-1$
        // If the remote OSGi launch type does not support this mode, no shortcut is searched and
        // no action or link is created for it.
        if (!type.supportsMode(mode)) {
            return null;
        }
        String rlauncherId = getLaunchShortcutId();
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IConfigurationElement[] elements = registry.getConfigurationElementsFor("org.eclipse.debug.ui.launchShortcuts"); //$NON-NLS-1$
        for (int i = 0; i < elements.length; i++) {
            String id = elements[i].getAttribute("id"); //$NON-NLS-1$
            String modes = elements[i].getAttribute("modes"); //$NON-NLS-1$
            // The mode is matched as a substring of the modes attribute, so "debug" matches a
            // value such as "run, debug". The first element whose id also matches wins.
            if (rlauncherId.equals(id) && (modes.indexOf(mode) != -1)) {
                return elements[i];
            }
        }
        return null;
    }

    /**
     * The identifier of the launch shortcut which should be used in order to
     * launch the OSGi runtime.
     * 
     * @return identifier of the launch shortcut which should be used in order
     *         to launch the OSGi runtime
     */
    protected String getLaunchShortcutId() {
        // Subclasses override this to use another launch shortcut. getLauncher compares ids with
        // equals, so the id must match the registered shortcut id exactly.
        return "com.zalnoren.tools.rlauncher.RRLaunchShortcutId"; //$NON-NLS-1$
    }

    /**
     * Adds focus listeners for all focus controls of the given parent
     * recursively.
     * 
     * @param parent parent composite of the page
     */
    protected void addLastFocusListeners(Composite parent) {
        Control[] controls = parent.getChildren();
        for (Control control : controls) {
            // A focus control that is also a composite, such as FilteredTree or CTabFolder, still
            // has its children visited. Both it and its inner controls get the listener.
            if (isFocusControl(control)) {
                control.addFocusListener(this);
            }
            // The walk covers the whole child tree as it exists now. Controls created later get no
            // listener unless this is called again.
            if (control instanceof Composite) {
                addLastFocusListeners((Composite) control);
            }
        }
    }

    /**
     * Returns {@code true} if the given control is a possible focus control. A
     * control is a possible focus control if it is an instance of a
     * {@link Text}, {@link Button}, {@link Combo}, {@link CCombo},
     * {@link Tree}, {@link Table}, {@link Spinner}, {@link Link},
     * {@link List}, {@link TabFolder}, {@link CTabFolder}, {@link Hyperlink}
     * or {@link FilteredTree}.
     * 
     * @param control control to be examined
     * @return {@code true} if the given control is a possible focus control
     */
    protected static boolean isFocusControl(Control control) {
        if ((control instanceof Text) || (control instanceof Button) || (control instanceof Combo)
                || (control instanceof CCombo) || (control instanceof Tree) || (control instanceof Table)
                || (control instanceof Spinner) || (control instanceof Link) || (control instanceof List)
                || (control instanceof TabFolder) || (control instanceof CTabFolder)
                || (control instanceof Hyperlink) || (control instanceof FilteredTree)) {
            return true;
        }
        return false;
    }

    /**
     * Searches recursively within the children of the given parent for the
     * first possible focus control. A control is a possible focus control if
     * it is an instance of a {@link Text}, {@link Button}, {@link Combo},
     * {@link CCombo}, {@link Tree}, {@link Table}, {@link Spinner},
     * {@link Link}, {@link List}, {@link TabFolder}, {@link CTabFolder},
     * {@link Hyperlink} or {@link FilteredTree}.
     * 
     * @param parent parent composite to examine
     * @return first found focus control or {@code null}
     */
    protected static Control getFirstFocusControl(Composite parent) {
        Control[] controls = parent.getChildren();
        for (Control control : controls) {
            // The search is depth-first in child order. A matching composite is returned itself,
            // without looking into its children.
            if (isFocusControl(control)) {
                return control;
            }
            if (control instanceof Composite) {
                Control c = getFirstFocusControl((Composite) control);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Creates a master section for static content. It uses table wrap layout
     * to allow other section expand/collapse to be correctly aligned.
     * 
     * @param toolkit the toolkit to adapt new controls with
     * @param parent the control parent
     * @param text title of the section
     * @return the new master section
     */
    protected static Section createStaticSection(FormToolkit toolkit, Composite parent, String text) {
        Section section = toolkit.createSection(parent, Section.TITLE_BAR);
        section.setText(text);
        // This leaves a 6-pixel vertical gap between the title bar and the client.
        section.clientVerticalSpacing = 6;
        // This uses a single column whose width is not forced equal, matching the section client
        // layout.
        section.setLayout(FormLayoutFactory.createClearTableWrapLayout(false, 1));
        section.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
        return section;
    }

    /**
     * Creates a composite to be used as the section client for the static
     * sections. It uses table wrap layout to allow other section expand/collapse
     * to be correctly aligned.
     * 
     * @param toolkit the toolkit to adapt new controls with
     * @param parent the section in which the composite is created
     * @return a new composite to be installed into the client area of the
     *         provided section
     */
    protected static Composite createStaticSectionClient(FormToolkit toolkit, Composite parent) {
        Composite container = toolkit.createComposite(parent);
        container.setLayout(FormLayoutFactory.createSectionClientTableWrapLayout(false, 1));
        container.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
        return container;
    }

    /**
     * Creates a {@link FormText} form text control containing the given text.
     * If the text cannot be parsed, the error message is displayed instead.
     * 
     * @param section
     *            parent composite of the text control
     * @param content
     *            text to be contained by the control
     * @param parseFlags
     *            {@code true} to parse the text using {@code FormText}'s
     *            parser, {@code false} to display it as a hard-coded text
     * @param toolkit
     *            toolkit used for the creation of the form text control
     * @return the newly created form text control
     */
    protected static FormText createClient(Composite section, String content, boolean parseFlags, FormToolkit toolkit) {
        // The true argument makes the toolkit track focus on the FormText.
        FormText text = toolkit.createFormText(section, true);
        try {
            // URLs in the content are never turned into links automatically; only explicit markup
            // links are active.
            text.setText(content, parseFlags, false);
        } catch (SWTException ex) {
            // A markup parse failure is shown as plain text of the error message, so the control
            // is never left empty without explanation.
            text.setText(ex.getMessage(), false, false);
        }
        return text;
    }

    /**
     * Adds XML that represents link for launching of the OSGi runtime in the
     * given mode to the given builder.
     * 
     * @param buffer string builder to which the XML has to be added
     * @param mode mode of launch - one of {@code run}, {@code debug} or
     *        {@code profile}
     */
    protected void createLaunchLink(StringBuilder buffer, String mode) {
        IConfigurationElement launcher = getLauncher(mode);
        if (launcher == null) {
            return;
        }
        // For mode "debug" this appends <li style="image" value="debug" bindent="10"><a
        // href="debug">Debug the OSGi runtime</a></li>. The value is the image key registered on
        // the FormText, and the href is handed back to the hyperlink listener as the mode.
        buffer.append("<li style=\"image\" value=\""); //$NON-NLS-1$
        buffer.append(mode);
        buffer.append("\" bindent=\"10\"><a href=\""); //$NON-NLS-1$
        buffer.append(mode);
        buffer.append("\">"); //$NON-NLS-1$
        // Only the first character is capitalized, so "profile" becomes "Profile". The mode must
        // not be empty, or charAt(0) throws.
        buffer.append(Character.toUpperCase(mode.charAt(0)) + mode.substring(1));
        buffer.append(" the OSGi runtime"); //$NON-NLS-1$
        buffer.append("</a></li>"); //$NON-NLS-1$
    }

}
