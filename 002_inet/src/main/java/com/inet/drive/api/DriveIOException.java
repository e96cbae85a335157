package com.inet.drive.api;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Exception that contains additional text to be shown for admins
 * 
 */
@InternalApi
public class DriveIOException extends RuntimeException
{

  /**
   * Stays null unless the three-argument constructor is used. There is no setter, so the value is
   * fixed after construction.
   */
  private String serverDetails;

  /**
   * 
   * @param message english message
   */
  public DriveIOException( @Nonnull String message )
  {
    // Neither a cause nor server details are stored.
    super( message );
  }

  /**
   * 
   * @param message english message
   * @param cause the cause
   */
  public DriveIOException( @Nonnull String message, @Nonnull Throwable cause )
  {
    super( message, cause );
  }

  /**
   * 
   * @param message english message
   * @param cause the cause
   * @param serverDetails description of technical details
   */
  public DriveIOException( @Nonnull String message, @Nonnull Throwable cause, @Nullable String serverDetails )
  {
    super( message, cause );
    this.serverDetails = serverDetails;
  }

  /**
   * Optional technical details, for admins.
   * 
   * @return details for the server and admins, optional.
   */
  @Nullable
  public String getServerDetails()
  {
    return serverDetails;
  }

}
