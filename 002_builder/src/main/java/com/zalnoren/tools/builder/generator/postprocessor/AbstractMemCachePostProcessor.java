package com.zalnoren.tools.builder.generator.postprocessor;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.generator.impl.InstallationData;
import com.zalnoren.tools.builder.generator.impl.PackageData;
import com.zalnoren.tools.common.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Another convenient abstract class for dealing with in memory cacheable
 * transformations.
 */
public abstract class AbstractMemCachePostProcessor
    implements ImagePostProcessor {
  /**
   * The maximum cache size used for buffering the processed streams.
   */
  public static final int MAX_CACHE_SIZE = 1024 * 1024;

  /**
   * The abstract methods are redeclared here so that subclasses only have to supply these plus
   * modify.
   */
  abstract public void initialize(InstallationData install,
      List<PackageData> packages, ImageDescription image,
      Map<String, Object> options) throws PostProcessorException;

  abstract public boolean isSupported(File f, String entryName);

  abstract public boolean isSupported(PackageData pd);

  /**
   * This stays -1 until the first successful modifyAndOpen. A call that throws leaves the previous
   * value.
   */
  private int lastModifiedSize = -1;

  /**
   * @see com.zalnoren.tools.builder.generator.postprocessor.ImagePostProcessor#modifyAndOpen(java.io.File,
   * java.lang.String)
   */
  public InputStream modifyAndOpen(File f, String entryName) throws IOException,
      PostProcessorException {
    InputStream in = null;
    ByteArrayOutputStream out = null;
    final long len = f.length();
    // The size is checked before opening, so nothing is read for an oversize file. Exactly 1048576
    // bytes is still accepted.
    if (len > MAX_CACHE_SIZE) {
      throw new PostProcessorException("Size of file: " + f
          + " exceeds maximum cache size");
    }
    try {
      in = new FileInputStream(f);
      // The cast cannot overflow because len is at most MAX_CACHE_SIZE. The buffer is presized to
      // the input length and grows if modify writes more.
      out = new ByteArrayOutputStream((int) len);
      modify(f, entryName, in, out);
    } finally {
      // Only the input is closed. A byte array stream needs no closing, and its bytes are read
      // afterwards.
      FileUtils.close(in);
    }
    InputStream res = null;
    byte[] bytes = out.toByteArray();
    lastModifiedSize = bytes.length;
    res = new ByteArrayInputStream(bytes);
    return res;
  }

  /**
   * Method for cacheable modifications. In order to work with cache size
   * greater than 1Mb, with respect to memory consumption, modifyAndOpen
   * should be used instead.
   * @param f the original file
   * @param entryName the name of the entry
   * @param in input stream reading from the original file
   * @param out the in-memory cache, used for buffering modifications
   */
  abstract protected void modify(File f, String entryName,
      InputStream in, OutputStream out) throws IOException,
      PostProcessorException ;

  /**
   * @see com.zalnoren.tools.builder.generator.postprocessor.ImagePostProcessor#lastModifiedSize()
   */
  public long lastModifiedSize() {
    return lastModifiedSize;
  }

  /**
   * Splits on whichever separator occurs last, '/' or '\\'. For example, "a/b\\c.jar" gives
   * "c.jar", "c.jar" is returned as is, and "dir/" gives "".
   */
  public static String extractFileName(String entryName) {
    int pos = -1;
    pos = entryName.lastIndexOf('/');
    if (entryName.lastIndexOf('\\') > pos) {
      pos = entryName.lastIndexOf('\\');
    }
    return (pos == -1) ? entryName : entryName.substring(pos + 1);
  }
}
