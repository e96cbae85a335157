// Stand-in for the host platform: gives a field another name in JSON (read and written by com.inet.lib.json.Json).
package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the JSON property of a field.
 */
@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.FIELD )
public @interface JsonField
{
    /**
     * @return the JSON property name
     */
    String name();
}
