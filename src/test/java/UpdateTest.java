/*
 * Unit checks of Update's helpers, with no network and no windows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class UpdateTest {

    /**
     * Builds an update with only the id and version that matter here; its other fields are empty.
     */
    private static Update update(int id, String version) {
        return new Update(id, version, "Update " + id, 0, new String[0], new String[0]);
    }

    @Test
    public void updatedBeforeMarksExactlyTheIdsInTheHistory() {
        Update[] updates = {update(1, "1.0"), update(2, "1.0"), update(3, "1.0")};
        // History ids 3 and 1 mark the third and first updates; 0 matches no id.
        assertArrayEquals(new boolean[] {true, false, true}, new Update().updatedBefore(new int[] {0, 3, 1}, updates));
    }

    @Test
    public void compareVersion() {
        assertTrue(update(1, "1.2").compareVersion("1.2"));
        // Versions compare as whole strings, so 1.2 differs from 1.20.
        assertFalse(update(1, "1.2").compareVersion("1.20"));
    }

    @Test
    public void readLocalReturnsTheLines() throws Exception {
        File file = File.createTempFile("local", ".txt");
        Files.write(file.toPath(), "first\nsecond".getBytes());
        // Each line gets a trailing newline, even the last one, which had none in the file.
        assertEquals("first\nsecond\n", Update.readLocal(file.getPath()));
        file.delete();
    }
}
