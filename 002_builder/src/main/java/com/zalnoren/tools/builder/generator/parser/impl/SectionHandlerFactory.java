package com.zalnoren.tools.builder.generator.parser.impl;

import com.zalnoren.tools.builder.generator.impl.InstallationLoaderException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * Factory class which spawns and caches section handler
 * objects.
 */
final class SectionHandlerFactory {

    // Suffix which has the handler classes
    private static final String HANDLER_SUFFIX = "SectionHandler";

    // Already created section handlers
    private static Map<String, SectionHandler> handlers = new ConcurrentHashMap<String, SectionHandler>();

    /**
     * Loads the handler for this section if the handler is not already loaded
     */
    static SectionHandler getSectionHandler(final String section) {
        // One handler instance per section name is kept for the life of the class, so every line
        // of a section goes to the same object.
        if (!handlers.containsKey(section)) {
            synchronized (handlers) {
                if (!handlers.containsKey(section)) {
                    // If loading throws, nothing is cached and the next call tries again.
                    handlers.put(section, loadHandler(section));
                }
            }
        }
        return handlers.get(section);
    }

    /**
     * Loads the handler class 
     */
    private static SectionHandler loadHandler(final String section) {
        // Naming rule: section "nativelibs" maps to NativelibsSectionHandler in this package. The
        // class needs a no-argument constructor.
        String pkgName = SectionHandlerFactory.class.getPackage().getName();
        // An empty section name makes charAt throw StringIndexOutOfBoundsException.
        String sectionClassName = pkgName + '.' 
                                  + Character.toUpperCase(section.charAt(0)) + section.substring(1)
                                  + HANDLER_SUFFIX;

        SectionHandler result = null;
        try {
            Class<?> clazz = Class.forName(sectionClassName);
            result = (SectionHandler) clazz.newInstance();
        } catch (ClassNotFoundException cnf) {
            // An unknown section becomes a loader error. Any other failure becomes a plain
            // RuntimeException.
            throw new InstallationLoaderException("Unknown section: " + section, cnf);
        } catch (Exception e) {
            throw new RuntimeException("Failed to instantiate section handler: " + section, e);
        }
        return result;
    }

    /**
     * Disable the creation from outside
     */
    private SectionHandlerFactory() {
        super();
    }
}
