package net.zenvanor.vortexpacks.core.command.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a command class. It is created with its no-arg constructor, its fields are injected, and
 * it is registered with the server's command map under {@link #value()} and {@link #aliases()}.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Command {
    /**
     * The command label, e.g. {@code vortexpacks}.
     */
    String value();

    /**
     * Empty when no aliases are given.
     */
    String[] aliases() default {};
}
