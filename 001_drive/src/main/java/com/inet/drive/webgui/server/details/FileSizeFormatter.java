package com.inet.drive.webgui.server.details;

import com.inet.http.servlet.ClientLocale;

import java.text.NumberFormat;

/**
 * Formatter unit for changing file size so the unit is readable e.g bytes to kilobytes
 */
public class FileSizeFormatter {

  private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

  /**
   * Formats a size in bytes with a binary unit prefix, i.e. 1 KB = 1024 B.
   * 
   * @param size
   *          the file size in bytes
   * @return the string representing the size e.g. 1234 MB, or an empty string for a negative size
   */
  public static String formatSize( long size ) {
    // Negative sizes give an empty string.
    if (size < 0)
      return "";

    double dsize = size;
    String correspondingUnit = SIZE_UNITS[0];
    for ( int counter = 0; counter < SIZE_UNITS.length; counter++ ) {
      correspondingUnit = SIZE_UNITS[counter];
      // Values of 512 or less stay in the current unit. Each step truncates to two decimals.
      // Example: 1000 B gives floor(97.66) / 100 = 0.97 KB, while 512 B stays "512 B".
      if (dsize > 512 && counter < SIZE_UNITS.length - 1) {
        final double floor = Math.floor( dsize / 1024 * 100 );
        dsize = floor / 100.;
        continue;
      }
      break;
    }

    // Separators follow the client locale, e.g. "0,97 KB" in a German locale.
    return NumberFormat.getNumberInstance( ClientLocale.getThreadLocale() ).format( dsize ) + " "
                             + correspondingUnit;
  }
}
