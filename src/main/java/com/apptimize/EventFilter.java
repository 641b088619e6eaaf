/*
 * Declares one matches overload per configuration element type.
 */
package com.apptimize;

/**
 * The overload is chosen at compile time from the argument's static type.
 */
public interface EventFilter {

    boolean matches(VariantStore variant);
    boolean matches(VariantEntry variant);
    boolean matches(IgnoreRule ignore);
    boolean matches(AbVariant test);
    boolean matches(Action action);
    boolean matches(TestConfig testConfig);
    boolean matches(RulesNode cond2Data);
    boolean matches(Flags featureFlagConfig);

}
