package stream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Bytes held in memory: write appends, inputStream reads back all that was written, close
 * releases them and further use throws IllegalStateException.
 */
public final class DataBuffer implements DataSource
{
   private byte[] data = new byte[0];

   public DataBuffer write(byte[] source)
   {
      checkOpen();
      byte[] grown = Arrays.copyOf(data, data.length + source.length);
      System.arraycopy(source, 0, grown, data.length, source.length);
      data = grown;
      return this;
   }

   @Override
   public InputStream inputStream()
   {
      checkOpen();
      return new ByteArrayInputStream(data);
   }

   @Override
   public void close()
   {
      data = null;
   }

   private void checkOpen()
   {
      if (data == null)
         throw new IllegalStateException("closed");
   }
}
