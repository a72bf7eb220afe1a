/*
 * Exports a PAR project with one file bundle to a .par file in a temporary directory. It then runs
 * ParImportWizard in a non-blocking dialog, fills the first text field of its first two pages with
 * the archive path and a new project name, and finishes. The checks read the new project from the
 * workspace: it has the PAR nature, its descriptor keeps the source's content id, and its bundle
 * was copied in under the jar's file name.
 */
package com.zalnoren.tools.it.par;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.par.IParConstants;
import com.zalnoren.tools.par.model.ParModel;
import com.zalnoren.tools.par.model.ParBundle;
import com.zalnoren.tools.par.wizard.ParExporter;
import com.zalnoren.tools.par.wizard.ParImportWizard;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/** Job 4: the import wizard makes a new PAR project of an exported .par, with its descriptor and bundle. */
public class ImportTest {

  @Test
  public void importWizardMakesProjectOfPar() throws Exception {
    // parProject sets the content id to the project name, par.job4src, which the import must carry
    // over.
    IProject source = Fixtures.parProject("par.job4src", //$NON-NLS-1$
        new ParBundle(ParBundle.SCHEME_FILE, Fixtures.jar("par.job4.b").getPath())); //$NON-NLS-1$
    File par = new File(Files.createTempDirectory("par").toFile(), "job4.par"); //$NON-NLS-1$ //$NON-NLS-2$
    ParExporter.exportPar(source, par, new HashMap<Object, Object>(), new NullProgressMonitor());
    Fixtures.ui(() -> {
      ParImportWizard wizard = new ParImportWizard();
      wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
      // finishPressed is protected in WizardDialog, so an anonymous subclass exposes it. var keeps
      // the added finish method callable on the local.
      var dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard) {
        void finish() {
          finishPressed();
        }
      };
      // Without this, open would block the UI thread until the dialog closed, and the rest of the
      // lambda would not run.
      dialog.setBlockOnOpen(false);
      dialog.open();
      // Fixtures.text returns the first Text found depth-first, so this relies on each page's
      // first text field being the path or name field.
      Fixtures.text(wizard.getPages()[0].getControl()).setText(par.getPath());
      Fixtures.text(wizard.getPages()[1].getControl()).setText("par.job4"); //$NON-NLS-1$
      dialog.finish();
      return null;
    });
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("par.job4"); //$NON-NLS-1$
    assertTrue(project.hasNature("com.zalnoren.tools.par.ParNature")); //$NON-NLS-1$
    ParModel model = new ParModel(project.getFile(IParConstants.PAR_PATH));
    assertEquals("par.job4src", model.getContentId()); //$NON-NLS-1$
    // The absolute temp path of par.job4.b.jar is reduced to a project-relative file name.
    assertEquals("par.job4.b.jar", model.getBundles()[0].getUrl()); //$NON-NLS-1$
    assertTrue(project.getFile("par.job4.b.jar").exists()); //$NON-NLS-1$
  }
}
