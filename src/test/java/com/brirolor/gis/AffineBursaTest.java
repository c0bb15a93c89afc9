/*
 * Tests AffineTransform2D built from seven parameters and from one, two or three control-point
 * pairs, applied to a Coordinate, an array and a geometry. Also tests BursaTransformer, which must
 * recover seven parameters from pairs produced by the local bursa formula, transform points, and
 * print a towgs84 string that does not depend on the locale.
 */
package com.brirolor.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.util.Locale;

import org.junit.Test;

public class AffineBursaTest {

    @Test
    public void affineFromParametersAndControlPoints() throws Exception {
        Coordinate c = new Coordinate(4, 6);
        // With these parameters (4,6) comes out as (2,3), so the first two values divide x and y.
        new AffineTransform2D(2, 2, 0, 0, 0, 0, 0).transform(c);
        assertEquals(2, c.x, 1e-12);
        assertEquals(3, c.y, 1e-12);

        double[] xy = {1, 0, 5, 5};
        // A quarter-turn sends (1,0) to (0,-1), and only the first pair is moved: xy[2] stays 5.
        new AffineTransform2D(1, 1, 0, 0, Math.PI / 2, 0, 0).transform(xy, 0, 1, 2);
        assertEquals(0, xy[0], 1e-12);
        assertEquals(-1, xy[1], 1e-12);
        assertEquals(5, xy[2], 0);

        // one pair: shift only
        Coordinate p = new Coordinate(1, 1);
        // Null stands for each unused pair, and a single pair gives only the shift (3,4).
        new AffineTransform2D(new Coordinate(0, 0), new Coordinate(3, 4), null, null, null, null).transform(p);
        assertEquals(new Coordinate(4, 5), p);

        // two pairs: scale and shift per axis
        p = new Coordinate(2, 2);
        // Per axis, x scale (12-10)/(1-0) = 2 and y scale (13-10)/(1-0) = 3, so (2,2) goes to
        // (10+4, 10+6) = (14,16).
        new AffineTransform2D(new Coordinate(0, 0), new Coordinate(10, 10), new Coordinate(1, 1), new Coordinate(12, 13),
                null, null).transform(p);
        assertEquals(new Coordinate(14, 16), p);

        // three pairs: full affine, applied to a geometry
        Geometry g = GeoUtils.readWkt("LINESTRING (1 1, 2 0)");
        // The x axis maps to (2,0) and the y axis to (1,3), so (1,1) goes to (10+2+1, 10+3) =
        // (13,13) and (2,0) goes to (14,10).
        new AffineTransform2D(new Coordinate(0, 0), new Coordinate(10, 10), new Coordinate(1, 0), new Coordinate(12, 10),
                new Coordinate(0, 1), new Coordinate(11, 13)).transform(g);
        assertEquals("LINESTRING (13 13, 14 10)", GeoUtils.writeWkt(g));
        assertEquals(14, g.getEnvelopeInternal().getMaxX(), 1e-9);
    }

    /**
     * Small-angle seven-parameter form, with m as the full scale factor near 1 and rotations in
     * radians.
     */
    private static double[] bursa(double[] p, double dx, double dy, double dz, double m, double rx, double ry, double rz) {
        return new double[] {dx + m * p[0] + rz * p[1] - ry * p[2], dy - rz * p[0] + m * p[1] + rx * p[2],
                dz + ry * p[0] - rx * p[1] + m * p[2]};
    }

    @Test
    public void bursaFitTransformAndTowgs84() {
        double[][] src = {{-2148000, 4426000, 4044000}, {-2300000, 4900000, 3400000}, {-1900000, 5200000, 3100000},
                {-2500000, 4500000, 3800000}};
        double[][] des = new double[src.length][];
        for (int i = 0; i < src.length; i++) {
            // Targets are made from known parameters, so the fit below should give those values
            // back.
            des[i] = bursa(src[i], 15.8, -154.4, -82.3, 1 + 5e-6, 2e-6, -3e-6, 1e-6);
        }
        // Four pairs give twelve equations for the seven unknowns.
        BursaTransformer bt = new BursaTransformer(src, des);
        assertEquals(15.8, bt.getDx(), 1e-3);
        assertEquals(-154.4, bt.getDy(), 1e-3);
        assertEquals(1 + 5e-6, bt.getM(), 1e-10);
        assertEquals(-3e-6, bt.getRy(), 1e-10);

        double[] xyz = src[1].clone();
        bt.transform(xyz, 0, 1, 3);
        assertEquals(des[1][2], xyz[2], 1e-3);
        String towgs = bt.toWgs84();
        assertTrue(towgs, towgs.startsWith("+towgs84=15.8"));
        assertEquals(7, towgs.split(",").length);

        // One pair gives a shift of (1,2,3), and the expected string has only three values.
        BursaTransformer shift = new BursaTransformer(new double[][] {{1, 2, 3}}, new double[][] {{2, 4, 6}});
        Locale locale = Locale.getDefault();
        // German formatting would put commas in decimals, so the expected dots show the output
        // ignores the default locale; the finally block puts the old locale back.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("+towgs84=1.000000,2.000000,3.000000", shift.toWgs84());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void bursaRefusesUnpairedPoints() {
        // One source point against two targets must be refused.
        new BursaTransformer(new double[][] {{1, 2, 3}}, new double[][] {{1, 2, 3}, {4, 5, 6}});
    }
}
