package eu.ixnoria.android;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Writes each uncaught exception's stack trace to a file in localPath and posts it to url (form
 * fields "filename" and "stacktrace"), then hands the exception on to the handler that was the
 * default before this one.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private final Thread.UncaughtExceptionHandler defaultUEH;
	private final String localPath;
	private final String url;
	private String version;

	public CustomExceptionHandler(Context context, String localPath, String url)
	{
		this.localPath = localPath;
		this.url = url;
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		try {
			version = context.getPackageName() + " " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			version = context.getPackageName();
		}
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		StringWriter result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		printWriter.println(version);
		e.printStackTrace(printWriter);
		printWriter.close();
		final String stacktrace = result.toString();
		final String filename = System.currentTimeMillis() + ".stacktrace";

		writeToFile(stacktrace, filename);
		// Network use on the main thread is refused, so the post runs on a thread of its own and is
		// waited for.
		Thread sender = new Thread(new Runnable() {
			@Override
			public void run() {
				sendToServer(stacktrace, filename);
			}
		});
		sender.start();
		try {
			sender.join();
		}
		catch (InterruptedException ie) {
		}

		if (defaultUEH != null) {
			defaultUEH.uncaughtException(t, e);
		}
	}

	private void writeToFile(String stacktrace, String filename)
	{
		try {
			File dir = new File(localPath);
			dir.mkdirs();
			FileWriter writer = new FileWriter(new File(dir, filename));
			writer.write(stacktrace);
			writer.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void sendToServer(String stacktrace, String filename)
	{
		try {
			byte[] body = ("filename=" + URLEncoder.encode(filename, "UTF-8")
					+ "&stacktrace=" + URLEncoder.encode(stacktrace, "UTF-8")).getBytes("UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = connection.getOutputStream();
			os.write(body);
			os.close();
			connection.getResponseCode();
			connection.disconnect();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
