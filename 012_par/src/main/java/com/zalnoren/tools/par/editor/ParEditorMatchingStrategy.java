package com.zalnoren.tools.par.editor;

import com.zalnoren.tools.par.IParConstants;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.ResourceUtil;

/**
 * This strategy controls whether an editor matches any given editor input.
 * The matching conditions for PAR files are:
 * <ul>
 * <li>The editor input is a part of the same project</li> 
 * <li>A provisioning.xml file matches when its META-INF folder lies in the same folder as the edited file</li>
 * <li>A .tgt or .mprm file matches when the edited file is the PAR file of the project</li>
 * </ul>
 */
public final class ParEditorMatchingStrategy implements IEditorMatchingStrategy {

    @Override
    public boolean matches(IEditorReference aEditorRef, IEditorInput aInput) {
        // Only workspace file inputs can match.
        if(!(aInput instanceof IFileEditorInput)) {
            return false;
        }

        try {
            IEditorInput editorInput = aEditorRef.getEditorInput();
            if (aInput.equals(editorInput)) {
                return true;
            }

            // Both inputs must resolve to workspace files in the same project.
            IFile inputFile = ResourceUtil.getFile(aInput);
            IFile editorFile = ResourceUtil.getFile(editorInput);
            if (inputFile == null || editorFile == null || !inputFile.getProject().equals(editorFile.getProject())) {
                return false;
            }

            // try provisioning.xml
            IContainer parent = inputFile.getParent();
            // A provisioning.xml matches only inside a META-INF folder that sits beside the edited
            // file. Any other provisioning.xml never matches.
            if (inputFile.getName().equals("provisioning.xml")) { //$NON-NLS-1$
                if (parent instanceof IFolder && "META-INF".equals(parent.getName()) //$NON-NLS-1$
                        && parent.getParent().equals(editorFile.getParent())) {
                    return true;
                }
                return false;
            }

            IProject project = inputFile.getProject();
            // A .tgt file matches only when this editor shows the project's PAR file at PAR_PATH.
            if ("tgt".equals(inputFile.getFileExtension())) { //$NON-NLS-1$
                IFile file = project.getFile(IParConstants.PAR_PATH);
                if (file.exists() && editorFile.equals(file)) {
                    return true;
                }
                return false;
            }

            if ("mprm".equals(inputFile.getFileExtension())) { //$NON-NLS-1$
                IFile file = project.getFile(IParConstants.PAR_PATH);
                if (file.exists() && editorFile.equals(file)) {
                    return true;
                }
                return false;
            }

        } catch (PartInitException e) {
            return false;
        }

        // Other files of the same project do not match.
        return false;
    }
}
