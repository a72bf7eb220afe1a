// Stand-in for the iAgent that runs inside the OSGi framework of a device, which is not available (see the class comment).
package com.zalnoren.tools.agent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jdt.internal.junit.runner.RemoteTestRunner;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the agent's ext.rpc.RemoteTEEAdmin (test execution): keeps the files sent to it and,
 * on execute, runs the tests it was sent and reports the run of the project file as finished
 * ("remote_tee_event" of type 1000 with the path and the configuration, and the event topic
 * "tee/project/finished" with "test.path"). With "report.format" "junit.eclipse" the class named by
 * the "TestCase-Class" header of each jar in the project's &lt;location&gt; elements runs, on its own
 * thread, in Eclipse's remote JUnit runner (JUnit 3 loader), which reports to
 * "eclipse.server.host":"eclipse.server.port"; other formats run nothing.
 */
final class TeeAdmin {

  private final Agent agent;
  private final EventAdmin events;
  private final File folder;

  TeeAdmin(Agent agent, EventAdmin events, File folder) {
    this.agent = agent;
    this.events = events;
    this.folder = folder;
    folder.mkdirs();
  }

  synchronized String sendFile(InputStream content, String extension) throws IOException {
    File file = File.createTempFile("tee", '.' + extension, folder); //$NON-NLS-1$
    Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return file.getAbsolutePath();
  }

  void execute(String path, Dictionary<String, Object> configuration) throws Exception {
    File project = new File(path);
    if (!folder.equals(project.getParentFile()) || !project.isFile()) {
      throw new Agent.Failure(-20001, "No project file " + path); //$NON-NLS-1$
    }
    if (configuration != null && "junit.eclipse".equals(configuration.get("report.format"))) { //$NON-NLS-1$ //$NON-NLS-2$
      run(project, String.valueOf(configuration.get("eclipse.server.host")), //$NON-NLS-1$
          String.valueOf(configuration.get("eclipse.server.port"))); //$NON-NLS-1$
    }
    Hashtable<String, Object> details = Agent.table("remote_tee_event_type", Integer.valueOf(1000), "path", path); //$NON-NLS-1$ //$NON-NLS-2$
    for (Enumeration<String> keys = configuration != null ? configuration.keys() : null; keys != null && keys.hasMoreElements();) {
      String key = keys.nextElement();
      details.put(key, configuration.get(key));
    }
    agent.post("remote_tee_event", details); //$NON-NLS-1$
    events.post("tee/project/finished", Agent.table("test.path", '/' + project.getName())); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Starts the run of the test cases of a project file: a class loader over the jars of its
   * &lt;location&gt; elements (JUnit and the runner come from the agent's class path), and the
   * classes their "TestCase-Class" headers name.
   */
  private static void run(File project, String host, String port) throws Exception {
    NodeList locations = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(project)
        .getElementsByTagName("location"); //$NON-NLS-1$
    URL[] jars = new URL[locations.getLength()];
    String[] classes = new String[jars.length];
    for (int i = 0; i < jars.length; i++) {
      File jar = new File(locations.item(i).getTextContent().trim());
      try (JarFile file = new JarFile(jar)) {
        classes[i] = file.getManifest().getMainAttributes().getValue("TestCase-Class"); //$NON-NLS-1$
      }
      jars[i] = jar.toURI().toURL();
    }
    URLClassLoader loader = new URLClassLoader(jars, TeeAdmin.class.getClassLoader());
    List<String> args = new ArrayList<String>(List.of("-host", host, "-port", port, "-testloaderclass", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        "org.eclipse.jdt.internal.junit.runner.junit3.JUnit3TestLoader", "-classnames")); //$NON-NLS-1$ //$NON-NLS-2$
    args.addAll(List.of(classes));
    new Thread(() -> new Runner(loader).run(args.toArray(new String[args.size()])),
        "iAgent stand-in TEE run " + project.getName()).start(); //$NON-NLS-1$
  }

  /**
   * Eclipse's remote JUnit runner, loading the test classes from the sent jars.
   */
  private static final class Runner extends RemoteTestRunner {

    private final URLClassLoader loader;

    Runner(URLClassLoader loader) {
      this.loader = loader;
    }

    @Override
    protected ClassLoader getTestClassLoader() {
      return loader;
    }

    void run(String[] args) {
      try (URLClassLoader closed = loader) {
        init(args);
        run();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

  }

}
