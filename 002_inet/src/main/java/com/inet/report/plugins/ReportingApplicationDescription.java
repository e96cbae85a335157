/*
 * Supplies the application-level values the plugin framework asks for: version, name, default
 * port, support address, logo and icon resources, remote GUI module order, default job count and
 * trial license URLs. Most methods return fixed values or class-path resources. The version is
 * computed once when the object is built and is reused by getVersion and
 * getTrialLicenseBrowserURL. Trial license parameters are read from configuration settings and
 * appended to a URL that the caller is assembling.
 */
package com.inet.report.plugins;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.ModulePriority;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.error.ErrorCode;
import com.inet.lib.core.OS;
import com.inet.lib.util.EncodingFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.RemoteGuiInformation;
import com.inet.plugin.website.WellKnownWebsites;
import com.inet.report.BaseUtils;
import com.inet.shared.utils.Version;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The application description with the important customized value
 */
class ReportingApplicationDescription implements ApplicationDescription {

    /**
     * Built once per instance from the base version plus the technical build suffix.
     */
    @Nonnull
    private final Version version = new Version(BaseUtils.getVersion() + Version.getTechnicalBuildSuffix());

    ReportingApplicationDescription() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Version getVersion() {
        return version;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getApplicationName() {
        return "Acme Document Server";
    }

    /**
     * Append the trial license parameters to the URL for the license server.
     * 
     * @param url a partial URL
     * @param settings the configurations
     */
    public void appendTrialLicenseParameters(@Nonnull StringBuilder url, @Nonnull ConfigStructureSettings settings) {
        // When no trial type was selected, the default depends on whether the server runs in
        // Docker.
        String selectedType = settings.getValue("license.generateTrial.select");
        if (selectedType == null) {
            // Default value on Docker is domain, otherwise plus
            selectedType = CoreSystemStructureProvider.isDocker() ? "license.generateTrial.domain"
                    : "license.generateTrial.plus";
        }
        String trialType;
        // Each branch sets the type name and may first append its own parameters, so the type
        // always comes last. For example, the cloud branch with FQDN "a.example" appends
        // "&fqdn=a.example&type=Cloud".
        switch (selectedType) {
            case "license.generateTrial.domain":
                trialType = "Domain";
                String domain = settings.getValue("license.generateTrial.domain.name");
                // The domain parameter is left out when no domain name is set, but the type is
                // still appended.
                if (domain != null) {
                    url.append("&domain=").append(EncodingFunctions.encodeUrlParameter(domain));
                }
                break;
            case "license.generateTrial.cloud":
                trialType = "Cloud";
                url.append("&fqdn=")
                        .append(EncodingFunctions.encodeUrlParameter(settings.getValue("license.generateTrial.fqdn")));
                break;
            case "license.generateTrial.privatecloud":
                trialType = "PrivateCloud";
                try {
                    // Only the host part of the configured server URL is sent; a malformed URL is
                    // handed to ErrorCode.throwAny instead of appending a type.
                    URL cloudURL = new URL(settings.getValue(ConfigKey.SERVER_URL));
                    url.append("&cloudhost=")
                            .append(EncodingFunctions.encodeUrlParameter(cloudURL.getHost()));
                } catch (MalformedURLException ex) {
                    ErrorCode.throwAny(ex);
                }
                break;
            case "license.generateTrial.plus":
                trialType = "Plus";
                break;
            case "license.generateTrial.standard":
            // Any unknown selection value is treated as the standard trial.
            default:
                trialType = "Standard";
                break;
        }
        url.append("&type=").append(trialType);
    }

    /**
     * {@inheritDoc}
     * <p>
     * attach also the version here
     */
    @SuppressWarnings("javadoc")
    @Override
    public String getTrialLicenseBrowserURL() {
        String ip = "";
        // Uses the first available IP address, or an empty string when none is known; the type in
        // this URL is always Plus, and only the major version is sent.
        InetAddress[] ipAddresses = ConfigurationManager.getInstance().getAvailableIPAddresses();
        if (ipAddresses.length != 0) {
            ip = ipAddresses[0].getHostAddress();
        }
        return WellKnownWebsites.LICENSE_TOOL_BASE_URL + "?product=reporting&type=Plus&version=" + version.getMajor()
                + "&ip=" + EncodingFunctions.encodeUrlParameter(ip)
                + "&os=" + EncodingFunctions.encodeUrlParameter(OS.OS_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getDefaultSupportAddress() {
        return "support@product.example";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDefaultPort() {
        return 9000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsMultipleConfigurations() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public RemoteGuiInformation getRemoteGuiInformation() {
        ModulePriority modulePriority = new ModulePriority();
        ArrayList<String> priorityModules = new ArrayList<>();
        ArrayList<String> otherModules = new ArrayList<>();

        // Recovery mode puts the configuration, maintenance, data source and store modules first;
        // otherwise the designer, ad hoc, repository browser and store modules come first. In both
        // cases the other-modules list holds a single empty string.
        if (ConfigurationManager.isRecoveryMode()) {
            // in recovery mode only reference the configuration, maintenance and store modules
            priorityModules.add("/configmanager");
            priorityModules.add("/maintenance");
            priorityModules.add("/datasource");
            priorityModules.add("/store");
            otherModules.add("");
        } else {
            priorityModules.add("/remotedesigner");
            priorityModules.add("/adhoc");
            priorityModules.add("/repositorybrowser");
            priorityModules.add("/store");
            otherModules.add("");
        }

        modulePriority.setPriorityModules(priorityModules);
        modulePriority.setOtherModules(otherModules);

        RemoteGuiInformation remoteGuiInformation = new RemoteGuiInformation(modulePriority);
        remoteGuiInformation.setAuthenticationIconURL(
                getClass().getResource("/com/inet/report/images/crauthentication.png"));
        // Calls getLogoURL with size 96, which selects the 96x96 icon.
        remoteGuiInformation.setLogoURL(getLogoURL(96));
        remoteGuiInformation.setFaviconURL(getClass().getResource("/com/inet/report/images/favicon.ico"));
        remoteGuiInformation.setFavIcnsURL(getClass().getResource("/com/inet/report/images/favicon.icns"));
        return remoteGuiInformation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getLogoURL(int size) {
        // Picks the smallest icon at least as large as the requested size, so 48 gives the 64x64
        // image. Anything above 96 gives 128x128, and zero or negative sizes give 16x16.
        if (size <= 16) {
            return getClass().getResource("/com/inet/report/images/cricon_16x16.png");
        }
        if (size <= 32) {
            return getClass().getResource("/com/inet/report/images/cricon_32x32.png");
        }
        if (size <= 64) {
            return getClass().getResource("/com/inet/report/images/cricon_64x64.png");
        }
        if (size <= 96) {
            return getClass().getResource("/com/inet/report/images/cricon_96x96.png");
        }
        return getClass().getResource("/com/inet/report/images/cricon_128x128.png");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDefaultNumberOfJobs() {
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        // Takes the smaller of the processor count and the current heap size in MB divided by 100,
        // but never goes below 5. With 8 processors and 2048 MB, min(8, 20) = 8; with 2
        // processors, min(2, 20) = 2, which is raised to 5.
        return Math.max(5, Math.min(runtime.availableProcessors(), (int) (totalMemory / (1024 * 1024) / 100)));
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public URL getHelpPrintReport() {
        // The path is resolved relative to this class's package, and the result is null if the
        // resource is absent.
        return ReportingApplicationDescription.class.getResource("print/help.rpt");
    }

}
