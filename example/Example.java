/*
 * Exercises the GIS library end to end and prints each result: an EPSG point transform, the
 * geodesic length of one degree of latitude, the metric area of a small degree square, PROJ.4 to
 * WKT conversion, a spherical Mercator round trip, a towgs84 fit from point pairs, and an affine
 * map built from three control-point pairs.
 */
import com.brirolor.gis.AffineTransform2D;
import com.brirolor.gis.GeoUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.util.Arrays;

import org.geotools.referencing.CRS;

/**
 * Calls the library as a user would and prints what it got.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Latitude comes first because EPSG:4326 follows its authority's latitude/longitude axis
        // order.
        Geometry p = GeoUtils.readWkt("POINT (39.9 116.4)");
        System.out.println("EPSG:4326 -> EPSG:3857: " + GeoUtils.transform(p, "EPSG:4326", "EPSG:3857"));
        System.out.println("one degree of latitude (m): " + GeoUtils.orthodromicDistance(
                new Coordinate(30, 116), new Coordinate(31, 116), CRS.decode("EPSG:4326")));
        Geometry square = GeoUtils.readWkt("POLYGON ((45 9, 45.01 9, 45.01 9.01, 45 9.01, 45 9))");
        System.out.println("metricArea (m2): " + GeoUtils.metricArea(square, CRS.decode("EPSG:4326")));
        // Only the text up to the first comma of the WKT is printed.
        System.out.println("proj2wkt: " + GeoUtils.proj2wkt("+proj=longlat +ellps=krass +no_defs").split(",")[0]);
        // Longitude 116.4, latitude 39.9 goes to metres and is fed straight back to get degrees
        // again.
        double[] merc = GeoUtils.transformLLto900913(116.4, 39.9);
        System.out.println("lon/lat -> 900913: " + Arrays.toString(merc)
                + " -> back: " + Arrays.toString(GeoUtils.transform900913toLL(merc)));

        String krass = "+proj=longlat +ellps=krass +towgs84=15.8,-154.4,-82.3";
        String wgs = "+proj=longlat +datum=WGS84";
        // Krassovsky places, each moved into WGS 84 by the loop below, give matched point pairs
        // for the fit.
        Coordinate[] ef = { new Coordinate(0, 0), new Coordinate(90, 30), new Coordinate(-90, -30), new Coordinate(180, 60), new Coordinate(45, -60) };
        Coordinate[] mas = new Coordinate[ef.length];
        for (int i = 0; i < ef.length; i++) {
            mas[i] = GeoUtils.transform(ef[i], GeoUtils.getCRSFromProj(krass), GeoUtils.getCRSFromProj(wgs));
        }
        // Fits datum parameters from the pairs that the loop just built.
        System.out.println("resolveTowgs: " + GeoUtils.resolveTowgs(krass, ef, wgs, mas));

        Coordinate c = new Coordinate(1, 1);
        // The pairs send (0,0) to (10,10), (1,0) to (12,10) and (0,1) to (10,13), so x' = 10 + 2x
        // and y' = 10 + 3y.
        new AffineTransform2D(new Coordinate(0, 0), new Coordinate(10, 10),
                new Coordinate(1, 0), new Coordinate(12, 10), new Coordinate(0, 1), new Coordinate(10, 13)).transform(c);
        // transform changed c in place, so (1,1) prints as (12,13).
        System.out.println("affine (1,1): " + c);
    }
}
