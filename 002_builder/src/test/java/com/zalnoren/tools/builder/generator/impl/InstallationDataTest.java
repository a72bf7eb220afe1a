/*
 * Loads the installation from a runtime tree on disk and checks how each metadata section and
 * directive turns into package, platform, script, bundle, library and JRE data. One test goes
 * through the whole TestRuntime metadata. Another shows that an explicit Base-Directory still
 * resolves bundles to package core. The last writes one bad metadata file after another and
 * expects each load to fail.
 */
package com.zalnoren.tools.builder.generator.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.TestRuntime;
import com.zalnoren.tools.builder.generator.components.Cpu;
import com.zalnoren.tools.builder.generator.components.Os;
import com.zalnoren.tools.builder.generator.components.SDKBundle;
import com.zalnoren.tools.builder.internal.model.PlatformModelImpl;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sections and directives of the runtime metadata, as the installation reads them.
 */
public class InstallationDataTest {

  /**
   * Each test works in its own new folder.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void sectionsAndDirectives() throws Exception {
    InstallationData install = InstallationDataFactory.getData(TestRuntime.create(tmp.getRoot()));
    PackageData core = install.getPackage("core");
    // Include-Conditions := ALWAYS comes back as the enum value.
    assertEquals(PackageData.IncludeCondition.ALWAYS, core.getIncludeCondition());

    // The platform line "osname=Linux;processor=x86_64" gives one OS and the x86_64 CPU.
    PlatformModelImpl linux = core.getPlatform("linux");
    assertEquals(Collections.singletonList(Os.LINUX), linux.getOsList());
    assertSame(Cpu.X86_64, linux.getCpu());
    List<PlatformComponent> platforms = Collections.<PlatformComponent>singletonList(linux);

    assertEquals("jvm", core.getJvmScripts().get(0).getId());
    assertTrue(core.getScripts().get(0).isVmCompatible(core.getJvmScripts().get(0)));
    // Scripts keep the metadata order, so index 1 is server.bat, the one marked exclude.
    assertTrue(core.getScripts().get(1).isExcludedFromImage());

    SDKBundle a = install.getBundle("test.a", null);
    // The metadata directives win here: start level 2 and lazy, not the 3 from the target platform
    // definition.
    assertEquals(2, a.getStartLevel());
    assertEquals("lazy", a.getActivationPolicy());
    assertEquals("core", a.getPkgId());
    // The location stays relative to machine/, with no prefix.
    assertEquals("bundles/test.a.jar", a.getLocation(platforms));
    // test.b is found by its bare name and version, although its manifest carries a singleton
    // directive.
    assertEquals("test.b", install.getBundle("test.b", "2.0.0").getSymbolicName());
    assertTrue(install.getBundle("test.x", null).isExcludedFromImage(platforms));

    assertTrue(core.getJavalibs().get(0).isPlatformCompatible(platforms));
    assertTrue(core.getNativelibs().get(0).isPlatformCompatible(platforms));
    PlatformModelImpl windows = new PlatformModelImpl();
    windows.setOsList(Os.getOsList("win32"));
    // libnat.so is limited to Linux, so a platform with only the win32 OS list does not match it.
    assertFalse(core.getNativelibs().get(0).isPlatformCompatible(Collections.<PlatformComponent>singletonList(windows)));

    // The JRE read from jvms/ points back to the VM script id "jvm".
    assertEquals("jvm", install.getJres().get(0).getAttribute("com.zalnoren.tools.builder.scriptReference"));
  }

  @Test
  public void explicitMachineBaseAddsNoPrefix() throws Exception {
    File rt = TestRuntime.create(tmp.getRoot());
    // The metadata is rewritten with Base-Directory := machine, and the bundle must still resolve
    // to package core.
    TestRuntime.write(rt, "machine/metadata/core.properties",
        TestRuntime.METADATA.replace("Priority := 1\n", "Priority := 1\nBase-Directory := machine\n"));
    assertEquals("core", InstallationDataFactory.getData(rt).getBundle("test.b", "2.0.0").getPkgId());
  }

  @Test
  public void badEntriesFailTheLoad() throws Exception {
    // The cases are an unknown activation value, an unknown OS name, an unknown section, and an
    // entry before any section.
    assertLoadFails("[bundles]\nbundles/a.jar := activation=sometimes\n");
    assertLoadFails("[bundles]\nbundles/a.jar := platform=osname=Plan9\n");
    assertLoadFails("[unknown]\na := b\n");
    assertLoadFails("bundles/a.jar\n");
  }

  /**
   * A new folder holds only the bad core.properties, so nothing from TestRuntime can hide the
   * failure.
   */
  private void assertLoadFails(String metadata) throws Exception {
    File rt = tmp.newFolder();
    TestRuntime.write(rt, "machine/metadata/core.properties", metadata);
    try {
      InstallationDataFactory.getData(rt);
      // fail throws an AssertionError, which is an Error and so is not swallowed by the Exception
      // catches below.
      fail("loaded: " + metadata);
    } catch (InstallationLoaderException | IllegalStateException e) {
      // expected
    } catch (Exception e) {
      // the parser wraps the loader's exception
      assertTrue(e.getCause() instanceof RuntimeException);
    }
  }
}
