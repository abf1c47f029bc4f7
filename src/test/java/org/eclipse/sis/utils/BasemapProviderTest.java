/*
 * Tests BasemapProvider.INSTANCE by reading pixels back: raster size, fallback and caching; vector
 * land and ocean colours in geographic, latitude-first and Mercator CRS; the Mercator raster
 * against the geographic one; and the source coverage against its image. Expected positions are
 * computed here from longitude and latitude.
 */
package org.eclipse.sis.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;

import org.apache.sis.geometry.DirectPosition2D;
import org.apache.sis.geometry.GeneralEnvelope;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

public class BasemapProviderTest {

	static final RGB OCEAN = new RGB(200, 222, 240);
	static final RGB LAND = new RGB(232, 228, 218);

	static GeneralEnvelope box(double minLon, double minLat, double maxLon, double maxLat) {
		return new GeneralEnvelope(new double[] {minLon, minLat}, new double[] {maxLon, maxLat});
	}

	/** Draws the filled vector basemap on a new w x h image and returns its pixels. */
	static ImageData renderVector(String crs, GeneralEnvelope bbox, int w, int h) {
		// getImageData copies the pixels, so the result outlives the disposals; the GC is disposed
		// before its image.
		Image image = new Image(Display.getDefault(), w, h);
		GC gc = new GC(image);
		try {
			BasemapProvider.INSTANCE.renderVectorBasemap(gc, 0, 0, w, h, crs, bbox, true, true, false, 255);
			return image.getImageData();
		} finally {
			gc.dispose();
			image.dispose();
		}
	}

	static RGB rgb(ImageData data, int x, int y) {
		return data.palette.getRGB(data.getPixel(x, y));
	}

	@Test
	public void rasterIsScaledToTheSizeAskedAndCached() {
		GeneralEnvelope bbox = box(-20, 30, 50, 70);
		ImageData data = BasemapProvider.INSTANCE.getRasterBasemapImageData("EPSG:4326", bbox, 210, 130);
		assertEquals(210, data.width);
		assertEquals(130, data.height);
		// The second identical request must return the very same object, which shows the result is
		// cached.
		assertSame(data, BasemapProvider.INSTANCE.getRasterBasemapImageData("EPSG:4326", bbox, 210, 130));
		ImageData fallback = BasemapProvider.INSTANCE.getRasterBasemapImageData("EPSG:4326", bbox, 0, -1);
		assertEquals(400, fallback.width);
		assertEquals(300, fallback.height);
	}

	@Test
	public void vectorMapPaintsLandAndOceanAndRestoresTheGC() {
		// one pixel a degree: x = lon + 180, y = 90 - lat
		ImageData data = renderVector("EPSG:4326", null, 360, 180);
		assertEquals(LAND, rgb(data, 182, 43)); // France, 2E 47N
		assertEquals(OCEAN, rgb(data, 150, 90)); // Atlantic, 30W 0N

		Image image = new Image(Display.getDefault(), 100, 100);
		GC gc = new GC(image);
		try {
			// Alpha and clipping are set to non-default values so the checks below show that the
			// call puts back what it found.
			gc.setAlpha(120);
			gc.setClipping(5, 5, 50, 50);
			BasemapProvider.INSTANCE.renderVectorBasemap(gc, 0, 0, 100, 100, "EPSG:4326", null, true, true, true, 255);
			assertEquals(120, gc.getAlpha());
			assertEquals(new Rectangle(5, 5, 50, 50), gc.getClipping());
		} finally {
			gc.dispose();
			image.dispose();
		}
	}

	/** Spherical Mercator northing, as EPSG:3857 projects a latitude. */
	static double mercatorY(double lat) {
		// Northing in Earth radii; only ratios of it are used, so the radius cancels.
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
	}

	@Test
	public void vectorMapOverEuropeIsProjectedWithEastingAsX() {
		// bbox over Europe, longitude -20..50, latitude 30..70, on 350 x 300 pixels
		GeneralEnvelope europe = box(-20, 30, 50, 70);
		ImageData data = renderVector("EPSG:3857", europe, 350, 300);
		double top = mercatorY(70), bottom = mercatorY(30);
		// With top 1.735 and bottom 0.549, France at 2E 47N (northing 0.932) lands at x 110, y
		// 203; the Atlantic point at 15W is at x 25.
		int franceX = (int) ((2 + 20) / 70.0 * 350), franceY = (int) ((top - mercatorY(47)) / (top - bottom) * 300);
		int atlanticX = (int) ((-15 + 20) / 70.0 * 350), atlanticY = (int) ((top - mercatorY(45)) / (top - bottom) * 300);
		assertEquals(LAND, rgb(data, franceX, franceY));
		assertEquals(OCEAN, rgb(data, atlanticX, atlanticY));

		// ETRS89 has latitude as its first axis: still drawn one pixel a degree, longitude as x
		data = renderVector("EPSG:4258", europe, 70, 40);
		// The image is 70 by 40 pixels for a box of 70 by 40 degrees, so x is longitude plus 20
		// and y is 70 minus latitude.
		assertEquals(LAND, rgb(data, 2 + 20, 70 - 47));
		assertEquals(OCEAN, rgb(data, -15 + 20, 70 - 45));

		// whole world in Mercator: poles are held to 85 degrees, as the drawn points are
		data = renderVector("EPSG:3857", null, 360, 360);
		double pole = mercatorY(85);
		// pole is about 3.131, so 47N falls on row 126 of 360; the equator is row 180 because the
		// world box is symmetric.
		assertEquals(LAND, rgb(data, 182, (int) ((pole - mercatorY(47)) / (2 * pole) * 360)));
		assertEquals(OCEAN, rgb(data, 150, 180));
	}

	@Test
	public void mercatorRasterIsReprojected() {
		// Each Mercator row must show what the geographic raster shows at that row's latitude.
		GeneralEnvelope bbox = box(-20, 30, 50, 70);
		ImageData mercator = BasemapProvider.INSTANCE.getRasterBasemapImageData("EPSG:3857", bbox, 350, 300);
		ImageData geographic = BasemapProvider.INSTANCE.getRasterBasemapImageData("EPSG:4326", bbox, 350, 300);
		double top = mercatorY(70), bottom = mercatorY(30), difference = 0;
		int samples = 0;
		for (int y = 5; y < 300; y += 10) {
			// Inverse Mercator at the row's centre: the northing is interpolated from top to
			// bottom, then 2·atan(e^n) − π/2 gives the latitude.
			double lat = Math.toDegrees(2 * Math.atan(Math.exp(top - (y + 0.5) / 300 * (top - bottom))) - Math.PI / 2);
			int geographicY = (int) ((70 - lat) / 40 * 300);
			for (int x = 5; x < 350; x += 10, samples++) {
				RGB a = rgb(mercator, x, y), b = rgb(geographic, x, geographicY);
				difference += Math.abs(a.red - b.red) + Math.abs(a.green - b.green) + Math.abs(a.blue - b.blue);
			}
		}
		// Rows 5..295 and columns 5..345 give 30 by 35, so 1050 samples; a mean summed channel
		// difference below 30 leaves room for resampling differences.
		assertTrue(difference / samples < 30);
	}

	@Test
	public void sourceCoverageHoldsTheImagesPixelAtItsLongitudeAndLatitude() {
		// 10E 60N
		BufferedImage image = BasemapProvider.INSTANCE.getSourceRasterBasemap();
		// x = (10 + 180)·width/360 and y = (90 − 60)·height/180; multiplying before dividing keeps
		// integer truncation to the last step.
		int pixel = image.getRGB(190 * image.getWidth() / 360, 30 * image.getHeight() / 180);
		double[] values = BasemapProvider.INSTANCE.getSourceRasterCoverage().evaluator().apply(new DirectPosition2D(10, 60));
		// getRGB packs ARGB, so the shifts take red, green and blue; a tolerance of 0 asks for
		// exact equality.
		assertArrayEquals(new double[] {pixel >> 16 & 255, pixel >> 8 & 255, pixel & 255}, values, 0);
	}
}
