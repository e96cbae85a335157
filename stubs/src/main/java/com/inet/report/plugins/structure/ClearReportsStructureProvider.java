// Stand-in for the host platform: the configuration structure of the report server product (the stand-in adds no pages).
package com.inet.report.plugins.structure;

import com.inet.config.structure.provider.AbstractStructureProvider;

/**
 * Configuration structure of the report server.
 */
public class ClearReportsStructureProvider extends AbstractStructureProvider
{
}
