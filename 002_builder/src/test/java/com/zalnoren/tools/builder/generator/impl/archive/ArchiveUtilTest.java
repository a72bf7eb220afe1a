/*
 * Writes one JVM archive as a zip and one as a gzipped tar, then checks that ArchiveUtil.isTarFile
 * tells them apart. Both archives hold the same single entry, so the result can only depend on the
 * container format.
 */
package com.zalnoren.tools.builder.generator.impl.archive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A JVM archive of the runtime (jvms/name.zip, .tar, .tgz) is extracted as a tar only when it is one.
 */
public class ArchiveUtilTest {

  /**
   * Gives the test its own folder for the two archive files.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void zipIsNoTar() throws Exception {
    // Both archives carry these same bytes, so only the format differs.
    byte[] java = "#!/bin/sh\nexec java \"$@\"\n".getBytes(StandardCharsets.UTF_8);
    File zip = tmp.newFile("demovm.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("bin/java")); // deflated, with a data descriptor
      out.write(java);
    }
    // The zip file must not be taken for a tar.
    assertFalse(ArchiveUtil.isTarFile(zip));

    File tar = tmp.newFile("demovm.tgz");
    // The tar is wrapped in gzip and named .tgz, the compressed form isTarFile must still detect.
    try (TarOutputStream out = new TarOutputStream(new java.util.zip.GZIPOutputStream(new FileOutputStream(tar)))) {
      TarEntry entry = new TarEntry("bin/java");
      // The tar header records the entry size, so it is set before putNextEntry.
      entry.setSize(java.length);
      out.putNextEntry(entry);
      out.write(java);
      out.closeEntry();
    }
    assertTrue(ArchiveUtil.isTarFile(tar));
  }
}
