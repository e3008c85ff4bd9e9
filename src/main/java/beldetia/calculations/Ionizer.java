/*
 * Assigns pKa values to atoms by matching SMARTS site rules, optionally overridden by a correction
 * library, then scales them to the temperature and filters them by limits. It can then give the
 * percentage of every protonation microspecies over a grid of pH points. Sites are independent:
 * macro values come from the binding polynomial built by logBeta, and microspecies weights are
 * sums of micro pKa values. Setters configure an instance, calculatepKa computes and stores every
 * result, and the result getters read the last call back. Rules and corrections are compiled once
 * and shared by all instances.
 */
package beldetia.calculations;

import beldetia.struc.Molecule;
import org.openscience.cdk.atomtype.CDKAtomTypeMatcher;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomType;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.SmartsPattern;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ionization constants of the ionizable atoms of a molecule, and the distribution of its
 * microspecies over a pH range, for independent sites.
 */
public class Ionizer {

    /** type of a site that gives up a proton */
    static final int ACIDIC = -1;
    /** type of a site that takes up a proton */
    static final int BASIC = 1;

    /**
     * Rule values hold at this temperature; findSites multiplies them by 298 / temperature, so at
     * 310 K a 4.8 becomes about 4.61.
     */
    private static final double REFERENCE_TEMPERATURE = 298.0;

    /**
     * Site rules: SMARTS whose first atom is the site, in both of its forms, the site type and
     * its micro pKa at 298 K. An atom takes the first rule that matches it.
     */
    private static final Object[][] RULES = {
        {"[OX2H1,OX1-]S(=O)=O", ACIDIC, -1.9},                          // sulfonic acid
        {"[OX2H1,OX1-]P=O", ACIDIC, 2.1},                               // phosphoric acid
        {"[OX2H1,OX1-][CX3](=O)c", ACIDIC, 4.2},                        // aromatic carboxylic acid
        {"[OX2H1,OX1-][CX3]=O", ACIDIC, 4.8},                           // carboxylic acid
        {"[OX2H1,OX1-]c", ACIDIC, 10.0},                                // phenol
        {"[SX2H1,SX1-]c", ACIDIC, 6.6},                                 // thiophenol
        {"[SX2H1,SX1-][CX4]", ACIDIC, 10.3},                            // thiol
        {"[NX3+0!H0,NX2-]S(=O)=O", ACIDIC, 10.1},                       // sulfonamide
        {"[NX2+0,NX3+]=C(N)N", BASIC, 13.6},                            // guanidine
        {"[NX2+0,NX3+]=[CX3][NX3]", BASIC, 12.4},                       // amidine
        {"[NX3H2+0,NX4H3+][CX4]", BASIC, 10.6},                         // primary amine
        {"[NX3H1+0,NX4H2+]([CX4])[CX4]", BASIC, 11.0},                  // secondary amine
        {"[NX3H0+0,NX4H1+]([CX4])([CX4])[CX4]", BASIC, 9.8},            // tertiary amine
        {"[NX3+0,NX4+;!$(N[!#6;!#1]);!$(N[#6]=[!#6])]c", BASIC, 4.6},   // aniline
        {"[$([nX2+0]1:c:[nX3]:c:c1),$([nX3H1+]1:c:[nX3]:c:c1)]", BASIC, 7.0}, // imidazole
        {"[nX2+0,nX3H1+]", BASIC, 5.2},                                 // pyridine
    };

    /**
     * Same order as RULES; setPrepare(false) because findSites prepares the container once for all
     * patterns.
     */
    private static final SmartsPattern[] RULE_PATTERNS = new SmartsPattern[RULES.length];
    /**
     * Index c of this list and of CORRECTION_VALUES form one entry: a SMARTS whose first atom gets
     * the value.
     */
    private static final List<SmartsPattern> CORRECTION_PATTERNS = new ArrayList<>();
    private static final List<Double> CORRECTION_VALUES = new ArrayList<>();

    static {
        for (int i = 0; i < RULES.length; i++) {
            RULE_PATTERNS[i] = SmartsPattern.create((String) RULES[i][0]).setPrepare(false);
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Ionizer.class.getResourceAsStream("correction-library.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                // Only lines with exactly two whitespace-separated fields, the first not starting
                // with '#', are entries; a second field that is not a number throws
                // NumberFormatException out of the class initialiser.
                String[] entry = line.trim().split("\\s+");
                if (entry.length == 2 && !entry[0].startsWith("#")) {
                    CORRECTION_PATTERNS.add(SmartsPattern.create(entry[0]).setPrepare(false));
                    CORRECTION_VALUES.add(Double.valueOf(entry[1]));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the correction library.", e);
        }
    }

    private Molecule molecule;
    /**
     * true reports the rule values themselves; false replaces them with macro values from
     * macropKa.
     */
    private boolean micro = false;
    /**
     * More sites than this sets the overflow flag; the small model then reports no values.
     */
    private int maxIons = 8;
    /**
     * The limits default to the extremes of double, so by default no typed site is dropped.
     */
    private double acidicUpperLimit = Double.MAX_VALUE;
    private double basicLowerLimit = -Double.MAX_VALUE;
    private double temperature = REFERENCE_TEMPERATURE;
    private int prefixType = 1;
    private boolean useCorrection = false;
    private boolean msCalc = false;
    private boolean largeModel = false;
    private double pHL = 0.0;
    private double pHU = 14.0;
    private double pHS = 0.2;

    // results of calculatepKa
    private boolean overflow;
    /**
     * Set when an atom other than a pseudo atom gets no CDK atom type; calculatepKa then stops
     * before finding sites.
     */
    private boolean criticalError;
    /** the atom index, type and micro pKa of each site found */
    int[] siteAtom = new int[0];
    /**
     * Parallel arrays indexed by site number, in ascending atom order; package-private because
     * ProteinIonization reads them directly.
     */
    int[] siteType = new int[0];
    double[] siteMicro = new double[0];
    /**
     * Indexed by atom: NaN marks an atom without a value, and 0 in atomType marks an atom that is
     * no site.
     */
    private double[] atompKa = new double[0];
    private int[] atomType = new int[0];
    private double[] pH = new double[0];
    /**
     * One bit mask per microspecies: bit i set means site i carries its proton.
     */
    private int[] species = new int[0];
    private double[][] speciesDistribution = new double[0][];

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public void setmicropKaCalc(boolean micro) {
        this.micro = micro;
    }

    public void setMaxIons(int maxIons) {
        this.maxIons = maxIons;
    }

    public int getMaxIons() {
        return maxIons;
    }

    public void setAcidicpKaUpperLimit(double max) {
        acidicUpperLimit = max;
    }

    public void setBasicpKaLowerLimit(double min) {
        basicLowerLimit = min;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public void setpKaPrefixType(int type) {
        prefixType = type;
    }

    public int getpKaPrefixType() {
        return prefixType;
    }

    public void useCorrectionLibrary(boolean use) {
        useCorrection = use;
    }

    public boolean getCorrectionLibraryStatus() {
        return useCorrection;
    }

    public void setMspHCalc(boolean calc) {
        msCalc = calc;
    }

    /** @param large true: the large model, which still calculates the pKa values on overflow */
    public void setModelType(boolean large) {
        largeModel = large;
    }

    public void setpHL(double lower) {
        pHL = lower;
    }

    public void setpHU(double upper) {
        pHU = upper;
    }

    public void setpHS(double step) {
        pHS = step;
    }

    public void calculatepKa() {
        int atomCount = molecule.getAtomCount();
        atompKa = new double[atomCount];
        // Everything is reset first, so an early return for an error or overflow leaves no values
        // from an earlier molecule; the pH grid is built even then.
        Arrays.fill(atompKa, Double.NaN);
        atomType = new int[atomCount];
        siteAtom = new int[0];
        siteType = new int[0];
        siteMicro = new double[0];
        species = new int[0];
        speciesDistribution = new double[0][];
        pH = pHPoints(pHL, pHU, pHS);
        overflow = false;
        criticalError = !isConsistent(molecule.getContainer());
        if (criticalError) {
            return;
        }
        findSites();
        // On overflow the small model returns with every atom NaN; the large model goes on to
        // assign values but skips the 2^n microspecies.
        overflow = siteAtom.length > maxIons;
        if (overflow && !largeModel) {
            return;
        }
        double[] values = micro ? siteMicro : macropKa(siteMicro);
        for (int s = 0; s < siteAtom.length; s++) {
            atompKa[siteAtom[s]] = values[s];
            atomType[siteAtom[s]] = siteType[s];
        }
        if (msCalc && !overflow) {
            calculateMicrospecies();
        }
    }

    private static boolean isConsistent(IAtomContainer container) {
        CDKAtomTypeMatcher matcher = CDKAtomTypeMatcher.getInstance(SilentChemObjectBuilder.getInstance());
        try {
            for (IAtom atom : container.atoms()) {
                if (atom instanceof IPseudoAtom) {
                    continue;
                }
                IAtomType type = matcher.findMatchingAtomType(container, atom);
                // A missing type, or one named "X", makes the whole molecule inconsistent.
                if (type == null || "X".equals(type.getAtomTypeName())) {
                    return false;
                }
            }
        } catch (CDKException e) {
            return false;
        }
        return true;
    }

    /** Finds the sites by the rules, the correction library, the temperature and the limits. */
    private void findSites() {
        IAtomContainer container;
        try {
            // prepare works on the clone, not the caller's container; the clone keeps the atom
            // order, so indices found here also address the original.
            container = molecule.getContainer().clone(); // preparing perceives aromaticity
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        SmartsPattern.prepare(container); // once for all the patterns
        int n = container.getAtomCount();
        int[] type = new int[n];
        double[] value = new double[n];
        // Later rules are written first so earlier ones overwrite them: the OH of benzoic acid
        // matches both carboxylic rules, gets 4.8, then 4.2. Only match[0], the first SMARTS atom,
        // is the site; uniqueAtoms drops matches covering the same atoms.
        for (int r = RULES.length - 1; r >= 0; r--) { // the first rule that matches wins
            for (int[] match : RULE_PATTERNS[r].matchAll(container).uniqueAtoms()) {
                type[match[0]] = (Integer) RULES[r][1];
                value[match[0]] = (Double) RULES[r][2];
            }
        }
        if (useCorrection) {
            for (int c = CORRECTION_PATTERNS.size() - 1; c >= 0; c--) {
                for (int[] match : CORRECTION_PATTERNS.get(c).matchAll(container).uniqueAtoms()) {
                    // Corrections only change the value of an atom a rule already typed, keeping
                    // its type; going backwards lets the first matching entry win.
                    if (type[match[0]] != 0) {
                        value[match[0]] = CORRECTION_VALUES.get(c);
                    }
                }
            }
        }
        List<Integer> sites = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            value[i] *= REFERENCE_TEMPERATURE / temperature;
            // Limits compare the temperature-scaled values. Precedence reads this as (acidic and
            // at most the upper limit) or (basic and at least the lower limit); untyped atoms
            // never pass. With an upper limit of 5, a carboxylic acid at 4.8 stays and a phenol at
            // 10.0 is dropped.
            if (type[i] == ACIDIC && value[i] <= acidicUpperLimit
                    || type[i] == BASIC && value[i] >= basicLowerLimit) {
                sites.add(i);
            }
        }
        siteAtom = new int[sites.size()];
        siteType = new int[sites.size()];
        siteMicro = new double[sites.size()];
        for (int s = 0; s < siteAtom.length; s++) {
            siteAtom[s] = sites.get(s);
            siteType[s] = type[siteAtom[s]];
            siteMicro[s] = value[siteAtom[s]];
        }
    }

    /** log10(10^a + 10^b) */
    private static double log10Sum(double a, double b) {
        double max = Math.max(a, b);
        // Subtracting the larger exponent keeps pow finite; two -infinity inputs return -infinity,
        // not the NaN of -inf minus -inf. Example: a = b = 2 gives 2 + log10 2 ≈ 2.301.
        return max == Double.NEGATIVE_INFINITY ? max : max + Math.log10(Math.pow(10, a - max) + Math.pow(10, b - max));
    }

    /**
     * The binding polynomial of independent sites: Π(1 + 10^pKa_i·h) = Σ β_k h^k.
     * @return log10 β_k for k = 0..n
     */
    static double[] logBeta(double[] pKa) {
        double[] lb = new double[pKa.length + 1];
        Arrays.fill(lb, Double.NEGATIVE_INFINITY);
        // lb[k] is log10 of the sum, over all k-site subsets, of the product of their 10^pKa;
        // lb[0] = 0 is the empty product, and the rest start at log10 0.
        lb[0] = 0;
        for (int i = 0; i < pKa.length; i++) {
            // k runs down so lb[k - 1] still holds its value from before site i. For pKa {4, 10}:
            // after site 0, lb = [0, 4, -inf]; after site 1, lb = [0, ≈10.0000004, 14].
            for (int k = i + 1; k > 0; k--) {
                lb[k] = log10Sum(lb[k], pKa[i] + lb[k - 1]);
            }
        }
        return lb;
    }

    /** The k-th highest macro pKa goes to the site with the k-th highest micro pKa. */
    static double[] macropKa(double[] microValues) {
        double[] lb = logBeta(microValues);
        Integer[] order = new Integer[microValues.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Highest micro value first; the sort is stable, so equal values keep ascending site
        // order.
        Arrays.sort(order, (a, b) -> Double.compare(microValues[b], microValues[a]));
        double[] macro = new double[microValues.length];
        for (int k = 0; k < order.length; k++) {
            // Successive ratios of binding constants give the macro values: for {4, 10} the site
            // at 10 gets ≈10.0000004 and the site at 4 gets ≈3.9999996; two sites at 5 get ≈5.301
            // and ≈4.699.
            macro[order[k]] = lb[k + 1] - lb[k];
        }
        return macro;
    }

    /** From lower to upper by step; a zero step or one wider than the range gives lower alone. */
    private static double[] pHPoints(double lower, double upper, double step) {
        // The 1e-9 keeps a quotient such as 14 / 0.2, which may land just below 70, from losing
        // the last point, so 0 to 14 by 0.2 gives 71 points. A negative step, or an upper bound
        // below the lower, also gives the lower bound alone.
        int count = step <= 0 || step > upper - lower ? 1 : (int) Math.floor((upper - lower) / step + 1e-9) + 1;
        double[] points = new double[count];
        for (int i = 0; i < count; i++) {
            points[i] = lower + i * step;
        }
        return points;
    }

    /** Percentages of states with the given log10 weights at pH 0, falling by count·pH. */
    static double[][] distribution(double[] logWeight, int[] protons, double[] pH) {
        double[][] distr = new double[logWeight.length][pH.length];
        for (int p = 0; p < pH.length; p++) {
            double[] w = new double[logWeight.length];
            double max = Double.NEGATIVE_INFINITY;
            for (int s = 0; s < w.length; s++) {
                // Each bound proton contributes a factor 10^-pH, so the log weight drops by the
                // proton count times pH.
                w[s] = logWeight[s] - protons[s] * pH[p];
                max = Math.max(max, w[s]);
            }
            double sum = 0;
            for (int s = 0; s < w.length; s++) {
                // Shifting by the largest log weight keeps 10^w finite, and the shift cancels in
                // the ratio. For one site at pKa 5 (weights 5 with a proton, 0 without), pH 6
                // gives 9.09 % protonated.
                w[s] = Math.pow(10, w[s] - max);
                sum += w[s];
            }
            for (int s = 0; s < w.length; s++) {
                distr[s][p] = 100 * w[s] / sum;
            }
        }
        return distr;
    }

    /** Every protonation state of the sites, from the most to the least protonated. */
    private void calculateMicrospecies() {
        int n = siteAtom.length;
        Integer[] states = new Integer[1 << n];
        for (int s = 0; s < states.length; s++) {
            states[s] = s;
        }
        // Stable sort by proton count, descending: for two sites the masks come out as 3, 1, 2, 0.
        Arrays.sort(states, (a, b) -> Integer.bitCount(b) - Integer.bitCount(a));
        species = new int[states.length];
        double[] logWeight = new double[states.length];
        int[] protons = new int[states.length];
        for (int s = 0; s < states.length; s++) {
            species[s] = states[s];
            protons[s] = Integer.bitCount(states[s]);
            for (int i = 0; i < n; i++) {
                if ((states[s] & 1 << i) != 0) {
                    // The log weight of a state is the sum of the micro values of its protonated
                    // sites.
                    logWeight[s] += siteMicro[i];
                }
            }
        }
        speciesDistribution = distribution(logWeight, protons, pH);
    }

    public boolean getIonOverflowStatus() {
        return overflow;
    }

    public int getMaxIonsCounter() {
        return siteAtom.length;
    }

    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    public int getIonizableAtomCount() {
        return siteAtom.length;
    }

    public double getpKa(int atomIndex) {
        return atompKa[atomIndex];
    }

    /** The order-th value of the atom, from 1, negative from the end; NaN out of range. */
    public double getpKa(int atomIndex, int order) {
        double[] set = getpKaSet(atomIndex, 0);
        // A negative order counts from the end. An atom has at most one value, so 1 and -1 both
        // return it, while 2, -2 and 0 give NaN.
        int i = order > 0 ? order - 1 : (set == null ? 0 : set.length) + order;
        return set == null || order == 0 || i < 0 || i >= set.length ? Double.NaN : set[i];
    }

    /** @param type -1: acidic, 1: basic, 0: all */
    public double[] getpKaSet(int atomIndex, int type) {
        // Type 0 accepts any site; an atom without a value, or with a different type, gives null.
        if (Double.isNaN(atompKa[atomIndex]) || type != 0 && type != atomType[atomIndex]) {
            return null;
        }
        return new double[] {atompKa[atomIndex]};
    }

    public int getpKaType(int atomIndex) {
        return atomType[atomIndex];
    }

    public double[] getpH() {
        return pH;
    }

    public int getMicroSpeciesCount() {
        return species.length;
    }

    public double[] getMspH(int index) {
        return speciesDistribution[index];
    }

    /** A copy of the molecule in the protonation state of the given microspecies. */
    public Molecule getMspHMolecule(int index) {
        Molecule ms = molecule.cloneMolecule();
        for (int i = 0; i < siteAtom.length; i++) {
            IAtom atom = ms.getContainer().getAtom(siteAtom[i]);
            int charge = atom.getFormalCharge();
            // An acidic site drawn neutral, or a basic site drawn with charge +1, counts as
            // protonated. delta moves it to the species' state: a neutral acidic OH in a species
            // without its proton gets charge -1 and one hydrogen fewer.
            boolean drawnProtonated = siteType[i] == ACIDIC ? charge == 0 : charge == 1;
            int delta = ((species[index] & 1 << i) != 0 ? 1 : 0) - (drawnProtonated ? 1 : 0);
            atom.setFormalCharge(charge + delta);
            atom.setImplicitHydrogenCount(atom.getImplicitHydrogenCount() + delta);
        }
        return ms;
    }
}
