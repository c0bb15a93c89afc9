/*
 * Stand-in for GeoTools' org.geotools.filter.text.ecql.ECQL (not served by a registry): only the
 * BBOX(attribute, minx, miny, maxx, maxy) form; a feature passes when its geometry meets the box.
 */
package org.geotools.filter.text.ecql;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.geotools.geometry.jts.JTS;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.Filter;

public final class ECQL {

    private static final String NUMBER = "\\s*([-+0-9.eE]+)\\s*";
    private static final Pattern BBOX = Pattern.compile(
            "\\s*BBOX\\s*\\(\\s*(\\w+)\\s*," + NUMBER + "," + NUMBER + "," + NUMBER + "," + NUMBER + "\\)\\s*", Pattern.CASE_INSENSITIVE);

    private ECQL() {
    }

    /**
     * Text other than a BBOX gives an unchecked IllegalArgumentException here, whereas GeoTools'
     * toFilter declares and throws the checked CQLException for text it cannot parse.
     */
    public static Filter toFilter(String ecql) {
        Matcher m = BBOX.matcher(ecql);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported filter: " + ecql);
        }
        final String attribute = m.group(1);
        final Geometry box = JTS.toGeometry(new Envelope(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(4)),
                Double.parseDouble(m.group(3)), Double.parseDouble(m.group(5))));
        return new Filter() {
            @Override
            public boolean evaluate(Object feature) {
                Object g = ((SimpleFeature) feature).getAttribute(attribute);
                return g instanceof Geometry && box.intersects((Geometry) g);
            }
        };
    }
}
