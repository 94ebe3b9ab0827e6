/*
 * Checks a remote list of updates, shows those not yet installed and downloads the ones the user
 * ticks. newUpdateWindow drives the flow: it requests the tracker page, getUpdates fetches and
 * parses the list through fetchURL, and updatedBefore compares it with the ids that getHistory
 * reads from the local history file. A window of checkboxes lets the user choose. Its download
 * button calls download, which copies each source file to its target through copy, and then
 * saveHistory appends the chosen ids. Failures in these steps are reported through the shared
 * static errorFree flag rather than by exceptions.
 */
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Update {

    private int id;
    private String version;
    private String name;
    /**
     * Milliseconds since the epoch, which getDate turns into a Date.
     */
    private long updateDate;
    /**
     * Parallel arrays: source[i] is a path relative to baseURL and is downloaded to the local path
     * target[i].
     */
    private String[] source, target;

    private final String baseURL = "http://www.vendor-updates.example/update/";
    private final String updateFile = "update2.txt";
    private final String tracker = "update2.htm";
    private final boolean local = false;
    /**
     * Shared by every instance and by the button handler. Any failed read, fetch, history write or
     * copy clears it, and the download handler sets it back to true before it starts.
     */
    private static boolean errorFree = true;

    public Update() {}

    public Update(int id, String version, String name, long updateDate, String[] source, String[] target) {
        this.id = id;
        this.version = version;
        this.name = name;
        this.updateDate = updateDate;
        this.source = source;
        this.target = target;
    }
    /**
     * Splits both ';'-separated lists and pairs their tokens by position, so the source count sets
     * the array sizes. For example "a.jar;b.txt" with "lib/a.jar;b.txt" gives two pairs. Extra
     * target tokens are ignored, and if there are fewer target tokens than source tokens,
     * nextToken throws NoSuchElementException.
     */
    public Update(int id, String version, String name, long updateDate, String source, String target){
        // split source
        StringTokenizer st1 = new StringTokenizer(source, ";");
        StringTokenizer st2 = new StringTokenizer(target, ";");
        int n = 0;
        // This first pass only counts the source tokens so the arrays can be sized.
        while (st1.hasMoreTokens()) {
            n++;
            st1.nextToken();
        }
        String[] src = new String[n];
        String[] trgt = new String[n];
        // A fresh tokenizer is needed because the counting pass used up the first one.
        st1 = new StringTokenizer(source, ";");
        int counter = 0;
        while (st1.hasMoreTokens()) {
            src[counter] = st1.nextToken();
            trgt[counter] = st2.nextToken();
            counter++;
        }

        this.id = id;
        this.version = version;
        this.name = name;

        this.updateDate = updateDate;
        this.source = src;
        this.target = trgt;
    }


    /**
     * Expects a count line followed by six lines per update: id, version, name, date in
     * milliseconds, source list and target list. Returns null when the fetched text contains
     * "Error" anywhere, which is how fetchURL reports failures. Numbers are parsed through Double,
     * so "3" and "3.0" both work.
     */
    public Update[] getUpdates() {
        StringTokenizer st;
        Update[] updates = null;
        int counter = 0;
        String updateTxt = fetchURL(baseURL + updateFile);
        if (updateTxt.indexOf("Error") == -1) {
            st = new StringTokenizer(updateTxt, "\n");

            int updateCount = new Double(st.nextToken()).intValue();
            updates = new Update[updateCount];



            while (st.hasMoreTokens()) {
                updates[counter] = new Update(new Double(st.nextToken()).intValue(), st.nextToken(), st.nextToken(),
                        new Double(st.nextToken()).longValue(), st.nextToken(), st.nextToken());

                counter++;
                // Stops after the announced count so trailing lines are not read as further
                // updates.
                if (counter == updateCount) {
                    break;
                }
            }
        }
        return updates;
    }

    /**
     * Returns the file's lines, each followed by a newline. On an IOException it returns whatever
     * was read before the failure and clears errorFree.
     */
    public static String readLocal(String filename) {
        InputStreamReader reader;
        StringBuffer buffer = new StringBuffer();
        String string = null;
        try {
            reader = new FileReader(filename);
            LineNumberReader lineReader = new LineNumberReader(reader);
            string = lineReader.readLine();
            while (string != null) {
                buffer.append(string + "\n");
                string = lineReader.readLine();
            }
            reader.close();
        } catch (IOException exception) {
            System.out.println("IOError: 20 " + exception);
            errorFree = false;
        }
        return buffer.toString();
    }

    /**
     * Connection problems never throw here: they come back as text starting with "Error:" and
     * clear errorFree, which is what getUpdates checks for. Stream content is read line by line
     * with a newline appended to each line; any other content type is returned through toString.
     */
    public static String fetchURL(String url) {
        String string;
        String result;

        try {
            URL urlConn = new URL(url);
            try {
                Object content = urlConn.getContent();
                if (content instanceof InputStream) {

                    StringBuffer buffer = new StringBuffer();
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader((InputStream) content));

                        while ((string = reader.readLine()) != null) {
                            buffer.append(string + "\n");
                        }

                    } catch (IOException e) {
                        System.out.println(e.toString());
                        errorFree = false;
                    }
                    result = buffer.toString();
                } else {
                    result = content.toString();
                }

            } catch (IOException e) {
                result = "Error: Could not connect to " + urlConn.getHost();
                errorFree = false;
            } catch (NullPointerException e) {
                result = "Error: No content";
                errorFree = false;
            }
        } catch (MalformedURLException e) {
            result = "Error: Not a valid URL";
            errorFree = false;
        }
        return result;
    }

    /**
     * Reads the file that saveHistory writes: a timestamp line, a count line, then that many ids.
     * The first line is skipped, the count sizes the array and the following lines fill it. A
     * missing file yields the initial two-element array of zeros.
     */
    public int[] getHistory() {
        int[] history = new int[2];
        try {
            InputStreamReader reader = new FileReader("updh2.txt");
            LineNumberReader lineReader = new LineNumberReader(reader);
            String line = lineReader.readLine();
            // After the ids are read the loop runs once more. At the end of the file readLine
            // returns null, so the array is kept and the inner loop assigns nothing further.
            while (line != null) {
                line = lineReader.readLine();
                if (line != null) {
                    history = new int[new Double(line).intValue()];
                }
                for (int c = 0; c < history.length; c++) {
                    line = lineReader.readLine();
                    if (line != null) {
                        history[c] = new Double(line).intValue();
                    }
                }

            }
            reader.close();
        } catch (FileNotFoundException exception) {
            // first run: no history yet
        } catch (IOException exception) {
            System.out.println("IOError: 20 " + exception);
            errorFree = false;
        }
        return history;
    }


    /**
     * Rewrites the history file with the current time, the old ids, and then one slot per entry of
     * updateRequest holding the id of each chosen update. Unchosen slots stay 0: history [5, 7]
     * with requests [true, false, true] for ids 10, 11 and 12 gives [5, 7, 10, 0, 12]. The list is
     * fetched again and nothing is written if that fetch fails. updateRequest needs an entry for
     * every fetched update.
     */
    public void saveHistory(boolean[] updateRequest) {
        int[] history = getHistory();
        Update[] updates = getUpdates();
        if (updates != null) {
            GregorianCalendar gc = new GregorianCalendar();
            long now = gc.getTime().getTime();
            int[] updatedHistory = new int[history.length + updateRequest.length];
            for (int c = 0; c < history.length; c++) {
                updatedHistory[c] = history[c];
            }
            for (int d = 0; d < updates.length; d++) {
                if (updateRequest[d]) {
                    updatedHistory[history.length + d] = updates[d].getId();
                }
            }

            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter("updh2.txt"));
                String text = "" + now + "\n";
                text += updatedHistory.length+ "\n";
                for (int c1 = 0; c1 < updatedHistory.length; c1++) {
                    text += updatedHistory[c1] + "\n";
                }
                // Leaves out the final newline so the file ends on the last id.
                writer.write(text, 0, text.length() - 1);
                writer.close();
            } catch (IOException e) {
                errorFree = false;
            }
        }
    }

    /**
     * Returns the timestamp on the history file's first line, or 0 when the file is missing or
     * empty.
     */
    public long getLastUpdate() {
        long last = 0;
        try {
            InputStreamReader reader = new FileReader("updh2.txt");
            LineNumberReader lineReader = new LineNumberReader(reader);
            String line = lineReader.readLine();
            if (line != null) {
                last = new Double(line).longValue();
            }
            reader.close();
        } catch (FileNotFoundException exception) {
            // first run: no history yet
        } catch (IOException exception) {
            System.out.println("IOError: 30 " + exception);
            errorFree = false;
        }
        return last;
    }

    // method to compare updates on URL to user's saved update
    // to decide which updates to offer the user for download
    public boolean[] updatedBefore(int[] usersUpdates, Update[] myUpdates) {
        // An offered update counts as installed when its id matches any id in the history,
        // whatever its position.
        boolean[] updatedBefore = new boolean[myUpdates.length];
        for (int c = 0; c < updatedBefore.length; c++) {
            for (int d = 0; d < usersUpdates.length; d++) {
                if (myUpdates[c].id == usersUpdates[d]) {
                    updatedBefore[c] = true;
                }
            }
        }
        return updatedBefore;
    }

    public int getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public String[] getSource() {
        return source;
    }

    public String[] getTarget() {
        return target;
    }

    /**
     * The stored value is taken as milliseconds since the epoch.
     */
    public Date getDate() {
        return new Date(updateDate);
    }

    /**
     * Exact, case-sensitive match; a null argument throws NullPointerException.
     */
    public boolean compareVersion(String version) {
        if (version.equals(this.version)) {
            return true;
        }
        return false;
    }

    /**
     * Shows nothing when the list cannot be fetched, and a message window when every offered
     * update is already in the history. Otherwise it opens a window with one checkbox per offered
     * update.
     */
    public void newUpdateWindow() {
        // Requests the tracker page first; its response is discarded.
        getTracker();
        final Update[] newUpdates = getUpdates();
        if (newUpdates != null) {
            final boolean[] updatedBefore = this.updatedBefore(getHistory(), newUpdates);
            boolean more = false;
            for (int c = 0; c < updatedBefore.length; c++) {
                if (!updatedBefore[c]) {
                    more = true;
                }
            }
            if (more) {
                final JFrame jf = new JFrame();
                jf.setLocation(100,100);
                final Container jp0 = jf.getContentPane();
                final JCheckBox[] jcb = new JCheckBox[newUpdates.length];
                // One row for the heading, one per update and one for the button panel, hence the
                // length plus two.
                jp0.setLayout(new GridLayout(newUpdates.length + 2, 1));
                JPanel jp = new JPanel();
                jp.add(new JLabel("<html>The following updates are avaiable: </html>"));
                jp0.add(jp);
                for (int c1 = 0; c1 < newUpdates.length; c1++) {
                    // Updates missing from the history start ticked; installed ones are still
                    // listed but unticked.
                    jcb[c1] = new JCheckBox("<html><font color=blue>" + newUpdates[c1].getName() + "</font><font color=cyan> " + newUpdates[c1].getDate() + "</font></html>", !updatedBefore[c1]);

                    jp0.add(jcb[c1]);                    
                }
                final JPanel jp2 = new JPanel();
                jp0.add(jp2);
                final JButton jb = new JButton("<html>Download Checked Updates</html>");
                jb.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        boolean[] updRequest = new boolean[jcb.length];
                        for (int c1 = 0; c1 < jcb.length; c1++) {
                            updRequest[c1] = jcb[c1].isSelected();
                        }
                        // Resets the shared flag so an earlier failure does not block this
                        // attempt. Each later step runs only if every earlier one succeeded, so
                        // ids are recorded only after their files were copied, and the window
                        // closes only on full success.
                        errorFree = true;
                        if (errorFree) {
                            download(newUpdates, updRequest);
                        }
                        if (errorFree) {
                            saveHistory(updRequest);
                        }
                        if (errorFree) {
                            jf.dispose();
                        }
                        // On any failure the selection window stays open beside the error message.
                        if(!errorFree){
                            new Err("Error: update failed.").setVisible(true);
                        }
                    }
                });
                jp2.add(jb);
                JButton jb2 = new JButton("<html>Cancel</html>");
                jb2.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        jf.dispose();
                    }
                });
                jp2.add(jb2);
                jf.setVisible(true);
                jf.pack();
            }else{
                new Err("No more new update.").setVisible(true);
            }
        }
    }

    /**
     * requestedUpdates is indexed in step with updates and must be at least as long.
     */
    public void download(Update[] updates, boolean[] requestedUpdates) {
        for (int c = 0; c < updates.length; c++) {
            if (requestedUpdates[c]) {
                download(updates[c].getSource(), updates[c].getTarget());
            }
        }
    }

    /**
     * Copies each source to the target at the same index. A failed copy clears errorFree, but the
     * loop goes on with the remaining files.
     */
    public void download(String[] sources, String[] targets) {
        for (int c1 = 0; c1 < sources.length; c1++) {
            copy(sources[c1], targets[c1]);
        }
    }

    /**
     * Downloads baseURL plus source into a sibling file with a .part suffix and only then moves it
     * over the target, so an interrupted download does not replace an existing file.
     */
    public void copy(String source, String target) {
        File targetFile = new File(target);
        File part = new File(target + ".part");
        InputStream in = null;
        OutputStream out = null;
        try {
            // Rejects targets whose resolved path is not under the working directory. With /app as
            // that directory, "lib/a.jar" resolves to /app/lib/a.jar and passes, while "../x"
            // resolves to /x and fails. The appended separator keeps a sibling such as /app2 from
            // passing and also rejects the directory itself.
            if (!targetFile.getCanonicalPath().startsWith(new File("").getCanonicalPath() + File.separator)) {
                throw new IOException("target outside the program folder: " + target);
            }
            in = new URL(baseURL+source).openStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            // Closed before the move so every byte reaches the part file first.
            out.close();
            Files.move(part.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            errorFree = false;
            System.out.println("File copy: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    ;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    ;
                }
                // Removes a leftover part file after a failure; after a successful move nothing
                // remains at that path.
                part.delete();
            }
        }
    }

    /**
     * Fetches the tracker page only for the request itself. Its body is read and thrown away, and
     * errors are ignored without touching errorFree.
     */
    public void getTracker() {
        try {
            InputStream in = new URL(baseURL+tracker).openStream();
            byte[] buffer = new byte[4096];

            // read and discard the response
            while (in.read(buffer) != -1) {
                ;
            }
            in.close();
        } catch (IOException e) {
           
        }
    }
    /**
     * Starts the same flow as the plug-in, without a host program.
     */
    public static void main(String[] args) {
        new Update().newUpdateWindow();
    }
}
