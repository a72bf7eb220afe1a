/*
 * Registers a named platform from a line of the form alias := platform=..., toolchain=.... Every
 * element starting with platform is rejoined with commas and parsed by NativeClauseParser with
 * aliases disallowed, so a definition cannot refer to another alias. The result must be exactly
 * one distinct model, which is copied and given the alias as name, description and id before being
 * added to the package data.
 */
package com.zalnoren.tools.builder.generator.parser.impl;

import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.generator.impl.InstallationLoaderException;
import com.zalnoren.tools.builder.generator.impl.PackageData;
import com.zalnoren.tools.builder.internal.model.PlatformModelImpl;

import java.util.List;

class PlatformsSectionHandler implements SectionHandler {

    @Override
    public void parse(final String line, final PackageData data) {
        int pos = line.indexOf(":=");
        if (pos < 0) {
            throw new InstallationLoaderException("Line must contain \":=\": " + line);
        }
        String alias = line.substring(0, pos).trim();
        // The search starts at ":=" so the alias text itself is never taken as the platform
        // keyword.
        pos = line.indexOf(PLATFORM, pos);
        if (pos < 0) {
            throw new InstallationLoaderException("Line must contain exactly one platform definition: " + line);
        }

        String nativeClause = line.substring(pos).trim();

        String[] elements = nativeClause.split(Character.toString(','));
        StringBuilder buff = new StringBuilder();
        String toolchain = null;
        for (String element : elements) {
            element = element.trim();
            if (element.startsWith(PLATFORM)) {
                buff.append(element);
                buff.append(',');
            }
            if (element.startsWith(TOOLCHAIN)) {
                // Takes everything after the first '=', e.g. toolchain=gcc gives gcc.
                toolchain = element.substring(element.indexOf('=') + 1);
            }
        }
        // Drops the trailing comma; buff is never empty here because the clause starts at a
        // platform element.
        buff.deleteCharAt(buff.length() - 1);

        NativeClauseParser ncp = new NativeClauseParser(buff.toString(), data, false);
        List<PlatformModelImpl> models = ncp.parse();
        if (models == null || models.size() != 1) {
            throw new InstallationLoaderException("Line must contain exactly one platform definition: " + line);
        }

        PlatformModelImpl platform = new PlatformModelImpl((PlatformComponent) models.get(0));
        platform.setAttribute("com.zalnoren.tools.builder.nameAttribute", alias);
        platform.setAttribute("com.zalnoren.tools.builder.descriptionAttribute", alias);
        platform.setAttribute("com.zalnoren.tools.builder.idAttribute", alias);
        if (toolchain != null) {
            platform.setAttribute("com.zalnoren.tools.builder.toolchain", toolchain);
        }

        data.addPlatform(platform);
    }

}
