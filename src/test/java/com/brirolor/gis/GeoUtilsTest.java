/*
 * Tests the static GeoUtils helpers: CRS transforms in authority axis order, geodesic distance and
 * metric area, KML text, PROJ.4 parsing and towgs84 fitting, spherical Mercator conversion of
 * numbers, envelopes and geometries, world-wrap helpers, geometry builders, rounding, repair of
 * invalid polygons, and splitting and densifying. Expected values are worked out in the comments
 * where they come from arithmetic.
 */
package com.brirolor.gis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import java.util.List;

import org.geotools.referencing.CRS;
import org.junit.Test;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class GeoUtilsTest {

    @Test
    public void crsTransformsFollowTheAuthorityAxisOrder() throws Exception {
        // Under EPSG:4326 the point is latitude 39.9, longitude 116.4.
        Geometry p = GeoUtils.readWkt("POINT (39.9 116.4)");
        Geometry merc = GeoUtils.transform(p, "EPSG:4326", "EPSG:3857");
        // Mercator x = 6378137 * 116.4 * pi / 180, which is about 12957588.73.
        assertEquals(12957588.73, merc.getCoordinate().x, 0.01);
        assertEquals(4851421.18, merc.getCoordinate().y, 0.01);
        // transform returns a new geometry and leaves its input as it was.
        assertEquals("the source is left as is", 39.9, p.getCoordinate().x, 0);

        // Going back to EPSG:4326 puts latitude first again.
        Coordinate c = GeoUtils.transform(new Coordinate(12957588.73, 4851421.18), CRS.decode("EPSG:3857"),
                CRS.decode("EPSG:4326"));
        assertEquals(39.9, c.x, 1e-7);
        assertEquals(116.4, c.y, 1e-7);
    }

    @Test(expected = FactoryException.class)
    public void unknownEpsgCodeThrows() throws Exception {
        // An unknown EPSG code fails with the referencing factory's exception.
        GeoUtils.transform(GeoUtils.createPoint(1, 1)[0], "EPSG:4326", "EPSG:999999");
    }

    @Test
    public void distanceAndArea() throws Exception {
        CoordinateReferenceSystem wgs84 = CRS.decode("EPSG:4326");
        // At latitude 30 one degree of latitude is about 110861 m.
        assertEquals(110861, GeoUtils.orthodromicDistance(new Coordinate(30, 116), new Coordinate(31, 116), wgs84), 5);
        // 0.01 degree square at latitude 45, longitude 9 (inside UTM 32N)
        Geometry square = GeoUtils.readWkt("POLYGON ((45 9, 45.01 9, 45.01 9.01, 45 9.01, 45 9))");
        // Latitude comes first here: 0.01 degree of latitude is about 1111.2 m, and 0.01 degree of
        // longitude at 45 degrees is about 1113 * cos 45 = 787.2 m; the tolerance is 2000 square
        // metres.
        assertEquals(1111.2 * 787.2, GeoUtils.metricArea(square, wgs84), 2000);
    }

    @Test
    public void kmlDocument() throws Exception {
        // The arguments are a name, a geometry, a style block copied as is, and a styleUrl.
        String kml = GeoUtils.toKML("Tri", GeoUtils.readWkt("POINT (1 2)"), "<Style id=\"s\"/>", "#s");
        assertTrue(kml.contains("<name>Tri</name>"));
        assertTrue(kml.contains("<Style id=\"s\"/>") && kml.contains("<styleUrl>#s</styleUrl>"));
        assertTrue(kml.contains("<coordinates>1.0,2.0"));
        assertTrue(kml.endsWith("</Placemark></Document></kml>"));
    }

    @Test
    public void proj4ToWktAndCrs() throws Exception {
        // A longlat definition becomes a GEOGCS WKT.
        assertTrue(GeoUtils.proj2wkt("+proj=longlat +ellps=krass +no_defs").startsWith("GEOGCS["));
        CoordinateReferenceSystem crs = GeoUtils.getCRSFromProj("+proj=merc +datum=WGS84");
        // 111319.49 m is 6378137 * pi / 180, one degree on the equator; CRS:84 puts longitude
        // first, so c.x is 1.
        Coordinate c = GeoUtils.transform(new Coordinate(111319.49, 0), crs, CRS.decode("CRS:84"));
        assertEquals(1, c.x, 1e-7);
    }

    @Test(expected = RuntimeException.class)
    public void badProj4Throws() {
        // An unknown projection name fails with a RuntimeException.
        GeoUtils.proj2wkt("+proj=nonesuch");
    }

    @Test
    public void towgsFromPointPairs() throws Exception {
        String krass = "+proj=longlat +ellps=krass +towgs84=15.8,-154.4,-82.3";
        // the same datum in a projected and a geographic form: no shift
        Coordinate[] ll = {new Coordinate(110, 30), new Coordinate(115, 35), new Coordinate(120, 25)};
        Coordinate[] merc = new Coordinate[ll.length];
        for (int i = 0; i < ll.length; i++) {
            // Both CRSs share the Krassovsky datum and differ only by projection.
            merc[i] = GeoUtils.transform(ll[i], GeoUtils.getCRSFromProj(krass), GeoUtils.getCRSFromProj(krass.replace("longlat", "merc")));
        }
        // Every fitted value must be within 0.01 of zero.
        String same = GeoUtils.resolveTowgs(krass.replace("longlat", "merc"), merc, krass, ll);
        for (String v : same.substring("+towgs84=".length()).split(",")) {
            assertEquals(same, 0, Double.parseDouble(v), 0.01);
        }

        // Krassovsky places and the same places in WGS 84: heights are dropped, so the fit is near, not exact
        Coordinate[] ef = {new Coordinate(0, 0), new Coordinate(90, 30), new Coordinate(-90, -30), new Coordinate(180, 60),
                new Coordinate(45, -60)};
        Coordinate[] mas = new Coordinate[ef.length];
        for (int i = 0; i < ef.length; i++) {
            mas[i] = GeoUtils.transform(ef[i], GeoUtils.getCRSFromProj(krass), GeoUtils.getCRSFromProj("+proj=longlat +datum=WGS84"));
        }
        // substring(9) drops the +towgs84= prefix, which is nine characters long.
        String[] towgs = GeoUtils.resolveTowgs(krass, ef, "+proj=longlat +datum=WGS84", mas).substring(9).split(",");
        assertEquals(7, towgs.length);
        // The wide 80 m tolerance allows for the heights that are dropped.
        assertEquals(-154.4, Double.parseDouble(towgs[1]), 80);
        assertEquals(-82.3, Double.parseDouble(towgs[2]), 80);
    }

    @Test(expected = IllegalArgumentException.class)
    public void towgsRefusesUnpairedPoints() throws Exception {
        // Arrays of 1 and 2 points are refused.
        GeoUtils.resolveTowgs("+proj=longlat +ellps=krass", new Coordinate[1], "+proj=longlat +datum=WGS84", new Coordinate[2]);
    }

    @Test
    public void sphericalMercator() throws Exception {
        // Values come as lon/lat pairs: (116.4, 39.9), (200, 0) and (0, 90).
        double[] merc = GeoUtils.transformLLto900913(116.4, 39.9, 200, 0, 0, 90);
        assertEquals(12957588.728, merc[0], 1e-3);
        assertEquals(4851421.175, merc[1], 1e-3);
        // 200 * 111319.49 = 22263898.16, so longitude is not folded into -180..180.
        assertEquals("200 degrees keeps its wrap", 22263898.159, merc[2], 1e-3);
        assertTrue("latitude 90 has no y", Double.isNaN(merc[4]) && Double.isNaN(merc[5]));

        // 30000000 / 111319.49 = 269.49 degrees, unfolded; y 3e7 lies past the 20037508.34 edge
        // and comes back as NaN.
        double[] ll = GeoUtils.transform900913toLL(12957588.728, 4851421.175, 30000000, 0, 0, 3e7);
        assertArrayEquals(new double[] {116.4, 39.9, 269.4945852, 0}, new double[] {ll[0], ll[1], ll[2], ll[3]}, 1e-7);
        assertTrue(Double.isNaN(ll[4]) && Double.isNaN(ll[5]));

        // An envelope converted there and back must be equal to the original exactly.
        Envelope env = GeoUtils.transform900913toLL(GeoUtils.transformLLto900913(new Envelope(-10, 10, -20, 20)));
        assertEquals(new Envelope(-10, 10, -20, 20), env);

        Geometry line = GeoUtils.readWkt("LINESTRING (0 0, 180 85)");
        // The geometry is converted in place, and 180 degrees maps to the 20037508.343 edge.
        GeoUtils.transformLLto900913(line);
        assertEquals(20037508.343, line.getEnvelopeInternal().getMaxX(), 1e-3);
        GeoUtils.transform900913toLL(line);
        assertEquals(85, line.getEnvelopeInternal().getMaxY(), 1e-7);
    }

    @Test(expected = IllegalArgumentException.class)
    public void oddMercatorArrayThrows() {
        // An odd count of values cannot form pairs and is refused.
        GeoUtils.transform900913toLL(1, 2, 3);
    }

    @Test
    public void wrapHelpers() throws Exception {
        Geometry line = GeoUtils.readWkt("LINESTRING (-30000000 0, 50000000 0)");
        // -30000000 lies one world west of the -20037508 edge and 50000000 one world east, giving
        // -1 and 1.
        assertArrayEquals(new int[] {-1, 1}, GeoUtils.wrap900913(line));
        // 40075016.6855784 is twice the 20037508.34 edge, one full world width; the input line is
        // left unchanged.
        Geometry moved = GeoUtils.translationWrap900913(line, -1);
        assertEquals(50000000 - 40075016.6855784, moved.getCoordinates()[1].x, 1e-6);
        assertEquals(-30000000, line.getCoordinates()[0].x, 0);

        // The point and the envelope are moved by whole world widths into the main world.
        assertEquals(-30000000 + 40075016.6855784, GeoUtils.nowrap900913(new Coordinate(-30000000, 0)).x, 1e-6);
        Envelope env = GeoUtils.nowrap900913(new Envelope(25000000, 26000000, 0, 1));
        assertEquals(25000000 - 40075016.6855784, env.getMinX(), 1e-6);
        // 550 - 720 = -170 and -190 + 360 = 170.
        assertEquals(-170, GeoUtils.nowrapLL(new Coordinate(550, 0)).x, 1e-9);
        assertEquals(170, GeoUtils.nowrapLL(new Envelope(-190, -189, 0, 1)).getMinX(), 1e-9);
    }

    @Test
    public void geometryHelpers() throws Exception {
        // Values are read as x, y pairs, so four values give two points.
        assertEquals("POINT (1 2)", GeoUtils.writeWkt(GeoUtils.createPoint(1, 2, 3)[0]));
        assertEquals(2, GeoUtils.createPoint(1, 2, 3, 4).length);
        LinearRing ring = GeoUtils.createLinearRing(0, 0, 1, 0, 1, 1, 0, 0);
        assertTrue(ring.isRing());
        // The ring must close back on its first point; the 2x2 square has area 4.
        Polygon square = GeoUtils.createPolygon(0, 0, 2, 0, 2, 2, 0, 2, 0, 0);
        assertEquals(4, square.getArea(), 0);
        assertEquals(square.getEnvelopeInternal(), GeoUtils.toGeometry(new Envelope(0, 2, 0, 2)).getEnvelopeInternal());
        assertEquals(2, GeoUtils.createGeometryCollection(java.util.Arrays.asList(square, GeoUtils.createLineString(0, 0, 1, 1)))
                .getNumGeometries());
        assertEquals(1, GeoUtils.intersection(square, GeoUtils.createPolygon(1, 1, 3, 1, 3, 3, 1, 3, 1, 1)).getArea(), 1e-12);

        assertEquals("POINT (2 1)", GeoUtils.writeWkt(GeoUtils.exchangeXY(GeoUtils.readWkt("POINT (1 2)"))));
        // scaleXY keeps 2 decimals: 1.235 gives 1.24 and -1.2351 gives -1.24.
        assertEquals("POINT (1.24 -1.24)", GeoUtils.writeWkt(GeoUtils.scaleXY(GeoUtils.readWkt("POINT (1.235 -1.2351)"), 2)));
        assertEquals(116.123457, GeoUtils.setLLScale(116.1234565001), 0);
        // A scale of 100 snaps coordinates to a 0.01 grid.
        assertEquals("POINT (1.24 2)", GeoUtils.writeWkt(GeoUtils.reduceGeometryPrecision(GeoUtils.readWkt("POINT (1.2371 2.0001)"), 100)));
    }

    @Test
    public void repairsInvalidPolygons() throws Exception {
        // The bowtie crosses itself at (5,5); the repair keeps both triangles of 25 for an area of
        // 50.
        Geometry bowtie = GeoUtils.readWkt("POLYGON ((0 0, 10 10, 10 0, 0 10, 0 0))");
        Geometry fixed = GeoUtils.validateGeometry(bowtie);
        assertTrue(fixed.isValid());
        assertEquals(50, fixed.getArea(), 1e-9);

        // The repaired bowtie (50) plus the valid 100-unit square gives 150.
        Geometry multi = GeoUtils.readWkt("MULTIPOLYGON (((0 0, 10 10, 10 0, 0 10, 0 0)), ((20 0, 30 0, 30 10, 20 10, 20 0)))");
        Geometry fixedMulti = GeoUtils.validateGeometry(multi);
        assertTrue(fixedMulti.isValid());
        assertEquals(150, fixedMulti.getArea(), 1e-9);

        Geometry valid = GeoUtils.readWkt("POLYGON ((0 0, 0 1, 1 1, 1 0, 0 0))");
        // A polygon that is already valid comes back as the same instance.
        assertTrue(GeoUtils.validateGeometry(valid) == valid);
    }

    @Test
    public void splitsAndDensifies() throws Exception {
        // The splitter crosses x axis at (5,0) and the rising line y = 1 + 0.5(x - 5) meets x = 10
        // at 3.5, so there are three parts.
        List<LineString> parts = GeoUtils.splitLineString((LineString) GeoUtils.readWkt("LINESTRING (0 0, 10 0, 10 10)"),
                (LineString) GeoUtils.readWkt("LINESTRING (5 -1, 5 1, 11 4)"));
        assertEquals(3, parts.size());
        assertEquals("LINESTRING (0 0, 5 0)", GeoUtils.writeWkt(parts.get(0)));
        assertEquals("LINESTRING (10 3.5, 10 10)", GeoUtils.writeWkt(parts.get(2)));

        List<Polygon> halves = GeoUtils.splitPolygon(GeoUtils.readWkt("POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))"),
                GeoUtils.readWkt("LINESTRING (5 -1, 5 11)"));
        assertEquals(2, halves.size());
        assertEquals(50, halves.get(0).getArea(), 1e-9);
        assertEquals(50, halves.get(1).getArea(), 1e-9);

        // Points are added every 3 units along each segment; 10 to 11 is shorter than the step,
        // and the original vertices are kept.
        LineString dense = GeoUtils.refineLineString((LineString) GeoUtils.readWkt("LINESTRING (0 0, 10 0, 11 0)"), 3);
        assertEquals("LINESTRING (0 0, 3 0, 6 0, 9 0, 10 0, 11 0)", GeoUtils.writeWkt(dense));
    }
}
