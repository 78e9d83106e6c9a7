/*
 * Pairs an LCDUI image with an integer index.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageFrame {

    public Image image;
    public int index;

    public ImageFrame(Image img, int newIndex) {
        image = img;
        index = newIndex;
    }
}
