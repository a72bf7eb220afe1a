package com.zalnoren.tools.tee.internal.refactoring;

import com.zalnoren.tools.tee.internal.Activator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;

/**
 * {@link TextFileChange} that updates the value of the TestCase-Class and Export-Package
 * headers.
 */
public final class BundleManifestLazyChange extends TextFileChange {
	/**
	 * The new name of the test type file
	 */
	private final String newTestName;
	
	/**
	 * If package with the new test name has to be exported
	 */
	private final boolean updateExportPackage;
	
	/**
	 * Constructor
	 * @param aNewTestName The new name of the test type file
	 * @param manifest The manifest to update
	 * @param aUpdateExportPackage If package with the new test name has to be exported
	 * @throws CoreException Thrown if the edit can not be created for the
	 *             {@link IFile}
	 */
	public BundleManifestLazyChange(final String aNewTestName, final IFile manifest, final boolean aUpdateExportPackage) 
		throws CoreException {
		
		super("", manifest);
		this.newTestName = aNewTestName;
		this.updateExportPackage = aUpdateExportPackage;
		
		// Edits are built here so the change can be previewed, and built again in perform against
		// the document as it is then.
		updateTestClassChange(new NullProgressMonitor());
	}
	
	@Override
	public Change perform(IProgressMonitor pm) throws CoreException {
		SubMonitor monitor = SubMonitor.convert(pm, 2);
		
		// Rebuilding right before the text is applied keeps offsets in line with any edits made to
		// the manifest since construction.
		updateTestClassChange(monitor.newChild(1));
		
		return super.perform(monitor.newChild(1));
	}
	
	/**
	 * Finds the TestCase-Class and Export-Package header regions and replaces the edit tree's
	 * children with replacement edits for them.
	 */
	private void updateTestClassChange(IProgressMonitor monitor) throws CoreException {
		monitor.beginTask("", 3);
		
		IDocument document = null;
		try {
			document = acquireDocument(new SubProgressMonitor(monitor, 1));
			
			IRegion tcClassRegion = null;
			int tcClassLength = -1;
			boolean tcClassReached = false;
			int exportPackageStart = -1;
			int exportPackageLenght = -1;
			boolean exportPackageReached = false;
			StringBuilder exportPackage = new StringBuilder();
			
			int numLines = document.getNumberOfLines();
			for (int i = 0; i < numLines; i++) {
				IRegion line = document.getLineInformation(i);
				String content = document.get(line.getOffset(), line.getLength());
				if (content == null) {
					exportPackageReached = false;
					continue;
				}
				
				// Any line containing the name matches, and the last such line wins.
				if (content.indexOf("TestCase-Class") != -1) {
					tcClassRegion = line;
					tcClassLength = line.getLength();
					tcClassReached = true;
				} else if (tcClassReached && content.length() > 0 && content.charAt(0) == ' ') {
					tcClassLength = line.getOffset() + line.getLength() - tcClassRegion.getOffset();
				} else {
					tcClassReached = false;
				}
				
				if (this.updateExportPackage) {
					if (content.indexOf("Export-Package") != -1) {
						exportPackageStart = line.getOffset();
						exportPackageLenght = line.getLength();
						exportPackage.append(content);
						exportPackageReached = true;
					} else {
						// Manifest continuation lines begin with a space. Each one adds its own
						// delimiter length in place of the one ending the previous line, so with
						// uniform delimiters the region ends just after the last continuation
						// text.
						if (content.length() > 0 && content.charAt(0) == ' ' && exportPackageReached) {
							exportPackage.append(content);
							String delim = document.getLineDelimiter(i);
							int delimLength = delim != null ? delim.length() : 0;
							exportPackageLenght += line.getLength() + delimLength;
						} else {
							exportPackageReached = false;
						}
					}
				}
			}

			TextEdit root = this.getEdit();
			if (root == null) {
				root = new MultiTextEdit();
				this.setEdit(root);
			}
			
			// Clearing first keeps a second call from stacking duplicate edits.
			root.removeChildren();
			
			if (tcClassRegion != null) {
				String tcClassName = "TestCase-Class: " + this.newTestName;
				root.addChild(new ReplaceEdit(tcClassRegion.getOffset(), tcClassLength, tcClassName));
			}
			
			if (updateExportPackage && exportPackageStart != -1) {
				int packageIndex = this.newTestName.lastIndexOf('.');
				if (packageIndex == -1) {
					// A test name without a dot ends the method here, so Export-Package gets no
					// edit. The finally block still releases the document.
					return;
				}
				String newPackageName = this.newTestName.substring(0, packageIndex);
				// Nothing changes if the package is already listed. The joined text has no line
				// breaks: "Export-Package: a," plus " b" with new name "c.T" becomes
				// "Export-Package: a, b, c" on one line.
				if (!isPackageExported(exportPackage.toString(), newPackageName)) {
					exportPackage.append(',');
					exportPackage.append(' ');
					exportPackage.append(newPackageName);
					root.addChild(new ReplaceEdit(exportPackageStart, exportPackageLenght, exportPackage.toString()));
				}
			}
		} catch (BadLocationException e) {
			throw Activator.newCoreException(e.getMessage(), e);
		} catch (MalformedTreeException e) {
			throw Activator.newCoreException(e.getMessage(), e);
		} finally {
			// Releasing in finally means a failed scan or edit still gives back the acquired
			// document.
			releaseDocument(document, new SubProgressMonitor(monitor, 1));
			monitor.done();
		}
	}
	
	/**
	 * Tells whether the given package name is listed as a package in the joined Export-Package
	 * header.
	 */
	private static boolean isPackageExported(final String header, final String packageName) {
		String value = header.substring(header.indexOf(':') + 1);
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i <= value.length(); i++) {
			if (i < value.length() && value.charAt(i) == '"') {
				quoted = !quoted;
			} else if (i == value.length() || (value.charAt(i) == ',' && !quoted)) {
				for (String part : value.substring(start, i).split(";")) {
					if (part.trim().equals(packageName)) {
						return true;
					}
				}
				start = i + 1;
			}
		}
		return false;
	}
}
