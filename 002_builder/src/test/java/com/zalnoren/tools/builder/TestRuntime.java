/*
 * Builds a throwaway runtime tree under the given folder so tests can parse real metadata and
 * bundles from disk. create() lays out every file in a fixed set, using write() for text files and
 * bundle() for jars that hold only a manifest. The metadata names its files relative to machine/,
 * so "bundles/test.a.jar" in METADATA is the file written to machine/bundles/test.a.jar. Tests may
 * call write() again afterwards to replace core.properties with variants of METADATA.
 */
package com.zalnoren.tools.builder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a small OSGi runtime installation in the layout the metadata parser reads: one package
 * (machine/metadata/core.properties) with a platform, a VM script, start scripts, bundles, a Java
 * and a native library, one JVM (jvms/) and one target platform definition, plus a description
 * (test.img) of an image for that platform.
 */
public final class TestRuntime {

  /** The metadata of the package "core". */
  public static final String METADATA = "[imagebuilder]\n" + "Package-ID := core\n" + "Include-Conditions := ALWAYS\n"
      + "Priority := 1\n" + "[platforms]\n" + "linux := platform=osname=Linux;processor=x86_64\n" + "[vms]\n"
      + "bin/vms/jvm := hrn=Test VM\n" + "[scripts]\n" + "bin/vms/jvm/server.sh := jvm=jvm, platform=linux\n"
      + "bin/vms/jvm/server.bat := exclude\n" + "[bundles]\n" + "bundles/test.a.jar := startlevel=2, activation=lazy\n"
      + "bundles/test.b.jar\n" + "bundles/test.x.jar := exclude\n" + "[javalibs]\n" + "lib/util.jar\n"
      + "[nativelibs]\n" + "lib/libnat.so := platform=osname=Linux\n";

  /** An image of test.a and test.b (start level 4) for the platform "linux" and the VM "jvm". */
  public static final String DESCRIPTION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<elements version=\"2\">\n"
      + "<element type=\"com.zalnoren.tools.builder.description\">\n"
      + "<attribute type=\"string\" name=\"name\" value=\"test\"/>\n"
      + "<element type=\"com.zalnoren.tools.builder.platformComponent\">\n"
      + "<attribute type=\"string\" name=\"com.zalnoren.tools.builder.idAttribute\" value=\"linux\"/>\n"
      + "<attribute type=\"string\" name=\"com.zalnoren.tools.builder.generator.platformComponent.osList\" value=\"Linux\"/>\n"
      + "<attribute type=\"string\" name=\"com.zalnoren.tools.builder.platformComponent.cpu\" value=\"x86_64\"/>\n"
      + "</element>\n<element type=\"com.zalnoren.tools.builder.script\">\n"
      + "<attribute type=\"string\" name=\"com.zalnoren.tools.builder.idAttribute\" value=\"jvm\"/>\n"
      + "<attribute type=\"string\" name=\"com.zalnoren.tools.builder.jvmComponent.scriptDir\" value=\"bin/vms/jvm\"/>\n"
      + "</element>\n<element type=\"com.zalnoren.tools.builder.osgiBundle\" location=\"target:test.a:1.0.0\"/>\n"
      + "<element type=\"com.zalnoren.tools.builder.osgiBundle\" location=\"target:test.b:2.0.0\">\n"
      + "<attribute type=\"int\" name=\"startLevel\" value=\"4\"/>\n</element>\n</element>\n</elements>\n";

  /**
   * Holds only static helpers and constants, so no instance is ever made.
   */
  private TestRuntime() {
  }

  /**
   * Writes the runtime into the folder.
   */
  public static File create(File rt) throws IOException {
    // The package metadata goes first. Every path listed in it is backed by a file written below,
    // except bin/vms/jvm, which exists only as the folder of the two scripts.
    write(rt, "machine/metadata/core.properties", METADATA);
    bundle(rt, "machine/bundles/test.a.jar", "test.a", "1.0.0");
    // The symbolic name carries a singleton directive, while tests still look the bundle up as
    // plain "test.b".
    bundle(rt, "machine/bundles/test.b.jar", "test.b;singleton:=true", "2.0.0");
    // test.x is written although the metadata marks it exclude, so the exclusion is tested against
    // a file that exists.
    bundle(rt, "machine/bundles/test.x.jar", "test.x", "1.0.0");
    // util.jar is listed under [javalibs] but is built with bundle headers, since bundle() is the
    // only jar writer here.
    bundle(rt, "machine/lib/util.jar", "util", "1.0.0");
    write(rt, "machine/bin/vms/jvm/server.sh", "#!/bin/sh\necho start\n");
    write(rt, "machine/bin/vms/jvm/server.bat", "echo start\n");
    write(rt, "machine/lib/libnat.so", "native");
    // java.name=jvm ties this JVM to the VM script id that server.sh references with jvm=jvm.
    write(rt, "jvms/testvm.properties", "java.name=jvm\njava.version=17\nos.name=Linux\nprocessor=x86_64\n");
    // The zip gets one entry with no bytes; its presence as an archive is all the loader needs
    // here.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(rt, "jvms/testvm.zip")))) {
      zip.putNextEntry(new ZipEntry("bin/java"));
    }
    // The target platform gives test.a start level 3 and takes the whole bundles folder minus
    // test.x*, which differs from what the metadata says.
    write(rt, "machine/metadata/tp-defs/test.xml", "<tp name=\"Test Platform\" jarname=\"testtp\" active=\"true\">\n"
        + "<bundles><bundle file=\"bundles/test.a.jar\" startlevel=\"3\" activation=\"lazy\"/>\n"
        + "<bundle dir=\"bundles\" excludedList=\"bundles/test.x*\"/></bundles>\n</tp>\n");
    // The description sits at the runtime root so tests can use its URI as the base for loading.
    write(rt, "test.img", DESCRIPTION);
    return rt;
  }

  /**
   * Creates missing parent folders and replaces any existing file, which is how tests override
   * core.properties.
   */
  public static void write(File dir, String path, String text) throws IOException {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Writes a jar with no entries, only a manifest; the JarOutputStream constructor writes the
   * manifest and closing the stream finishes the archive.
   */
  private static void bundle(File dir, String path, String bsn, String version) throws IOException {
    Manifest mf = new Manifest();
    Attributes main = mf.getMainAttributes();
    main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    main.putValue("Bundle-ManifestVersion", "2");
    main.putValue("Bundle-SymbolicName", bsn);
    main.putValue("Bundle-Version", version);
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    try (OutputStream out = new JarOutputStream(new FileOutputStream(file), mf)) {
      out.flush();
    }
  }
}
