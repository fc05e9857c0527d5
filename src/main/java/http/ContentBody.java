/*
 * A request or response body of a given length, read from a DataSource. Subclasses supply
 * contentLength and source(); byteStream and close both go through source(). The create factories
 * wrap a byte array or an existing source in an anonymous subclass.
 */
package http;

import http.util.Util;

import java.io.Closeable;
import java.io.InputStream;

import javax.annotation.Nullable;

import stream.DataBuffer;
import stream.DataSource;

public abstract class ContentBody implements Closeable
{
   public abstract long contentLength();

   public static ContentBody create(@Nullable ContentType contentType, byte[] content)
   {
      // The array's length becomes the content length, so an empty array gives a zero-length body.
      DataBuffer buffer = new DataBuffer().write(content);
      return create(contentType, content.length, buffer);
   }

   public static ContentBody create(@Nullable final ContentType contentType, final long contentLength, final DataSource content)
   {
      if (content == null)
         throw new NullPointerException("source == null");

      return new ContentBody()
      {
         @Override
         public long contentLength()
         {
            return contentLength;
         }

         @Override
         public DataSource source()
         {
            return content;
         }
      };
   }

   public final InputStream byteStream()
   {
      return source().inputStream();
   }

   public abstract DataSource source();

   @Override
   public void close()
   {
      // Any error from closing the source is swallowed rather than thrown.
      Util.closeQuietly(source());
   }
}
