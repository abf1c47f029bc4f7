package org.eclipse.sis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.ui.IStartup;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;
import org.w3c.dom.Element;

/**
 * Example that plays the Eclipse workbench's part, as no registry serves a runnable workbench. It
 * starts a real Equinox framework with the platform bundles found on the class path, a
 * manifest-only stand-in for org.eclipse.ui (whose real bundle needs the whole e4 workbench), and
 * this plug-in from the project folder; then, as the workbench does, it loads the startup class
 * that plugin.xml names through the plug-in's bundle and calls its earlyStartup().
 */
public class PluginHost {

	private static Framework framework;
	private static Bundle plugin;

	/** Starts the framework and the plug-in once, and returns the started plug-in's bundle. */
	public static synchronized Bundle start() throws Exception {
		if (plugin != null) {
			return plugin;
		}
		File project = new File("").getAbsoluteFile();
		Map<String, String> properties = new HashMap<>();
		properties.put(Constants.FRAMEWORK_STORAGE, new File(project, "target/osgi").getPath());
		properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Eclipse's development mode: the compiled classes join the plug-in's class path.
		properties.put("osgi.dev", "target/classes");
		properties.put("osgi.parentClassloader", "fwk");
		// What the workbench would give its plug-ins, and nothing else.
		properties.put(Constants.FRAMEWORK_BOOTDELEGATION, "org.eclipse.ui,org.eclipse.swt.*,org.eclipse.draw2d.*");
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
		framework.start();
		BundleContext context = framework.getBundleContext();

		Enumeration<URL> manifests = PluginHost.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
		while (manifests.hasMoreElements()) {
			URL url = manifests.nextElement();
			String name;
			try (InputStream in = url.openStream()) {
				name = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
			}
			if (name != null && url.getProtocol().equals("jar") && !name.startsWith("org.eclipse.osgi;")) {
				context.installBundle(url.getPath().substring(0, url.getPath().indexOf("!/")));
			}
		}
		context.installBundle("stand-in:org.eclipse.ui", standInForEclipseUi());
		plugin = context.installBundle("reference:" + project.toURI());

		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		for (Bundle bundle : context.getBundles()) {
			if (bundle.getState() == Bundle.RESOLVED && bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				bundle.start();
			}
		}

		// The workbench's part: the org.eclipse.ui.startup class that plugin.xml names gets earlyStartup().
		Element startup;
		try (InputStream in = plugin.getEntry("plugin.xml").openStream()) {
			startup = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("startup").item(0);
		}
		((IStartup) plugin.loadClass(startup.getAttribute("class")).getDeclaredConstructor().newInstance()).earlyStartup();
		return plugin;
	}

	/** A bundle named org.eclipse.ui that holds nothing but its manifest. */
	private static InputStream standInForEclipseUi() throws Exception {
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, "org.eclipse.ui;singleton:=true");
		attributes.putValue(Constants.BUNDLE_VERSION, "3.0.0");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new JarOutputStream(out, manifest).close();
		return new ByteArrayInputStream(out.toByteArray());
	}

	public static void main(String[] args) throws Exception {
		Bundle bundle = start();
		String[] states = {"UNINSTALLED", "INSTALLED", "RESOLVED", "STARTING", "STOPPING", "ACTIVE"};
		System.out.println("Plug-in " + bundle.getSymbolicName() + " " + bundle.getVersion() + ": "
				+ states[Integer.numberOfTrailingZeros(bundle.getState())]);
		System.out.println("SIS_DATA = " + System.getProperty("SIS_DATA"));
		framework.stop();
		framework.waitForStop(10000);
	}
}
