/*
 * Properties-file editor that installs a PrsDocumentProvider for StreamEditorInput before the
 * inherited init runs. Any other input keeps the inherited provider.
 */
package com.zalnoren.tools.osgimanagement.ext.logic;

import org.eclipse.jdt.internal.ui.propertiesfileeditor.PropertiesFileEditor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

public class PrsEditor extends PropertiesFileEditor{

  @Override
  public void init(IEditorSite site, IEditorInput input) throws PartInitException {
    if (input instanceof StreamEditorInput) {
      // Must come before super.init, which binds the current provider to the input.
      setDocumentProvider(new PrsDocumentProvider());
    }
    super.init(site, input);
  }

}
