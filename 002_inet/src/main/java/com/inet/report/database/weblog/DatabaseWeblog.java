/*
 * Serves a folder of log and CSV files as report tables, parsing each file with CsvDataParser.
 * getTableSourceInfos lists the tables in one of two ways. When the configured path looks like a
 * URL and the drive plugin is loaded, it reads them from a drive folder. Otherwise the superclass
 * lists them, using fileToTableName to map file names. openSourceStream reverses that mapping and
 * searches each path name for the file. getColumns and getTableSourceData each open a fresh stream
 * per call, and drive access goes only through the nested DriveLookup.
 */
package com.inet.report.database.weblog;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.RelativePathDataFactory;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.database.csvdata.CsvDataParser;
import com.inet.report.plugins.drive.DriveReportPermissionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

@InternalApi
public class DatabaseWeblog extends RelativePathDataFactory {
    /**
     * Computed once when the class loads, so a drive plugin loaded afterwards is never seen here.
     */
    private static final boolean driveAvailable = ServerPluginManager.getInstance().isPluginLoaded("drive");

    /** Maps a file name to a table name: "name.log" gives "name", "*.csv" stays, anything else gives null. */
    @Nonnull
    private static final Function<@Nonnull String, @Nullable String> fileToTableName = str -> {
        // Index where the four-character extension starts, for example 6 for "access.log".
        int length = str.length() - 4;
        // The dot search stops before the extension, so "access.log" gives "access", while
        // "a.b.log" has an inner dot and falls through to null.
        if (str.endsWith(".log") && str.lastIndexOf(46, length - 1) < 0) {
            return str.substring(0, length);
        }
        // CSV names keep their dot, so openSourceStream will not append ".log" to them.
        if (str.endsWith(".csv")) {
            return str;
        }
        return null;
    };

    @Override
    @Nonnull
    public Map<String, TableSourceInfo> getTableSourceInfos(@Nonnull Datasource ds, String catalog) throws ReportException {
        String urlBase;
        DataSourceConfiguration cfg = ds.getDataSourceConfiguration();
        // Only a path with a colon after its second character takes this branch; local directories
        // go to the superclass listing.
        if (cfg != null && isUrl(urlBase = cfg.getProperty("path"))) {
            HashMap<String, TableSourceInfo> table = new HashMap<>();
            DriveEntry folder;
            // Only children carrying Content count as files, and only those whose names map to a
            // table are added; subfolders and other names are skipped.
            if (driveAvailable && (folder = DriveLookup.getDriveFolder(urlBase)) != null) {
                for (DriveEntry child : folder.getFeature(Folder.class).getChildren()) {
                    if (child.hasFeature(Content.class)) {
                        String file = fileToTableName.apply(child.getDislayName());
                        if (file != null) {
                            table.put(file, new TableSourceInfo(catalog, null, file, TableSourceInfo.TYPE_SPROC));
                        }
                    }
                }
            }
            // A URL that is not a reachable drive folder, or a folder without matching files,
            // still yields one table named "Table"; reading it then falls back to opening the URL
            // connection itself.
            if (table.isEmpty()) {
                String file2 = "Table";
                table.put(file2, new TableSourceInfo(catalog, null, file2, TableSourceInfo.TYPE_SPROC));
            }
            return table;
        }
        // Local directories are listed by the superclass with the same name mapping.
        return super.getTableSourceInfos(ds, catalog, fileToTableName);
    }

    /** A colon after at least two characters marks a URL; a single drive letter does not. */
    private static boolean isUrl(String urlBase) {
        // For example, "C:\logs" gives 1 and is treated as a local path, while a scheme such as
        // "http:" gives 4 or more.
        return urlBase.indexOf(58) > 1;
    }

    @Override
    @Nonnull
    public List<String> getPathNames(@Nonnull Datasource ds, @Nonnull String file) {
        // URL names bypass the superclass path resolution and are used unchanged.
        if (isUrl(file)) {
            return Collections.singletonList(file);
        }
        return super.getPathNames(ds, file);
    }

    @SuppressFBWarnings(value = {"PATH_TRAVERSAL_IN", "URLCONNECTION_SSRF_FD"}, justification = "file name generated for the parsed log file")
    @Nonnull
    private InputStream openSourceStream(@Nonnull TableSource table) throws Exception {
        Datasource datasource = table.getDatasource();
        String fileName = table.getDatabaseIdentifier();
        // A dot-free name can only come from a ".log" file, so the extension is restored: "access"
        // becomes "access.log".
        if (fileName.indexOf(46) < 0) {
            fileName = fileName + ".log";
        }
        // Holds the most recent URL failure so it can be reported if no path name yields a stream.
        Exception e = null;
        List<String> pathNames = getPathNames(datasource);
        for (int i = 0; i < pathNames.size(); i++) {
            String urlBase = pathNames.get(i);
            if (isUrl(urlBase)) {
                String filename = fileName;
                if (driveAvailable) {
                    DriveEntry folder = DriveLookup.getDriveFolder(urlBase);
                    if (folder != null) {
                        // The drive child must match the file name exactly by display name.
                        DriveEntry file = folder.getFeature(Folder.class).getChildren().stream().filter(child -> {
                            return child.getDislayName().equals(filename);
                        }).findFirst().orElse(null);
                        if (file != null && file.hasFeature(Content.class)) {
                            return file.getFeature(Content.class).getInputStream();
                        }
                    }
                }
                try {
                    // Without a drive match, the connection is opened on the base URL itself
                    // rather than on base plus file name; a failure is recorded and the loop moves
                    // on.
                    return openConnection(datasource, new URL(urlBase)).getInputStream();
                } catch (Exception e1) {
                    e = e1;
                }
            } else {
                File file2 = new File(urlBase, fileName);
                // A local base returns only when the file exists, so later path names still get a
                // chance.
                if (file2.exists()) {
                    return new FileInputStream(file2);
                }
            }
        }
        // A recorded URL failure is thrown in preference to the local fallback below.
        if (e != null) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
        // Reached when no URL failed and no local file existed; FileInputStream then throws
        // FileNotFoundException for the file under the first path name.
        return new FileInputStream(new File(pathNames.get(0), fileName));
    }

    @Override
    @Nonnull
    public List<ColumnInfo> getColumns(@Nonnull TableSource table) throws ReportException {
        try {
            // try-with-resources closes the stream once the columns are parsed.
            try (InputStream in = openSourceStream(table)) {
                return new CsvDataParser(in).getColumns();
            }
        } catch (Exception e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    @Override
    @Nonnull
    public TableData getTableSourceData(@Nonnull TableSource table) throws ReportException {
        try {
            InputStream in = openSourceStream(table);
            return new TableData(new CsvDataParser(in).getResultSet());
        } catch (Exception e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    @Override
    public boolean getReportDataPerInstance() {
        return true;
    }

    private static class DriveLookup {
        /** Returns the drive folder for the given URL, or null if it is no accessible folder. */
        @Nullable
        public static DriveEntry getDriveFolder(String path) {
            URL url = null;
            try {
                // A malformed path leaves url null, and that null is still passed to
                // getDriveEntry.
                url = new URL(path);
            } catch (Exception e) {
            }
            try {
                DriveEntry entry = DriveReportPermissionChecker.getDriveEntry(url);
                if (entry == null) {
                    return null;
                }
                if (!entry.hasFeature(Folder.class)) {
                    return null;
                }
                return entry;
            } catch (AccessDeniedException | FileNotFoundException e2) {
                return null;
            }
        }
    }
}
