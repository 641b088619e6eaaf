/*
 * Visitor that records the keys of variants to exclude, based on an inclusion rule and an
 * exclusion rule that are checked without reference to the variant.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class VariantFilter extends Visitor {
  private final Set<String> excludedKeys = new HashSet<>();

  private final InclusionRule inclusionRule;
  private final ExclusionRule exclusionRule;

  public VariantFilter(InclusionRule inclusionRule, ExclusionRule exclusionRule) {
    this.inclusionRule = inclusionRule;
    this.exclusionRule = exclusionRule;
  }

  @Override
  public boolean visit(AbVariant variant) {
    // When inclusion matches, the variant is excluded only if that rule is exclusive; otherwise it
    // is excluded unless the exclusion rule matches. Every path returns true.
    if (inclusionRule.matches()) {
      if (!inclusionRule.isExclusive()) {
        return true;
      }
      excludedKeys.add(variant.getKey());
      return true;
    }

    if (!exclusionRule.matches()) {
      excludedKeys.add(variant.getKey());
    }

    return true;
  }
}
