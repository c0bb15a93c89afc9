/*
 * Implements a tile grid whose top-left origin is (-20037508.34, 20037508.34) and whose zoom-0
 * scale comes from the longer tile side. Each zoom halves scale and resolution and doubles the
 * matrix in both directions. Non-square tiles get extra columns or rows on the shorter side so the
 * grid still covers the square extent. The same constants drive getTileEnvelope, getTileIndex and
 * the XML from getTileMatrixSet.
 */
package com.brirolor.gis.layer;

import com.vividsolutions.jts.geom.Envelope;

/**
 * WMTS TileCapacity Specification
 * 
 */
public class WmtsTileCapacity implements TileCapacity {

	private final int tileWidth;
	private final int tileHeight;
	// 0级的比例
	private final double baseScale;
	private final int matrixWidthScale;
	private final int matrixHeightScale;
	private final boolean debugEnabled;

	public WmtsTileCapacity() {
		this(256, 256);
	}

	public WmtsTileCapacity(int tileWidth, int tileHeight) {
		this(tileWidth, tileHeight, false);
	}

	public WmtsTileCapacity(int tileWidth, int tileHeight, boolean debugEnabled) {
		// Sizes outside 16 to 2048 pixels are rejected with IllegalAccessError, which is an Error
		// and not an Exception.
		if (tileWidth < 16 || tileWidth > 2048 || tileHeight < 16 || tileHeight > 2048) {
			throw new IllegalAccessError("Tile width in pixels 必须介于 16 和 2048 之间！");
		}
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		if (tileWidth == tileHeight) {
			// Because 3571.428571428572 × 0.00028 = 1, getResolution(0) equals 40075016.68 /
			// longer side, so at zoom 0 the longer side spans the whole extent; 256 px gives about
			// 156543.03 units per pixel.
			baseScale = 4.007501668E07 / tileWidth * 3571.428571428572;
			matrixWidthScale = matrixHeightScale = 1;
		} else if (tileWidth > tileHeight) {
			baseScale = 4.007501668E07 / tileWidth * 3571.428571428572;
			matrixWidthScale = 1;
			// Rows are rounded up to cover the full height: 512×256 gives 2 rows at zoom 0, and
			// 512×200 rounds 2.56 up to 3.
			matrixHeightScale = (tileWidth % tileHeight == 0) ? (tileWidth / tileHeight) : (tileWidth / tileHeight + 1);
		} else {
			baseScale = 4.007501668E07 / tileHeight * 3571.428571428572;
			matrixHeightScale = 1;
			matrixWidthScale = (tileHeight % tileWidth == 0) ? (tileHeight / tileWidth)
					: (tileHeight / tileWidth + 1);
		}
		this.debugEnabled = debugEnabled;
	}

	@Override
	public String getTileMatrixSet(String tileMatrixSetName) {
		StringBuilder ret = new StringBuilder();
		ret.append("<TileMatrixSet>\n");
		ret.append("<ows:Identifier>");
		ret.append(tileMatrixSetName);
		ret.append("</ows:Identifier>\n");
		ret.append("<ows:SupportedCRS>urn:ogc:def:crs:EPSG::900913</ows:SupportedCRS>");
		// Zoom levels 0 to 30 inclusive are written, so the set always has 31 TileMatrix entries.
		for (int zoom = 0; zoom <= 30; zoom++) {
			StringBuilder tileMatrixBuilder = new StringBuilder();
			tileMatrixBuilder.append("<TileMatrix>\n");
			tileMatrixBuilder.append("<ows:Identifier>");
			tileMatrixBuilder.append(tileMatrixSetName);
			tileMatrixBuilder.append(':');
			tileMatrixBuilder.append(zoom);
			tileMatrixBuilder.append("</ows:Identifier>\n");
			tileMatrixBuilder.append("<ScaleDenominator>");
			tileMatrixBuilder.append(baseScale / Math.pow(2, zoom));
			tileMatrixBuilder.append("</ScaleDenominator>\n");
			tileMatrixBuilder.append("<TopLeftCorner>");
			tileMatrixBuilder.append(-2.003750834E07);
			tileMatrixBuilder.append(' ');
			tileMatrixBuilder.append(2.003750834E07);
			tileMatrixBuilder.append("</TopLeftCorner>\n");
			tileMatrixBuilder.append("<TileWidth>");
			tileMatrixBuilder.append(tileWidth);
			tileMatrixBuilder.append("</TileWidth>\n");
			tileMatrixBuilder.append("<TileHeight>");
			tileMatrixBuilder.append(tileHeight);
			tileMatrixBuilder.append("</TileHeight>\n");
			tileMatrixBuilder.append("<MatrixWidth>");
			tileMatrixBuilder.append(getTileMatrixWidth(zoom));
			tileMatrixBuilder.append("</MatrixWidth>\n");
			tileMatrixBuilder.append("<MatrixHeight>");
			tileMatrixBuilder.append(getTileMatrixHeight(zoom));
			tileMatrixBuilder.append("</MatrixHeight>\n");
			tileMatrixBuilder.append("</TileMatrix>\n");
			ret.append(tileMatrixBuilder.toString());
		}
		ret.append("</TileMatrixSet>\n");
		return ret.toString();
	}

	@Override
	public double getResolution(int zoom) {
		// The 0.00028 factor is the 0.28 mm standard pixel size that WMTS uses to turn a scale
		// denominator into ground units per pixel.
		return (baseScale / Math.pow(2, zoom)) * 0.00028;
	}

	@Override
	public Envelope getTileEnvelope(int zoom, int ty, int tx) {
		double resolution = getResolution(zoom);
		double spanX = tileWidth * resolution;
		double spanY = tileHeight * resolution;
		// Example: 256 px, zoom 1, tx 1, ty 0 gives span 20037508.34, so x runs from 0 to
		// 20037508.34 and y from 20037508.34 down to 0; rows count downward from the top edge.
		double[] extent = new double[] { tx * spanX - 2.003750834E07,
				2.003750834E07 - ty * spanY, spanX, spanY };
		// x1, x2, y1, y2
		return new Envelope(extent[0], extent[0] + extent[2], extent[1], extent[1] - extent[3]);
	}

	@Override
	public int[] getTileIndex(int zoom, double x, double y) {
		double resolution = getResolution(zoom);
		double spanX = tileWidth * resolution;
		double spanY = tileHeight * resolution;
		// The result holds the column first and the row second, while Tile takes (zoom, ty, tx).
		int[] ret = new int[2];
		// The offset is truncated to two decimals before dividing. Example: 256 px, zoom 1, x = 0
		// gives 20037508.34 / 20037508.34, so index 1. abs() mirrors points outside the origin
		// to positive indices.
		ret[0] = (int) Math.floor(Math.abs((long) ((x + 2.003750834E07) * 100L) / 100.0) / spanX);
		ret[1] = (int) Math
				.floor(Math.abs((long) ((2.003750834E07 - y) * 100L) / 100.0) / spanY);

		return ret;
	}

	@Override
	public int getTileWidth() {
		return tileWidth;
	}

	@Override
	public int getTileHeight() {
		return tileHeight;
	}

	@Override
	public void validTileIndex(int zoom, int ty, int tx) {
	}

	@Override
	public long getTileMatrixWidth(int zoom) {
		// The product is a long because a scale above 1 at zoom 30 overflows int: 3 × 2^30 is
		// about 3.2 billion.
		return matrixWidthScale * (long) Math.pow(2, zoom);
	}

	@Override
	public long getTileMatrixHeight(int zoom) {
		return matrixHeightScale * (long) Math.pow(2, zoom);
	}

	@Override
	public boolean isDebugEnabled() {
		return debugEnabled;
	}
}
