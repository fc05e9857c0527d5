/*
 * An interceptor may return a response for a request, optionally using a chain; NO_OP always
 * returns null.
 */
package http;

import javax.annotation.Nullable;

public interface Interceptor
{
   @Nullable Response intercept(@Nullable Chain chain, Request request);

   Interceptor NO_OP = new Interceptor()
   {
      @Override
      public Response intercept(@Nullable Chain chain, Request request)
      {
         return null;
      }
   };
}
