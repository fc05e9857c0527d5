package http;

/**
 * The request a Call sends and an Interceptor sees; the files here read none of its members.
 */
public class Request
{
}
