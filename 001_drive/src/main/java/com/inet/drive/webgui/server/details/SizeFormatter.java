package com.inet.drive.webgui.server.details;

import com.inet.http.servlet.ClientLocale;

import java.text.NumberFormat;

import javax.annotation.Nonnull;

/**
 * Formats the size in bytes to the specific readable format
 */
public class SizeFormatter
{

  private static final String[] UNITS = new String[]{ "B", "KB", "MB", "GB", "TB" };

  /**
   * @param sizeInBytes the size in bytes
   * @return return the readable format from sizeInBytes
   */
  public static @Nonnull String format( long sizeInBytes )
  {
    // A negative size is shown as an empty string.
    if( sizeInBytes < 0 )
    {
      return "";
    }
    double result = sizeInBytes;
    String units = UNITS[0];
    for( int i = 0; i < UNITS.length; i++ )
    {
      units = UNITS[i];
      // Divides by 1024 while above 512 and cuts to two decimals. For example, 600 becomes 0.58 KB
      // and 1536 becomes 1.5 KB.
      if( result > 512 && i < UNITS.length - 1 )
      {
        result = Math.floor( result / 1024 * 100 ) / 100;
      }
      else
      {
        break;
      }
    }
    // The number is formatted with the client's thread locale, so the decimal separator follows
    // the client.
    return NumberFormat.getNumberInstance( ClientLocale.getThreadLocale() ).format( result ) + " " + units;
  }

}
