// Stand-in for the iAgent that runs inside the OSGi framework of a device, which is not available (see the class comment).
package com.zalnoren.tools.agent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stand-in for the agent's ext.rpc.RemoteTEEAdmin (test execution): keeps the files sent to it and,
 * on execute, reports the run of the project file as finished ("remote_tee_event" of type 1000
 * with the path and the configuration, and the event topic "tee/project/finished" with
 * "test.path"). It runs no tests.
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

  void execute(String path, Dictionary<String, Object> configuration) {
    File project = new File(path);
    if (!folder.equals(project.getParentFile()) || !project.isFile()) {
      throw new Agent.Failure(-20001, "No project file " + path); //$NON-NLS-1$
    }
    Hashtable<String, Object> details = Agent.table("remote_tee_event_type", Integer.valueOf(1000), "path", path); //$NON-NLS-1$ //$NON-NLS-2$
    for (Enumeration<String> keys = configuration != null ? configuration.keys() : null; keys != null && keys.hasMoreElements();) {
      String key = keys.nextElement();
      details.put(key, configuration.get(key));
    }
    agent.post("remote_tee_event", details); //$NON-NLS-1$
    events.post("tee/project/finished", Agent.table("test.path", '/' + project.getName())); //$NON-NLS-1$ //$NON-NLS-2$
  }

}
