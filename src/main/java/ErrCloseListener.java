/*
 * Disposes the given error window when the user closes it, which releases its native resources.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ErrCloseListener extends WindowAdapter {
    private final Err err;
    ErrCloseListener(Err err){
        this.err=err;
    }
    public void windowClosing(WindowEvent e) {
        err.dispose();
    }
}
