/*
 * Reads image files with ImageIO, builds a new or edited BufferedImage, and writes it out through
 * writeImage, which takes the output format from the target's file extension via formatOf. overlay
 * stacks sources at the origin, combined lays clipped regions out in rows, resize scales, clip and
 * splitTiles cut regions, and printText draws centred text and a border onto an image in place.
 * Every read goes through readImage and every write through writeImage, so an unreadable source or
 * an unwritable format surfaces as an IOException.
 */
package com.brirolor.imageio;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public final class ImageUtils {
	private ImageUtils() {
	}

	/**
	 * The first source fixes the canvas size, and every source is drawn at 0,0 with one shared
	 * Graphics. Later sources cover earlier ones except where they are transparent, and anything
	 * beyond the first source's size is cut off.
	 */
	public static void overlay(final File target, final File ... srcs) throws IOException {
		BufferedImage newimg = null;
		Graphics newimg_gs = null;
		for (final File imgf : srcs) {
			final BufferedImage img = readImage(imgf);
			if (newimg == null) {
				newimg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
				newimg_gs = newimg.getGraphics();
			}
			newimg_gs.drawImage(img, 0, 0, null);
		}
		writeImage(newimg, formatOf(target.getName()), target);
	}

	public static void overlay(final File target, final List<File> srcs) throws IOException {
		overlay(target, srcs.toArray(new File[srcs.size()]));
	}

	/**
	 * A rectangle within an image file, where a width or height of zero or less means the image's
	 * full extent. The fields are public, and getClipBufferedImage writes the trimmed w and h back
	 * into them.
	 */
	public static final class ClipImageFile {
		public int x, y, w, h;

		private final File imageFile;
		public ClipImageFile(final File imagefile, final int offsetx, final int offsety, final int width, final int height) {
			this.imageFile = imagefile;
			x = offsetx;
			y = offsety;
			w = width;
			h = height;
		}

		public ClipImageFile(final File imagefile) {
			this(imagefile, 0, 0, 0, 0);
		}
		/**
		 * The file is read again on every call. Width and height are trimmed so the region ends
		 * inside the image: with a 100 wide image, x=30 and w=0, w first becomes 100, and since
		 * 30+100 exceeds 100 it drops to 70. If nothing is left, as when x is at or past the right
		 * edge, null is returned.
		 */
		public final BufferedImage getClipBufferedImage() throws IOException {
			final BufferedImage img = readImage(imageFile);
			final int imgw = img.getWidth();
			final int imgh = img.getHeight();
			if (w <= 0)
				w = imgw;
			if (h <= 0)
				h = imgh;

			if (x + w > imgw)
				w -= (x + w - imgw);
			if (y + h > imgh)
				h -= (y + h - imgh);

			if (w<= 0 || h <= 0)
				return null;

			return img.getSubimage(x, y, w, h);
		}
		@Override
		public final String toString() {
			return String.format("clip image x=%d, y=%d, w=%d, h=%d, file=%s",
					x, y, w, h, imageFile.getPath());
		}
	}
	/**
	 * A width or height of zero or less is derived from the clips. fixgap limits how wide a
	 * shortfall at the right or bottom edge may be and still be stretched over.
	 */
	public static void combined(final File target,
			final int width, final int height,
			final ClipImageFile[][] sourcematrix, final int fixgap) throws IOException {
		int imgw = width, imgh = height;
		// The widest row gives the width, and the rows, each as tall as its tallest clip, add up to
		// the height. Each clip is read again when it is drawn.
		if (imgw <= 0 || imgh <= 0) {
			if (sourcematrix == null) {
				throw new IllegalArgumentException();
			}
			int w = 0, h = 0;
			for (int iy = 0; iy < sourcematrix.length; iy ++) {
				int rw = 0, rh = 0;
				for (final ClipImageFile clipfile : sourcematrix[iy]) {
					final BufferedImage ci_img = clipfile.getClipBufferedImage();
					if (ci_img == null)
						continue;
					rw += ci_img.getWidth();
					rh = Math.max(rh, ci_img.getHeight());
				}
				w = Math.max(w, rw);
				h += rh;
			}
			if (imgw <= 0)
				imgw = w;
			if (imgh <= 0)
				imgh = h;
		}
		// Missing parent directories are created before the file is written.
		final File parent = target.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		final BufferedImage newimg = new BufferedImage(imgw, imgh, BufferedImage.TYPE_INT_ARGB);
		final Graphics newimg_gs = newimg.getGraphics();

		if (sourcematrix != null) {
			int cy = 0;
			for (int iy = 0; iy < sourcematrix.length; iy ++) {
				final ClipImageFile[] row = sourcematrix[iy];
				int cx = 0, ch = 0;		// 折行时加段的宽高
				BufferedImage lastclip = null;
				for (int ix = 0; ix < row.length; ix ++) {
					final BufferedImage clip = row[ix].getClipBufferedImage();
					// This is set even for null clips, so a row whose last entry yields nothing
					// gets no edge fill.
					lastclip = clip;
					if (clip == null)
						continue;
					newimg_gs.drawImage(clip, cx, cy, null);
					cx += clip.getWidth();
					ch = Math.max(ch, clip.getHeight());
				}
				// If a row ends short of the canvas width by fewer than fixgap pixels, the last
				// clip's rightmost column is repeated to fill the gap. With imgw=200, cx=197 and
				// fixgap=5, dx=3, and that column is drawn at 197, 198 and 199. Larger gaps stay
				// transparent.
				if (fixgap > 0 && lastclip != null && cx < imgw) {
					final int dx = imgw - cx;
					if (dx < fixgap) {
						final BufferedImage rem = lastclip.getSubimage(lastclip.getWidth() - 1, 0, 1, lastclip.getHeight());
						for (int ix = 0; ix < dx; ix++) {
							newimg_gs.drawImage(rem, cx + ix, cy, null);
						}
					}
				}
				cy += ch;
			}

			// The same fill is done vertically: the canvas's last drawn row, at cy-1, is copied
			// down over the remaining dy rows.
			if (fixgap > 0 && cy < imgh) {
				final int dy = imgh - cy;
				if (dy < fixgap) {
					final BufferedImage rem = newimg.getSubimage(0, cy - 1, imgw, 1);
					for (int iy = 0; iy < dy; iy ++) {
						newimg_gs.drawImage(rem, 0, cy + iy, null);
					}
				}
			}
		}
		writeImage(newimg, formatOf(target.getName()), target);
	}
	/**
	 * The image is stretched to exactly dstw by dsth, with no aspect ratio kept. The source type
	 * is reused unless it is TYPE_CUSTOM, which the BufferedImage constructor rejects, so ARGB is
	 * used instead. In high-quality mode, the Src composite replaces destination pixels, alpha
	 * included.
	 */
	public static void resize(final File target, final File src, int dstw, int dsth, boolean keephighquality) throws IOException {
		final BufferedImage img = readImage(src);
		final BufferedImage newimg = new BufferedImage(dstw, dsth, img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType());
		final Graphics2D gs = newimg.createGraphics();
		if (keephighquality) {
			gs.setComposite(AlphaComposite.Src);
			gs.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			gs.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			gs.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		gs.drawImage(img, 0, 0, dstw, dsth, null);
		gs.dispose();
		writeImage(newimg, formatOf(target.getName()), target);
	}

	/**
	 * The region must lie within the source, or getSubimage throws a RasterFormatException.
	 */
	public static void clip(final File target, final File src, int x, int y, int w, int h) throws IOException {
		final BufferedImage img = readImage(src);
		final BufferedImage newimg = img.getSubimage(x, y, w, h);
		writeImage(newimg, formatOf(target.getName()), target);
	}

	/**
	 * Cuts edge pixels off every side, then writes tiles row by row to temporary files and returns
	 * them indexed [row][column]. The trimmed size must be a whole multiple of the tile size. For
	 * example, 110x110 with edge=5 leaves 100x100, which gives 2x2 tiles of 50.
	 */
	public static File[][] splitTiles(final File img, int edge, int tileW, int tileH) throws IOException {
		final BufferedImage image = readImage(img);
		final BufferedImage subimg = image.getSubimage(edge, edge, image.getWidth() - (edge << 1), image.getHeight() - (edge << 1));
		final String imageformat = formatOf(img.getName());

		final int imgw = subimg.getWidth();
		final int imgh = subimg.getHeight();

		final List<File[]> rows = new ArrayList<File[]>();
		int y, x;
		for (y = 0; y < imgh; y += tileH) {
			final List<File> columns = new ArrayList<File>();
			for (x = 0; x < imgw; x += tileW) {
				final BufferedImage tile = subimg.getSubimage(x, y, tileW, tileH);
				// The caller owns these temporary files.
				final File tmp = File.createTempFile("sp_", "." + imageformat);
				writeImage(tile, imageformat, tmp);
				columns.add(tmp);
			}
			rows.add(columns.toArray(new File[columns.size()]));
		}
		return rows.toArray(new File[rows.size()][]);
	}

	public static void printText(final File imagefile, final String text) throws IOException {
		final BufferedImage img = readImage(imagefile);
		final int imgw = img.getWidth();
		final int imgh = img.getHeight();

		final Graphics2D gs = img.createGraphics();
		gs.setFont(new Font(Font.SERIF, Font.BOLD, 20));
		gs.setColor(Color.WHITE);
		final FontMetrics fm = gs.getFontMetrics();
		final int lh = gs.getFontMetrics().getHeight();

		final String[] lines = text.split("\n");
		// Because drawString takes a baseline, this places the middle of the block of baselines at
		// the vertical centre. With imgh=100, lh=24 and three lines, the first baseline is
		// (100-48)/2=26, followed by 50 and 74.
		int cy = (imgh - (lh * (lines.length - 1))) / 2;
		for (final String ln : lines) {
			gs.drawString(ln, (imgw - fm.stringWidth(ln)) / 2, cy);
			cy += lh;
		}

		gs.setColor(Color.BLACK);
		gs.setStroke(new BasicStroke(1));
		// ex and ey are the last pixel indices, so the border covers the outermost one-pixel ring.
		final int ex = imgw - 1;
		final int ey = imgh - 1;
		gs.drawLine(0, 0, ex, 0);
		gs.drawLine(ex, 0, ex, ey);
		gs.drawLine(ex, ey, 0, ey);
		gs.drawLine(0, ey, 0, 0);
		gs.dispose();
		writeImage(img, formatOf(imagefile.getName()), imagefile);
	}

	/**
	 * Takes the text after the last dot as it stands: "a.b.jpg" gives "jpg". With no dot, png is
	 * used.
	 */
	private static String formatOf(final String filename) {
		final int idx = filename.lastIndexOf('.');
		String format = "png";
		if (idx != -1) {
			format = filename.substring(idx + 1);
		}
		return format;
	}

	private static void writeImage(final BufferedImage img, final String format, final File file) throws IOException {
		// ImageIO.write returns false when no writer takes this image in that format.
		if (!ImageIO.write(img, format, file)) {
			throw new IOException("No image writer, format=" + format + ", file=" + file.getPath());
		}
	}

	private static BufferedImage readImage(final File file) throws IOException {
		// ImageIO.read returns null when no registered reader recognises the file.
		final BufferedImage img = ImageIO.read(file);
		if (img == null) {
			throw new IOException("Unknow image format, file=" + file.getPath());
		}
		return img;
	}
}
