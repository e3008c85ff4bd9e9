/*
 * Stand-in for the host's result display base class: keeps the result molecules that the host
 * stores after each run and shows them, with the helpers that the plug-in displays call.
 * Not this project's code.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import javax.swing.JPanel;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CalculatorPluginDisplay {

    private CalculatorPlugin plugin;

    /** the host's component */
    protected Component parent;

    /** the result molecules stored so far */
    protected List resultMolList = new ArrayList();

    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    public void setParent(Component parent) {
        this.parent = parent;
    }

    /** Stores a result molecule: every one in a multiple display, the last one otherwise. */
    public void store(Molecule result) {
        if (!isMultipleDisplay()) {
            resultMolList.clear();
        }
        resultMolList.add(result);
    }

    public MProgressMonitor getProgressMonitor(Component component) {
        return null;
    }

    public boolean isMultipleDisplay() {
        return true;
    }

    /** The stored molecules, each in a panel of its own. */
    public Component getResultComponent() throws PluginException {
        JPanel panel = new JPanel(new GridLayout(0, 1));
        for (Object mol : resultMolList) {
            panel.add(new MolPanel((Molecule) mol));
        }
        return panel;
    }

    protected ResultView createResultView(String title, MolPanel viewer) {
        return new ResultView(title, viewer);
    }

    protected String[] getLabels(double[] points) {
        String[] labels = new String[points.length];
        for (int i = 0; i < points.length; i++) {
            labels[i] = String.format(Locale.ROOT, "%.2f", points[i]);
        }
        return labels;
    }

    /** The header line, then a line per label with each series' value at that point. */
    protected String getTableText(String header, String[] labels, double[][] values) {
        StringBuilder sb = new StringBuilder(header).append('\n');
        for (int i = 0; i < labels.length; i++) {
            sb.append("| ").append(labels[i]);
            for (double[] series : values) {
                sb.append("| ").append(String.format(Locale.ROOT, "%.2f", series[i]));
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
