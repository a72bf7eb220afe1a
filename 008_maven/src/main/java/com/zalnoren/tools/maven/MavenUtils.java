package com.zalnoren.tools.maven;

import com.zalnoren.tools.common.PlatformUtils;
import com.zalnoren.tools.common.ProcessOutputReader;
import com.zalnoren.tools.maven.internal.MavenCorePlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.maven.model.Build;
import org.apache.maven.project.MavenProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.m2e.core.MavenPlugin;

/**
 * Builds Maven projects and finds what they build.
 */
public final class MavenUtils {

  private MavenUtils() {
  }

  /**
   * Runs Maven with the {@link MavenConstants#DEFAULT_GOALS} in the folder of a POM and waits for
   * it.
   *
   * @param pomFolder
   *          the folder of the pom.xml
   * @param monitor
   *          the progress monitor, or <code>null</code>; cancelling it stops the build
   * @throws CoreException
   *           if Maven cannot be started, fails or is cancelled
   */
  public static void launchDefaultBuild(File pomFolder, IProgressMonitor monitor) throws CoreException {
    SubMonitor sub = SubMonitor.convert(monitor, "Building " + pomFolder.getName(), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
    List<String> command = new ArrayList<String>();
    command.add(getMavenExecutable());
    command.add("-B"); //$NON-NLS-1$
    command.addAll(Arrays.asList(MavenConstants.DEFAULT_GOALS));
    Process process;
    try {
      process = new ProcessBuilder(command).directory(pomFolder).redirectErrorStream(true).start();
    } catch (IOException e) {
      throw new CoreException(MavenCorePlugin.newStatus(IStatus.ERROR,
          "Cannot start Maven (" + command.get(0) + "): " + e.getMessage(), e)); //$NON-NLS-1$ //$NON-NLS-2$
    }
    ProcessOutputReader output = new ProcessOutputReader(process.getInputStream(), "Maven build output"); //$NON-NLS-1$
    output.start();
    try {
      while (!process.waitFor(200, TimeUnit.MILLISECONDS)) {
        if (sub.isCanceled()) {
          throw new CoreException(Status.CANCEL_STATUS);
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new CoreException(Status.CANCEL_STATUS);
    } finally {
      process.destroy();
      output.stopReader();
      sub.done();
    }
    if (process.exitValue() != 0) {
      throw new CoreException(MavenCorePlugin.newStatus(IStatus.ERROR,
          "Maven build failed in " + pomFolder + ":\n" + output.getOutput(), null)); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * Tells where the build of a POM puts its artifact: the build directory (<code>target</code>
   * by default) and the final name (<code>artifactId-version</code> by default), with the
   * extension <code>esa</code> for the <code>esa</code> packaging and <code>jar</code> otherwise.
   *
   * @param pomFolder
   *          the folder of the pom.xml
   * @return the artifact file, which exists only after a build
   * @throws CoreException
   *           if the POM cannot be read
   */
  public static File locateMavenArtifact(File pomFolder) throws CoreException {
    MavenProject project = MavenPlugin.getMaven().readProject(new File(pomFolder, MavenConstants.POM_FILE), null);
    Build build = project.getBuild();
    String directory = build.getDirectory() != null ? build.getDirectory() : "target"; //$NON-NLS-1$
    String finalName = build.getFinalName() != null ? build.getFinalName()
        : project.getArtifactId() + '-' + project.getVersion();
    File folder = new File(directory);
    if (!folder.isAbsolute()) {
      folder = new File(pomFolder, directory);
    }
    return new File(folder, finalName + ("esa".equals(project.getPackaging()) ? ".esa" : ".jar")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  /**
   * @return <code>bin/mvn</code> of the environment variable <code>MAVEN_HOME</code> (or
   *         <code>M2_HOME</code>), else <code>mvn</code> from the path
   */
  private static String getMavenExecutable() {
    String name = PlatformUtils.isWindows() ? "mvn.cmd" : "mvn"; //$NON-NLS-1$ //$NON-NLS-2$
    String home = System.getenv("MAVEN_HOME"); //$NON-NLS-1$
    if (home == null) {
      home = System.getenv("M2_HOME"); //$NON-NLS-1$
    }
    return home != null ? new File(home, "bin/" + name).getPath() : name; //$NON-NLS-1$
  }
}
