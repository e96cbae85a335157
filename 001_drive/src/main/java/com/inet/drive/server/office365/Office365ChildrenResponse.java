package com.inet.drive.server.office365;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonField;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON data object for a Graph children response.
 */
@JsonData
class Office365ChildrenResponse
{
  private ArrayList<Office365ResourceResponse> value;

  /**
   * Null on the last page; otherwise it holds the URL of the next page of children.
   */
  @JsonField( name = "@odata.nextLink" )
  private String nextLink;

  /**
   * Returns the child items of the current page.
   *
   * @return the child items, never null
   */
  List<Office365ResourceResponse> getValue()
  {
    // A response without a "value" array yields an empty immutable list instead of null.
    return value != null ? value : List.of();
  }

  /**
   * Returns the URL to the next page, or null.
   *
   * @return the next link or null
   */
  String getNextLink()
  {
    return nextLink;
  }
}
