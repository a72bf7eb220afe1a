// Stand-in for the iAgent that runs inside the OSGi framework of a device, which is not available (see the class comment).
package com.zalnoren.tools.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Stand-in for the agent's ext.rpc.RemoteVMAdmin: the VM's configurables are the files of a
 * folder, read and written whole; an add-on (a configurable) is enabled or not.
 */
final class ExtVMAdmin {

  private final File folder;
  private final Set<String> enabled = new HashSet<String>();

  ExtVMAdmin(File folder) {
    this.folder = folder;
    folder.mkdirs();
  }

  synchronized Vector<String> listConfigurables(Map<?, ?> options) {
    String[] names = folder.list();
    Arrays.sort(names);
    return new Vector<String>(Arrays.asList(names));
  }

  synchronized InputStream readConfigurable(String name, Map<?, ?> options) throws IOException {
    return new FileInputStream(existing(name));
  }

  synchronized void writeConfigurable(String name, InputStream data, Map<?, ?> options) throws IOException {
    Files.copy(data, file(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  synchronized Boolean isAddonEnabled(String name, Map<?, ?> options) {
    return Boolean.valueOf(enabled.contains(name));
  }

  synchronized void setAddonEnabled(String name, boolean enable, Map<?, ?> options) {
    existing(name);
    if (enable) {
      enabled.add(name);
    } else {
      enabled.remove(name);
    }
  }

  private File existing(String name) {
    File file = file(name);
    if (!file.isFile()) {
      throw new Agent.Failure(-3000, "No configurable " + name); //$NON-NLS-1$
    }
    return file;
  }

  private File file(String name) {
    File file = new File(folder, name);
    if (!folder.equals(file.getParentFile())) {
      throw new Agent.Failure(-3000, "Not a configurable name: " + name); //$NON-NLS-1$
    }
    return file;
  }

}
