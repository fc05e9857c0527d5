/*
 * Writes a SMIL file with three par elements and checks the clip start and end times, in seconds,
 * that SmilParser reads from each audio element.
 */
package air.net.hkedcity.apps.edbookshelf.smil;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The fixed-layout reader's SMIL clips, in the clock forms a media overlay may use. */
public class SmilParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsPartialClocksAndClipsWithoutTimes() throws Exception {
        File smil = folder.newFile("page.smil");
        // The three pars use minutes and seconds with a fractional part, no clip times, and hours,
        // minutes and seconds against a plain seconds value with an s suffix.
        Files.write(smil.toPath(), ("<smil xmlns=\"http://www.w3.org/ns/SMIL\"><body><seq>"
                + "<par><text src=\"page.xhtml#a\"/><audio src=\"page.wav\" clipBegin=\"01:02.5\" clipEnd=\"1:03.5\"/></par>"
                + "<par><text src=\"page.xhtml#b\"/><audio src=\"page.wav\"/></par>"
                + "<par><text src=\"page.xhtml#c\"/><audio src=\"page.wav\" clipBegin=\"0:01:04.000\" clipEnd=\"65.5s\"/></par>"
                + "</seq></body></smil>").getBytes(StandardCharsets.UTF_8));
        SmilParser parser = new SmilParser();
        parser.load(smil.getPath());
        ArrayList<SmilParagraph> pars = parser.getPars();
        assertEquals(3, pars.size());
        // Expected values: 01:02.5 is 62.5 and 1:03.5 is 63.5; the par without times reads as 0.0
        // to -1.0; 0:01:04.000 is 64.0 and 65.5s is 65.5.
        assertEquals("62.5-63.5 0.0--1.0 64.0-65.5", pars.get(0).getClipBegin() + "-" + pars.get(0).getClipEnd() + " "
                + pars.get(1).getClipBegin() + "-" + pars.get(1).getClipEnd() + " "
                + pars.get(2).getClipBegin() + "-" + pars.get(2).getClipEnd());
    }
}
