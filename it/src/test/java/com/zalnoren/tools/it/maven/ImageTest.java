/*
 * Gets a Maven bundle component by driving the editor's Add Bundles dialog on the UI thread, adds
 * it to a description parsed from inline XML, saves that description into the project as job1.img
 * and parses it again from the file. The saved component has to survive that round trip before the
 * image is generated into a temporary directory. The dialog helper opens the dialog without
 * blocking and pumps events by hand. It then locates the panel combo, the bundle tree and the OK
 * button by walking the shell's control tree with the recursive search.
 */
package com.zalnoren.tools.it.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.maven.MavenBundleComponent;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.ui.internal.editor.AddBundlesDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * Job 1: a workspace Maven project's bundle, picked in the Maven panel of the Add Bundles dialog, in an image
 * description; generating the image builds the project and puts its jar into the image.
 */
public class ImageTest {

  @Test
  public void imageHoldsTheBuiltMavenBundle() throws Exception {
    Fixtures.workbench();
    // The project name is also the bundle's symbolic name, which is what the dialog tree shows and
    // what the output walk matches.
    IProject project = Fixtures.project("zl.mvn.job1", ""); //$NON-NLS-1$ //$NON-NLS-2$
    // Two parents up from the install location: with the runtime at <root>/target/eclipse, root is
    // <root>, the directory that holds stubs.
    File root = new File(Platform.getInstallLocation().getURL().getFile()).getParentFile().getParentFile();
    ImageBuilder builder = BuilderCore.createBuilder(new File(root, "stubs/osgi-runtime").getPath(), null); //$NON-NLS-1$
    // Shared prefixes for element and attribute tags. The description element wraps a platform
    // component with id linux and a script element with id jdk and a script directory.
    String type = "<element type=\"com.zalnoren.tools.builder."; //$NON-NLS-1$
    String attr = "<attribute type=\"string\" name=\"com.zalnoren.tools.builder."; //$NON-NLS-1$
    ImageDescriptionModel model = builder.createDescription(new ByteArrayInputStream(("<elements version=\"2\">" + type //$NON-NLS-1$
        + "description\">" + type + "platformComponent\">" + attr + "idAttribute\" value=\"linux\"/></element>" + type //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        + "script\">" + attr + "idAttribute\" value=\"jdk\"/>" + attr //$NON-NLS-1$ //$NON-NLS-2$
        + "jvmComponent.scriptDir\" value=\"bin/vms/jdk\"/></element></element></elements>").getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$
    // The dialog has to be built and driven on the UI thread; the lambda's return value, the one
    // checked bundle, comes back through Fixtures.ui.
    ComponentModel bundle = Fixtures.ui(() -> addBundlesDialog(model));
    // The component is initialized against the model before it is added to it.
    builder.initializeComponent(bundle, model);
    model.addComponent(bundle);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    model.save(out);
    IFile file = project.getFile("job1.img"); //$NON-NLS-1$
    file.create(new ByteArrayInputStream(out.toByteArray()), true, null);

    // Second parse, this time from the saved file and with the file's location URI, which the
    // first parse from a bare stream did not have.
    ImageDescription description = builder.createDescription(file.getContents(), file.getLocationURI().toString());
    // Exactly one Maven bundle component must come back after the save and reload.
    assertEquals(1, description.getComponents(MavenBundleComponent.class).size());
    File image = Files.createTempDirectory("image").toFile(); //$NON-NLS-1$
    Map<String, Object> params = new HashMap<String, Object>();
    params.put(ImageBuilder.IMAGE_OUTPUT_LOCATION, image.getAbsolutePath());
    // Directory format, so the output is a plain file tree that Files.walk can search.
    params.put(ImageBuilder.IMAGE_OUTPUT_FORMAT, ImageBuilder.IMAGE_OUTPUT_FORMAT_DIRECTORY);
    IStatus status = builder.generateImage(description, params, new NullProgressMonitor());
    // Only ERROR severity fails, so warnings pass. The message is the validation status, so a
    // failure shows what validation reports for the same parameters.
    assertTrue(builder.validateDescription(description, params).toString(), !status.matches(IStatus.ERROR));
    // Matches any file or directory anywhere in the output whose name begins with the project
    // name, whatever suffix the built jar carries.
    assertTrue(Files.walk(image.toPath()).anyMatch(p -> p.getFileName().toString().startsWith("zl.mvn.job1"))); //$NON-NLS-1$
  }

  /** Picks the project in the Maven panel of the editor's Add Bundles dialog. */
  private static ComponentModel addBundlesDialog(ImageDescriptionModel model) {
    AddBundlesDialog dialog = new AddBundlesDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
        model, true);
    // Without blocking, open returns at once and the same thread can go on to drive the dialog.
    dialog.setBlockOnOpen(false);
    dialog.open();
    Display display = dialog.getShell().getDisplay();
    // Runs pending events until the queue is empty, so the dialog's controls exist before the
    // search below.
    while (display.readAndDispatch()) {
      // shows the last used panel
    }
    // The first combo found under the shell is taken as the panel chooser.
    Combo panels = (Combo) find(dialog.getShell(), Combo.class, null);
    panels.select(panels.indexOf("Maven-built Bundles")); //$NON-NLS-1$
    // SWT's select does not fire Selection listeners, so the event is sent by hand to switch the
    // dialog to the Maven panel.
    panels.notifyListeners(SWT.Selection, new Event());
    // The tree is found by one of its items' text. Every top-level item is set checked or
    // unchecked, so only the project's item stays checked.
    for (TreeItem item : ((Tree) find(dialog.getShell(), Tree.class, "zl.mvn.job1 (1.0.0)")).getItems()) { //$NON-NLS-1$
      item.setChecked(item.getText().equals("zl.mvn.job1 (1.0.0)")); //$NON-NLS-1$
    }
    ((Button) find(dialog.getShell(), Button.class, IDialogConstants.OK_LABEL)).notifyListeners(SWT.Selection, new Event());
    // The OK button has already been pressed through a synthetic Selection event, so getSelected
    // reflects the single checked item.
    assertEquals(1, dialog.getSelected().length);
    return dialog.getSelected()[0];
  }

  /** The first control of the type under the control; for a tree or button, the one showing the text. */
  private static Control find(Control control, Class<?> type, String text) {
    // The text is compared against a Button's label for buttons and against top-level tree item
    // texts for everything else. Text is therefore only passed with the Button or Tree type; a
    // null text matches on type alone.
    if (type.isInstance(control) && (text == null || (control instanceof Button ? text.equals(((Button) control).getText())
        : Arrays.stream(((Tree) control).getItems()).anyMatch(i -> text.equals(i.getText()))))) {
      return control;
    }
    // Depth-first, in pre-order: a non-composite has no children and ends its branch.
    for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
      Control found = find(child, type, text);
      if (found != null) {
        return found;
      }
    }
    // Null when nothing in this subtree matches, so the caller moves on to the next sibling.
    return null;
  }
}
