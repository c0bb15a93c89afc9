/*
 * Tests GcjLLAdjust in both directions of the offset formula on a geometry, an array of coordinate
 * pairs and an envelope. It then tests a mode driven by control points, where a Triangulation
 * meshes points read from CSV and points outside the mesh fall back to the formula, plus KML
 * output of the mesh and clean.
 */
package com.brirolor.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GcjLLAdjustTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gcjToWgsAndBack() throws Exception {
        Geometry p = GeoUtils.readWkt("POINT (116.3975 39.9087)");
        // In this mode a Beijing point moves about 0.006 degrees east and 0.0014 north.
        new GcjLLAdjust(null, true).adjuest(p);
        // the GCJ-02 offset near Beijing: about 0.006 degrees east, 0.0014 north
        assertEquals(116.4037, p.getCoordinate().x, 2e-4);
        assertEquals(39.9101, p.getCoordinate().y, 2e-4);
        // The no-argument form reverses the move to within 1e-6 degrees.
        new GcjLLAdjust().adjuest(p);
        assertEquals(116.3975, p.getCoordinate().x, 1e-6);
        assertEquals(39.9087, p.getCoordinate().y, 1e-6);

        double[] xy = {121.5, 31.2, 2.35, 48.85};
        // The array holds two lon/lat pairs; the second one lies outside China and is left
        // unchanged in both directions.
        new GcjLLAdjust().adjuest(xy);
        assertTrue(Math.abs(xy[0] - 121.5) > 1e-3);
        new GcjLLAdjust(null, true).adjuest(xy);
        assertEquals(31.2, xy[1], 1e-6);
        assertEquals("outside China unchanged", 2.35, xy[2], 0);

        // The box moves west and south, by the reverse of the shift shown above.
        Envelope env = new GcjLLAdjust().adjuest(new Envelope(116, 117, 39, 40));
        assertEquals(116 - 0.006, env.getMinX(), 1e-3);
        assertEquals(40 - 0.0014, env.getMaxY(), 1e-3);
    }

    @Test
    public void controlPointMesh() throws Exception {
        File csv = tmp.newFile("gcps.csv");
        // Besides four corners offset by +0.01, the rows include one whose gy ends in N, one with
        // id 0 and one with gx, gy of 0, so the reader's row filtering is covered; the KML check
        // expects a four-point mesh.
        Files.write(csv.toPath(), ("id,x,y,gx,gy\n1,116,39,116.01,39.01\n1,117,39,117.01,39.01N\n1,117,40,117.01,40.01\n"
                + "1,116,40,116.01,40.01\n0,200,200,0,0\n1,118,41,0,0\n").getBytes(StandardCharsets.UTF_8));
        // Triangulation is given /usr/bin as its tools folder and the temporary folder as its work
        // folder.
        GcjLLAdjust adjust = new GcjLLAdjust(new Triangulation("/usr/bin", tmp.getRoot().getPath()), false);
        adjust.addGcps(csv, "utf-8");

        Geometry inside = GeoUtils.readWkt("POINT (116.51 39.51)");
        // Inside the mesh the +0.01 offset is taken off, so 116.51 gives 116.5.
        adjust.adjuest(inside);
        assertEquals(116.5, inside.getCoordinate().x, 1e-9);
        assertEquals(39.5, inside.getCoordinate().y, 1e-9);

        double[] outside = {121.5, 31.2};
        // This point lies outside the mesh, so it must match the plain formula exactly.
        adjust.adjuest(outside);
        double[] formula = {121.5, 31.2};
        new GcjLLAdjust().adjuest(formula);
        assertEquals(formula[0], outside[0], 0);

        File kml = new File(tmp.getRoot(), "mesh.kml");
        // Four points give two triangles, counted by their Polygon tags.
        adjust.outputTriangleKML(kml);
        String text = new String(Files.readAllBytes(kml.toPath()), StandardCharsets.UTF_8);
        assertEquals("four rows read: two triangles", 2, text.split("<Polygon>").length - 1);

        // After clean no points remain, so the same point moves by the formula instead.
        adjust.clean();
        inside = GeoUtils.readWkt("POINT (116.51 39.51)");
        adjust.adjuest(inside);
        assertTrue("no points: the formula", Math.abs(inside.getCoordinate().x - 116.5) > 1e-3);
    }

    @Test(expected = IllegalArgumentException.class)
    public void addGcpNeedsATriangulation() {
        // Adding a point fails with IllegalArgumentException when no Triangulation was given.
        new GcjLLAdjust().addGcp(new Coordinate(1, 1), new Coordinate(2, 2));
    }
}
