/*
 * Stand-in for the host's atom class: a view of one CDK atom, whose extra label and its
 * colour are kept as properties of that atom. Not this project's code.
 */
package beldetia.struc;

import org.openscience.cdk.interfaces.IAtom;

public class MolAtom {

    private static final String LABEL = "beldetia.extraLabel";
    private static final String COLOR = "beldetia.extraLabelColor";

    private final IAtom atom;

    MolAtom(IAtom atom) {
        this.atom = atom;
    }

    public void setExtraLabel(String label) {
        atom.setProperty(LABEL, label);
    }

    public String getExtraLabel() {
        return atom.getProperty(LABEL);
    }

    public void setExtraLabelColor(long rgb) {
        atom.setProperty(COLOR, rgb);
    }

    public long getExtraLabelColor() {
        Long rgb = atom.getProperty(COLOR);
        return rgb == null ? 0 : rgb;
    }
}
