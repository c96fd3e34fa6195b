package com.rennevio.velibco.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.rennevio.velibco.view.R;

/** Fonctions utilitaires communes. */
public class Utils {

	/** Canal des notifications du service de mise à jour du widget */
	private static final String CHANNEL_ID = "bruxvillo-widget";

	/**
	 * Lance une tâche en parallèle des autres (THREAD_POOL_EXECUTOR)
	 */
	@SafeVarargs
	public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	/**
	 * Crée le canal de notification du service, à partir d'Android 8 (API 26)
	 */
	public static void createNotifChannelIfNeeded(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.notifChannel), NotificationManager.IMPORTANCE_LOW);
			context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
	}

	/**
	 * @return La notification du service de mise à jour du widget au premier plan
	 */
	public static Notification getForegroundNotification(Context context) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
		return builder.setSmallIcon(R.drawable.ic_notif)
				.setContentTitle(context.getString(R.string.notifWidget))
				.build();
	}
}
