package com.zalnoren.tools.it.builder;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.pde.core.target.ITargetPlatformService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Job 4 (in the runtime): the target platforms of the current OSGi runtime are registered with PDE,
 * and those of a new runtime when the runtime location changes. The builder core is driven through
 * its public BuilderCore, loaded from its bundle.
 */
public class TargetPlatformsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void targetPlatformsFollowTheRuntime() throws Exception {
    Bundle tpBundle = Platform.getBundle("com.zalnoren.tools.sdk.targetplatform"); //$NON-NLS-1$
    tpBundle.start();
    ServiceTracker<ITargetPlatformService, ITargetPlatformService> tracker = new ServiceTracker<>(
        FrameworkUtil.getBundle(getClass()).getBundleContext(), ITargetPlatformService.class, null);
    tracker.open();
    try {
      for (String name : new String[] { "tpone", "tptwo" }) { //$NON-NLS-1$ //$NON-NLS-2$
        File rt = BuilderData.runtime(tmp.newFolder(name), name);
        setRuntime(rt);
        File target = tpBundle.getBundleContext().getDataFile(name + ".target"); //$NON-NLS-1$
        String text = new String(Files.readAllBytes(target.toPath()));
        assertTrue(text, text.contains(new File(rt, "machine/bundles").getAbsolutePath().replace('\\', '/'))
            && text.contains("\"test.b\"") && !text.contains("test.x")); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(tracker.getService().getTarget(target.toURI()).exists());
      }
    } finally {
      tracker.close();
    }
  }

  /** BuilderCore.setDefaultBuilder(BuilderCore.createBuilder(rt)) */
  private static void setRuntime(File rt) throws Exception {
    Bundle core = Platform.getBundle("com.zalnoren.tools.builder.core"); //$NON-NLS-1$
    Class<?> builderCore = core.loadClass("com.zalnoren.tools.builder.BuilderCore"); //$NON-NLS-1$
    Object builder = builderCore.getMethod("createBuilder", String.class, IProgressMonitor.class) //$NON-NLS-1$
        .invoke(null, rt.getPath(), new NullProgressMonitor());
    builderCore.getMethod("setDefaultBuilder", core.loadClass("com.zalnoren.tools.builder.ImageBuilder")) //$NON-NLS-1$ //$NON-NLS-2$
        .invoke(null, builder);
  }
}
