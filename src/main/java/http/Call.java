/*
 * Runs one request at once or queued with a callback, or cancels it.
 */
package http;

public interface Call extends Cloneable
{
   Request getRequest();
   Response execute();
   void enqueue(Callback responseCallback);
   void cancel();
}
