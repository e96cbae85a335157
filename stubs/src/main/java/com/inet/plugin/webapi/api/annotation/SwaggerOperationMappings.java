// Stand-in for the host platform: container for several SwaggerOperationMapping (API description only).
package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Several operation mappings.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.TYPE, ElementType.METHOD } )
public @interface SwaggerOperationMappings
{
    /**
     * @return the mappings
     */
    SwaggerOperationMapping[] value();
}
