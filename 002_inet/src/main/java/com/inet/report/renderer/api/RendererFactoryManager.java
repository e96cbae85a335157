package com.inet.report.renderer.api;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.api.commands.GetPageCmd;
import com.inet.report.renderer.api.commands.GetPageCountCmd;
import com.inet.report.renderer.api.commands.GroupTreeCmd;
import com.inet.report.renderer.api.commands.PageLimitCmd;
import com.inet.report.renderer.api.implementation.CsvRendererFactory;
import com.inet.report.renderer.api.implementation.DataRendererFactory;
import com.inet.report.renderer.api.implementation.DatabaseReportDataRendererFactory;
import com.inet.report.renderer.api.implementation.DocxRendererFactory;
import com.inet.report.renderer.api.implementation.EmailRendererFactory;
import com.inet.report.renderer.api.implementation.FacturRendererFactory;
import com.inet.report.renderer.api.implementation.HtmlRendererFactory;
import com.inet.report.renderer.api.implementation.HtmlZipRendererFactory;
import com.inet.report.renderer.api.implementation.ImageRendererFactory;
import com.inet.report.renderer.api.implementation.JraRendererFactory;
import com.inet.report.renderer.api.implementation.JavaRendererFactory;
import com.inet.report.renderer.api.implementation.JsonRendererFactory;
import com.inet.report.renderer.api.implementation.OdsRendererFactory;
import com.inet.report.renderer.api.implementation.PdfRendererFactory;
import com.inet.report.renderer.api.implementation.PostScriptRendererFactory;
import com.inet.report.renderer.api.implementation.RtfRendererFactory;
import com.inet.report.renderer.api.implementation.SvgRendererFactory;
import com.inet.report.renderer.api.implementation.TextRendererFactory;
import com.inet.report.renderer.api.implementation.XmlRendererFactory;
import com.inet.report.renderer.api.implementation.XlsRendererFactory;
import com.inet.report.renderer.api.implementation.XlsxRendererFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages the registered renderer factories and the client commands.
 */
@InternalApi
public class RendererFactoryManager {

    /**
     * The single instance is built while the class initializes. The format map and command map are
     * filled once there and never changed afterwards.
     */
    @Nonnull
    private static final RendererFactoryManager instance = new RendererFactoryManager();

    /**
     * The value is read on each use. It supplies the init format when a factory's getInitFormat
     * returns null.
     */
    private static final ConfigValue<String>     defaultFormat = new ConfigValue<String>(ConfigKey.DEFAULT_RENDERING_FORMAT);

    /**
     * The map is sorted by the length-first comparator, so iteration always visits shorter formats
     * before longer ones.
     */
    private final Map<String, RendererFactory>   renderersByFormat;

    /**
     * This list is in registration order: built-in factories first, then plugin factories. It is
     * not sorted like the map.
     */
    private final List<String>                   partialMatchFormats;

    /**
     * These fixed command names are checked before any renderer lookup in
     * getToClientHandlerByCommand.
     */
    private final HashMap<String, ToClientCmd>   clientCmdsByName;

    private RendererFactoryManager() {
        // shorter formats first, equal lengths alphabetically
        renderersByFormat = new TreeMap<>((a, b) -> {
            int length = Integer.compare(a.length(), b.length());
            // Equal lengths fall back to natural order, so two different keys never compare as 0.
            // A result of 0 would make the TreeMap replace one format's entry with another's.
            // Example order: "csv", "pdf", "html".
            return length == 0 ? a.compareTo(b) : length;
        });
        partialMatchFormats = new ArrayList<>();
        clientCmdsByName = new HashMap<>();

        // Manually added RendererFactories
        List<RendererFactory> renderers = createRenderers();

        // Find all RendererFactories registered at the ServerPluginManager
        renderers.addAll(ServerPluginManager.getInstance().get(RendererFactory.class));

        // add all formats supported by the renderers to the renderersByFormat -map
        for (RendererFactory extension : renderers) {
            // Every supported format of a factory is registered, not just its extension name.
            for (String fmt : extension.getSupportedFormats()) {
                if (renderersByFormat.containsKey(fmt)) {
                    // This throws inside the static initializer. A clash between built-in and
                    // plugin formats therefore makes the manager class unusable.
                    throw new IllegalStateException("Duplicate format definition: " + fmt);
                }
                renderersByFormat.put(fmt, extension); // put every format into the map, not just the extension name
                if (extension.allowsPartialFormatMatching()) {
                    // Partial matching is tried in this insertion order, so an earlier factory's
                    // prefix wins over a later one.
                    partialMatchFormats.add(fmt);
                }
            }
        }

        // Add ClientCommands

        clientCmdsByName.put("get_pg", new GetPageCmd());
        // These names must not equal any format name, because a format lookup is only reached when
        // no fixed command matches.
        clientCmdsByName.put("get_pg_count", new GetPageCountCmd());
        clientCmdsByName.put("get_grouptree", new GroupTreeCmd());
        clientCmdsByName.put("get_pg_limit", new PageLimitCmd());
        // some renderFactory will use this to export the complete document
        clientCmdsByName.put("export", new ExportAllCmd() {

            // ExportAllCmd is abstract, so an anonymous subclass is needed. Its mime type is the
            // fallback when the request carries no "content" property.
            @Override
            @Nonnull
            public String getMimeType() {
                return "application/crystalclear";
            }
        });
    }

    /**
     * @return the global instance
     */
    @Nonnull
    public static RendererFactoryManager getInstance() {
        return instance;
    }

    /**
     * Returns the document renderer.
     *
     * @return a map of name -> instance of report writer.
     */
    @Nonnull
    public Set<Map.@Nonnull Entry<String, RendererFactory>> getDocumentRenderer() {
        // This is a read-only view in length-then-alphabetical order.
        return Collections.unmodifiableSet(this.renderersByFormat.entrySet());
    }

    /**
     * Returns the renderer for the specified format name e.g. "html".
     *
     * @param format name
     * @return the document writer
     * @throws IllegalStateException if the format is unknown
     */
    @Nonnull
    public RendererFactory getDocumentRenderer(@Nonnull String format) throws IllegalStateException {
        // An exact match always wins over any prefix match.
        RendererFactory renderer = renderersByFormat.get(format);
        if (renderer == null) {
            // Only formats of factories that allow partial matching are tried, and the first
            // prefix found wins. For example, a registered "abc" would serve a request for "abc2".
            for (String alternative : partialMatchFormats) {
                if (format.startsWith(alternative)) {
                    renderer = renderersByFormat.get(alternative);
                    break;
                }
            }
            if (renderer == null) {
                // An empty format also ends here unless some partial-match format is empty.
                throw new IllegalStateException("Unknown format: " + format);
            }
        }
        return renderer;
    }

    /**
     * Maps a report file name to the parameters of the init command.
     *
     * @param report the report name. If a supported format matches the ending of the report name the
     *               init command format is filled and the return value is "rpt". If there is no supporting extension the
     *               last characters after '.' are returned in lower case. If there is no '.' an empty string is returned
     * @param props  the client properties from the request
     * @return the mapped report extension
     */
    @Nonnull
    public String reportFileToInitParam(@Nonnull String report, @Nonnull Properties props) {
        int index = report.lastIndexOf(".");
        if (index < 0) {
            // A name with no dot returns "" and leaves props untouched.
            return "";
        }
        Map.Entry<String, RendererFactory> entry = null;
        // Shorter formats are tested first, so when several formats end the name, the shortest one
        // wins. For "a.x.y", the key "y" is tried before "x.y".
        for (Map.Entry<String, RendererFactory> e : renderersByFormat.entrySet()) {
            String key = Objects.requireNonNull(e.getKey());
            RendererFactory rendererFactory = e.getValue();
            // Factories whose init format is null or empty are never matched by file ending.
            if (report.endsWith("." + key) && !StringFunctions.isEmpty(rendererFactory.getInitFormat(key))) {
                entry = e;
                break;
            }
        }
        String initExtension;
        if (entry == null) {
            // This is the lower-cased text after the last dot: "Sales.RPT" gives "rpt", and
            // "sales." gives "".
            initExtension = report.substring(Math.min(index + 1, report.length())).toLowerCase();
            return initExtension;
        } else {
            initExtension = Objects.requireNonNull(entry.getKey());
            // The init format is only set when the request names neither a command nor an export
            // format. Otherwise those request values take precedence.
            if (props.get("cmd") == null && props.get("export_fmt") == null) {
                props.put("init", Objects.requireNonNullElse(entry.getValue().getInitFormat(initExtension), defaultFormat.get()));
            }
            // The matched suffix is replaced by "rpt": "sales.pdf" with key "pdf" becomes
            // "sales.rpt", which is then stored as "report".
            report = report.substring(0, report.length() - initExtension.length()) + "rpt";
            props.put("report", report);
        }
        return "rpt";
    }

    /**
     * Return a ClientCommand handler
     *
     * @param command the ClientCommand name
     * @return the corresponding ClientCommand handler instance or null if not found
     */
    @Nullable
    public ToClientCmd getToClientHandlerByCommand(@Nullable String command) {
        // A null or empty command never has a handler.
        if (StringFunctions.isEmpty(command)) {
            return null;
        }
        ToClientCmd cmd = clientCmdsByName.get(command);
        if (cmd != null) {
            return cmd;
        }
        // Unknown names are treated as formats. Null is returned when no format matches the name
        // or when the matched factory has no command for the key.
        RendererFactory renderer;
        try {
            renderer = getDocumentRenderer(Objects.requireNonNull(command));
        } catch (IllegalStateException e) {
            return null;
        }
        return renderer.getToClientCmd(command);
    }

    /**
     * These built-in factories are registered before the plugin ones. The order decides
     * partial-match precedence and which of two clashing factories triggers the duplicate error.
     */
    private List<RendererFactory> createRenderers() {
        List<RendererFactory> renderers = new ArrayList<>();

        RendererFactory extension;

        // v v v v v v v v v v v v v v v v v v v v
        // web formats
        // v v v v v v v v v v v v v v v v v v v v

        extension = new HtmlRendererFactory();
        renderers.add(extension);

        extension = new HtmlZipRendererFactory();
        renderers.add(extension);

        // v v v v v v v v v v v v v v v v v v v v
        // document formats
        // v v v v v v v v v v v v v v v v v v v v

        extension = new PdfRendererFactory();
        renderers.add(extension);

        extension = new DocxRendererFactory();
        renderers.add(extension);

        extension = new TextRendererFactory();
        renderers.add(extension);

        extension = new RtfRendererFactory();
        renderers.add(extension);

        // v v v v v v v v v v v v v v v v v v v v v
        // image formats
        // v v v v v v v v v v v v v v v v v v v v v

        extension = new ImageRendererFactory();
        renderers.add(extension);

        // v v v v v v v v v v v v v v v v v v v v
        // print formats other than PDF
        // v v v v v v v v v v v v v v v v v v v v

        extension = new PostScriptRendererFactory();
        renderers.add(extension);
        // v v v v v v v v v v v v v v v v v v v v
        // e-mail formats
        // v v v v v v v v v v v v v v v v v v v v

        extension = new EmailRendererFactory();
        renderers.add(extension);

        extension = new FacturRendererFactory();
        renderers.add(extension);

        // v v v v v v v v v v v v v v v v v v v v
        // structural formats
        // v v v v v v v v v v v v v v v v v v v v

        extension = new JavaRendererFactory();
        renderers.add(extension);

        // v v v v v v v v v v v v v v v v v v v v v
        // data formats
        // v v v v v v v v v v v v v v v v v v v v v

        // ods
        extension = new OdsRendererFactory();
        renderers.add(extension);

        // xlsx
        extension = new XlsxRendererFactory();
        renderers.add(extension);

        // CSV
        extension = new CsvRendererFactory();
        renderers.add(extension);

        extension = new DatabaseReportDataRendererFactory();
        renderers.add(extension);

        extension = new DataRendererFactory();
        renderers.add(extension);

        extension = new JsonRendererFactory();
        renderers.add(extension);

        extension = new SvgRendererFactory();
        renderers.add(extension);

        // xls
        extension = new XlsRendererFactory();
        renderers.add(extension);

        extension = new XmlRendererFactory();
        renderers.add(extension);

        extension = new JraRendererFactory();
        renderers.add(extension);

        return renderers;
    }

}
