// Stand-in for the channel's plugin framework annotation: marks host methods that the plugin calls by reflection.
package com.priravan.plugin.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BySDKLibInvoke {
}
