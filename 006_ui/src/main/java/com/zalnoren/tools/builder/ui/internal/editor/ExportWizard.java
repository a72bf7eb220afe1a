/*
 * Exports a target image description to disk as a zip, apk, tar, gzip- or bzip2-compressed tar, or
 * plain directory, using a single-page Eclipse wizard. One of the init methods runs first;
 * addPages then creates the page, whose createControl loads the default ImageBuilder and builds
 * the source and destination controls, filling them from the initial image and stored preferences.
 * Every widget change runs the page's validate, which sets the page completion that canFinish
 * reports. performFinish turns the page state into a format string and output location, then runs
 * validation and image generation in a forked, cancelable progress operation. It also stores the
 * chosen image, format and path in the preference store for the next run.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.model.ValidationStatus;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.UIHelper;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.images.UIResources;
import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.PluginUtilities;
import com.zalnoren.tools.common.ui.ErrorPanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * An init overload must run before addPages and createControl, because createPageControls reads
 * exportImage and exportFile to preselect the source image; page1 is then shared by canFinish,
 * performFinish and saveOutputChanges.
 */
public final class ExportWizard extends Wizard implements IExportWizard {
  /**
   * Preference key under which saveOutputChanges stores the location of the last exported image
   * description; createPageControls falls back to it when no image was passed in or selected.
   */
  private static final String OUTPUT_IMAGE = "OUTPUT_IMAGE";
  /**
   * These extensions are used both to swap the suffix in udpateExportPath and to decide in
   * getExportLocation whether the typed path already names an output file.
   */
  private static final String EXT_ZIP = ".zip";
  private static final String EXT_APK = ".apk";
  private static final String EXT_TAR = ".tar";
  private static final String EXT_TAR_GZ = ".tar.gz";
  private static final String EXT_TGZ = ".tgz";
  private static final String EXT_TAR_BZ2 = ".tar.bz2";
  private static final String EXT_BZ2 = ".bz2";
  /**
   * The export page
   */
  private ExportWizardPage page1;
  
  /**
   * The selected image in Images View
   */
  private IFile exportFile = null;
  
  /**
   * Initial image location
   */
  private String exportImage;
  
  /**
   * Wizard page for exporting a target image
   */
  private final class ExportWizardPage extends WizardPage implements SelectionListener, ModifyListener {
    /**
     * Radio button - select workspace image
     */
    private Button workspaceB;
    
    /**
     * Combo for selecting from existing images in workspace
     */
    private Combo workspaceCombo;
    
    /**
     * Radio button - select external image
     */
    private Button externalB;
    
    /**
     * Text for entering external image location
     */
    private Text externalText;
    
    /**
     * Button for browsing for external image
     */
    private Button browseImageB;
    
    /**
     * Group with selection of the source
     */
    private Group sourceGroup;
    
    /**
     * Parent Composite for the whole page
     */
    private Composite control;
    
    /**
     * A Group with destination selection controls
     */
    private Group destinationGroup;
    
    /**
     * Text box for selecting destination path for generation
     */
    private Text pathText;
    
    /**
     * Button for browsing file system for output location
     */
    private Button browseB;
    
    /**
     * Radio button for generating zip file
     */
    private Button zipB;
    
    /**
     * Radio button for generating apk file
     */
    private Button apkB;
    
    /**
     * Radio button for generating tar file
     */
    private Button tarB;
    
    /**
     * Radio button for generating tar.gz file
     */
    private Button tgzB;
    
    /**
     * Radio button for generating tar.bz2 file
     */
    private Button bz2B;
    
    /**
     * Radio button for generating plain directory structure
     */
    private Button dirB;
    
    /**
     * Check button used for compressing target image
     */
    private Button compressB;
    
    /**
     * Image builder
     */
    private ImageBuilder builder;

    /**
     * Sets only the title, description and banner image; the widgets are built later in
     * createControl.
     */
    ExportWizardPage(String pageName) {
      super(pageName);
      setDescription(NLSMessages.ExportWizard_Wizard_Page_Description);
      setTitle(NLSMessages.ExportWizard_Wizard_Page_New_Title);
      setImageDescriptor(UIResources.getImageDescriptor("/icons/wizban/wb_target_img_export.gif"));
    }
    
    /**
     * Returns null if createControl failed to load the builder; in that case none of the other
     * page widgets exist either.
     */
    public ImageBuilder getBuilder() {
      return builder;
    }

    public void createControl(Composite parent) {
      PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.tools.builder.export_wizard");
      control = new Composite(parent, 32);
      control.setLayout(new GridLayout(1, false));
      control.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      
      // The page control is registered before the builder is fetched, so that on failure showError
      // can put its panel into a composite that is already attached and the page still has
      // something to display.
      setControl(control);
      try {
        // Builder loading can fail or be canceled by the user; both cases leave builder null, show
        // an error panel and skip createPageControls, so no widget fields are set and no listener
        // ever calls validate.
        builder = UIHelper.retrieveDefaultBuilder(getContainer(), false);
      } catch (CoreException e) {
        showError(control, Activator.newStatus(IStatus.ERROR, NLSMessages.ExportWizard_Error_Loading_Runtime, e));
        return;
      } catch (OperationCanceledException e){
        showError(control, Activator.newStatus(IStatus.ERROR, NLSMessages.ExportWizard_Cancel_Loading_Runtime, e));
        return;
      }
      
      createPageControls(control);
    }
    
    /**
     * Both text fields (external image path and output path) route here, so every keystroke
     * revalidates the whole page.
     */
    public void modifyText(ModifyEvent e) {
      validate();
    }
    
    public void widgetDefaultSelected(SelectionEvent e) { }

    /**
     * Dispatches on the event source; format radios first reset the compression controls, then
     * rewrite the output path's extension, and every branch ends in validate. Example: choosing
     * tar calls setCompressedEnabled(true, false), so the compress box is enabled but unchecked,
     * both compression radios are cleared and disabled, and "out/img.zip" becomes "out/img.tar".
     */
    public void widgetSelected(SelectionEvent e) {
      Object src = e.getSource();
      
      // Each source radio toggles only its own controls; SWT sends selection events to the radio
      // losing selection as well, which is what disables the other side.
      if (src == workspaceB){
        // Workspace image button
        boolean enabled = workspaceB.getSelection();
        workspaceCombo.setEnabled(enabled);
      } else if (src == externalB){
        // External image button
        boolean enabled = externalB.getSelection();
        externalText.setEnabled(enabled);
        browseImageB.setEnabled(enabled);
      } else if (src == browseImageB){
        // Browse image button
        FileDialog fd = new FileDialog(browseImageB.getShell(), SWT.OPEN);
        fd.setText(NLSMessages.ExportWizard_Open_Title);
        fd.setFilterExtensions(new String[] { "*.img" });
        fd.setFilterNames(new String[] { NLSMessages.ExportWizard_Osgi_Filter });
        fd.setFileName(externalText.getText());
        String result = fd.open();
        
        if (result != null){
          externalText.setText(result);
        }
        
      } else if (src == browseB){
        // Select output file/dir
        String result = pathText.getText();
        
        // Directory output opens a folder dialog; otherwise the file dialog's filter follows the
        // chosen format, checking zip and apk before the compression state.
        if (dirB.getSelection()){
          DirectoryDialog fd = new DirectoryDialog(browseB.getShell(), SWT.SAVE);
          fd.setFilterPath(pathText.getText());
          fd.setText(NLSMessages.ExportWizard_Folder_Title);
          result = fd.open();
        } else {
          FileDialog fd = new FileDialog(browseB.getShell(), SWT.SAVE);
          
          if (zipB.getSelection()){
            fd.setFilterExtensions(new String[] { "*.zip" });
            fd.setFilterNames(new String[] { NLSMessages.ExportWizard_Zip_Filter });
          } else if (apkB.getSelection()){
            fd.setFilterExtensions(new String[] { "*.apk" });
            fd.setFilterNames(new String[] { "Android application files *.apk" });
          } else if (compressB.getSelection()){
            if (tgzB.getSelection()){
              fd.setFilterExtensions(new String[] { "*.tgz;*.tar.gz" });
              fd.setFilterNames(new String[] { NLSMessages.ExportWizard_Tar_Gz_Filter });
            } else {
              fd.setFilterExtensions(new String[] { "*.tar.bz2" });
              fd.setFilterNames(new String[] { NLSMessages.ExportWizard_Tar_Bz2_Filter });  
            }
          } else {
            fd.setFilterExtensions(new String[] { "*.tar" });
            fd.setFilterNames(new String[] { NLSMessages.ExportWizard_Tar_Filter });
            
            // In the plain tar case the compression radios are also cleared and disabled before
            // the dialog opens.
            tgzB.setEnabled(false);
            tgzB.setSelection(false);
            bz2B.setEnabled(false);
            bz2B.setSelection(false);
          } 
          
          fd.setFileName(pathText.getText());
          fd.setText(NLSMessages.ExportWizard_Save_As_Title);
          result = fd.open();
        }
        
        // A canceled dialog returns null and leaves the typed path untouched; a chosen path
        // replaces it as is, without the format extension being applied again.
        if (result != null){
          pathText.setText(result);
        }
      } else if (src == zipB){
        setCompressedEnabled(false, false);
        udpateExportPath();
      } else if (src == apkB){
        setCompressedEnabled(false, false);
        udpateExportPath();
      } else if (src == tarB){
        setCompressedEnabled(true, false);
        udpateExportPath();
      } else if (src == dirB){
        setCompressedEnabled(false, false);
        udpateExportPath();
      } else if (src == tgzB){
        udpateExportPath();
      } else if (src == bz2B){
        udpateExportPath();
      } else if (src == compressB){
        // Checking compress enables both compression radios and preselects gzip, so the path gets
        // ".tgz"; unchecking clears and disables them and the path goes back to ".tar".
        setCompressedEnabled(true, compressB.getSelection());
        udpateExportPath();
      } 
      
      // Validate after every selection change
      validate();
    }
    
    /**
     * Builds the source group (workspace image combo or external .img file) and the destination
     * group (output path plus format radios with nested compression options), then fills them from
     * the initial image and preferences. Listeners are attached last, so the setText and
     * setSelection calls made during setup do not reach widgetSelected or validate.
     */
    private void createPageControls(Composite parent){
      sourceGroup = new Group(parent, SWT.NONE);
      sourceGroup.setLayout(new GridLayout(3, false));
      sourceGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      sourceGroup.setText(NLSMessages.ExportWizard_Source_Title);
      
      workspaceB = new Button(sourceGroup, SWT.RADIO);
      workspaceB.setText(NLSMessages.ExportWizard_Workspace_Image_Button);
      workspaceB.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
      
      workspaceCombo = new Combo(sourceGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
      GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
      gd2.horizontalSpan = 2;
      workspaceCombo.setLayoutData(gd2);
      
      externalB = new Button(sourceGroup, SWT.RADIO);
      externalB.setText(NLSMessages.ExportWizard_External_Image_Button);
      externalB.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
      
      externalText = new Text(sourceGroup, SWT.SINGLE | SWT.BORDER);
      externalText.setMessage(NLSMessages.ExportWizard_Image_Location);
      externalText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      
      browseImageB = new Button(sourceGroup, SWT.PUSH);
      browseImageB.setText(NLSMessages.ExportWizard_Browse_Button);
      browseImageB.setLayoutData(new GridData(GridData.END));
      
      // Destination
      destinationGroup = new Group(parent, SWT.NONE);
      destinationGroup.setLayout(new GridLayout(1, false));
      destinationGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      destinationGroup.setText(NLSMessages.ExportWizard_Destination_Title);
      
      Composite pathComposite = new Composite(destinationGroup, SWT.NONE);
      Composite buttonsComposite = new Composite(destinationGroup, SWT.NONE);
      
      pathComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      buttonsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      
      pathComposite.setLayout(new GridLayout(2, false));
      buttonsComposite.setLayout(new GridLayout(2, true));
      
      pathText = new Text(pathComposite, SWT.SINGLE | SWT.BORDER);
      pathText.setMessage(NLSMessages.ExportWizard_Image_Location);
      pathText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      
      browseB = new Button(pathComposite, SWT.PUSH);
      browseB.setText(NLSMessages.ExportWizard_Browse_Button);
      browseB.setLayoutData(new GridData(GridData.END));
      
      zipB = new Button(buttonsComposite, SWT.RADIO);
      zipB.setText(NLSMessages.ExportWizard_Zip_Save_Button);
      GridData gdzip = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
      gdzip.grabExcessHorizontalSpace = true;
      zipB.setLayoutData(gdzip);
      
      dirB = new Button(buttonsComposite, SWT.RADIO);
      dirB.setText(NLSMessages.ExportWizard_Directory_Button);
      dirB.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
      
      tarB = new Button(buttonsComposite, SWT.RADIO);
      tarB.setText(NLSMessages.ExportWizard_Tar_Save_Button);
      tarB.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
      
      apkB = new Button(buttonsComposite, SWT.RADIO);
      apkB.setText("Save in Android apk format");
      apkB.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
      
      Composite compressTarComposite = new Composite(buttonsComposite, SWT.NONE);
      GridData gd = new GridData(GridData.FILL_HORIZONTAL);
      gd.horizontalSpan = 2;
      gd.horizontalIndent = 8;
      compressTarComposite.setLayoutData(gd);
      compressTarComposite.setLayout(new GridLayout(1, false));
      
      compressB = new Button(compressTarComposite, SWT.CHECK);
      compressB.setText(NLSMessages.ExportWizard_Compress_Button);
      GridData gdcompress = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
      compressB.setLayoutData(gdcompress);
      
      tgzB = new Button(compressTarComposite, SWT.RADIO);
      tgzB.setText(NLSMessages.ExportWizard_Gzip_Save_Button);
      GridData gdbz2B = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
      gdbz2B.horizontalIndent = 8;
      tgzB.setLayoutData(gdbz2B);
      
      bz2B = new Button(compressTarComposite, SWT.RADIO);
      bz2B.setText(NLSMessages.ExportWizard_Bzip2_Save_Button);
      bz2B.setLayoutData(gdbz2B);
      
      // Image precedence: a path given to init(String) wins, then a selected workspace file ending
      // in ".img", then the OUTPUT_IMAGE preference; a selected file of any other type is dropped.
      IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
      
      // Check for preset export image file
      if (exportImage == null && exportFile != null){
        exportImage = exportFile.getLocation().toOSString();
        
        if (!exportImage.endsWith(".img")){
          exportImage = null;
        }
      }
      
      if (exportImage == null){
        exportImage = prefs.getString(OUTPUT_IMAGE);
      }
      
      // Each description is listed under its name, or under its decoded location when it has none,
      // so the combo index equals the list index, which getImageDescription relies on when reading
      // the selection back.
      List<ImageDescription> descriptions = builder.listDescriptions();
      
      // Both the initial image and each description location go through getImageLocation so a file
      // URI and a plain path for the same image compare equal; for example "file:/home/u/a.img"
      // becomes "/home/u/a.img".
      int select = -1;
      
      // Check for image in the image list
      exportImage = getImageLocation(exportImage);
      
      for (int i = 0; i < descriptions.size(); i++) {
        ImageDescription descr = descriptions.get(i);
        String name = descr.getName();
        
        if (name == null){
          try {
            name = ModelHelper.decodeURI(descr.getLocation());
          } catch (URISyntaxException e) {
            Activator.error(e.getMessage(), e);
            name = descr.getLocation();
          }
        }
        workspaceCombo.add(name);
        String location = getImageLocation(descr.getLocation());
        if (exportImage.equals(location)) {
          select = i;
        }
      }
      
      // With no match the image is shown as an external path and the combo defaults to its first
      // entry; with a match the external text stays empty.
      if (select == -1){
        exportImage = getImageLocation(exportImage);
        externalText.setText(exportImage);
        if (descriptions.size() > 0){
          workspaceCombo.select(0);
        }
      } else {
        if (descriptions.size() > 0){
          workspaceCombo.select(select);
        }
      }
      
      // The workspace radio is chosen exactly when the external text is empty, so a matched image
      // or an empty initial value starts in workspace mode with the external controls disabled.
      boolean workspace = externalText.getText().equals("");
      workspaceB.setSelection(workspace);
      externalB.setSelection(!workspace);
      externalText.setEnabled(!workspace);
      browseImageB.setEnabled(!workspace);
      workspaceCombo.setEnabled(workspace);
      
      // Output field -- begin
      String location = prefs.getString("target.image.output.location");
      // These keys are written by saveOutputChanges; an unset string preference reads as empty,
      // which leaves the path blank and selects zip below.
      pathText.setText(location);
      
      // An empty or "zip" format selects zip; "apk", "tar", "tgz" and "bz2" select their radios,
      // and any other value, including the "directory" written by performFinish, selects directory
      // output.
      String format = prefs.getString("target.image.output.format");
      if (!"".equals(format) && !"zip".equals(format)){
        if ("apk".equals(format)){
          apkB.setSelection(true);
          compressB.setEnabled(false);
          tgzB.setEnabled(false);
          bz2B.setEnabled(false);
        } else if ("tar".equals(format)){
          tarB.setSelection(true);
          compressB.setSelection(false);
          tgzB.setEnabled(false);
          bz2B.setEnabled(false);
        } else if ("tgz".equals(format)){
          tarB.setSelection(true);
          compressB.setSelection(true);
          tgzB.setSelection(true);
        } else if ("bz2".equals(format)){
          tarB.setSelection(true);
          bz2B.setSelection(true);
          compressB.setSelection(true);
        } else {
          dirB.setSelection(true);  
          setCompressedEnabled(false, false);
        }
      } else {
        zipB.setSelection(true);
        compressB.setEnabled(false);
        tgzB.setEnabled(false);
        bz2B.setEnabled(false);
      }
      // Output field -- end
      
      workspaceB.addSelectionListener(this);
      workspaceCombo.addSelectionListener(this);
      externalB.addSelectionListener(this);
      browseImageB.addSelectionListener(this);
      externalText.addModifyListener(this);
      
      zipB.addSelectionListener(this);
      apkB.addSelectionListener(this);
      tarB.addSelectionListener(this);
      bz2B.addSelectionListener(this);
      dirB.addSelectionListener(this);
      compressB.addSelectionListener(this);
      pathText.addModifyListener(this);
      browseB.addSelectionListener(this);
    }
    
    /**
     * Adds an ErrorPanel filling the parent, relays out the parent so the panel appears, and marks
     * the page incomplete so Finish stays disabled.
     */
    private void showError(Composite parent, IStatus status) {
      ErrorPanel errorPanel = new ErrorPanel(parent, SWT.NONE, 0);
      errorPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      errorPanel.setStatus(status);
      parent.layout(true);
      setPageComplete(false);
    }

    /**
     * compressB takes both flags; the two compression radios are enabled only when selected is
     * true, gzip takes the selected value and bzip2 is always cleared, so gzip is the default once
     * compression is turned on.
     */
    private void setCompressedEnabled(boolean enabled, boolean selected) {
      compressB.setSelection(selected);
      compressB.setEnabled(enabled);
      
      tgzB.setSelection(selected);
      tgzB.setEnabled(selected);
      bz2B.setSelection(false);
      bz2B.setEnabled(selected);
    }
    
    /**
     * Rewrites the trimmed output path's extension to match the format, after setCompressedEnabled
     * has already updated the compression radios. Example: "out/img.tar" with bzip2 selected
     * becomes "out/img.tar.bz2", and with directory selected becomes "out/img".
     */
    private void udpateExportPath() {
      String path = pathText.getText().trim();
      String[] replaceExtensions = new String[] {EXT_ZIP, EXT_APK, EXT_TAR, EXT_TAR_GZ, EXT_TGZ, EXT_TAR_BZ2, EXT_BZ2};
      if (dirB.getSelection()){
        path = changeExt(path, replaceExtensions, "", null);
      } else if (zipB.getSelection()){
        path = changeExt(path, replaceExtensions, EXT_ZIP, null);
      } else if (apkB.getSelection()){
        path = changeExt(path, replaceExtensions, EXT_APK, null);
      } else if (tarB.getSelection()){
        if (tgzB.getSelection()){
          path = changeExt(path, replaceExtensions, EXT_TGZ, new String[]{EXT_TAR_GZ});
        } else if (bz2B.getSelection()){
          path = changeExt(path, replaceExtensions, EXT_TAR_BZ2, new String[]{EXT_BZ2});
        } else {
          path = changeExt(path, replaceExtensions, EXT_TAR, null);
        }
      }
      
      pathText.setText(path);
    }
    
    /**
     * Matching is case-insensitive and uses the first entry of replaceExtensions the path ends
     * with; a match that equals an alias counts as already correct and leaves the path as is.
     * Examples: "img.ZIP" with ".tgz" gives "img.tgz"; "img.tar.gz" with alias ".tar.gz" stays;
     * "out" with no known suffix gives "out.tgz". Listing ".tar" before ".tar.gz" is harmless
     * because a path ending in ".tar.gz" does not end in ".tar".
     */
    private String changeExt(String path, String[] replaceExtensions, String ext, String[] extAliases){
      String pathLC = path.toLowerCase();
      if (replaceExtensions != null){
        for (int i = 0; i < replaceExtensions.length; i++) {
          String replaceExt = replaceExtensions[i];
          if (pathLC.endsWith(replaceExt)){
            if (extAliases != null){
              for (int k = 0; k < extAliases.length; k++) {
                String alias = extAliases[k];
                if (replaceExt.equals(alias)){
                  return path;
                }
              }
            }
            
            return path.substring(0, path.length() - replaceExt.length()) + ext;
          }
        }
      }
      
      return path + ext; 
    }
    
    /**
     * Workspace mode takes the entry at the combo index from a fresh builder.listDescriptions()
     * call; external mode parses the file through the builder, passing its file URI string as the
     * location. Any failure is logged and yields null, which makes performFinish return false and
     * keep the wizard open; the stream is closed in every case.
     */
    private ImageDescription getImageDescription(){
      Object o = null;
      
      if (workspaceB.getSelection()){
        int index = workspaceCombo.getSelectionIndex();
        if (index >= 0){
          o = (ImageDescription) builder.listDescriptions().get(index);
        }
      } else if (externalB.getSelection()) {
        File file = new File(externalText.getText());
        FileInputStream in = null;
        
        try {
          in = new FileInputStream(file);
          o = getBuilder().createDescription(in, file.toURI().toString());
        } catch (FileNotFoundException e) {
          Activator.error(e.getMessage(), e);
        } catch (CoreException e) {
          Activator.error(e.getMessage(), e);
        } finally {
          FileUtils.close(in);
        }
      }
      
      return (ImageDescription)o;
    }
    
    /**
     * Checks run in order: source image, output path syntax, then existence and creatability of
     * the computed target; the first failure sets an error and returns with the page incomplete.
     * Overwrite cases only set a warning, which stays visible while the page is complete.
     */
    private void validate() {
      // A workspace source needs no further check here; an external source must be an existing
      // regular file.
      if (workspaceB.getSelection()){
        setPageComplete(true);
        setErrorMessage(null);
      } else if (externalB.getSelection()){
        File file = new File(externalText.getText());
        
        if (!file.exists() || !file.isFile()){
          setErrorMessage(NLSMessages.ExportWizard_Image_Location_Error);
          setPageComplete(false);
          return;
        }
        
        setErrorMessage(null);
        setPageComplete(true);
      }
      
      String path = pathText.getText().trim();
      
      if (!PluginUtilities.isValidPath(path)){
        setErrorMessage(NLSMessages.ExportWizard_Export_Location_Error);
        setPageComplete(false);
        return;
      }
      
      // The base name for the export is the combo text in workspace mode, or the external file
      // name without its last extension, e.g. "my.disk.img" gives "my.disk".
      String name = null;
      
      if (workspaceB.getSelection()){
        name = workspaceCombo.getText();
      } else if (externalB.getSelection()){
        name = new File(externalText.getText()).getName();
        if (name.contains(".")){
          name = name.substring(0, name.lastIndexOf("."));
        }
      } 
      
      File export = null;
      
      if (dirB.getSelection()){
        path = getExportLocation(path, name, true, null);
        export = new File(path);
         
        if (export.exists()){
          if (!export.isDirectory()){
            setErrorMessage(NLSMessages.ExportWizard_Export_Locatoin_Exists);
            setPageComplete(false);
            return;
          }
          
          // An existing directory that already holds a "machine" subdirectory gets an overwrite
          // warning; any other existing directory is accepted silently.
          if (new File(export, "machine").isDirectory()){
            setMessage(NLSMessages.ExportWizard_Export_Locatoin_Exists, IMessageProvider.WARNING);
          } else {
            setMessage(null);
          }
          
        } else {
          setMessage(null);
        }
        
        // canCreateDir rejects the path only if it or one of its ancestors is an existing regular
        // file.
        if (!canCreateDir(export)){
          setErrorMessage(NLSMessages.ExportWizard_Export_Location_Creation_Error);
          setPageComplete(false);
          return;
        }
         
      } else {
        // The extension is picked in the same order as performFinish: zip, apk, bzip2, then a
        // checked compress box meaning gzip, else plain tar.
        String ext = null;
        
        if (page1.zipB.getSelection()){
          ext = EXT_ZIP;
        } else if (page1.apkB.getSelection()){
          ext = EXT_APK;
        } else if (page1.bz2B.getSelection()){
          ext = EXT_BZ2;
        } else if (page1.compressB.getSelection()){
          ext = EXT_TGZ;
        } else {
          ext = EXT_TAR;
        }
        
        path = getExportLocation(path, name, false, ext);
        export = new File(path);
         
        // An existing regular file only warns about overwriting; anything else already at that
        // path is an error.
        if (export.exists()){
          if (!export.isFile()){
            setErrorMessage(NLSMessages.ExportWizard_Export_Locatoin_Exists);
            setPageComplete(false);
            return;
          }
          
          setMessage(NLSMessages.ExportWizard_Export_Locatoin_Exists, IMessageProvider.WARNING);  
        } else {
          setMessage(null);
        }
        
        if (!canCreateDir(export.getParentFile())){
          setErrorMessage(NLSMessages.ExportWizard_Export_Location_Creation_Error);
          setPageComplete(false);
          return;
        }
      }
      
      setErrorMessage(null);
      setPageComplete(true);
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////////
  //  Wizard
  ///////////////////////////////////////////////////////////////////////////////
  
  public boolean performFinish() {
    // Unsaved editors are saved first with a prompt; declining keeps the wizard open, and so does
    // a null description from the page.
    IWorkbench workbench = PlatformUI.getWorkbench();
    boolean save = workbench.saveAllEditors(true);
    
    if (!save){
      return false;
    }
    
    // Export descriptions
    final ImageDescription descr = page1.getImageDescription();
    
    if (descr == null){
      return false;
    }
    
    // Formats: "directory", "zip", "apk", "bz2", "tgz", "tar"
    final Map<String,Object> parameters = new Hashtable<String, Object>();
    
    // A one-element array lets the anonymous runnable hand its status back out of the forked
    // operation.
    final IStatus[] status = new IStatus[1];
    
    // The format string passed to the builder and stored in preferences is chosen as directory,
    // zip, apk, bzip2, checked compress meaning gzip, else tar; only directory output leaves ext
    // null.
    String format = null;
    String ext = null;
    boolean dir = false;
    
    // Format for exported image
    if (page1.dirB.getSelection()){
      format = "directory"; //$NON-NLS-1$
      dir = true;
    } else  if (page1.zipB.getSelection()){
      format = "zip"; //$NON-NLS-1$
      ext = EXT_ZIP;
    } else  if (page1.apkB.getSelection()){
      format = "apk"; //$NON-NLS-1$
      ext = EXT_APK;
    } else  if (page1.bz2B.getSelection()){
      format = "bz2"; //$NON-NLS-1$
      ext = EXT_BZ2;
    } else  if (page1.compressB.getSelection()){
      format = "tgz"; //$NON-NLS-1$
      ext = EXT_TGZ;
    } else {
      format = "tar"; //$NON-NLS-1$
      ext = EXT_TAR;
    }
    
    // The target is built from the description's name; for example path "/out", name "a:b" and zip
    // give "/out" plus the separator plus "a_b.zip".
    String location = getExportLocation(page1.pathText.getText(), descr.getName(), dir, ext);
    
    boolean ask = false;
    
    // Check if file exists
    File exportedImageLocatiion = new File(location);
    // For an existing directory the check moves to its "machine" subdirectory; the user is asked
    // to confirm when that target exists or when canCreateDir finds a regular file on its path,
    // and answering no keeps the wizard open.
    if (exportedImageLocatiion.isDirectory()){
      exportedImageLocatiion = new File(exportedImageLocatiion, "machine");
      ask = !canCreateDir(exportedImageLocatiion);
    } else {
      ask = !canCreateDir(exportedImageLocatiion.getParentFile());
    }
    
    if (ask || exportedImageLocatiion.exists()){
      String message = NLS.bind(NLSMessages.ExportWizard_ExportContents, new Object[] { exportedImageLocatiion });
      if (!MessageDialog.openQuestion(null, NLSMessages.ExportWizard_ExportTitle, message)){
        return false;
      }
    }
    
    parameters.put("target.image.output.format", format);
    parameters.put("target.image.output.location", location);
    
    try {
      // Runs forked and cancelable; the first ERROR entry from the description's validation ends
      // the run before generation and becomes the result status.
      getContainer().run(true, true, new IRunnableWithProgress() {
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
          monitor.beginTask(NLSMessages.ExportWizard_Initializing_Image_Builder, 1);
          
          descr.validate();
          
          List<ValidationStatus> vStatus = descr.getStatus();
          
          for (int i = 0; i < vStatus.size(); i++) {
            ValidationStatus vs = vStatus.get(i);
            if (vs.getSeverity() == IStatus.ERROR){
              status[0] = new Status(IStatus.ERROR, "com.zalnoren.tools.builder.ui", vs.getMessage());
              return;
            }
          }
          
          status[0] = page1.getBuilder().generateImage(descr, parameters, monitor);
        }
      });
    } catch (Exception e) {
      // InvocationTargetException, InterruptedException and any runtime exception from the
      // operation become an error status and are logged.
      status[0] = Activator.newStatus(IStatus.ERROR, NLSMessages.ExportWizard_Generate_Image_Status_Error, e);
      Activator.error(NLSMessages.ExportWizard_Generate_Image_Error, e);
    }
    
    // A canceled status triggers nothing further; errors and warnings are shown on the page and by
    // the status manager, info only on the page, and every non-cancel status is logged.
    // Preferences are saved unless the result is an error.
    if (!status[0].isOK()){
      if (!status[0].matches(IStatus.CANCEL)){
        int handlerStyle = StatusManager.LOG;
        
        if (status[0].matches(IStatus.ERROR)){
          page1.setMessage(status[0].getMessage(), IMessageProvider.ERROR);
          handlerStyle |= StatusManager.SHOW;
        } else if (status[0].matches(IStatus.WARNING)){
          page1.setMessage(status[0].getMessage(), IMessageProvider.WARNING);
          handlerStyle |= StatusManager.SHOW;
        } else if (status[0].matches(IStatus.INFO)){
          page1.setMessage(status[0].getMessage(), IMessageProvider.INFORMATION);
        }
        
        if (!status[0].matches(IStatus.ERROR)){
          saveOutputChanges(descr.getLocation(), format);
        }
        
        // The page is kept complete so Finish stays available for another attempt after a failed
        // run.
        page1.setPageComplete(true);
        
        StatusManager.getManager().handle(status[0], handlerStyle);
      }
      
    } else {
      saveOutputChanges(descr.getLocation(), format);
    }
    
    // Only an error status keeps the wizard open; success, warning, info and cancel all close it.
    return !status[0].matches(IStatus.ERROR);
  }
  
  /**
   * The stored output location is the raw path text rather than the resolved file name, so the
   * next run starts from what the user typed; createPageControls reads all three keys back.
   */
  private void saveOutputChanges(String location, String format) {
    IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
    prefs.putValue(OUTPUT_IMAGE, location);
    prefs.putValue("target.image.output.format", format);
    prefs.putValue("target.image.output.location", page1.pathText.getText());
  }

  public void init(IWorkbench workbench,
                   IStructuredSelection selection) {

    setWindowTitle(NLSMessages.ExportWizard_Wizard_Title);

    setNeedsProgressMonitor(true);
    
    // Only an IFile as first selected element is kept; createPageControls ignores it unless it
    // ends in ".img" and no image came through init(String).
    if (selection.getFirstElement() instanceof IFile){
      exportFile = (IFile)selection.getFirstElement();
    }
  }
  
  /**
   * Takes an image location that createPageControls prefers over both the selection and the stored
   * preference.
   */
  public void init(String exportImage) {

    setWindowTitle(NLSMessages.ExportWizard_Wizard_Title);

    setNeedsProgressMonitor(true);
    
    this.exportImage = exportImage;
  }
  
  public void addPages() {
    page1 = new ExportWizardPage(NLSMessages.ExportWizard_Wizard_Page_Title);
    addPage(page1);
  }
  
  /**
   * Finish depends only on the page's completion flag, which validate, showError and performFinish
   * set.
   */
  public boolean canFinish() {
    return page1.isPageComplete();
  }
  
  /**
   * Converts a stored image location to a file system path: strings that are not valid URIs and
   * URIs without a scheme pass through unchanged, and file URIs yield their scheme-specific part.
   * A location starting with "workspace" is looked up under the workspace root and replaced by the
   * member's file system location when the member exists. Example: "file:/home/u/a.img" gives
   * "/home/u/a.img", while a path with backslashes fails URI parsing and is returned unchanged.
   */
  private static String getImageLocation(String location) {
    URI imageLocation = null;
    try {
      imageLocation = new URI(location);
    } catch (URISyntaxException e) {
      // not a valid URI - use it as a plain path
      return location;
    }
    String scheme = imageLocation.getScheme();
    if (scheme != null) {
      if (scheme.equals("file")){
        location = imageLocation.getSchemeSpecificPart();
      } else if (location.startsWith("workspace")){
        location = imageLocation.getSchemeSpecificPart();
        IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(location);
        if (resource != null) {
          location = resource.getLocation().toOSString();
        }
      }
    }
    return location;
  }
  
  /**
   * Without a name the location is returned as typed. For directory output the sanitized name is
   * appended as a subfolder; for file output a location already ending in the requested or any
   * known archive extension is taken as the full file name, otherwise the name and extension are
   * appended. Example: "/out/" with "img" and ".tar" gives "/out/img.tar", while "/out/x.zip"
   * stays even when ".tar" is requested.
   */
  private static String getExportLocation(String location, String name, boolean dir, String ext){
    if (name == null || name.length() == 0){
      return location;
    }
    name = getCorrectFilename(name);
    
    if (dir){
      // A trailing slash or backslash is kept, so "/out/" does not get a second separator.
      if (!location.endsWith("\\") && !location.endsWith("/")){
        location = location + File.separator;
      }
      
      location += name;
    } else {
      String lowCase = location.toLowerCase();
      if (lowCase.endsWith(ext) ||
          lowCase.endsWith(EXT_ZIP) ||
          lowCase.endsWith(EXT_APK) ||
          lowCase.endsWith(EXT_TAR) ||
          lowCase.endsWith(EXT_TGZ) ||
          lowCase.endsWith(EXT_TAR_GZ) ||
          lowCase.endsWith(EXT_TAR_BZ2) ||
          lowCase.endsWith(EXT_BZ2)){
        return location;
      }
      
      if (!location.endsWith("\\") && !location.endsWith("/")){
        location = location + File.separator;
      }
      
      location = location + name + ext;
    } 
    
    return location;
  }
  
  /**
   * Replaces characters that Windows does not allow in file names with underscores and trims
   * surrounding spaces, e.g. "a/b:c " becomes "a_b_c".
   */
  private static String getCorrectFilename(String name){
    return name.replace('\\', '_').replace('/', '_')
        .replace(':', '_').replace('*', '_')
        .replace('?', '_').replace('"', '_')
        .replace('<', '_').replace('>', '_')
        .replace('|', '_').trim();
  }
  
  /**
   * Walks from dir toward the root and returns false for a null start or as soon as an existing
   * regular file is found; reaching an entry without a parent returns true. Only the kind of
   * existing entry is checked, not permissions and not whether the directories exist.
   */
  private static boolean canCreateDir(File dir){
    if (dir == null || dir.isFile()){
      return false;
    }
    
    File parent = dir.getParentFile();
    
    if (parent == null){
      return true;
    }
    
    return canCreateDir(parent);
  }
}
