package com.inet.report.renderer.doc.controller;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains a marker command.
 *
 */
public class MarkerCommand implements RenderTask {

  private final int index;

  /**
   * Create a new Object with the given index.
   *
   * @param index the index of the marker
   */
  public MarkerCommand( int index ) {
    this.index = index;
  }

  /**
   * {@inheritDoc}
   *
   * @return {@link LayoutKind#Marker}
   */
  @Override
  @Nonnull
  public LayoutKind getTarget() {
    return LayoutKind.Marker;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( @Nullable Object obj ) {
    // Compares getClass, so a subclass instance never equals a MarkerCommand with the same index.
    if( obj == null || obj.getClass() != getClass() ) {
      return false;
    }
    return index == ((MarkerCommand)obj).index;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Consistent with equals, which compares only the index.
    return index;
  }
}
