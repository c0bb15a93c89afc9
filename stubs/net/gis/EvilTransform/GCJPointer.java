/*
 * Stand-in for EvilTransform's GCJPointer (not served by a registry): a GCJ-02 position; its exact
 * WGS-84 position is found by iterating the forward offset until it matches to about 1e-9 degrees.
 */
package net.gis.EvilTransform;

public class GCJPointer {

    private final double latitude;
    private final double longitude;

    public GCJPointer(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public WGSPointer toExactWGSPointer() {
        WGSPointer wgs = new WGSPointer(latitude, longitude);
        for (int i = 0; i < 30; i++) {
            GCJPointer gcj = wgs.toGCJPointer();
            double dLat = gcj.latitude - latitude;
            double dLon = gcj.longitude - longitude;
            if (Math.abs(dLat) < 1e-9 && Math.abs(dLon) < 1e-9) {
                break;
            }
            wgs = new WGSPointer(wgs.getLatitude() - dLat, wgs.getLongitude() - dLon);
        }
        return wgs;
    }
}
