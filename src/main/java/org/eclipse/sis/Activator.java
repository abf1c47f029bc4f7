package org.eclipse.sis;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's bundle activator. It keeps the started instance for {@link #getDefault()}.
 */
public class Activator extends Plugin {

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * The started plug-in, or null outside a started bundle.
	 */
	public static Activator getDefault() {
		return plugin;
	}

}
