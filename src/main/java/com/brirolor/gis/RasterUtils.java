/*
 * Turns an image stream into a georeferenced GeoTIFF and reads a GeoTIFF's extent back.
 * translateToGeotiff decodes the image, and toCoverage copies its pixels into a 3-band byte raster
 * tied to an envelope in the given CRS. GeoTiffWriter then writes the coverage with default write
 * parameters. The writer and the reader are each disposed in a finally block, so they are released
 * even when reading or writing throws.
 */
package com.brirolor.gis;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.media.jai.RasterFactory;

import org.geotools.coverage.CoverageFactoryFinder;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.gce.geotiff.GeoTiffFormat;
import org.geotools.gce.geotiff.GeoTiffReader;
import org.geotools.gce.geotiff.GeoTiffWriteParams;
import org.geotools.gce.geotiff.GeoTiffWriter;
import org.geotools.geometry.Envelope2D;
import org.opengis.parameter.GeneralParameterValue;
import org.opengis.parameter.ParameterValueGroup;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class RasterUtils
{
	/**
	 * Builds a 3-band byte coverage, so any alpha is dropped. The envelope takes width and height,
	 * not max coordinates: minx=100 and mapWidth=2 span 100 to 102.
	 */
	private static GridCoverage2D toCoverage(CoordinateReferenceSystem crs, double minx, double miny, double mapWidth, double mapHeight, BufferedImage image)
	{
		GridCoverageFactory factory = CoverageFactoryFinder.getGridCoverageFactory(null);
		
		int w = image.getWidth();
		int h = image.getHeight();
	
		// Banded storage keeps red, green and blue in separate bands 0, 1 and 2, at one byte per
		// pixel each.
		WritableRaster raster = RasterFactory.createBandedRaster(DataBuffer.TYPE_BYTE, w, h, 3, null);

		// i walks rows (y) and j walks columns (x). setSample takes x first, so image pixel (j, i)
		// lands at the same place in the raster.
		for(int i = 0; i < h; ++i){
			for(int j = 0; j < w; ++j){
				// getRGB returns the pixel as packed ARGB in the default sRGB space, and
				// Color(int) ignores the alpha byte.
				Color c = new Color(image.getRGB(j, i));
				raster.setSample(j, i, 0, c.getRed());
				raster.setSample(j, i, 1, c.getGreen());
				raster.setSample(j, i, 2, c.getBlue());
			}
		}

		return factory.create("Coverage", raster, new Envelope2D(crs, minx, miny, mapWidth, mapHeight), null, null, null, null, null);
	}

	public static void translateToGeotiff(InputStream imageStream, String tiff, CoordinateReferenceSystem crs, double minx, double miny, double mapWidth, double mapHeight) throws Exception{
		GeoTiffWriteParams wp = new GeoTiffWriteParams();
		ParameterValueGroup params = new GeoTiffFormat().getWriteParameters();
		// The default GeoTiffWriteParams are stored under the GeoTools write-params key of the
		// format's parameter group, and that group's values are passed to write as an array.
		params.parameter(AbstractGridFormat.GEOTOOLS_WRITE_PARAMS.getName().toString()).setValue(wp);

		GeoTiffWriter writer = new GeoTiffWriter(new File(tiff));
		try{
			BufferedImage bufferedImage = ImageIO.read(imageStream);
			writer.write(toCoverage(crs, minx, miny, mapWidth, mapHeight, bufferedImage), params.values().toArray(new GeneralParameterValue[1]));
		}finally{
			writer.dispose();
		}
	}
	
	public static Envelope2D getGeotiffEnvelope2D(String filePath) throws IOException{
		GeoTiffFormat f = new GeoTiffFormat();
		GeoTiffReader reader = f.getReader(filePath);
		try{
			// The whole coverage is read only to get its envelope. dispose(true) frees the
			// coverage straight away, and reader.dispose in finally runs even if read throws.
			GridCoverage2D grid2d = reader.read(null);
			Envelope2D envelope = grid2d.getEnvelope2D();
			grid2d.dispose(true);
			return envelope;
		}finally{
			reader.dispose();
		}
	}
}
