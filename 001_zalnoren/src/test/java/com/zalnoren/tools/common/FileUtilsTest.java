/*
 * Copies a folder tree with FileUtils.copy and deletes the copy with FileUtils.delete, all inside
 * a JUnit temporary folder that is removed after the test.
 */
package com.zalnoren.tools.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void copiesAndDeletesTree() throws IOException {
    File src = tmp.newFolder("src"); //$NON-NLS-1$
    File deep = new File(src, "a/b"); //$NON-NLS-1$
    deep.mkdirs();
    Files.write(new File(deep, "f.txt").toPath(), "data".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
    // An empty folder goes into the source so the test can check that the copy keeps folders that
    // hold no files.
    new File(src, "empty").mkdir(); //$NON-NLS-1$

    // The folder out does not exist yet, so the copy must create it as well.
    File dst = new File(tmp.getRoot(), "out/copy"); //$NON-NLS-1$
    FileUtils.copy(src, dst);
    assertArrayEquals("data".getBytes(StandardCharsets.UTF_8), //$NON-NLS-1$
        Files.readAllBytes(new File(dst, "a/b/f.txt").toPath())); //$NON-NLS-1$
    assertTrue(new File(dst, "empty").isDirectory()); //$NON-NLS-1$

    assertTrue(FileUtils.delete(dst));
    assertFalse(dst.exists());
    // The source file is still there, which shows that delete removed only the copied tree.
    assertTrue(new File(deep, "f.txt").isFile()); //$NON-NLS-1$
  }
}
