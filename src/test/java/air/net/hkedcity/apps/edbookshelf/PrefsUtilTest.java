/*
 * Checks that encodeUrlPath percent-encodes a space in the path as %20 and leaves scheme, host and
 * query unchanged.
 */
package air.net.hkedcity.apps.edbookshelf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PrefsUtilTest {

    @Test
    public void coverAddressWithAQueryHasItsPathEncodedInPlace() {
        assertEquals("https://service.example/covers/moon%20cover.png?v=2",
                PrefsUtil.encodeUrlPath("https://service.example/covers/moon cover.png?v=2"));
    }
}
