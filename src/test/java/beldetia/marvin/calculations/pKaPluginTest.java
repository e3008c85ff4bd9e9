/*
 * Runs pKaPlugin from end to end on small molecules written as SMILES. Each test follows the same
 * path: parse with CDK, set a licence environment, parameters and molecule in that order, call
 * run, then read site types, micro and macro pKa values, microspecies distributions and messages.
 * The expected values are fixed numbers compared with a tolerance of 0.01. The static parse, run
 * and PEPTIDE members are shared with pKaPluginDisplayTest.
 */
package beldetia.marvin.calculations;

import beldetia.license.LicenseException;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import org.junit.Test;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import java.util.Properties;

import static org.junit.Assert.*;

public class pKaPluginTest {

    static Molecule parse(String smiles) throws Exception {
        // CDK's parser throws on SMILES it cannot read, and that exception propagates to the
        // calling test.
        return new Molecule(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles));
    }

    /** A licensed plug-in with the given name=value parameters, run on the molecule. */
    static pKaPlugin run(String smiles, String... params) throws Exception {
        pKaPlugin plugin = new pKaPlugin();
        plugin.setLicenseEnvironment("SingleModeLicenseEnvironment");
        Properties props = new Properties();
        for (String p : params) {
            // Each parameter is split at its first '=', so "type=pka,acidic,basic" gives the key
            // "type" and the value "pka,acidic,basic"; an argument with no '=' makes indexOf
            // return -1 and substring throw.
            props.setProperty(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        }
        plugin.setParameters(props);
        plugin.setMolecule(parse(smiles));
        plugin.run();
        return plugin;
    }

    @Test(expected = LicenseException.class)
    public void runWithoutLicenceIsRefused() throws Exception {
        pKaPlugin plugin = new pKaPlugin();
        plugin.setParameters(new Properties());
        plugin.setMolecule(parse("CC(=O)O"));
        // setLicenseEnvironment is never called here, so the run is expected to fail with a
        // LicenseException.
        plugin.run();
    }

    @Test
    public void aceticAcidHasOneAcidicLabelOnItsOxygen() throws Exception {
        Molecule result = run("CC(=O)O").getResultMolecule();
        // Atom indices follow SMILES order (C0 C1 O2 O3), so only the hydroxyl oxygen at index 3
        // carries "4.80" with two decimals, and every other label must be an empty string, not
        // null.
        for (int i = 0; i < result.getAtomCount(); i++) {
            assertEquals(i == 3 ? "4.80" : "", result.getAtom(i).getExtraLabel());
        }
        assertEquals(0xff0000L, result.getAtom(3).getExtraLabelColor());
    }

    @Test
    public void glycineHasAnAcidicAndABasicSite() throws Exception {
        // Atom indices are N0 C1 C2 O3 O4, so atom 0 is the amine and atom 4 the hydroxyl oxygen.
        pKaPlugin plugin = run("NCC(=O)O", "type=pka,acidic,basic");
        assertEquals(pKaPlugin.BASIC, plugin.getpKaType(0));
        assertEquals(pKaPlugin.ACIDIC, plugin.getpKaType(4));
        assertEquals(10.6, (Double) plugin.getResult("basic", 0), 0.01);
        // Asking an atom for a type it does not have gives NaN rather than an exception.
        assertTrue(Double.isNaN((Double) plugin.getResult("acidic", 0)));
        assertEquals(4.8, (Double) plugin.getResult("acidic", 4), 0.01);
        assertEquals("", plugin.getWarningMessage());
        assertEquals("No ionizable atoms found.", run("c1ccccc1").getWarningMessage());
    }

    @Test
    public void equalSitesSplitInMacroModeOnly() throws Exception {
        String diacid = "OC(=O)c1ccc(cc1)C(=O)O";
        pKaPlugin macro = run(diacid);
        // Without a mode parameter the two equal carboxyl sites give two separate macro values,
        // listed in ascending order.
        assertArrayEquals(new double[] {3.9, 4.5}, macro.getMacropKaValues(pKaPlugin.ACIDIC), 0.01);
        // the values come out the same when asked again
        assertArrayEquals(new double[] {3.9, 4.5}, macro.getMacropKaValues(pKaPlugin.ACIDIC), 0.01);
        // The order here is a String and starts at 1: "2" selects the second value, 4.5, and "0"
        // must throw with a message ending in the bad order.
        assertEquals(4.5, (Double) macro.getResult("acidic", "2"), 0.01);
        try {
            macro.getResult("acidic", "0");
            fail("order 0");
        } catch (PluginException e) {
            assertTrue(e.getMessage().endsWith(": 0"));
        }
        // In micro mode each of the equal oxygens gets the same value, 4.2, which lies between the
        // two macro values.
        assertEquals(4.2, run(diacid, "mode=micro").getpKa(0), 0.01);
        assertEquals(4.8, run("CC(=O)O", "mode=micro").getpKa(3), 0.01); // far apart: own value
    }

    @Test
    public void limitsAndTemperatureChangeTheSites() throws Exception {
        // With max=4 the acidic site at 4.8 is dropped while the basic 10.6 stays; with min=11 the
        // basic site is dropped.
        assertTrue(Double.isNaN(run("NCC(=O)O", "max=4").getpKa(4)));
        assertEquals(10.6, run("NCC(=O)O", "max=4").getpKa(0), 0.01);
        assertTrue(Double.isNaN(run("NCC(=O)O", "min=11").getpKa(0)));
        // The expected value scales the value at 298 K linearly: 4.8 * 298 / 350 is about 4.09.
        assertEquals(4.8 * 298 / 350, run("CC(=O)O", "temperature=350").getpKa(3), 0.01);
    }

    @Test
    public void correctionLibraryWinsOverTheRule() throws Exception {
        String nitrophenol = "[O-][N+](=O)c1ccc(O)cc1";
        // Atom 7 is the phenol oxygen ([O-]0 [N+]1 O2 c3 c4 c5 c6 O7); it reads 10.0 from the rule
        // and 7.2 once the correction library is used.
        assertEquals(10.0, run(nitrophenol).getpKa(7), 0.01);
        assertEquals(7.2, run(nitrophenol, "usecorrectionlibrary=true").getpKa(7), 0.01);
    }

    @Test
    public void errorsOfStructureAndParameters() throws Exception {
        pKaPlugin pentavalent = new pKaPlugin();
        pentavalent.setLicenseEnvironment("SingleModeLicenseEnvironment");
        pentavalent.setMolecule(parse("CC(C)(C)(C)C"));
        // A pentavalent carbon makes run return false with an error message instead of throwing;
        // no parameters are set on this plug-in.
        assertFalse(pentavalent.run());
        assertEquals("Inconsistent molecular structure.", pentavalent.getErrorMessage());
        // The three cases are an unknown type, a zero step with mscalc on, and an R-group atom; a
        // row with a single element passes an empty parameter list.
        for (String[] bad : new String[][] {{"CC", "type=foo"}, {"CC", "mscalc=true", "step=0"}, {"*CC |$R1;;$|"}}) {
            try {
                run(bad[0], java.util.Arrays.copyOfRange(bad, 1, bad.length));
                fail(String.join(" ", bad));
            } catch (PluginException e) {
                assertTrue(e.getMessage().length() > 0);
            }
        }
    }

    @Test
    public void microspeciesDistributionFollowsThepH() throws Exception {
        // With lower=0, upper=14 and step=1, pH index p is pH p, so index 14 is pH 14.
        pKaPlugin plugin = run("NCC(=O)O", "mscalc=true", "lower=0", "upper=14", "step=1");
        assertEquals(4, plugin.getMsCount());
        double[][] d = plugin.getMsDistributions();
        for (int p = 0; p < plugin.getpHs().length; p++) {
            // At every pH the percentages of the four species sum to 100 within 1e-9.
            assertEquals(100, d[0][p] + d[1][p] + d[2][p] + d[3][p], 1e-9);
        }
        assertTrue(d[0][0] > 99);  // cation at pH 0
        assertTrue(d[1][7] > 99);  // zwitterion at pH 7
        assertTrue(d[3][14] > 99); // anion at pH 14
        Molecule zwitterion = plugin.getMsMolecule(1);
        assertEquals(1, (int) zwitterion.getContainer().getAtom(0).getFormalCharge());
        assertEquals(-1, (int) zwitterion.getContainer().getAtom(4).getFormalCharge());
        // Without mscalc no microspecies are computed, so the count is 0.
        assertEquals(0, run("NCC(=O)O").getMsCount());
    }

    /**
     * The error message asserted below reports seven ionizable atoms in this molecule.
     */
    static final String PEPTIDE = "NCCCCC(N)C(=O)NC(CC(=O)O)C(=O)NC(CCC(=O)O)C(=O)NC(CCCCN)C(=O)NC(CCCNC(=N)N)C(=O)O";

    @Test
    public void tooManySitesGiveMacrospeciesInTheLargeModelOnly() throws Exception {
        // In the default model, ions=3 below the seven sites makes run report an error message,
        // not an exception, and leaves the pKa values NaN.
        pKaPlugin small = run(PEPTIDE, "ions=3");
        assertEquals("The number of ionizable atoms (7) exceeds the specified limit (3).", small.getErrorMessage());
        assertTrue(Double.isNaN(small.getpKa(0)));

        pKaPlugin large = run(PEPTIDE, "ions=3", "model=large", "mscalc=true");
        assertTrue(large.isOverflowCalculation());
        assertEquals("", large.getErrorMessage());
        // The three acidic and four basic macro values together cover all seven sites.
        assertEquals(3, large.getMacropKaValues(pKaPlugin.ACIDIC).length);
        assertEquals(4, large.getMacropKaValues(pKaPlugin.BASIC).length);
        assertEquals(13.6, large.getpKa(42), 0.01);
        assertEquals(8, large.getMsCount());
        for (int i = 0; i < 8; i++) {
            // Eight macrospecies, one more than the number of sites, carry charges 4 - i: +4 for i
            // = 0 down to -3 for i = 7.
            assertEquals(4 - i, large.getMacroSpeciesCharge(i));
        }
        for (int p = 0; p < large.getpHs().length; p++) {
            double sum = 0;
            for (double[] species : large.getMsDistributions()) {
                sum += species[p];
            }
            assertEquals(100, sum, 1e-9);
        }
    }

    @Test
    public void majorTautomerOfHydroxypyridineIsThePyridone() throws Exception {
        pKaPlugin plain = run("Oc1ccccn1");
        assertEquals(pKaPlugin.ACIDIC, plain.getpKaType(0));
        assertEquals(pKaPlugin.BASIC, plain.getpKaType(6));
        pKaPlugin major = run("Oc1ccccn1", "majortautomer=true");
        // With majortautomer on, the pyridone form leaves neither the oxygen (atom 0) nor the ring
        // nitrogen (atom 6) with a site type.
        assertEquals(0, major.getpKaType(0));
        assertEquals(0, major.getpKaType(6));
        assertEquals(10.0, run("Oc1ccccc1", "majortautomer=true").getpKa(0), 0.01);
        // The explicit [H] is atom 0, so acetic acid's hydroxyl oxygen is atom 1 here rather than
        // atom 3.
        assertEquals(4.8, run("[H]OC(=O)C", "majortautomer=true").getpKa(1), 0.01);
    }
}
