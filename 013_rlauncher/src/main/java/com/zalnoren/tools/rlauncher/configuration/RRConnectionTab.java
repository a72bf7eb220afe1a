/*
 * Chooses the device type of a remote launch, shows that type's settings panel and edits three
 * bundle flags. The device types are read once from the extension registry, and the providers and
 * panels arrays run parallel to that list, filled on first use. getProvider creates a provider,
 * and showPanel creates its panel and puts it on top of a StackLayout. initializeFrom and
 * performApply pass the type's own attributes to the provider only once its panel exists; isValid
 * asks the provider as soon as it exists. The initializing flag keeps the filling of fields and
 * the creation of panels from counting as user edits.
 */
package com.zalnoren.tools.rlauncher.configuration;

import com.zalnoren.tools.rlauncher.ImageHolder;
import com.zalnoren.tools.rlauncher.NLSMessages;
import com.zalnoren.tools.rlauncher.RLauncherPlugin;
import com.zalnoren.tools.rlauncher.devicetype.DeviceTypePanelContainer;
import com.zalnoren.tools.rlauncher.devicetype.DeviceTypeProvider;
import com.zalnoren.tools.rlauncher.dialogs.IHelpContextIds;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

/**
 * The device of the launch: its type, chosen from the device types registered on {@link #DEVICE_TYPES_POINT}, the
 * panel of that type, and what happens to the bundles.
 */
public class RRConnectionTab extends AbstractLaunchConfigurationTab implements RRTabConstants, DeviceTypePanelContainer {

  /** Extension point of the device types: element <code>deviceType</code> with <code>id</code>, <code>name</code>, <code>class</code>. */
  public static final String DEVICE_TYPES_POINT = RLauncherPlugin.PLUGIN_ID + ".deviceTypes"; //$NON-NLS-1$

  /**
   * Kept in registry order. A combo index is also an index into types, providers and panels.
   */
  private final List<IConfigurationElement> types = new ArrayList<IConfigurationElement>();
  private DeviceTypeProvider[] providers;
  private Control[] panels;
  private Combo typeCombo;
  private Composite panelHolder;
  private StackLayout panelStack;
  private Button startBundles;
  private Button autoupdateBundles;
  private Button dontUninstallBundles;
  /** True while the fields are filled from a configuration, which is no change of the user. */
  private boolean initializing;

  public RRConnectionTab() {
    for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(DEVICE_TYPES_POINT)) {
      types.add(element);
    }
    // Both arrays hold null until getProvider and showPanel fill an entry.
    providers = new DeviceTypeProvider[types.size()];
    panels = new Control[types.size()];
  }

  public void createControl(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout());
    setControl(composite);
    PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, IHelpContextIds.MAIN_TAB_LAUNCHER);

    Group typeGroup = createGroup(composite, NLSMessages.RRConnectionTab_Connection_Type, GridData.FILL_HORIZONTAL);
    typeCombo = new Combo(typeGroup, SWT.READ_ONLY | SWT.DROP_DOWN);
    typeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // The names are added in the order of types, which keeps combo indices and type indices the
    // same.
    for (IConfigurationElement type : types) {
      typeCombo.add(type.getAttribute("name")); //$NON-NLS-1$
    }
    typeCombo.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // A new selection creates the panel if needed, then refreshes the dialog.
        showPanel(typeCombo.getSelectionIndex());
        updateDialog();
      }
    });

    Group propsGroup = createGroup(composite, NLSMessages.RRConnectionTab_Connection_Props, GridData.FILL_BOTH);
    panelHolder = new Composite(propsGroup, SWT.NONE);
    panelHolder.setLayoutData(new GridData(GridData.FILL_BOTH));
    panelStack = new StackLayout();
    panelHolder.setLayout(panelStack);

    startBundles = createCheck(composite, NLSMessages.RRConnectionTab_Start_Bundles);
    autoupdateBundles = createCheck(composite, NLSMessages.RRConnectionTab_Autoupdate_Bundles);
    dontUninstallBundles = createCheck(composite, NLSMessages.RRConnectionTab_Dont_Uninstall_Bundles);
  }

  public void initializeFrom(ILaunchConfiguration configuration) {
    initializing = true;
    try {
      // A missing attribute falls back to PLAIN_SOCKET_TYPE, and an id that is not registered
      // falls back to index 0.
      int index = indexOf(configuration.getAttribute(ATTR_DEVICE_TYPE, PLAIN_SOCKET_TYPE));
      typeCombo.select(index);
      showPanel(index);
      // If the panel could not be created, panels[index] is null and the provider is not asked to
      // read the configuration.
      if (panels[index] != null) {
        providers[index].initializeFrom(configuration);
      }
      startBundles.setSelection(configuration.getAttribute(ATTR_START_BUNDLES, true));
      autoupdateBundles.setSelection(configuration.getAttribute(ATTR_AUTOUPDATE_BUNDLES, false));
      // The attribute says whether to uninstall, while the box says whether not to. The default
      // true therefore leaves the box unchecked.
      dontUninstallBundles.setSelection(!configuration.getAttribute(ATTR_UNINSTALL_BUNDLES, true));
    } catch (CoreException e) {
      RLauncherPlugin.error(e.getMessage(), e);
    } finally {
      initializing = false;
    }
  }

  public void performApply(ILaunchConfigurationWorkingCopy configuration) {
    int index = typeCombo.getSelectionIndex();
    // With no type selected, no device type is written, but the three flags still are.
    if (index != -1) {
      configuration.setAttribute(ATTR_DEVICE_TYPE, types.get(index).getAttribute("id")); //$NON-NLS-1$
      if (panels[index] != null) {
        try {
          providers[index].performApply(configuration);
        } catch (CoreException e) {
          RLauncherPlugin.error(e.getMessage(), e);
        }
      }
    }
    configuration.setAttribute(ATTR_START_BUNDLES, startBundles.getSelection());
    configuration.setAttribute(ATTR_AUTOUPDATE_BUNDLES, autoupdateBundles.getSelection());
    configuration.setAttribute(ATTR_UNINSTALL_BUNDLES, !dontUninstallBundles.getSelection());
  }

  public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
    configuration.setAttribute(ATTR_DEVICE_TYPE, PLAIN_SOCKET_TYPE);
    // Defaults may be written before createControl, so the provider is created here without a
    // panel.
    DeviceTypeProvider provider = getProvider(indexOf(PLAIN_SOCKET_TYPE));
    try {
      if (provider != null) {
        provider.setDefaults(configuration);
      }
    } catch (CoreException e) {
      RLauncherPlugin.error(e.getMessage(), e);
    }
    configuration.setAttribute(ATTR_START_BUNDLES, true);
    configuration.setAttribute(ATTR_AUTOUPDATE_BUNDLES, false);
    configuration.setAttribute(ATTR_UNINSTALL_BUNDLES, true);
  }

  public boolean isValid(ILaunchConfiguration configuration) {
    setErrorMessage(null);
    // isValid can run before createControl. A null combo gives index -1, and the tab counts as
    // valid.
    int index = typeCombo == null ? -1 : typeCombo.getSelectionIndex();
    // A null message from the provider means the settings are valid.
    String message = index == -1 || providers[index] == null ? null : providers[index].isContentValid(configuration);
    setErrorMessage(message);
    return message == null;
  }

  public String getName() {
    return NLSMessages.RRConnectionTab_Title;
  }

  public Image getImage() {
    return ImageHolder.getImage(ImageHolder.ICON_CONNECT_TAB_NAME);
  }

  /**
   * Used by the combo, the check boxes and the panels; it does nothing while the tab is
   * initializing.
   */
  public void updateDialog() {
    if (!initializing) {
      updateLaunchConfigurationDialog();
    }
  }

  public ILaunchConfigurationDialog getLaunchDialog() {
    return getLaunchConfigurationDialog();
  }

  /**
   * @return the index of the device type, or of the first one if it is not registered
   */
  private int indexOf(String typeId) {
    // With registered ids [socket, usb], the id usb gives 1, and any unknown id gives 0.
    for (int i = 0; i < types.size(); i++) {
      if (types.get(i).getAttribute("id").equals(typeId)) { //$NON-NLS-1$
        return i;
      }
    }
    return 0;
  }

  private DeviceTypeProvider getProvider(int index) {
    // A failed creation is logged and leaves the entry null, so the next call tries again.
    if (index < types.size() && providers[index] == null) {
      try {
        providers[index] = (DeviceTypeProvider) types.get(index).createExecutableExtension("class"); //$NON-NLS-1$
      } catch (CoreException e) {
        RLauncherPlugin.error(e.getMessage(), e);
      }
    }
    // An index at or past the end of the list gives null.
    return index < types.size() ? providers[index] : null;
  }

  /**
   * Shows the panel of the device type, created on first use; a panel that cannot be created shows why.
   */
  private void showPanel(int index) {
    DeviceTypeProvider provider = getProvider(index);
    if (provider == null) {
      return;
    }
    if (panels[index] == null) {
      // The old value is restored afterwards, because showPanel runs both from initializeFrom,
      // where the flag is already true, and from the combo, where it is false. Any updateDialog
      // call during panel creation is therefore ignored.
      boolean wasInitializing = initializing;
      initializing = true;
      try {
        panels[index] = provider.createPanel(panelHolder, this);
      } catch (CoreException e) {
        // The error label becomes the top control, and panels[index] stays null, so a later
        // showPanel for this type tries to create the panel again.
        Label error = new Label(panelHolder, SWT.WRAP);
        error.setText(e.getMessage());
        panelStack.topControl = error;
        panelHolder.layout();
        return;
      } finally {
        initializing = wasInitializing;
      }
    }
    panelStack.topControl = panels[index];
    panelHolder.layout();
  }

  private static Group createGroup(Composite parent, String text, int style) {
    Group group = new Group(parent, SWT.NONE);
    group.setText(text);
    group.setLayout(new GridLayout());
    // The style is a GridData constant such as FILL_HORIZONTAL or FILL_BOTH.
    group.setLayoutData(new GridData(style));
    return group;
  }

  private Button createCheck(Composite parent, String text) {
    Button button = new Button(parent, SWT.CHECK);
    button.setText(text);
    // A toggle by the user refreshes the dialog through updateDialog.
    button.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateDialog();
      }
    });
    return button;
  }
}
