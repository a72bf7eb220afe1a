/*
 * Reads one named configurable from the device through the ExtVMManager and opens it for editing
 * in the workbench. A config name ending in "prs" gets the PrsEditor and any other name gets the
 * default text editor. execute fetches the stream, hands it to openConfigEditor and passes it to
 * FileUtils.close in its finally block. openConfigEditor builds a key from the connector's
 * framework id and the config name, then either reuses an open editor with that key or opens a new
 * one. In both cases it hands the framework and manager to the editor's document provider, which
 * needs them to save back to the device.
 */
package com.zalnoren.tools.osgimanagement.ext.actions;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.ExtVMManager;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.ext.NLSMessages;
import com.zalnoren.tools.osgimanagement.ext.logic.PrsDocumentProvider;
import com.zalnoren.tools.osgimanagement.ext.logic.StreamDocumentProvider;
import com.zalnoren.tools.osgimanagement.ext.logic.StreamEditorInput;
import com.zalnoren.tools.osgimanagement.internal.images.ImageHolder;
import com.zalnoren.tools.osgimanagement.model.AbstractFrameworkTreeElementAction;
import com.zalnoren.tools.osgimanagement.model.Framework;

import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.IDocumentProvider;

public final class EditConfigurablesAction extends AbstractFrameworkTreeElementAction<Framework> {

  public static final String CONFIG_EDIT_ICON_DESCR = "config_edit.png";
  public static final String CONFIG_EDITOR_DESCR = "config_editor.png";

  private final String configName;
  private final ExtVMManager vmManager;
  private final Framework framework;

  public EditConfigurablesAction(final ISelectionProvider provider,
        final Framework aFramework, final ExtVMManager aVMManager, final String aConfigName) {
    super(false, Framework.class, provider, aConfigName);
    setText(aConfigName);
    this.framework = aFramework;
    this.configName = aConfigName;
    this.vmManager = aVMManager;
    setImageDescriptor(ImageHolder.getImageDescriptor(CONFIG_EDIT_ICON_DESCR));
  }

  @Override protected void execute(final Framework selectedFramework) {
    InputStream configData = null;
    try {
      // The stream is passed to FileUtils.close in the finally block once openConfigEditor
      // returns, so an editor must read its contents while it opens.
      configData = vmManager.readConfigurable(configName, null);
      openConfigEditor(configData);
    } catch (IAgentException e) {
      final IStatus errStatus = Util.newStatus(IStatus.ERROR,
            NLS.bind(NLSMessages.OSGI_Ext_Read_Config_Error, configName), e);
      Util.showMessageDialog(errStatus, NLSMessages.OSGI_Ext_Edit_Configureables_Error);
    } finally {
      FileUtils.close(configData);
    }
  }

  private void openConfigEditor(final InputStream configData) {
    final IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    IWorkbenchPage page = workbenchWindow.getActivePage();
    // With no active page nothing opens and no error is shown.
    if (page == null) {
      return;
    }
    try {
      // Gives the editor's description and tooltip text, built from the framework name and the
      // config name.
      final String descr = NLS.bind(NLSMessages.OSGI_Ext_Edit_Config_Editor,
        new String[] {framework.getName(), configName});
      DeviceConnector connector = framework.getConnector();
      // A missing connector is turned into a CoreException, which the catch below shows in a
      // dialog.
      if (connector == null) {
        throw Util.newException(IStatus.ERROR, NLSMessages.OSGI_Ext_Error_Connection_Closed, null);
      }
      // Key matched against open editors, for example framework id "fw1" and config "net.prs" give
      // "fw1#net.prs". If the property is missing, String.valueOf yields "null#net.prs".
      final String inputId = 
        new StringBuilder(String.valueOf((String)connector.getProperties().get("framework_id_key"))).
          append("#").append(configName).toString();
      final String configEditorID;
      // A plain suffix test, so "net.prs" and "xprs" both take the PrsEditor.
      if (configName.endsWith("prs")) {
        configEditorID = "com.zalnoren.tools.osgimanagement.ext.logic.PrsEditor";
      } else {
        configEditorID = "org.eclipse.ui.DefaultTextEditor";
      }
      final StreamEditorInput editorInput = new StreamEditorInput(inputId, configName, descr, configData,
        ImageHolder.getImageDescriptor(CONFIG_EDITOR_DESCR));
      TextEditor editor = null;
      // reuse an already opened editor for the same configurable
      for (IEditorReference editorReference : page.getEditorReferences()) {
        // Both the editor id and the input type must match, so the cast on the next line cannot
        // throw.
        if (configEditorID.equals(editorReference.getId())
          && (editorReference.getEditorInput() instanceof StreamEditorInput)) {
          StreamEditorInput eInput = (StreamEditorInput) editorReference.getEditorInput();
          if (inputId.equals(eInput.getId())) {
            // getEditor(true) creates the editor part if it has not been built yet, so
            // page.activate gets a real editor.
            editor = (TextEditor) editorReference.getEditor(true);
            page.activate(editor);
            // Hands the reused editor the current framework and manager so its next save writes
            // through this connection.
            IDocumentProvider documentProvider = editor.getDocumentProvider();
            if (documentProvider instanceof StreamDocumentProvider) {
              ((StreamDocumentProvider)documentProvider).setAllValues(framework, vmManager);
            } else if (documentProvider instanceof PrsDocumentProvider) {
              ((PrsDocumentProvider)documentProvider).setAllValues(framework, vmManager);
            }
          }
        }
      }
      // Reached only when no open editor had the same key. The provider gets its values after the
      // document has loaded, since they are needed only for saving.
      if (editor == null) {
        editor = (TextEditor) page.openEditor(editorInput, configEditorID);
        IDocumentProvider documentProvider = editor.getDocumentProvider();
        if (documentProvider instanceof StreamDocumentProvider) {
          ((StreamDocumentProvider)documentProvider).setAllValues(framework, vmManager);
        } else if (documentProvider instanceof PrsDocumentProvider) {
          ((PrsDocumentProvider)documentProvider).setAllValues(framework, vmManager);
        }
      }
    } catch (PartInitException e) {
      // PartInitException is a subclass of CoreException, so it has to be caught first. Both
      // branches show the same dialog.
      final IStatus errStatus = Util.newStatus(IStatus.ERROR, e.getMessage(), e);
      Util.showMessageDialog(errStatus, NLSMessages.OSGI_Ext_Edit_Configureables_Error);
    } catch (CoreException e) {
      final IStatus errStatus = Util.newStatus(IStatus.ERROR, e.getMessage(), e);
      Util.showMessageDialog(errStatus, NLSMessages.OSGI_Ext_Edit_Configureables_Error);
    }
  }
}
