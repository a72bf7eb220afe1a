package com.zalnoren.tools.it.builder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Test data of the builder jobs: a small OSGi runtime installation in the layout the runtime
 * metadata parser and the target platform parser read (machine/metadata/*.properties,
 * machine/metadata/tp-defs/*.xml, machine/bundles, jvms), an image description for it, and a
 * subsystem project.
 */
final class BuilderData {

  private BuilderData() {
  }

  /**
   * Writes the runtime into rt: package "core" with the platform "linux", the VM "jvm", a start
   * script, bundles test.a, test.b and test.x (excluded), a Java and a native library, the JVM
   * "testvm", the active target platform "testtp" (named tpName) and the description test.img of
   * test.a and test.b (start level 4).
   */
  static File runtime(File rt, String tpName) throws IOException {
    write(rt, "machine/metadata/core.properties", "[imagebuilder]\nPackage-ID := core\nInclude-Conditions := ALWAYS\n"
        + "[platforms]\nlinux := platform=osname=Linux;processor=x86_64\n[vms]\nbin/vms/jvm := hrn=Test VM\n"
        + "[scripts]\nbin/vms/jvm/server.sh := jvm=jvm, platform=linux\nbin/vms/jvm/server.bat := exclude\n"
        + "[bundles]\nbundles/test.a.jar := startlevel=2, activation=lazy\nbundles/test.b.jar\n"
        + "bundles/test.x.jar := exclude\n[javalibs]\nlib/util.jar\n[nativelibs]\nlib/libnat.so := platform=osname=Linux\n");
    bundle(new File(rt, "machine/bundles/test.a.jar"), "test.a", "1.0.0");
    bundle(new File(rt, "machine/bundles/test.b.jar"), "test.b", "2.0.0");
    bundle(new File(rt, "machine/bundles/test.x.jar"), "test.x", "1.0.0");
    bundle(new File(rt, "machine/lib/util.jar"), "util", "1.0.0");
    write(rt, "machine/bin/vms/jvm/server.sh", "#!/bin/sh\necho start\n");
    write(rt, "machine/bin/vms/jvm/server.bat", "echo start\n");
    write(rt, "machine/lib/libnat.so", "native");
    write(rt, "jvms/testvm.properties", "java.name=jvm\njava.version=17\nos.name=Linux\nprocessor=x86_64\n");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(rt, "jvms/testvm.zip")))) {
      zip.putNextEntry(new ZipEntry("bin/java"));
    }
    write(rt, "machine/metadata/tp-defs/test.xml", "<tp name=\"Test Platform\" jarname=\"" + tpName
        + "\" active=\"true\"><bundles>\n<bundle file=\"bundles/test.a.jar\" startlevel=\"3\"/>\n"
        + "<bundle dir=\"bundles\" excludedList=\"bundles/test.x*\"/></bundles></tp>\n");
    String type = "<element type=\"com.zalnoren.tools.builder.";
    String attr = "<attribute type=\"string\" name=\"com.zalnoren.tools.builder.";
    write(rt, "test.img", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<elements version=\"2\">" + type
        + "description\"><attribute type=\"string\" name=\"name\" value=\"test\"/>\n" + type + "platformComponent\">"
        + attr + "idAttribute\" value=\"linux\"/>" + attr + "generator.platformComponent.osList\" value=\"Linux\"/>"
        + attr + "platformComponent.cpu\" value=\"x86_64\"/></element>\n" + type + "script\">" + attr
        + "idAttribute\" value=\"jvm\"/>" + attr + "jvmComponent.scriptDir\" value=\"bin/vms/jvm\"/></element>\n" + type
        + "osgiBundle\" location=\"target:test.a:1.0.0\"/>\n" + type + "osgiBundle\" location=\"target:test.b:2.0.0\">"
        + "<attribute type=\"int\" name=\"startLevel\" value=\"4\"/></element>\n</element></elements>\n");
    return rt;
  }

  /**
   * Writes the subsystem project "subsys": in its subsystem.xml test.a and test.b of the runtime's
   * target platform (as "tp:" and "target:") and the jar of test.x, a SUBSYSTEM.MF and one more file.
   */
  static File project(File dir, File rt) throws IOException {
    write(dir, ".project", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><projectDescription><name>subsys</name>"
        + "<comment></comment><projects></projects><buildSpec></buildSpec><natures>"
        + "<nature>com.zalnoren.tools.builder.core.SubsystemNature</nature></natures></projectDescription>\n");
    write(dir, "subsystem.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<elements version=\"2\">"
        + "<element type=\"com.zalnoren.tools.builder.description\"><element type=\"com.zalnoren.tools.builder."
        + "osgiBundle\" location=\"tp:test.a:1.0.0\"/><element type=\"com.zalnoren.tools.builder.osgiBundle\" "
        + "location=\"target:test.b:2.0.0\"/><element type=\"com.zalnoren.tools.builder.osgiBundle\" location=\""
        + new File(rt, "machine/bundles/test.x.jar").toURI() + "\"/></element></elements>\n");
    write(dir, "OSGI-INF/SUBSYSTEM.MF", "Subsystem-ManifestVersion: 1\nSubsystem-SymbolicName: test.subsystem\n"
        + "Subsystem-Version: 1.0.0\nSubsystem-Content: test.a;version=\"[1.0.0,1.0.0]\"\n");
    write(dir, "readme.txt", "readme");
    return dir;
  }

  static void write(File dir, String path, String text) throws IOException {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static void bundle(File file, String bsn, String version) throws IOException {
    Manifest mf = new Manifest();
    Attributes main = mf.getMainAttributes();
    main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    main.putValue("Bundle-SymbolicName", bsn);
    main.putValue("Bundle-Version", version);
    file.getParentFile().mkdirs();
    new JarOutputStream(new FileOutputStream(file), mf).close();
  }

  /** The entry names of a zip archive. */
  static Set<String> zipEntries(File file) throws IOException {
    return zipEntries(new FileInputStream(file));
  }

  static Set<String> zipEntries(InputStream in) throws IOException {
    Set<String> names = new TreeSet<String>();
    try (ZipInputStream zip = new ZipInputStream(in)) {
      for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
        names.add(e.getName());
      }
    }
    return names;
  }
}
