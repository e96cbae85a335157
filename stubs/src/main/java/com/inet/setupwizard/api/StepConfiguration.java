// Stand-in for the host platform: base of the configuration a setup step is executed with.
package com.inet.setupwizard.api;

import com.inet.annotations.JsonData;

/**
 * Configuration of a step.
 */
@JsonData
public class StepConfiguration
{
}
