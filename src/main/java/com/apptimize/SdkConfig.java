/*
 * Subclasses decide where the group map comes from; this type only fixes the call.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/** The variant groups (group name to members) targeting is evaluated with; read anew at each evaluation. */
abstract class SdkConfig {
    abstract Map<String, Set<String>> getValues();
}
