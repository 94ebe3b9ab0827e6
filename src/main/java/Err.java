/*
 * Shows a small error window holding one message in a label, with a fixed size and the icon.gif
 * image; ErrCloseListener disposes it when the user closes it.
 */
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class Err extends JFrame {

    public Err(String msg){
        this.setTitle("Error");
        this.setSize(250, 50);
        this.addWindowListener(new ErrCloseListener(this));
        Toolkit t = Toolkit.getDefaultToolkit();
        Dimension d = t.getScreenSize();
        this.setIconImage(t.getImage("icon.gif"));
        int h = d.height;
        int w = d.width;
        // Places the top-left corner at the screen centre, not the window's centre; on a 1920 by
        // 1080 screen that is (960, 540).
        this.setLocation( w-w/2, h-h/2 );

        Container c = this.getContentPane();
        JLabel l = new JLabel();
        l.setText(msg);
        c.add(l);
    }
}
