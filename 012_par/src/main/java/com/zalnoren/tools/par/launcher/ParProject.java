/*
 * Presents a workspace project with a par file as a launchable bundle. Its key and name are
 * computed once, at construction, from the project's par model. The key is "par:" plus the model's
 * content id, or "par:" plus the project name when the model or content id is missing. equals and
 * contentEquals compare by this key, which is how BundlesListProvider matches par references.
 * getSourceContainers reads the model again and gathers source containers from the bundles it
 * lists, resolving them through the shared BundlesProvider instance.
 */
package com.zalnoren.tools.par.launcher;

import com.zalnoren.tools.par.Activator;
import com.zalnoren.tools.par.IParConstants;
import com.zalnoren.tools.par.model.IParModel;
import com.zalnoren.tools.par.model.ParBundle;
import com.zalnoren.tools.par.model.ParModel;
import com.zalnoren.tools.rlauncher.configuration.AbstractBundle;
import com.zalnoren.tools.rlauncher.configuration.BundlesProvider;
import com.zalnoren.tools.rlauncher.configuration.IBundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;

/**
 * Represent upr file as bundle to be used by launch configuration.
 */
final class ParProject extends AbstractBundle {
    private final IProject project;
    private final String cachedKey;
    private final String cachedName;

    ParProject(final BundlesListProvider aProvider, final IProject aProject) {
        super(aProvider);

        // This must be set before getModel is called below, because getModel reads the par file
        // from this project.
        this.project = aProject;

        // Traced values: a project "app" without a par file gives key "par:app" and name "app".
        // Content id "com.x" with version "1.0" gives "par:com.x" and "com.x (1.0)". Content id
        // "com.x" with a null version gives key "par:com.x" but keeps the name "app".
        String contentId = aProject.getName();
        String name = contentId;

        final IParModel parModel = getModel();
        if (parModel != null) {
            final String parContentId = parModel.getContentId();
            if (parContentId != null && !parContentId.isEmpty()) {
                contentId = parContentId;
                String version = parModel.getVersion();
                if (version != null) {
                    name = contentId + ' ' + '(' + version + ')';
                }
            }
        }
        // The "par:" prefix is what contentEquals adds to a reference, so par entries in other
        // models can match this key.
        this.cachedKey = new StringBuilder("par:").append(contentId).toString();
        this.cachedName = name;
    }

    public String getKey() {
        return cachedKey;
    }

    public String getName() {
        return cachedName;
    }

    public Object getBundleObject() {
        return project;
    }

    public String getSymbolicName() {
        return cachedName;
    }

    /**
     * Walks the model's bundle entries and skips "par" and "file" schemes. Workspace and target
     * entries become "pdetarget:ws:<id>" and "pdetarget:tp:<id>", and any other scheme stays
     * "<scheme>:<id>", for example "maven:foo". Keys the root provider cannot resolve contribute
     * nothing, and a missing model yields an empty array.
     */
    public ISourceContainer[] getSourceContainers() throws CoreException {
        IParModel parModel = getModel();
        if (parModel != null) {
            BundlesProvider rootProvider = BundlesProvider.getInstance();
            List<ISourceContainer> result = new ArrayList<ISourceContainer>();
            for (ParBundle bundle : parModel.getBundles()) {
                String scheme = bundle.getScheme();
                // Nested upr files and file based bundles are skipped
                if (!ParBundle.SCHEME_PAR.equals(scheme) && !ParBundle.SCHEME_FILE.equals(scheme)) {
                    String id = bundle.getUrl();
                    String bundleKey;
                    if (ParBundle.SCHEME_WORKSPACE.equals(scheme)) {
                        bundleKey = ParBundle.PREFIX + "ws" + ':' + id;
                    } else if (ParBundle.SCHEME_TARGET_PLATFORM.equals(scheme)) {
                        bundleKey = ParBundle.PREFIX + "tp" + ':' + id;
                    } else {
                        bundleKey = scheme + ':' + id;
                    }
                    IBundle nextBundle = rootProvider.getBundle(bundleKey);
                    if (nextBundle != null) {
                        result.addAll(Arrays.asList(nextBundle.getSourceContainers()));
                    }
                }
            }
            return result.toArray(new ISourceContainer[result.size()]);
        }
        return new ISourceContainer[0];
    }

    @Override
    public boolean equals(final Object aObject) {
        // Only ParProject instances can be equal. Two instances for different projects are equal
        // when their keys match.
        if (!(aObject instanceof ParProject)) {
            return false;
        }

        if (this == aObject) {
            return true;
        }

        final ParProject obj = (ParProject) aObject;
        return getKey().equals(obj.getKey());
    }

    /**
     * Example: aRef "com.x" matches a project whose key is "par:com.x". A null aRef never matches.
     */
    public boolean contentEquals(final String aRef) {
        if (aRef == null) {
            return false;
        }
        final String aKey = new StringBuilder("par:").append(aRef.toString()).toString();
        return aKey.equals(getKey());
    }

    /**
     * Builds a new ParModel on every call, with no caching. It returns null when the par file is
     * absent, or when ParModel throws a CoreException, which is logged.
     */
    IParModel getModel() {
        final IFile parFile = project.getFile(IParConstants.PAR_PATH);
        if (parFile.exists()) {
            try {
                return new ParModel(parFile);
            } catch (final CoreException cex) {
                Activator.error(cex.getMessage(), cex);
            }
        }
        return null;
    }

}
