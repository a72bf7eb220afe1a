/*
 * Document provider that loads a configurable from its editor input's storage and writes edited
 * text back to the device. Loading is left to StorageDocumentProvider. doSaveDocument turns the
 * document into bytes and writes them under the input's name through an ExtVMManager taken from
 * the framework's current connector. setAllValues must run before the first save, because
 * doSaveDocument uses framework directly.
 */
package com.zalnoren.tools.osgimanagement.ext.logic;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.ExtVMManager;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.ext.NLSMessages;
import com.zalnoren.tools.osgimanagement.model.Framework;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.IDocument;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.editors.text.StorageDocumentProvider;

public class StreamDocumentProvider extends StorageDocumentProvider {

  /**
   * Overwritten on every save by the manager looked up from the connector.
   */
  private ExtVMManager vmManager;
  private Framework framework;

  public void setAllValues(Framework newFramework, ExtVMManager newVmManager) {
    framework = newFramework;
    vmManager = newVmManager;
  }

  @Override
  protected void doSaveDocument(final IProgressMonitor monitor, final Object element,
          final IDocument document, final boolean overwrite) throws CoreException {
    // getBytes uses the platform default charset for the bytes sent to the device.
    BufferedInputStream in =
      new BufferedInputStream(new ByteArrayInputStream(document.get().getBytes()));
    try {
      if (element instanceof StreamEditorInput) {
        final String name = ((StreamEditorInput) element).getName();
        try {
          DeviceConnector connector = framework.getConnector();
          if (connector != null) {
            // Looked up afresh on each save, so a manager obtained from the current connector is
            // used instead of the one given to setAllValues.
            vmManager = (ExtVMManager) framework.getConnector().getManager(
              ExtVMManager.class.getName());
            if (vmManager != null) {
              vmManager.writeConfigurable(name, in, null);
              // The finally block still closes the stream after this return.
              return;
            }
          }
          // Reached when there is no connector or it has no ExtVMManager. The CoreException makes
          // the editor report the save as failed.
          throw new CoreException(Util.newStatus(IStatus.ERROR,
              NLS.bind(NLSMessages.OSGI_Ext_Write_Config_Connection_Error,
              new String[] { framework.getName(), name }), null));
        } catch (IAgentException e) {
          throw new CoreException(Util.newStatus(IStatus.ERROR, NLS.bind(
              NLSMessages.OSGI_Ext_Write_Config_Error, new String[] { framework.getName(), name }), e));
        }
      }
      // Reached only when the element is not a StreamEditorInput.
      throw new CoreException(Util.newStatus(IStatus.ERROR,
          NLSMessages.OSGI_Ext_Edit_Configureables_Error, null));
    } finally {
      FileUtils.close(in);
    }
  }

}
