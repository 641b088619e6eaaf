/*
 * Fluent builder that collects named value sources into a JsonObjectValueSource; put returns the
 * builder for chaining, and a repeated key keeps the last value.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class ValueSourceMapBuilder {
  private Map<String, ValueSource<?>> values = new HashMap<>();
  public ValueSourceMapBuilder put(String key, ValueSource<?> value) {
    values.put(key, value);
    return this;
  }

  public JsonObjectValueSource build() {
    return new JsonObjectValueSource(values);
  }
}
