package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Screen helpers, and the state that LaunchThread sets on a launcher.
 */
public final class Server {

    private int status = 0;
    private boolean verbose = false;

    /** Returns the given percentage of a value, e.g. 96 percent of 240 is 230. */
    public static int percent(int value, int percent) {
        // Multiplying before dividing keeps precision; value * percent must still fit in an int.
        return value * percent / 100;
    }

    /** Returns the image scaled to width x height by nearest neighbour sampling. */
    public static Image scaleImage(Image source, int width, int height) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int[] sourcePixels = new int[sourceWidth * sourceHeight];
        source.getRGB(sourcePixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Source row for target row y; doubling the height repeats every source row twice.
            int row = (y * sourceHeight / height) * sourceWidth;
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = sourcePixels[row + x * sourceWidth / width];
            }
        }
        // The true flag keeps the source alpha in the scaled image.
        return Image.createRGBImage(pixels, width, height, true);
    }

    static void setStatus(Server server, int status) {
        server.status = status;
    }

    static void setVerbose(Server server, boolean verbose) {
        server.verbose = verbose;
    }

    /**
     * Only status is reset; verbose keeps its value.
     */
    static void shutdown(Server server) {
        server.status = 0;
    }
}
