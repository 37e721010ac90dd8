/*
 * Stand-in for the @Param of the Nutz build that this program was written against: its controllers
 * set required, which no published Nutz release has. Compiled into the program, this annotation comes
 * before the Nutz jar on the class path and takes the place of its @Param. value, dfmt, df, locale and
 * array_auto_split are the members that Nutz itself reads; required is set by the controllers and
 * read by nothing.
 */
package org.nutz.mvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.nutz.mvc.adaptor.Params;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface Param {

    String value();

    boolean required() default true;

    String dfmt() default "";

    String df() default Params.ParamDefaultTag;

    String locale() default "";

    boolean array_auto_split() default true;
}
