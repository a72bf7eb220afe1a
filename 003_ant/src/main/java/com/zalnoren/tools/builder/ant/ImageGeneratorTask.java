package com.zalnoren.tools.builder.ant;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.headless.HeadlessImageGenerator;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The <code>ImageGeneratorTask</code> class defines access to the {@link HeadlessImageGenerator} 
 * utility to be able to generate images using the following constraints:
 *   <ul>
 *     <li><code>desc</code> (required), the image description file</li>
 *     <li><code>output</code> (required), the name of the output image</li>
 *     <li><code>outformat</code> (optional, 'zip' by default), the format in which image will be distributed</li>
 *   </ul>
 *
 */
public final class ImageGeneratorTask extends Task {
  /**
   * The <code>desc</code> constraint.
   */
  private File desc;
  /**
   * The <code>output</code> constraint.
   */
  private File output;
  /**
   * The <code>outformat</code> constraint.
   */
  private String outformat;

  /**
   * Sets the <code>desc</code> constraint.
   * 
   * @param desc The <code>desc</code> attribute.
   */
  public void setDesc(File desc) {
    this.desc = desc;
  }

  /**
   * Sets the <code>output</code> constraint.
   * 
   * @param output The <code>output</code> attribute.
   */
  public void setOutput(File output) {
    this.output = output;
  }

  /**
   * Sets the <code>outformat</code> constraint.
   * 
   * @param outformat The <code>outformat</code> attribute.
   */
  public void setOutformat(String outformat) {
    this.outformat = outformat;
  }

  /**
   * @see org.apache.tools.ant.Task#execute()
   */
  public void execute() throws BuildException {
    // Falls back to "zip" when the outformat attribute is not set.
    final String outFormat = (outformat == null) ? "zip" : outformat;

    // Required attributes are checked before any builder is retrieved, so a misconfigured task
    // fails without other work.
    if (desc == null) {
      throw new BuildException("desc parameter is required");
    }
    if (output == null) {
      throw new BuildException("output parameter is required");
    }

    // Stub progress monitor.
    IProgressMonitor monitor = new NullProgressMonitor();
    try {
      ImageBuilder builder = BuilderCore.retrieveDefaultBuilderSync(monitor);

      // A null builder would leave nothing to generate with, so the build stops here with a clear
      // message.
      if (builder == null) {
        throw new BuildException("Cannot retrieve image builder");
      }
      
      // Canonical paths are absolute and normalized before they are logged and handed to the
      // generator. getCanonicalPath may throw IOException, which is caught below.
      String imagePath = desc.getCanonicalPath();
      String outputPath = output.getCanonicalPath();

      log("Generating image using the following parameters:");
      log(new StringBuilder("Image description: ").append(imagePath).toString());
      log(new StringBuilder("Output: ").append(outputPath).toString());
      log(new StringBuilder("Output format: ").append(outFormat).toString());

      HeadlessImageGenerator.generateImage(builder, imagePath, outputPath, outFormat);
    } catch (CoreException e) {
      // Both checked exception types are rethrown as BuildException so Ant reports a failed task,
      // with the original exception kept as the cause.
      throw new BuildException(e.getMessage(), e);
    } catch (IOException e) {
      throw new BuildException(e.getMessage(), e);
    }
  }
}
