package http;

/**
 * The media type handed to ContentBody.create; the body does not keep it.
 */
public final class ContentType
{
}
