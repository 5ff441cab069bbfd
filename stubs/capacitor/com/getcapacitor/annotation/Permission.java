/* Stand-in for Capacitor's native bridge: one permission alias and the Android permissions behind it. */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
  String alias();
  String[] strings();
}
