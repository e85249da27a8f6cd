// Stand-in for the maker's vinject runtime (net.zenvanor.vinject), written from the plug-in's call sites.
package net.zenvanor.vinject.annotation.template;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Metadata inside {@code @Root}; ignored by this runtime. */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface TemplateDependency {
    String groupId();

    String artifactId();

    String version();
}
