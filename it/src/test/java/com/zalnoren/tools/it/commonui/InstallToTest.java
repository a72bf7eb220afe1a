/*
 * Contributes a jar item provider and two processors to the extension registry at run time under a
 * temporary user token. A temporary .jar file is expected to yield an item at its own path for the
 * JAR type and no item for the subsystem type. The InstallToMenu for a selection of that jar must
 * offer exactly one processor menu, the JAR one, and its action's install must reach
 * TestProcessor. That processor records the item location in INSTALLED. The finally block deletes
 * the file and removes the extensions this bundle contributed to both points.
 */
package com.zalnoren.tools.it.commonui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.common.ui.installation.AbstractInstallationItemProcessor;
import com.zalnoren.tools.common.ui.installation.BaseFileItem;
import com.zalnoren.tools.common.ui.installation.InstallToAction;
import com.zalnoren.tools.common.ui.installation.InstallToMenu;
import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.common.ui.installation.InstallationItemProvider;
import com.zalnoren.tools.common.ui.installation.InstallationRegistry;
import com.zalnoren.tools.common.ui.installation.InstallationTarget;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Test;
import org.osgi.framework.FrameworkUtil;

/**
 * "Install to" on a selected jar: the registry's provider gives its item, the menu offers only the processor of its MIME
 * type, and its action hands the prepared item to that processor.
 */
public class InstallToTest {

  /**
   * The two MIME types: the test item's type, and the type of a processor that must not be
   * offered.
   */
  private static final String JAR = "application/java-archive"; //$NON-NLS-1$
  private static final String ESA = "application/vnd.osgi.subsystem"; //$NON-NLS-1$

  /** Gives the items of .jar files. */
  public static final class JarProvider implements InstallationItemProvider {
    /**
     * Accepts only File objects whose name ends in ".jar". getInstallationItem casts without
     * checking, so it relies on this method having accepted the resource.
     */
    public boolean isCapable(Object resource) {
      return resource instanceof File && ((File) resource).getName().endsWith(".jar"); //$NON-NLS-1$
    }

    public InstallationItem getInstallationItem(Object resource) {
      return new BaseFileItem((File) resource, JAR);
    }

    public void init(IConfigurationElement element) {
    }

    public String getName() {
      return "jars"; //$NON-NLS-1$
    }

    public ImageDescriptor getImageDescriptor() {
      return null;
    }
  }

  /** Records the items it installs on its one target. */
  public static class TestProcessor extends AbstractInstallationItemProcessor implements InstallationTarget {
    /**
     * Static list shared by both processor classes, since SubsystemProcessor extends
     * TestProcessor. The test clears it right before installing, so it holds only that call's
     * locations.
     */
    static final List<String> INSTALLED = new ArrayList<String>();

    /**
     * Single source of the type: name, UID, general target name and supported MIME types all come
     * from it, so SubsystemProcessor switches all of them to ESA by overriding only this method.
     */
    protected String getType() {
      return JAR;
    }

    public String getGeneralTargetName() {
      return getType();
    }

    public ImageDescriptor getGeneralTargetImageDescriptor() {
      return null;
    }

    public InstallationTarget[] getInstallationTargets() {
      // The processor is its own and only installation target.
      return new InstallationTarget[] { this };
    }

    public String[] getSupportedMimeTypes() {
      return new String[] { getType() };
    }

    /**
     * Adds each item's location in array order and always reports OK.
     */
    public IStatus processInstallationItems(InstallationItem[] items, Map args, InstallationTarget target,
                                            IProgressMonitor monitor) {
      for (InstallationItem item : items) {
        INSTALLED.add(item.getLocation());
      }
      return Status.OK_STATUS;
    }

    public ImageDescriptor getIcon() {
      return null;
    }

    public String getName() {
      return getType();
    }

    public String getUID() {
      return getType();
    }

    public boolean isConnected() {
      return true;
    }

    public boolean isTransient() {
      return true;
    }

    public Map<String, Object> getSigningProperties() {
      return null;
    }
  }

  /** A processor of subsystems only. */
  public static final class SubsystemProcessor extends TestProcessor {
    @Override
    protected String getType() {
      return ESA;
    }
  }

  @Test
  public void installToChoosesTheProcessorOfTheItemType() throws Exception {
    IExtensionRegistry registry = Platform.getExtensionRegistry();
    // The internal ExtensionRegistry hands out a temporary user token. The same token is needed to
    // add the contribution here and to remove the extensions in finally.
    Object token = ((ExtensionRegistry) registry).getTemporaryUserToken();
    String name = InstallToTest.class.getName();
    // Extension "p" adds the provider. Extension "q" adds both processors, with SubsystemProcessor
    // listed first, so the menu must pick TestProcessor by MIME type and not by order.
    String xml = "<plugin><extension id=\"p\" point=\"com.zalnoren.tools.common.ui.installationItemProviders\">" //$NON-NLS-1$
        + "<provider class=\"" + name + "$JarProvider\"/></extension>" //$NON-NLS-1$ //$NON-NLS-2$
        + "<extension id=\"q\" point=\"com.zalnoren.tools.common.ui.installationItemProcessors\">" //$NON-NLS-1$
        + "<processor class=\"" + name + "$SubsystemProcessor\"/><processor class=\"" + name + "$TestProcessor\"/>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        + "</extension></plugin>"; //$NON-NLS-1$
    // The contribution is attributed to this test bundle and is not persisted (false).
    // addContribution returns true when it is accepted.
    assertTrue(registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
        ContributorFactoryOSGi.createContributor(FrameworkUtil.getBundle(getClass())), false, name, null, token));
    // createTempFile with the ".jar" suffix gives a name ending in ".jar", which JarProvider
    // accepts.
    File jar = File.createTempFile("bundle", ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
    try {
      InstallationItem item = InstallationRegistry.getInstance().getItem(jar, JAR);
      assertEquals(jar.getAbsolutePath(), item.getLocation());
      assertNull(InstallationRegistry.getInstance().getItem(jar, ESA));

      // Overrides getSelection to offer the temporary jar. getContributionItems is re-declared
      // only so the test can call it from this package.
      var menu = new InstallToMenu() {
        @Override
        protected IStructuredSelection getSelection() {
          return new StructuredSelection(jar);
        }

        @Override
        protected IContributionItem[] getContributionItems() {
          return super.getContributionItems();
        }
      };
      IContributionItem[] items = menu.getContributionItems();
      // One top-level item is expected. Its children are one menu per processor whose type
      // matches; only TestProcessor matches, titled by its general target name, JAR.
      assertEquals(1, items.length);
      IContributionItem[] processors = ((MenuManager) items[0]).getItems();
      assertEquals(1, processors.length);
      assertEquals(JAR, ((MenuManager) processors[0]).getMenuText());
      // The first entry of the processor menu is the action for that processor's single target.
      InstallToAction action = (InstallToAction) ((ActionContributionItem) ((MenuManager) processors[0]).getItems()[0])
          .getAction();

      TestProcessor.INSTALLED.clear();
      // install is expected to hand the item to TestProcessor, leaving exactly the jar's absolute
      // path in INSTALLED.
      assertTrue(action.install(new NullProgressMonitor()).isOK());
      assertEquals(List.of(jar.getAbsolutePath()), TestProcessor.INSTALLED);
    } finally {
      Files.delete(jar.toPath());
      // Removes from both extension points every extension whose contributor is this test bundle,
      // so later tests do not see the test provider and processors.
      for (String point : new String[] { InstallationRegistry.PROVIDERS_POINT, InstallationRegistry.PROCESSORS_POINT }) {
        for (IExtension extension : registry.getExtensionPoint(point).getExtensions()) {
          if (extension.getContributor().getName().equals(FrameworkUtil.getBundle(getClass()).getSymbolicName())) {
            registry.removeExtension(extension, token);
          }
        }
      }
    }
  }
}
