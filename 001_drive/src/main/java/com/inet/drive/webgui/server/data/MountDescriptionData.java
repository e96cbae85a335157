package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.text.Collator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Model to represent a {@link MountDescription} to the client
 */
@JsonData
public class MountDescriptionData implements Comparable<MountDescriptionData>
{

    /**
     * Built once when the class loads, from the locale of the thread that loads it; later requests
     * in other locales still use it.
     */
    private static Collator collator;
    static
    {
        collator = Collator.getInstance( ClientLocale.getThreadLocale() );
        // PRIMARY strength compares base letters only, so case and accent differences count as
        // equal here.
        collator.setStrength( Collator.PRIMARY );
    }
    private GUID id;

    private String name;

    private String provider;

    private String providerName;

    private boolean isUserMount;

    private String token;

    private boolean isOAuth;

    private String details;

    private boolean isValid = true;

    private int mounts;

    private Map<String, String> config = new HashMap<>();

    private String configDirective;

    /**
     * default constructor needed for JSON
     */
    private MountDescriptionData()
    {
        // needed for JSON de serialization
    }

    private MountDescriptionData( GUID id, String name, String details, String provider, String providerName,
                                  boolean isUserMount, boolean isOAuth )
    {
        this.details = details;
        this.isOAuth = isOAuth;
        this.id = id;

        // A null or blank name becomes a localized placeholder, so getName never returns null and
        // compareTo can use it.
        if( name == null || name.isBlank() )
        {
            name = DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.mount.name.none" );
        }
        this.name = name;
        this.provider = provider;
        this.providerName = providerName;
        this.isUserMount = isUserMount;
    }

    /**
     * @param name name of the {@link MountDescription}
     * @param details
     * @param provider the provider id
     * @param providerName the display name of the provider
     * @param isUserMount
     * @param isOAuth
     */
    public MountDescriptionData( String name, String details, String provider, String providerName, boolean isUserMount,
                                 boolean isOAuth )
    {
        // The id stays null with this constructor.
        this( null, name, details, provider, providerName, isUserMount, isOAuth );
    }

    /**
     * @param description the {@link MountDescription}
     * @param isOAuth flag if the {@link MountDescription} is an oAuth description
     */
    public MountDescriptionData( MountDescription description, boolean isOAuth )
    {
        // Details start as the description's name. isUserMount is true only when the owner equals
        // the current user; Objects.equals also treats two nulls as equal.
        this( description.getID(), description.getName(), description.getName(), description.getProvider(),
              description.getProviderName(),
              Objects.equals( description.getUserID(), UserManager.getInstance().getCurrentUserAccountID() ), isOAuth );
        // Number of mounts that use this description's ID.
        this.mounts = MountManager.getInstance().getMountsIDForDescriptionID( description.getID() ).size();
    }

    /**
     * @return the UUID of the mount configuration
     */
    public GUID getId()
    {
        return id;
    }

    /**
     * @return the display name of the configuration
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the provider identifier
     */
    public String getProvider()
    {
        return provider;
    }

    /**
     * @return true if the {@link MountDescriptionData} is an OAuth {@link MountDescription}
     */
    public boolean isOAuth()
    {
        return isOAuth;
    }

    /**
     * @return null if not oath ot the refresh token if it is a oauth provider
     */
    public @Nullable String getToken()
    {
        return token;
    }

    /**
     * @param reason the exception message
     */
    public void setInvalid( String reason )
    {
        // The reason replaces any earlier details.
        this.isValid = false;
        this.details = reason;
    }

    /**
     * @param details the details of the configuration
     */
    public void setDetails( String details )
    {
        this.details = details;
    }

    /**
     * 
     * @return true if this mount belongs to the user and can be edited
     */
    public boolean isUserMount()
    {
        return isUserMount;
    }

    /**
     * ensures if the provider is oauth to store the last refresh token in the current config
     * 
     * @return the current config values
     */
    public Map<String, String> getMountConfig()
    {
        // Writes into the stored map itself, so the token stays in config after the first call
        // that finds one.
        String token = getToken();
        if( isOAuth() && token != null && !token.isBlank() )
        {
            config.put( "refreshToken", token );
        }
        return config;
    }

    /**
     * set the current config
     * 
     * @param config the current config. The refresh token will not be stored and ignored if the values are stored at
     *            server side
     */
    public void setMountConfig( @Nonnull Map<String, String> config )
    {
        // Copied, so later changes to the caller's map don't reach this object.
        this.config = new HashMap<>( config );
    }

    /**
     * @param configDirective the directive id to open the plugin config
     */
    public void setConfigDirective( @Nullable String configDirective )
    {
        this.configDirective = configDirective;
    }

    @Override
    public int compareTo( @Nonnull MountDescriptionData o )
    {
        // Names the collator sees as equal, such as "Box" and "box", fall through to an exact
        // String comparison.
        int compare = collator.compare( getName(), o.getName() );
        if( compare != 0 )
        {
            return compare;
        }
        compare = getName().compareTo( o.getName() );
        if( compare != 0 )
        {
            return compare;
        }
        // The ID is compared last so two saved mounts with identical names don't compare as 0; a missing ID sorts first.
        if( getId() == null || o.getId() == null )
        {
            return getId() == null ? ( o.getId() == null ? 0 : -1 ) : 1;
        }
        return getId().compareTo( o.getId() );
    }
}
