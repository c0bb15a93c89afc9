/*
 * Corrects longitude/latitude geometries with a piecewise affine map built from control points.
 * Where no control triangle applies, it falls back to a GCJ/WGS pointer conversion. Control points
 * are added one by one or from CSV. On the first adjustment or KML export, triangles are built
 * from the measured positions, with one AffineTransform2D per triangle. Every adjuest overload
 * funnels into adjuest(Geometry). reversed selects both the CSV column order and the direction of
 * the fallback conversion.
 */
package com.brirolor.gis;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.gis.EvilTransform.GCJPointer;
import net.gis.EvilTransform.WGSPointer;

import org.apache.commons.io.IOUtils;
import org.geotools.geometry.jts.JTSFactoryFinder;

public class GcjLLAdjust {

    final private boolean reversed;

    /**
     * 创建高德坐标块
     */
    public GcjLLAdjust() {
        // Without a triangulation, addGcp throws, so this instance only performs the GCJ-to-WGS
        // fallback.
        this(null, false);
    }

    /**
     * 创建用于更正坐标的三角形
     *
     * @param triangulation 三角形计算工具
     * @param reversed      坐标调整方向
     */
    public GcjLLAdjust(Triangulation triangulation, boolean reversed) {
        this.triangulation = triangulation;
        this.reversed = reversed;
    }

    private final Triangulation triangulation;

    /**
     * A Coordinate that links back to its control point, so triangle vertices can be cast back to
     * find their targets. This requires the triangulation to return the same coordinate objects it
     * was given.
     */
    private final class GcpCoordinate extends Coordinate {
        final Gcp gcp;

        public GcpCoordinate(Coordinate coord, Gcp gcp) {
            this.x = coord.x;
            this.y = coord.y;
            this.gcp = gcp;
        }
    }

    private final class Gcp {
        /**
         * coord is the measured position and target is the true one, so each triangle's transform
         * maps measured positions to true ones.
         */
        final GcpCoordinate coord;
        final Coordinate target;

        public Gcp(Coordinate coord, Coordinate target) {
            this.coord = new GcpCoordinate(coord, this);
            this.target = target;
        }
    }

    //缓存GCP
    private final List<Gcp> gcps = new ArrayList<>();

    //GCP组成的Delaunay网
    private Geometry[] triangles;
    //每个三角形对应的变换
    private AffineTransform2D[] transforms;

    /**
     * Called only while triangles is null. Returns false with fewer than three control points.
     * Otherwise it triangulates all measured coordinates and fits transforms index-aligned with
     * triangles.
     */
    private boolean prepareTriangles() throws Exception {

        if (triangles == null) {
            if (gcps.size() < 3) {
                return false;
            }
            triangles = new Geometry[0];

        }

        //生成三角形
        Coordinate[] coordinates = new Coordinate[gcps.size()];

        int j = 0;
        for (Gcp gcp : gcps) {
            coordinates[j++] = gcp.coord;
        }
        triangles = triangulation.triangulate(coordinates);

        //生成每个三角形的转换参数
        transforms = new AffineTransform2D[triangles.length];
        for (int i = 0; i < triangles.length; i++) {
            Geometry triangle = triangles[i];
            Coordinate[] triangleCoordinates = triangle.getCoordinates();
            // The first three vertices are the triangle's corners; a closed ring repeats the first
            // as a fourth.
            GcpCoordinate p1 = (GcpCoordinate) triangleCoordinates[0];
            GcpCoordinate p2 = (GcpCoordinate) triangleCoordinates[1];
            GcpCoordinate p3 = (GcpCoordinate) triangleCoordinates[2];

            transforms[i] = new AffineTransform2D(
                    p1, p1.gcp.target,
                    p2, p2.gcp.target,
                    p3, p3.gcp.target
            );
        }

        return true;
    }

    /**
     * 清除缓存,会在下次调整时重新计算,可用于多个瓦片切割调整时候
     */
    public void clean() {
        // Control points are cleared too, so they must be added again before the next adjustment
        // can use triangles.
        transforms = null;
        triangles = null;
        gcps.clear();
    }

    /**
     * 增加控制点
     *
     * @param trueCoord     标准坐标
     * @param adjuestedCoor 测量坐标
     */
    public void addGcp(Coordinate trueCoord, Coordinate adjuestedCoor) {
        if (triangulation == null) {
            throw new IllegalArgumentException("No triangulation");
        }

        // The arguments are swapped: the measured point becomes the source and the true point the
        // target.
        gcps.add(new Gcp(adjuestedCoor, trueCoord));
    }

    /**
     * 从CSV格式文件读取控制点,首列不为1的行结束读取
     *
     * @param csv     csv文件
     * @param charset 字符集
     */
    public void addGcps(File csv, String charset) throws IOException {
        try (FileInputStream stream = new FileInputStream(csv)) {
            int line = 0;
            lines:
            for (String s : IOUtils.readLines(stream, charset)) {
                // The first line is a header.
                if (line++ == 0) {
                    continue;
                }

                double[] xy = new double[4];
                int i = 0;

                int j = 0;
                for (String v : s.split(",")) {
                    v = v.trim();

                    if (j++ == 0) {
                        // A first column other than 1, including an empty line, stops reading the
                        // whole file, not just this line.
                        if (!"1".equals(v)) {
                            break lines;
                        }
                    } else {
                        double d;
                        try {
                            d = Double.parseDouble(v);
                        } catch (NumberFormatException e) {
                            // A value that fails to parse is retried without its last character,
                            // so 12.5x becomes 12.5. If that also fails, the exception propagates.
                            d = Double.parseDouble(v.substring(0, v.length() - 1));
                        }
                        // Only four numeric columns fit: a fifth overflows xy, and missing ones
                        // stay 0.
                        xy[i++] = d;
                    }
                }

                if (!reversed) {
                    addGcp(new Coordinate(xy[0], xy[1]), new Coordinate(xy[2], xy[3]));
                } else {
                    addGcp(new Coordinate(xy[2], xy[3]), new Coordinate(xy[0], xy[1]));
                }
            }
        }
    }

    /**
     * 输出三角网为KML格式
     *
     * @param outputfile 输出文件
     */
    public void outputTriangleKML(File outputfile) throws Exception {
        String kml = "";

        // With no triangles and fewer than three control points, an empty file is written.
        if (triangles != null || prepareTriangles()) {
            Geometry geometry = JTSFactoryFinder.getGeometryFactory().createGeometryCollection(triangles);
            kml = GeoUtils.toKML("Triangles", geometry,
                    "<StyleMap id=\"mystyle\">" +
                            "<Pair>" +
                            "<key>normal</key>" +
                            "<styleUrl>#mysyle-1</styleUrl>" +
                            "</Pair>" +
                            "<Pair>" +
                            "<key>highlight</key>" +
                            "<styleUrl>#mysyle-2</styleUrl>" +
                            "</Pair>" +
                            "</StyleMap>" +
                            "<Style id=\"mysyle-1\">" +
                            "<IconStyle><scale>1.2</scale></IconStyle>" +
                            "<LineStyle><color>ff0055ff</color><width>2</width></LineStyle>" +
                            "<PolyStyle><color>7fffffff</color></PolyStyle>" +
                            "</Style>" +
                            "<Style id=\"mysyle-2\">" +
                            "<LineStyle><color>ff0055ff</color><width>2</width></LineStyle>" +
                            "<PolyStyle><color>7fffffff</color></PolyStyle>" +
                            "</Style>",
                    "mystyle"
            );
        }

        try (FileOutputStream stream = new FileOutputStream(outputfile)) {
            IOUtils.write(kml, stream, "utf-8");
        }
    }

    /**
     * 更正图形要素的坐标
     *
     * @param g 要更正的地理坐标
     */
    public void adjuest(Geometry g) throws Exception {
        AffineTransform2D find = null;

        // Triangles, once built, are kept, so control points added afterwards are not used until
        // clean() is called.
        if (gcps.size() >= 3 && (triangles != null || prepareTriangles())) {
            for (int i = 0; i < triangles.length; i++) {
                Geometry triangle = triangles[i];
                // The first triangle that touches or overlaps g supplies the transform for all of
                // g's coordinates, even if g spans several triangles or lies on a shared edge.
                if (!triangle.disjoint(g)) {
                    find = transforms[i];
                    break;
                }
            }
        }

        if (find != null) {
            find.transform(g);
        } else {
            // This branch runs when no triangle touches g or there are fewer than three control
            // points. The pointer classes take latitude first, hence (c.y, c.x).
            if (!reversed) {
                for (Coordinate c : g.getCoordinates()) {
                    GCJPointer gcj = new GCJPointer(c.y, c.x);
                    WGSPointer wgs = gcj.toExactWGSPointer();
                    c.x = wgs.getLongitude();
                    c.y = wgs.getLatitude();
                }
            } else {
                for (Coordinate c : g.getCoordinates()) {
                    WGSPointer wgs = new WGSPointer(c.y, c.x);
                    GCJPointer gcj = wgs.toGCJPointer();
                    c.x = gcj.getLongitude();
                    c.y = gcj.getLatitude();
                }
            }

            g.geometryChanged();
        }
    }

    /**
     * 将测量坐标更正为地理坐标
     *
     * @param xys 单值坐标原像
     */
    public void adjuest(double[] xys) throws Exception {
        // One point geometry is reused for every pair. xys holds x, y pairs and must have even
        // length, since an odd tail reads past the end.
        Geometry g = JTSFactoryFinder.getGeometryFactory().createPoint(new Coordinate());
        Coordinate c = g.getCoordinate();

        for (int i = 0; i < xys.length; i += 2) {
            c.x = xys[i];
            c.y = xys[i + 1];
            adjuest(g);
            xys[i] = c.x;
            xys[i + 1] = c.y;
        }
    }

    /**
     * 将测量坐标更正为地理坐标
     *
     * @param envelope 单值坐标原像
     */
    public Envelope adjuest(Envelope envelope) throws Exception {
        // The corners are laid out as [minX, minY, maxX, maxY] to match the pair layout of
        // adjuest(double[]). Only these two corners are adjusted.
        double[] corners = new double[4];
        corners[0] = envelope.getMinX();
        corners[1] = envelope.getMinY();
        corners[2] = envelope.getMaxX();
        corners[3] = envelope.getMaxY();
        adjuest(corners);
        // The Envelope constructor orders each axis, so the result keeps min ≤ max even if the map
        // flips an axis.
        return new Envelope(corners[0], corners[2], corners[1], corners[3]);
    }
}
