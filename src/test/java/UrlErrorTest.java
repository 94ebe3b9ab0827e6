import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.net.ServerSocket;

import org.junit.Test;

// Each of these sets Update's static errorFree to false: this class runs in a JVM of its own.
public class UrlErrorTest {

    @Test
    public void malformedAddress() {
        assertEquals("Error: Not a valid URL", Update.fetchURL("no address"));
    }

    @Test
    public void noServerOpensNoWindow() throws Exception {
        // Binding and then closing gives a port nothing listens on, so the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        closed.close();
        assertEquals("Error: Could not connect to www.vendor-updates.example",
                Update.fetchURL("http://www.vendor-updates.example/update/update2.txt"));
        new Update().newUpdateWindow();
        // No frame is created at all, not even Err.
        assertEquals(0, Frame.getFrames().length);
    }
}
