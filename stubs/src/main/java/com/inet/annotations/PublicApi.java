// Stand-in for the host platform: marks public API of the platform; documentation only, no behaviour.
package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks public API.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
public @interface PublicApi
{
}
