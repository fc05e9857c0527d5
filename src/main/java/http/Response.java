package http;

/**
 * What a Call or an Interceptor answers; the files here read none of its members.
 */
public class Response
{
}
