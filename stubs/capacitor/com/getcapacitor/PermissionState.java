/* Stand-in for Capacitor's native bridge: the state of a permission alias. */
package com.getcapacitor;

public enum PermissionState { GRANTED, DENIED, PROMPT }
