package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Object that contains only the String id. Can be used in JSON. fields can be null
 */
@JsonData
@SuppressWarnings("javadoc")
public class SingleIDData
{
  private String id;

  public SingleIDData()
  {
  }

  public SingleIDData( @Nullable String id )
  {
    this.id = id;
  }

  @Nullable
  public String getId()
  {
    return id;
  }

  @Override
  @Nonnull
  public String toString()
  {
    // String.valueOf turns a null id into "null", so toString never returns null.
    return String.valueOf( id );
  }
}
