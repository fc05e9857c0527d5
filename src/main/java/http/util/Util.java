package http.util;

import java.io.Closeable;
import java.io.IOException;

public final class Util
{
   private Util()
   {
   }

   /**
    * Closes closeable, ignoring null and any IOException from close.
    */
   public static void closeQuietly(Closeable closeable)
   {
      if (closeable == null)
         return;
      try
      {
         closeable.close();
      }
      catch (IOException ignored)
      {
      }
   }
}
