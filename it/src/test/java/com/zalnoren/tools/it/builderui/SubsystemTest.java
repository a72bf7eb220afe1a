/*
 * Walks a subsystem project through its editor, export, import and compare. On the SUBSYSTEM.MF
 * page it checks colouring, appends two headers, completes a partial one with content assist,
 * formats the text, checks the outline adapter and saves. The saved project is exported through
 * SubsystemExportWizard to an .esa, which SubsystemImportWizard imports as job5imported; its
 * manifest must carry the edited name. That manifest is then overwritten with an unparsable header
 * to check that the model is invalid. Last, the two manifests are fed to CompareUI to check the
 * viewer class.
 */
package com.zalnoren.tools.it.builderui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.builder.core.subsystem.model.SubsystemModel;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.builder.ui.subsystem.compare.ManMergeViewer;
import com.zalnoren.tools.builder.ui.subsystem.editor.SubsystemEditor;
import com.zalnoren.tools.builder.ui.subsystem.wizards.SubsystemExportWizard;
import com.zalnoren.tools.builder.ui.subsystem.wizards.SubsystemImportWizard;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.Test;

/**
 * Job 5: a new subsystem project opens in the subsystem editor; its SUBSYSTEM.MF page colours,
 * completes, formats and outlines the manifest; the project exports to an .esa that imports as a
 * new project; the compare viewer of two manifests is the subsystem manifest viewer.
 */
public class SubsystemTest {

  @Test
  public void projectEditExportImportCompare() throws Exception {
    IProject project = Ui.subsystemProject("job5"); //$NON-NLS-1$
    Ui.waitFor("subsystem editor", () -> Ui.page().getActiveEditor() instanceof SubsystemEditor); //$NON-NLS-1$
    SubsystemEditor editor = Ui.call(() -> (SubsystemEditor) Ui.page().getActiveEditor());
    Ui.call(() -> {
      // The manifest source page is chosen by its id before its text editor is taken.
      editor.setActivePage("SUBSYSTEM.MF"); //$NON-NLS-1$
      ITextEditor source = (ITextEditor) editor.getActivePageInstance();
      IDocument doc = source.getDocumentProvider().getDocument(source.getEditorInput());
      ISourceViewer viewer = source.getAdapter(ISourceViewer.class);
      // At least one coloured range shows that the manifest is syntax-coloured.
      assertTrue(Arrays.stream(viewer.getTextWidget().getStyleRanges()).anyMatch(r -> r.foreground != null));
      doc.replace(doc.getLength(), 0, "\nRequire-Bundle: org.eclipse.osgi,org.eclipse.equinox.common\nSubsystem-Na"); //$NON-NLS-1$
      // The caret goes to the end, after the partial Subsystem-Na header.
      viewer.setSelectedRange(doc.getLength(), 0);
      ((ITextOperationTarget) viewer).doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
      // The assertion expects the single completion to be inserted directly, with no proposal to
      // pick.
      assertTrue(doc.get(), doc.get().endsWith("Subsystem-Name: ")); //$NON-NLS-1$
      doc.replace(doc.getLength(), 0, "Job 5"); //$NON-NLS-1$
      source.getAction("com.zalnoren.tools.subsystem.editor.text.format").run(); //$NON-NLS-1$
      // Formatting moves the second bundle onto a continuation line that begins with a space.
      assertTrue(doc.get(), doc.get().contains("Require-Bundle: org.eclipse.osgi,\n org.eclipse.equinox.common")); //$NON-NLS-1$
      assertTrue(((ITextOperationTarget) viewer).canDoOperation(513));
      assertNotNull(editor.getAdapter(IContentOutlinePage.class));
      // Saved before export, so the .esa and later the imported manifest carry Subsystem-Name: Job
      // 5.
      editor.doSave(new NullProgressMonitor());
      return null;
    });
    File esa = new File(Files.createTempDirectory("esa").toFile(), "job5.esa"); //$NON-NLS-1$ //$NON-NLS-2$
    Ui.call(() -> {
      WizardDialog dialog = Ui.dialog(new SubsystemExportWizard(), new StructuredSelection(project));
      Text destination = Ui.text(dialog.getCurrentPage().getControl(), NLSMessages.SubsystemExportPage_SubsystemFile);
      destination.setText(esa.getName());
      // Setting the name and then clearing it makes the text change to empty, which must leave the
      // page incomplete.
      destination.setText(""); //$NON-NLS-1$
      assertFalse(dialog.getCurrentPage().isPageComplete());
      destination.setText(esa.getPath());
      assertTrue(dialog.getCurrentPage().getWizard().performFinish());
      dialog.close();
      return null;
    });
    // try-with-resources closes the archive after the entry check.
    try (ZipFile zip = new ZipFile(esa)) {
      assertNotNull(zip.getEntry("OSGI-INF/SUBSYSTEM.MF")); //$NON-NLS-1$
    }
    Ui.call(() -> {
      WizardDialog dialog = Ui.dialog(new SubsystemImportWizard(), StructuredSelection.EMPTY);
      IWizard wizard = dialog.getCurrentPage().getWizard();
      // The first page takes the .esa path, the second the new project's name.
      Ui.text(wizard.getPages()[0].getControl(), NLSMessages.SubsystemImportPage_DescLabel).setText(esa.getPath());
      Ui.text(wizard.getPages()[1].getControl(), null).setText("job5imported"); //$NON-NLS-1$
      assertTrue(wizard.performFinish());
      dialog.close();
      return null;
    });
    IFile imported = ResourcesPlugin.getWorkspace().getRoot().getProject("job5imported") //$NON-NLS-1$
        .getFile("OSGI-INF/SUBSYSTEM.MF"); //$NON-NLS-1$
    assertTrue(new String(imported.getContents().readAllBytes(), "UTF-8").contains("Subsystem-Name: Job 5")); //$NON-NLS-1$ //$NON-NLS-2$
    // a header value that does not parse leaves the project's model invalid
    imported.setContents(new ByteArrayInputStream("Subsystem-SymbolicName: job5imported\nRequire-Bundle: a,,b\n" //$NON-NLS-1$
        .getBytes("UTF-8")), true, false, null); //$NON-NLS-1$
    // The model is built fresh from the project, so it sees the content just written.
    assertFalse(new SubsystemModel(imported.getProject()).isValid());
    // findContentViewer gets no old viewer, so it picks one for the diff of the original and
    // imported manifests; the temporary parent shell is disposed once the class is known.
    assertEquals(ManMergeViewer.class, Ui.call(() -> {
      Shell shell = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
      DiffNode input = new DiffNode(new ResourceNode(project.getFile("OSGI-INF/SUBSYSTEM.MF")), //$NON-NLS-1$
          new ResourceNode(imported));
      Class<?> viewer = CompareUI.findContentViewer(null, input, shell, new CompareConfiguration()).getClass();
      shell.dispose();
      return viewer;
    }));
  }

}
