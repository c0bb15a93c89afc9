/*
 * Holds a 2D affine map x' = m00·x + m01·y + m02, y' = m10·x + m11·y + m12 and applies it in place
 * to JTS coordinates, geometries or flat double arrays. A constructor sets the six coefficients
 * once, either from scale, shift and rotation values or by solving for the map that carries one,
 * two or three source points onto their targets. The transform methods only read them.
 */
package com.brirolor.gis;

import Jama.Matrix;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

/**
 * 2维仿射变换
 *
 */
public final class AffineTransform2D {

    private double m00, m01, m02, m10, m11, m12;

    /**
     * 创建平移、缩放、旋转变换
     *
     * @param sx     x轴方向缩放因子
     * @param sy     y轴方向缩放因子
     * @param tx     x轴方向平移量
     * @param ty     y轴方向平移量
     * @param radian 旋转弧度
     * @param rx     执行旋转中心坐标x
     * @param ry     执行旋转中心坐标y
     */
    public AffineTransform2D(double sx, double sy, double tx, double ty, double radian, double rx, double ry) {
        // Each coefficient is divided by sx or sy, so a zero scale factor gives infinite or NaN
        // coefficients.
        double cos = Math.cos(radian);
        double sin = Math.sin(radian);

        m00 = cos / sx;
        m01 = sin / sy;
        // Example: sx = sy = 1 and radian = 0 give m00 = m11 = 1, m01 = m10 = 0, m02 = rx - tx and
        // m12 = ry - ty, which is a pure shift by (rx - tx, ry - ty).
        m02 = -(sx * sin * ty + sy * cos * tx - sx * sy * rx) / sx / sy;
        m10 = -sin / sx;
        m11 = cos / sy;
        m12 = -(sx * cos * ty - sy * sin * tx - sy * sx * ry) / sx / sy;
    }


    /**
     * 创建变换关系
     *
     * @param srcCoord1 原始坐标
     * @param desCoord1 目标坐标
     */
    public AffineTransform2D(Coordinate srcCoord1, Coordinate desCoord1, Coordinate srcCoord2, Coordinate desCoord2, Coordinate srcCoord3, Coordinate desCoord3) {
        // One pair gives only a translation. srcCoord2 must be non-null whenever srcCoord3 is,
        // because a lone srcCoord3 reaches the three-point branch, which reads srcCoord2.
        if (srcCoord2 == null && srcCoord3 == null) {
            m00 = 1;
            m01 = 0;
            m02 = desCoord1.x - srcCoord1.x;
            m10 = 0;
            m11 = 1;
            m12 = desCoord1.y - srcCoord1.y;
        } else if (srcCoord3 == null) {
            // Two pairs give four equations in (a, b, c, d) for x' = a·x + b and y' = c·y + d, a
            // per-axis scale and shift with no rotation or shear.
            double[][] x = new double[][]{
                    {srcCoord1.x, 1, 0, 0},
                    {0, 0, srcCoord1.y, 1},
                    {srcCoord2.x, 1, 0, 0},
                    {0, 0, srcCoord2.y, 1},
            };
            double[][] y = new double[][]{
                    {desCoord1.x},
                    {desCoord1.y},
                    {desCoord2.x},
                    {desCoord2.y},
            };
            // Jama solves a square system by LU decomposition and throws when it is singular, for
            // example when both source points share an x or a y value.
            Matrix matrix = new Matrix(x).solve(new Matrix(y));
            m00 = matrix.get(0, 0);
            m01 = 0;
            m02 = matrix.get(1, 0);
            m10 = 0;
            m11 = matrix.get(2, 0);
            m12 = matrix.get(3, 0);
        } else {
            // Three pairs fix all six coefficients. Collinear source points make this matrix
            // singular.
            double[][] x = new double[][]{
                    {srcCoord1.x, srcCoord1.y, 1, 0, 0, 0},
                    {0, 0, 0, srcCoord1.x, srcCoord1.y, 1},
                    {srcCoord2.x, srcCoord2.y, 1, 0, 0, 0},
                    {0, 0, 0, srcCoord2.x, srcCoord2.y, 1},
                    {srcCoord3.x, srcCoord3.y, 1, 0, 0, 0},
                    {0, 0, 0, srcCoord3.x, srcCoord3.y, 1},
            };
            double[][] y = new double[][]{
                    {desCoord1.x},
                    {desCoord1.y},
                    {desCoord2.x},
                    {desCoord2.y},
                    {desCoord3.x},
                    {desCoord3.y},
            };
            Matrix matrix = new Matrix(x).solve(new Matrix(y));
            m00 = matrix.get(0, 0);
            m01 = matrix.get(1, 0);
            m02 = matrix.get(2, 0);
            m10 = matrix.get(3, 0);
            m11 = matrix.get(4, 0);
            m12 = matrix.get(5, 0);
        }
    }

    /**
     * 坐标变换
     *
     * @param coords 要进行变换的坐标对象
     */
    final public void transform(Coordinate... coords) {
        // x and y are copied first so that the new y is computed from the original x.
        for (Coordinate coord : coords) {
            double x = coord.x;
            double y = coord.y;
            coord.x = m00 * x + m01 * y + m02;
            coord.y = m10 * x + m11 * y + m12;
        }
    }

    /**
     * 对图形要素进行坐标变换
     *
     * @param g 图形要素
     */
    final public void transform(Geometry g) {
        transform(g.getCoordinates());
        // Tells JTS that the coordinates moved, so cached data such as the envelope is recomputed.
        g.geometryChanged();
    }

    final public void transform(double[] coords, int offset, int count, int stride) {
        // stride is the distance between point starts. With offset 0, count 2 and stride 3,
        // indices 0, 1 and 3, 4 are rewritten, and 2 and 5 are left untouched.
        for (int i = 0; i < count; i++) {
            double x = coords[offset];
            double y = coords[offset + 1];

            coords[offset] = m00 * x + m01 * y + m02;
            coords[offset + 1] = m10 * x + m11 * y + m12;

            offset += stride;
        }
    }

}
