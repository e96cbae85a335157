// Stand-in for the host platform: base of widgets that show one value or a multi value (table/chart); it formats the data and sends it to the client.
package com.inet.dashboard.api;

import java.net.URL;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.lib.ui.UIBuilder;

/**
 * Base class of widgets with the representations value, progress, gauge, trafficlight, table and charts.
 */
public abstract class AbstractMultiValueDashboardWidget implements DashboardWidget
{
    private final String       extensionName;

    private final I18nMessages msg;

    private final String       prefix;

    /**
     * @param extensionName the unique name of the widget type
     * @param msg the texts of the widget
     * @param prefix the prefix of the widget's message keys
     */
    protected AbstractMultiValueDashboardWidget( String extensionName, I18nMessages msg, String prefix )
    {
        this.extensionName = extensionName;
        this.msg = msg;
        this.prefix = prefix;
    }

    @Override
    public String getExtensionName()
    {
        return extensionName;
    }

    @Override
    public URL getIcon()
    {
        return null;
    }

    /**
     * @return the representations the user can choose
     */
    protected List<String> getRepresentations()
    {
        return List.of( "value", "table" );
    }

    /**
     * @return the units the user can choose, or null
     */
    protected List<UnitConfigProperty.Unit> getUnits()
    {
        return null;
    }

    /**
     * @param settings the settings of the widget instance
     * @return the label shown if the user has set none
     */
    protected String getDefaultLabel( Map<String, Object> settings )
    {
        return msg.getMsg( prefix + "title" );
    }

    /**
     * Adds the widget's own settings.
     * @param builder the settings dialog
     */
    protected void appendSetting( UIBuilder builder )
    {
        // no own settings
    }

    /**
     * @param representation the representation
     * @return true for table and charts, false for a single value
     */
    protected boolean isMultiValueRepresentation( String representation )
    {
        return !( "value".equals( representation ) || "progress".equals( representation ) || "gauge".equals( representation )
                        || "trafficlight".equals( representation ) );
    }

    @Override
    public String getRenderer( Map<String, Object> settings )
    {
        Object representation = settings == null ? null : settings.get( "representation" );
        return isMultiValueRepresentation( representation == null ? "table" : representation.toString() ) ? "dashboard-widget-multivalue"
                        : "dashboard-widget-value";
    }

    /**
     * @param settings the settings of the widget instance
     * @return the options for the client renderer: the settings plus the default label
     */
    public Map<String, Object> getRendererOptions( Map<String, Object> settings )
    {
        Map<String, Object> options = settings == null ? new HashMap<>() : new HashMap<>( settings );
        options.putIfAbsent( "label", getDefaultLabel( options ) );
        return options;
    }

    @Override
    public UIBuilder getSettingsUI()
    {
        UIBuilder builder = new UIBuilder( msg, prefix );
        appendBaseSettings( builder );
        builder.group( "settings.representation", WidgetsUtils.MSG.getMsg( "representation" ) );
        if( getUnits() != null )
        {
            builder.group( "settings.representation.units", WidgetsUtils.MSG.getMsg( "units" ) );
        }
        appendSetting( builder );
        return builder;
    }

    /**
     * Sends a single value.
     * @param key the client and widget
     * @param value the value, null for none
     * @param format the format of the value
     * @param settings the settings of the widget instance
     */
    protected void sendValue( ClientWidgetKey key, Object value, Supplier<String> format, Map<String, Object> settings )
    {
        sendValue( key, value, format, null, settings );
    }

    /**
     * Sends a single value.
     * @param key the client and widget
     * @param value the value, null for none
     * @param format the format of the value
     * @param fallbackFormat used if format gives null
     * @param settings the settings of the widget instance
     */
    protected void sendValue( ClientWidgetKey key, Object value, Supplier<String> format, Supplier<String> fallbackFormat,
                              Map<String, Object> settings )
    {
        String fmt = format == null ? null : format.get();
        if( fmt == null && fallbackFormat != null )
        {
            fmt = fallbackFormat.get();
        }
        Map<String, Object> data = new HashMap<>();
        data.put( "value", value );
        data.put( "format", fmt );
        data.put( "formatted", format( fmt, value ) );
        data.put( "options", getRendererOptions( settings ) );
        manager().deliver( key, data );
    }

    /**
     * Sends a text in place of a value.
     * @param key the client and widget
     * @param text the text
     * @param value the value, or null
     * @param settings the settings of the widget instance, or null
     */
    protected void sendFormattedValue( ClientWidgetKey key, Supplier<String> text, Object value, Map<String, Object> settings )
    {
        Map<String, Object> data = new HashMap<>();
        data.put( "value", value );
        data.put( "formatted", text == null ? null : text.get() );
        data.put( "options", getRendererOptions( settings ) );
        manager().deliver( key, data );
    }

    /**
     * Sends a multi value.
     * @param key the client and widget
     * @param values creates the values
     * @param settings the settings of the widget instance
     */
    protected void sendValues( ClientWidgetKey key, Supplier<MultiValue> values, Map<String, Object> settings )
    {
        Map<String, Object> data = new HashMap<>();
        data.put( "values", values.get() );
        data.put( "options", getRendererOptions( settings ) );
        manager().deliver( key, data );
    }

    /**
     * Sends an error message in place of the data.
     * @param key the client and widget
     * @param message the message for the user
     */
    protected void sendError( ClientWidgetKey key, String message )
    {
        Map<String, Object> data = new HashMap<>();
        data.put( "error", message );
        manager().deliver( key, data );
    }

    private static DashboardManager manager()
    {
        return DashboardManager.getInstance();
    }

    private static String format( String fmt, Object value )
    {
        if( value == null )
        {
            return null;
        }
        if( fmt == null )
        {
            return String.valueOf( value );
        }
        if( fmt.contains( "{value}" ) )
        {
            return fmt.replace( "{value}", String.valueOf( value ) );
        }
        try
        {
            return String.format( Locale.ROOT, fmt, value );
        }
        catch( IllegalFormatException e )
        {
            return fmt;
        }
    }
}
