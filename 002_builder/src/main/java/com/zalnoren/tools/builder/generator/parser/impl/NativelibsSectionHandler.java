/*
 * Turns one line of the form location := entries into a Nativelib and adds it to the package data.
 * A remainder of exactly exclude only marks the library excluded from the image. Otherwise,
 * comma-separated entries starting with platform are resolved by NativeClauseParser with aliases
 * allowed, optional marks the library optional, and other entries are ignored. An empty remainder
 * means one common platform.
 */
package com.zalnoren.tools.builder.generator.parser.impl;

import com.zalnoren.tools.builder.generator.components.Cpu;
import com.zalnoren.tools.builder.generator.components.Nativelib;
import com.zalnoren.tools.builder.generator.components.Os;
import com.zalnoren.tools.builder.generator.components.PlatformModelFactory;
import com.zalnoren.tools.builder.generator.impl.InstallationLoaderException;
import com.zalnoren.tools.builder.generator.impl.PackageData;
import com.zalnoren.tools.builder.internal.model.PlatformModelImpl;

import java.util.ArrayList;
import java.util.List;

public class NativelibsSectionHandler implements SectionHandler {

    @Override
    public void parse(final String line, final PackageData data) {
        int pos = line.indexOf(":=");
        // Without ":=" the whole line is the location and pos ends up past the end, so the common
        // branch runs: "lib/a.so" gives pos 8, then 10.
        if (pos == -1) {
            pos = line.length();
        }

        Nativelib res = null;
        
        String location = line.substring(0, pos).trim();
        res = new Nativelib(location);

        pos += ":=".length();

        // Parse only if we have additional information, otherwise the library is common
        if (line.length() > pos) {
            String toParse = line.substring(pos);
            toParse = toParse.trim();

            if (EXCLUDE.equals(toParse)) {
                res.setExcludedFromImage(true);
                data.addNativelib(res);
                return;
            }

            String[] entries = toParse.split(",");
            boolean noPlatform = true;
            for (String entry : entries) {
                entry = entry.trim();
                if (entry.startsWith(PLATFORM)) {
                    NativeClauseParser p = new NativeClauseParser(entry, data, true);
                    res.addPlatforms(p.parse());
                    noPlatform = false;
                } else if (OPTIONAL.equals(entry)) {
                    // Mark native library as optional
                    res.setOptional(true);
                }
            }
            // A non-empty remainder must name at least one platform entry, even when only optional
            // is present.
            if (noPlatform) {
                throw new InstallationLoaderException("Bad nativelib clause: no platform information: " + line);
            }
        } else {
            List<PlatformModelImpl> list = new ArrayList<PlatformModelImpl>();
            list.add(PlatformModelFactory.getModel(Os.COMMON, Cpu.COMMON, null));
            res.addPlatforms(list);
        }

        data.addNativelib(res);
    }

}
