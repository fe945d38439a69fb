package eu.ixnoria.cloud;

import eu.ixnoria.lib.mnkit.RequestTask;
import eu.ixnoria.lib.uikit.UIViewController;

/**
 * Client of the cloud game server. Requests are GETs of base?action=...; the base address is the
 * system property tgws.url.
 */
public class TGWS
{
	private static final String DEFAULT_URL = "http://www.tgws.example/tgws.php";

	public interface Callback
	{
		/** Runs on the main thread; success is false when no reply came, and response is then null. */
		void onResult(boolean success, String response);
	}

	private static TGWS instance;

	public static TGWS sharedInstance()
	{
		if (instance == null)
			instance = new TGWS();
		return instance;
	}

	/** action is the action name followed by its parameters, e.g. "poll&spel=1&id=3". */
	public String urlWithAction(String action)
	{
		return System.getProperty("tgws.url", DEFAULT_URL) + "?action=" + action;
	}

	/** Fetches url off the main thread for the screen vc and hands the reply body to callback. */
	public void doit(UIViewController vc, String url, final Callback callback)
	{
		RequestTask task = new RequestTask() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				callback.onResult(result != null, result);
			}
		};
		task.execute(url);
	}
}
