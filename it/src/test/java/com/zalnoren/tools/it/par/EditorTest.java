/*
 * Opens the PAR descriptor of a fresh project in ParEditor, visits each page, adds one entry of
 * every kind to the model, saves and closes. It then reopens the file and checks that each entry
 * was read back from disk. It also checks that opening the model's .tgt file returns the same
 * editor instance, and that the catalog-property constants propose "Utilities" for "category".
 * Editor and page calls go through Fixtures.ui.
 */
package com.zalnoren.tools.it.par;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.par.IParConstants;
import com.zalnoren.tools.par.editor.ParEditor;
import com.zalnoren.tools.par.model.IParModel;
import com.zalnoren.tools.par.model.NameValueConstant;
import com.zalnoren.tools.par.model.NameValueConstants;
import com.zalnoren.tools.par.model.NameValuePair;
import com.zalnoren.tools.par.model.ParBundle;
import com.zalnoren.tools.par.model.ParIcon;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

/**
 * Job 2: the PAR editor shows its pages, its edits are saved and read again on reopening, its .tgt opens in the same
 * editor, and the name/value dialog has its value proposals.
 */
public class EditorTest {

  @Test
  public void editsAreSavedAndReopened() throws Exception {
    IProject project = Fixtures.parProject("par.job2"); //$NON-NLS-1$
    // The cast fails unless the descriptor file opens in ParEditor.
    ParEditor editor = Fixtures.ui(() -> (ParEditor) IDE.openEditor(page(), project.getFile(IParConstants.PAR_PATH)));
    Fixtures.ui(() -> {
      for (String id : new String[] { "par_dev_req", "par_cat_prop", "par_dep", "par_overview" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // A null result fails the assertion, with the page id as its message.
        assertTrue(id, editor.setActivePage(id) != null);
      }
      IParModel model = editor.getModel();
      // The checks after reopening read index 0 and the whole bundle list, so these must be the
      // first entries of each kind in a new project.
      model.addDeviceRequirement(new NameValuePair("org.osgi.framework.version", "1.9"), -1); //$NON-NLS-1$ //$NON-NLS-2$
      model.addCatalogProperty(new NameValuePair("category", "Utilities"), -1); //$NON-NLS-1$ //$NON-NLS-2$
      model.addBundle(new ParBundle(ParBundle.SCHEME_FILE, "/lib/b.jar"), -1); //$NON-NLS-1$
      model.addBundle(new ParBundle(ParBundle.SCHEME_PAR, "other.app"), -1); //$NON-NLS-1$
      model.addIcon(new ParIcon("icons/app.png", ParIcon.IMAGE_PNG), -1); //$NON-NLS-1$
      // doSave writes the descriptor, and closeEditor is told not to save, so the reopened editor
      // sees only what this save wrote.
      editor.doSave(null);
      return page().closeEditor(editor, false);
    });
    ParEditor reopened = Fixtures.ui(() -> (ParEditor) IDE.openEditor(page(), project.getFile(IParConstants.PAR_PATH)));
    // Only getModel runs on the UI thread; the getters below run on the test thread.
    IParModel model = Fixtures.ui(() -> reopened.getModel());
    assertEquals("1.9", model.getDeviceRequirements()[0].getValue()); //$NON-NLS-1$
    assertEquals("Utilities", model.getCatalogProperties()[0].getValue()); //$NON-NLS-1$
    // Bundle names join scheme and path with a colon, as file:/lib/b.jar and par:other.app show,
    // in the order of the add calls.
    assertArrayEquals(new String[] { "file:/lib/b.jar", "par:other.app" }, //$NON-NLS-1$ //$NON-NLS-2$
        Arrays.stream(model.getBundles()).map(ParBundle::getName).toArray());
    assertEquals("icons/app.png", model.getIcons()[0].getUrl()); //$NON-NLS-1$
    // assertSame shows the .tgt file opens in the editor already open for the descriptor rather
    // than in a new one.
    assertSame(reopened, Fixtures.ui(() -> IDE.openEditor(page(), project.getFile(model.getTgtPath()))));

    NameValueConstant category = Arrays.stream(NameValueConstants.getCatalogProperties())
        .filter(c -> c.getName().equals("category")).findFirst().get(); //$NON-NLS-1$
    assertTrue(Arrays.asList(category.getValues()).contains("Utilities")); //$NON-NLS-1$
  }

  /**
   * getActiveWorkbenchWindow returns null off the UI thread, so this is only called inside
   * Fixtures.ui.
   */
  private static IWorkbenchPage page() {
    return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
  }
}
