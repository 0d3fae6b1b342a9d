package eltabex.legacy_2012_1.domain.dependencies;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that a {@link DepSnapshot} must not look into, such as a back-reference to a
 * parent or to a connected object that is not a dependency.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SkipDep {
}
