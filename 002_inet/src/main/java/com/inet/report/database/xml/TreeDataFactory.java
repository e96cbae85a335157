/*
 * Base for factories that serve a hierarchical data file as tables, with subclasses supplying
 * createReader. parseTree opens the file named by the "file" property, trying each path name until
 * one parses, and feeds a NodeCollector. Table listing and column lookup parse with a
 * LimitingCollector and inspect the resulting tree, while data fetching parses with
 * TableResultBuilder. A node counts as a table when it has at least one leaf child, and those leaf
 * children are its columns.
 */
package com.inet.report.database.xml;

import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SubreportEnd;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.RelativePathDataFactory;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.i18n.ReportErrorCode;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

public abstract class TreeDataFactory extends RelativePathDataFactory {
    @Nonnull
    abstract DataReader createReader(URLConnection urlConnection) throws Exception;

    @Override
    @Nonnull
    public Map<String, TableSourceInfo> getTableSourceInfos(@Nonnull Datasource ds, String catalog) throws ReportException {
        HashMap<String, TableSourceInfo> table = new HashMap<>();
        TreeNode top = parseTree(ds, new LimitingCollector());
        // The root's name goes into the second TableSourceInfo slot, which getColumns later checks
        // as the schema.
        collectTables(top.getName(), top, table);
        return table;
    }

    @Override
    @Nonnull
    public List<ColumnInfo> getColumns(@Nonnull Datasource ds, String catalog, String schema, String name, int type) throws ReportException {
        TreeNode top = parseTree(ds, new LimitingCollector());
        // A null schema skips the check; otherwise it must equal the root name, ignoring case.
        if (schema != null && !schema.equalsIgnoreCase(top.getName())) {
            throw ReportExceptionFactory.createReportException(ReportErrorCode.TableNotFound, new Object[]{schema + "." + name});
        }
        ArrayList<ColumnInfo> columns = findColumns(top, name);
        // Null means no node has that name; a matching node without leaf children gives an empty
        // list instead.
        if (columns == null) {
            throw ReportExceptionFactory.createReportException(ReportErrorCode.TableNotFound, new Object[]{name});
        }
        return columns;
    }

    @Override
    @Nonnull
    public TableData getTableSourceData(@Nonnull TableSource table, @Nonnull List<DatabaseField> fields) throws ReportException {
        int length = fields.size();
        String[] columns = new String[length];
        for (int i = 0; i < length; i++) {
            columns[i] = fields.get(i).getShortName();
        }
        String[] names = DatabaseUtils.parseSourceName(getConfiguration(), table.getDatabaseIdentifier());
        Datasource ds = table.getDatasource();
        TableResultBuilder builder = new TableResultBuilder(names, columns);
        // Parses the whole file without a node limit; the builder collects rows for the table
        // whose name was parsed above, restricted to the fields' short names.
        parseTree(ds, builder);
        try {
            return new TableData(builder.getResultSet());
        } catch (Exception e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    @SuppressFBWarnings(value = {"URLCONNECTION_SSRF_FD"}, justification = "URL created internally and not from user input")
    private TreeNode parseTree(@Nonnull Datasource ds, @Nonnull NodeCollector visitor) throws ReportException {
        List<String> filePaths = getFilePaths(ds);
        visitor.setLocale(SubreportEnd.getEngine(ds).getLocale());
        Exception lastException = null;
        for (String filePath : filePaths) {
            try {
                URL url = null;
                try {
                    url = new URL(filePath);
                } catch (MalformedURLException e) {
                    // Strings that do not parse as URLs are treated as local paths, so
                    // "/data/a.xml" becomes "file:/data/a.xml".
                    url = new URL("file:" + filePath);
                }
                DataReader source = createReader(openConnection(ds, url));
                visitor.parse(source);
                // The first path that opens and parses wins, and later paths are not tried.
                return visitor.getRoot();
            } catch (Exception e2) {
                lastException = e2;
            }
        }
        if (lastException != null) {
            throw ReportExceptionFactory.createReportExceptionWithCause(lastException);
        }
        // Reached only when the path list is empty.
        throw new IllegalStateException("No data file found.");
    }

    @Nonnull
    private List<String> getFilePaths(Datasource ds) throws ReportException {
        DataSourceConfiguration cfg = ds.getDataSourceConfiguration();
        if (cfg == null) {
            throw ReportExceptionFactory.createReportException(ReportErrorCode.NoDataFile, new Object[]{ds.getDataSourceConfigurationName()});
        }
        String filename = cfg.getProperty("file");
        // A missing configuration, or an empty "file" property, is reported as NoDataFile.
        if (filename == null || filename.isEmpty()) {
            throw ReportExceptionFactory.createReportException(ReportErrorCode.NoDataFile, new Object[]{cfg.getConfigurationName()});
        }
        return super.getPathNames(ds, filename);
    }

    private void collectTables(String catalog, TreeNode node, @Nonnull HashMap<String, TableSourceInfo> table) {
        TableSourceInfo tsi = null;
        for (TreeNode child : node.getChildren()) {
            if (child.getChildCount() == 0) {
                // The first leaf child makes this node a table; further leaves do not create
                // further entries.
                if (tsi == null) {
                    tsi = new TableSourceInfo(null, catalog, node.getName(), TableSourceInfo.TYPE_TABLE);
                    // Keyed by name, so nodes with the same name anywhere in the tree collapse
                    // into one entry, the last one visited.
                    table.put(tsi.getName(), tsi);
                }
            } else {
                // Branch children are searched recursively, so a node can be a table and still
                // contain nested tables.
                collectTables(catalog, child, table);
            }
        }
    }

    @Nullable
    private ArrayList<ColumnInfo> findColumns(TreeNode node, String name) {
        // Pre-order search: the first node with this name wins, even if later nodes share the
        // name.
        if (name.equals(node.getName())) {
            ArrayList<ColumnInfo> columns = new ArrayList<>();
            for (TreeNode child : node.getChildren()) {
                if (child.getChildCount() == 0) {
                    int type = child.getType();
                    columns.add(new ColumnInfo(child.getName(), type));
                }
            }
            return columns;
        }
        for (TreeNode child2 : node.getChildren()) {
            // Leaves are skipped because they cannot hold columns.
            if (child2.getChildCount() > 0) {
                ArrayList<ColumnInfo> columns2 = findColumns(child2, name);
                if (columns2 != null) {
                    return columns2;
                }
            }
        }
        return null;
    }
}
