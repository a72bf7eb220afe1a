package com.zalnoren.tools.it.android;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.tools.ToolProvider;

/**
 * Test data of the Android jobs: an Android SDK folder laid out from the host's parts (D8 of the
 * r8 jar, Debian's aapt, the public android.jar of Maven Central), a small OSGi runtime with a
 * Dalvik VM script and the Android service resources, and bundles holding a real class.
 */
final class AndroidData {

  /** Where AndroidExporter looks for the Android service inside the runtime. */
  private static final String SERVICE =
      "machine/demo/com.zalnoren.mbs.framework.demos.android.mbs.service-demo/src/main/resources/"; //$NON-NLS-1$

  private AndroidData() {
  }

  /**
   * Lays out an SDK: build-tools/34.0.0/d8 (a wrapper running D8 of the r8 jar, as the SDK's own
   * d8 does), build-tools/34.0.0/aapt (Debian's /usr/bin/aapt) and platforms/android-16/android.jar.
   */
  static File sdk(File sdk) throws IOException {
    File tools = new File(sdk, "build-tools/34.0.0");
    tools.mkdirs();
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    write(tools, "d8", "#!/bin/sh\nexec '" + java + "' -cp '" + artifact("android.r8.jar",
        "com/android/tools/r8/8.5.35/r8-8.5.35.jar") + "' com.android.tools.r8.D8 \"$@\"\n");
    new File(tools, "d8").setExecutable(true);
    Files.createSymbolicLink(new File(tools, "aapt").toPath(), Paths.get("/usr/bin/aapt"));
    File platform = new File(sdk, "platforms/android-16");
    platform.mkdirs();
    Files.createSymbolicLink(new File(platform, "android.jar").toPath(), Paths.get(artifact("android.platform.jar",
        "com/google/android/android/4.1.1.4/android-4.1.1.4.jar")));
    return sdk;
  }

  /** A plug-in customization file that sets the SDK location of the Android development tools. */
  static File customization(File sdk, File file) throws IOException {
    write(file.getParentFile(), file.getName(), "com.android.ide.eclipse.adt/com.android.ide.eclipse.adt.sdk=" + sdk + "\n");
    return file;
  }

  /**
   * Writes the runtime into rt: platform "linux", the VMs "dalvik" and "jvm" with their scripts,
   * the bundle test.a, its target platform, the Android service (manifest, resources, service jar
   * and the JKS key store android.keystore) and the description &lt;name&gt;.img of test.a with
   * the scripts given.
   */
  static File runtime(File rt, String name, String... scripts) throws Exception {
    write(rt, "machine/metadata/core.properties", "[imagebuilder]\nPackage-ID := core\nInclude-Conditions := ALWAYS\n"
        + "[platforms]\nlinux := platform=osname=Linux;processor=x86_64\n"
        + "[vms]\nbin/vms/dalvik := hrn=Dalvik VM\nbin/vms/jvm := hrn=Java VM\n"
        + "[scripts]\nbin/vms/dalvik/server.sh := jvm=dalvik, platform=linux\n"
        + "bin/vms/jvm/server.sh := jvm=jvm, platform=linux\n[bundles]\nbundles/test.a.jar\n");
    write(rt, "machine/bin/vms/dalvik/server.sh", "#!/bin/sh\n");
    write(rt, "machine/bin/vms/jvm/server.sh", "#!/bin/sh\n");
    bundle(new File(rt, "machine/bundles/test.a.jar"), "test.a");
    write(rt, "machine/metadata/tp-defs/test.xml", "<tp name=\"Android\" jarname=\"androidtp\" active=\"true\">"
        + "<bundles><bundle dir=\"bundles\"/></bundles></tp>\n");
    write(rt, SERVICE + "AndroidManifest.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<manifest xmlns:android="
        + "\"http://schemas.android.com/apk/res/android\" package=\"com.zalnoren.test\">\n"
        + "<application android:label=\"@string/app_name\"/>\n</manifest>\n");
    write(rt, SERVICE + "res/values/strings.xml", "<resources><string name=\"app_name\">mBS</string></resources>\n");
    bundle(new File(rt, SERVICE + "android-mbs-service.jar"), "service");
    Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
        "-genkeypair", "-keystore", new File(rt, SERVICE + "android.keystore").getPath(), "-storetype", "JKS",
        "-storepass", "android", "-keypass", "android", "-alias", "android", "-keyalg", "RSA", "-dname", "CN=test")
        .redirectErrorStream(true).start();
    if (keytool.waitFor() != 0) {
      throw new IOException(new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
    StringBuilder img = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<elements version=\"2\">"
        + "<element type=\"com.zalnoren.tools.builder.description\"><attribute type=\"string\" name=\"name\" value=\""
        + name + "\"/>\n<element type=\"com.zalnoren.tools.builder.platformComponent\">" + attr("idAttribute", "linux")
        + attr("generator.platformComponent.osList", "Linux") + attr("platformComponent.cpu", "x86_64") + "</element>\n");
    for (String script : scripts) {
      img.append("<element type=\"com.zalnoren.tools.builder.script\">").append(attr("idAttribute", script))
          .append(attr("jvmComponent.scriptDir", "bin/vms/" + script)).append("</element>\n");
    }
    write(rt, name + ".img", img + "<element type=\"com.zalnoren.tools.builder.osgiBundle\" "
        + "location=\"target:test.a:1.0.0\"/>\n</element></elements>\n");
    return rt;
  }

  /** Writes a bundle holding the compiled class p.A. */
  static File bundle(File file, String bsn) throws IOException {
    File src = Files.createTempDirectory("src").toFile();
    write(src, "p/A.java", "package p;\npublic class A {\n  public String toString() {\n    return \"A\";\n  }\n}\n");
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, new File(src, "p/A.java").getPath()) != 0) {
      throw new IOException("javac failed");
    }
    Manifest mf = new Manifest();
    Attributes main = mf.getMainAttributes();
    main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    main.putValue("Bundle-SymbolicName", bsn);
    main.putValue("Bundle-Version", "1.0.0");
    file.getParentFile().mkdirs();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), mf)) {
      out.putNextEntry(new JarEntry("p/A.class"));
      out.write(Files.readAllBytes(new File(src, "p/A.class").toPath()));
    }
    return file;
  }

  /** The bytes of one entry of a zip archive, or null. */
  static byte[] entry(byte[] zip, String name) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null;) {
        if (e.getName().equals(name)) {
          return in.readAllBytes();
        }
      }
    }
    return null;
  }

  /** The entry names of a zip archive. */
  static Set<String> names(InputStream zip) throws IOException {
    Set<String> names = new TreeSet<String>();
    try (ZipInputStream in = new ZipInputStream(zip)) {
      for (ZipEntry e; (e = in.getNextEntry()) != null;) {
        names.add(e.getName());
      }
    }
    return names;
  }

  static Set<String> names(byte[] zip) throws IOException {
    return names(new ByteArrayInputStream(zip));
  }

  static void write(File dir, String path, String text) throws IOException {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String attr(String name, String value) {
    return "<attribute type=\"string\" name=\"com.zalnoren.tools.builder." + name + "\" value=\"" + value + "\"/>";
  }

  /**
   * The path of a jar that the it module's build puts into the local Maven repository (system
   * property of the failsafe run; inside the runtime the default repository).
   */
  private static String artifact(String property, String path) {
    String jar = System.getProperty(property);
    return jar != null ? jar : System.getProperty("user.home") + "/.m2/repository/" + path;
  }
}
