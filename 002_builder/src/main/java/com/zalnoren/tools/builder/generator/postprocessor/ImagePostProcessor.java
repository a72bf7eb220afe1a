package com.zalnoren.tools.builder.generator.postprocessor;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.generator.impl.InstallationData;
import com.zalnoren.tools.builder.generator.impl.PackageData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Interface used for calibration code and data to and from the initial image
 * before converting it to zip. Examples include (but not limited to)
 * re-writing the manifest, modifying the contents of certain jars, jarring the
 * images, etc.
 * <p>
 * An image post-processor used in the builder framework must implement this
 * interface. If necessary, further interface implementations can be implemented
 * by sub-classing the given implementation of this interface.
 * <p>
 * The following steps occur when post-processors are used:
 * <ul>
 * <li><code>initialize</code> is called before any file is processed</li>
 * <li><code>modifyAndOpen</code> is called for each file, supported by the
 * polices of the given post-processor (i.e. <code>isSupported</code> methods)</li>
 * <li><code>lastModifiedSize</code> is called for each <code>modifyAndOpen</code></li>
 * </ul>
 */
public interface ImagePostProcessor {

  /**
   * Returns <code>true</code> if the given post-processor should be invoked
   * on the given file. In particular, when this method is called, the files are
   * ones inside the packages transformed in the on-the-fly manner.
   * @param f the file which potentially can be modified by this processor
   * @param entryName the path to the entry in the destination image this file
   * would occupy (in case it isn't transformed)
   * @return <code>true</code> if this processor might modify the given file,
   * <code>false</code> otherwise.
   */
  boolean isSupported(File f, String entryName);

  /**
   * Returns <code>true</code> if the given post-processor should be invoked
   * on the given package. In particular, when this method is called, the files
   * are ones inside the packages transformed in the on-the-fly manner.
   * @param pd a package the files of which potentially can be modified by this
   * processor
   * @return <code>true</code> if this processor might modify some files of the
   * given package, <code>false</code> otherwise.
   */
  boolean isSupported(PackageData pd);

  /**
   * Initialization method, called before the image generation.
   * @param install the installation.
   * @param packages an immutable list of the packages to be transformed
   * @param image the <code>ImageDescription</code> describing the
   * generated image.
   * @param options additional options passed to this post-processor
   * @throws PostProcessorException typically which prevents the normal code
   * flow.
   */
  void initialize(InstallationData install,
      List<PackageData> packages, ImageDescription image,
      Map<String, Object> options) throws PostProcessorException;

  /**
   * Opens the given file as an InputStream, applying at the same time the
   * transformations required. The returned <code>InputStream</code> must
   * return the resulting bytes.
   * @param f the file being processed
   * @param entryName relative path to the file
   * @return the result of the transformation.
   * @throws PostProcessorException caused by an error during post-processing
   * for example.
   * @throws IOException because of the IO operations involved in processing
   */
  InputStream modifyAndOpen(File f, String entryName)
      throws IOException, PostProcessorException;

  /**
   * Returns the size of the stream opened recently. If the size is not
   * applicable/available, returns -1.
   * @return the size in bytes resulting from converting the last input stream
   * opened.
   */
  long lastModifiedSize();

}
