// Stand-in for the host platform: the report engine's web API under /api/reporting (the stand-in offers no requests).
package com.inet.report.webapi;

import com.inet.plugin.webapi.api.WebAPIExtension;

/**
 * Web API of the report engine.
 */
public class ReportingWebAPIExtension extends WebAPIExtension
{
    @Override
    public String getExtensionName()
    {
        return "reporting";
    }
}
