// Stand-in for the host platform: the platform's marker that suppresses static-analysis warnings; no behaviour.
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Suppresses static-analysis warnings for the annotated element.
 */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings
{
    /**
     * @return the names of the suppressed warnings
     */
    String[] value() default {};

    /**
     * @return why the warnings are suppressed
     */
    String justification() default "";
}
