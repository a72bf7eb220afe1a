/*
 * Document provider for the properties editor that loads and saves through an inner
 * StreamDocumentProvider. The forwarding parent applies properties-file partitioning to each
 * document and leaves storage to the inner provider. setAllValues passes the framework and manager
 * down, and saves need them to reach the device.
 */
package com.zalnoren.tools.osgimanagement.ext.logic;

import com.zalnoren.tools.iagent.client.ExtVMManager;
import com.zalnoren.tools.osgimanagement.model.Framework;

import org.eclipse.jdt.internal.ui.propertiesfileeditor.PropertiesFileDocumentProvider;
import org.eclipse.jdt.internal.ui.propertiesfileeditor.PropertiesFileDocumentSetupParticipant;
import org.eclipse.ui.editors.text.ForwardingDocumentProvider;

public class PrsDocumentProvider extends PropertiesFileDocumentProvider {

  /**
   * Inner provider that does the actual load and save. It is created once per PrsDocumentProvider,
   * so setAllValues always reaches the one used for storage.
   */
  StreamDocumentProvider provider = new StreamDocumentProvider();

  public PrsDocumentProvider() {
    ForwardingDocumentProvider parentProvider = new ForwardingDocumentProvider("___pf_partitioning", new PropertiesFileDocumentSetupParticipant(), provider);
    setParentDocumentProvider(parentProvider);
  }

  public void setAllValues(Framework newFramework, ExtVMManager newVmManager) {
    provider.setAllValues(newFramework, newVmManager);
  }
}
