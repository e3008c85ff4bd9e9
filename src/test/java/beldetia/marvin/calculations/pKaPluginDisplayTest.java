/*
 * Checks the text table that pKaPluginDisplay builds from a run plug-in's microspecies
 * distribution. Each test gets a licensed plug-in, either from pKaPluginTest's helpers or set up
 * by hand, and calls setPlugin on the display before store. It then finds the first JTextArea in
 * the result component and checks the table's header and shape.
 */
package beldetia.marvin.calculations;

import org.junit.Test;

import javax.swing.JTextArea;
import java.awt.Component;
import java.awt.Container;

import static org.junit.Assert.*;

public class pKaPluginDisplayTest {

    /**
     * Searches depth-first and returns the first JTextArea met, or null when the tree has none; a
     * JTextArea is itself a Container, so it is returned before its own children are searched.
     */
    private static JTextArea findTable(Component c) {
        if (c instanceof JTextArea) {
            return (JTextArea) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                JTextArea found = findTable(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void distributionTableHasARowPerpHAndAColumnPerSpecies() throws Exception {
        pKaPlugin plugin = pKaPluginTest.run("NCC(=O)O", "mscalc=true", "step=1");
        pKaPluginDisplay display = new pKaPluginDisplay();
        display.setPlugin(plugin);
        display.store(plugin.getResultMolecule());
        String[] rows = findTable(display.getResultComponent()).getText().split("\n");
        // glycine's neutral form never reaches 0.1 %: three species are kept
        assertEquals("| pH| %-1| %-2| %-3", rows[0]);
        // The expected length is one header line plus 15 rows, one for each pH point the run
        // produced at step 1.
        assertEquals(1 + 15, rows.length);
        // A row such as "| 7.00| 1.00| 2.00| 3.00" splits into five pieces with an empty one
        // first, so subtracting one leaves 4 cells: the pH and three species.
        assertEquals(4, rows[7].split("\\|").length - 1);
    }

    @Test
    public void overflowTableIsLabelledByCharge() throws Exception {
        pKaPluginDisplay display = new pKaPluginDisplay();
        pKaPlugin plugin = new pKaPlugin();
        display.setPlugin(plugin); // selects the large model
        // No model parameter is set below, unlike the large-model test in pKaPluginTest; the
        // overflow table depends on what setPlugin did.
        plugin.setLicenseEnvironment("SingleModeLicenseEnvironment");
        java.util.Properties props = new java.util.Properties();
        props.setProperty("ions", "3");
        props.setProperty("mscalc", "true");
        plugin.setParameters(props);
        plugin.setMolecule(pKaPluginTest.parse(pKaPluginTest.PEPTIDE));
        plugin.run();
        display.store(plugin.getResultMolecule());
        String header = findTable(display.getResultComponent()).getText().split("\n")[0];
        // The header is passed as the failure message, so a mismatch reports the actual line.
        assertTrue(header, header.startsWith("| pH|%(4)|%(3)|"));
    }
}
