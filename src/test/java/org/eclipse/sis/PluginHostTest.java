/*
 * Checks the plug-in through PluginHost.start(), which starts the framework only on its first call
 * and returns the same bundle after that, so both tests share one framework in any order.
 */
package org.eclipse.sis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class PluginHostTest {

	@Test
	public void startedPluginIsActiveAndSetsSisData() throws Exception {
		assertEquals(Bundle.ACTIVE, PluginHost.start().getState());
		assertEquals(new File("lib/apache-sis-1.4/data").getAbsolutePath(), System.getProperty("SIS_DATA"));
	}

	@Test
	public void allEpsgCrsThroughTheStartedPlugin() throws Exception {
		// The class is loaded through the bundle's class loader, not the test's; invoke(null)
		// requires a static method.
		Map<?, ?> all = (Map<?, ?>) PluginHost.start().loadClass("org.eclipse.sis.utils.CRSUtils")
				.getMethod("getAllEpsgCRS").invoke(null);
		assertTrue(all.size() > 6000);
		assertTrue(all.containsKey("epsg::4326"));
		assertTrue(all.keySet().stream().allMatch(key -> ((String) key).matches("epsg::\\d+")));
	}
}
