package com.apptimize;

/** A text whose placeholders are filled from the user's attributes. */
class InterpolatedValueSource extends ConditionValueSource {
    private final TaskDispatcher2 environment;

    InterpolatedValueSource(String text, TaskDispatcher2 environment) {
        super(Condition.key(29), text);
        this.environment = environment;
    }

    @Override
    Object getValue(EvaluationContext context) {
        return Condition.substitutePlaceholders(name, context.getUserProperties());
    }

    @Override
    void reportMissingValue() {
        super.reportMissingValue();
        environment.getConfig().report(EventType.CONFIG_ERROR, new MissingTemplateException(name));
    }
}
