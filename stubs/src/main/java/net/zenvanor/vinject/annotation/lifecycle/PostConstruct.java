// Stand-in for the maker's vinject runtime (net.zenvanor.vinject), written from the plug-in's call sites.
package net.zenvanor.vinject.annotation.lifecycle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Zero-argument method of a component, called once all components exist and are injected. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PostConstruct {}
