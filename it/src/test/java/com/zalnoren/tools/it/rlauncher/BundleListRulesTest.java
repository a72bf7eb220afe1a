/*
 * Checks BundlesProvider against two workspace plug-ins made once for the class: zl.rl.b, and
 * zl.rl.a, which requires it. The first test resolves keys by their prefix, turns stored entries
 * into keys through Compatibility, and expects an unknown prefix to fail. The second test finds
 * the pdetarget group of zl.rl.a and the bundles it requires. Both tests depend on the projects
 * that plugins creates.
 */
package com.zalnoren.tools.it.rlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.tools.rlauncher.configuration.BundlesProvider;
import com.zalnoren.tools.rlauncher.configuration.Compatibility;
import com.zalnoren.tools.rlauncher.configuration.IBundle;
import com.zalnoren.tools.rlauncher.configuration.IBundleGroup;
import com.zalnoren.tools.rlauncher.configuration.IBundlesListProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.CoreException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bundle-list rules the launch and the bundles tree rest on: keys go to the provider of their prefix, stored
 * entries of older configurations become keys, workspace plug-ins form their group, required plug-ins are found.
 */
public class BundleListRulesTest {

  private static final BundlesProvider PROVIDER = BundlesProvider.getInstance();

  /**
   * The workbench starts before the projects are made, and zl.rl.a's Require-Bundle header gives
   * the second test its required bundle.
   */
  @BeforeClass
  public static void plugins() throws Exception {
    Fixtures.workbench();
    Fixtures.plugin("zl.rl.b", ""); //$NON-NLS-1$ //$NON-NLS-2$
    Fixtures.plugin("zl.rl.a", "Require-Bundle: zl.rl.b\n"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Test
  public void keysGoToTheProviderOfTheirPrefix() throws Exception {
    // The name of a pdetarget bundle carries its version, "zl.rl.a 1.0.0", while getSymbolicName
    // below gives the bare id.
    assertEquals("zl.rl.a 1.0.0", PROVIDER.getBundle("pdetarget:ws:zl.rl.a").getName()); //$NON-NLS-1$ //$NON-NLS-2$
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().putValue("Manifest-Version", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
    manifest.getMainAttributes().putValue("Bundle-SymbolicName", "zl.rl.file"); //$NON-NLS-1$ //$NON-NLS-2$
    File jar = File.createTempFile("zl.rl", ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
    jar.deleteOnExit();
    new JarOutputStream(new FileOutputStream(jar), manifest).close();
    // The leading "file:" selects the file provider, and the symbolic name must match the
    // Bundle-SymbolicName of the jar just written.
    assertEquals("zl.rl.file", PROVIDER.getBundle("file:file:" + jar.getAbsolutePath()).getSymbolicName()); //$NON-NLS-1$ //$NON-NLS-2$
    assertNull(PROVIDER.getBundle("unknown:zl.rl.a")); //$NON-NLS-1$
    // A key with an unknown prefix, or with no prefix at all, yields null and throws nothing.
    assertNull(PROVIDER.getBundle("zl.rl.a")); //$NON-NLS-1$

    // A bare stored entry such as "zl.rl.a" gains the "pdetarget:" prefix, an entry that already
    // has a prefix is kept as it is, and the order of the list is kept.
    List<String> keys = Compatibility.getBundleKeys(Arrays.asList("zl.rl.a", "file:ws:/p/x.jar")); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(Arrays.asList("pdetarget:zl.rl.a", "file:ws:/p/x.jar"), keys); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals("zl.rl.a", PROVIDER.getBundle(keys.get(0)).getSymbolicName()); //$NON-NLS-1$
    try {
      // Unlike getBundle, getInstallationItems throws a CoreException for an unknown key, and its
      // message names that key.
      BundlesProvider.getInstallationItems(Arrays.asList("unknown:zl.rl.a")); //$NON-NLS-1$
      fail("an unknown key gave an installation item"); //$NON-NLS-1$
    } catch (CoreException e) {
      assertTrue(e.getMessage().contains("unknown:zl.rl.a")); //$NON-NLS-1$
    }
  }

  @Test
  public void workspacePluginsFormTheirGroupAndFindRequiredOnes() {
    IBundlesListProvider pde = PROVIDER.getBundlesListProviders().get("pdetarget"); //$NON-NLS-1$
    IBundle a = PROVIDER.getBundle("pdetarget:ws:zl.rl.a"); //$NON-NLS-1$
    // The group is looked up from the bundle, then checked to be among the provider's groups and
    // to contain that bundle.
    IBundleGroup workspace = pde.getGroup(a);
    assertTrue(pde.getGroups().contains(workspace));
    assertTrue(pde.getBundles(workspace).contains(a));
    // The result must be exactly a one-element list holding zl.rl.b, the bundle named in zl.rl.a's
    // Require-Bundle header.
    assertEquals(Arrays.asList(PROVIDER.getBundle("pdetarget:ws:zl.rl.b")), //$NON-NLS-1$
        pde.getRequiredBundles(new Object[] { a }, false));
  }
}
