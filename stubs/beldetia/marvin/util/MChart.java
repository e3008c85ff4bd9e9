/*
 * Stand-in for the separately shipped chart module: a plain Swing line chart of one line per
 * series over the sample labels, with a legend of text or small molecule images.
 * Not this project's code.
 */
package beldetia.marvin.util;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.struc.Molecule;

import javax.swing.JPanel;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Locale;

public class MChart extends MarvinModule {

    private static final Color[] COLORS = {Color.RED, Color.BLUE, new Color(0, 140, 0), Color.MAGENTA,
        Color.ORANGE, Color.CYAN.darker(), Color.GRAY, Color.PINK.darker(), Color.BLACK};
    private static final int LEGEND_WIDTH = 160;
    private static final int LEGEND_ROW = 60;

    private String title = "";
    private String[] sampleLabels = new String[0];
    private double[][] values = new double[0][];
    private double[] range = {0, 100};
    private int decimals = 0;
    private String[] legendLabels;
    private Molecule[] legendImages;
    private boolean highlight;

    private final JPanel panel = new JPanel() {
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            paintChart(g, getWidth(), getHeight());
        }
    };

    public MChart() {
        panel.setBackground(Color.WHITE);
        panel.setPreferredSize(new Dimension(600, 320));
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSampleLabels(String[] labels) {
        sampleLabels = labels;
    }

    public void setSampleValues(double[][] values) {
        this.values = values;
    }

    public void setRange(double[] range) {
        this.range = range;
    }

    public void setRangeDecimalCount(int decimals) {
        this.decimals = decimals;
    }

    public void setLegendLabels(String[] labels) {
        legendLabels = labels;
    }

    public void setLegendImages(Molecule[] images) {
        legendImages = images;
    }

    public void setSampleHighlightOn(boolean on) {
        highlight = on;
    }

    public Component getComponent() {
        return panel;
    }

    private void paintChart(Graphics g, int width, int height) {
        int left = 45, top = 25, right = width - LEGEND_WIDTH - 10, bottom = height - 30;
        g.setColor(Color.BLACK);
        g.drawString(title, left, 15);
        g.drawLine(left, top, left, bottom);
        g.drawLine(left, bottom, right, bottom);
        for (int t = 0; t <= 4; t++) {
            double v = range[0] + t * (range[1] - range[0]) / 4;
            int y = bottom - t * (bottom - top) / 4;
            g.drawLine(left - 3, y, left, y);
            g.drawString(String.format(Locale.ROOT, "%." + decimals + "f", v), 5, y + 5);
        }
        int n = sampleLabels.length;
        int every = Math.max(1, n / 10);
        for (int i = 0; i < n; i += every) {
            g.drawString(sampleLabels[i], x(i, n, left, right) - 10, bottom + 18);
        }
        for (int s = 0; s < values.length; s++) {
            g.setColor(COLORS[s % COLORS.length]);
            for (int i = 0; i < values[s].length; i++) {
                int x = x(i, n, left, right);
                int y = bottom - (int) ((values[s][i] - range[0]) / (range[1] - range[0]) * (bottom - top));
                if (i > 0) {
                    g.drawLine(x(i - 1, n, left, right), bottom - (int) ((values[s][i - 1] - range[0])
                            / (range[1] - range[0]) * (bottom - top)), x, y);
                }
                if (highlight) {
                    g.fillOval(x - 2, y - 2, 5, 5);
                }
            }
            int ly = top + s * (legendImages != null ? LEGEND_ROW : 20);
            g.fillRect(right + 15, ly + 5, 10, 10);
            if (legendImages != null && s < legendImages.length && legendImages[s] != null) {
                g.drawImage(MolPanel.image(legendImages[s], LEGEND_WIDTH - 30, LEGEND_ROW - 5), right + 30, ly, null);
            } else if (legendLabels != null && s < legendLabels.length) {
                g.setColor(Color.BLACK);
                g.drawString(legendLabels[s], right + 30, ly + 15);
            }
        }
    }

    private static int x(int i, int n, int left, int right) {
        return n < 2 ? left : left + i * (right - left) / (n - 1);
    }
}
