/*
 * Declares the tile grid a layer works on: converting between zoom, tile indices and map
 * envelopes, tile pixel size, matrix size, resolution, and a matrix-set description.
 */
package com.brirolor.gis.layer;

import com.vividsolutions.jts.geom.Envelope;

public interface TileCapacity {

	Envelope getTileEnvelope(int zoom, int ty, int tx);

	int[] getTileIndex(int zoom, double x, double y);

	int getTileWidth();

	int getTileHeight();

	long getTileMatrixWidth(int zoom);

	long getTileMatrixHeight(int zoom);

	double getResolution(int zoom);

	String getTileMatrixSet(String tileMatrixSetName);

	void validTileIndex(int zoom, int ty, int tx);

	boolean isDebugEnabled();
}
