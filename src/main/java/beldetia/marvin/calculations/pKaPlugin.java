package beldetia.marvin.calculations;

import beldetia.calculations.Ionizer;
import beldetia.calculations.ProteinIonization;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * <p><html>
 * pKa plugin interface for the Marvin Mesoscale Applet.<br>
 * This plugin also supports the display of the microspecies distribution.
 * </html>
 */
public class pKaPlugin extends CalculatorPlugin {

    /**
     * @see #getWarningMessage()
     */
    private static final String NO_IONIZABLE_ATOMS_MESSAGE = "No ionizable atoms found.";

    /**
     * acidic type constant
     */
    public static final int ACIDIC =-1;
    /**
     * basic type constant
     */
    public static final int BASIC = 1;

    /**
     * micropspecies distributions result type
     */
    public final static String TYPE_DISTR = "msdistr";

    /**
     * pKa prefix type: static
     */
    public static final int STATICpKaPREFIX = 1;

    /**
     * pKa prefix type: dynamic
     */
    public static final int DYNAMICpKaPREFIX = 2;

    //types should be a subset of the parent's result types
    private static String types[] = {"pka", "acidic", "basic", TYPE_DISTR };

    /** an instance of the ionizer*/
    private Ionizer ionizer = null;
    /**
     * This is used only when run() finds a large-model ion overflow; all result getters then read
     * from it instead of ionizer.
     */
    private ProteinIonization proteinIonizer = null;

    //keep the accepted types
    private Object[] resultTypes = { "pKa" };

    /** lower pKa limit */
    private double minpKa = -Double.MAX_VALUE;

    /** upper pKa limit */
    private double maxpKa = Double.MAX_VALUE;

    /** perform microspecies distribution calculation*/
    private boolean msCalc = true;

    //defines supported pKa calculation models
    private int model = MODEL_SMALL;

    /**
     * the default maximum number of ionizable atoms
     */
    public static final int DEF_MAXIONS = 8;

    /**
     * the default temperature for
     * which the pKa values are calculated.
     */
    public static final double DEF_TEMPERATURE = 298.0;

    /**
     * Small moddel.
     */
    public static final int MODEL_SMALL = 0;

    /**
     * Large model.
     */
    public static final int MODEL_LARGE = 1;

    /**
     * It's true, if there were too much ionizable atoms
     * in the molecule. It is used to decide which dialog box
     * should be displayed.
     */
    private boolean overflow = false;

    /**
     * When true, the calculation runs on the dominant tautomer instead of the input molecule.
     */
    private boolean takeMajorTautomer = false;

    private static final double DEFAULT_PH_LOWER = 0.0;
    private static final double DEFAULT_PH_UPPER = 14.0;
    private static final double DEFAULT_PH_STEP = 0.2;

    /**
     * Create a new instance of the pKa plugin interface.
     */
    public pKaPlugin() {
        // Both ionizers are created up front because the setters forward settings to both before
        // run() decides which one supplies results.
        ionizer = new Ionizer();
        proteinIonizer = new ProteinIonization();
    }

    private void checkLicense() throws LicenseException {
        // This environment is accepted without asking the license handler.
        if ("SingleModeLicenseEnvironment".equals(licenseEnvironment)) {
            return;//ok, there is a valid mmonline license
        }

        LicenseHandler.getInstance().checkLicense(getProductName(),
                licenseEnvironment);
    }

    public String getProductName() {
        return "Protonation Plugin Group";
    }

        /**
         * Only the protein ionizer receives the monitor; the ionizer used on the small path gets
         * none here.
         */
        public void setProgressMonitor(MProgressMonitor progressMonitor) {
        proteinIonizer.setProgressMonitor(progressMonitor);
    }

        /**
         * <p><html>
         * Specifies the arguments passed to the calculator. The Properties object contains
         * the following arguments:
         * <ul>
         * <li><code><b>calcAlways</b></code>:
         * specifies always enabling large model, small by default: <code><i>true|false</i></code>
         * <li><code><b>model</b></code>:
         * specifies calculation model: <code><i>small|large</i></code>
         * (by default it is 'small')
         * <li><code><b>ions</b></code>:
         * specifies the maximum number of ionizable atoms
         * <li><code><b>usecorrectionlibrary</b></code>:
         * specifies using calculation correction library in small model calculation
         * <li><code><b>min</b></code>:
         * specifies the lower limit of the basic pKa
         * <li><code><b>max</b></code>:
         * specifies the upper limit of the acidic pKa
         * <li><code><b>temperature</b></code>:
         * specifies the temperature in Kelvin
         * for which the pKa values are calculated
         * <li><code><b>mode</b></code>:
         * <ul>
         * <li><code><b>macro</b></code>: macroscopic pKa is calculated
         * <li><code><b>micro</b></code>: microscopic pKa is calculated
         * </ul>
         * <li><code><b>prefix</b></code>:
         * <ul>
         * <li><code><b>static</b></code>: {1,3,5,7,9}
         * <li><code><b>dynamic</b></code>: {[1,3,5,7,9]}
         * </ul>
         * <li><code><b>majortautomer</b></code>:
         * specifies if the calculation should be performed on the major tautomer:
         * <code><i>true|false</i></code>
         * <li><code><b>mscalc</b></code>:
         * specifies if the microspecies distribution should be calculated
         * <li><code><b>lower</b></code>:
         * specifies the lower limit of the pH range.
         * The default value is <code><b>0.0</b></code>
         * <li><code><b>upper</b></code>:
         * specifies the upper limit of the pH range.
         * The default value is <code><b>14.0</b></code>
         * <li><code><b>step</b></code>:
         * specifies the width of a single step.
         * The default value is <code><b>0.2</b></code>
         * <li><code><b>type</b></code>:
         * comma separated types to calculate
         * </ul>
         * </html>
         * @see beldetia.marvin.plugin.CalculatorPlugin#setParameters(java.util.Properties)
         *    The type can be one of these:
         * <ul><li><b>pka</b>:    calculates all the pKa values
         *     <li><b>acidic</b>: calculates the acidic pKa values
         *     <li><b>basic</b>:  calculates the basic pKa values
         * <li><b>msdistr</b>: calculates the microspecies distribution for the current pH range (mscalc=true required)
         * </ul>
         * @see #getpKaPrefixType
         * @see #setpKaPrefixType
         */
    public void setParameters(Properties arg) throws PluginException {
        // precision
        setDoublePrecision(arg.getProperty("precision"));

        // This only ever switches to the large model, never back. A model set earlier through
        // setModel or setCalcAlways survives a call whose properties do not ask for large.
        if ("true".equalsIgnoreCase(arg.getProperty("calcAlways"))
            || "true".equalsIgnoreCase(arg.getProperty("calcalways")) // for backward compat.
            || "large".equalsIgnoreCase(arg.getProperty("model"))) {
            setModel(MODEL_LARGE);
        }

        String mode = arg.getProperty("mode");
        boolean micro = mode != null && mode.equalsIgnoreCase("micro");

        // max. ions
        int ions = DEF_MAXIONS;
        String ionsStr = arg.getProperty("ions");
        if (ionsStr != null && ionsStr.length() > 0) {
            // A non-numeric value throws NumberFormatException; a negative count is clamped to 0.
            ions = Integer.valueOf(ionsStr).intValue();
            if (ions < 0) {
                ions = 0;
            }
        }

        // A missing or empty limit resets to unbounded, so a limit from an earlier call does not
        // carry over.
        String minStr = arg.getProperty("min");
        if (minStr != null && minStr.length() > 0) {
            minpKa = Double.valueOf(minStr).doubleValue();
        } else {
            minpKa = -Double.MAX_VALUE;
        }
        String maxStr = arg.getProperty("max");
        if (maxStr != null && maxStr.length() > 0) {
            maxpKa = Double.valueOf(maxStr).doubleValue();
        } else {
            maxpKa = Double.MAX_VALUE;
        }

        //temperature
        double temperature = DEF_TEMPERATURE;
        String temperatureStr = arg.getProperty("temperature");
        if (temperatureStr != null) {
            if (temperatureStr.length() > 0) {
                // The value is in Kelvin; without it the default is 298.0.
                temperature = Double.valueOf(temperatureStr).doubleValue();
            }
        }

        ionizer.setmicropKaCalc(micro);
        ionizer.setMaxIons(ions);
        ionizer.setAcidicpKaUpperLimit(maxpKa);
        ionizer.setBasicpKaLowerLimit(minpKa);
        ionizer.setTemperature(temperature);

        proteinIonizer.setAcidicpKaUpperLimit(maxpKa);
        proteinIonizer.setBasicpKaLowerLimit(minpKa);

        // Any value other than "static" (case-insensitive) selects dynamic prefixes.
        ionizer.setpKaPrefixType(arg.getProperty("prefix", "static").equalsIgnoreCase("static") ? STATICpKaPREFIX : DYNAMICpKaPREFIX);
        proteinIonizer.setpKaPrefixType(arg.getProperty("prefix", "static").equalsIgnoreCase("static") ? STATICpKaPREFIX : DYNAMICpKaPREFIX);

        // The distribution is only possible in macro mode; mode=micro forces it off whatever
        // mscalc says. When it is off, the pH range below is not pushed, and the ionizers keep
        // their previous range.
        msCalc = false;
        if (!micro) {
            msCalc = "true".equalsIgnoreCase(arg.getProperty("mscalc"));
            if (msCalc) {
                double lower = DEFAULT_PH_LOWER;
                String lowerStr = arg.getProperty("lower");
                if (lowerStr != null && lowerStr.length() > 0) {
                    lower = Double.valueOf(lowerStr).doubleValue();
                }
                double upper = DEFAULT_PH_UPPER;
                String upperStr = arg.getProperty("upper");
                if (upperStr != null && upperStr.length() > 0) {
                    upper = Double.valueOf(upperStr).doubleValue();
                }
                // A reversed range is accepted. For example, lower=10 and upper=2 become the range
                // 2..10.
                if (upper < lower) { // swap upper and lower
                    double tmp = lower;
                    lower = upper;
                    upper = tmp;
                }
                double step = DEFAULT_PH_STEP;
                String stepStr = arg.getProperty("step");
                if (stepStr != null && stepStr.length() > 0) {
                    step = Double.valueOf(stepStr).doubleValue();
                    // A negative step is used by its magnitude, so -0.5 becomes 0.5. A zero step
                    // is only allowed for a single-point range where lower equals upper.
                    if (step < 0) {
                        step = -step;
                    } else if (step == 0 && lower != upper) {
                        throw new PluginException("Step size is zero.");
                    }
                }
                ionizer.setpHL(lower);
                ionizer.setpHU(upper);
                ionizer.setpHS(step);

                proteinIonizer.setpHL(lower);
                proteinIonizer.setpHU(upper);
                proteinIonizer.setpHS(step);
            }
        }
        // The protein ionizer has no such flag; run() reads the msCalc field to decide whether it
        // computes a distribution.
        ionizer.setMspHCalc(msCalc);

        String typeStr = arg.getProperty("type");
        if (typeStr == null) {
            typeStr = "pKa";
        }
        // When the distribution is on, one extra slot holds TYPE_DISTR. For example,
        // type=pka,acidic with mscalc=true gives {pka, acidic, msdistr}.
        int extra = msCalc ? 1 : 0;
        StringTokenizer tk = new StringTokenizer(typeStr, ",");
        resultTypes = new Object[tk.countTokens()+extra];
        int counter = 0;
        while (tk.hasMoreTokens()) {
            String type = tk.nextToken();
            // Each comma-separated token is checked against the types array before it is stored.
            checkType(type, types);
            resultTypes[counter++] = type;
        }
        if (msCalc) {
            resultTypes[counter] = TYPE_DISTR;
        }

        String major = arg.getProperty("majortautomer");
        setTakeMajorTatomericForm("true".equalsIgnoreCase(major));

        String correction = arg.getProperty("usecorrectionlibrary");
        useCorrectionLibrary("true".equalsIgnoreCase(correction));
    }

    /**
     * Specifies whether to calculate with the "correction library".
     * @param use when <code>true</code> it uses the correction library
     * (for the specific microscopic pKa if such exists),
     * <code>false</code> if such data should be ignored
     */
    public void useCorrectionLibrary(boolean use) {
        ionizer.useCorrectionLibrary(use);
    }

    public void setMicropKaCalc(boolean calc) {
        ionizer.setmicropKaCalc(calc);
    }

    /**
     * @param calc sets the <code>calcAlways</code> property
     * of the pKa calculator
     */
    public void setCalcAlways(boolean calc) {
        setModel(calc ? MODEL_LARGE : MODEL_SMALL);
    }

    /**
     *
     * @param model
     * @see #MODEL_SMALL
     * @see #MODEL_LARGE
     */
    public void setModel(int model) {
        this.model = model;
    }

    public void setMaxIons(int maxIons) {
        ionizer.setMaxIons(maxIons);
    }

    public void setBasicpKaLowerLimit(double min) {
        ionizer.setBasicpKaLowerLimit(min);
        proteinIonizer.setBasicpKaLowerLimit(min);
    }

    public void setAcidicpKaUpperLimit(double max) {
        ionizer.setAcidicpKaUpperLimit(max);
        proteinIonizer.setAcidicpKaUpperLimit(max);
    }

    public void setTemperature(double temperature) {
        ionizer.setTemperature(temperature);
    }

    /**
     * Setting any bound of the pH range also switches the distribution calculation on.
     */
    public void setpHLower(double lower) {
        ionizer.setpHL(lower);
        proteinIonizer.setpHL(lower);
        setMsCalc(true);
    }

    public void setpHUpper(double upper) {
        ionizer.setpHU(upper);
        proteinIonizer.setpHU(upper);
        setMsCalc(true);
    }

    public void setpHStep(double step) {
        ionizer.setpHS(step);
        proteinIonizer.setpHS(step);
        setMsCalc(true);
    }

    /**
     * Sets the step size to 2 and
     * a one step pH range: [pH, pH+1]
     * It enables the microspecies distribution calculation.
     * @param pH
     */
    public void setpH(double pH) {
        // The step of 2 is wider than the 1-unit range [pH, pH+1], so pH itself is the first
        // sample. Only the ionizer's range is set here.
        ionizer.setpHL(pH);
        ionizer.setpHU(pH + 1);
        ionizer.setpHS(2);
        setMsCalc(true);
    }

    public void setMsCalc(boolean calc) {
        msCalc = calc;
        ionizer.setMspHCalc(calc);
    }

    protected boolean isMsCalc() {
        return msCalc;
    }

    /**
     * Specifies the way the pKa values should be displayed
     * in the result molecule when it has been calculated
     * on a major tautomer rather than the original input molecule:
     * <ul>
     * <li>{@link #STATICpKaPREFIX} = 1 for static mode: 1,3,5,7,9
     * <li>{@link #DYNAMICpKaPREFIX} = 2 for dynamic mode: [1,3,5,7,9]
     * </ul>
     * The default value is static.
     *
     * @param type the type of the pKa representation
     */
    public void setpKaPrefixType(int type) {
        ionizer.setpKaPrefixType(type);
        proteinIonizer.setpKaPrefixType(type);
    }

    public int getpKaPrefixType() {
        return ionizer.getpKaPrefixType();
    }

    /**
     *
     * @param major specifies taking the major tautomer or not
     */
    public void setTakeMajorTatomericForm(boolean major) {
        takeMajorTautomer = major;
    }

    protected final Molecule createModifiedInputMolecule(Molecule molecule)
        throws PluginException {
        // The input is replaced by the first structure of a dominant-tautomer distribution
        // calculation, then standardized before the pKa calculation sees it.
        if (takeMajorTautomer) {
            TautomerizationPlugin tp = new TautomerizationPlugin();
            tp.setLicenseEnvironment("LicenseEnvironmentForPartitioningPluginGroup");
            tp.setMolecule(molecule);
            tp.setDominantTautomerDistributionCalculation(true);
            tp.run();
            Molecule tmp = tp.getStructure(0);
            standardize(tmp);//e.g: NO2
            return tmp;
        }
        return molecule;
    }

    @Override
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        // Molecules with R-groups are rejected after the base checks pass.
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
        }
    }

    /**
     * Invokes the <code>ionizer</code> related method with the same name.
     * @param input the molecule to run the calculation on.
     * @throws PluginException
     */
    protected void setInputMolecule(Molecule input) throws PluginException {
        ionizer.setMolecule(input);
    }

    public boolean run() throws PluginException {

        // license check
        checkLicense();
        // The model type must be set before calculatepKa, because it decides how the ion overflow
        // is handled.
        ionizer.setModelType(model == MODEL_LARGE);

        // Calculate atom-by-atom
        ionizer.calculatepKa();

        // overflow
        overflow = (model == MODEL_LARGE) && ionizer.getIonOverflowStatus();

        if (overflow) { // large model && too many ionizable atoms
            // The protein path starts from the ionizer's molecule and correction-library status,
            // so both paths work on the same structure and settings.
            proteinIonizer.setMolecule(ionizer.getMolecule());
            proteinIonizer.setCorrectionLibraryStatus(ionizer.getCorrectionLibraryStatus());
            proteinIonizer.calcMacropKa();
            if (msCalc) {
                proteinIonizer.calcMacroSpeciesDistribution();
            }
        }

        // Only a critical error makes run fail; a small-model ion overflow still returns true.
        return !(ionizer.getCriticalErrorFlag());
    }

    public int getMsCount() {
        // Every species accessor switches on overflow: the macrospecies from the protein ionizer,
        // otherwise the microspecies from the ionizer.
        return overflow? proteinIonizer.getMacroSpeciesCount() : ionizer.getMicroSpeciesCount();
    }

    public Molecule getMsMolecule(int index) {
        // Under overflow there is no species structure to return, so callers must handle null.
        return overflow? null : ionizer.getMspHMolecule(index);
    }

    public double getSingleMsDistribution(int index) {
        //the first value is the only one when the distribution is not calculated
        return overflow? proteinIonizer.getMacroSpeciesDistribution(index)[0] : ionizer.getMspH(index)[0];
    }

    public double[] getpHs() {
        return overflow? proteinIonizer.getpHPoints() : ionizer.getpH();
    }

    public double[] getMsDistribution(int index) {
        return overflow? proteinIonizer.getMacroSpeciesDistribution(index) : ionizer.getMspH(index);
    }

    public double[][] getMsDistributions() {
        int msCount = getMsCount();
        double[][] distrs = new double[msCount][];
        for (int i = 0; i < msCount; i++) {
            distrs[i] = getMsDistribution(i);
        }
        return distrs;
    }

    /**
    * <b>Note!</b> When no such pKa value exists NaN < 0.0; and NaN > 0.0 are both false.
    *
    * Returns the pKa value for the ionizable atom specified by its
    * <code>atomIndex</code>.
    * If the <code>atomIndex</code> is not that of an ionizable atom
    * <code>NaN</code> is returned.
    * When atom ionization is not possible it may be +NaN or -NaN.
    *
    * @return the pKa value or NaN
    */
    public double getpKa(int atomIndex) {
        // An atom that is not ionizable maps to -1 and yields NaN.
        int index = getAtomIndex(atomIndex);
        if (index == -1) {
            return Double.NaN;
        } else {
            return overflow? proteinIonizer.getMacropKa(index) : ionizer.getpKa(index);
        }
    }


    /**
     * Returns the order-th acidic/basic pKa value,
     * depending on the <code>order</code> sign.
     * The order indexing is starting from 1, negative values counted from the end.
     * Invalid indices return NaN.
     * @param atomIndex the index of the atom
     * @param order the order of the wanted pKa value
     * @return the specified pKa value or {@link Double#NaN} if it does not exist
     */
    public double getpKa(int atomIndex, int order) {
        int index = getAtomIndex(atomIndex);
        if (index == -1) {
          return Double.NaN;
        } else if (overflow) {
          return proteinIonizer.getMacropKa(index, order);
        }
        return ionizer.getpKa(index, order);
    }


    /**
     * <p><html>
     * Returns the array containing the pKa values for the given ionizable
     * atom specified by its <code>atomIndex</code>.
     * If the <code>atomIndex</code> is not that of an ionizable atom
     * or there is no valid pKa value <code>null</code> is returned.
     * <dl><dd>Note!</dd>
     * <div style='margin-left: 18pt;'>Please don't test as follows:
     * <code>pka[i]!=java.lang.Double.NaN</code>,
     * call isNaN instead.</div>
     * </dl>
     * @param atomIndex the atom index
     * @param type -1: acidic pKa values, 1: basic pKa values, 0: all pKa values
     * @return array of the pKa values or <tt>null</tt>
     * @see #getAtomIndex
     */
    public double[] getpKaValues(int atomIndex, int type) {
        int index = getAtomIndex(atomIndex);
        if (index == -1) {
            return null;
        } else {
            return overflow? proteinIonizer.getpKaSet(index, type) : ionizer.getpKaSet(index, type);
        }
    }

    /**
     * <p><html>
     * Returns the type of the pKa for the given <code>atomIndex</code>,
     * which must be an ionizable atom.
     * Otherwise 0.
     * @param atomIndex the atom index
     * @return -1: acidic, 1: basic, 0: none or unknown
     * @see #getAtomIndex
     */
    public int getpKaType(int atomIndex) {
        int index = getAtomIndex(atomIndex);
        if (index == -1) {
            return 0;
        } else {
            int ntype = overflow? proteinIonizer.getMacropKaType(index) : ionizer.getpKaType(index);
            // An internal type of -2 is reported as 0, so callers only see -1, 1 or 0.
            return ntype == -2? 0 : ntype;
        }
    }

    /**
    * <p><html>
    * Returns the overall charge of the specified macroscopic species.
    * @see #isOverflowCalculation
    */
    public int getMacroSpeciesCharge(int index) {
        // This reads the protein ionizer directly, so it is only meaningful after an overflow
        // calculation.
        return proteinIonizer.getMacroSpeciesCharge(index);
    }

    /**
     * <p><html>
     * Returns true if the pKa calculation needs the
     * microspecies to be combined into macrospecies and
     * the corresponding pKa values are assigned to
     * their origins.
     * <p>This happens with the large models of ionization constant
     * calculation when there are too many ionizable atoms on a
     * molecule.
     */
    public boolean isOverflowCalculation() {
        return overflow;
    }

    /**
     * Returns a description of the last error.
     */
    public String getErrorMessage() {
        String error = "";
        // The message covers only small-model overflow, because in the large model the overflow is
        // handled by the protein path.
        if (model == MODEL_SMALL && ionizer.getIonOverflowStatus()) {
            error = error + "The number of ionizable atoms ("
                   + ionizer.getMaxIonsCounter()
                   + ") exceeds the specified limit ("
                   + ionizer.getMaxIons()
                   + ").";

        }
        if (ionizer.getCriticalErrorFlag()) {
            if (error.length() > 0) {
                error = error + "\n";
            }
            error = error + "Inconsistent molecular structure.";
        }
        return error;
    }

    /**
     * @see #NO_IONIZABLE_ATOMS_MESSAGE
     */
    public String getWarningMessage() {
        return ionizer.getIonizableAtomCount() == 0 ?
            NO_IONIZABLE_ATOMS_MESSAGE : "";
    }

        public Object[] getResultTypes() {
        return resultTypes;
    }

    /**
     * Distribution results are two-dimensional (pH points and percentages); pKa results are one
     * value per atom.
     */
    public int getResultDomain(Object type) {
        if (type.toString().equalsIgnoreCase(TYPE_DISTR)) {
            return 2;
        }
        return 1;
    }

    public int getResultCount(Object type) {
        if (type.toString().equalsIgnoreCase(TYPE_DISTR)) {
            return getMsCount();
        }
        return getAtomCount();
    }

    public Object getResult(Object type, int resultIndex) throws PluginException {
        String typeStr = type.toString();
        if (typeStr.equalsIgnoreCase(TYPE_DISTR)) {
            // The pair is {pH points, percentages}; isNegligibleResult reads index 1.
            return new double[][] { getpHs(), getMsDistribution(resultIndex) };
        }
        double pKa = Double.NaN;
        if (typeStr.equalsIgnoreCase("pKa")) {
            pKa = getpKa(resultIndex);
        } else if (typeStr.equalsIgnoreCase("acidic")) {
            // The acidic and basic types report only the first value of the atom's set, or NaN
            // when there is none.
            double[] pKas = getpKaValues(resultIndex, ACIDIC);
            if (pKas != null) {
              pKa = pKas[0];
            }
        } else if (typeStr.equalsIgnoreCase("basic")) {
            double[] pKas = getpKaValues(resultIndex, BASIC);
            if (pKas != null) {
              pKa = pKas[0];
            }
        } else {
            throw new PluginException("Unknown type: " + type);
        }
        return new Double(pKa);
    }

  /**
   * Returns the order-th acidic/basic pKa value
   * depending on the <code>type</code> sign.
   * The order is the order index in the sorted list of the pKa values.
   * @param type -1: acidic, 1: basic
   * @param orderIndex the index n of the desired pKa value
   *                   considering only the acidic (resp. basic) pKa values.
   *                   The <code>orderIndex</code> must be positive, and
   *                   the first value starts from 1.
   * @throws PluginException if <code>orderIndex</code> is invalid.
   */
    public Object getResult(Object type, String orderIndex) throws PluginException {
      int order = 0;
      try {
        // A null index means the first value. For example, "3" with acidic fills the three lowest
        // acidic values and returns the third, or NaN when fewer exist.
        order = orderIndex != null?Integer.parseInt (orderIndex) : 1;
      } catch (NumberFormatException e) {
        throw new PluginException("Argument string is not an order index: " + orderIndex);
      }
      if (order < 1) {
        throw new PluginException("Argument string is not an order index: " + orderIndex);
      }

      // Any type other than acidic is treated as basic.
      int t = "acidic".equalsIgnoreCase(type.toString()) ?  ACIDIC : BASIC;

      double[] pKas = new double[order];
      getMacropKaValues(t, pKas, null);

      return new Double(pKas[pKas.length-1]);
    }

    /**
     * Sorts acidic (resp. basic) pKa values and
     * returns the first
     * <code>values.length</code> caluclated values.
     * <p>The acidic macro pKa values are listed in increasing order
     * and the basic macro pKa values are listed in decreasing order.
     * It fills the remaining elements if the designated count of pKa values
     * exceed the total pKa count with <tt>Double.NaN</tt> values.
     *
     * @param type -1: acidic, 1: basic
     * @param values destination 1D array for the pKa values sorted
     *               in the appropriate way
     * @param idx 1D array for the indices of the corresponding ionizable
     *            atoms according to their pKa values.
     *            If <tt>null</tt>
     *            it does not give back such information.
     *
     * @throws PluginException if there was error during the calculation
     */
    public void getSortedValues(int type, double[] values, int[] idx)
        throws PluginException {
        getMacropKaValues(type, values, idx);
    }

  /**
   * Sorts acidic (resp. basic) pKa values and
   * returns the first
   * <code>values.length</code> caluclated values.
   * <p>The acidic macro pKa values are listed in increasing order
   * and the basic macro pKa values are listed in decreasing order.
   * It fills the remaining elements if the designated count of pKa values
   * exceed the total pKa count with <tt>Double.NaN</tt> values.
   *
   * @param type -1: acidic, 1: basic
   * @param values destination 1D array for the pKa values sorted
   *               in the appropriate way
   * @param idx 1D array for the indices of the corresponding ionizable
   *            atoms according to their pKa values.
   *            If <tt>null</tt>
   *            it does not give back such information.
   *
   * @throws PluginException if there was error during the calculation
   */
    public void getMacropKaValues(int type, double[] values, int[] idx)
        throws PluginException {

        //fill values with NaN
        Arrays.fill(values, Double.NaN);

        ArrayList vpks = new ArrayList(); //to sort, when there are multiple acidic or basic pKa values
        ArrayList vias = null; //resulted indices of the ionizable atoms
        if (idx != null) {
            Arrays.fill(idx, -1);
          vias = new ArrayList();
        }
        // Basic values are negated so that one ascending sort serves both kinds: acidic values
        // come out increasing and basic values decreasing. For example, basic 9.1 and 4.2 become
        // -9.1 and -4.2, sort to -9.1, -4.2, and are restored to 9.1, 4.2.
        double factor = type == ACIDIC? 1 : -1;

        for (int j = 0; j < getAtomCount(); j++) {
            double[] pks = getpKaValues(j, type);
            if (pks != null) {
                for (int jj = 0; jj < pks.length; jj++) {
                    if (!Double.isNaN(pks[jj])) {
                        pks[jj] *= factor;
                        vpks.add(new Double (pks[jj]));
                        if (idx != null) {
                            vias.add(new Integer(j));
                        }
                    }
                }
            }
        }

        //sort vpks and vias according to the values stored in vpks
        ArrayList sorted = (ArrayList) vpks.clone();
        Collections.sort(sorted);

        // If values is shorter than the list found, the list is cut off; if it is longer, the tail
        // keeps the NaN fill from above.
        for (int jj = 0; jj < sorted.size() && jj < values.length; jj++) {
            values[jj] = ((Double) sorted.get(jj)).doubleValue();
            if (idx != null && jj < idx.length) {
                // indexOf finds the first equal value, and removing it afterwards lets a later
                // duplicate match the next atom. Two atoms with the same pKa therefore each get
                // their own index, in atom order.
                int from = vpks.indexOf(sorted.get(jj));
                idx[jj] = ((Integer) vias.get(from)).intValue();
                vpks.remove(from);
                vias.remove(from);
            }
        }

        // This restores the original sign. It stops at the first NaN because only the NaN fill
        // follows the sorted prefix.
        for (int jj=0; jj < values.length && !Double.isNaN (values[jj]); jj++) {
              values[jj] *= factor;
        }
    }

    private Molecule getInputMolecule() {
        return ionizer.getMolecule();
    }

    /**
     * Calculates and returns the macro pKa values for the given site.
     *
     * <p>The values are given in increasing order for acidic
     * and decreasing order for basic pKas. It fills the remaining
     * elements if the designated count of pKa values exceed the
     * total pKa count with <tt>Double.NaN</tt> values.
     * @param type -1: acidic, 1: basic
     * @return the calculated macro pKa values or null if there are no such
     * @throws PluginException if there was error during the calculation
     */
    public double[] getMacropKaValues(int type) throws PluginException {
        // Atoms plus implicit hydrogens bound the buffer; the result is then trimmed to the
        // non-NaN prefix, and null is returned when there are no values.
        double[] values = new double[getInputMolecule().getAtomCount()+
                                    getInputMolecule().getImplicitHcount()];
        getMacropKaValues(type, values, null);

        int counter=0;
        while (counter < values.length && !Double.isNaN(values[counter])) {
            counter++;
        }

        if (counter == 0) {
            return null;
        }

        double result[] = new double[counter];
        for (int i=0; i<result.length; i++) {
            result[i] = values[i];
        }
        return result;
    }

    public String getResultAsString(Object type, int resultIndex, Object result)
        throws PluginException {
        if (type.toString().equalsIgnoreCase(TYPE_DISTR)) {
            if (!(result instanceof double[][])) {
                throw new PluginException("Result is not a double[][] object: " + result);
            }
            return format((double[][]) result, 3);
        }
        if (!(result instanceof Double)) {
            throw new PluginException(
                "Result is not a Double object: " + result);
        }
        double pKa = ((Double) result).doubleValue();
        // A missing pKa gives an empty label rather than "NaN".
        if (Double.isNaN(pKa)) {
            return "";
        }
        return format(pKa);
    }

    public String getResultsAsString(Object type, int resultIndex, Object result)
      throws PluginException {
        // For pka, the label lists the acidic values, then "|", then the basic values, each
        // comma-separated, for example "a1,a2|b1".
        if (!type.toString().equalsIgnoreCase("pka")) {
            return getResultAsString(type, resultIndex, result);
        }

        // whole range, compose the alteranative string without doubling
        String retVal = "";

        double[] apCalculatedAcidicPKa = getpKaValues(resultIndex, ACIDIC);
        double[] apCalculatedBasicPKa = getpKaValues(resultIndex, BASIC);

        if (apCalculatedAcidicPKa != null) {
            for (int j = 0; j < apCalculatedAcidicPKa.length; j++) {
                retVal += format(apCalculatedAcidicPKa[j]) + ",";
            }
            // This drops the trailing comma left by the loop.
            retVal = retVal.substring(0, retVal.length() - 1);
        }
        if (apCalculatedBasicPKa != null) {
            if (retVal.length() > 0) {
                retVal += "|";
            }
            for (int j = 0; j < apCalculatedBasicPKa.length; j++) {
                retVal += format(apCalculatedBasicPKa[j]) + ",";
            }
            retVal = retVal.substring(0, retVal.length() - 1);
        }
        return retVal;
    }

    public int getResultAsRGB(Object type, int resultIndex, Object result)
        throws PluginException {
        if (type.toString().equalsIgnoreCase(TYPE_DISTR)) {
            return 0;
        }
        if (!(result instanceof Double)) {
            throw new PluginException(
                    "Result is not a Double object: " + result);
        }

        switch (getpKaType(resultIndex)) {
            // Acidic atoms are red (0xff0000) and basic atoms blue (0x0000ff).
            case ACIDIC: return 0xff0000;
            case BASIC: return 0x0000ff;
            default: return 0;
            }
    }

    public long getResultsAsRGB(Object type, int resultIndex, Object result)
        throws PluginException {
        if (!type.toString().equalsIgnoreCase("pka")) {
            return getResultAsRGB(type, resultIndex, result);
        }

        boolean acidic = getpKaValues(resultIndex, ACIDIC) != null;
        boolean basic = getpKaValues(resultIndex, BASIC) != null;

        // An atom with both acidic and basic values packs two colors into one long: basic blue in
        // the high 32 bits and acidic red in the low 32 bits. Single colors stay in the low bits.
        if (acidic && basic) { return 0xffL << 32 | 0xff0000L; }
        if (acidic) { return 0xff0000L; }
        if (basic) { return 0xffL; }
        return 0L;
    }


    public boolean isNegligibleResult(Object type, int index, Object result)
        throws PluginException {
        if (!type.toString().equalsIgnoreCase(TYPE_DISTR)) {
            return false;
        }

        if (!(result instanceof double[][])) {
            throw new PluginException("Result is not a double[][] object: " + result);
        }
        // Index 1 holds the percentages; index 0 holds the pH points.
        return isNegligible(((double[][]) result)[1]);
    }

    /**
     * A micropspecies distribution is considered negligible if all of its
     * values are below 0.1%, thus cannot be displayed in the chart.
     * @param distr
     * @return
     */
    protected boolean isNegligible(double[] distr) {
        for (int j = 0; j < distr.length; j++) {
            // Values are percentages, so 0.1 means 0.1%.
            if (distr[j] >= 0.1) {
                return false;
            }
        }
        return true;
    }

    public Molecule getResultMolecule() throws PluginException {

        Molecule mol = getDisplayMolecule();

        // add pKa labels to atoms
        for (int i = 0; i < resultTypes.length; i++) {
            Object type = resultTypes[i];
            // Only per-atom types become atom labels; the distribution type is skipped.
            if (getResultDomain(type) == 1) {
                for (int j = mol.getAtomCount() - 1; j >= 0; j--) {
                    Object result = getResult(type, j);
                    String val = getResultsAsString(type, j, result);
                    long rgb = getResultsAsRGB(type, j, result);
                    mol.getAtom(j).setExtraLabel(val);
                    mol.getAtom(j).setExtraLabelColor(rgb);
                }
            }
        }

        return mol;

    }

    /** Performs chemical standardization. (NO2, SO3...)
     * This method implicitizes hydrogens, dearomatizes the structure,
     * standardizes ionic groups and aromatizes it again.*/
    public void standardize (Molecule m) {
        m.implicitizeHydrogens(511);
        m.dearomatize();
        // Ionic groups are standardized on the dearomatized form with implicit hydrogens, and the
        // aromatic form is restored afterwards.
        standardizeIonicGroups (m);
        m.aromatize(1);
    }


}
