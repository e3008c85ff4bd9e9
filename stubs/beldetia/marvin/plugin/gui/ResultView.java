/*
 * Stand-in for the host's result view: the labelled molecule at the top, a chart module in the
 * middle and a read-only table below, with a menu. Not this project's code.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import java.awt.BorderLayout;
import java.awt.Font;

public class ResultView extends JPanel {

    private final String title;
    private final MolPanel viewer;
    private Molecule molecule;
    private MolPanel top;
    private String[] menu = new String[0];
    private MarvinModule chart;
    private String text;

    public ResultView(String title, MolPanel viewer) {
        super(new BorderLayout());
        this.title = title;
        this.viewer = viewer;
    }

    public void setTopMolViewer(Molecule molecule) {
        this.molecule = molecule;
    }

    /** The first item shows or hides the labelled molecule, the second opens it in a viewer. */
    public void setMenu(String[] items) {
        menu = items;
    }

    public void setChart(MarvinModule chart) {
        this.chart = chart;
    }

    public void setBottomTextArea(String text) {
        this.text = text;
    }

    public void build() {
        JPanel center = new JPanel(new BorderLayout());
        top = new MolPanel(molecule);
        center.add(top, BorderLayout.NORTH);
        if (chart != null) {
            center.add(chart.getComponent(), BorderLayout.CENTER);
        }
        if (text != null) {
            JTextArea area = new JTextArea(text, 8, 60);
            area.setEditable(false);
            area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            center.add(new JScrollPane(area), BorderLayout.SOUTH);
        }
        add(center, BorderLayout.CENTER);
        JMenuBar bar = new JMenuBar();
        JMenu view = new JMenu(title);
        for (int i = 0; i < menu.length; i++) {
            JMenuItem item = i == 0 ? new JCheckBoxMenuItem(menu[i], true) : new JMenuItem(menu[i]);
            item.addActionListener(i == 0 ? e -> toggleTop() : e -> openViewer());
            view.add(item);
        }
        bar.add(view);
        add(bar, BorderLayout.NORTH);
    }

    private void toggleTop() {
        top.setVisible(!top.isVisible());
        revalidate();
    }

    private void openViewer() {
        if (viewer != null) {
            viewer.setMolecule(molecule);
            return;
        }
        JFrame frame = new JFrame(title);
        frame.add(new MolPanel(molecule));
        frame.pack();
        frame.setVisible(true);
    }
}
