// Stand-in for the host platform: the description of a server plug-in (id, version, dependencies ...), read by the start.
package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a server plug-in.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo
{
    /**
     * @return the plug-in id
     */
    String id();

    /**
     * @return the version
     */
    String version() default "";

    /**
     * @return the group
     */
    String[] group() default {};

    /**
     * @return required plug-ins, separated by ';'
     */
    String dependencies() default "";

    /**
     * @return optional plug-ins, separated by ';'
     */
    String[] optionalDependencies() default {};

    /**
     * @return exported packages, separated by ';'
     */
    String packages() default "";

    /**
     * @return internal libraries, separated by ';'
     */
    String[] internal() default {};

    /**
     * @return the icon resource
     */
    String icon() default "";

    /**
     * @return flags
     */
    String[] flags() default {};
}
