package http;

/**
 * The chain an Interceptor may be given; Interceptor.NO_OP ignores it.
 */
public interface Chain
{
}
