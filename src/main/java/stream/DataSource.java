package stream;

import java.io.Closeable;
import java.io.InputStream;

/**
 * Bytes that can be read as a stream until the source is closed.
 */
public interface DataSource extends Closeable
{
   InputStream inputStream();
}
