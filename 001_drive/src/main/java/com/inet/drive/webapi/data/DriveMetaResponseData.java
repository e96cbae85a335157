/*
 * Builds the JSON response describing one drive entry: its ID, display name, type, modification
 * time and a content URL derived from the request URL, plus, when asked to go deeper, its path,
 * filtered meta data and a shallow list of children. Children come from the same factory with
 * goDeeper false, so the result reaches at most one level below the requested entry and children
 * carry no path, meta data or children of their own. A failure while reading meta data or children
 * does not abort the response; it becomes a user-friendly message in the error field, and the
 * first such failure is kept.
 */
package com.inet.drive.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.server.search.MetaKeyRegistry;
import com.inet.drive.webgui.server.data.DriveGuiEntry;
import com.inet.drive.webgui.server.model.fields.NameField;
import com.inet.lib.util.StringFunctions;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Response data for a drive entry meta data request
 */
@JsonData
@Schema(description = "Response data for a drive entry meta data request")
public class DriveMetaResponseData
{

    /**
     * Keys left out of the metaData map; ID, NAME, PATH and MODIFIED are already carried by
     * dedicated fields. The set holds plain objects, so each registry key is matched through its
     * own equals.
     */
    private static final Set<Object> SKIP_KEYS = new HashSet<>(
                                                                    Arrays.asList( //
                                                                                   MetaData.CREATOR, //
                                                                                   MetaData.HOMEFOLDER, //
                                                                                   MetaData.ID, //
                                                                                   MetaData.KEYWORDS, //
                                                                                   MetaData.NAME, //
                                                                                   MetaData.PARENT_ID, //
                                                                                   MetaData.PATH, //
                                                                                   MetaData.TEXT, //
                                                                                   "THUMBNAIL", //
                                                                                   MetaData.MODIFIED ) );

    @Schema(description = "Unique identifier of the drive entry")
    @Nullable
    private String id;

    @Schema(description = "Name of the drive entry")
    @Nullable
    private String name;

    @Schema(description = "Type of the drive entry")
    @Nullable
    private String type;

    /**
     * Stays null for children built with goDeeper false, and JsonExcludeNull then drops it from
     * the output, as it does for metaData, userPermissions, children and error.
     */
    @JsonExcludeNull
    @Schema(description = "Full path of the drive entry")
    @Nullable
    private String path;

    @Schema(description = "Last modification timestamp")
    private long lastModified = 0;

    /**
     * Unlike the optional fields, this one has no JsonExcludeNull and stays null when the request
     * URL does not contain the meta endpoint path.
     */
    @Schema(description = "URL to request the content of this entry")
    private String contentHref;

    @JsonExcludeNull
    @Schema(description = "Additional meta data properties")
    @Nullable
    private Map<String, Object> metaData;

    @JsonExcludeNull
    @Schema(description = "List of permissions for the current user")
    @Nullable
    private List<String> userPermissions;

    @JsonExcludeNull
    @Schema(description = "List of child entries if this is a folder")
    @Nullable
    private List<DriveMetaResponseData> children;

    @JsonExcludeNull
    @Schema(description = "Error message if something went wrong")
    @Nullable
    private String error;

    /**
     * Create a new instance
     */
    private DriveMetaResponseData()
    {
        // Private so that instances are only produced by the from factories.
        super();
    }

    /**
     * Create a data instance and goes 1 level deeper
     * 
     * @param entry the entry to add data for
     * @param request the http request to get content information
     * @return the new instance
     */
    public static DriveMetaResponseData from( @Nonnull DriveEntry entry, @Nonnull HttpServletRequest request )
    {
        return from( entry, request, true );
    }

    /**
     * Create a data instance
     * 
     * @param entry the entry to add data for
     * @param request the http request to get content information
     * @param goDeeper if true also children and features are resolved
     * @return the new instance
     */
    public static DriveMetaResponseData from( @Nonnull DriveEntry entry,
                                              @Nonnull HttpServletRequest request,
                                              boolean goDeeper )
    {
        DriveMetaResponseData data = new DriveMetaResponseData();

        data.id = entry.getID();
        // The display name comes from the GUI name field rather than the raw entry name.
        data.name = new NameField().getDisplayName2( entry );
        data.lastModified = entry.getLastModified();
        data.type = DriveGuiEntry.EntryType.fromEntry( entry ).name();
        @Nullable
        StringBuffer requestURL = request.getRequestURL();
        if( requestURL != null )
        {
            @Nonnull
            String s = requestURL.toString();
            int indexOf = s.toLowerCase().indexOf( "/api/drive/meta" );
            if( indexOf > 0 )
            {
                data.contentHref = s.substring( 0, indexOf ) + "/api/drive/content/" + entry.getID();
            }
        }

        // Children stop here, which bounds the recursion to one level.
        if( !goDeeper )
        {
            return data;
        }

        try
        {
            entry.runFeature( MetaData.class, meta -> {
                Map<String, Object> map = new HashMap<>();
                // The map is attached before it is filled, so if reading a key throws, the keys
                // read so far stay in the response next to the error message.
                data.metaData = map;
                for( MetaKey key : MetaKeyRegistry.getAllMetaKeys() )
                {
                    if( SKIP_KEYS.contains( key ) )
                    {
                        continue;
                    }

                    @Nullable
                    Object metaData = meta.getMetaData( key );

                    if( metaData != null )
                    {
                        @Nonnull
                        String s = key.getKey().toLowerCase();

                        // The user-ID keys CREATOR_ID and MODIFIEDBY have their raw values passed
                        // through formatValue and get fixed names, while CREATE is only renamed;
                        // every other key is stored under its lowercased key string.
                        if( key == MetaData.CREATOR_ID )
                        {
                            metaData = key.formatValue( metaData );
                            s = "creator";
                        }

                        if( key == MetaData.MODIFIEDBY )
                        {
                            metaData = key.formatValue( metaData );
                            s = "modifiedBy";
                        }

                        if( key == MetaData.CREATE )
                        {
                            s = "created";
                        }

                        map.put( s, metaData );
                    }
                }
            } );
        }
        catch( Throwable e )
        {
            data.error = StringFunctions.getUserFriendlyErrorMessage( e );
        }

        // This runs outside both try blocks and even after a meta data failure, so an exception
        // from getPath reaches the caller.
        data.path = entry.getPath();

        try
        {
            // Each child gets the same request, so its contentHref shares this entry's URL prefix.
            entry.runFeature( Folder.class,
                              folder -> data.children = folder.getChildren() //
                                                              .stream() //
                                                              .map( f -> from( f, request, false ) ) //
                                                              .collect( Collectors.toList() ) );
        }
        catch( Throwable e )
        {
            // An earlier meta data error takes precedence over a failure while listing children.
            if( data.error == null )
            {
                data.error = StringFunctions.getUserFriendlyErrorMessage( e );
            }
        }

        return data;
    }

}
