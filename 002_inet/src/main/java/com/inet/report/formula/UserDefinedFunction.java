package com.inet.report.formula;

import com.inet.annotations.PublicApi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Interface for function that are available in formula context.
 *
 */
@PublicApi
public interface UserDefinedFunction
{
    /**
     * Disable potential optimization
     *
     */
    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    @PublicApi
    @interface DoNotOptimize {

    }
}
