package com.inet.drive.server.sharing;

import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.UploadListener;

import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link Content} implementation that delegates all operations to the wrapped {@link Content} instance
 * and restricts access with a temporary security context bound to the share associated with the share link ID.
 */
public class SharedContent implements Content
{

  @Nonnull
  private final String linkId;

  private final Content content;

  /**
   * Creates a new {@link SharedContent} instance.
   *
   * @param linkId  the share link ID used as security context
   * @param content the wrapped {@link Content} instance
   */
  public SharedContent( @Nonnull String linkId, Content content )
  {
    // The link ID is kept so that every delegated call runs under that share's context.
    this.linkId = linkId;
    this.content = content;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable InputStream getInputStream()
  {
    // The share context only covers obtaining the stream; the caller reads it after this returns.
    return ShareManager.withShareId( linkId, (ShareManager.ContextTask<InputStream>)content::getInputStream );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setInputStream( @Nonnull InputStream value, @Nullable UploadListener listener )
      throws DriveOperationConflictException
  {
    ShareManager.withShareId( linkId, (ShareManager.ThrowingContextTask<Object, DriveOperationConflictException>)() -> {
      content.setInputStream( value, listener );
      return null;
    } );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable OutputStream getOutputStream() throws DriveOperationConflictException
  {
    return ShareManager.withShareId( linkId, (ShareManager.ThrowingContextTask<OutputStream, DriveOperationConflictException>)content::getOutputStream );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getSize()
  {
    // The size is boxed to fit the task type and unboxed on return.
    return ShareManager.withShareId( linkId, (ShareManager.ContextTask<Long>)() -> content.getSize() );
  }

}
