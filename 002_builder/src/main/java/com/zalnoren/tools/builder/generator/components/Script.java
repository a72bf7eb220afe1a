/*
 * Describes one named script and the conditions under which it applies: the VM ids and platform
 * models it is tied to, whether it is optional or excluded from the image, and an optional target
 * name. addJvm and addPlatforms create their lists on first use and skip entries already present.
 * isVmCompatible and isCompatible treat a list that was never created as "no restriction" and
 * accept anything.
 */
package com.zalnoren.tools.builder.generator.components;

import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.ScriptComponent;
import com.zalnoren.tools.builder.internal.model.PlatformModelImpl;

import java.util.ArrayList;
import java.util.List;

public class Script {
    /**
     * Listing this id through addJvm makes the script match every VM in isVmCompatible.
     */
    private static final String COMMON_VM_ID = "common"; //$NON-NLS-1$
    private final String name;
    private String targetName;
    /**
     * Stays null until addJvm is first called, and null means the script is not tied to any VM.
     */
    private List<String> jvms;
    /**
     * Stays null until addPlatforms is first called, so getPlatforms can return null.
     */
    private List<PlatformModelImpl> platforms;
    private boolean excludedFromImage;
    private boolean optional;

    public Script(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addJvm(String jvm) {
        if (jvms == null) {
            jvms = new ArrayList<String>();
        }
        if (!jvms.contains(jvm)) {
            jvms.add(jvm);
        }
    }

    /**
     * For example, with jvms [a, b], a VM whose id is c gives false, while adding "common" to the
     * list would make it true.
     */
    public boolean isVmCompatible(ScriptComponent vm) {
        if (jvms == null) {
            // common script
            return true;
        } else if (jvms.contains(COMMON_VM_ID)
                || jvms.contains(vm.getId())) {
            return true;
        }
        return false;
    }

    public void addPlatforms(List<PlatformModelImpl> pms) {
        if (platforms == null) {
            platforms = new ArrayList<PlatformModelImpl>();
        }
        for (PlatformModelImpl pm : pms) {
            // Relies on PlatformModelImpl equality, so a model passed twice, or equal to one
            // already held, is stored once.
            if (!platforms.contains(pm)) {
                platforms.add(pm);
            }
        }
    }

    public List<PlatformModelImpl> getPlatforms() {
        return platforms;
    }

    @Override
    public String toString() {
        // Unset lists print as null, e.g. "name:null/null".
        return name + ':' + jvms + "/" + platforms;
    }

    /**
     * True when no platforms were added or the argument is null. Otherwise the first model that
     * matches and whose id attribute agrees with the platform's gives true; if either side lacks
     * the id attribute, a match alone is enough.
     */
    public boolean isCompatible(PlatformComponent platform) {
        if (platforms != null && platform != null) {
            boolean res = false;
            for (PlatformModelImpl pm : platforms) {
                if (pm.matches(platform)) {
                    String id = (String) pm.getAttribute("com.zalnoren.tools.builder.idAttribute");
                    if (id != null) {
                        // check for the same id only
                        String otherId = (String) platform.getAttribute("com.zalnoren.tools.builder.idAttribute");
                        if (otherId != null && !id.equals(otherId)) {
                            // A match with a differing id is skipped rather than rejected, so a
                            // later model in the list can still succeed.
                            continue;
                        }
                    }
                    res = true;
                    break;
                }
            }
            return res;
        }
        return true;
    }

    public void setExcludedFromImage(boolean excludedFromImage) {
        this.excludedFromImage = excludedFromImage;
    }

    public boolean isExcludedFromImage() {
        return excludedFromImage;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetName() {
        return targetName;
    }
}
