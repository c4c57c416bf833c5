// Stand-in for the house-ad server behind https://ads.example/house/: it serves the files of one
// folder (stubs/house, or the folder named by the system property house.ads) and answers every
// other address as not found. install() routes the JVM's https: URLs through it.
package house;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class HouseAdServer extends URLStreamHandler implements URLStreamHandlerFactory {
	private static final String PREFIX = "/house/";

	/** A JVM takes one factory only, so a second call leaves the first in place. */
	public static void install() {
		try {
			URL.setURLStreamHandlerFactory(new HouseAdServer());
		} catch (Error alreadyInstalled) {
		}
	}

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		return "https".equals(protocol) ? this : null;
	}

	@Override
	protected URLConnection openConnection(URL url) {
		return new HttpURLConnection(url) {
			@Override
			public void connect() {
				connected = true;
			}

			@Override
			public InputStream getInputStream() throws FileNotFoundException {
				String path = url.getPath();
				String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
				File file = new File(System.getProperty("house.ads", "stubs/house"), name);
				if (!"ads.example".equals(url.getHost()) || name.isEmpty() || name.contains("/") || !file.isFile()) {
					throw new FileNotFoundException(url.toString());
				}
				connect();
				return new FileInputStream(file);
			}

			@Override
			public void disconnect() {
			}

			@Override
			public boolean usingProxy() {
				return false;
			}
		};
	}
}
