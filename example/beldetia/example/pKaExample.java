/*
 * Command-line host for the pKa plug-in. Arguments of the form name=value (a lowercase letter,
 * then at least one more letter before '=') become plug-in parameters, "--display" turns on a
 * window, and every other argument is parsed as SMILES and run in turn. For each molecule it
 * prints the SMILES, any error and warning, and every result of every result type. With the window
 * on, each result molecule is also stored in one display, which is shown after the last molecule.
 */
package beldetia.example;

import beldetia.marvin.calculations.pKaPlugin;
import beldetia.marvin.calculations.pKaPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Plays the host of the pKa plug-in: name=value arguments are its parameters, every other
 * argument a SMILES; --display shows the result in a window.
 */
public class pKaExample {

    public static void main(String[] args) {
        Properties params = new Properties();
        List<String> smiles = new ArrayList<>();
        boolean display = false;
        for (String arg : args) {
            if (arg.equals("--display")) {
                display = true;
            } else if (arg.matches("[a-z][A-Za-z]+=.*")) {
                // Splits at the first '=', so a value may itself contain '='; a repeated name
                // keeps its last value.
                params.setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else {
                smiles.add(arg);
            }
        }
        try {
            run(params, smiles, display);
        } catch (PluginException | CDKException e) {
            // Only the first line of the message is printed and the exit status is 1; a SMILES
            // that fails to parse ends the whole run, so the SMILES after it are not processed.
            System.out.println("Error: " + e.getMessage().split("\n")[0]);
            System.exit(1);
        }
    }

    private static void run(Properties params, List<String> smiles, boolean display)
            throws PluginException, CDKException {
        SmilesParser parser = new SmilesParser(SilentChemObjectBuilder.getInstance());
        pKaPlugin plugin = new pKaPlugin();
        plugin.setParameters(params);
        pKaPluginDisplay view = null;
        JFrame frame = null;
        if (display) {
            frame = new JFrame("pKa");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            view = new pKaPluginDisplay();
            view.setPlugin(plugin);
            view.setParent(frame);
            plugin.setProgressMonitor(view.getProgressMonitor(frame));
        }
        for (String s : smiles) {
            IAtomContainer container = parser.parseSmiles(s);
            // Parameters set before the loop stay with the plug-in; only the molecule changes from
            // one SMILES to the next.
            plugin.setMolecule(new Molecule(container));
            plugin.run();
            System.out.println(s);
            if (plugin.getErrorMessage().length() > 0) {
                System.out.println("Error: " + plugin.getErrorMessage());
            }
            if (plugin.getWarningMessage().length() > 0) {
                System.out.println("Warning: " + plugin.getWarningMessage());
            }
            for (Object type : plugin.getResultTypes()) {
                for (int i = 0; i < plugin.getResultCount(type); i++) {
                    Object result = plugin.getResult(type, i);
                    // Distribution results are numbered from 1 and printed on one line; results of
                    // every other type are treated as per atom, with index i naming an atom of the
                    // parsed container.
                    if (type.toString().equalsIgnoreCase(pKaPlugin.TYPE_DISTR)) {
                        // the pH points, then the percentages of species i at them
                        System.out.println(type + " " + (i + 1) + " "
                                + plugin.getResultAsString(type, i, result).trim().replace("\n", " | "));
                        continue;
                    }
                    String label = plugin.getResultsAsString(type, i, result);
                    // A result with an empty label prints nothing.
                    if (label.length() > 0) {
                        System.out.println(type + " " + i + " " + container.getAtom(i).getSymbol() + " " + label);
                    }
                }
            }
            if (view != null) {
                // Results of every molecule go into the same display, which is shown only after
                // the loop.
                view.store(plugin.getResultMolecule());
            }
        }
        if (view != null) {
            frame.add(new JScrollPane(view.getResultComponent()));
            frame.pack();
            frame.setVisible(true);
        }
    }
}
