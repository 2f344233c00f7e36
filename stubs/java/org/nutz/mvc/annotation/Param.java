/*
 * Stand-in for the platform's Nutz build, whose @Param carries `required`, which no served Nutz
 * release has. Same members as nutz 1.r.68's own Param plus `required`; it comes first on the
 * classpath. Nutz does not check `required`: a missing parameter arrives as null either way.
 */
package org.nutz.mvc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Documented
public @interface Param {

    String value();

    String dfmt() default "";

    String df() default "//NOT EXIST IN//";

    String locale() default "";

    boolean array_auto_split() default true;

    boolean required() default true;
}
