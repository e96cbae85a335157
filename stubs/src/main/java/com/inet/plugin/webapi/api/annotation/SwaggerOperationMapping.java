// Stand-in for the host platform: documents an operation of a web API handler for some HTTP methods (API description only).
package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import io.swagger.v3.oas.annotations.Operation;

/**
 * Maps HTTP methods to an operation description.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.TYPE, ElementType.METHOD } )
public @interface SwaggerOperationMapping
{
    /**
     * @return the HTTP methods
     */
    String[] methods();

    /**
     * @return the operation description
     */
    Operation operation();
}
