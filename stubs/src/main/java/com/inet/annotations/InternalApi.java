// Stand-in for the host platform: marks internal API of the platform; documentation only, no behaviour.
package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks internal API.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
public @interface InternalApi
{
}
