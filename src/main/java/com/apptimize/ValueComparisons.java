/*
 * Equality helpers for values such as parsed JSON. Numbers of any boxed type compare within a
 * fixed absolute tolerance, and deepEquals recurses through maps and lists so nested numbers get
 * the same leniency. mapsEqual applies the tolerance only to top-level values.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueComparisons {

  /**
   * Absolute tolerance: 1.00005 and 1.0 count as equal, but 1.0 and 1.0002 do not.
   */
  private static double tolerance = 0.0001;

  // Compares 2 objects for equality, handling Numbers, Maps, Lists
  public static boolean deepEquals(Object o1, Object o2) {
    if (o1 == o2) {
      return true;

    } else if ((o1 == null) || (o2 == null)) {
      return false;

    } else if ((o1 instanceof Number) && (o2 instanceof Number)) {
      return numbersEqual((Number)o1, (Number)o2);  // Allow for floata/floatb comparisons

    } else if ((o1 instanceof Map) && (o2 instanceof Map)) {
      Map<Object, Object> m1 = (Map<Object, Object>)o1;
      Map<Object, Object> m2 = (Map<Object, Object>)o2;

      // Union of keys
      Set<Object> keys = new HashSet<Object>();
      keys.addAll(m1.keySet());
      keys.addAll(m2.keySet());

      for (Object key : keys) {
        // Because keys come from the union, a key missing on one side compares as null, so {a:
        // null} equals {} here.
        if (!deepEquals(m1.get(key), m2.get(key))) return false;
      }

    } else if ((o1 instanceof List) && (o2 instanceof List)) {
      List l1 = (List)o1;
      List l2 = (List)o2;

      // Order matters. Sizes are checked first so that indexing l2 cannot run past its end.
      if (l1.size() != l2.size()) return false;

      for (int i=0; i<l1.size(); i++) {
        if (!deepEquals(l1.get(i), l2.get(i))) return false;
      }

    } else {
      // Simple object; use standard equals()
      return o1.equals(o2);
    }

    return true;
  }

  // Null-safe equality check
  public static boolean equalsNullSafe(Object o1, Object o2) {
    return (o1 == o2) || ((o1 != null) && o1.equals(o2));
  }

  public static boolean mapsEqual(Map<String, Object> m1, Map<String, Object> m2) {
    // Unlike deepEquals, the key sets must match exactly, and nested maps or lists are compared
    // with plain equals.
    if (!m1.keySet().equals(m2.keySet())) return false;

    for (String key : m1.keySet()) {
      Object o1 = m1.get(key);
      Object o2 = m2.get(key);

      // Note that the value could be null
      if ((o1 == null) || (o2 == null)) {
        if (o1 != o2) return false;
      } else if ((o1 instanceof Number) && (o2 instanceof Number)) {
        if (!numbersEqual((Number)o1, (Number)o2)) return false;
      } else if (!o1.equals(o2)) {
        return false;
      }

    }

    return true;
  }

  public static boolean numbersEqual(Number f1, Number f2) {
    return Math.abs(f1.doubleValue() - f2.doubleValue()) < tolerance;
  }

}
