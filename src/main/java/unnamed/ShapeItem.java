/*
 * Widget that draws a rectangle, rounded rectangle or ellipse inside its node's bounds.
 * setValue(null) picks the shape from the context key and parses the FillPaint attribute as a hex
 * colour. paintPlaceholder then draws a border in the LinePaint colour and fills the interior
 * inset by LineWidth.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShapeItem
        extends Widget {
    /**
     * Shape: Rectangle = 0, RoundRectangle = 1, Ellipse = 2.
     */
    public int shapeType = -1;
    /**
     * Interior shape color.
     */
    public int fillColor = -1;

    public ShapeItem(Branch branch) {
        super(branch);
    }

    /*
     * Specific.
     */
    public final void setValue(String value) {
        if (value == null) {
            /*
             * If not set yet.
             */
            if (shapeType == -1) {
                String key = context.key;
                // Any other key, such as "Rectangle", gives type 0.
                if (key.equals("RoundRectangle"))
                    shapeType = 1;
                else if (key.equals("Ellipse"))
                    shapeType = 2;
                else shapeType = 0;
                /*
                 * If not transparent.
                 */
                String fillPaint = context.getAttribute("FillPaint");
                // An empty or non-hex FillPaint leaves fillColor at -1, which means no interior is
                // painted; "FF0000" gives 0xFF0000.
                if (!fillPaint.equals(""))
                    try {
                        fillColor = Integer.parseInt(fillPaint, 16);
                    } catch (NumberFormatException nfe) {
                        fillColor = -1;
                    }
            }
        }

        super.setValue(value);
    }

    /*
     * Paint shape.
     */
    public final void paintPlaceholder(Graphics g) {
        /*
         * Get bounds.
         */
        int theDims[] =
                node.bounds.values;
        /*
         * Prepare data.
         */
        int lineWidth =
                context.getIntAttribute("LineWidth");
        int theArcW =
                context.getIntAttribute("ArcWidth");
        int theArcH =
                context.getIntAttribute("ArcHeight");

        /*
         * Check: if 'none' ?
         */
        String linePaint = context.getAttribute("LinePaint");
        // An empty LinePaint means no border; a value that is not hex makes parseInt throw
        // NumberFormatException during paint.
        if (!linePaint.equals("")) {
            /*
             * Set color.
             */
            g.setColor(Integer.parseInt(linePaint, 16));
            /*
             * Check stroke size.
             */
            if (lineWidth > 0) {
                /*
                 * Border shape:
                 */
                if (fillColor != -1) {
                    // With a fill, the border is painted as the whole solid shape in the line
                    // colour; the inset fill below then covers all but a rim lineWidth wide.
                    switch (shapeType) {
                        case 1:
                            g.fillRoundRect(theDims[0], theDims[1],
                                    theDims[2], theDims[3], theArcW, theArcH);
                            break;
                        case 2:
                            g.fillArc(theDims[0], theDims[1],
                                    theDims[2], theDims[3], 0, 360);
                            break;
                        default:
                            g.fillRect(theDims[0], theDims[1],
                                    theDims[2], theDims[3]);
                            break;
                    }
                } else {
                    switch (shapeType) {
                        case 1:
                            g.drawRoundRect(theDims[0], theDims[1],
                                    theDims[2], theDims[3], theArcW, theArcH);
                            break;
                        case 2:
                            g.drawArc(theDims[0], theDims[1],
                                    theDims[2], theDims[3], 0, 360);
                            break;
                        default:
                            // Rectangle thickness comes from lineWidth nested outlines, each 1
                            // pixel in and 2 smaller: width 3 at (10,10,50,20) draws
                            // (10,10,50,20), (11,11,48,18) and (12,12,46,16). Rounded and elliptic
                            // outlines are drawn once.
                            for (int j = 0; j < lineWidth; j++)
                                g.drawRect(theDims[0] + j, theDims[1] + j,
                                        theDims[2] - (2 * j), theDims[3] - (2 * j));
                            break;
                    }
                }
            }
        }
        /*
         * Color inside.
         */
        if (fillColor != -1) {
            // The fill also runs when LinePaint is empty or lineWidth is 0, and then covers the
            // full bounds.
            g.setColor(fillColor);
            switch (shapeType) {
                case 1:
                    // Bounds (0,0,40,30) with lineWidth 2 fill (2,2,36,26); the arc sizes shrink
                    // by lineWidth only once.
                    g.fillRoundRect(theDims[0] + lineWidth, theDims[1] + lineWidth,
                            theDims[2] - 2 * lineWidth, theDims[3] - 2 * lineWidth,
                            theArcW - lineWidth, theArcH - lineWidth);
                    break;
                case 2:
                    g.fillArc(theDims[0] + lineWidth, theDims[1] + lineWidth,
                            theDims[2] - 2 * lineWidth, theDims[3] - 2 * lineWidth, 0, 360);
                    break;
                default:
                    g.fillRect(theDims[0] + lineWidth, theDims[1] + lineWidth,
                            theDims[2] - 2 * lineWidth, theDims[3] - 2 * lineWidth);
                    break;
            }
        }
    }
}
