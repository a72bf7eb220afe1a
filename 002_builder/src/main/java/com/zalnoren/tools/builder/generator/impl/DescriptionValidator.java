/*
 * Checks an image description against the installation data and collects validation statuses. The
 * constructor captures the selected platforms, JVM scripts, bundles and resources. validate first
 * reports missing selections and VMs that suit none of the selected platforms, and stops there if
 * anything was found. Otherwise it works out the packages the image needs, checks each one's VM
 * scripts, Java libraries and native libraries, and then checks bundles and resource target paths.
 * Packages that fail a check are recorded, so getExcludedPackageIds gives a meaningful answer only
 * after validate has run.
 */
package com.zalnoren.tools.builder.generator.impl;

import com.zalnoren.tools.builder.BundleComponent;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.ResourceComponent;
import com.zalnoren.tools.builder.ScriptComponent;
import com.zalnoren.tools.builder.VMComponent;
import com.zalnoren.tools.builder.generator.components.Javalib;
import com.zalnoren.tools.builder.generator.components.Nativelib;
import com.zalnoren.tools.builder.generator.components.SDKBundle;
import com.zalnoren.tools.builder.internal.model.PlatformModelImpl;
import com.zalnoren.tools.builder.internal.model.ScriptModelImpl;
import com.zalnoren.tools.builder.internal.model.VMModelImpl;
import com.zalnoren.tools.builder.model.ValidationStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

/**
 * This class is responsible for image description validation.
 */
class DescriptionValidator {

    private final InstallationData install;

    private final ImageDescription image;

    private final Map<String, Object> options;

    /**
     * Statuses in the order they are found; addStatus keeps out any entry equal to one already
     * present.
     */
    private final List<ValidationStatus> statusList = new ArrayList<ValidationStatus>();

    /**
     * validate replaces this with an empty list when nothing is selected, so the later loops can
     * iterate it without a null test.
     */
    private List<PlatformComponent> platforms;

    /**
     * Selected JVM scripts, matched by script directory and id attribute against package scripts
     * and Java library VM ids.
     */
    private List<ScriptComponent> jvms;

    /**
     * A separate copy of the description's bundle components, iterated by getRequiredPackages and
     * checkBundles.
     */
    private final List<BundleComponent> bundles;

    private final List<ResourceComponent> resources;

    /**
     * Ids of packages that failed a check, each stored once in the order of its first failure.
     */
    private final List<String> excludePackageIds = new ArrayList<String>();

    /**
     * Only reads the description; no check runs until validate is called.
     */
    DescriptionValidator(InstallationData install, ImageDescription image, Map<String, Object> options) {
        this.install = install;
        this.image = image;
        this.options = image.getAttributes();
        platforms = image.getComponents(PlatformComponent.class);
        jvms = image.getComponents(ScriptComponent.class);
        bundles = new ArrayList<BundleComponent>(image.getComponents(BundleComponent.class));
        resources = image.getComponents(ResourceComponent.class);
    }

    /**
     * Returns the collected statuses, and the list is never empty: either at least one problem, or
     * a single OK status.
     */
    List<ValidationStatus> validate() {
        if (platforms == null || platforms.size() == 0) {
            addStatus(image, IStatus.ERROR, "No platform selected in the image description");
            platforms = Collections.emptyList();
        }
        if (jvms == null || jvms.size() == 0) {
            addStatus(image, IStatus.ERROR, "No JVM scripts selected in the image description");
            jvms = Collections.emptyList();
        }
        if (bundles == null || bundles.size() == 0) {
            addStatus(image, IStatus.ERROR, "No bundles selected in the image description");
            jvms = Collections.emptyList();
        }
        checkIncludedJres();
        // Every status recorded so far is an error, so a missing selection or an incompatible VM
        // ends validation before any package is checked.
        if (statusList.size() > 0) {
            return statusList;
        }
        // The tooling option must hold a Boolean if present; a value of another type would throw
        // ClassCastException, and an absent value means false.
        boolean tooling = options != null
                && options.get("com.zalnoren.tools.builder.includeTooling") != null
                && ((Boolean) options.get("com.zalnoren.tools.builder.includeTooling")).booleanValue();
        List<PackageData> requiredPackages = getRequiredPackages(tooling);
        for (PackageData pack : requiredPackages) {
            checkPackage(pack);
        }
        checkBundles();
        checkResources();
        // A clean run yields one OK status with a null element and an empty message.
        if (statusList.size() == 0) {
            // no errors
            addStatus(null, IStatus.OK, "");
        }
        return statusList;
    }

    /**
     * Picks packages by include condition: ALWAYS packages are taken as is, BUNDLES packages only
     * when a selected bundle belongs to them, and SPECIAL packages when checkForInclude accepts
     * the options. Any other condition leaves the package out.
     */
    private List<PackageData> getRequiredPackages(boolean tooling) {
        List<PackageData> res = new ArrayList<PackageData>();
        for (PackageData pd : install.getPackages()) {
            switch (pd.getIncludeCondition()) {
                case ALWAYS:
                    res.add(pd);
                    break;
                case BUNDLES:
                    // Each selected bundle is resolved to an SDK bundle by symbolic name and
                    // version; for example, if a selected bundle resolves to one whose package id
                    // is "core", the package "core" is added once and the inner break stops the
                    // search.
                    for (BundleComponent bc : bundles) {
                        SDKBundle b = install.getBundle(bc.getSymbolicName(), bc.getVersion());
                        if (b != null && pd.getId().equals(b.getPkgId())) {
                            res.add(pd);
                            break;
                        }
                    }
                    break;
                case SPECIAL:
                    if (options != null && pd.checkForInclude(options)) {
                        res.add(pd);
                    }
                    break;
                default:
                    break;
            }
        }
        return res;
    }

    /**
     * Relies on contains, so a status equal to one already recorded is dropped rather than
     * duplicated.
     */
    private void addStatus(Object element, int severity, String message) {
        ValidationStatus toAdd = new ValidationStatus(element, severity, message);
        if (!statusList.contains(toAdd)) {
            statusList.add(toAdd);
        }
    }

    /**
     * Severity comes from the package: ERROR maps to an error, any other value except NONE maps to
     * a warning, and NONE or a null package records no status at all.
     */
    private void addStatus(Object element, String message, PackageData pack) {
        PackageData.IncompatibilityStatus incStatus = PackageData.IncompatibilityStatus.NONE;
        if (pack != null) {
            incStatus = pack.getStatusOnBadImage();
        }
        if (incStatus != PackageData.IncompatibilityStatus.NONE) {
            addStatus(element,
                    incStatus == PackageData.IncompatibilityStatus.ERROR
                            ? IStatus.ERROR
                            : IStatus.WARNING,
                    message);
        }
        // The package is marked excluded even when its status is NONE and no message is recorded;
        // a null package marks nothing.
        if (pack != null && !excludePackageIds.contains(pack.getId())) {
            excludePackageIds.add(pack.getId());
        }
    }

    /**
     * Only VMs bundled into the image are checked; a VM counts as external only when its
     * externalJre attribute is Boolean true.
     */
    private void checkIncludedJres() {
        List<VMComponent> vms = image.getComponents(VMComponent.class);
        if (vms == null) {
            return;
        }
        for (Iterator it = vms.iterator(); it.hasNext(); ) {
            VMComponent vm = (VMComponent) it.next();
            if (vm.getAttribute("com.zalnoren.tools.builder.externalJre") == null
                    || !((Boolean) vm.getAttribute("com.zalnoren.tools.builder.externalJre")).booleanValue()) {
                // check incompatibility
                boolean compat = false;
                PlatformComponent inc = null;
                for (Iterator it1 = platforms.iterator(); it1.hasNext(); ) {
                    PlatformComponent platform = (PlatformComponent) it1.next();
                    if (VMModelImpl.isCompatible(vm, platform)) {
                        compat = true;
                        break;
                    }
                    // Remembers the last platform checked that rejected this VM, so the message
                    // names that platform.
                    inc = platform;
                }
                // With no platforms, inc stays null and nothing is reported, since the missing
                // platform was already reported as an error.
                if (!compat && inc != null) {
                    // adding incompatible jvm
                    addStatus(vm, IStatus.ERROR, "Selected JVM to add to the image is incompatible with target platform " +
                            new PlatformModelImpl(inc));
                }
            }
        }
    }

    private void checkPackage(PackageData pack) {
        // Each check may record a status and mark the package excluded; the checks run in this
        // order, and later ones still run after an earlier failure.
        checkVms(pack);
        checkJavalibs(pack);
        checkNativeLibs(pack);
    }

    private void checkVms(PackageData pack) {
        if (jvms == null) {
            return;
        }
        List<ScriptModelImpl> packScripts = pack.getJvmScripts();
        // A package with no scripts is treated as compatible with all JVMs, so it is never
        // reported here.
        if (packScripts == null || packScripts.size() == 0) {
            // if no jvms specified for the package - compatible with all jvms
            return;
        }
        boolean foundMatch = false;
        for (ScriptModelImpl packScript : packScripts) {
            // check if package script has a match in selected
            String packBase = (String) packScript.getAttribute("com.zalnoren.tools.builder.jvmComponent.scriptDir");
            String packAlias = (String) packScript.getAttribute("com.zalnoren.tools.builder.idAttribute");
            for (ScriptComponent selectedScript : jvms) {
                String selBase = (String) selectedScript.getAttribute("com.zalnoren.tools.builder.jvmComponent.scriptDir");
                String selAlias = (String) selectedScript.getAttribute("com.zalnoren.tools.builder.idAttribute");
                // Comparison treats two nulls as equal; for example, package script (dir "a", id
                // null) matches a selected script (dir "a", id null) but not one with id "x".
                if ((packBase == selBase || (packBase != null && packBase.equals(selBase)))
                        && (packAlias == selAlias || (packAlias != null && packAlias.equals(selAlias)))) {
                    foundMatch = true;
                    break;
                }

            }
            if (foundMatch) {
                break;
            }
        }
        if (!foundMatch) {
            addStatus(image, "Functionality " + pack.getId() + " does not support any of the VMs selected for this image",
                    pack);
        }
    }

    /**
     * Runs two passes over the non-excluded libraries, one against the selected JVMs and one
     * against the selected platforms, and reports each pass that finds no match.
     */
    private void checkJavalibs(PackageData pack) {
        List<Javalib> packLibs = pack.getJavalibs();
        if (packLibs == null || packLibs.size() == 0) {
            return;
        }
        boolean allOptional = true;
        if (jvms != null) {
            boolean found = false;
            for (Javalib jlib : packLibs) {
                if (jlib.isExcludedFromImage()) {
                    continue;
                }
                // allOptional is updated only in the VM pass and stops changing once that pass
                // finds a match; the platform pass below reuses its value.
                allOptional &= jlib.isOptional();
                List<String> jvmIds = jlib.getJvms();
                for (ScriptComponent scr : jvms) {
                    // A library with no JVM list suits every JVM; otherwise a selected script
                    // matches when its id attribute is in that list.
                    if (jvmIds == null ||
                            jvmIds.contains(scr.getAttribute("com.zalnoren.tools.builder.idAttribute"))) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            // Only reported when at least one examined library is mandatory; a package of only
            // optional libraries passes even with no match.
            if (!found && !allOptional) {
                // no libs for selected jvms
                addStatus(image, "Functionality " + pack.getId() + " includes Java libraries that are not compatible " +
                        "with the selected VM(s) for the image", pack);
            }
        }
        if (platforms != null) {
            boolean found = false;
            for (Javalib jlib : packLibs) {
                if (jlib.isExcludedFromImage()) {
                    continue;
                }
                List<PlatformModelImpl> jlibPlatforms = jlib.getPlatforms();
                // A library with no platform list suits every platform, so the pass succeeds at
                // once.
                if (jlibPlatforms == null) {
                    found = true;
                    break;
                }
                for (PlatformModelImpl pm : jlibPlatforms) {
                    for (PlatformComponent selected : platforms) {
                        if (pm.matches(selected)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            if (!found && !allOptional) {
                // no libs for selected platform
                addStatus(image, "Functionality " + pack.getId() + " includes Java libraries that are not compatible " +
                        "with the selected target platform(s)", pack);
            }
        }
    }

    /**
     * Reports only when at least one library is not excluded, at least one non-excluded library is
     * mandatory, and none of them matches a selected platform.
     */
    private void checkNativeLibs(PackageData pack) {
        List<Nativelib> nLibs = pack.getNativelibs();
        if (nLibs == null || nLibs.size() == 0) {
            return;
        }
        boolean found = false;
        boolean allExcluded = true;
        boolean allOptional = true;
        for (Nativelib lib : nLibs) {
            if (lib.isExcluded()) {
                continue;
            }
            allOptional &= lib.isOptional();
            allExcluded = false;
            List<PlatformModelImpl> libPlatforms = lib.getPlatforms();
            // Within validate, platforms is never null, so this skip does not apply there.
            if (platforms == null) {
                continue;
            }
            for (PlatformModelImpl pm : libPlatforms) {
                for (PlatformComponent selected : platforms) {
                    if (pm.matches(selected)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        if (!found && !allExcluded && !allOptional) {
            // no libs for selected platform
            addStatus(image, "Functionality " + pack.getId() + " includes native libraries that are not compatible " +
                    "with the selected target platform(s)", pack);
        }
    }

    /**
     * Nothing is checked when no platform is selected, because a bundle's location is looked up
     * per platform list.
     */
    private void checkBundles() {
        if (bundles == null || platforms == null || platforms.isEmpty()) {
            return;
        }
        for (BundleComponent selected : bundles) {
            String symName = selected.getSymbolicName();
            // A missing symbolic name is reported as an error, but the lookup below still runs.
            if (symName == null) {
                addStatus(selected, IStatus.ERROR,
                        "Bundle " + selected + " does not have required manifest header \"Bundle-SymbolicName\"");
            }
            SDKBundle bundle = install.getBundle(symName, selected.getVersion());
            // Bundles unknown to the installation and optional bundles are skipped.
            if (bundle != null && !bundle.isOptional()) {
                PackageData pack = install.getPackage(bundle.getPkgId());
                // Severity follows the owning package; if the package id resolves to no package,
                // addStatus records nothing. The message names only the first selected platform.
                if (bundle.getLocation(platforms) == null) {
                    // there is no implementation of bundle
                    addStatus(selected, "There is no implementation of bundle " + symName + " for platform " +
                                    new PlatformModelImpl(platforms.get(0)),
                            pack);
                }
            }
        }
    }

    /**
     * Target paths must stay relative and inside the image; each rule adds its own error, so one
     * path can produce several.
     */
    private void checkResources() {
        if (resources == null || resources.size() == 0) {
            return;
        }
        for (ResourceComponent resource : resources) {
            IPath targetPath = new Path(resource.getTargetPath());
            // For example, "lib/../x" has the segments lib, .. and x and is reported, while
            // "lib/x" passes this loop.
            for (int i = 0; i < targetPath.segmentCount(); i++) {
                if (targetPath.segment(i).equals("..")) {
                    addStatus(resource, IStatus.ERROR,
                            "Resource " + resource.getLocation() +
                                    " has target path, which references parent folder with '..'");
                }
            }
            if (targetPath.isAbsolute()) {
                addStatus(resource, IStatus.ERROR,
                        "Resource " + resource.getLocation() +
                                " has absolute target path");
            }
            if (targetPath.getDevice() != null) {
                addStatus(resource, IStatus.ERROR,
                        "Resource " + resource.getLocation() +
                                " has target path, specifying device");
            }
        }
    }

    /**
     * Returns the internal list itself, which validate fills; the caller sees later additions and
     * its changes affect this validator.
     */
    public List<String> getExcludedPackageIds() {
        return excludePackageIds;
    }
}
