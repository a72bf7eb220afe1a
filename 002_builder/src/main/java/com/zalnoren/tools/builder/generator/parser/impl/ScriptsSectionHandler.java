package com.zalnoren.tools.builder.generator.parser.impl;

import com.zalnoren.tools.builder.generator.components.Script;
import com.zalnoren.tools.builder.generator.impl.InstallationLoaderException;
import com.zalnoren.tools.builder.generator.impl.PackageData;

/**
 * Parser for script section of manifest entry
 */
public class ScriptsSectionHandler implements SectionHandler {

    /**
     * Parses the script clause and adds it to the data parsed from this file
     * @param line to parse
     */
    @Override
    public void parse(final String line, final PackageData data) {
        int pos = line.indexOf(":=");
        if (pos < 0) {
            throw new InstallationLoaderException("Line must contain \":=\": " + line);
        }
        String scriptFile = line.substring(0, pos).trim();
        
        pos += ":=".length();

        Script res = new Script(scriptFile);

        // Skip this since we just need to exclude the file
        if (line.indexOf(EXCLUDE, pos) != -1) {
            res.setExcludedFromImage(true);
            data.addScript(res);
            return;
        }

        // Unlike nativelibs, a script needs no platform entry. Unknown entries are ignored.
        String[] entries = line.substring(pos).split(",");
        for (String entry : entries) {
            entry = entry.trim();
            if (entry.startsWith(JVM)) {
                parseJvms(res, MetaDataParserImpl.getValue(JVM, entry, line));
            } else if (entry.startsWith(PLATFORM)) {
                // Aliases are allowed here, and several platform entries add up.
                NativeClauseParser parser = new NativeClauseParser(entry, data, true);
                res.addPlatforms(parser.parse());
            } else if (OPTIONAL.equals(entry)) {
                // Mark script as optional
                res.setOptional(true);
            } else if (entry.startsWith(TARGET_NAME)) {
                res.setTargetName(MetaDataParserImpl.getValue(TARGET_NAME, entry, line));
            }
        }

        data.addScript(res);
    }

    /**
     * Parses JVM list and sets the values to the provided script
     * @param script to set JVM attribute
     * @param toParse value to parse as JVM string
     */
    private static void parseJvms(final Script script, final String toParse) {
        // The jvm value is a semicolon list. Blank items are skipped, so "a; b;" adds "a" and "b".
        String[] vms = toParse.split(";");
        for (String vm : vms) {
            vm = vm.trim();
            if (vm.length() > 0) {
               script.addJvm(vm);
            }
        }
    }

}
