/*
 * Drives the add-on and configurable flow against an agent started by StandIn, with the
 * framework's ExtVMManager as the single path to the device. Three resource files are written as
 * configurables and listed. EnableAddonAction then toggles the "addon" entry twice. Finally
 * StreamDocumentProvider opens addon.prs as a document, replaces its text and saves it back. Each
 * stage reads device state through the same manager, so later stages depend on the earlier writes
 * having reached the device.
 */
package com.zalnoren.tools.it.osgimanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.iagent.client.ExtVMManager;
import com.zalnoren.tools.osgimanagement.ext.actions.EnableAddonAction;
import com.zalnoren.tools.osgimanagement.ext.logic.StreamDocumentProvider;
import com.zalnoren.tools.osgimanagement.ext.logic.StreamEditorInput;
import com.zalnoren.tools.osgimanagement.internal.FrameworkPlugin;

import java.io.InputStream;
import java.util.Arrays;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Test;

/** Job 3: create add-ons, enable and disable one, edit a configurable and save it back to the device. */
public class ConfigurablesTest {

  @Test
  public void addonsAndEditSave() throws Exception {
    // Closing StandIn removes the framework from the tree and stops the agent, even when an
    // assertion fails.
    try (StandIn device = new StandIn("job3")) { //$NON-NLS-1$
      // The manager is looked up by class name through the framework's connector, and the cast
      // assumes the connector returns an ExtVMManager for that key.
      ExtVMManager vm = (ExtVMManager) device.fw.getConnector().getManager(ExtVMManager.class.getName());
      // the default add-on files that CreateAddonsAction writes (it then opens them in editors)
      for (String name : new String[] { "addon", "addon.ini", "addon.prs" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        try (InputStream in = FrameworkPlugin.getResourceStream(new Path("resources/" + name))) { //$NON-NLS-1$
          // The inner try closes each resource stream after its write, so the three files are
          // written one after another.
          vm.writeConfigurable(name, in, null);
        }
      }
      // The listing is compared as an ordered list, so on a fresh agent it must come back in
      // exactly this order with no other entries.
      assertEquals(Arrays.asList("addon", "addon.ini", "addon.prs"), vm.listConfigurables(null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      // selection(device) gives the action a selection that holds only this framework.
      EnableAddonAction enable = new EnableAddonAction(selection(device), vm, "addon", false); //$NON-NLS-1$
      enable.run();
      assertTrue(vm.isAddonEnabled("addon", null)); //$NON-NLS-1$
      // Running the same action instance a second time turns the add-on off again.
      enable.run();
      assertTrue(!vm.isAddonEnabled("addon", null)); //$NON-NLS-1$

      StreamEditorInput input = new StreamEditorInput("job3#addon.prs", "addon.prs", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          vm.readConfigurable("addon.prs", null), null); //$NON-NLS-1$
      StreamDocumentProvider provider = new StreamDocumentProvider();
      // The document is fetched only after connect and setAllValues have been called on the
      // provider.
      provider.connect(input);
      provider.setAllValues(device.fw, vm);
      IDocument document = provider.getDocument(input);
      // The prefix check shows the document holds the addon.prs content written from resources
      // rather than an empty text.
      assertTrue(document.get().startsWith("# Add-on")); //$NON-NLS-1$
      document.set("key=value\n"); //$NON-NLS-1$
      provider.saveDocument(new NullProgressMonitor(), input, document, true);
      try (InputStream in = vm.readConfigurable("addon.prs", null)) { //$NON-NLS-1$
        // new String uses the platform default charset, and comparing against plain ASCII text
        // keeps the check independent of it.
        assertEquals("key=value\n", new String(in.readAllBytes())); //$NON-NLS-1$
      }
    }
  }

  /**
   * Returns a selection provider whose selection is always a one-element StructuredSelection of
   * the framework. Its setter and listener methods do nothing.
   */
  private static ISelectionProvider selection(StandIn device) {
    return new ISelectionProvider() {
      public ISelection getSelection() {
        return new StructuredSelection(device.fw);
      }

      public void setSelection(ISelection selection) {
      }

      public void addSelectionChangedListener(ISelectionChangedListener listener) {
      }

      public void removeSelectionChangedListener(ISelectionChangedListener listener) {
      }
    };
  }
}
