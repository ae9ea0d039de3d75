// Stand-in for the plug-in system's @Scanned annotation (Bamboo host API); it has no effect here.
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Scanned {
}
