package dk.prirebex.api.entities.request.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets a parser find this annotation on fields through reflection.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
/***
 * Заставляет парсить поле как список вне зависимости от того сколько там элементов
 * в список попадет либо один ителемент либо все из массива.
 */
public @interface AsArray {
    /**
     * Empty by default; this annotation only has effect where a parser reads it.
     */
    String name() default "";
}
