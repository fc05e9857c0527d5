package http;

/**
 * Handed to Call.enqueue by callers; the Call's implementer decides what it is told.
 */
public interface Callback
{
}
