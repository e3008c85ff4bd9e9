package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p><html>
 * Tautomers of a molecule by proton shifts along conjugated systems, ranked by a plain
 * stability estimate:
 * the sum of average bond energies (kJ/mol) and an aromatic stabilisation per aromatic ring.
 * The atoms of every tautomer keep the order of the input.
 * </html>
 */
public class TautomerizationPlugin extends CalculatorPlugin {

    /** the most tautomers generated */
    private static final int MAX_TAUTOMERS = 200;

    /** aromatic stabilisation per aromatic ring, kJ/mol */
    private static final double AROMATIC_STABILISATION = 150;

    /** average bond energies, kJ/mol, by the two elements and the bond order */
    private static final Map<String, Double> BOND_ENERGY = Map.ofEntries(
        Map.entry("C-H", 413.0), Map.entry("N-H", 391.0), Map.entry("O-H", 463.0), Map.entry("S-H", 339.0),
        Map.entry("C-C", 348.0), Map.entry("C=C", 614.0), Map.entry("C#C", 839.0),
        Map.entry("C-N", 293.0), Map.entry("C=N", 615.0), Map.entry("C#N", 891.0),
        Map.entry("C-O", 358.0), Map.entry("C=O", 799.0), Map.entry("C-S", 259.0), Map.entry("C=S", 573.0),
        Map.entry("N-N", 163.0), Map.entry("N=N", 418.0), Map.entry("N-O", 201.0), Map.entry("N=O", 607.0),
        Map.entry("O-O", 146.0), Map.entry("S-S", 266.0), Map.entry("N-S", 464.0), Map.entry("O-S", 265.0),
        Map.entry("O=S", 523.0));

    private Molecule input;
    private boolean dominant = false;
    private final List<Molecule> structures = new ArrayList<>();

    protected void setInputMolecule(Molecule mol) {
        input = mol;
    }

    public void setDominantTautomerDistributionCalculation(boolean dominant) {
        this.dominant = dominant;
    }

    public boolean run() throws PluginException {
        // The input is left untouched. The shifts work on implicit hydrogen counts and on Kekulé
        // double bonds, hence the preparation.
        Molecule start = input.cloneMolecule();
        start.implicitizeHydrogens(0);
        start.dearomatize();
        SmilesGenerator smigen = new SmilesGenerator(SmiFlavor.Unique | SmiFlavor.UseAromaticSymbols);
        Set<String> seen = new HashSet<>();
        List<double[]> energies = new ArrayList<>();
        structures.clear();
        List<Molecule> queue = new ArrayList<>();
        queue.add(start);
        // Breadth-first search, stopping at 200 distinct tautomers. The queue may hold duplicates,
        // which are dropped when they are taken off.
        while (!queue.isEmpty() && structures.size() < MAX_TAUTOMERS) {
            Molecule tautomer = queue.remove(0);
            Molecule aromatic = tautomer.cloneMolecule();
            // The queue keeps Kekulé forms. The aromatic copy gives the key, so different Kekulé
            // forms of one tautomer count once, and the aromatic ring bonus.
            aromatic.aromatize(1);
            try {
                if (!seen.add(smigen.create(aromatic.getContainer()))) {
                    continue;
                }
            } catch (CDKException e) {
                throw new PluginException("Cannot write the tautomer: " + e.getMessage());
            }
            // Each entry holds the stability and the index in structures.
            energies.add(new double[] {stability(aromatic.getContainer()), structures.size()});
            structures.add(tautomer);
            queue.addAll(protonShifts(tautomer));
        }
        if (dominant) { // most stable first, in the order found when equal
            // A higher bond energy sum counts as more stable.
            energies.sort((a, b) -> a[0] != b[0] ? Double.compare(b[0], a[0]) : Double.compare(a[1], b[1]));
            List<Molecule> sorted = new ArrayList<>();
            for (double[] e : energies) {
                sorted.add(structures.get((int) e[1]));
            }
            structures.clear();
            structures.addAll(sorted);
        }
        return true;
    }

    /**
     * Every shift of a proton from an atom X beside a conjugated system to an atom Z of it,
     * X and Z being C, N, O or S and one of them a heteroatom: H-X-Y=Z becomes X=Y-Z-H, and
     * over a longer system the double bonds are placed again by Kekulé matching.
     */
    private static List<Molecule> protonShifts(Molecule mol) {
        List<Molecule> result = new ArrayList<>();
        IAtomContainer c = mol.getContainer();
        Set<IAtom> pi = new HashSet<>();
        for (IBond bond : c.bonds()) {
            if (bond.getOrder() == IBond.Order.DOUBLE) {
                pi.add(bond.getBegin());
                pi.add(bond.getEnd());
            }
        }
        for (IAtom x : c.atoms()) {
            // The donor must carry a hydrogen and sit outside every double bond.
            if (!isShiftAtom(x) || x.getImplicitHydrogenCount() == 0 || pi.contains(x)) {
                continue;
            }
            for (IAtom z : conjugated(c, x, pi)) {
                // Shifts from carbon to carbon are skipped.
                if (!isShiftAtom(z) || x.getAtomicNumber() == 6 && z.getAtomicNumber() == 6) {
                    continue;
                }
                Molecule shifted = mol.cloneMolecule();
                IAtomContainer s = shifted.getContainer();
                // Atoms are matched by index, as the clone keeps the atom order.
                IAtom sx = s.getAtom(c.indexOf(x));
                IAtom sz = s.getAtom(c.indexOf(z));
                sx.setImplicitHydrogenCount(sx.getImplicitHydrogenCount() - 1);
                sz.setImplicitHydrogenCount(sz.getImplicitHydrogenCount() + 1);
                for (int b = 0; b < c.getBondCount(); b++) {
                    IBond bond = c.getBond(b);
                    // Bonds among x and the double-bond atoms other than z are unset, so that
                    // dearomatize places the double bonds again. Other double bonds, those at z,
                    // become single. This applies to every double-bond atom in the molecule, not
                    // only the system.
                    boolean begin = bond.getBegin() == x || pi.contains(bond.getBegin()) && bond.getBegin() != z;
                    boolean end = bond.getEnd() == x || pi.contains(bond.getEnd()) && bond.getEnd() != z;
                    if (begin && end) {
                        s.getBond(b).setOrder(IBond.Order.UNSET);
                        s.getBond(b).setIsAromatic(true);
                        s.getBond(b).getBegin().setIsAromatic(true);
                        s.getBond(b).getEnd().setIsAromatic(true);
                    } else if (bond.getOrder() == IBond.Order.DOUBLE) {
                        s.getBond(b).setOrder(IBond.Order.SINGLE);
                    }
                }
                shifted.dearomatize(); // without a Kekulé form the bonds stay unset: not a tautomer
                // The shift counts only if x gained a double bond and every former double-bond
                // atom except z still has one. For example, H-O-C=C gives O=C-C-H.
                boolean valid = s.getMaximumBondOrder(sx) == IBond.Order.DOUBLE;
                for (IAtom atom : pi) {
                    valid &= atom == z || s.getMaximumBondOrder(s.getAtom(c.indexOf(atom))) == IBond.Order.DOUBLE;
                }
                if (valid) {
                    result.add(shifted);
                }
            }
        }
        return result;
    }

    /** The atoms of the conjugated system next to x. */
    private static Set<IAtom> conjugated(IAtomContainer c, IAtom x, Set<IAtom> pi) {
        Set<IAtom> system = new HashSet<>();
        // The search crosses double-bond atoms only, so x itself is not in the result.
        List<IAtom> stack = new ArrayList<>(List.of(x));
        while (!stack.isEmpty()) {
            for (IAtom next : c.getConnectedAtomsList(stack.remove(stack.size() - 1))) {
                if (pi.contains(next) && system.add(next)) {
                    stack.add(next);
                }
            }
        }
        return system;
    }

    private static boolean isShiftAtom(IAtom atom) {
        int z = atom.getAtomicNumber();
        // Charged atoms neither give nor take the proton.
        return (z == 6 || z == 7 || z == 8 || z == 16) && atom.getFormalCharge() == 0;
    }

    /** Bond energies, X-H bonds included, and the aromatic stabilisation. */
    private static double stability(IAtomContainer c) {
        double energy = 0;
        for (IAtom atom : c.atoms()) {
            // Only implicit hydrogens count, which the run keeps explicit hydrogens out of.
            energy += atom.getImplicitHydrogenCount() * bondEnergy(atom.getSymbol(), "H", "-");
        }
        for (IBond bond : c.bonds()) {
            String order = bond.getOrder() == IBond.Order.DOUBLE ? "="
                    : bond.getOrder() == IBond.Order.TRIPLE ? "#" : "-";
            energy += bondEnergy(bond.getBegin().getSymbol(), bond.getEnd().getSymbol(), order);
        }
        // Only SSSR rings whose bonds are all aromatic earn the bonus.
        for (IAtomContainer ring : Cycles.sssr(c).toRingSet().atomContainers()) {
            boolean aromatic = true;
            for (IBond bond : ring.bonds()) {
                aromatic &= bond.isAromatic();
            }
            energy += aromatic ? AROMATIC_STABILISATION : 0;
        }
        return energy;
    }

    private static double bondEnergy(String a, String b, String order) {
        // The key puts the symbols in alphabetical order, except that H always comes second. For
        // example, (O, C, =) gives "C=O" and (N, H, -) gives "N-H". An unknown pair adds 0.
        Double e = BOND_ENERGY.get(a.compareTo(b) < 0 || b.equals("H") ? a + order + b : b + order + a);
        return e == null ? 0 : e;
    }

    /** The i-th tautomer, 0 the most stable when the dominant distribution is calculated. */
    public Molecule getStructure(int i) {
        // The index follows discovery order otherwise, with 0 being the input. A copy is returned.
        return structures.get(i).cloneMolecule();
    }
}
