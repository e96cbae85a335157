/*
 * Holds the list of entry ids that the client sends as JSON, readable through a getter and
 * printable as one joined string.
 */
package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * A simple getter request
 */
@JsonData
public class GetEntryDetailsRequest
{
   private List<String> ids;

   /**
    * @return the ids
    */
   public List<String> getIds()
   {
      return ids;
   }

   @Nonnull
   @Override
   public String toString()
   {
      // Joins the ids in list order, so ids a and b print as "a, b".
      return ids.stream().collect( Collectors.joining( ", " ) );
   }

}
