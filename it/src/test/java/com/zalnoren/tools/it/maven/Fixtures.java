package com.zalnoren.tools.it.maven;

import com.zalnoren.tools.it.Agent;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Workspace Maven projects (a pom.xml at the root, no code) whose jar is a bundle named like the project, built offline
 * with the plug-in versions the build itself uses; the stand-in device agent (stubs/agent) on a free loopback port; the
 * workbench.
 */
final class Fixtures implements AutoCloseable {

  private static final String BUILD = "<build><pluginManagement><plugins>" //$NON-NLS-1$
      + plugin("resources", "3.3.1") + plugin("compiler", "3.13.0") + plugin("surefire", "3.5.2") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
      + plugin("jar", "3.4.2") + "</plugins></pluginManagement><plugins><plugin><artifactId>maven-jar-plugin</artifactId>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      + "<configuration><archive><manifestEntries><Bundle-ManifestVersion>2</Bundle-ManifestVersion>" //$NON-NLS-1$
      + "<Bundle-SymbolicName>%s</Bundle-SymbolicName><Bundle-Version>1.0.0</Bundle-Version></manifestEntries>" //$NON-NLS-1$
      + "</archive></configuration></plugin></plugins></build>"; //$NON-NLS-1$

  final int port;
  private final Agent agent;

  private Fixtures(Agent agent) {
    this.agent = agent;
    this.port = agent.port;
  }

  private static String plugin(String name, String version) {
    return "<plugin><artifactId>maven-" + name + "-plugin</artifactId><version>" + version + "</version></plugin>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  /** Starts the workbench (which the launch UI needs) once, on its own thread. */
  static void workbench() throws Exception {
    com.zalnoren.tools.it.Workbench.start();
  }

  /** Runs the code on the UI thread and hands back its result or exception. */
  static <T> T ui(Callable<T> code) throws Exception {
    return com.zalnoren.tools.it.Workbench.ui(code);
  }

  /** A Maven project zl.mvn:name:1.0.0 with these dependency elements. */
  static IProject project(String name, String dependencies) throws Exception {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    if (project.exists()) {
      project.delete(true, true, null);
    }
    project.create(null);
    project.open(null);
    write(project.getFile("pom.xml"), "<project><modelVersion>4.0.0</modelVersion><groupId>zl.mvn</groupId><artifactId>" //$NON-NLS-1$ //$NON-NLS-2$
        + name + "</artifactId><version>1.0.0</version><dependencies>" + dependencies + "</dependencies>" //$NON-NLS-1$ //$NON-NLS-2$
        + String.format(BUILD, name) + "</project>"); //$NON-NLS-1$
    project.getFolder(".mvn").create(true, true, null); //$NON-NLS-1$
    write(project.getFile(".mvn/maven.config"), "-o"); //$NON-NLS-1$ //$NON-NLS-2$
    return project;
  }

  /** A dependency on the sibling project zl.mvn:name:1.0.0; system scope, so that it builds without a repository. */
  static String dependency(String name) {
    return "<dependency><groupId>zl.mvn</groupId><artifactId>" + name + "</artifactId><version>1.0.0</version>" //$NON-NLS-1$ //$NON-NLS-2$
        + "<scope>system</scope><systemPath>${basedir}/../" + name + "/pom.xml</systemPath></dependency>"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  private static void write(IFile file, String text) throws Exception {
    file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
  }

  /** Starts the stand-in agent; the runtime is target/eclipse of the build's root. */
  static Fixtures startAgent() throws Exception {
    return new Fixtures(new Agent());
  }

  public void close() throws Exception {
    agent.close();
  }
}
