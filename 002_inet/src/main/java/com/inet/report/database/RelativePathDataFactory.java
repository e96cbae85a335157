/*
 * Provides the shared logic for data factories whose tables come from files or URLs given as paths
 * relative to the report. getPathNames turns a configured path into candidate locations, trying an
 * existing absolute file, then a URL resolved against the report file, then, in the designer, the
 * folders of recently opened reports. getTableSourceInfos lists those directories to offer tables,
 * and openConnection opens a located URL and, for HTTP, adds the Accept header chosen by the
 * subclass and authentication read as JSON from the auth property. The report file URL is cached
 * in baseUrl after the first successful lookup.
 */
package com.inet.report.database;

import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.PreferencesUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.SubreportEnd;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.util.EngineUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

public abstract class RelativePathDataFactory extends BaseDataFactory {

    /**
     * Checked once when the class loads; OAuth authentication is applied only if this plugin was
     * loaded by then.
     */
    private static final boolean oauthPluginLoaded = ServerPluginManager.getInstance().isPluginLoaded("oauth.connection");

    public static final String PATH = "path";

    /**
     * Report file URL used to resolve relative paths; while the report has no file it stays null
     * and is looked up again on the next call.
     */
    private URL baseUrl;

    @Nonnull
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "the file is a directory to search for specific files")
    protected Map<String, TableSourceInfo> getTableSourceInfos(@Nonnull Datasource datasource, String catalog,
                                                               @Nonnull Function<@Nonnull String, @Nullable String> filter) {
        Map<String, TableSourceInfo> tables = new HashMap<>();
        List<String> path = getPathNames(datasource);
        for (int j = 0; j < path.size(); j++) {
            String directory = path.get(j);
            // list returns null for a missing or unreadable directory, which is then skipped.
            String[] files = new File(directory).list();
            if (files != null) {
                for (String file : files) {
                    // The filter maps a file name to a table name, or to null to leave the file
                    // out.
                    String tabelName = filter.apply(file);
                    if (tabelName != null) {
                        // A table name found in a later directory replaces the same name from an
                        // earlier one.
                        tables.put(tabelName, new TableSourceInfo(catalog, null, tabelName, TableSourceInfo.TYPE_SPROC));
                    }
                }
            }
        }
        return tables;
    }

    protected List<String> getPathNames(Datasource datasource) {
        DataSourceConfiguration config = datasource.getDataSourceConfiguration();
        // Without a configuration the current directory "." is used.
        String path = config == null ? "." : config.getProperty(PATH);
        return getPathNames(datasource, path);
    }

    @Nonnull
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "file used for checks")
    public List<String> getPathNames(@Nonnull Datasource datasource, @Nonnull String pathOrFile) {
        List<String> path = new ArrayList<>();
        File file = new File(pathOrFile);
        // An absolute path that exists is used unchanged and no other candidates are added.
        if (file.isAbsolute() && file.exists()) {
            path.add(pathOrFile);
        } else {
            if (baseUrl == null) {
                try {
                    URL reportFile = SubreportEnd.getEngine(datasource).getReportFile();
                    if (reportFile != null && !reportFile.getPath().isEmpty()) {
                        baseUrl = reportFile;
                    }
                } catch (ReportException e) {
                    BaseUtils.printStackTrace(e);
                }
            }

            if (baseUrl != null) {
                try {
                    // Resolution follows URL rules: with report file:/reports/a.rpt, "data"
                    // resolves to file:/reports/data, and an absolute URL in pathOrFile replaces
                    // the base entirely.
                    URL url = new URL(baseUrl, pathOrFile);
                    if ("file".equals(url.getProtocol())) {
                        // File URLs are turned back into a local file name so callers can use it
                        // with File.
                        path.add(IOFunctions.getFileName(url));
                    } else {
                        path.add(url.toString());
                    }
                } catch (MalformedURLException ignore) {
                }
            } else {
                try {
                    // Without a report file, only a string that is already a URL is accepted here.
                    path.add((new URL(pathOrFile)).toString());
                } catch (MalformedURLException ignore) {
                }
            }

            // Reached when resolution failed, e.g. on a malformed URL; the raw path then becomes
            // the first candidate.
            if (path.size() == 0) {
                path.add(pathOrFile);
                if (EngineUtils.isDesigner()) {
                    Preferences root = PreferencesUtils.userRoot().node("/com/inet/designer");
                    Preferences lastOpened = root.node("lastOpened");
                    Preferences prefs = root.node("prefs");
                    // Walks the recent-report list from the highest index down to 0 (size 10 by
                    // default) and adds the path resolved against each report's folder, skipping
                    // duplicates.
                    for (int i = prefs.getInt("mruSize", 10) - 1; i >= 0; i--) {
                        String name = lastOpened.get(String.valueOf(i), null);
                        if (name != null) {
                            File parentReport = new File(name).getParentFile();
                            String fullPath = new File(parentReport, pathOrFile).getAbsolutePath();
                            if (!path.contains(fullPath)) {
                                path.add(fullPath);
                            }
                        }
                    }
                }
            }
        }
        return path;
    }

    @Nonnull
    @Override
    public String getVersion() {
        return "25.10.587";
    }

    @Nullable
    protected String getContentType() {
        return null;
    }

    @Nonnull
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "URL are set from administrator and come not from user input")
    protected URLConnection openConnection(@Nonnull Datasource datasource, @Nonnull URL url) throws IOException {
        @Nonnull URLConnection conn = url.openConnection();
        // The prefix check matches both http and https; other protocols get the connection without
        // headers.
        if (url.getProtocol().startsWith("http")) {
            DataSourceConfiguration config = datasource.getDataSourceConfiguration();
            if (config != null) {
                String auth = config.getProperty("auth");
                if (!StringFunctions.isEmpty(auth)) {
                    applyAuthentication(auth, conn, config);
                }
            }

            // Subclasses override getContentType; null sends no Accept header.
            String contentType = getContentType();
            if (contentType != null) {
                conn.setRequestProperty("Accept", contentType);
            }
        }
        return conn;
    }

    private static void applyAuthentication(@Nonnull String auth, @Nonnull URLConnection conn, @Nonnull DataSourceConfiguration config) throws IOException {
        UrlAuthConfig authConfig = new Json().fromJson(auth, UrlAuthConfig.class, Json.NULL_MAP);
        // The type selects the Authorization header; none and any unlisted type add nothing.
        switch (authConfig.getType()) {
            case basic -> {
                // The password is decoded first; e.g. user u and password p give "u:p", sent as
                // "Basic dTpw".
                String credentials = authConfig.getUsername() + ":" + authConfig.getPassword();
                conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            case bearer -> {
                conn.setRequestProperty("Authorization", "Bearer " + authConfig.getBearerToken());
            }
            case oauth -> {
                // OAuth needs the plugin, a provider and a refresh token; if any is missing no
                // header is set.
                if (oauthPluginLoaded) {
                    String provider = authConfig.getOauthProvider();
                    String refreshToken = authConfig.getRefreshToken();
                    if (provider != null && refreshToken != null) {
                        // The callback receives a rotated refresh token, writes it into the auth
                        // JSON and saves the configuration, so later requests start from the new
                        // token.
                        String accessToken = OauthAccessTokenManager.getAccessToken(provider, refreshToken, (newRefreshToken -> {
                            authConfig.setRefreshToken(newRefreshToken);
                            config.addProperty("auth", new Json().toJson(authConfig));
                            config.save();
                        }));
                        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                    }
                }
            }
            default -> {
            }
        }
    }
}
