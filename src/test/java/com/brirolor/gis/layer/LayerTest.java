/*
 * Exercises the static LayerManager registry, WmtsTileCapacity grid arithmetic, Layer and Tile
 * lookup, and cutting tile images out of parent tiles on disk. setTests installs the access and
 * select tests once, before any test runs. Each layer added in registryQueriesAndCapabilities
 * stays in the shared static registry until removeLayer drops it, so each assertion there sees the
 * additions and removals before it. getTileEnvelope, getTile, findAllTiles and the Tile
 * constructor take zoom, row, column, while getTileIndex and locateTile take a projected x and y.
 * tileImagesFromTheNearestAncestor writes real PNG files under a JUnit temporary folder.
 */
package com.brirolor.gis.layer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirolor.gis.GeoUtils;
import com.vividsolutions.jts.geom.Envelope;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Edge coordinate of the projected world: the zoom 1 tile at row 0, column 1 spans 0 to HALF
     * both ways, and 2 × HALF / 256 gives the zoom 0 resolution 156543.0339.
     */
    private static final double HALF = 2.003750834E07;

    @BeforeClass
    public static void setTests() {
        // "secret" layers and layers dated 200101 are hidden; group "pick" selects its second allowed layer
        LayerManager.setLayerAccessTest(o -> o instanceof String ? !"secret".equals(o) : !"200101".equals(((Layer) o).ymd));
        // Each call gets an array holding the group name and an Integer index; here only "pick" at
        // index 1 passes.
        LayerManager.setLayerSelectTest(p -> "pick".equals(p[0]) && (Integer) p[1] == 1);
        // A second setLayerSelectTest call must throw IllegalAccessError, so the select test can
        // be set only once per JVM; @BeforeClass runs this method once for the class.
        try {
            LayerManager.setLayerSelectTest(p -> true);
            fail();
        } catch (IllegalAccessError e) {
            assertEquals("layerSelectTest already set", e.getMessage());
        }
    }

    /**
     * A non-null WKT becomes the source's boundary, which limits where the layer's tiles and
     * overlays are found, as "east" shows below.
     */
    private static TileSource source(String dir, String boundaryWkt) throws Exception {
        TileSource s = new TileSource(new File(dir));
        if (boundaryWkt != null) {
            s.setBoundary(GeoUtils.readWkt(boundaryWkt));
        }
        return s;
    }

    @Test
    public void registryQueriesAndCapabilities() throws Exception {
        TileCapacity cap = new WmtsTileCapacity();
        // Of the "news" layers, roads 200101 is hidden by its date, "secret" by its name, and
        // "east" covers only the box from 1e6 to 1e7 north-east of the origin.
        Layer old = LayerManager.addLayer("news", "roads", "190101", source("a", null), cap);
        Layer newest = LayerManager.addLayer("news", "roads", "210305", source("b", null), cap);
        LayerManager.addLayer("news", "roads", "200101", source("c", null), cap);
        LayerManager.addLayer("news", "secret", "210101", source("d", null), cap);
        Layer east = LayerManager.addLayer("news", "east", "210101", source("e", "POLYGON ((1e6 1e6, 1e7 1e6, 1e7 1e7, 1e6 1e7, 1e6 1e6))"), cap);
        // The select test's index 1 lands on this older "pick" layer (asserted below), so allowed
        // layers are indexed newest first.
        Layer second = LayerManager.addLayer("pick", "roads", "190101", source("f", null), new WmtsTileCapacity(512, 256));
        LayerManager.addLayer("pick", "roads", "210101", source("g", null), cap);
        try {
            // The year part "21x" cannot be parsed, so addLayer throws java.text.ParseException
            // and nothing is registered under that date.
            LayerManager.addLayer("news", "bad", "21x101", source("h", null), cap);
            fail();
        } catch (java.text.ParseException e) {
            assertNull(LayerManager.getLayer("news", "bad", "21x101"));
        }

        assertSame(old, LayerManager.getLayer("news", "roads", "190101"));
        // an undated layer sorts after the dated ones
        LayerManager.addLayer("undated", "roads", null, source("u", null), cap);
        Layer dated = LayerManager.addLayer("undated", "roads", "210101", source("v", null), cap);
        assertSame(dated, LayerManager.findAllTiles("undated", 0, 0, 0).get(0).getLayer());
        // The six digits 210305 are read as year 21, month 03, day 05.
        assertEquals("2021-03-05", newest.getLongDateymd());

        // zoom 1, tile (0, 0) is the north-west quarter: "east" misses it
        List<Tile> tiles = LayerManager.findAllTiles("news", 1, 0, 0);
        // Only one roads tile comes back although both 190101 and 210305 are visible: the newest
        // visible layer of a name answers.
        assertEquals(1, tiles.size());
        assertSame(newest, tiles.get(0).getLayer());
        // Row 0, column 1 is the north-east quarter, which holds east's box, so east adds a second
        // tile.
        tiles = LayerManager.findAllTiles("news", 1, 0, 1);
        assertEquals(2, tiles.size());
        assertSame(second, LayerManager.findAllTiles("pick", 0, 0, 0).get(0).getLayer());
        assertTrue(LayerManager.findAllTiles("nobody", 0, 0, 0).isEmpty());

        // Roads and east both cover (5e6, 5e6); east's box misses (-5e6, 5e6), which leaves roads
        // alone.
        assertEquals(2, LayerManager.getOverlayLayers("news", 5e6, 5e6).size());
        assertEquals(1, LayerManager.getOverlayLayers("news", -5e6, 5e6).size());

        // Each group appears both as a layer identifier and as a TileMatrixSet; the identifier
        // pick:30 shows the matrices reach zoom 30, matching the 31 counted in tileGrid.
        String caps = LayerManager.getTileCapabilities();
        assertTrue(caps.contains("<ows:Identifier>news</ows:Identifier>") && caps.contains("<TileMatrixSet>pick</TileMatrixSet>"));
        assertTrue(caps.contains("<ows:Identifier>pick:30</ows:Identifier>") && caps.endsWith("</Contents></Capabilities>"));

        // Removal is by Layer instance. After east is also removed, roads still answers at (5e6,
        // 5e6) through the 190101 layer, since 210305 is gone and 200101 is hidden.
        LayerManager.removeLayer(newest);
        assertNull(LayerManager.getLayer("news", "roads", "210305"));
        LayerManager.removeLayer(east);
        assertEquals(1, LayerManager.getOverlayLayers("news", 5e6, 5e6).size());
    }

    @Test
    public void tileGrid() {
        WmtsTileCapacity square = new WmtsTileCapacity();
        // 2 × HALF / 256 = 156543.0339: at zoom 0 one 256-pixel tile spans the whole width.
        assertEquals(156543.0339, square.getResolution(0), 1e-4);
        assertEquals(new Envelope(0, HALF, 0, HALF), square.getTileEnvelope(1, 0, 1));
        // Zoom 2 tiles are HALF / 2, about 1.0019e7, wide. Column floor((1.5e7 + HALF) / (HALF /
        // 2)) = 3, and row floor((HALF − y) / (HALF / 2)) = 1, counted from the north edge. The
        // array is {column, row}.
        assertArrayEquals(new int[] {3, 1}, square.getTileIndex(2, 1.5e7, 1e7 - 1));
        assertEquals(4, square.getTileMatrixHeight(2));

        // The zoom 0 resolution is half the square grid's, so one 512-pixel row spans the world
        // width and 256 rows span half its height: 1 by 2 tiles at zoom 0 and 2 by 4 at zoom 1.
        WmtsTileCapacity wide = new WmtsTileCapacity(512, 256);
        assertEquals(156543.0339 / 2, wide.getResolution(0), 1e-4);
        assertEquals(new Envelope(-HALF, HALF, -HALF, 0), wide.getTileEnvelope(0, 1, 0));
        assertEquals(2, wide.getTileMatrixWidth(1));
        assertEquals(4, wide.getTileMatrixHeight(1));
        // Three columns fit a zoom 0 resolution at which the 600-pixel side spans the world: 600 /
        // 256 rounds up to 3.
        assertEquals(3, new WmtsTileCapacity(256, 600).getTileMatrixWidth(0));
        String xml = wide.getTileMatrixSet("w");
        assertTrue(xml.contains("<ows:Identifier>w:30</ows:Identifier>"));
        assertTrue(xml.contains("<TileWidth>512</TileWidth>\n<TileHeight>256</TileHeight>\n<MatrixWidth>1</MatrixWidth>\n<MatrixHeight>2</MatrixHeight>"));
        // Splitting on the tag gives one more piece than there are tags, hence the minus one; 31
        // matrices cover zooms 0 to 30.
        assertEquals(31, xml.split("<TileMatrix>").length - 1);

        // A 15-pixel width and a 2049-pixel height are both refused, with IllegalAccessError
        // rather than IllegalArgumentException.
        for (int[] size : new int[][] {{15, 256}, {256, 2049}}) {
            try {
                new WmtsTileCapacity(size[0], size[1]);
                fail();
            } catch (IllegalAccessError expected) {
            }
        }
    }

    @Test
    public void tilesOfALayer() throws Exception {
        Layer layer = new Layer("l", "210101", new WmtsTileCapacity(), source("x", null));
        // Same arithmetic as getTileIndex in tileGrid: column 3, row 1.
        Tile t = layer.locateTile(2, 1.5e7, 1e7 - 1);
        assertEquals(3, t.getTx());
        assertEquals(1, t.getTy());
        double res = t.getResolution();
        // This tile's west edge is x = HALF / 2 and its north edge y = HALF − HALF / 2 = HALF / 2,
        // so a point 26 resolutions east and 2 south lies at pixel {26, 2}; (0, 0) lies outside
        // the tile and gives null.
        assertArrayEquals(new int[] {26, 2}, t.atEnvelopeOffset(HALF / 2 + 26 * res, HALF / 2 - 2 * res));
        assertNull(t.atEnvelopeOffset(0, 0));

        // Zoom 2 has 4 columns: -1 maps to 3 and 5 maps to 1, which is the column modulo 4 kept
        // non-negative.
        assertEquals(3, new Tile(layer, 2, 0, -1).getNoWrapTx());
        assertEquals(1, new Tile(layer, 2, 0, 5).getNoWrapTx());

        // A block of 3 around row 4, column 4 at zoom 3 spans rows and columns 3 to 5; meta[0][2]
        // is its first row, last column.
        Tile[][] meta = new Tile(layer, 3, 4, 4).getMetaTiles(3);
        assertEquals(3, meta.length);
        assertEquals(new Tile(layer, 3, 3, 5), meta[0][2]);
        // No block is given at zoom 2 for (1, 1), although a 3 × 3 block fits the 4 × 4 grid. At
        // zoom 3 it is also refused where the block would leave the grid: there is no row above
        // row 0, and column 7 is the last of 8.
        assertNull(new Tile(layer, 2, 1, 1).getMetaTiles(3));
        assertNull(new Tile(layer, 3, 0, 4).getMetaTiles(3));
        assertNull(new Tile(layer, 3, 4, 7).getMetaTiles(3));
    }

    @Test
    public void tileImagesFromTheNearestAncestor() throws Exception {
        File dir = tmp.getRoot();
        // Red fills the north-west quarter and blue the south-east one; the other two quarters
        // keep TYPE_INT_RGB's initial black.
        BufferedImage root = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = root.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 128, 128);
        g.setColor(Color.BLUE);
        g.fillRect(128, 128, 128, 128);
        g.dispose();
        // Files are laid out as zoom/column/row.png, so this is the only zoom 0 tile.
        new File(dir, "0/0").mkdirs();
        ImageIO.write(root, "png", new File(dir, "0/0/0.png"));

        Layer plain = new Layer("p", "", new WmtsTileCapacity(), new TileSource(dir));
        assertTrue(plain.getTile(0, 0, 0).getImageFile().exists());
        // Without descent a missing tile stays missing; getImageFile still returns its path.
        assertFalse(plain.getTile(2, 3, 3).getImageFile().exists());

        plain.setAllowTileImageDescend(true);
        // Column 3, row 3 at zoom 2 is the south-east corner of the root, inside its blue quarter,
        // and it is cut from the zoom 0 image by way of zoom 1.
        File f = plain.getTile(2, 3, 3).getImageFile();
        assertEquals(new File(dir, "2/3/3.png"), f);
        assertEquals(Color.BLUE.getRGB(), ImageIO.read(f).getRGB(128, 128));
        // Intermediate tiles are written too: 1/0/0 is the red north-west quarter. The siblings
        // 1/1/0 and 2/2/3 also exist afterwards, so each step of the descent leaves more than the
        // tile on the requested path.
        assertEquals(Color.RED.getRGB(), ImageIO.read(new File(dir, "1/0/0.png")).getRGB(10, 10));
        assertTrue(new File(dir, "2/2/3.png").exists() && new File(dir, "1/1/0.png").exists());
        // x -1 wraps to 3; its ancestor at zoom 1 is x -1 too, not x 0
        assertEquals(new File(dir, "2/3/1.png"), plain.getTile(2, 1, -1).getImageFile());
        assertTrue(new File(dir, "2/3/1.png").exists());

        // two threads asking for one missing tile build it one after the other
        int[] building = {0, 0};
        // The "slow" folder holds no images, so each request reaches buildTileImage, whose
        // override only updates the counters and writes no file.
        Layer slow = new Layer("s", "", new WmtsTileCapacity(), new TileSource(new File(dir, "slow")) {
            @Override
            public void buildTileImage(Tile tile, File target) throws Exception {
                synchronized (building) {
                    building[1] = Math.max(building[1], ++building[0]);
                }
                Thread.sleep(300);
                synchronized (building) {
                    building[0]--;
                }
            }
        });
        Thread other = new Thread(() -> {
            try {
                slow.getTile(1, 0, 0).getImageFile();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        other.start();
        slow.getTile(1, 0, 0).getImageFile();
        other.join();
        // A peak of 1 means the two builds never ran at the same time.
        assertEquals(1, building[1]);

        // With the third constructor argument set, the returned tile has black at (0, 100). Its
        // sibling 3/6/6, cut from the same blue parent 2/3/3, keeps blue there.
        Layer debug = new Layer("d", "", new WmtsTileCapacity(256, 256, true), new TileSource(dir));
        debug.setAllowTileImageDescend(true);
        BufferedImage labelled = ImageIO.read(debug.getTile(3, 7, 7).getImageFile());
        assertEquals(Color.BLACK.getRGB(), labelled.getRGB(0, 100));
        assertEquals(Color.BLUE.getRGB(), ImageIO.read(new File(dir, "3/6/6.png")).getRGB(0, 100));
    }
}
