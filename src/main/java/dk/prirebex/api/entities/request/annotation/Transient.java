/*
 * Runtime-retained marker annotation for fields, with no members, so its presence alone carries
 * meaning when read through reflection.
 */
package dk.prirebex.api.entities.request.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
/***
 * Поле не будет использоваться при парсинге
 */
public @interface Transient { }
