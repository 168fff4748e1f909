/*
 * Wraps an LCDUI Image built from a resource or from raw bytes. split creates tiles that share
 * that one Image and store their pixel offset within it. drawAt clips to the tile's size and
 * shifts the image by that offset, so only the tile shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileImage {

    private Image image;
    public short width;
    public short height;
    private int offsetX;
    private int offsetY;

    /**
     * If decoding fails, the constructor returns early, leaving image null and width and height at
     * 0.
     */
    public TileImage(String resourceName) {

        if (image == null) {

            byte[] data = GameCanvas2.readResource(resourceName);

            try {
                image = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
                return;
            }
        }

        width = (short) image.getWidth();
        height = (short) image.getHeight();
    }

    public TileImage(byte[] data) {

        if (image == null) {
            try {
                image = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
                return;
            }
        }

        width = (short) image.getWidth();
        height = (short) image.getHeight();
    }

    private TileImage(TileImage source, int col, int row, int tileWidth, int tileHeight) {

        width = (short) tileWidth;
        height = (short) tileHeight;
        image = source.image;
        offsetX = col * tileWidth;
        offsetY = row * tileHeight;
    }

    public final TileImage[] splitByColumns(int columnCount) {

        return split(width / columnCount, height);
    }

    /**
     * Tiles are made in row-major order, and leftover edge pixels are dropped. A 50x20 image cut
     * into 16x16 tiles gives 3 columns and 1 row, so 3 tiles.
     */
    public final TileImage[] split(int tileWidth, int tileHeight) {
        int cols = width / tileWidth;
        int rows;
        TileImage[] result = new TileImage[(rows = height / tileHeight) * cols];
        int index = 0;
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                result[index++] = new TileImage(this, col, row, tileWidth, tileHeight);
            }
        }

        return result;
    }

    public final void drawAt(Graphics g, int x, int y) {

        // setClip replaces the caller's clip and leaves it in place after drawing. Anchor 20 is
        // TOP|LEFT.
        g.setClip(x, y, width, height);
        g.drawImage(image, x - offsetX, y - offsetY, 20);
    }

    public final void drawWhole(Graphics g, int x, int y) {

        // Draws the whole shared Image and ignores any tile offset and the clip size.
        g.drawImage(image, x, y, 20);
    }
}
