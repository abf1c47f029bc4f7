/*
 * Checks ShpUtils.instance on the bundled continents shapefile: each loaded path has at least
 * three points, all within longitude ±180 and latitude ±90, a missing resource gives null, and the
 * world image is 360 by 180 with a shape point drawn white on grey.
 */
package org.eclipse.sis.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.junit.Test;

public class ShpUtilsTest {

	private static final String CONTINENTS = "/resources/world-administrative-boundaries/world-continents.shp";

	@Test
	public void loadShapeGivesPathsInDegreesOrNullForAMissingResource() {
		ShpUtils.ShapeInfo shape = ShpUtils.instance.loadShape(CONTINENTS);
		assertTrue(shape.getPaths().size() > 10);
		for (Polyline path : shape.getPaths()) {
			assertTrue(path.getPoints().size() >= 3);
			for (int i = 0; i < path.getPoints().size(); i++) {
				Point p = path.getPoints().getPoint(i);
				assertTrue(p.x >= -180 && p.x <= 180 && p.y >= -90 && p.y <= 90);
			}
		}
		assertNull(ShpUtils.instance.loadShape("/resources/none.shp"));
	}

	@Test
	public void worldMapImageMarksTheShapesPointsOnGrey() throws Exception {
		ShpUtils.ShapeInfo shape = ShpUtils.instance.loadShape(CONTINENTS);
		// The first point of the first path lies on the shape, so the test expects its pixel to be
		// marked.
		Point first = shape.getPaths().get(0).getPoints().getPoint(0);
		Image image = ShpUtils.instance.getWorldMapAsAnImage(shape);
		try {
			ImageData data = image.getImageData();
			assertEquals(360, data.width);
			assertEquals(180, data.height);
			// The pixel column is longitude + 180 and the row is 89 − latitude, so latitude 89 is
			// row 0.
			assertEquals(new RGB(255, 255, 255), data.palette.getRGB(data.getPixel(first.x + 180, 89 - first.y)));
			// South Pacific, 140W 40S
			assertEquals(new RGB(200, 200, 200), data.palette.getRGB(data.getPixel(40, 129)));
		} finally {
			image.dispose();
		}
	}
}
