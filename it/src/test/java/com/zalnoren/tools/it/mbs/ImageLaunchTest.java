package com.zalnoren.tools.it.mbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.mbs.internal.MBSPlugin;
import com.zalnoren.tools.mbs.internal.device.LaunchCustomizer;
import com.zalnoren.tools.mbs.server.MBSAImageProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.Launch;
import org.junit.Test;

/**
 * Job 3, behind the licence check: the launch customizer builds the image of the configuration
 * into the state location from a small OSGi runtime made here, gives its configs a free port,
 * runs the image's start script as the launch's process, and terminate runs its stop script.
 */
public class ImageLaunchTest {

  @Test
  public void imageStartsAndStops() throws Exception {
    File rt = Files.createTempDirectory("mbs-rt").toFile(); //$NON-NLS-1$
    makeRuntime(rt);
    BuilderCore.setDefaultBuilder(BuilderCore.createBuilder(rt.getPath(), null));

    ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
        .getLaunchConfigurationType("org.eclipse.jdt.launching.remoteOsgi").newInstance(null, "image"); //$NON-NLS-1$ //$NON-NLS-2$
    wc.setAttribute("mtoolkit.rlauncher.device.type", "com.zalnoren.tools.mbs"); //$NON-NLS-1$ //$NON-NLS-2$
    wc.setAttribute("mtoolkit.rlauncher.mbsemulator.bundles.template", new File(rt, "test.img").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
    ILaunchConfiguration config = wc.doSave();
    ILaunch launch = new Launch(config, "run", null); //$NON-NLS-1$
    LaunchCustomizer customizer = new LaunchCustomizer();

    customizer.preLaunch(config, "run", launch, null, null); //$NON-NLS-1$
    File bin = MBSPlugin.getImagesBase().append("image/mbsa/bin").toFile(); //$NON-NLS-1$
    Properties comms = load(new File(bin, "configs/linux/mbsap.comms.prs")); //$NON-NLS-1$
    String port = comms.getProperty("comms.tcp.transport.server.port.range.start"); //$NON-NLS-1$
    assertEquals(port, comms.getProperty("comms.tcp.transport.server.port.range.end")); //$NON-NLS-1$
    assertEquals("localhost:" + port, load(new File(bin, "java/configs/linux/mbsap.tmclient.prs")) //$NON-NLS-1$ //$NON-NLS-2$
        .getProperty("tmclient.transport.data")); //$NON-NLS-1$
    MBSAImageProcess process = (MBSAImageProcess) launch.getProcesses()[0];
    File started = new File(bin, "started"); //$NON-NLS-1$
    for (int i = 0; i < 100 && !started.isFile(); i++) {
      Thread.sleep(100);
    }
    assertEquals("mbsa.sync.name=mbsa_sync_semaphore_" + port, read(started)); //$NON-NLS-1$

    customizer.terminate(config, "run", launch); //$NON-NLS-1$
    assertTrue(process.isTerminated());
    assertEquals("mbsa.sync.name=mbsa_sync_semaphore_" + port, read(new File(bin, "stopped"))); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * An OSGi runtime installation with one bundle, the script of the "jdk" VM type and the mBSA
   * package: its start script records its argument and runs until its stop script ends it.
   */
  private static void makeRuntime(File rt) throws Exception {
    write(rt, "machine/metadata/core.properties", "[imagebuilder]\nInclude-Conditions := ALWAYS\n" //$NON-NLS-1$ //$NON-NLS-2$
        + "[vms]\nbin/vms/jdk := hrn=JDK\n[scripts]\nbin/vms/jdk/server.sh := jvm=jdk\n" //$NON-NLS-1$
        + "[bundles]\nbundles/test.a.jar := startlevel=2\n"); //$NON-NLS-1$
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
    manifest.getMainAttributes().putValue("Bundle-SymbolicName", "test.a"); //$NON-NLS-1$ //$NON-NLS-2$
    manifest.getMainAttributes().putValue("Bundle-Version", "1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$
    new File(rt, "machine/bundles").mkdirs(); //$NON-NLS-1$
    new JarOutputStream(new FileOutputStream(new File(rt, "machine/bundles/test.a.jar")), manifest).close(); //$NON-NLS-1$
    write(rt, "machine/metadata/com.zalnoren.mbs.mbsa.properties", "[imagebuilder]\n" //$NON-NLS-1$ //$NON-NLS-2$
        + "Include-Conditions := ALWAYS\nBase-Directory := mbsa\n[scripts]\n" //$NON-NLS-1$
        + "bin/mbsa_start.sh := jvm=jdk\nbin/mbsa_stop.sh := jvm=jdk\n" //$NON-NLS-1$
        + "bin/configs/linux/mbsap.comms.prs := jvm=jdk\nbin/configs/linux/mbsap.mbsmanager.prs := jvm=jdk\n" //$NON-NLS-1$
        + "bin/java/configs/linux/mbsap.rtcclient.prs := jvm=jdk\nbin/java/configs/linux/mbsap.tmclient.prs := jvm=jdk\n" //$NON-NLS-1$
        + "[nativelibs]\nlib/libmbsa.so := platform=osname=Linux\n"); //$NON-NLS-1$
    write(rt, "mbsa/bin/mbsa_start.sh", "#!/bin/sh\necho $$ > pid\necho \"$1\" > started\nexec sleep 60\n") //$NON-NLS-1$ //$NON-NLS-2$
        .setExecutable(true);
    write(rt, "mbsa/bin/mbsa_stop.sh", "#!/bin/sh\nkill `cat pid`\necho \"$1\" > stopped\n").setExecutable(true); //$NON-NLS-1$ //$NON-NLS-2$
    write(rt, "mbsa/bin/configs/linux/mbsap.comms.prs", //$NON-NLS-1$
        "comms.tcp.transport.server.port.range.start=0\ncomms.tcp.transport.server.port.range.end=0\n"); //$NON-NLS-1$
    write(rt, "mbsa/bin/configs/linux/mbsap.mbsmanager.prs", "mbs.manager.restart.max=3\n"); //$NON-NLS-1$ //$NON-NLS-2$
    write(rt, "mbsa/bin/java/configs/linux/mbsap.rtcclient.prs", "rtcclient.transport.data=\n"); //$NON-NLS-1$ //$NON-NLS-2$
    write(rt, "mbsa/bin/java/configs/linux/mbsap.tmclient.prs", "tmclient.transport.data=\n"); //$NON-NLS-1$ //$NON-NLS-2$
    write(rt, "mbsa/lib/libmbsa.so", "-"); //$NON-NLS-1$ //$NON-NLS-2$
    write(rt, "test.img", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<elements version=\"2\">\n" //$NON-NLS-1$ //$NON-NLS-2$
        + "<element type=\"com.zalnoren.tools.builder.description\">\n" //$NON-NLS-1$
        + "<element type=\"com.zalnoren.tools.builder.osgiBundle\" location=\"target:test.a:1.0.0\"/>\n" //$NON-NLS-1$
        + "</element>\n</elements>\n"); //$NON-NLS-1$
  }

  private static File write(File base, String path, String text) throws Exception {
    File file = new File(base, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
  }

  private static Properties load(File file) throws Exception {
    Properties props = new Properties();
    props.load(Files.newInputStream(file.toPath()));
    return props;
  }
}
