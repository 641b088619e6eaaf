/*
 * Turns a named template from the context parameters into a URL key, using the user attributes and
 * version, and returns the context flag stored under that key.
 */
package com.apptimize;

/** The targeting result for the URL built from a template of the SDK configuration. */
class TemplatedValueSource extends ConditionValueSource {
    final String templateName;

    TemplatedValueSource(String templateName) {
        super(Condition.key(30), templateName);
        this.templateName = templateName;
    }

    @Override
    Object getValue(EvaluationContext context) {
        Object template = context.getParameters().get(templateName);
        if (!(template instanceof String)) {
            // A missing or non-string template gives null.
            return null;
        }
        String key = Condition.buildUrl((String) template, context.getUserAttributes(), context.getVersion());
        // No URL, or no flag under it, also gives null.
        return key == null ? null : context.getFlags().get(key);
    }
}
