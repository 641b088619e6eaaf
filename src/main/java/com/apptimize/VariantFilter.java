package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class VariantFilter extends Visitor {
  private final Set<String> excludedKeys = new HashSet<>();

  private InclusionRule inclusionRule;
  private ExclusionRule exclusionRule;

  public VariantFilter() {}

  @Override
  public boolean visit(AbVariant variant) {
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
