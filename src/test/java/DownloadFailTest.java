import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFrame;

import org.junit.Test;

// A failed download sets Update's static errorFree to false: this class runs in a JVM of its own.
public class DownloadFailTest {

    @Test
    public void missingFileFailsTheUpdate() throws Exception {
        Files.createDirectories(Paths.get("broken/update"));
        Files.write(Paths.get("broken/update/update2.txt"), "1\n9\n1.0\nBroken\n0\nmissing.txt\nmissing.txt\n".getBytes());
        UpdateWindowTest.serve("broken");
        new UpdateWindowTest().freshInstall();
        new Update().newUpdateWindow();
        JFrame window = UpdateWindowTest.window(JFrame.class);
        UpdateWindowTest.click(UpdateWindowTest.button(window, "Download"));
        assertEquals("Error: update failed.", UpdateWindowTest.errMessage());
        assertTrue(window.isDisplayable());
        assertArrayEquals(Files.readAllBytes(Paths.get("../updh2.txt")), Files.readAllBytes(Paths.get("updh2.txt")));
    }
}
