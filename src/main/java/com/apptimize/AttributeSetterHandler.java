/*
 * Forwards a proxied setter call to the bridge's target, updating the fixed namespace and
 * attribute with the call's value.
 */
package com.apptimize;

import java.lang.reflect.Method;

class AttributeSetterHandler extends ProxyHandler {

  final AttributeBridge bridge;

  final Namespace namespace;

  final String attribute;

  AttributeSetterHandler(AttributeBridge bridge, Namespace namespace, String attribute) {
    this.bridge = bridge;
    this.namespace = namespace;
    this.attribute = attribute;
  }

  @Override
  public void setAttributeValue(Method method, Object proxy, Object[] args) {
    // Uses only args[0], so the call must pass at least one argument.
    bridge.target.updateAttribute(namespace, attribute, args[0]);
  }
}
