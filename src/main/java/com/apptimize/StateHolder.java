package com.apptimize;

/**
 * Owner of a SetFlagTask; it holds no state of its own.
 */
class StateHolder {
}
