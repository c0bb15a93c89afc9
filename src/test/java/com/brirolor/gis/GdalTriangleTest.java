/*
 * Tests GdalUtils translate, info and warp, and Triangulation, by running GDAL and triangle tools
 * as external commands through ExecCmd. GDAL must be on the shell path and the triangle tool in
 * /usr/bin. Files are made in a temporary folder from a blank PNG, and some names contain spaces
 * to check quoting.
 */
package com.brirolor.gis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirolor.util.ExecCmd;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GdalTriangleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String gdalinfo(File f) {
        StringBuilder out = new StringBuilder();
        // Quotes the path so names with spaces reach gdalinfo as one argument.
        ExecCmd.exec2("gdalinfo \"" + f + "\"", out);
        return out.toString();
    }

    @Test
    public void translateInfoAndWarp() throws Exception {
        File png = tmp.newFile("a.png");
        // A black 20x10 raster with no georeferencing of its own.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        File tif = new File(tmp.getRoot(), "a b.tif");
        // -a_ullr sets the bounds to x 110..112 and y 29..30, and the final true keeps an .aux.xml
        // file from being written.
        GdalUtils.translate(png, tif, null, "EPSG:4326", "-a_ullr 110 30 112 29", true);
        assertFalse(new File(tif + ".aux.xml").exists());

        Map<String, Object> info = GdalUtils.info(tif);
        assertEquals(110, ((double[]) info.get("topleft"))[0], 1e-9);
        assertEquals(29, ((double[]) info.get("bottomright"))[1], 1e-9);
        assertEquals(new Envelope(110, 112, 29, 30), ((Geometry) info.get("bound")).getEnvelopeInternal());

        File withAux = new File(tmp.getRoot(), "b.png");
        // With false and no target CRS, the PNG driver writes an .aux.xml file beside the output.
        GdalUtils.translate(tif, withAux, "PNG", null, null, false);
        assertTrue(new File(withAux + ".aux.xml").exists());
        File noAux = new File(tmp.getRoot(), "c.png");
        GdalUtils.translate(tif, noAux, "PNG", "EPSG:4326", null, true);
        assertTrue(noAux.exists());
        assertFalse(new File(noAux + ".aux.xml").exists());

        // the box is in the source file's EPSG:4326
        File warped = new File(tmp.getRoot(), "w x.tif");
        // With 1000 as the resolution and the other values null, the output comes out in
        // Pseudo-Mercator.
        GdalUtils.warp(tif, warped, new Envelope(110.5, 111.5, 29.2, 29.8), 1000.0, null, null, null);
        String out = gdalinfo(warped);
        // At 1000 m per pixel, 1 degree of longitude (about 111 km) gives 111 columns; 0.6 degree
        // of latitude near 29.5 is about 66.7 km / cos 29.5 = 76.6 km in Mercator, so 77 rows.
        assertTrue(out, out.contains("Size is 111, 77"));
        assertTrue(out, out.contains("Pseudo-Mercator"));
        assertArrayEquals(GeoUtils.transformLLto900913(110.5, 29.8), (double[]) GdalUtils.info(warped).get("topleft"), 0.01);
    }

    @Test
    public void infoRefusesMissingAndUnreadableFiles() throws Exception {
        // A missing file gives a RuntimeException whose message starts with File not found.
        try {
            GdalUtils.info(new File(tmp.getRoot(), "none.tif"));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("File not found"));
        }
        // A file that is not a raster gives IllegalStateException instead.
        File junk = tmp.newFile("junk.tif");
        Files.write(junk.toPath(), "not a raster".getBytes());
        try {
            GdalUtils.info(junk);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("gdalinfo bad info"));
        }
    }

    @Test
    public void delaunayWithTheCallersCoordinates() throws Exception {
        // Four corners and a centre point make four triangles that together cover the 100 square
        // units.
        Coordinate[] pts = {new Coordinate(0, 0), new Coordinate(10, 0), new Coordinate(10, 10), new Coordinate(0, 10),
                new Coordinate(5, 5)};
        Geometry[] triangles = new Triangulation("/usr/bin", tmp.getRoot().getPath()).triangulate(pts);
        assertEquals(4, triangles.length);
        double area = 0;
        for (Geometry t : triangles) {
            area += t.getArea();
            for (Coordinate c : t.getCoordinates()) {
                // Identity, not equality: the triangles must reuse the caller's Coordinate
                // objects.
                assertTrue(Arrays.stream(pts).anyMatch(p -> p == c));
            }
        }
        assertEquals(100, area, 1e-9);
    }

    @Test
    public void badToolsFolderThrows() {
        try {
            // A tools folder that does not exist makes the call fail with a Triangulate fault
            // message.
            new Triangulation("/nonexistent", tmp.getRoot().getPath()).triangulate(new Coordinate(0, 0), new Coordinate(1, 0),
                    new Coordinate(0, 1));
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Triangulate fault"));
        }
    }
}
