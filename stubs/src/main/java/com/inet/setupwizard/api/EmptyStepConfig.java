// Stand-in for the host platform: the configuration of steps that need none.
package com.inet.setupwizard.api;

import com.inet.annotations.JsonData;

/**
 * A configuration without values.
 */
@JsonData
public class EmptyStepConfig extends StepConfiguration
{
}
