// Stand-in for the host platform: a settings field that chooses files or folders of some file systems.
package com.inet.lib.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A file chooser field.
 */
public class UIFileProperty extends UIProperty
{
    /**
     * What may be chosen.
     */
    public enum Option
    {
        /** files */
        files,
        /** folders */
        folders
    }

    private String placeholder;

    private String defaultPath;

    private List<String> fileSystems;

    private List<Option> options;

    /**
     * @param key the key of the value in the settings
     * @param label the label
     * @param tooltip the tooltip
     * @param placeholder the placeholder
     * @param defaultPath the start folder
     * @param fileSystems the names of the file systems
     * @param options what may be chosen
     */
    public UIFileProperty( String key, String label, String tooltip, String placeholder, String defaultPath, List<String> fileSystems,
                           Option... options )
    {
        super( "file", key, label, tooltip );
        this.placeholder = placeholder;
        this.defaultPath = defaultPath;
        this.fileSystems = fileSystems == null ? new ArrayList<>() : new ArrayList<>( fileSystems );
        this.options = options == null ? new ArrayList<>() : Arrays.asList( options );
    }

    /**
     * @return the placeholder
     */
    public String getPlaceholder()
    {
        return placeholder;
    }

    /**
     * @return the start folder
     */
    public String getDefaultPath()
    {
        return defaultPath;
    }

    /**
     * @return the names of the file systems
     */
    public List<String> getFileSystems()
    {
        return fileSystems;
    }

    /**
     * @return what may be chosen
     */
    public List<Option> getOptions()
    {
        return options;
    }
}
