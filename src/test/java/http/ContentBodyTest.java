/*
 * Checks a ContentBody built from bytes: its reported length, a byte stream read until -1 that
 * gives the same bytes, and a source that throws IllegalStateException after close. It also checks
 * that create with a null source throws NullPointerException and that Interceptor.NO_OP answers
 * null.
 */
package http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class ContentBodyTest
{
   @Test
   public void bodyReportsLengthReadsBackAndClosesItsSource() throws Exception
   {
      byte[] bytes = {1, 2, 3};
      ContentBody body = ContentBody.create(new ContentType(), bytes);
      assertEquals(3, body.contentLength());
      InputStream in = body.byteStream();
      ByteArrayOutputStream read = new ByteArrayOutputStream();
      // read returns -1 at the end of the stream, which ends the loop after the three bytes.
      for (int b; (b = in.read()) != -1; )
         read.write(b);
      assertArrayEquals(bytes, read.toByteArray());

      body.close();
      try
      {
         // After close, asking the source for a stream must throw IllegalStateException; reaching
         // fail means it did not.
         body.source().inputStream();
         fail("source still open");
      }
      catch (IllegalStateException expected)
      {
      }
   }

   @Test(expected = NullPointerException.class)
   public void missingSourceIsRefused()
   {
      ContentBody.create(null, 0, null);
   }

   @Test
   public void noOpInterceptorAnswersNull()
   {
      assertNull(Interceptor.NO_OP.intercept(null, new Request()));
   }
}
