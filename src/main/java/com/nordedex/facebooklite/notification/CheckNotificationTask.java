package com.nordedex.facebooklite.notification;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.nordedex.facebooklite.utils.DebugLog;

import org.jsoup.Jsoup;
import org.jsoup.helper.Validate;
import org.jsoup.nodes.Element;

/**
 * Task that checks if notifications are present. If the latest one is new,
 * hands it to the listener to be displayed as an Android system notification.
 * 
 */
public class CheckNotificationTask extends AsyncTask<Void, Void, Element> {

	private static final String NOTIFICATIONS_URL = "https://touch.facebook.com/notifications.php";
	public static final String BASE_URL = "https://mobile.facebook.com";

	/**
	 * Set after the first cookie error, so the listener's onError fires at most once per task,
	 * even across all three tries.
	 */
	private boolean syncProblemOccurred = false;

	private SharedPreferences preferences;
	private String userAgent;
	private OnListen onListen;

	CheckNotificationTask(SharedPreferences preferences, String userAgent,OnListen onListen) {
		this.preferences = preferences;
		this.userAgent = userAgent;
		this.onListen = onListen;
	}

	/**
	 * Returns the first "a.touchable" link that is neither "a._19no" nor "a.button". Returns null
	 * when nothing matches or any exception is thrown. The request times out after 10000 ms.
	 */
	private Element getElement(String url) {
		try {
			return Jsoup
					.connect(url).userAgent(userAgent)
					.timeout(10000)
					.header("Cookie",
							Validate.expectNotNull(CookieManager.getInstance().getCookie(BASE_URL)))
					.get().select("a.touchable").not("a._19no").not("a.button")
					.first();
		} catch (IllegalArgumentException e) {
			DebugLog.e("CheckNotificationsTask",
					"Cookie sync problem occurred");
			if (!syncProblemOccurred) {
				onListen.onError();
				syncProblemOccurred = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	protected Element doInBackground(Void... nothing) {
		Element notification = null;
		int tries = 0;

		// Cookies are synced before the first request so that CookieManager hands out current
		// values.
		onListen.onSyncCookies();

		// At most three fetches, stopping at the first non-null element.
		while (tries < 3 && notification == null) {
			tries++;
			DebugLog.e("CheckNotificationsTask",
					"doInBackground: Processing... Trial: " + tries);
			DebugLog.e("CheckNotificationsTask", "Trying: " + NOTIFICATIONS_URL);

			notification = getElement(NOTIFICATIONS_URL);
		}
		return notification;
	}

	@Override
	protected void onPostExecute(Element notification) {
		try {
			if (notification != null && notification.text() != null) {
				// Check if there is a difference between the notification we've
				// got and the last one stored.

				String time = notification.select("span.mfss.fcg").text();
				// The time text is stripped so that a changed time alone does not make the same
				// notification look new.
				String message = notification.text().replace(time, "");

				// If there are new notifications, show them. Otherwise do not
				// do
				// anything.
				if (!preferences.getString("last_notification_text", "").equals(
						message)) {
					// The href is appended to BASE_URL, so it is expected to be a path.
					onListen.showNotification(message, BASE_URL + notification.attr("href"));
				}

				// Stored even when unchanged, so the next check compares against this message.
				preferences.edit().putString("last_notification_text", message)
						.apply();
				preferences.edit().putBoolean("ntf_last_status", true).apply();
				DebugLog.e("CheckNotificationsTask", "onPostExecute: Aight biatch ;)");
			} else {
				// All three fetches failed.
				preferences.edit().putBoolean("ntf_last_status", false).apply();
			}
		} catch (NumberFormatException e) {
			// Mark the last check as failed.
			preferences.edit().putBoolean("ntf_last_status", false).apply();
			DebugLog.e("CheckNotificationsTask", "onPostExecute: Failure");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public interface  OnListen{
		void onError();
		void onSyncCookies();
		void showNotification(String message , String url);
	}
}
