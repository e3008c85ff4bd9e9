/*
 * Stand-in for the host's molecule viewer panel: draws a Molecule with CDK's DepictionGenerator,
 * each atom's extra label beside it and the atom glowing in the label's colour.
 * Not this project's code.
 */
package beldetia.marvin.common.swing;

import beldetia.struc.Molecule;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.renderer.generators.standard.StandardGenerator;

import javax.swing.JPanel;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MolPanel extends JPanel {

    private Molecule molecule;

    public MolPanel(Molecule molecule) {
        this.molecule = molecule;
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(400, 300));
    }

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
        repaint();
    }

    public Molecule getMolecule() {
        return molecule;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (molecule != null && getWidth() > 0 && getHeight() > 0) {
            g.drawImage(image(molecule, getWidth(), getHeight()), 0, 0, null);
        }
    }

    /** The molecule drawn with its extra labels into an image of the given size. */
    public static BufferedImage image(Molecule molecule, int width, int height) {
        Molecule copy = molecule.cloneMolecule();
        Map<Color, List<IAtom>> byColor = new LinkedHashMap<>();
        for (int i = 0; i < copy.getAtomCount(); i++) {
            String label = copy.getAtom(i).getExtraLabel();
            if (label != null && label.length() > 0) {
                IAtom atom = copy.getContainer().getAtom(i);
                atom.setProperty(StandardGenerator.ANNOTATION_LABEL, label);
                Color color = new Color((int) (copy.getAtom(i).getExtraLabelColor() & 0xffffff));
                byColor.computeIfAbsent(color, c -> new ArrayList<>()).add(atom);
            }
        }
        DepictionGenerator generator = new DepictionGenerator().withAtomColors().withOuterGlowHighlight()
                .withAnnotationScale(0.7).withSize(width, height).withFillToFit();
        for (Map.Entry<Color, List<IAtom>> e : byColor.entrySet()) {
            generator = generator.withHighlight(e.getValue(), e.getKey());
        }
        try {
            return generator.depict(copy.getContainer()).toImg();
        } catch (CDKException e) {
            BufferedImage empty = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            empty.getGraphics().drawString(e.getMessage(), 5, 15);
            return empty;
        }
    }
}
