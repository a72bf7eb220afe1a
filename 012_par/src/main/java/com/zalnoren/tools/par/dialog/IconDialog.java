/*
 * Modal dialog that collects an icon URL and a MIME type and checks the URL against the icons
 * already in the par. A null starting location means add mode; otherwise the dialog is in edit
 * mode, which changes the titles and lets the original URL pass the uniqueness check. Text and
 * combo changes feed updateButtonsState, which sets an error message and enables OK only when no
 * error remains. The browse button fills in the URL and preselects a MIME type from the file
 * extension. okPressed copies the widget values into fields that the getters read after the dialog
 * closes.
 */
package com.zalnoren.tools.par.dialog;

import com.zalnoren.tools.par.NLSMessages;
import com.zalnoren.tools.par.UIImage;
import com.zalnoren.tools.par.model.ParIcon;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 *
 * This dialog is used to add or edit the location and MIME type of a par icon.
 *
 */
public final class IconDialog extends TitleAreaDialog implements ModifyListener, SelectionListener {

    /**
     * Existing icons; a candidate URL equal to any of their URLs is rejected.
     */
    private final ParIcon[]    icons;
    private final IProject     project;
    /**
     * Starting location in edit mode, null when adding, replaced by the raw text field value on
     * OK.
     */
    private String             location;
    private String             mimeType;
    private Text               txtUrl;
    private Button             btnBrowse;
    private Combo              mimeTypes;

    public IconDialog(Shell aParentShell, ParIcon[] aIcons, IProject aProject, String aLocation, String aMimeType) {
        super(aParentShell);
        icons = aIcons;
        project = aProject;
        location = aLocation;
        mimeType = aMimeType;
    }

    protected Control createDialogArea(Composite aParent) {
        Composite control = (Composite) super.createDialogArea(aParent);
        if (location == null) {
            getShell().setText(NLSMessages.ParEditor_SectionIcons_TitleAdd);
            setTitle(NLSMessages.ParEditor_SectionIcons_TitleAdd);
            setMessage(NLSMessages.ParEditor_SectionIcons_TextAdd);
        } else {
            getShell().setText(NLSMessages.ParEditor_SectionIcons_TitleEdit);
            setTitle(NLSMessages.ParEditor_SectionIcons_TitleEdit);
            setMessage(NLSMessages.ParEditor_SectionIcons_TextEdit);
        }
        setTitleImage(UIImage.getImage("icons/wizban/par_wiz.png")); //$NON-NLS-1$
        Composite rootPanel = new Composite(control, SWT.NONE);
        rootPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout layout = new GridLayout(3, false);
        layout.marginBottom = 10;
        layout.marginTop = 10;
        rootPanel.setLayout(layout);
        Label lblUrl = new Label(rootPanel, 1);
        lblUrl.setText(NLSMessages.ParEditor_SectionIcons_Url);
        lblUrl.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        txtUrl = new Text(rootPanel, 8390660);
        if (location != null) {
            txtUrl.setText(location);
        }
        txtUrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        txtUrl.addModifyListener(this);
        btnBrowse = new Button(rootPanel, SWT.PUSH);
        btnBrowse.setText(NLSMessages.ParEditor_SectionGeneral_Browse);
        btnBrowse.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        btnBrowse.addSelectionListener(this);
        Label lblMimeTypes = new Label(rootPanel, 1);
        lblMimeTypes.setText(NLSMessages.ParEditor_SectionIcons_MimeType);
        lblMimeTypes.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        mimeTypes = new Combo(rootPanel, 8390668);
        mimeTypes.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        // The browse handler selects combo index i when it finds a match in IMAGE_EXT[i], so both
        // arrays must share one order.
        String[] imageTypes = ParIcon.IMAGE_TYPES;
        mimeTypes.setItems(imageTypes);
        // A starting MIME type that is not in the list leaves nothing selected, which
        // updateButtonsState reports as a missing MIME type.
        if (mimeType != null) {
            for (int i = 0; i < imageTypes.length; i++) {
                if (mimeType.equals(imageTypes[i])) {
                    mimeTypes.select(i);
                    break;
                }
            }
        }
        mimeTypes.addSelectionListener(this);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(aParent, "com.zalnoren.tools.par.par_dialog_icon"); //$NON-NLS-1$
        return control;
    }

    protected void createButtonsForButtonBar(Composite aParent) {
        super.createButtonsForButtonBar(aParent);
        // OK starts disabled even in edit mode, because only a modify or selection event runs the
        // validation that can enable it.
        getButton(OK).setEnabled(false);
    }

    protected void okPressed() {
        location = txtUrl.getText();
        // updateButtonsState keeps OK disabled while the selection index is -1, a value getItem
        // could not accept.
        mimeType = mimeTypes.getItem(mimeTypes.getSelectionIndex());
        super.okPressed();
    }

    public void modifyText(ModifyEvent aEvent) {
        updateButtonsState();
    }

    public void widgetSelected(SelectionEvent aEvent) {
        Object source = aEvent.getSource();
        if (source == btnBrowse) {
            FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
            dialog.setText(NLSMessages.ParEditor_SectionIcons_TitleBrowse);
            String result = dialog.open();
            // A null result means the file dialog was cancelled.
            if (result != null) {
                // Choosing the file that is already in the field changes nothing, so the chosen
                // MIME type is not reset.
                if (!result.equals(txtUrl.getText())) {
                    // Preselect the MIME type matching the file extension.
                    int index = result.lastIndexOf('.');
                    if (index != -1) {
                        // For "C:\img\Logo.PNG" the extension is "png"; a path with no dot leaves
                        // the MIME selection unchanged.
                        String ext = result.substring(index + 1).toLowerCase();
                        for (int i = 0; i < ParIcon.IMAGE_EXT.length; i++) {
                            for (String imageExt : ParIcon.IMAGE_EXT[i]) {
                                if (imageExt.equals(ext)) {
                                    mimeTypes.select(i);
                                    // The break leaves only the inner loop, so the outer loop
                                    // keeps scanning and a later matching type index wins.
                                    break;
                                }
                            }
                        }
                    }
                    // Setting the text fires modifyText, which revalidates with the MIME type just
                    // selected, because a programmatic select raises no selection event.
                    txtUrl.setText(result);
                }
            }
        } else if (source == mimeTypes) {
            // Validation runs only when the chosen type differs from the starting one, so
            // reselecting the original type in edit mode leaves the button state as it was.
            if (mimeType == null || !mimeType.equals(mimeTypes.getText())) {
                updateButtonsState();
            }
        }
    }

    public void widgetDefaultSelected(SelectionEvent aEvent) {
    }

    public String getLocation() {
        // location holds the raw field text, which may be an absolute file system path from the
        // browse dialog, so it is converted on the way out.
        return makeRelative(project, location);
    }

    public String getMimeType() {
        return mimeType;
    }

    private void updateButtonsState() {
        // Clearing first lets each check set at most one message, and OK is then enabled from
        // whether any message remains.
        setErrorMessage(null);
        String url = txtUrl.getText();
        if (url.length() == 0) {
            setErrorMessage(NLSMessages.ParEditor_SectionIcons_ErrorNoUrl);
        } else {
            int mimeType = mimeTypes.getSelectionIndex();
            if (mimeType == -1) {
                setErrorMessage(NLSMessages.ParEditor_SectionIcons_ErrorNoMimeType);
            } else {
                // The typed URL is converted before comparing, so it is checked in the same form
                // that getLocation returns.
                url = makeRelative(project, url);
                // In edit mode an unchanged URL skips the scan, since the icon being edited would
                // otherwise clash with itself.
                if (!url.equals(location)) {
                    for (ParIcon icon : icons) {
                        if (url.equals(icon.getUrl())) {
                            setErrorMessage(NLSMessages.ParEditor_SectionIcons_ErrorNotUnique);
                            break;
                        }
                    }
                }
            }
        }
        getButton(OK).setEnabled(getErrorMessage() == null);
    }

    /**
     * Maps a file system path to a workspace file when one exists. A file inside aProject gives
     * its project-relative path, so /proj/icons/a.png becomes icons/a.png. A file in another
     * project gives a path relative to aProject, such as ../other/a.png. Paths that match no
     * workspace file are returned unchanged.
     */
    private static String makeRelative(final IProject aProject, String aName) {
        IPath path = Path.fromOSString(aName);
        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
        if (file != null) {
            path = file.getFullPath();
            IProject project = aProject;
            if (file.getProject() == project) {
                path = path.removeFirstSegments(1);
            } else {
                path = path.makeRelativeTo(project.getFullPath());
            }
            // toPortableString uses forward slashes, so the stored form does not depend on the
            // platform's separator.
            aName = path.toPortableString();
        }
        return aName;
    }
}
