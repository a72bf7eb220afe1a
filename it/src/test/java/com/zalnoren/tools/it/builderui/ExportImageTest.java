/*
 * Drives the export wizard once per output format on one image file and checks what lands on disk.
 * export builds the wizard on a selection of the file, clicks the given buttons in order, sets the
 * destination, finishes and closes the dialog inside Ui.call. It then checks that its fresh
 * temporary directory holds exactly one non-empty entry with the expected name.
 */
package com.zalnoren.tools.it.builderui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.editor.ExportWizard;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * Job 3: the export wizard writes the target image as a directory, zip, tar, tgz and tar.bz2.
 */
public class ExportImageTest {

  @Test
  public void exportsEveryFormat() throws Exception {
    IFile file = Ui.image(Ui.project("job3"), "exported"); //$NON-NLS-1$ //$NON-NLS-2$
    export(file, "exported", NLSMessages.ExportWizard_Directory_Button); //$NON-NLS-1$
    export(file, "exported.zip", NLSMessages.ExportWizard_Zip_Save_Button); //$NON-NLS-1$
    export(file, "exported.tar", NLSMessages.ExportWizard_Tar_Save_Button); //$NON-NLS-1$
    // The compressed formats need three clicks in this order: tar, then compress, then the
    // compression kind.
    export(file, "exported.tgz", NLSMessages.ExportWizard_Tar_Save_Button, //$NON-NLS-1$
        NLSMessages.ExportWizard_Compress_Button, NLSMessages.ExportWizard_Gzip_Save_Button);
    export(file, "exported.tar.bz2", NLSMessages.ExportWizard_Tar_Save_Button, //$NON-NLS-1$
        NLSMessages.ExportWizard_Compress_Button, NLSMessages.ExportWizard_Bzip2_Save_Button);
  }

  private static void export(IFile file, String output, String... buttons) throws Exception {
    // A new directory per call keeps the one-entry count to this export's output alone.
    File dir = Files.createTempDirectory("export").toFile(); //$NON-NLS-1$
    Ui.call(() -> {
      ExportWizard wizard = new ExportWizard();
      wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(file));
      WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
      // create builds the dialog and its page controls without opening it, so getControl is usable
      // below.
      dialog.create();
      Control page = wizard.getPages()[0].getControl();
      for (String button : buttons) {
        Ui.select(page, button);
      }
      Ui.text(page, NLSMessages.ExportWizard_Destination_Title).setText(new File(dir, output).getPath());
      assertTrue(wizard.getPages()[0].getErrorMessage(), wizard.canFinish());
      // finally closes the dialog even when finishing fails or returns false.
      try {
        assertTrue(wizard.performFinish());
      } finally {
        dialog.close();
      }
      return null;
    });
    File[] result = dir.listFiles();
    assertEquals(1, result.length);
    assertEquals(output, result[0].getName());
    // A directory needs at least one child; an archive needs a nonzero length.
    assertTrue(output, result[0].isDirectory() ? result[0].list().length > 0 : result[0].length() > 0);
  }
}
