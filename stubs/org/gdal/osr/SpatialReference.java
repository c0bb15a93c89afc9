/*
 * Stand-in for GDAL's Java binding org.gdal.osr.SpatialReference (its natives are not served):
 * only the members this project calls, handing the work on to the gdalsrsinfo program (gdal-bin).
 */
package org.gdal.osr;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class SpatialReference {

    private String wkt;

    /**
     * Reads a proj4 definition; a text that gdalsrsinfo refuses throws RuntimeException.
     */
    public int ImportFromProj4(String proj4) {
        try {
            Process p = new ProcessBuilder("gdalsrsinfo", "-o", "wkt1", proj4).redirectErrorStream(true).start();
            String out;
            try (InputStream in = p.getInputStream()) {
                out = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            if (p.waitFor() != 0 || out.startsWith("ERROR")) {
                throw new RuntimeException("OGR Error: " + out);
            }
            wkt = out;
            return 0;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    public String ExportToWkt() {
        return wkt;
    }
}
