/*
 * Checks that failed downloads leave the install as it was: a missing file keeps the window open
 * and the history unwritten until a retry succeeds, a target path leading out of the working
 * folder is not written, and a transfer cut off mid-stream keeps the old file and leaves no
 * partial one. Each test points the JDK's HTTP proxy settings at a local server, either through
 * UpdateWindowTest.serve or through a raw socket, so the program's requests land there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFrame;

import org.junit.Test;

// A failed download sets Update's static errorFree to false: this class runs in a JVM of its own.
public class DownloadFailTest {

    @Test
    public void firstRunRetriesAMissingFileUntilItIsThere() throws Exception {
        Files.createDirectories(Paths.get("broken/update"));
        Files.write(Paths.get("broken/update/update2.txt"), "1\n9\n1.0\nBroken\n0\nmissing.txt\nmissing.txt\n".getBytes());
        // Deleting the file makes sure the first attempt gets a 404, even if an earlier run left
        // it behind.
        Files.deleteIfExists(Paths.get("broken/update/missing.txt"));
        UpdateWindowTest.serve("broken");
        // Removing the history file makes this a first run, and lets the later check tell whether
        // the failed attempt wrote it.
        Files.deleteIfExists(Paths.get("updh2.txt"));
        new Update().newUpdateWindow();
        JFrame window = UpdateWindowTest.window(JFrame.class);
        UpdateWindowTest.click(UpdateWindowTest.button(window, "Download"));
        assertEquals("Error: update failed.", UpdateWindowTest.errMessage());
        assertTrue(window.isDisplayable());
        assertFalse(new File("updh2.txt").exists());

        // Supplying the file lets the same open window retry. Success closes the window, stores
        // the file in the working folder and records a history that ends with id 9.
        Files.write(Paths.get("broken/update/missing.txt"), "found".getBytes());
        UpdateWindowTest.click(UpdateWindowTest.button(window, "Download"));
        assertFalse(window.isDisplayable());
        assertEquals("found", new String(Files.readAllBytes(Paths.get("missing.txt"))));
        assertArrayEquals(new int[] {0, 0, 9}, new Update().getHistory());
    }

    @Test
    public void targetOutsideTheFolderIsNotWritten() throws Exception {
        UpdateWindowTest.serve("../stubs/site");
        new Update().copy("help.txt", "../outside.txt");
        // delete returning false shows that no file was there; had copy written one, this call
        // would also remove it.
        assertFalse(new File("../outside.txt").delete());
    }

    @Test
    public void brokenTransferKeepsTheOldFile() throws Exception {
        final ServerSocket server = new ServerSocket(0);
        new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads the request headers up to the blank line that ends them before
                    // replying.
                    while (!request.readLine().isEmpty()) {
                    }
                    // Declares a chunked body, sends one 3-byte chunk and closes without the final
                    // zero-length chunk, so the client sees the stream end early.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nnew\r\n".getBytes());
                    s.close();
                } catch (IOException e) {
                }
            }
        }.start();
        // HTTP requests for any host now go to this socket as a proxy.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + server.getLocalPort());
        Files.write(Paths.get("kept.txt"), "old".getBytes());
        new Update().copy("kept.txt", "kept.txt");
        assertEquals("old", new String(Files.readAllBytes(Paths.get("kept.txt"))));
        // No leftover kept.txt.part shows the partial download was removed.
        assertFalse(new File("kept.txt.part").exists());
    }
}
