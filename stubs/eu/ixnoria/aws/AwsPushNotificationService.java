package eu.ixnoria.aws;

import android.content.Context;

/**
 * Stand-in for the push notification service (its library is not served here): only the member
 * the app sets. The main screen hands it the context that registration would run in.
 */
public class AwsPushNotificationService
{
	public static Context context;
}
