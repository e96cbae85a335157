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
 * A container for a mount point
 */
@JsonData
@SuppressWarnings("javadoc")
public class MountDescriptionData implements Comparable<MountDescriptionData>
{
  /**
   * The collator is shared by all instances, and its locale is fixed to the thread locale at class
   * load time.
   */
  private static Collator collator = Collator.getInstance( ClientLocale.getThreadLocale() );

  static
  {
    // PRIMARY strength treats case and accent variants as equal, so compareTo needs a second,
    // exact comparison to break ties.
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

  private Map<String, String> config = new HashMap<String, String>();

  private String configDirective;

  @SuppressWarnings("unused")
  private MountDescriptionData()
  {
  }

  private MountDescriptionData( GUID id, String name, String details, String type, String providerName,
                                boolean isUserMount, boolean isOAuth )
  {
    this.details = details;
    this.isOAuth = isOAuth;
    this.id = id;
    // Null or blank names become a localized placeholder, so names built by these constructors are
    // never null or blank.
    if( name == null || name.isBlank() )
    {
      name = DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.mount.name.none" );
    }
    this.name = name;
    this.provider = type;
    this.providerName = providerName;
    this.isUserMount = isUserMount;
  }

  /**
   * @param name the name of the mount point
   * @param details the mount point details
   * @param type the type of the provider
   * @param providerName the name of the provider
   * @param isUserMount true if an account mount is checked
   * @param isOAuth true if the mount point uses OAuth
   */
  public MountDescriptionData( String name, String details, String type, String providerName, boolean isUserMount,
                               boolean isOAuth )
  {
    // No GUID is given here, so getId returns null for these objects.
    this(null, name, details, type, providerName, isUserMount, isOAuth);
  }

  /**
   * @param description the description to get the data from
   * @param isOAuth true if the mount point uses OAuth
   */
  public MountDescriptionData( MountDescription description, boolean isOAuth )
  {
    // The description name also fills details until setDetails or setInvalid replaces it.
    // isUserMount is true only when the description belongs to the current user account.
    this(description.getID(), description.getName(), description.getName(), description.getProvider(),
         description.getProviderName(), Objects.equals( description.getUserID(),
                                                        UserManager.getInstance().getCurrentUserAccountID() ),
         isOAuth);
    // Counts the mounts created from this description at construction time; later changes are not
    // reflected.
    mounts = MountManager.getInstance().getMountsIDForDescriptionID( description.getID() ).size();
  }

  /**
   * @return the GUID of the mount point, null if none was given
   */
  public GUID getId()
  {
    return id;
  }

  /**
   * @return the name of the mount point
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return the type of the provider
   */
  public String getProvider()
  {
    return provider;
  }

  /**
   * @return if it is a OAuth type
   */
  public boolean isOAuth()
  {
    return isOAuth;
  }

  /**
   * The refresh token when the mount description is a OAuth description.
   *
   * @return the refresh token
   */
  @Nullable
  public String getToken()
  {
    return token;
  }

  /**
   * If the mount definition is invalid. The details message contains a message why it is invalid.
   *
   * @param reason the reason
   */
  public void setInvalid( String reason )
  {
    // Replaces any earlier details. Call setDetails before setInvalid, or the reason is lost.
    this.isValid = false;
    this.details = reason;
  }

  /**
   * Set the details information. Will be overwritten by {@link #setInvalid(String)} if mount point is not valid
   *
   * @param details a message about the mount point
   */
  public void setDetails( String details )
  {
    this.details = details;
  }

  /**
   * @return true if it is a user mount
   */
  public boolean isUserMount()
  {
    return isUserMount;
  }

  /**
   * @return the provider config parameters stored in the description.
   */
  public Map<String, String> getMountConfig()
  {
    // The refresh token is added only for OAuth data with a non-blank token. It is written into
    // the stored map itself, so it stays there after the call.
    final String token = getToken();
    if( isOAuth() && token != null && !token.isBlank() )
    {
      config.put( "refreshToken", token );
    }
    return config;
  }

  /**
   * Set the provider config parameters stored in the description.
   *
   * @param config the provider config parameters stored in the description.
   */
  public void setMountConfig( @Nonnull Map<String, String> config )
  {
    // Stores a copy, so later changes to the caller's map, and the refresh token added by
    // getMountConfig, do not reach the other map.
    this.config = new HashMap<>( config );
  }

  /**
   * @param configDirective the config directive if the provider has several modes.
   */
  public void setConfigDirective( @Nullable String configDirective )
  {
    this.configDirective = configDirective;
  }

  @Override
  public int compareTo( @Nonnull MountDescriptionData o )
  {
    // Order is collator first, then exact String order, then id. For example, "abc" and "ABC" are
    // equal at PRIMARY strength, and compareTo then puts "ABC" first because uppercase letters
    // have lower code points.
    int result = collator.compare( getName(), o.getName() );
    if( result != 0 )
    {
      return result;
    }
    result = getName().compareTo( o.getName() );
    if( result != 0 )
    {
      return result;
    }
    // Reached only when both names are exactly equal. A missing id sorts before any id.
    if( getId() == null || o.getId() == null )
    {
      return getId() == o.getId() ? 0 : getId() == null ? -1 : 1;
    }
    return getId().compareTo( o.getId() );
  }
}
