/*
 * Stand-in for the host's molecule viewer panel: draws a Molecule with CDK's structure renderer
 * (the StandardGenerator that CDK's depictions use), each atom's extra label beside it in its
 * colour. Not this project's code.
 */
package beldetia.marvin.common.swing;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.renderer.AtomContainerRenderer;
import org.openscience.cdk.renderer.color.CDK2DAtomColors;
import org.openscience.cdk.renderer.font.AWTFontManager;
import org.openscience.cdk.renderer.generators.BasicSceneGenerator;
import org.openscience.cdk.renderer.generators.standard.StandardGenerator;
import org.openscience.cdk.renderer.visitor.AWTDrawVisitor;

import javax.swing.JPanel;
import javax.vecmath.Point2d;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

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

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (molecule != null && getWidth() > 0 && getHeight() > 0) {
            g.drawImage(image(molecule, getWidth(), getHeight()), 0, 0, null);
        }
    }

    /** The molecule drawn with its extra labels into an image of the given size. */
    public static BufferedImage image(Molecule molecule, int width, int height) {
        Molecule copy = molecule.cloneMolecule();
        IAtomContainer c = copy.getContainer();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        try {
            new StructureDiagramGenerator().generateCoordinates(c);
        } catch (CDKException e) {
            g.setColor(Color.BLACK);
            g.drawString(e.getMessage(), 5, 15);
            return image;
        }
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 13);
        AtomContainerRenderer renderer = new AtomContainerRenderer(
                List.of(new BasicSceneGenerator(), new StandardGenerator(font)), new AWTFontManager());
        renderer.getRenderer2DModel().set(StandardGenerator.AtomColor.class, new CDK2DAtomColors());
        renderer.getRenderer2DModel().set(BasicSceneGenerator.FitToScreen.class, true);
        int margin = Math.min(30, Math.min(width, height) / 6);
        renderer.paint(c, new AWTDrawVisitor(g),
                new Rectangle2D.Double(margin, margin, width - 2 * margin, height - 2 * margin), true);
        double bond = renderer.toScreenCoordinates(1.5, 0).x - renderer.toScreenCoordinates(0, 0).x;
        g.setFont(font.deriveFont(Font.BOLD, (float) Math.max(9, bond / 3)));
        for (int i = 0; i < c.getAtomCount(); i++) {
            MolAtom atom = copy.getAtom(i);
            String label = atom.getExtraLabel();
            if (label != null && label.length() > 0) {
                Point2d p = renderer.toScreenCoordinates(c.getAtom(i).getPoint2d().x, c.getAtom(i).getPoint2d().y);
                g.setColor(new Color((int) (atom.getExtraLabelColor() & 0xffffff)));
                g.drawString(label, (int) (p.x - g.getFontMetrics().stringWidth(label) / 2), (int) (p.y - bond / 2.5));
            }
        }
        return image;
    }
}
