// Stand-in for the maker's vinject runtime (net.zenvanor.vinject), written from the plug-in's call sites.
package net.zenvanor.vinject.annotation.lifecycle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Zero-argument method of a YAML holder, called after every (re)load of its file or folder. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnLoad {}
