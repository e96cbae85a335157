package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;
import com.inet.drive.webgui.server.model.ExtensionField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This class contains information about the GUI settings that are sent to the client.
 */
@JsonData
public class ConnectData
{

    private ListLayoutData listlayout;

    private ListLayoutData searchresultlayout;

    private ListSortingData listsorting;

    /**
     * Keyed by extension name, so adding a second field with the same name replaces the first.
     */
    private Map<String, FieldDefinitionData> fields = new HashMap<>();

    /**
     * Data class for {@link ExtensionField} to transfer only the needed information to the client.
     */
    @JsonData
    private static class FieldDefinitionData
    {
        /**
         * Display name of the {@link ExtensionField}
         */
        private String name;

        /**
         * Extension name of the field, used for sorting.
         */
        private String sortBy;

        /**
         * Create a new instance.
         * 
         * @param driveFeature {@link ExtensionField} that is added as a field.
         */
        public FieldDefinitionData( ExtensionField<?, ?> driveFeature )
        {
            this.name = driveFeature.getDisplayName();
            this.sortBy = driveFeature.getExtensionName();
        }
    }

    private List<ContextMenuExtensionData> extensions;

    /**
     * The view settings.
     */
    private ViewSettings viewSettings;

    /**
     * False until setMountsActive is called.
     */
    private boolean mountsActive;

    /**
     * Create a new instance.
     * 
     * @param listlayout the settings of the list layout
     * @param searchresultlayout the settings of the search result
     * @param listsorting field and order to sort the file list by
     * @param viewSettings the settings of the view
     * @param extensions the list of context menu extensions
     */
    public ConnectData( ListLayoutData listlayout, ListLayoutData searchresultlayout, ListSortingData listsorting,
                        ViewSettings viewSettings, List<ContextMenuExtensionData> extensions )
    {
        this.listlayout = listlayout;
        this.searchresultlayout = searchresultlayout;
        this.listsorting = listsorting;
        this.viewSettings = viewSettings;
        // The list is kept by reference. It must not be null, or toString throws.
        this.extensions = extensions;
    }

    /**
     * Set that at least one mount is active.
     * 
     * @param mountsActive true if at least one mount is active
     */
    public void setMountsActive( boolean mountsActive )
    {
        this.mountsActive = mountsActive;
    }

    /**
     * Adds an extension field.
     *
     * @param driveFeature the {@link ExtensionField} to add
     */
    public void addField( ExtensionField<?, ?> driveFeature )
    {
        fields.put( driveFeature.getExtensionName(), new FieldDefinitionData( driveFeature ) );
    }

    @Override
    public @Nonnull String toString()
    {
        // Throws NullPointerException if the object was built with a null extension list.
        return "Fields: " + fields.size() + ", extensions: " + extensions.size();
    }
}
