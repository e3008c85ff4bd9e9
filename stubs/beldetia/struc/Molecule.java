/*
 * Stand-in for the host's structure class: a small working replacement that hands the
 * structure work on to CDK's IAtomContainer. Not this project's code.
 */
package beldetia.struc;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

public class Molecule {

    private IAtomContainer container;

    public Molecule(IAtomContainer container) {
        this.container = container;
    }

    /** The CDK container that holds the structure. */
    public IAtomContainer getContainer() {
        return container;
    }

    public Molecule cloneMolecule() {
        try {
            return new Molecule(container.clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getAtomCount() {
        return container.getAtomCount();
    }

    public MolAtom getAtom(int i) {
        return new MolAtom(container.getAtom(i));
    }

    /** Explicit hydrogen atoms become implicit hydrogen counts of their neighbours. */
    public void implicitizeHydrogens(int flags) {
        for (IAtom atom : container.atoms()) {
            if (atom.getImplicitHydrogenCount() == null) {
                atom.setImplicitHydrogenCount(0);
            }
        }
        container = AtomContainerManipulator.copyAndSuppressedHydrogens(container);
    }

    /** Kekulé form: aromatic bonds get alternating single and double orders. */
    public void dearomatize() {
        try {
            Kekulization.kekulize(container);
        } catch (CDKException e) {
            return; // no Kekulé form: the structure stays as it is
        }
        for (IAtom atom : container.atoms()) {
            atom.setIsAromatic(false);
        }
        for (IBond bond : container.bonds()) {
            bond.setIsAromatic(false);
        }
    }

    /** Perceives aromaticity again. */
    public void aromatize(int method) {
        try {
            new Aromaticity(ElectronDonation.daylight(), Cycles.all()).apply(container);
        } catch (CDKException e) {
            // too complex ring system: left as it is
        }
    }

    public int getImplicitHcount() {
        int count = 0;
        for (IAtom atom : container.atoms()) {
            Integer h = atom.getImplicitHydrogenCount();
            count += h == null ? 0 : h;
        }
        return count;
    }

    public void ungroupSgroups() {
        container.removeProperty(CDKConstants.CTAB_SGROUPS);
    }

    public void clearExtraLabels() {
        for (int i = 0; i < getAtomCount(); i++) {
            getAtom(i).setExtraLabel(null);
            getAtom(i).setExtraLabelColor(0);
        }
    }
}
