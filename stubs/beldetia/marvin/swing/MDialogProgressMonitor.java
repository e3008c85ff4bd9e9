/*
 * Stand-in for the host's progress dialog: a small dialog with a progress bar over the given
 * component, shown while a calculation reports steps. Not this project's code.
 */
package beldetia.marvin.swing;

import beldetia.marvin.util.MProgressMonitor;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Window;

public class MDialogProgressMonitor implements MProgressMonitor {

    private final Component parent;
    private final String title;
    private JDialog dialog;
    private final JProgressBar bar = new JProgressBar();

    public MDialogProgressMonitor(Component parent, String title) {
        this.parent = parent;
        this.title = title;
    }

    public void setMaximum(int steps) {
        bar.setMaximum(steps);
        bar.setValue(0);
        if (dialog == null) {
            dialog = new JDialog(parent instanceof Window ? (Window) parent
                    : SwingUtilities.getWindowAncestor(parent), title);
            dialog.add(bar);
            dialog.setSize(300, 70);
            dialog.setLocationRelativeTo(parent);
        }
        dialog.setVisible(true);
    }

    public void setProgress(int step) {
        bar.setValue(step);
    }

    public void close() {
        if (dialog != null) {
            dialog.dispose();
        }
    }
}
