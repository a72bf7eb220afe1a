/*
 * Drives the Test to menu for a TEE project in the workbench and checks the configuration it
 * launches. The test starts the agent through Fixtures, adds a framework at the agent's loopback
 * port and connects it, and selects the project in the Project Explorer. It then builds TestMenu's
 * items by reflection and runs the Test to action named after the framework. A launch listener
 * records each added launch's configuration and each removed launch. After an added launch, a
 * removed launch and a dialog title have all been seen, the test checks the first recorded
 * configuration: its type, transport id, port, selected bundle, the temporary flag, and that it
 * was never saved. The listener and the framework are removed in a finally block, before the
 * assertions run.
 */
package com.zalnoren.tools.it.tee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.osgimanagement.internal.FrameworksRoot;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.tee.internal.menu.TestMenu;
import com.zalnoren.tools.tee.internal.menu.TestToAction;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.Test;

/**
 * Job 5: for a TEE project selected in the workbench, "Test to" offers the connected frameworks; its action launches a
 * temporary TEE configuration for the project on that framework's device, which the licence check answers.
 */
public class TestToTest {

  @Test
  public void testToFrameworkLaunchesTemporaryConfiguration() throws Exception {
    Fixtures.display();
    // Copy-on-write lists let the listener add entries while the test thread polls isEmpty from
    // waitFor.
    List<ILaunchConfiguration> launched = new CopyOnWriteArrayList<ILaunchConfiguration>();
    List<ILaunch> removed = new CopyOnWriteArrayList<ILaunch>();
    ILaunchListener listener = new ILaunchListener() {
      public void launchAdded(ILaunch launch) {
        launched.add(launch.getLaunchConfiguration());
      }

      public void launchRemoved(ILaunch launch) {
        removed.add(launch);
      }

      // Changes to a launch are not needed here; only additions and removals are recorded.
      public void launchChanged(ILaunch launch) {
      }
    };
    try (Fixtures agent = Fixtures.startAgent()) {
      IProject project = Fixtures.teeProject("zl.tee.job5", Fixtures.TEE_HEADERS); //$NON-NLS-1$
      Framework fw = FrameworksRoot.getDefault().addFramework("job5", "127.0.0.1", agent.port); //$NON-NLS-1$ //$NON-NLS-2$
      fw.connect(new NullProgressMonitor());
      DebugPlugin.getDefault().getLaunchManager().addLaunchListener(listener);
      try (Fixtures.DialogCloser dialogs = new Fixtures.DialogCloser()) {
        // The selection is set and read back repeatedly until the selection service reports
        // exactly the project, because the menu is built from that selection.
        Fixtures.waitFor("project selected", () -> { //$NON-NLS-1$
          try {
            return Fixtures.ui(() -> {
              IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
              ((ISetSelectionTarget) window.getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER))
                  .selectReveal(new StructuredSelection(project));
              return ((IStructuredSelection) window.getSelectionService().getSelection()).toList().equals(List.of(project));
            });
          } catch (Exception e) {
            // Fixtures.ui throws checked exceptions, and the waitFor condition cannot, so they are
            // rethrown unchecked.
            throw new IllegalStateException(e);
          }
        });
        Fixtures.ui(() -> {
          // getContributionItems is protected in CompoundContributionItem; calling it through
          // setAccessible on a new TestMenu runs TestMenu's own override.
          Method items = CompoundContributionItem.class.getDeclaredMethod("getContributionItems"); //$NON-NLS-1$
          items.setAccessible(true);
          IContributionItem[] menu = (IContributionItem[]) items.invoke(new TestMenu());
          // Exactly one item is expected, the Test to submenu.
          assertEquals(1, menu.length);
          assertEquals("Test to", ((MenuManager) menu[0]).getMenuText()); //$NON-NLS-1$
          // The first entry of Test to is taken as the submenu that lists the frameworks.
          MenuManager frameworks = (MenuManager) ((MenuManager) menu[0]).getItems()[0];
          for (IContributionItem item : frameworks.getItems()) {
            IAction action = ((ActionContributionItem) item).getAction();
            // Only a TestToAction whose text equals the framework's name is run; other entries are
            // skipped.
            if (action instanceof TestToAction && action.getText().equals(fw.getName())) {
              action.run();
              return null;
            }
          }
          // Thrown when no action in the submenu matches the framework.
          throw new AssertionError("no Test to action for the framework"); //$NON-NLS-1$
        });
        // Both lists must be non-empty: the launch was added and then removed again.
        Fixtures.waitFor("launch", () -> !launched.isEmpty() && !removed.isEmpty()); //$NON-NLS-1$
        // A collected dialog title shows that a licence warning was shown.
        Fixtures.waitFor("licence warning", () -> !dialogs.titles.isEmpty()); //$NON-NLS-1$
      } finally {
        DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(listener);
        // The framework is removed even when a wait or the menu lookup fails, so later tests do
        // not see it.
        FrameworksRoot.getDefault().removeFramework(fw);
      }
      // The first recorded launch is taken as the one started by the action.
      ILaunchConfiguration config = launched.get(0);
      assertEquals("org.eclipse.jdt.launching.remoteOsgi.JUnit", config.getType().getIdentifier()); //$NON-NLS-1$
      assertEquals("127.0.0.1", config.getAttribute("mtoolkit.rlauncher.transport.id", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      // pmp-port holds the agent's port, the same one the framework was added with.
      assertEquals(agent.port, config.getAttribute("pmp-port", 0)); //$NON-NLS-1$
      assertEquals(List.of("pdetarget:pdeproject:zl.tee.job5"), //$NON-NLS-1$
          config.getAttribute("com.zalnoren.tools.tee.selectedTestBundles", List.of())); //$NON-NLS-1$
      // The configuration is flagged as temporary, and exists() being false shows it was launched
      // without being saved.
      assertTrue(config.getAttribute("framework-connection-temporary", false)); //$NON-NLS-1$
      assertFalse(config.exists());
    }
  }
}
