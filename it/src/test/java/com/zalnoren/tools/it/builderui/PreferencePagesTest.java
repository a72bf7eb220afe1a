/*
 * Opens two preference pages in turn without blocking and works them inside Ui.call. The OSGi
 * runtime page must show the current runtime location, and pressing Reload then OK must leave a
 * different default builder. The image builder page gets Always then OK, which must store always
 * under the synchronizeBundles key.
 */
package com.zalnoren.tools.it.builderui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.Activator;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

/**
 * Job 4: the OSGi runtime page shows and reloads the runtime; the image builder page stores the
 * bundle synchronization choice.
 */
public class PreferencePagesTest {

  @Test
  public void runtimeAndImageBuilderPages() throws Exception {
    Ui.start();
    // Kept only to compare by identity after the dialogs.
    ImageBuilder before = BuilderCore.getDefaultBuilder();
    Ui.call(() -> {
      Control page = open("com.zalnoren.tools.builder.ui.OSGiRuntimePreferencesPage"); //$NON-NLS-1$
      Text location = Ui.text(page, null);
      assertTrue(location.isVisible());
      assertEquals(BuilderCore.getCurrentRuntimeLocation(), location.getText());
      Ui.select(page, NLSMessages.OSGiRuntimePreferencesPage_Reload_Button);
      // The OK label comes from JFace resources, so it matches the dialog's own button text.
      Ui.select(page.getShell(), JFaceResources.getString("PreferencesDialog.okButtonLabel")); //$NON-NLS-1$
      page = open("com.zalnoren.tools.builder.ui.ImageBuilderPreferencesPage"); //$NON-NLS-1$
      Ui.select(page, NLSMessages.ImageBuilderPreferencesPage_Always);
      Ui.select(page.getShell(), JFaceResources.getString("PreferencesDialog.okButtonLabel")); //$NON-NLS-1$
      return null;
    });
    assertNotSame(before, BuilderCore.getDefaultBuilder());
    assertEquals("always", Activator.getDefault().getPreferenceStore() //$NON-NLS-1$
        .getString("com.zalnoren.tools.builder.ui.synchronizeBundles")); //$NON-NLS-1$
  }

  /**
   * createPreferenceDialogOn selects the page with this id; setBlockOnOpen(false) makes open
   * return at once instead of running the event loop until the dialog closes, and by then open has
   * created the page's control.
   */
  private static Control open(String id) {
    PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), id, null, null);
    dialog.setBlockOnOpen(false);
    dialog.open();
    return ((PreferencePage) dialog.getSelectedPage()).getControl();
  }
}
