package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Object that contains only a String. Can be used in JSON. fields can be null
 */
@JsonData
@SuppressWarnings("javadoc")
public class SingleStringData
{
  private String content;

  @SuppressWarnings("unused")
  private SingleStringData()
  {
  }

  public SingleStringData( String content )
  {
    this.content = content;
  }

  public String getContent()
  {
    return content;
  }

  @Override
  @Nonnull
  public String toString()
  {
    // String.valueOf turns null content into "null", so toString never returns null.
    return String.valueOf( content );
  }
}
