/*
 * Checks three static helpers: turning an hour into a label and back, replacing a whole line in a
 * file, and decoding Java-style escape sequences.
 */
package misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {

    @Test
    void hoursConvertToLabelsAndBack() {
        for (int hour = 0; hour < 24; hour++) {
            // Every hour from 0 to 23 must survive the round trip through label and back; outside
            // that range, 24 still gives "12am" while 25 gives "".
            assertEquals(String.valueOf(hour), TimePicker.convertHourLabel(PlayOnCloudDownloader.convertHour(hour)));
        }
        assertEquals("1pm", PlayOnCloudDownloader.convertHour(13));
        assertEquals("12am", PlayOnCloudDownloader.convertHour(24));
        assertEquals("", PlayOnCloudDownloader.convertHour(25));
        assertEquals("", TimePicker.convertHourLabel("noon"));
    }

    @Test
    void replaceLineInFileRewritesTheLineAndLeavesMissingFilesAlone(@TempDir Path dir) throws Exception {
        Path cfg = dir.resolve("poc-downloader.cfg");
        Files.writeString(cfg, "startHour=2\nendHour=7\n");
        PlayOnCloudDownloader.replaceLineInFile(cfg.toString(), "endHour=7", "endHour=17");
        // The rewritten file ends every line with the platform separator, so the final newline is
        // kept even though the input used "\n".
        assertEquals("startHour=2" + System.lineSeparator() + "endHour=17" + System.lineSeparator(), Files.readString(cfg));
        PlayOnCloudDownloader.replaceLineInFile(dir.resolve("missing.cfg").toString(), "a", "b");
        assertFalse(Files.exists(dir.resolve("missing.cfg")));
    }

    @Test
    void unescapeJavaStringDecodesEscapes() {
        assertEquals("a\tb\nA\u00e9\\\"'", PlayOnCloudDownloader.unescapeJavaString("a\\tb\\n\\101\\u00e9\\\\\\\"\\'"));
        assertEquals("u00", PlayOnCloudDownloader.unescapeJavaString("\\u00"));
    }
}
