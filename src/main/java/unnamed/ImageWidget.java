/*
 * Holds an image for a widget node, decoding it from a midlet resource found through the FileName
 * attribute whenever a null value is set while no image is held, and tiling it across the node's
 * bounds when painted. clearImage and setValue work together, so clearing a held image at once
 * triggers a fresh decode of the same resource.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageWidget extends Widget
{
    public Image image;

    public ImageWidget(Branch node)
    { super(node); }

    public final void paintPlaceholder(Graphics g)
    {
        if (image == null)
            return;

        int[] values = node.bounds.values;

        int iw = image.getWidth(), ih = image.getHeight();
        // Bounds values are x, y, width and height. The image repeats in steps of its own size, so
        // a 40x40 image in a 100x50 area is drawn at x 0, 40, 80 and y 0, 40, and the last tiles
        // extend past the area.
        for (int x = 0; x < values[2]; x += iw)
            for (int y = 0; y < values[3]; y += ih)
                g.drawImage(image, values[0] + x, values[1] + y, Graphics.LEFT | Graphics.TOP);
    }

    public final void releaseImage()
    {
        // The registry entry keyed by the file name is dropped along with the image reference.
        Registry.entries.remove(context.getAttribute("FileName"));
        image = null;
        super.releaseImage();
    }

    public final void clearImage()
    {
        if (image != null)
        {
            image = null;
            // Passing null while image is now null makes setValue decode the resource again.
            setValue(null);
        }
    }

    public final void setValue(String value)
    {
        if (value == null && image == null)
        {
            // Load resource
            int index = findResource(context.getAttribute("FileName"));
            if (index != -1)
            {
                byte[] data = node.ui.midlet.getResource(index);
                if (data != null)
                {
                    try
                    {
                        ByteArrayInputStream stream = new ByteArrayInputStream(data);
                        image = Image.createImage(stream);
                        stream.close();
                    }
                    catch (Exception e)
                    {
                        // The image stays unset when the data cannot be decoded
                    }
                }
            }
        }

        super.setValue(value);
    }
}
