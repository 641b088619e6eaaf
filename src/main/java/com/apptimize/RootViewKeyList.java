/*
 * A list of view keys whose element zero is its root component, and which also carries a
 * dispatcher.
 */
package com.apptimize;

import java.util.ArrayList;

class RootViewKeyList extends ArrayList<ViewKey> {
  final Dispatcher dispatcher;
  final ViewKey rootComponent;

  RootViewKeyList(Dispatcher dispatcher, ViewKey rootComponent) {
    this.dispatcher = dispatcher;
    this.rootComponent = rootComponent;
    add(rootComponent);
  }
}
