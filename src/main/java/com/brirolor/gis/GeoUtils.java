/*
 * Static helpers for JTS geometries: coordinate-system transforms through GeoTools, GDAL-backed
 * proj4-to-WKT conversion, and a closed-form pair of conversions between longitude/latitude
 * degrees and a metre-based planar grid whose x span is folded with the bound 2.00375083427892E07.
 * Further helpers swap, round or fold x values, build points, lines, rings, polygons and
 * collections from flat x,y arrays, rebuild invalid polygons, and split lines and polygons. The
 * methods keep no shared state. Most coordinate helpers change the geometry passed in and then
 * call geometryChanged so cached envelopes are refreshed, while translationWrap900913 works on a
 * clone. resolveTowgs chains proj4 parsing, geocentric conversion and a BursaTransformer fit to
 * produce a towgs parameter string.
 */
package com.brirolor.gis;

import com.brirolor.util.Functions;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineSegment;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.util.LineStringExtracter;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;
import com.vividsolutions.jts.io.kml.KMLWriter;
import com.vividsolutions.jts.operation.polygonize.Polygonizer;
import com.vividsolutions.jts.precision.GeometryPrecisionReducer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.gdal.osr.SpatialReference;
import org.geotools.geometry.jts.JTS;
import org.geotools.geometry.jts.JTSFactoryFinder;
import org.geotools.referencing.CRS;
import org.opengis.geometry.MismatchedDimensionException;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GIS Geo util
 * 
 */
public class GeoUtils {

	/**
	 * Read only by the debug output in resolveTowgs.
	 */
	private static final Logger log = LoggerFactory.getLogger(GdalUtils.class);

	public static Geometry transform(Geometry src, String sourceCRS,
			String targetCRS) throws MismatchedDimensionException,
			TransformException, FactoryException {
		// Both strings are authority codes resolved by CRS.decode; a code the factory does not
		// know surfaces as a FactoryException before any coordinate is touched.
		return transform(src, CRS.decode(sourceCRS), CRS.decode(targetCRS));
	}

	public static Geometry transform(Geometry src,
			CoordinateReferenceSystem crs1, CoordinateReferenceSystem crs2)
			throws MismatchedDimensionException, TransformException,
			FactoryException {
		// The MathTransform is looked up on every call; callers transforming many geometries
		// between the same pair can fetch it once and use the MathTransform overload.
		final MathTransform mt = CRS.findMathTransform(crs1, crs2);
		return transform(src, mt);
	}

	public static Geometry transform(Geometry src, MathTransform mt)
			throws MismatchedDimensionException, TransformException {
		// JTS.transform builds and returns a new geometry; src keeps its coordinates.
		return JTS.transform(src, mt);
	}

	public static Coordinate transform(Coordinate src,
			CoordinateReferenceSystem crs1, CoordinateReferenceSystem crs2)
			throws MismatchedDimensionException, TransformException,
			FactoryException {
		final MathTransform mt = CRS.findMathTransform(crs1, crs2);
		return transform(src, mt);
	}

	public static Coordinate transform(Coordinate src, MathTransform mt)
			throws MismatchedDimensionException, TransformException {
		// A fresh target Coordinate is filled, so src is left as it was.
		final Coordinate des = new Coordinate();
		JTS.transform(src, des, mt);
		return des;
	}

	public static double orthodromicDistance(Coordinate coord1,
			Coordinate coord2, CoordinateReferenceSystem crs)
			throws TransformException {
		// Coordinates are read in crs and the distance is measured along its ellipsoid rather than
		// as a planar length.
		return JTS.orthodromicDistance(coord1, coord2, crs);
	}

	public static double metricArea(Geometry geom,
			CoordinateReferenceSystem sourceCRS)
			throws MismatchedDimensionException, NoSuchAuthorityCodeException,
			TransformException, FactoryException {
		// The geometry is first transformed into the fixed code EPSG:23032, and the area is in the
		// units of that system.
		return transform(geom, sourceCRS, CRS.decode("EPSG:23032"))
				.getArea();
	}

	public static Geometry intersection(Geometry geom1, Geometry geom2) {
		return geom1.intersection(geom2);
	}

	public static String toKML(String name, Geometry geom, String style,
			String styleId) {

		// name, style and styleId are concatenated verbatim into the markup, so style must already
		// be a complete KML style element and styleId a style URL such as a fragment reference.
		String kmlHead = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n"
				+ "<Document><name></name>\n"

				+ style

				+ "\n<Placemark><name>" + name
				+ "</name><description></description>\n" + "<styleUrl>"
				+ styleId + "</styleUrl>";

		// The geometry element is written with altitude 0.0 and the Placemark, Document and kml
		// elements opened in kmlHead are closed here.
		return kmlHead + "\n"
				+ KMLWriter.writeGeometry(geom, 0.0)
				+ "\n" + "</Placemark></Document></kml>";
	}

	/**
	 * 用于gis的经纬度精度控制方法<br>
	 * @param lonlat
	 * @return
	 */
	public static double setLLScale(double lonlat) {
		// new BigDecimal(double) takes the exact binary value, then HALF_UP keeps six decimals;
		// 116.3974555 becomes 116.397456 unless its binary form sits just below the midpoint.
		return new BigDecimal(lonlat).setScale(6, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
	}

	/**
	 * proj4 定义转换为 WKT
	 */
	public static String proj2wkt(String proj_crs) {
		// The proj4 text is parsed by GDAL and re-exported as WKT, which is the form GeoTools can
		// parse in getCRSFromProj.
		SpatialReference sr = new SpatialReference();
		sr.ImportFromProj4(proj_crs);
		return sr.ExportToWkt();
	}

	public static CoordinateReferenceSystem getCRSFromProj(String proj_crs)
			throws FactoryException {
		// Bridges proj4 strings to GeoTools: GDAL writes WKT and CRS.parseWKT builds the reference
		// system from it.
		String wkt = proj2wkt(proj_crs);
		return CRS.parseWKT(wkt);
	}

	private static Coordinate[] toGeocentric(String proj, Coordinate[] pnts)
			throws Exception {
		// The source system comes straight from proj; the target below is the same definition with
		// its projection token swapped for geocent.
		CoordinateReferenceSystem crs = getCRSFromProj(proj);

		// The +proj token is replaced by +proj=geocent while every other parameter, such as
		// ellipsoid and datum, is kept. Example: "+proj=longlat +ellps=WGS84" gives idx 0, idx2 at
		// "+ellps", so the result is "+proj=geocent +ellps=WGS84". With no +proj, geocent is
		// prepended; with +proj as the last token, geocent is appended.
		int idx = proj.indexOf("+proj=");
		String geocentProj;

		if (idx == -1) {
			geocentProj = "+proj=geocent " + proj;
		} else {
			String tmp = proj.substring(0, idx);
			int idx2 = proj.indexOf('+', idx + 1);
			if (idx2 == -1) {
				geocentProj = tmp + " +proj=geocent";
			} else {
				// idx2 points at the next '+', so substring(idx2) keeps that sign and the
				// remaining parameters intact.
				geocentProj = tmp + "+proj=geocent " + proj.substring(idx2);
			}
		}

		// Metres are forced so the geocentric x, y, z handed to the Bursa fit share one unit.
		geocentProj += " +units=m";
		CoordinateReferenceSystem targetCRS = getCRSFromProj(geocentProj);

		// Output order matches pnts, which keeps the point pairs in resolveTowgs aligned by index.
		Coordinate[] result = new Coordinate[pnts.length];

		for (int i = 0; i < pnts.length; i++) {
			result[i] = transform(pnts[i], crs, targetCRS);
		}

		return result;
	}

	public static String resolveTowgs(String ef, Coordinate[] efPnts,
			String master, Coordinate[] masPnts) throws Exception {

		// ...两者仅为different coordinate system representation for the same
		// point

		if (efPnts.length != masPnts.length) {
			// Points are matched by index, so both arrays must hold the same number of control
			// points.
			throw new IllegalArgumentException();
		}

		// ... 转化为+proj=geocent（地心坐标）

		efPnts = toGeocentric(ef, efPnts);
		// Both point sets become geocentric XYZ in metres, so the fit below works on comparable
		// Cartesian values.
		masPnts = toGeocentric(master, masPnts);

		// ... 参考坐标转化为double[][]
		double[][] xyz = new double[masPnts.length][3];
		// xyz holds the source (ef) points and tar_xyz the master points, row by row in
		// control-point order.
		for (int i = 0; i < xyz.length; i++) {
			xyz[i][0] = efPnts[i].x;
			xyz[i][1] = efPnts[i].y;
			xyz[i][2] = efPnts[i].z;
		}

		// ... 目标坐标转化为double[][]
		double[][] tar_xyz = new double[masPnts.length][3];
		for (int j = 0; j < xyz.length; j++) {
			tar_xyz[j][0] = masPnts[j].x;
			tar_xyz[j][1] = masPnts[j].y;
			tar_xyz[j][2] = masPnts[j].z;
		}

		// The transformer is built from matched source and target rows; its toWgs84 string is the
		// method's result.
		BursaTransformer btr = new BursaTransformer(xyz, tar_xyz);

		// test
		if (log.isDebugEnabled()) {
			// ... 查看matrix
			log.debug("BT matrix ---------------\n" + btr);

			// Only with debug logging on: the first control point is run through the transformer
			// and its offset from the matching target point is logged as a fit check.
			final int pnt = 0;
			double[] test = xyz[pnt];
			btr.transform(test, 0, 1, 3);

			log.debug(String
					.format(
							"GCP Bursa transformer test => dx=%f, dy=%f, dz=%f\n\tsrc : x=%f, y=%f, z=%f\n\tdes : x=%f, y=%f, z=%f",
							test[0] - tar_xyz[pnt][0],
							test[1] - tar_xyz[pnt][1],
							test[2] - tar_xyz[pnt][2], test[0], test[1],
							test[2], tar_xyz[pnt][0], tar_xyz[pnt][1],
							tar_xyz[pnt][2]));
		}

		// The result is the towgs string produced by the fitted transformer.
		return btr.toWgs84();

	}

	public static double[] transform900913toLL(final double... xy) {
		// The input is cloned, so the caller's array is left unchanged.
		final double[] res = xy.clone();

		// Values are read as x,y pairs; an odd count throws before any conversion.
		if (xy.length % 2 != 0) {
			throw new IllegalArgumentException("Must be xy pair");
		}

		double mercX, mercY;
		int wrapX;

		for (int i = 0; i < res.length; i = i + 2) {
			mercX = res[i];
			mercY = res[i + 1];
			wrapX = 0;

			// Pairs whose y lies beyond the bound cannot be converted and become NaN, NaN rather
			// than throwing, so callers must check for NaN.
			if (Math.abs(mercY) > 2.00375083427892E07) {
				res[i] = Double.NaN;
				res[i + 1] = Double.NaN;
			} else {
				// Each subtraction of the bound adds one to wrapX, and after the
				// radians-to-degrees step wrapX*180 is added back. Example: mercX 3.0E07 becomes
				// 9.9624916572108E06 with wrapX 1, so 180 degrees are added to its converted
				// value. The unnumbered floor step folds the converted value into the range
				// starting at -180 before that addition.
				if (mercX > 0) {
					while (mercX > 2.00375083427892E07) {
						mercX -= 2.00375083427892E07;
						wrapX += 1;
					}
				} else {
					while (mercX < -2.00375083427892E07) {
						mercX += 2.00375083427892E07;
						wrapX -= 1;
					}
				}

				// Meters to degrees
				mercX = mercX / 6.378137E06 * 57.29577951308232;

				// y=0 gives PI/2 - 2*atan(1) = 0, so latitude 0; growing |y| moves the result
				// toward ±90.
				mercY = (Math.PI / 2.0 - 2.0 * Math.atan(Math.exp(-mercY
						/ 6.378137E06))) * 57.29577951308232;

				// 转换经纬度
				mercX = mercX - Math.floor((mercX + 180) / 360) * 360 + wrapX
						* 180;

				// Both outputs go through Functions.scaleDouble with 7 as its second argument.
				res[i + 1] = Functions.scaleDouble(mercY, 7);
				res[i] = Functions.scaleDouble(mercX, 7);

			}
		}

		return res;
	}

	public static void transform900913toLL(final Coordinate... coord) {
		for (Coordinate c : coord) {
			// Each Coordinate is overwritten in place; z is untouched and a NaN result is stored
			// as well.
			double[] xy = transform900913toLL(c.x, c.y);
			c.x = xy[0];
			c.y = xy[1];
		}
	}

	public static Geometry transform900913toLL(Geometry geometry) {
		transform900913toLL(geometry.getCoordinates());
		// Coordinates were edited in place, so geometryChanged is needed for cached values such as
		// the envelope to reflect them.
		geometry.geometryChanged();
		return geometry;
	}

	public static Coordinate nowrap900913(final Coordinate coord) {
		// 对经度进行取余
		double mercX = coord.x;
		// x is folded by the full width 4.00750166855784E07 until it lies within
		// ±2.00375083427892E07. Example: 3.0E07 becomes -1.00750166855784E07. Values already in
		// range are kept and the same Coordinate is returned.
		if (mercX > 0) {
			while (mercX > 2.00375083427892E07) {
				mercX -= 4.00750166855784E07;
			}
		} else {
			while (mercX < -2.00375083427892E07) {
				mercX += 4.00750166855784E07;
			}
		}
		coord.x = mercX;
		return coord;
	}

	/**
	 * 获取 geom 的 wrap 次数
	 * 
	 * @param geom
	 * @return int[min wrap, max wrap]
	 */
	public static int[] wrap900913(final Geometry geom) {
		// Only the envelope of the boundary is used, so the counts depend solely on its min and
		// max x.
		Envelope limit = geom.getBoundary().getEnvelopeInternal();

		double mercX = limit.getMinX();
		int minTimes = 0;
		// Counts how many full widths minX must move to fall within ±2.00375083427892E07, positive
		// east and negative west. Example: minX 5.0E07 needs one subtraction, so minTimes is 1.
		if (mercX > 0) {
			while (mercX > 2.00375083427892E07) {
				mercX -= 4.00750166855784E07;
				minTimes++;
			}
		} else {
			while (mercX < -2.00375083427892E07) {
				mercX += 4.00750166855784E07;
				minTimes--;
			}
		}

		// Same counting for maxX, so a geometry crossing a fold line gets different min and max
		// counts.
		mercX = limit.getMaxX();
		int maxTimes = 0;
		if (mercX > 0) {
			while (mercX > 2.00375083427892E07) {
				mercX -= 4.00750166855784E07;
				maxTimes++;
			}
		} else {
			while (mercX < -2.00375083427892E07) {
				mercX += 4.00750166855784E07;
				maxTimes--;
			}
		}

		return new int[] { minTimes, maxTimes };
	}

	public static Geometry translationWrap900913(final Geometry geom,
			final int wrap) {
		// The clone is shifted, so the caller's geometry stays unchanged; a wrap of -1 moves every
		// x one full width west.
		Geometry res = (Geometry) geom.clone();
		Coordinate[] coords = res.getCoordinates();
		for (Coordinate c : coords) {
			c.x = c.x + wrap * 4.00750166855784E07;
		}
		res.geometryChanged();
		return res;
	}

	public static Geometry nowrap900913(final Geometry geom) {
		Coordinate[] coords = geom.getCoordinates();
		for (final Coordinate c : coords) {
			nowrap900913(c);
		}
		geom.geometryChanged();
		return geom;
	}

	public static Envelope nowrap900913(final Envelope env) {
		// The envelope is turned into a polygon, each corner is folded, and the envelope of the
		// folded corners is returned. Corners folded by different amounts can yield an envelope
		// wider than the input.
		return nowrap900913(toGeometry(env)).getBoundary().getEnvelopeInternal();
	}

	public static Coordinate nowrapLL(final Coordinate coord) {
		// 对经度进行取余
		double lon = coord.x;
		// Longitude is folded in 360-degree steps into -180..180, with both ends kept as they are.
		// Example: 190 becomes -170 and -540 becomes -180.
		if (lon > 0) {
			while (lon > 180) {
				lon -= 360;
			}
		} else {
			while (lon < -180) {
				lon += 360;
			}
		}
		coord.x = lon;
		return coord;
	}

	public static Geometry nowrapLL(final Geometry geom) {
		Coordinate[] coords = geom.getCoordinates();
		for (final Coordinate c : coords) {
			nowrapLL(c);
		}
		geom.geometryChanged();
		return geom;
	}

	public static Envelope nowrapLL(final Envelope env) {
		return nowrapLL(toGeometry(env)).getBoundary().getEnvelopeInternal();
	}

	public static Coordinate exchangeXY(final Coordinate coord) {
		// Swaps x and y in place and returns the same Coordinate, so a second call restores the
		// original order.
		double t = coord.x;
		coord.x = coord.y;
		coord.y = t;
		return coord;
	}

	public static Geometry exchangeXY(final Geometry geom) {
		Coordinate[] coords = geom.getCoordinates();
		for (final Coordinate c : coords) {
			exchangeXY(c);
		}
		geom.geometryChanged();
		return geom;
	}

	public static Geometry scaleXY(final Geometry geom, final int scale) {
		for (final Coordinate c : geom.getCoordinates()) {
			// Each ordinate is rounded HALF_UP to scale decimals from its exact binary value; a
			// negative scale rounds to tens, hundreds and so on; z is untouched.
			c.x = new BigDecimal(c.x).setScale(scale, BigDecimal.ROUND_HALF_UP)
					.doubleValue();
			c.y = new BigDecimal(c.y).setScale(scale, BigDecimal.ROUND_HALF_UP)
					.doubleValue();
		}

		geom.geometryChanged();
		return geom;
	}

	public static double[] transformLLto900913(final double... xy) {
		// The clone keeps the caller's array intact; pairs are x=longitude, y=latitude.
		final double[] res = xy.clone();

		if (xy.length % 2 != 0) {
			throw new IllegalArgumentException("Must be xy pair");
		}

		double lon, lat;
		int wrapX;

		for (int i = 0; i < res.length; i = i + 2) {
			lat = res[i + 1];
			lon = res[i];
			wrapX = 0;

			// At ±90 the logarithm below would be infinite, so such pairs become NaN, NaN.
			if (Math.abs(lat) >= 90.0) {
				res[i] = Double.NaN;
				res[i + 1] = Double.NaN;
			} else {

				// wrapX 用于记录变化次数
				if (lon > 0) {
					// Each 180 degrees removed from lon is counted in wrapX and added back as
					// wrapX times 2.00375083427892E07 metres. Example: lon 200 gives 20 with wrapX
					// 1, so x is the value for 20 degrees plus 2.00375083427892E07.
					while (lon > 180.0) {
						lon -= 180.0;
						wrapX += 1;
					}
				} else {
					while (lon < -180.0) {
						lon += 180.0;
						wrapX -= 1;
					}
				}

				// Degrees times 0.017453292519943295 times 6.378137E06 gives x in metres; 1 degree
				// gives about 111319.49.
				lon = lon * 0.017453292519943295 * 6.378137E06
						+ wrapX * 2.00375083427892E07;

				lat = lat * 0.017453292519943295;
				// Latitude 0 gives log(1/1)=0, so y is 0; the sign of y follows the sign of
				// latitude.
				lat = 3.1890685E06
						* Math.log((1 + Math.sin(lat)) / (1 - Math.sin(lat)));

				// Both outputs go through Functions.scaleDouble with 3 as its second argument.
				res[i] = Functions.scaleDouble(lon, 3);
				res[i + 1] = Functions.scaleDouble(lat, 3);
			}
		}

		return res;
	}

	public static void transformLLto900913(final Coordinate... coord) {
		for (Coordinate c : coord) {
			double[] xy = transformLLto900913(c.x, c.y);
			c.x = xy[0];
			c.y = xy[1];
		}
	}

	public static void transformLLto900913(final Geometry geom) {
		transformLLto900913(geom.getCoordinates());
		geom.geometryChanged();
	}

	public static Envelope transformLLto900913(final Envelope env) {
		// Corners go in as two x,y pairs; the returned array is read back as minX, minY, maxX,
		// maxY, and Envelope reorders them so the smaller value of each axis is the min.
		final double[] corners = { env.getMinX(), env.getMinY(), env.getMaxX(),
				env.getMaxY() };
		final double[] result = transformLLto900913(corners);
		// A NaN corner from a pole latitude is passed on into the new Envelope unchanged.
		return new Envelope(result[0], result[2], result[1], result[3]);
	}

	public static Envelope transform900913toLL(final Envelope env) {
		final double[] corners = { env.getMinX(), env.getMinY(), env.getMaxX(),
				env.getMaxY() };
		final double[] result = transform900913toLL(corners);
		return new Envelope(result[0], result[2], result[1], result[3]);
	}

	/**
	 * Envelope -> Polygon
	 * 
	 * @param envelope
	 * @return
	 */
	public static Polygon toGeometry(final Envelope envelope) {
		// Builds a closed five-point rectangle polygon from the envelope corners.
		return JTS.toGeometry(envelope);
	}

	/**
	 * 创建点
	 * 
	 * @param xy
	 *            x,y数据
	 * @return
	 */
	public static Point[] createPoint(final double... xy) {
		return createPoint(null, xy);
	}

	/**
	 * 创建点
	 * 
	 * @param geofact
	 *            Geometry工厂,可为null,则建立默认工厂
	 * @param xy
	 *            x,y数据
	 * @return
	 */
	public static Point[] createPoint(final GeometryFactory geofact,
			final double... xy) {
		// A null factory falls back to the GeoTools default factory; the same rule is used by
		// every create method below.
		final GeometryFactory factory = geofact != null ? geofact
				: JTSFactoryFinder.getGeometryFactory();
		// Integer division drops a trailing odd value, so five numbers give two points.
		Point[] points = new Point[xy.length / 2];
		
		int pos = 0;
		for (int i = 0; i < points.length; i++) {
			// Java evaluates arguments left to right, so the first pos++ supplies x and the second
			// y.
			points[i] = factory.createPoint(new Coordinate(xy[pos++],
					xy[pos++]));
		}
		return points;
	}

	/**
	 * 创建线
	 * 
	 * @param xy
	 *            x,y数据
	 * @return
	 */
	public static LineString createLineString(final double... xy) {
		return createLineString(null, xy);
	}

	/**
	 * 创建线
	 * 
	 * @param geofact
	 *            Geometry工厂,可为null,则建立默认工厂
	 * @param xy
	 *            x,y数据
	 * @return
	 */
	public static LineString createLineString(final GeometryFactory geofact,
			final double... xy) {
		final GeometryFactory factory = geofact != null ? geofact
				: JTSFactoryFinder.getGeometryFactory();
		// Same pairing as createPoint; JTS rejects a line with exactly one point.
		Coordinate[] coordinates = new Coordinate[xy.length / 2];

		int pos = 0;
		for (int i = 0; i < coordinates.length; i++) {
			coordinates[i] = new Coordinate(xy[pos++], xy[pos++]);
		}
		return factory.createLineString(coordinates);
	}

	/**
	 * 创建线圈
	 * 
	 * @param xy
	 *            x,y数据
	 * @return
	 */
	public static LinearRing createLinearRing(final double... xy) {
		return createLinearRing(null, xy);
	}

	/**
	 * 创建线圈
	 * 
	 * @param geofact
	 *            Geometry工厂,可为null,则建立默认工厂
	 * @param xy
	 *            x,y数据
	 * @return
	 */
	public static LinearRing createLinearRing(final GeometryFactory geofact,
			final double... xy) {
		final GeometryFactory factory = geofact != null ? geofact
				: JTSFactoryFinder.getGeometryFactory();
		// A ring must be closed and needs at least four points, so a unit square takes ten values:
		// 0,0,1,0,1,1,0,1,0,0.
		Coordinate[] coordinates = new Coordinate[xy.length / 2];

		int pos = 0;
		for (int i = 0; i < coordinates.length; i++) {
			coordinates[i] = new Coordinate(xy[pos++], xy[pos++]);
		}
		// JTS throws IllegalArgumentException for an open ring or one with fewer than four points.
		return factory.createLinearRing(coordinates);
	}

	/**
	 * 创建多边形
	 * 
	 * @param xy
	 *            x,y数据
	 * @return
	 */
	public static Polygon createPolygon(final double... xy) {
		return createPolygon(null, xy);
	}

	/**
	 * 创建多边形
	 * 
	 * @param geofact
	 *            Geometry工厂,可为null,则建立默认工厂
	 * @param xy
	 *            x,y数据
	 * @return
	 */
	public static Polygon createPolygon(final GeometryFactory geofact,
			final double... xy) {
		final GeometryFactory factory = geofact != null ? geofact
				: JTSFactoryFinder.getGeometryFactory();
		// The ring is built with the same factory as the polygon, and the polygon gets a shell
		// only, with no holes.
		return factory.createPolygon(createLinearRing(factory, xy));
	}

	/**
	 * 创建几何集合
	 * 
	 * @param geom
	 * @return
	 */
	public static GeometryCollection createGeometryCollection(
			Collection<Geometry> geom) {
		// A null collection is passed on as a null array instead of throwing here.
		return createGeometryCollection(null, geom != null ? geom
				.toArray(new Geometry[geom.size()]) : null);
	}

	/**
	 * 创建几何集合
	 * 
	 * @param geom
	 * @return
	 */
	public static GeometryCollection createGeometryCollection(Geometry[] geom) {
		return createGeometryCollection(null, geom);
	}

	/**
	 * 创建几何集合
	 * 
	 * @param geofact
	 * @param geom
	 * @return
	 */
	public static GeometryCollection createGeometryCollection(
			GeometryFactory geofact, Geometry[] geom) {
		final GeometryFactory factory = geofact != null ? geofact
				: JTSFactoryFinder.getGeometryFactory();
		return factory.createGeometryCollection(geom);
	}

	/**
	 * @param geom
	 * @param scale
	 *            the scale factor of the precision model;
	 * @return
	 */
	public static Geometry reduceGeometryPrecision(final Geometry geom,
			double scale) {
		// PrecisionModel(scale) places coordinates on a grid of 1/scale; scale 1000 rounds to
		// 0.001, and the reducer returns a new geometry.
		GeometryPrecisionReducer reducer = new GeometryPrecisionReducer(
				new PrecisionModel(scale));
		return reducer.reduce(geom);
	}

	/**
	 * Repairs an invalid polygon or multipolygon by re-polygonizing its
	 * rings.
	 * 
	 * @param geom
	 * @return
	 */
	public static Geometry validateGeometry(final Geometry geom) {
		// Only Polygon and MultiPolygon are repaired; any other type is returned as given.
		if (geom instanceof Polygon) {
			// A valid input is normalized in place and the same instance returned, so the caller's
			// object changes.
			if (geom.isValid()) {
				geom.normalize(); // validate does not pick up rings in the wrong order - this
				// will fix that
				return geom; // If the polygon is valid just return it
			}
			// Every ring of the invalid polygon is fed to the polygonizer, and the faces it finds
			// are combined in unionPolygons.
			Polygonizer polygonizer = new Polygonizer();
			addPolygonRings((Polygon) geom, polygonizer);
			return unionPolygons((Collection<Polygon>) polygonizer
					.getPolygons());
		} else if (geom instanceof MultiPolygon) {
			if (geom.isValid()) {
				geom.normalize(); // validate does not pick up rings in the wrong order - this
				// will fix that
				return geom; // If the multipolygon is valid just return it
			}
			Polygonizer polygonizer = new Polygonizer();
			// Parts are visited from last to first; each part is cast to Polygon, which holds for
			// MultiPolygon members.
			for (int n = geom.getNumGeometries(); n-- > 0;) {
				addPolygonRings((Polygon) geom.getGeometryN(n), polygonizer);
			}
			return unionPolygons((Collection<Polygon>) polygonizer
					.getPolygons());
		} else {
			return geom; // other geometry types are returned unchanged
		}
	}

	public static Geometry readWkt(final CharSequence geom)
			throws ParseException {
		return new WKTReader().read(geom.toString());
	}

	public static Geometry readWkt(final GeometryFactory geofact,
			final CharSequence geom) throws ParseException {
		return new WKTReader(geofact).read(geom.toString());
	}

	public static String writeWkt(final Geometry geom) {
		return new WKTWriter().write(geom);
	}

	private static void addPolygonRings(Polygon polygon, Polygonizer polygonizer) {
		// The exterior and each interior ring are added as separate linework; holes come back as
		// faces that unionPolygons removes.
		addRing(polygon.getExteriorRing(), polygonizer);
		for (int n = polygon.getNumInteriorRing(); n-- > 0;) {
			addRing(polygon.getInteriorRingN(n), polygonizer);
		}
	}

	private static void addRing(LineString ring, Polygonizer polygonizer) {
		// A LinearRing is recreated as a plain LineString over the same coordinate sequence before
		// the union below.
		if (ring instanceof LinearRing) {
			ring = ring.getFactory().createLineString(
					ring.getCoordinateSequence());
		}

		// The union with a point on the ring makes JTS node the line at its self-intersections,
		// giving the polygonizer properly split edges.
		polygonizer.add(ring.union(ring.getFactory().createPoint(
				ring.getCoordinateN(0))));
	}

	private static Geometry unionPolygons(Collection<Polygon> polygons) {
		// No faces gives null, so callers of validateGeometry must handle a null result for input
		// that forms no area.
		switch (polygons.size()) {
		case 0:
			return null;
		case 1:
			return polygons.iterator().next();
		default:
			Iterator<Polygon> pIt = polygons.iterator();
			Geometry g = pIt.next();
			while (pIt.hasNext()) {
				// symDifference makes overlapping faces cancel, so a shell face combined with a
				// hole face leaves the shell with that hole cut out.
				g = g.symDifference(pIt.next());
			}
			return g;
		}
	}

	/**
	 * Splits a LineString by another LineString.<br>
	 * 
	 * Note: the {@link LineString} <code>cutline</code> <b>cannot</b> contain
	 * duplicate vertices!
	 * 
	 * @param ls
	 *            linestring to split.
	 * @param cutline
	 *            linestring that is used for splitting, cannot contain
	 *            duplicate vertices.
	 * @return List of LineStrings that are splitted.
	 */
	public static List<LineString> splitLineString(LineString ls,
			LineString cutline) {
		List<LineString> result = new ArrayList<LineString>();
		// convert cutline to list of LineSegments
		List<LineSegment> cutSegments = new ArrayList<LineSegment>();
		// Cutline vertices become consecutive segments; n vertices give n-1 segments.
		for (int i = 1; i < cutline.getCoordinates().length; i++) {
			cutSegments.add(new LineSegment(
					cutline.getCoordinates()[i - 1], cutline.getCoordinates()[i]));
		}

		// convert linestring to list of LineSegments
		List<LineSegment> lineSegments = new ArrayList<LineSegment>();
		for (int i = 1; i < ls.getCoordinates().length; i++) {
			lineSegments.add(new LineSegment(
					ls.getCoordinates()[i - 1], ls.getCoordinates()[i]));
		}

		// calculate intersections
		final Map<Integer, List<Intersection>> segmentsByIndex = new HashMap<Integer, List<Intersection>>();
		// Every cut segment is tested against every segment of ls, and hits are grouped by the
		// index of the ls segment they fall on.
		for (LineSegment segment : cutSegments) {
			for (int i = 0; i < lineSegments.size(); i++) {
				LineSegment lineSeg = lineSegments.get(i);

				// A crossing gives one point and no contact gives null; the distance from
				// lineSeg.p0 fixes the order of cuts along that segment.
				Coordinate intersection = lineSeg.intersection(segment);

				if (intersection != null) {
					List<Intersection> c = segmentsByIndex.get(i);
					if (c == null) {
						c = new ArrayList<Intersection>();
						segmentsByIndex.put(i, c);
					}
					Intersection is = new Intersection();
					is.index = i;
					is.distance = intersection.distance(lineSeg.p0);
					is.point = intersection;
					c.add(is);
					// Sorting after each insert keeps every list ordered by distance from its
					// segment start, the order the rebuild loop relies on.
					Collections.sort(c);
				}
			}
		}
		// ok now we have a number of line segments and some positions to cut
		// them at. Rebuild them.
		final GeometryFactory gf = new GeometryFactory();
		final List<Coordinate> coords = new ArrayList<Coordinate>();
		// Vertices accumulate into the current piece; at each cut the piece is closed at the cut
		// point and a new piece starts there. Example: ls (0,0)-(10,0) cut by (5,-1)-(5,1) yields
		// (0,0)-(5,0) and (5,0)-(10,0).
		for (int i = 0; i < lineSegments.size(); i++) {
			final LineSegment seg = lineSegments.get(i);
			coords.add(seg.p0);
			final List<Intersection> intersections = segmentsByIndex.get(i);
			if (intersections != null) {
				for (final Intersection pt : intersections) {
					coords.add(pt.point);
					result.add(gf.createLineString(coords.toArray(new Coordinate[coords
							.size()])));
					coords.clear();
					coords.add(pt.point);
				}
			}
		}
		// The last vertex of ls closes the final piece; an ls with fewer than two coordinates has
		// no segments and throws IndexOutOfBoundsException here.
		coords.add(lineSegments.get(lineSegments.size() - 1).p1);
		result.add(gf.createLineString(coords.toArray(new Coordinate[coords
				.size()])));

		return result;
	}

	/**
	 * Used to save the intersection points in.
	 */
	private final static class Intersection implements Comparable {
		/**
		 * Index of the ls segment the point lies on; it is the first sort key.
		 */
		int index;
		double distance;
		Coordinate point;

		public final int compareTo(Object o) {
			// order by segment index, then by distance from the segment start;
			// never returns 0
			final Intersection pt = (Intersection) o;
			// Lower segment index sorts first, then the smaller distance; equal distances give 1,
			// so compareTo never returns 0.
			int i = index - pt.index;
			if (i == 0) {
				i = distance - pt.distance < 0d ? -1 : 1;
			}
			return i;
		}
	}

	@SuppressWarnings("unchecked")
	public static List<Polygon> splitPolygon(Geometry poly1, Geometry poly2) {
		// The union nodes poly2 against the boundary of poly1, so every crossing becomes a vertex
		// of the linework.
		final Geometry nodedLines = poly1.getBoundary().union(poly2);
		Polygonizer plgnzr = new Polygonizer();
		// Polygonizing the noded lines yields every closed face, including faces of poly2 that lie
		// outside poly1.
		plgnzr.add(LineStringExtracter.getLines(nodedLines));
		Collection<Polygon> polys = plgnzr.getPolygons();
		final Geometry newpolys = nodedLines.getFactory()
				.createGeometryCollection(GeometryFactory.toPolygonArray(polys));

		List<Polygon> intersections = new ArrayList<Polygon>();
		for (int i = 0; i < newpolys.getNumGeometries(); i++) {

			Polygon poly = (Polygon) newpolys.getGeometryN(i);
			// Only faces whose interior point is inside poly1 are kept. Example: a square union a
			// line across it gives two faces, each returned.
			if (poly1.contains(poly.getInteriorPoint())) {
				intersections.add(poly);
			}
		}
		return intersections;
	}

	/**
	 * Algorithm creates new points on the edges of a linestring according to a
	 * max maxDistance.
	 * 
	 * @param ls
	 * @param maxDistance
	 * @return
	 */
	public static LineString refineLineString(LineString ls, double maxDistance) {
		List<Coordinate> pts = new ArrayList<Coordinate>();
		List<LineSegment> segments = new ArrayList<LineSegment>();
		// bouw een klein object rond lijnstukken uit de linestring
		for (int i = 1; i < ls.getCoordinates().length; i++) {
			// Consecutive vertices become segments; a line with fewer than two coordinates gives
			// none and the result is an empty line string.
			segments.add(new LineSegment(
					ls.getCoordinates()[i - 1], ls.getCoordinates()[i]));
		}

		boolean first = true;

		for (final LineSegment segment : segments) {
			if (first) {
				pts.add(new Coordinate(segment.p0));
				first = false;
			}
			// bepaal nodige punten(indien nodig) en voeg toe
			if (segment.getLength() > maxDistance) {

				// loopvalue is maxDistance as a fraction of the segment length. Example: length 10
				// and maxDistance 3 give 0.3, so points are added at fractions 0.3, 0.6 and 0.9.
				double loopvalue = 1.0 / (segment.getLength() / maxDistance);
				// Segments no longer than maxDistance skip this loop and keep only their
				// endpoints.
				for (double j = loopvalue; j < 1.0; j += loopvalue) {
					Coordinate c = segment.pointAlong(j);
					pts.add(new Coordinate(c));
				}
			}

			// Each segment end is added once; it also acts as the start of the next segment, so
			// shared vertices are not repeated, and every point is copied so the result shares no
			// Coordinate with ls.
			pts.add(new Coordinate(segment.p1));
		}
		return new GeometryFactory().createLineString(pts.toArray(new Coordinate[pts.size()]));

	}
}
