package org.eclipse.sis.utils;

import static org.junit.Assert.assertEquals;

import org.eclipse.draw2d.geometry.Rectangle;
import org.junit.Test;

public class CRSUtilsTest {

	@Test
	public void worldExtentInMercatorSpansAllLongitudes() throws Exception {
		Rectangle r = new CRSUtils().getMaxEnvellopeBbox("EPSG:4326", "EPSG:3857");
		assertEquals(-20037508, r.x);
		assertEquals(40075016, r.width);
	}
}
