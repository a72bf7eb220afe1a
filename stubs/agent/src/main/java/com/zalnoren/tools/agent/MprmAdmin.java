// Stand-in for the iAgent that runs inside the OSGi framework of a device, which is not available (see the class comment).
package com.zalnoren.tools.agent;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the agent's ext.rpc.RemoteMPRMAppAdmin (service application management): an
 * application is a PAR whose META-INF/provisioning.xml gives its id (content-id) and name
 * (display-name); it keeps the installed ones.
 */
final class MprmAdmin {

  private final Map<String, String> applications = new LinkedHashMap<String, String>();

  synchronized String install(Boolean start, InputStream par) throws Exception {
    try (JarInputStream jar = new JarInputStream(par)) {
      for (ZipEntry entry; (entry = jar.getNextEntry()) != null;) {
        if ("META-INF/provisioning.xml".equals(entry.getName())) { //$NON-NLS-1$
          Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(jar);
          String id = text(descriptor, "content-id"); //$NON-NLS-1$
          String name = text(descriptor, "display-name"); //$NON-NLS-1$
          if (id != null) {
            applications.put(id, name != null ? name : id);
            return id;
          }
        }
      }
    }
    throw new Agent.Failure(-10001, "Not a service application: no content-id in META-INF/provisioning.xml"); //$NON-NLS-1$
  }

  synchronized String[] getInstalledApplications() {
    return applications.keySet().toArray(new String[applications.size()]);
  }

  synchronized String getName(String id) {
    return application(id);
  }

  synchronized void uninstall(String id) {
    application(id);
    applications.remove(id);
  }

  private String application(String id) {
    String name = applications.get(id);
    if (name == null) {
      throw new Agent.Failure(-10002, "Application " + id + " is not available"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return name;
  }

  private static String text(Document document, String element) {
    NodeList nodes = document.getElementsByTagName(element);
    return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
  }

}
