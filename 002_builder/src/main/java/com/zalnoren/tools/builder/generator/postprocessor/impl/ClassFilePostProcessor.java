/*
 * Removes debug information from classes in the image, both loose .class files and classes inside
 * jars, when the image attribute com.zalnoren.tools.builder.stripDebugInfo is Boolean.TRUE.
 * initialize sets the inherited enabled flag, which the inherited isSupported methods consult
 * before modifyAndOpen is called. modifyAndOpen rewrites a .class file in memory, or copies a jar
 * into a temporary jar with each class entry rewritten. It stores the size of the returned content
 * in lastModSize for lastModifiedSize. Jars without a manifest, or whose manifest has digest
 * attributes, are returned unchanged.
 */
package com.zalnoren.tools.builder.generator.postprocessor.impl;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.generator.impl.InstallationData;
import com.zalnoren.tools.builder.generator.impl.PackageData;
import com.zalnoren.tools.builder.generator.postprocessor.AbstractJarPostProcessor;
import com.zalnoren.tools.builder.generator.postprocessor.PostProcessorException;
import com.zalnoren.tools.common.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * Removes all debugging information from the class files in the image
 */
public final class ClassFilePostProcessor extends AbstractJarPostProcessor {

  public ClassFilePostProcessor() {
    super(true);
  }

  public void initialize(InstallationData install, List<PackageData> packages,
      ImageDescription image, Map<String, Object> options)
      throws PostProcessorException {
    // A missing or non-Boolean attribute disables the processor; before initialize runs, enabled
    // keeps its inherited default of true.
    enabled =
        Boolean.TRUE.equals(image
            .getAttribute("com.zalnoren.tools.builder.stripDebugInfo"));
  }

  public InputStream modifyAndOpen(File f, String entryName)
      throws IOException, PostProcessorException {
    // The constructor passed true, so isSupported accepts names ending in .class or .jar; anything
    // not ending in .class is handled as a jar here.
    if (f.getName().endsWith(".class")) {
      byte[] bytes = modifyClass(f);
      lastModSize = bytes.length;
      return new ByteArrayInputStream(bytes);
    } else {
      File modified = modifyJarFile(f);
      // When modifyJarFile hands back the original file, this is the unchanged file's length.
      lastModSize = modified.length();
      return new FileInputStream(modified);
    }
  }

  private static byte[] modifyClass(File f) throws IOException {
    byte[] bytes = new byte[(int) f.length()];
    InputStream in = null;
    try {
      in = new FileInputStream(f);
      in.read(bytes);
    } finally {
      FileUtils.close(in);
    }
    return modifyClass(bytes);
  }

  @SuppressWarnings("unchecked")
  private static File modifyJarFile(File f) throws IOException {
    File tmp = null;
    JarFile jar = new JarFile(f);
    FileOutputStream out = null;
    JarOutputStream jout = null;
    try {
      Manifest mf = jar.getManifest();
      // Rewriting classes would break the digests of a signed jar, so such jars pass through; a
      // jar without a manifest also passes through, since the output jar below is built around
      // that manifest.
      if (mf == null || isSigned(mf)) {
        return f;
      }
      tmp = File.createTempFile("ig-class", "jar");
      // The temporary jar must outlive this call because the caller reads it through the returned
      // stream; it is removed only when the JVM exits.
      tmp.deleteOnExit();
      out = new FileOutputStream(tmp);
      // This constructor writes the manifest as the first entry, so the loop drops the first
      // META-INF/MANIFEST.MF entry to avoid writing it twice; a later entry with that name is
      // copied.
      jout = new JarOutputStream(out, mf);
      Enumeration<JarEntry> entries = jar.entries();
      boolean mfFound = false;
      while (entries.hasMoreElements()) {
        JarEntry je = entries.nextElement();
        if (je.isDirectory()) {
          jout.putNextEntry(je);
        } else if (mfFound || !"META-INF/MANIFEST.MF".equals(je.getName())) {
          if (!je.getName().endsWith(".class")) {
            // let the output stream recompute the compressed size
            je.setCompressedSize(-1);
            jout.putNextEntry(je);
            FileUtils.copy(jar.getInputStream(je), jout);
          } else {
            // Class entries are read fully into memory because the stripped bytes have a different
            // length from the original.
            byte[] bytes = readEntry(jar.getInputStream(je));
            bytes = modifyClass(bytes);
            // fresh entry, as the size of the class has changed
            jout.putNextEntry(new JarEntry(je.getName()));
            FileUtils.copy(new ByteArrayInputStream(bytes), jout);
          }
        } else {
          mfFound = true;
        }
        jout.closeEntry();
      }
      jout.flush();
      return tmp;
    } finally {
      FileUtils.close(jout);
      // JarFile is a ZipFile, so the upcast only selects which FileUtils.close overload runs.
      FileUtils.close((ZipFile) jar);
    }
  }

  private static byte[] modifyClass(byte[] bytes) {
    // Flags 0 make the writer compute no frames or max values; it keeps those read from the input
    // class.
    ClassWriter cw = new ClassWriter(0);
    ClassReader cr = new ClassReader(bytes);
    // SKIP_DEBUG drops source file names, line number tables and local variable tables while
    // copying everything else.
    cr.accept(cw, ClassReader.SKIP_DEBUG);
    bytes = cw.toByteArray();
    return bytes;
  }

  private static byte[] readEntry(InputStream in) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    FileUtils.copy(in, baos);
    return baos.toByteArray();
  }

}
