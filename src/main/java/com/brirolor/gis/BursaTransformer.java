/*
 * Fits and applies a seven-parameter transform (three shifts, one scale multiplier and three small
 * rotations in radians) between paired sets of 3D points. The constructor solves for the
 * parameters, transform applies them in place to flat coordinate arrays, and toWgs84 writes them
 * as a PROJ +towgs84 parameter string.
 */
package com.brirolor.gis;

import Jama.Matrix;

import java.util.Locale;

/**
 * 基于布尔沙、沃尔夫公式将源点集的坐标转换为接近目标点集
 */
public class BursaTransformer {

    /**
     * These follow the order of the solved unknown vector: the shifts, the scale multiplier m (1
     * means no scaling), then the rotations.
     */
    private final double dx, dy, dz;
    private final double m;
    private final double rx, ry, rz;

    /**
     * 使用源坐标和目标坐标配对定义转换矩阵
     *
     * @param src_pnts 源点集
     * @param des_pnts 目标点集
     */
    public BursaTransformer(double[][] src_pnts, double[][] des_pnts) {
        // Both arrays must hold the same number of points, and each point needs at least three
        // values, even for 2D use.
        if (src_pnts == null || des_pnts == null || src_pnts.length != des_pnts.length) {
            throw new IllegalArgumentException();
        }

        // A single point fixes only a shift: target minus source on each axis.
        if (src_pnts.length == 1) {
            dx = des_pnts[0][0] - src_pnts[0][0];
            dy = des_pnts[0][1] - src_pnts[0][1];
            dz = des_pnts[0][2] - src_pnts[0][2];
            m = 1;
            rx = ry = rz = 0;
            return;
        }

        // There are three rows per point, one per axis, over the columns [dx, dy, dz, m, rx, ry,
        // rz]. For example, the x row encodes X' = dx + m·X + rz·Y - ry·Z, which transform
        // reproduces.
        double[][] a = new double[src_pnts.length * 3][7];
        for (int i = 0; i < a.length; i++) {
            int pnt = i / 3;
            switch (i % 3) {
                case 0:
                    a[i][0] = 1;
                    a[i][1] = 0;
                    a[i][2] = 0;
                    a[i][3] = src_pnts[pnt][0];
                    a[i][4] = 0;
                    a[i][5] = -src_pnts[pnt][2];
                    a[i][6] = src_pnts[pnt][1];
                    break;
                case 1:
                    a[i][0] = 0;
                    a[i][1] = 1;
                    a[i][2] = 0;
                    a[i][3] = src_pnts[pnt][1];
                    a[i][4] = src_pnts[pnt][2];
                    a[i][5] = 0;
                    a[i][6] = -src_pnts[pnt][0];
                    break;
                case 2:
                    a[i][0] = 0;
                    a[i][1] = 0;
                    a[i][2] = 1;
                    a[i][3] = src_pnts[pnt][2];
                    a[i][4] = -src_pnts[pnt][1];
                    a[i][5] = src_pnts[pnt][0];
                    a[i][6] = 0;
                    break;
            }
        }

        double[][] b = new double[src_pnts.length * 3][1];
        for (int i = 0; i < b.length; i++) {
            int pnt = i / 3;
            switch (i % 3) {
                case 0:
                    b[i][0] = des_pnts[pnt][0];
                    break;
                case 1:
                    b[i][0] = des_pnts[pnt][1];
                    break;
                case 2:
                    b[i][0] = des_pnts[pnt][2];
                    break;
            }
        }

        // With three or more points there are at least nine equations for seven unknowns. Jama's
        // solve on a non-square matrix returns the least-squares fit.
        Matrix matrix = new Matrix(a).solve(new Matrix(b));
        dx = matrix.get(0, 0);
        dy = matrix.get(1, 0);
        dz = matrix.get(2, 0);
        m = matrix.get(3, 0);
        rx = matrix.get(4, 0);
        ry = matrix.get(5, 0);
        rz = matrix.get(6, 0);
    }

    /**
     * 对原坐标变换进行变换
     *
     * @param coords    要变换的坐标
     * @param offset    要变换的坐标偏移量
     * @param count     要变换点集的个数
     * @param dimension 坐标的维度
     */
    public void transform(double[] coords, int offset, int count, int dimension) {
        if (coords == null || offset < 0 || dimension < 2) {
            throw new IllegalArgumentException();
        }

        // With fewer than three dimensions z is taken as 0, so only dx, dy, m and rz affect the
        // result.
        if (dimension < 3) {
            for (int i = 0; i < count; i++) {
                double x = coords[offset];
                double y = coords[offset + 1];

                coords[offset] = dx + m * x + rz * y + -ry * 0;
                coords[offset + 1] = dy + -rz * x + m * y + rx * 0;

                // dimension is also the stride. With offset 0, count 2 and dimension 3, indices
                // 0–2 and 3–5 are rewritten.
                offset += dimension;
            }
        } else {
            for (int i = 0; i < count; i++) {
                double x = coords[offset];
                double y = coords[offset + 1];
                double z = coords[offset + 2];

                coords[offset] = dx + m * x + rz * y + -ry * z;
                coords[offset + 1] = dy + -rz * x + m * y + rx * z;
                coords[offset + 2] = dz + ry * x + -rx * y + m * z;

                offset += dimension;
            }
        }
    }

    public double getDx() {
        return dx;
    }

    public double getDy() {
        return dy;
    }

    public double getDz() {
        return dz;
    }

    public double getM() {
        return m;
    }

    public double getRx() {
        return rx;
    }

    public double getRy() {
        return ry;
    }

    public double getRz() {
        return rz;
    }

    @Override
    public String toString() {
        // These are the rows of the 3×4 matrix used by transform. No locale is passed, so %f
        // follows the default locale.
        return
                String.format("%f, %s, %s, %f\n", m, rz, -ry, dx) +
                        String.format("%s, %f, %s, %f\n", -rz, m, rx, dy) +
                        String.format("%s, %s, %f, %f", ry, -rx, m, dz);
    }

    public String toWgs84() {
        // With no rotation only the three shifts are written, and any scale other than 1 is left
        // out.
        if (rx == 0 && ry == 0 && rz == 0) {
            return String.format(Locale.ROOT, "+towgs84=%f,%f,%f", dx, dy, dz);
        } else {
            // Scale is written in parts per million, so m = 1.000002 gives 2.
            double ppm = (m - 1) * 1000000;

            // 旋转参数单位是弧度，需转换为秒（每角秒对应的弧度）
            double sec = 4.84813681109536e-06;

            // Rotations are negated and divided by m and by the radians in one arc second. For
            // example, rx = 4.84813681109536e-06 with m = 1 becomes -1.
            double factor = 1 / (sec * m);

            double rxSec = -rx * factor;
            double rySec = -ry * factor;
            double rzSec = -rz * factor;

            // Locale.ROOT keeps a dot as the decimal separator in the PROJ string.
            return String.format(Locale.ROOT, "+towgs84=%f,%f,%f,%.8f,%.8f,%.8f,%.8f", dx, dy, dz, rxSec, rySec, rzSec, ppm);
        }
    }
}
