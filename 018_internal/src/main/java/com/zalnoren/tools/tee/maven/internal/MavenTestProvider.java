/*
 * Decides which m2e-managed workspace projects are testcase projects by scanning each loaded Maven
 * model's declared dependencies for a fixed set of group/artifact pairs. Both public checks funnel
 * into the private static isTestcase(facade), which rejects "pom" packaging and treats a failed or
 * null model load as "not a testcase". getTestcaseBundle maps a project to a bundle through a key
 * from MavenHelper and the BundlesProvider singleton. No state is kept between calls; each call
 * queries the m2e project registry afresh.
 */
package com.zalnoren.tools.tee.maven.internal;

import com.zalnoren.tools.rlauncher.configuration.BundlesProvider;
import com.zalnoren.tools.rlauncher.configuration.IBundle;
import com.zalnoren.tools.rlauncher.maven.MavenHelper;
import com.zalnoren.tools.tee.ITestProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.maven.model.Dependency;
import org.apache.maven.project.MavenProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.m2e.core.project.IMavenProjectFacade;
import org.eclipse.m2e.core.project.IMavenProjectRegistry;

/**
 * Provides maven projects that define testcases. The provider checks projects'
 * dependencies to determine whether the project is a testcase project. The
 * testcases are determined using well-known dependencies to TEE.
 * 
 */
public class MavenTestProvider implements ITestProvider {
    /**
     * Each row holds a group ID at index 0 followed by the artifact IDs accepted under that group;
     * for example junit:junit matches row 0 at index 1.
     */
    private static final String[][] TC_DEPENDENCIES = new String[][] {
            {"junit", "junit"},
            {"com.zalnoren.mbs.tee", "com.zalnoren.mbs.tee.tfw.assertion", "com.zalnoren.mbs.tee.tfw.junit",
                    "com.zalnoren.mbs.tee.tfw.osgi.r40", "com.zalnoren.mbs.tee.tfw.osgi.r42",
                    "com.zalnoren.mbs.tee.tfw.reference"}
    };

    @Override
    public boolean isTestcase(IProject project) {
        // Null projects and projects not registered with m2e are reported as non-testcases instead
        // of raising.
        if (project == null) {
            return false;
        }
        IMavenProjectRegistry projectRegistry = MavenPlugin.getMavenProjectRegistry();
        IMavenProjectFacade facade = projectRegistry.getProject(project);
        if (facade == null) {
            return false;
        }
        return isTestcase(facade);
    }

    @Override
    public List<IProject> getAllTestcaseProjects() {
        List<IProject> results = new ArrayList<IProject>();
        IMavenProjectRegistry projectRegistry = MavenPlugin.getMavenProjectRegistry();
        IMavenProjectFacade[] facades = projectRegistry.getProjects();
        // Results keep the registry's array order; facades that do not match are skipped.
        for (IMavenProjectFacade facade : facades) {
            if (isTestcase(facade)) {
                results.add(facade.getProject());
            }
        }
        return results;
    }

    @Override
    public IBundle getTestcaseBundle(IProject project) throws CoreException {
        IMavenProjectRegistry projectRegistry = MavenPlugin.getMavenProjectRegistry();
        IMavenProjectFacade facade = projectRegistry.getProject(project);
        // Returns null for a project that m2e does not manage, so callers must handle a missing
        // bundle.
        if (facade == null) {
            return null;
        }
        String bundleKey = MavenHelper.getBundleKey(facade);
        return BundlesProvider.getInstance().getBundle(bundleKey);
    }

    /**
     * @param facade
     *            the project to check
     * @return boolean - true if the project is a testcase; false otherwise
     */
    private static boolean isTestcase(IMavenProjectFacade facade) {
        // Modules with pom packaging are excluded even when they declare a matching dependency.
        if ("pom".equals(facade.getPackaging())) {
            return false;
        }
        MavenProject mvnProject;
        try {
            mvnProject = facade.getMavenProject(new NullProgressMonitor());
        } catch (CoreException e) {
            // A model load failure is swallowed, and the project is treated as not a testcase.
            return false;
        }
        if (mvnProject == null) {
            return false;
        }

        List<Dependency> dependencies = mvnProject.getDependencies();
        for (Dependency dependency : dependencies) {
            String groupId = dependency.getGroupId();
            String artifactId = dependency.getArtifactId();

            // A match needs the group to equal a row's first entry and the artifact to appear
            // later in that row; the first hit returns at once, so
            // com.zalnoren.mbs.tee:com.zalnoren.mbs.tee.tfw.junit matches row 1 at index 2.
            for (String[] dep : TC_DEPENDENCIES) {
                if (dep[0].equals(groupId)) {
                    for (int i = 1; i < dep.length; i++) {
                        if (dep[i].equals(artifactId)) {
                            return true;
                        }
                    }
                }
            }
        }
        // Also reached when the project declares no dependencies.
        return false;
    }

}
