package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;
import com.inet.drive.webgui.server.model.EntryField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Data that must be loaded before any data of the drive can be loaded.
 *
 */
@JsonData
public class ConnectData
{

    /**
     * The layout for lists.
     */
    private ListLayoutData listlayout;

    /**
     * The layout for the search result list
     */
    private ListLayoutData searchresultlayout;

    /**
     * The sorting for the list.
     */
    private ListSortingData listsorting;

    /**
     * The field definitions.
     */
    private Map<String, FieldDefinitionData> fields = new HashMap<>();

    /**
     * Extensions for the context menu and defining the right click popup menu.
     */
    private List<ContextMenuExtensionData> extensions;

    /**
     * Settings for the current view.
     */
    private ViewSettings viewSettings;

    /**
     * This stays false until setMountsActive is called.
     */
    private boolean mountsActive;

    /**
     * Create a new ConnectData element.
     * 
     * @param listlayout The layout for lists.
     * @param searchresultlayout The layout for the search result list.
     * @param listsorting The sorting for the list.
     * @param extensions Extensions for the context menu.
     * @param viewSettings Settings for the current view.
     * 
     */
    public ConnectData( ListLayoutData listlayout,
                        ListLayoutData searchresultlayout,
                        ListSortingData listsorting,
                        ViewSettings viewSettings,
                        List<ContextMenuExtensionData> extensions )
    {
        // The parameter order puts viewSettings before extensions, unlike the javadoc order.
        this.listlayout = listlayout;
        this.searchresultlayout = searchresultlayout;
        this.listsorting = listsorting;
        this.viewSettings = viewSettings;
        this.extensions = extensions;
    }

    /**
     * Set true if mounts are active for this installation.
     * 
     * @param mountsActive true if mounts are active, false if not.
     */
    public void setMountsActive( boolean mountsActive )
    {
        this.mountsActive = mountsActive;
    }

    /**
     * Register an extension field in the web GUI.
     * @param field an field that is activated in the GUI.
     */
    public void addField( EntryField<?, ?> field )
    {
        // Fields are keyed by extension name, so adding a second field with the same name replaces
        // the first.
        fields.put( field.getExtensionName(), new FieldDefinitionData( field ) );
    }

    @JsonData
    private static class FieldDefinitionData
    {

        private String name;

        private String sortBy;

        public FieldDefinitionData( EntryField<?, ?> source )
        {
            name = source.getDisplayName();
            // sortBy holds the extension name, which is also this field's key in the fields map.
            sortBy = source.getExtensionName();
        }
    }

    @Override
    public @Nonnull String toString()
    {
        // extensions must be non-null here, because the constructor stores it without a check.
        return "Fields: " + fields.size() + ", extensions: " + extensions.size();
    }
}
