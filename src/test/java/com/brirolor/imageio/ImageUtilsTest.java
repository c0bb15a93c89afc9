/*
 * Checks ImageUtils' file-to-file operations: it writes small PNGs into a JUnit temporary folder,
 * runs one operation and reads pixels back with ImageIO. The fixtures are solid fills with at most
 * one box, and each probed pixel sits well inside one coloured area, so resampling or edge
 * handling cannot change the expected colour. The last tests cover failures: a format with no
 * usable writer and a file that is not an image must both raise IOException.
 */
package com.brirolor.imageio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirolor.imageio.ImageUtils.ClipImageFile;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An image filled with one colour, with an optional opaque box in another. */
    private File image(String name, int w, int h, Color fill, Color box, int bx, int by, int bw, int bh) throws IOException {
        // ARGB keeps the alpha channel, so a fill with alpha 0 stays transparent once written as
        // PNG.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(fill);
        g.fillRect(0, 0, w, h);
        if (box != null) {
            g.setColor(box);
            g.fillRect(bx, by, bw, bh);
        }
        g.dispose();
        File f = new File(tmp.getRoot(), name);
        ImageIO.write(img, "png", f);
        return f;
    }

    /**
     * Decodes the whole file again for each pixel it returns.
     */
    private static int rgb(File f, int x, int y) throws IOException {
        return ImageIO.read(f).getRGB(x, y);
    }

    @Test
    public void overlayDrawsLaterSourcesOnTop() throws Exception {
        File base = image("base.png", 10, 10, Color.RED, null, 0, 0, 0, 0);
        File top = image("top.png", 20, 20, new Color(0, 0, 0, 0), Color.BLUE, 5, 5, 10, 10);
        File out = new File(tmp.getRoot(), "out.png");
        // base comes first and is 10 × 10, and the result keeps that size although top is 20 × 20.
        // Top's transparent area lets red show at (2, 2), and its blue box, spanning 5 to 14,
        // covers (7, 7).
        ImageUtils.overlay(out, base, top);
        BufferedImage img = ImageIO.read(out);
        assertEquals(10, img.getWidth());
        assertEquals(Color.RED.getRGB(), img.getRGB(2, 2));
        assertEquals(Color.BLUE.getRGB(), img.getRGB(7, 7));
    }

    @Test
    public void combinedPlacesClipsAndFillsGaps() throws Exception {
        File a = image("a.png", 10, 10, Color.RED, null, 0, 0, 0, 0);
        File b = image("b.png", 10, 10, Color.GREEN, Color.BLUE, 9, 0, 1, 10);
        // Rows may hold different numbers of images. The clipped b adds 8 columns to the first
        // row, and the clipped a makes a second row 4 pixels high; the sizes below add these up.
        ClipImageFile[][] matrix = {{new ClipImageFile(a), new ClipImageFile(b, 2, 0, 0, 0)}, {new ClipImageFile(a, 0, 0, 5, 4)}};

        File free = new File(tmp.getRoot(), "sub/free.png");
        // A width and height of 0 let the parts set the size: 10 + 8 by 10 + 4. The sub folder
        // does not exist yet, so combined must create it.
        ImageUtils.combined(free, 0, 0, matrix, 0);
        BufferedImage img = ImageIO.read(free);
        assertEquals(10 + 8, img.getWidth());
        assertEquals(10 + 4, img.getHeight());
        // (10, 0) is the first column of the clipped b. The two dropped columns came from its
        // green left side, since its blue last column is still drawn in the fixed case.
        assertEquals(Color.GREEN.getRGB(), img.getRGB(10, 0));
        // The second row of images starts at y = 10, so y 13 is its last line.
        assertEquals(Color.RED.getRGB(), img.getRGB(4, 13));

        File fixed = new File(tmp.getRoot(), "fixed.png");
        // The fixed 20 × 16 canvas is larger than the 18 × 14 the parts cover, so the uncovered
        // right and bottom strips must be filled.
        ImageUtils.combined(fixed, 20, 16, matrix, 3);
        img = ImageIO.read(fixed);
        assertEquals(20, img.getWidth());
        // the first row ends at 18: two columns copy the last blue column
        assertEquals(Color.BLUE.getRGB(), img.getRGB(19, 5));
        // rows end at 14: two rows copy the last drawn row
        assertEquals(Color.RED.getRGB(), img.getRGB(2, 15));
    }

    @Test
    public void resizeClipSplitAndPrint() throws Exception {
        File src = image("src.png", 8, 8, Color.RED, Color.BLUE, 4, 4, 4, 4);
        File big = new File(tmp.getRoot(), "big.png");
        // Doubling 8 to 16 puts the blue box at 8 to 15; (14, 14) is far enough from its edge that
        // no blending with red reaches it.
        ImageUtils.resize(big, src, 16, 16, true);
        assertEquals(16, ImageIO.read(big).getWidth());
        assertEquals(Color.BLUE.getRGB(), rgb(big, 14, 14));

        File part = new File(tmp.getRoot(), "part.png");
        // A 4 × 4 cut at (4, 4) takes exactly the blue box.
        ImageUtils.clip(part, src, 4, 4, 4, 4);
        assertEquals(4, ImageIO.read(part).getHeight());
        assertEquals(Color.BLUE.getRGB(), rgb(part, 0, 0));

        // The 16 × 16 image comes back as a 2 × 2 array: tiles[0][0] starts in the red corner and
        // tiles[1][1] lies in the blue quarter.
        File[][] tiles = ImageUtils.splitTiles(big, 4, 4, 4);
        assertEquals(2, tiles.length);
        assertEquals(2, tiles[0].length);
        assertEquals(Color.RED.getRGB(), rgb(tiles[0][0], 0, 0));
        assertEquals(Color.BLUE.getRGB(), rgb(tiles[1][1], 3, 3));

        File label = image("label.png", 100, 60, Color.BLUE, null, 0, 0, 0, 0);
        ImageUtils.printText(label, "12, 34");
        // printText is expected to blacken the left edge at (0, 30) and to draw something in the
        // middle region; the loop stops at the first pixel there that is no longer blue.
        assertEquals(Color.BLACK.getRGB(), rgb(label, 0, 30));
        boolean white = false;
        for (int x = 20; x < 80 && !white; x++) {
            for (int y = 15; y < 45 && !white; y++) {
                white = rgb(label, x, y) != Color.BLUE.getRGB();
            }
        }
        assertTrue("the label is drawn", white);
    }

    @Test
    public void resizeKeepsACustomTypeImage() throws Exception {
        // grey with alpha loads as TYPE_CUSTOM
        BufferedImage grey = new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
                Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE), Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 4, 4, 2, null), false, null);
        // The raster starts zeroed, so the picture is fully transparent; only the output size is
        // checked.
        File src = new File(tmp.getRoot(), "grey.png");
        ImageIO.write(grey, "png", src);
        File big = new File(tmp.getRoot(), "grey8.png");
        // new BufferedImage(w, h, TYPE_CUSTOM) throws IllegalArgumentException, so this checks
        // that resize copes with a source whose type cannot be passed to that constructor.
        ImageUtils.resize(big, src, 8, 8, false);
        assertEquals(8, ImageIO.read(big).getWidth());
    }

    @Test
    public void noWriterForTheFormatThrows() throws Exception {
        File src = image("argb.png", 4, 4, Color.RED, null, 0, 0, 0, 0);
        try {
            // ImageIO.write reports a missing writer only by returning false; both calls writing
            // .jpg output are expected to throw IOException instead.
            ImageUtils.overlay(new File(tmp.getRoot(), "o.jpg"), src);
            fail();
        } catch (IOException expected) {
        }
        try {
            ImageUtils.resize(new File(tmp.getRoot(), "r.jpg"), src, 8, 8, true);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test(expected = IOException.class)
    public void unreadableImageThrows() throws Exception {
        File junk = tmp.newFile("junk.png");
        Files.write(junk.toPath(), "text".getBytes());
        // ImageIO.read returns null for bytes no reader recognises; clip is expected to report
        // that as IOException.
        ImageUtils.clip(new File(tmp.getRoot(), "x.png"), junk, 0, 0, 1, 1);
    }
}
