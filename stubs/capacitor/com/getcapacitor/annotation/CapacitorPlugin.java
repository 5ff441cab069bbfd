/* Stand-in for Capacitor's native bridge (the host that loads this plug-in): names a plug-in and its permission aliases. */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
  String name();
  Permission[] permissions() default {};
}
