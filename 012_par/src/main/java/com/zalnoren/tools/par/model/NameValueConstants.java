/*
 * Supplies predefined catalog property and device requirement constants, each read from its own
 * properties resource through Activator.getResourceStream. Each set is loaded on first request and
 * kept in a static field. The properties are turned into NameValueConstant objects by splitting
 * each value on commas. A failed load gives an empty array, which is non-null, so it is cached and
 * the load is not tried again.
 */
package com.zalnoren.tools.par.model;

import com.zalnoren.tools.par.Activator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Path;

/**
 * Predefined constants for catalog properties and device requirements.
 */
public final class NameValueConstants {

    private final static String CAT_PROPS_PATH = "/config/cat_props.properties";
    private final static String DEV_REQS_PATH = "/config/dev_reqs.properties";

    private final static NameValueConstant[] EMPTY_LIST = new NameValueConstant[0];

    /**
     * This is null until the first request, after which it is never reset.
     */
    private static NameValueConstant[] catPropsConstants;
    private static NameValueConstant[] devReqConstants;

    private NameValueConstants() {
    }

    public static NameValueConstant[] getCatalogProperties() {
        if (catPropsConstants == null) {
            catPropsConstants = getConstants(CAT_PROPS_PATH);
        }
        return catPropsConstants;
    }

    public static NameValueConstant[] getDeviceRequirementsConstants() {
        if (devReqConstants == null) {
            devReqConstants = getConstants(DEV_REQS_PATH);
        }
        return devReqConstants;
    }

    private static NameValueConstant[] getConstants(final String aPath) {
        InputStream input = null;
        // Stays empty when the resource stream is null or when any exception occurs while reading.
        // Such failures are not reported.
        NameValueConstant[] result = EMPTY_LIST;
        try {
            input = Activator.getResourceStream(new Path(aPath));
            if (input != null) {
                result = parse(input);
            }
        } catch (final Exception ex) {
        } finally {
            // The stream is closed whether parsing succeeded or not, and a failure to close is
            // ignored.
            if (input != null) {
                try {
                    input.close();
                } catch (final IOException ex) {
                }
            }
        }
        return result;
    }

    /**
     * Each key becomes one constant. The keys are enumerated in Properties hash order, not file
     * order. For example, "a, b,c" gives ["a","b","c"]. StringTokenizer drops empty tokens, so
     * "a,,b" gives ["a","b"], and an empty value gives no values.
     */
    private static NameValueConstant[] parse(final InputStream aInput) throws IOException {
        List<NameValueConstant> constantsList = new ArrayList<NameValueConstant>();

        final Properties props = new Properties();
        props.load(aInput);

        Enumeration<Object> names = props.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();

            String values = props.getProperty(name);
            List<String> valuesList = new ArrayList<String>();
            StringTokenizer st = new StringTokenizer(values, ",");
            while (st.hasMoreTokens()) {
                // Trimming happens after tokenizing, so a blank token is kept as an empty string.
                // For example, "a, ,b" gives ["a","","b"].
                String value = st.nextToken().trim();
                valuesList.add(value);
            }

            constantsList.add(new NameValueConstant(name, valuesList.toArray(new String[valuesList.size()])));
        }

        return constantsList.toArray(new NameValueConstant[constantsList.size()]);
    }

}
