package eu.ixnoria.lib.mnkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.os.AsyncTask;

/**
 * An HTTP GET of urls[0] off the main thread. onPostExecute gets the body on the main thread,
 * or null when the request fails.
 */
public class RequestTask extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				in.close();
				return out.toString("UTF-8");
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			return null;
		}
	}
}
