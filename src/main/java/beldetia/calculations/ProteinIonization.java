package beldetia.calculations;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;
import org.openscience.cdk.interfaces.IAtom;

/**
 * Macro pKa values and macrospecies of molecules with many ionizable atoms, such as proteins:
 * the species are grouped by the number of protons bound.
 */
public class ProteinIonization {

    private final Ionizer ionizer = new Ionizer();
    private MProgressMonitor monitor;
    private double[][] distribution = new double[0][];
    private int[] charge = new int[0];

    public ProteinIonization() {
        // With no site limit the sites never overflow. The microspecies are not calculated, since
        // their count doubles with every site.
        ionizer.setMaxIons(Integer.MAX_VALUE);
        ionizer.setModelType(true);
    }

    public void setAcidicpKaUpperLimit(double max) {
        ionizer.setAcidicpKaUpperLimit(max);
    }

    public void setBasicpKaLowerLimit(double min) {
        ionizer.setBasicpKaLowerLimit(min);
    }

    public void setpKaPrefixType(int type) {
        ionizer.setpKaPrefixType(type);
    }

    public void setpHL(double lower) {
        ionizer.setpHL(lower);
    }

    public void setpHU(double upper) {
        ionizer.setpHU(upper);
    }

    public void setpHS(double step) {
        ionizer.setpHS(step);
    }

    public void setMolecule(Molecule molecule) {
        ionizer.setMolecule(molecule);
    }

    public void setCorrectionLibraryStatus(boolean use) {
        ionizer.useCorrectionLibrary(use);
    }

    public void setProgressMonitor(MProgressMonitor monitor) {
        this.monitor = monitor;
    }

    /** The sites and their macro pKa values, however many there are. */
    public void calcMacropKa() {
        report(ionizer::calculatepKa);
    }

    /** Runs one step, told to the progress monitor when one is set. */
    private void report(Runnable step) {
        if (monitor != null) {
            monitor.setMaximum(1);
        }
        step.run();
        if (monitor != null) {
            monitor.setProgress(1);
            monitor.close();
        }
    }

    /** One macrospecies per number of protons bound, from the most to the least protonated. */
    public void calcMacroSpeciesDistribution() {
        // This reads the sites of the last calcMacropKa, so it must run after it.
        int n = ionizer.siteAtom.length;
        // The macrospecies with k protons bound has the weight β_k of the micro pKa values.
        double[] lb = Ionizer.logBeta(ionizer.siteMicro);
        double[] logWeight = new double[n + 1];
        int[] protons = new int[n + 1];
        int acidic = 0;
        int other = 0; // the charge of the molecule less that of its sites
        for (IAtom atom : ionizer.getMolecule().getContainer().atoms()) {
            other += atom.getFormalCharge();
        }
        for (int s = 0; s < n; s++) {
            other -= ionizer.getMolecule().getContainer().getAtom(ionizer.siteAtom[s]).getFormalCharge();
            acidic += ionizer.siteType[s] == Ionizer.ACIDIC ? 1 : 0;
        }
        charge = new int[n + 1];
        for (int i = 0; i <= n; i++) {
            // Index 0 is the fully protonated species.
            protons[i] = n - i;
            logWeight[i] = lb[n - i];
            // A protonated site adds +1 to a deprotonated acidic site's -1 or a basic site's 0.
            // For example, one acid and one amine give other+1, other and other-1.
            charge[i] = other + n - i - acidic;
        }
        // The pH points are those set by the last calcMacropKa.
        report(() -> distribution = Ionizer.distribution(logWeight, protons, ionizer.getpH()));
    }

    public double getMacropKa(int atomIndex) {
        return ionizer.getpKa(atomIndex);
    }

    public double getMacropKa(int atomIndex, int order) {
        return ionizer.getpKa(atomIndex, order);
    }

    public double[] getpKaSet(int atomIndex, int type) {
        return ionizer.getpKaSet(atomIndex, type);
    }

    public int getMacropKaType(int atomIndex) {
        return ionizer.getpKaType(atomIndex);
    }

    public double[] getpHPoints() {
        return ionizer.getpH();
    }

    public int getMacroSpeciesCount() {
        return distribution.length;
    }

    public double[] getMacroSpeciesDistribution(int index) {
        return distribution[index];
    }

    public int getMacroSpeciesCharge(int index) {
        return charge[index];
    }
}
