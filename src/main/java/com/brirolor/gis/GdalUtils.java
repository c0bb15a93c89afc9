/*
 * Runs the GDAL command-line tools through ExecCmd, building each command string from the
 * arguments. info parses the four corner coordinates out of gdalinfo's text and adds a footprint
 * polygon. warp and translate only assemble options and send the tool output to the debug log.
 * File paths are quoted in the commands, but option strings are inserted exactly as given.
 */
package com.brirolor.gis;

import com.brirolor.util.ExecCmd;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GDAL命令行工具的Java 接口
 */
public class GdalUtils {

    private static final Logger LOG = LoggerFactory.getLogger(GdalUtils.class);

    private static final ExecCmd.IHandleScrmsg GDAL_OUTPUT_HANDLER = new ExecCmd.IHandleScrmsg() {
        @Override
        public boolean handle(String msg) {
            // Logs each output line from the tool at debug level.
            LOG.debug("[gdal] - " + msg);
            return true;
        }
    };

    /**
     * 从控制台输出中读取边界坐标
     *
     * @param str    控制台输出文本
     * @param corner 要检查的边角
     * @return 返回坐标，[经度，纬度]
     */
    private static double[] parseCoordinate(String str, String corner) {
        // Takes the first parenthesised pair after the label, so Upper Left  (  100.5,  200.0)
        // gives [100.5, 200.0]. A missing label or closing parenthesis gives null, and non-numeric
        // text throws NumberFormatException.
        int idx = str.indexOf(corner);
        if (idx == -1) {
            return null;
        }
        int begin = str.indexOf('(', idx);
        int end = str.indexOf(')', begin);
        if (end == -1) {
            return null;
        }

        double[] coord = new double[2];
        String[] split = str.substring(begin + 1, end).split(",");
        coord[0] = Double.parseDouble(split[0].trim());
        coord[1] = Double.parseDouble(split[1].trim());
        return coord;
    }

    /**
     * 获取空间文件的信息,调用 gdalinfo
     *
     * @param targetFile 目标文件
     * @return 返回包括topleft, bottomleft, topright, bottomright的Map
     */
    public static Map<String, Object> info(File targetFile) {
        // A missing file fails before gdalinfo is run.
        if (targetFile.exists() == false) {
            throw new RuntimeException("File not found.File=" + targetFile.getPath());
        }

        Map<String, Object> info = new HashMap<>();

        String cmd = String.format("gdalinfo \"%s\"", targetFile);

        StringBuilder builder = new StringBuilder();
        ExecCmd.exec2(cmd, builder);
        // gdalinfo's text is read from builder after exec2 returns.
        String output = builder.toString();

        double[] topleft, bottomleft, topright, bottomright;
        // All four corners are required. If any is missing, an exception carries the file path and
        // the full output.
        if ((topleft = parseCoordinate(output, "Upper Left")) != null) {
            info.put("topleft", topleft);
        } else {
            throw new IllegalStateException(String.format("gdalinfo bad info. \n  File=%s\n  Result=\n%s", targetFile.getPath(), output));
        }

        if ((bottomleft = parseCoordinate(output, "Lower Left")) != null) {
            info.put("bottomleft", bottomleft);
        } else {
            throw new IllegalStateException(String.format("gdalinfo bad info. \n  File=%s\n  Result=\n%s", targetFile.getPath(), output));
        }

        if ((topright = parseCoordinate(output, "Upper Right")) != null) {
            info.put("topright", topright);
        } else {
            throw new IllegalStateException(String.format("gdalinfo bad info. \n  File=%s\n  Result=\n%s", targetFile.getPath(), output));
        }

        if ((bottomright = parseCoordinate(output, "Lower Right")) != null) {
            info.put("bottomright", bottomright);
        } else {
            throw new IllegalStateException(String.format("gdalinfo bad info. \n  File=%s\n  Result=\n%s", targetFile.getPath(), output));
        }

        // The ring runs top-left, bottom-left, bottom-right, top-right and closes on top-left,
        // using the first coordinate pair printed for each corner.
        Geometry polygon = GeoUtils.createPolygon(
                new double[]{
                        topleft[0], topleft[1],
                        bottomleft[0], bottomleft[1],
                        bottomright[0], bottomright[1],
                        topright[0], topright[1],
                        topleft[0], topleft[1]
                }
        );

        // The map holds double[2] arrays under the four corner keys and a Geometry under bound.
        info.put("bound", polygon);

        return info;
    }

    /**
     * 根据边界裁切,调用 gdalwarp
     *
     * @param src    原始空间文件
     * @param des    目标输出空间文件
     * @param box    切割边界,默认切割边界坐标系与原始空间文件一致
     * @param ir     输出空间文件的分辨率
     * @param cutbox 要裁切删除的区域,要显示坐标系
     * @param format 输出文件的格式,如GTiff,默认GTiff
     * @param opts   其他选项
     */
    public static void warp(File src, File des, Envelope box, Double ir, String cutbox, String format, String opts) {
        if (src.exists() == false) {
            throw new RuntimeException("Source file not found.Source=" + src.getPath());
        }

        StringBuilder command = new StringBuilder();

        if (box != null) {
            // gdalwarp reads -te in the -t_srs system unless -te_srs names the source file's own
            StringBuilder srs = new StringBuilder();
            ExecCmd.exec2(String.format("gdalsrsinfo -o proj4 \"%s\"", src.getPath()), srs);
            // Locale.ROOT keeps dots as decimal separators in the extent values.
            command.append(String.format(Locale.ROOT, " -te %f %f %f %f -te_srs \"%s\"", box.getMinX(), box.getMinY(), box.getMaxX(), box.getMaxY(), srs.toString().trim()));
        }

        if (ir != null) {
            // ir sets both pixel sizes. Below 1 the resampling is cubicspline, otherwise near; for
            // example, ir = 0.5 gives -tr 0.500000 0.500000 -r cubicspline.
            command.append(String.format(Locale.ROOT, " -tr %f %f -r %s", ir, ir, ir < 1 ? "cubicspline" : "near"));
        }

        if (cutbox != null && cutbox.length() > 0) {
            // cutbox is appended unquoted, so a value containing spaces must carry its own quotes.
            command.append(" -cutline ").append(cutbox);
        }

        if (opts != null) {
            command.append(" ").append(opts);
        }

        if (format == null || format.length() == 0) {
            format = "GTiff";
        }

        // The output is always reprojected to EPSG:3785, and any existing des is overwritten.
        String cmd = String.format("gdalwarp -of %s -t_srs epsg:3785 -overwrite %s \"%s\" \"%s\"", format, command, src.getPath(), des.getPath());

        ExecCmd.exec2(cmd, GDAL_OUTPUT_HANDLER);
    }

    /**
     * 将一种格式的图像转为另一种格式,调用 gdal_translate
     *
     * @param src    原始空间文件
     * @param des    目标输出空间文件
     * @param format 输出文件格式
     * @param epsg   输出文件坐标系
     * @param opts   其他选项
     * @param noaux  是否不输出辅助xml文件
     */
    public static void translate(File src, File des, String format, String epsg, String opts, boolean noaux) {
        if (src.exists() == false) {
            throw new RuntimeException("Source file not found.Source=" + src.getPath());
        }

        if (opts == null) {
            opts = "";
        }
        if (epsg != null && epsg.length() > 0) {
            // -a_srs assigns the coordinate system to the output without reprojecting it.
            opts += " -a_srs " + epsg;
        }

        Map<String, String> options = null;
        // GDAL_PAM_ENABLED=NO stops GDAL writing an .aux.xml sidecar. When noaux is false, exec2
        // receives null options.
        if (noaux) {
            options = new HashMap<>();
            options.put("GDAL_PAM_ENABLED", "NO");
        }

        if (format == null || format.length() == 0) {
            format = "GTiff";
        }

        String cmd = String.format("gdal_translate -of %s %s \"%s\" \"%s\"", format, opts, src.getPath(), des.getPath());

        ExecCmd.exec2(cmd, GDAL_OUTPUT_HANDLER, options);
    }
}
