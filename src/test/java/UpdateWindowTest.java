/*
 * Drives the update window end to end. A local HTTP server serves a fixed site, and the JDK's
 * proxy properties route the program's requests to it. Helpers walk the Swing component tree to
 * find the window, its check boxes and its buttons, then click them on the event thread. Before
 * each test the history file is reset from a copy one folder up and downloaded files are deleted.
 * After each test every frame is disposed, so the next test's lookups see only its own windows.
 * The server's output to System.out is captured to check which paths were requested.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs the program's window against the update server's stand-in on stubs/site, reached as a proxy.
public class UpdateWindowTest {

    /**
     * Collects the server's one-line request log, since System.out is redirected here.
     */
    private static final ByteArrayOutputStream requests = new ByteArrayOutputStream();

    static void serve(String folder) throws IOException {
        // Port 0 lets the system pick a free port, which is read back from the bound address.
        int port = UpdateServer.start(folder, 0).getAddress().getPort();
        // With these set, the JDK's HTTP client sends http requests to this server, whatever host
        // the address names.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + port);
    }

    /**
     * Searches depth-first in child order. It adds a match before its descendants and also
     * searches inside matching components that are containers.
     */
    static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /**
     * Matches the exact class, not subclasses, and skips disposed frames, which getFrames still
     * lists. Returns null when no such frame is showing.
     */
    static <T extends JFrame> T window(Class<T> type) {
        for (Frame f : Frame.getFrames()) {
            if (f.getClass() == type && f.isDisplayable()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * Returns the first button in search order whose text contains the given text, or null.
     */
    static JButton button(JFrame window, String text) {
        for (JButton b : find(window, JButton.class)) {
            if (b.getText().contains(text)) {
                return b;
            }
        }
        return null;
    }

    // doClick paints the button at once: it runs on the event thread, where Swing paints, so the two never overlap.
    static void click(final JButton button) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    static String errMessage() {
        return find(window(Err.class), JLabel.class).get(0).getText();
    }

    @BeforeClass
    public static void startServer() throws IOException {
        // The redirect comes before the server starts, so its first request line is captured;
        // autoflush makes each line visible at once.
        System.setOut(new PrintStream(requests, true));
        serve("../stubs/site");
    }

    @Before
    public void freshInstall() throws IOException {
        // Restores the untouched history file so each test starts as a fresh install.
        Files.copy(Paths.get("../updh2.txt"), Paths.get("updh2.txt"), StandardCopyOption.REPLACE_EXISTING);
        for (String name : new String[] {"help.txt", "words.txt", "rules.txt"}) {
            Files.deleteIfExists(Paths.get(name));
        }
    }

    @After
    public void closeWindows() {
        for (Frame f : Frame.getFrames()) {
            // Disposed frames no longer count as displayable, so later calls to window skip them.
            f.dispose();
        }
    }

    @Test
    public void downloadsTheCheckedUpdatesAndRecordsThem() throws Exception {
        long start = System.currentTimeMillis();
        new Update().newUpdateWindow();
        JFrame window = window(JFrame.class);
        List<JCheckBox> boxes = find(window, JCheckBox.class);
        assertEquals(2, boxes.size());
        assertTrue(boxes.get(0).getText().contains("Help pages") && boxes.get(1).getText().contains("Spell checker"));
        assertTrue(boxes.get(0).isSelected() && boxes.get(1).isSelected());
        // Opening the window has already fetched the update index page.
        assertTrue(requests.toString().contains("/update/update2.htm 200"));

        boxes.get(0).setSelected(false);
        click(button(window, "Download"));
        assertFalse(window.isDisplayable());
        assertFalse(new File("help.txt").exists());
        // Only the still-checked spell checker was downloaded.
        assertEquals("Word list of update 1.2\n", new String(Files.readAllBytes(Paths.get("words.txt"))));
        assertTrue(new File("rules.txt").exists());
        assertArrayEquals(new int[] {0, 2}, new Update().getHistory());
        assertTrue(new Update().getLastUpdate() >= start);

        new Update().newUpdateWindow();
        window = window(JFrame.class);
        boxes = find(window, JCheckBox.class);
        // Update 2 is now in the history, so its box starts unchecked while the help pages stay
        // checked.
        assertTrue(boxes.get(0).isSelected());
        assertFalse(boxes.get(1).isSelected());
        click(button(window, "Download"));
        assertTrue(new File("help.txt").exists());

        new Update().newUpdateWindow();
        // With both updates recorded, no update window opens; an error window reports it instead.
        assertEquals(null, window(JFrame.class));
        assertEquals("No more new update.", errMessage());
    }

    @Test
    public void cancelDownloadsNothing() throws Exception {
        new Update().newUpdateWindow();
        JFrame window = window(JFrame.class);
        click(button(window, "Cancel"));
        assertFalse(window.isDisplayable());
        assertFalse(new File("words.txt").exists());
        // Cancel leaves the history empty.
        assertEquals(0, new Update().getHistory().length);
    }

    @Test
    public void plugInOpensTheSameWindow() throws Exception {
        // Loads the plug-in by name as a host would, showing that it opens the same two-box
        // window.
        PlugInI plugIn = (PlugInI) Class.forName("PlugInUpdate").getDeclaredConstructor().newInstance();
        plugIn.execute();
        assertEquals(2, find(window(JFrame.class), JCheckBox.class).size());
    }

    @Test
    public void errClosesOnWindowClosing() {
        Err err = new Err("Error");
        err.setVisible(true);
        // dispatchEvent delivers the close event synchronously, so the window is already disposed
        // when it is checked.
        err.dispatchEvent(new WindowEvent(err, WindowEvent.WINDOW_CLOSING));
        assertFalse(err.isDisplayable());
    }
}
