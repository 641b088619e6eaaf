/*
 * Condition value source that looks up a name in the device attributes and switches to the
 * alternate template lookup when the value is a dotted version string.
 */
package com.apptimize;

import java.util.regex.Pattern;

/** A property of the device or SDK (such as the app or OS version). */
class PropertySource extends ConditionValueSource {
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");

    PropertySource(String name) {
        super(Condition.key(21), name);
    }

    @Override
    Object getValue(EvaluationContext context) {
        return context.getDeviceAttributes().get(name);
    }

    @Override
    boolean usesAlternateTemplateLookup(EvaluationContext context) {
        Object value = getValue(context);
        // Needs at least two numeric parts: "4.4.2" and "10.0" match, while "10" and "1.2b" do
        // not.
        return value instanceof String && VERSION.matcher((String) value).matches();
    }
}
