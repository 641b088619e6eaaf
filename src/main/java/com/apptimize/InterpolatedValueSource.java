/*
 * A condition value source whose value is its text with the placeholders filled from the context's
 * user attributes. When the value is missing, it runs the base report and also reports a
 * MissingTemplateException.
 */
package com.apptimize;

/** A text whose placeholders are filled from the user's attributes. */
class InterpolatedValueSource extends ConditionValueSource {
    private final Environment environment;

    InterpolatedValueSource(String text, Environment environment) {
        super(Condition.key(29), text);
        this.environment = environment;
    }

    @Override
    Object getValue(EvaluationContext context) {
        return Condition.substitutePlaceholders(name, context.getUserAttributes());
    }

    @Override
    void reportMissingValue() {
        super.reportMissingValue();
        // The base report runs first, so both happen; the environment's reporter receives the
        // exception as EventType.CONFIG_ERROR.
        environment.getReporter().report(EventType.CONFIG_ERROR, new MissingTemplateException(name));
    }
}
