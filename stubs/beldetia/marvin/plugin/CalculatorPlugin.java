/*
 * Stand-in for the host's plug-in base class: a small working replacement with the members
 * that the plug-ins and the example host call. Not this project's code.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;

import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

public abstract class CalculatorPlugin {

    /** atom property: the index of the atom in the molecule given to setMolecule */
    private static final String INPUT_INDEX = "beldetia.inputIndex";

    protected String licenseEnvironment;

    private Molecule givenMolecule;
    private boolean aromatized;
    private int[] inputIndex = new int[0];
    private int precision = 2;

    public void setLicenseEnvironment(String environment) {
        licenseEnvironment = environment;
    }

    public void setMolecule(Molecule mol) throws PluginException {
        checkMolecule(mol);
        givenMolecule = mol.cloneMolecule();
        aromatized = false;
        for (IBond bond : givenMolecule.getContainer().bonds()) {
            aromatized |= bond.isAromatic();
        }
        Molecule copy = givenMolecule.cloneMolecule();
        for (int i = 0; i < copy.getAtomCount(); i++) {
            copy.getContainer().getAtom(i).setProperty(INPUT_INDEX, i);
        }
        Molecule input = createModifiedInputMolecule(copy);
        inputIndex = new int[copy.getAtomCount()];
        Arrays.fill(inputIndex, -1);
        for (int j = 0; j < input.getAtomCount(); j++) {
            Integer i = input.getContainer().getAtom(j).getProperty(INPUT_INDEX);
            if (i != null) {
                inputIndex[i] = j;
            }
        }
        setInputMolecule(input);
    }

    protected Molecule createModifiedInputMolecule(Molecule mol) throws PluginException {
        return mol;
    }

    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol == null || mol.getAtomCount() == 0) {
            throw new PluginException("Empty molecule.");
        }
    }

    public boolean isRgrouped(Molecule mol) {
        for (IAtom atom : mol.getContainer().atoms()) {
            if (atom instanceof IPseudoAtom && ((IPseudoAtom) atom).getLabel() != null
                    && ((IPseudoAtom) atom).getLabel().matches("R\\d*")) {
                return true;
            }
        }
        return false;
    }

    /** A fresh copy of the molecule given to setMolecule. */
    public Molecule getDisplayMolecule() {
        return givenMolecule.cloneMolecule();
    }

    public int getAtomCount() {
        return givenMolecule == null ? 0 : givenMolecule.getAtomCount();
    }

    /** The index of the given atom in the molecule the calculation runs on, -1 if none. */
    public int getAtomIndex(int atomIndex) {
        return atomIndex >= 0 && atomIndex < inputIndex.length ? inputIndex[atomIndex] : -1;
    }

    public boolean isInputMoleculeAromatized() {
        return aromatized;
    }

    public void setDoublePrecision(String precision) {
        if (precision != null && precision.length() > 0) {
            this.precision = Integer.parseInt(precision);
        }
    }

    public String format(double value) {
        return format(value, precision);
    }

    private static String format(double value, int decimals) {
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }

    /** One row of the table a line, its values separated by tabs. */
    public String format(double[][] table, int decimals) {
        StringBuilder sb = new StringBuilder();
        for (double[] row : table) {
            for (int i = 0; i < row.length; i++) {
                sb.append(i > 0 ? "\t" : "").append(format(row[i], decimals));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    public void checkType(String type, String[] types) throws PluginException {
        for (String t : types) {
            if (t.equalsIgnoreCase(type)) {
                return;
            }
        }
        throw new PluginException("Unknown type: " + type);
    }

    /**
     * Writes the charge-separated form of groups that can be drawn with a pentavalent
     * nitrogen: N(=O)=O becomes [N+](=O)[O-].
     */
    public void standardizeIonicGroups(Molecule mol) {
        IAtomContainer c = mol.getContainer();
        for (IAtom n : c.atoms()) {
            if (n.getAtomicNumber() != 7 || n.getFormalCharge() != 0
                    || c.getBondOrderSum(n) + n.getImplicitHydrogenCount() != 5) {
                continue;
            }
            for (IBond bond : c.getConnectedBondsList(n)) {
                IAtom o = bond.getOther(n);
                if (o.getAtomicNumber() == 8 && bond.getOrder() == IBond.Order.DOUBLE) {
                    bond.setOrder(IBond.Order.SINGLE);
                    n.setFormalCharge(1);
                    o.setFormalCharge(-1);
                    break;
                }
            }
        }
    }

    public void setParameters(Properties params) throws PluginException {
    }

    public abstract boolean run() throws PluginException;

    public Object[] getResultTypes() {
        return new Object[0];
    }

    public int getResultCount(Object type) {
        return 0;
    }

    public Object getResult(Object type, int index) throws PluginException {
        throw new PluginException("Unknown type: " + type);
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        return String.valueOf(result);
    }

    public Molecule getResultMolecule() throws PluginException {
        return getDisplayMolecule();
    }

    public String getErrorMessage() {
        return "";
    }

    public String getWarningMessage() {
        return "";
    }

    public void setProgressMonitor(MProgressMonitor monitor) {
    }

    public String getProductName() {
        return getClass().getSimpleName();
    }
}
