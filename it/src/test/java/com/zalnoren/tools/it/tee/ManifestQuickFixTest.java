/*
 * Builds a TEE project whose manifest lacks TestCase-Version, adds the TEE nature and builds
 * again, and expects exactly one TEE problem marker on the manifest with the missing-header
 * message. It then asks the IDE's marker help registry for resolutions on the UI thread and runs
 * the only one. Last, it checks that the header now holds "1.0.0" and that an incremental build
 * leaves no marker.
 */
package com.zalnoren.tools.it.tee;

import static org.junit.Assert.assertEquals;

import com.zalnoren.tools.tee.internal.ConfigurateTEENature;
import com.zalnoren.tools.tee.internal.ProjectUtility;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

/**
 * Job 2: the TEE manifest verifier of a TEE project marks the missing TestCase-Version header, and the quick fix the
 * IDE offers for the marker adds it.
 */
public class ManifestQuickFixTest {

  @Test
  public void missingHeaderIsMarkedAndFixed() throws Exception {
    // The workbench must run before the TEE plug-in activates, because SWT allows one display per
    // process.
    Fixtures.display();
    IProject project = Fixtures.teeProject("zl.tee.job2", //$NON-NLS-1$
        Fixtures.TEE_HEADERS.replace("TestCase-Version: 1.0.0\n", "")); //$NON-NLS-1$ //$NON-NLS-2$
    // The nature is added only after teeProject has built once, so a full build is needed again
    // for the TEE problem marker to appear.
    new ConfigurateTEENature(project).run(new NullProgressMonitor());
    project.build(IncrementalProjectBuilder.FULL_BUILD, null);
    IFile manifest = ProjectUtility.getPDEManifestFile(project);
    // With false and DEPTH_ZERO, only markers of exactly this type on the manifest file itself are
    // counted.
    IMarker[] markers = manifest.findMarkers("com.zalnoren.tools.tee.problem", false, IResource.DEPTH_ZERO); //$NON-NLS-1$
    assertEquals(1, markers.length);
    assertEquals("Missing required header TestCase-Version", markers[0].getAttribute(IMarker.MESSAGE)); //$NON-NLS-1$

    // The resolutions are looked up and run on the UI thread through Fixtures.ui.
    IMarkerResolution[] fixes = Fixtures.ui(() -> IDE.getMarkerHelpRegistry().getResolutions(markers[0]));
    assertEquals(1, fixes.length);
    Fixtures.ui(() -> {
      fixes[0].run(markers[0]);
      return null;
    });
    assertEquals("1.0.0", ProjectUtility.getPDEManifest(project).get("TestCase-Version")); //$NON-NLS-1$ //$NON-NLS-2$
    // The rebuild shows that the fixed header removes the marker.
    project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
    assertEquals(0, manifest.findMarkers("com.zalnoren.tools.tee.problem", false, IResource.DEPTH_ZERO).length); //$NON-NLS-1$
  }
}
