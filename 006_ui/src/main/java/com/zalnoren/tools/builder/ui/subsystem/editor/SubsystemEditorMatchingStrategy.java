/*
 * Decides whether an open editor can be reused for a file input. Equal inputs always match.
 * Otherwise both files must exist, belong to the same project, and each be named subsystem.xml,
 * SUBSYSTEM.MF or DEPLOYMENT.MF. For example, opening SUBSYSTEM.MF while the editor shows
 * subsystem.xml of the same project returns true, so the workbench reuses that editor.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.ResourceUtil;

/**
 * An IEditorMatchingStrategy implementation that matches an editor with a
 * subsystem metadata file of the same project
 */
public final class SubsystemEditorMatchingStrategy implements
        IEditorMatchingStrategy {

    @Override
    public boolean matches(IEditorReference editorRef, IEditorInput input) {
        // Inputs that are not workspace files never match.
        if (!(input instanceof IFileEditorInput)) {
            return false;
        }

        try {
            // Reading a reference's input can throw PartInitException; that is caught below and
            // treated as no match.
            IEditorInput editorInput = editorRef.getEditorInput();
            if (input.equals(editorInput)) {
                return true;
            }

            IFile inputFile = ResourceUtil.getFile(input);
            if (inputFile == null || !inputFile.exists()) {
                return false;
            }

            IFile editorFile = ResourceUtil.getFile(editorInput);
            if (editorFile == null || !editorFile.exists()) {
                return false;
            }

            IProject project = inputFile.getProject();
            if (!project.equals(editorFile.getProject())) {
                return false;
            }

            // Only file names are compared, so a file with one of these names in any folder of the
            // project matches.
            if (isSystemMetadataFile(inputFile)
                    && isSystemMetadataFile(editorFile)) {
                return true;
            }
        } catch (PartInitException e) {
            // ignore invalid editor references
        }

        return false;
    }


    private static boolean isSystemMetadataFile(IFile inputFile) {
        // Exact, case-sensitive comparison: a file named subsystem.MF does not qualify.
        if (("subsystem.xml".equals(inputFile.getName())) //$NON-NLS-1$
                || ("SUBSYSTEM.MF".equals(inputFile.getName())) //$NON-NLS-1$
                || ("DEPLOYMENT.MF".equals(inputFile.getName()))) { //$NON-NLS-1$
            return true;
        }

        return false;
    }
}
