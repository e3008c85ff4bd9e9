package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

/**
 * <p><html>
 * Default result display for the pKa plugin.<br>
 * Micpospecies data can be stored as the plugin result
 * and visualized as percentage charts.
 * </html>
 */
public class pKaPluginDisplay extends CalculatorPluginDisplay {

    /** Creates a default pKa plugin GUI.*/
    public pKaPluginDisplay() {
    }

    /**
     * Attaching this display always selects the large model, so too many ionizable atoms lead to
     * the macrospecies path instead of a small-model error.
     */
    public synchronized void setPlugin(CalculatorPlugin plugin) {
        super.setPlugin(plugin);
        ((pKaPlugin) getPlugin())
            .setModel(pKaPlugin.MODEL_LARGE); //always on
    }

    public MProgressMonitor getProgressMonitor(Component component) {
        return new MDialogProgressMonitor(component, "Macro pKa");
    }


    /**
     * @return <tt>true</tt> if micro pKa print is requested
     * (for multiple molecules), <tt>false</tt> otherwise.
     */
    public boolean isMultipleDisplay() {
        // when micropKa print needed, returned molecule list is
        // longer than 1!
        return !((pKaPlugin) getPlugin()).isMsCalc();
    }

    /**
     * If microspecies display is needed and the object to display
     * is a single molecule a view is created which provides
     * a tabular view of calculated objects. When switching
     * to image view, another <code>MolViewer</code> displays the molecule
     * calculated with pKa (with labels appended next to the
     * corresponding atom). If more than one molecule requires microspecies
     * display an exception is thrown.
     *
     * @throws PluginException if multiple molecules required to ionization
     * outputs.
     */
    public Component getResultComponent() throws PluginException {
        pKaPlugin plugin = (pKaPlugin) getPlugin();

        // no microspecies distribution requested: default display
        if (!plugin.isMsCalc()) {
            return super.getResultComponent();
        }

        // larger than 1 case should never happen because
        // pKa plugin returns multiple molecules if and only if
        // microspecies data for each molecule shall be printed.
        if ( resultMolList == null || resultMolList.isEmpty()) {
            // With no result molecule there is nothing to show.
            return null;
        }

        // Only one molecule's distribution can be charted in a view.
        if (resultMolList.size() > 1) {
            throw new PluginException("pKa cannot display microspecies data for more molecules.");
        }

            ResultView rv = createResultView(
                    "pKa",
                    parent instanceof MolPanel? (MolPanel) parent : null);
            rv.setTopMolViewer((Molecule) resultMolList.get(0));
            rv.setMenu(new String[]{"pKa Values",
                                    "Open Viewer"});

            // The chart module is loaded at run time; when it is missing, the view is still built,
            // without a chart or table.
            MarvinModule mcm = (MarvinModule) MarvinModule.load(
                              "MChart", null);

            if (mcm != null) {
                String[] labels = getLabels(plugin.getpHs());
                double[][] distributions = plugin.getMsDistributions();
                boolean overflow = plugin.isOverflowCalculation();
                ArrayList vdistributions = new ArrayList(distributions.length);
                ArrayList vnames = new ArrayList(distributions.length);
                String header = "| pH";
                for (int i=0; i<distributions.length; i++) {
                    // Negligible species are left out of both the chart and the table. The
                    // vnames.add and header lines that follow sit inside this check, so each
                    // legend entry and header column belongs to a kept species.
                    if (!plugin.isNegligible(distributions[i])) {
                        vdistributions.add(distributions[i]);

                    if (overflow) {
                        // Macrospecies are labelled by the charge at their original index i.
                        String label = getLegendLabel(i);
                        vnames.add(label);
                        header += "|" + label;
                    } else {
                        vnames.add(getLegendMolecule(i));
                        // Microspecies labels are numbered by position among the kept species, so
                        // they stay consecutive: if species 0 and 2 are kept, they read %-1 and
                        // %-2. The legend molecule still uses the original index i.
                        header += "| " + getLegendLabel(vdistributions.size()-1);
                        }
                    }
                }

                double[][] values = new double[vdistributions.size()][];
                vdistributions.toArray(values);

                mcm.modfunc(new Object[]{"setTitle", getTitle()});
                mcm.modfunc(new Object[]{"setSampleLabels", labels});
                mcm.modfunc(new Object[]{"setSampleValues", values});

                // TODO:
                // when data not from 0-100% range displayed, it should be set
                mcm.modfunc(new Object[]{"setRange", new double[]{0, 100}});

                // Macrospecies legends are text labels; microspecies legends are structure images.
                if (overflow) {
                    String[] legendLabels = new String[vnames.size()];
                    vnames.toArray(legendLabels);
                    mcm.modfunc(new Object[]{"setLegendLabels", legendLabels});
                } else {
                    Molecule[] legendImages = new Molecule[vnames.size()];
                    vnames.toArray(legendImages);
                    // Molecule (queries) rendered as images
                    mcm.modfunc(new Object[]{"setLegendImages", legendImages});
                }
                mcm.modfunc(new Object[]{"setSampleHighlightOn", new Boolean(
                        false)});

                mcm.modfunc(new Object[]{"setRangeDecimalCount", new Integer(0)});
                rv.setChart(mcm);
                rv.setBottomTextArea(getTableText (header, labels, values));

            } else {
                System.err.println("Could not load chart.jar.");
            }
            rv.build();

            return rv;
    }

    /**
     * Returns the Molecule object at msIndex, part of the legend
     * for calculated micros.
     *
     * In other words:<br>
     * Factory method for generating the legend molecules.
     *
     * @return null for 'large model' calculations
     * @see #getLegendLabel
     */
    private Molecule getLegendMolecule(int msIndex) {
        pKaPlugin plugin = (pKaPlugin) getPlugin();

        // large model, where micro species not suported
        if (plugin.isOverflowCalculation()) {
            return null;
        }

        Molecule mspHMolecule = plugin.getMsMolecule(msIndex);

        //Chemical Terms doesn't care about hilited or sgrouped valid queries
        mspHMolecule.ungroupSgroups();
        mspHMolecule.clearExtraLabels(); // should all be empty, but just in case
        // The legend keeps the non-aromatic form when the input molecule was not aromatized.
        if (!plugin.isInputMoleculeAromatized()) {
            mspHMolecule.dearomatize();
        }

        return mspHMolecule;
    }

    /**
     * Contains both the legend title and axis label.
     */
    public String getLegendLabel(int msIndex) {
        pKaPlugin plugin = (pKaPlugin) getPlugin();
        String suffix = "%";
        // With several species the suffix carries the charge or the species number. For example, a
        // macrospecies of charge -1 gives "%(-1)", and the second microspecies gives "%-2".
        if (plugin.getMsCount() > 1) {
            suffix += plugin.isOverflowCalculation()?
                "(" + plugin.getMacroSpeciesCharge(msIndex) + ")" :
                "-" + (msIndex+1); // microspecies label
        }

        return suffix;
    }

    private String getTitle() {
        return ((pKaPlugin) getPlugin()).isOverflowCalculation()?
                "Macrospecies distribution (%)" :
                "Microspecies distribution (%)";
    }

}
