/*
 * Stand-in for GeoTools' org.geotools.geometry.jts.JTS (not served by a registry): only the members
 * this project calls, transforming JTS coordinates through GeoAPI math transforms and measuring
 * distances with Apache SIS's GeodeticCalculator.
 */
package org.geotools.geometry.jts;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

import org.apache.sis.geometry.DirectPosition2D;
import org.apache.sis.referencing.GeodeticCalculator;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

public final class JTS {

    private JTS() {
    }

    /**
     * Returns a transformed copy; src is left as is.
     */
    public static Geometry transform(Geometry src, MathTransform mt) throws TransformException {
        Geometry res = (Geometry) src.clone();
        for (Coordinate c : res.getCoordinates()) {
            transform(c, c, mt);
        }
        res.geometryChanged();
        return res;
    }

    /**
     * Transforms src into des; z is read when the source is 3D and written when the target is.
     */
    public static Coordinate transform(Coordinate src, Coordinate des, MathTransform mt) throws TransformException {
        int srcDim = mt.getSourceDimensions();
        int tgtDim = mt.getTargetDimensions();
        double[] pt = new double[Math.max(srcDim, tgtDim)];
        pt[0] = src.x;
        pt[1] = src.y;
        if (srcDim > 2) {
            pt[2] = Double.isNaN(src.z) ? 0 : src.z;
        }
        mt.transform(pt, 0, pt, 0, 1);
        des.x = pt[0];
        des.y = pt[1];
        des.z = tgtDim > 2 ? pt[2] : Double.NaN;
        return des;
    }

    /**
     * Geodesic distance in metres on the ellipsoid of crs; the coordinates follow crs's axis order.
     */
    public static double orthodromicDistance(Coordinate p1, Coordinate p2, CoordinateReferenceSystem crs)
            throws TransformException {
        GeodeticCalculator calculator = GeodeticCalculator.create(crs);
        calculator.setStartPoint(new DirectPosition2D(crs, p1.x, p1.y));
        calculator.setEndPoint(new DirectPosition2D(crs, p2.x, p2.y));
        return calculator.getGeodesicDistance();
    }

    public static Polygon toGeometry(Envelope e) {
        return JTSFactoryFinder.getGeometryFactory().createPolygon(new Coordinate[] {
                new Coordinate(e.getMinX(), e.getMinY()), new Coordinate(e.getMinX(), e.getMaxY()),
                new Coordinate(e.getMaxX(), e.getMaxY()), new Coordinate(e.getMaxX(), e.getMinY()),
                new Coordinate(e.getMinX(), e.getMinY()) });
    }
}
