/*
 * At workbench startup, finds the root location of the plugin bundle, appends the data folder path
 * and publishes it as the SIS_DATA system property.
 */
package org.solnolia.sis.startup;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.osgi.framework.Bundle;

public class SisEnvInitStartup implements IStartup {

	@Override
	public void earlyStartup() {
		try {
			
			Bundle bundle = Platform.getBundle("org.polarsys.capella.datascience.sis");
			URL fileURL = FileLocator.find(bundle, new Path(""), null);
			String configPath = FileLocator.resolve(fileURL).toExternalForm();
			// Appended directly, so the resolved root must end with a separator.
			configPath += "lib/apache-sis-1.4/data";
			// Turns a file URL into a plain path, for example "file:/opt/app/" becomes
			// "/opt/app/".
			configPath = configPath.replace("file:/", "/");
			System.setProperty("SIS_DATA", configPath);
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

}
