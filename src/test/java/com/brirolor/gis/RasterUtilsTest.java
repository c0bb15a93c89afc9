/*
 * Tests RasterUtils writing an encoded image as a GeoTIFF with a given CRS and extent, then reads
 * it back through GdalUtils.info, gdalinfo and getGeotiffEnvelope2D. Also reads the envelope of a
 * GeoTIFF made by gdal_translate. GDAL tools must be on the shell path.
 */
package com.brirolor.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirolor.util.ExecCmd;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.sis.referencing.IdentifiedObjects;
import org.geotools.geometry.Envelope2D;
import org.geotools.referencing.CRS;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RasterUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void imageToGeotiffAndBack() throws Exception {
        // Red top-left and blue bottom-right pixels show whether the raster keeps its orientation.
        BufferedImage img = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, Color.RED.getRGB());
        img.setRGB(3, 1, Color.BLUE.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);

        String tiff = new File(tmp.getRoot(), "a.tif").getPath();
        // The asserts show 1000, 2000 as min x and min y and 400, 200 as width and height in CRS
        // units, so the top is 2000 + 200 = 2200 and the right edge is 1400.
        RasterUtils.translateToGeotiff(new ByteArrayInputStream(png.toByteArray()), tiff, CRS.decode("EPSG:3857"), 1000, 2000, 400, 200);
        Map<String, Object> info = GdalUtils.info(new File(tiff));
        assertEquals(1000, ((double[]) info.get("topleft"))[0], 1e-6);
        assertEquals(2200, ((double[]) info.get("topleft"))[1], 1e-6);
        assertEquals(1400, ((double[]) info.get("bottomright"))[0], 1e-6);
        StringBuilder out = new StringBuilder();
        ExecCmd.exec2("gdalinfo \"" + tiff + "\"", out);
        assertTrue(out.toString(), out.toString().contains("Pseudo-Mercator"));
        File back = new File(tmp.getRoot(), "back.png");
        // Converting back to PNG must keep the corner pixels where they were.
        GdalUtils.translate(new File(tiff), back, "PNG", null, null, true);
        assertEquals(Color.RED.getRGB(), ImageIO.read(back).getRGB(0, 0));
        assertEquals(Color.BLUE.getRGB(), ImageIO.read(back).getRGB(3, 1));

        // The envelope is read from the file: min x 1000, max y 2200.
        Envelope2D env = RasterUtils.getGeotiffEnvelope2D(tiff);
        assertEquals(1000, env.getMinX(), 1e-6);
        assertEquals(2200, env.getMaxY(), 1e-6);
        // The CRS read back must match EPSG code 3857.
        assertEquals(Integer.valueOf(3857), IdentifiedObjects.lookupEPSG(env.getCoordinateReferenceSystem()));

        // a GeoTIFF made by gdal_translate
        File made = new File(tmp.getRoot(), "made.tif");
        // The bounds from -a_ullr are x 110..112 and y 29..30.
        GdalUtils.translate(back, made, null, "EPSG:4326", "-a_ullr 110 30 112 29", true);
        env = RasterUtils.getGeotiffEnvelope2D(made.getPath());
        // Compared as a rectangle with x 110, y 29, width 2 and height 1.
        assertEquals(new java.awt.geom.Rectangle2D.Double(110, 29, 2, 1), env);
    }

    @Test(expected = Exception.class)
    public void streamThatIsNoImageFails() throws Exception {
        // Bytes that do not decode as an image must make the call throw.
        RasterUtils.translateToGeotiff(new ByteArrayInputStream("no image".getBytes()), new File(tmp.getRoot(), "x.tif").getPath(),
                CRS.decode("EPSG:3857"), 0, 0, 1, 1);
    }
}
