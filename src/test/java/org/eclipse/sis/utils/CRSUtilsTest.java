package org.eclipse.sis.utils;

import static org.junit.Assert.assertEquals;

import org.eclipse.draw2d.geometry.Rectangle;
import org.junit.Test;

public class CRSUtilsTest {

	@Test
	public void extentsAreTransformedBetweenCRS() throws Exception {
		Rectangle r = new CRSUtils().getMaxEnvellopeBbox("EPSG:4326", "EPSG:3857");
		assertEquals(-20037508, r.x);
		assertEquals(40075016, r.width);

		// a Mercator box over Europe, about 20W..50E and 30N..72N, back in EPSG:4326 (latitude first)
		r = new CRSUtils().applyTransformation("EPSG:3857", "EPSG:4326", new Rectangle(-2226389, 3503549, 7792364, 8399737));
		assertEquals(new Rectangle(29, -19, 42, 69), r);
	}
}
