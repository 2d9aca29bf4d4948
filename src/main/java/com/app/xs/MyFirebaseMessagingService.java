/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification.
 * onMessageReceived logs the payload, takes the title and body from the notification part, and
 * takes tipe, id, link and notifikasi_id from the data part. showNotification then builds the tap
 * intent through detailIntent and falls back to MainActivity. markNotificationAsRead reports a
 * notification as read to the server using the bearer token stored in "app_session", and skips the
 * call when no token is stored.
 */
package com.app.xs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage message) {

		// ===== LOG DATA (custom payload) =====
		if (message.getData() != null && !message.getData().isEmpty()) {
			for (String key : message.getData().keySet()) {
				Log.d("FCM_DATA", key + ": " + message.getData().get(key));
			}
		}

		// ===== LOG NOTIFICATION (title & body) =====
		if (message.getNotification() != null) {
			Log.d("FCM_NOTIFICATION", "title: " + message.getNotification().getTitle());
			Log.d("FCM_NOTIFICATION", "body: " + message.getNotification().getBody());
		}


		// These defaults apply to data-only messages. When a notification part exists, its title
		// and body replace them, even if they are null.
		String title = "Notifikasi";
		String body = "";

		if (message.getNotification() != null) {
			title = message.getNotification().getTitle();
			body = message.getNotification().getBody();
		}

		String tipe = null;
		String id = null;
		String link = null;
		String notifikasiId = null;

		if (message.getData() != null && !message.getData().isEmpty()) {
			tipe = message.getData().get("tipe");
			link = message.getData().get("link");
			notifikasiId = message.getData().get("notifikasi_id");

			// =========================
			// AMBIL ID
			// =========================
			id = message.getData().get("id");

			// =========================
			// FALLBACK: ambil dari link
			// =========================
			if ((id == null || id.isEmpty()) && link != null && link.contains("/")) {
				// When id is missing or empty, the last path segment of link is used instead; for
				// example, a link such as "a/b/42" gives the id "42".
				String[] parts = link.split("/");
				id = parts[parts.length - 1];
			}

		}


		showNotification(title, body, tipe, id, link, notifikasiId);
	}

	private void markNotificationAsRead(String notifikasiId) {

		SharedPreferences sp = getSharedPreferences("app_session", MODE_PRIVATE);
		String token = sp.getString("token", "");

		if (token.isEmpty()) return;

		// The notification id is added as the last path segment. The POST carries an empty body
		// and sends the session token in the Authorization header.
		String url = "https://attendance.example/api/notifikasi/baca/" + notifikasiId;

		OkHttpClient client = new OkHttpClient();

		Request request = new Request.Builder()
				.url(url)
				.post(RequestBody.create(new byte[0]))
				.header("Authorization", "Bearer " + token)
				.build();

		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// abaikan
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// tidak update UI
			}
		});
	}

	// Detail screen for tipe/id, or null; MainActivity also uses it for the extras of a tapped push.
	static Intent detailIntent(Context context, String tipe, String id) {
		// intent stays null for a null or unrecognised tipe. The comparisons call equals on the
		// string literal, so a null tipe matches none of them.
		Intent intent = null;

		try {
			// intent baru dipakai hanya bila ekstranya berhasil diisi
			Intent target;
			// "cuti" and "izin" pass the id as a string extra, while "lembur", "info" and the
			// manual types parse it to an int.
			if ("cuti".equals(tipe)) {

				target = new Intent(context, CutiDetailActivity.class);

				if (id != null && !id.isEmpty()) {
					target.putExtra("cuti_id", id);
				}
				intent = target;

			} else if ("izin".equals(tipe)) {

				target = new Intent(context, IzinDetailActivity.class);

				if (id != null && !id.isEmpty()) {
					target.putExtra("izin_id", id);
				}
				intent = target;

			} else if ("lembur".equals(tipe)) {

				target = new Intent(context, LemburDetailActivity.class);

				if (id != null && !id.isEmpty()) {
					// A non-numeric id, such as "abc", throws NumberFormatException here. The
					// exception is caught below before intent is assigned, so the method returns
					// null and the caller falls back to MainActivity.
					int overtimeId = Integer.parseInt(id);
					target.putExtra("overtime_id", overtimeId);
					target.putExtra("id", overtimeId); // fallback aman
				}
				intent = target;

			} else if ("info".equals(tipe)) {

				target = new Intent(context, InfoDetailActivity.class);

				if (id != null && !id.isEmpty()) {
					target.putExtra("info_id", Integer.parseInt(id));
				}
				intent = target;

			} else if ("manual".equals(tipe) || "absenmanual".equals(tipe) || "absen-manual".equals(tipe)) {

// Arahkan ke AbsenManualDetailActivity
				target = new Intent(context, AbsenManualDetailActivity.class);

				// Three spellings of the manual attendance type open the same screen, with the
				// parsed id stored under "id".
				if (id != null && !id.isEmpty()) {
					target.putExtra("id", Integer.parseInt(id));
				}
				intent = target;
			}

		} catch (Exception ignored) {}
		return intent;
	}

	private void showNotification(String title, String body, String tipe, String id, String link,
																String notifikasiId) {

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Context context = getApplicationContext();
		Intent intent = detailIntent(context, tipe, id);

		if (intent == null) {
			intent = new Intent(context, MainActivity.class);
		}

		// =========================
		// KIRIM notifikasi_id
		// =========================
		if (notifikasiId != null && !notifikasiId.isEmpty()) {
			// notifikasi_id is put on whichever intent was chosen, so the detail screen or
			// MainActivity receives it either way.
			intent.putExtra("notifikasi_id", notifikasiId);
		}

// 🔴 DEBUG DATA YANG DITERIMA APLIKASI (PENTING)
		Log.d(
				"DEBUG_FCM_INTENT",
				"notifId=" + notifikasiId +
						" | tipe=" + tipe +
						" | id=" + id
		);
		// =========================
		// BUAT ID NOTIFIKASI UNIK (juga dipakai sebagai request code)
		// =========================
		int notifId = (int) System.currentTimeMillis();

		// ===============================
		// FLAGS SUPAYA TIDAK REVERSE STACK
		// ===============================

		intent.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TOP
		);
		// ===============================
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context,
				notifId,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT |
						(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
								? PendingIntent.FLAG_IMMUTABLE
								: 0)
		);
		// ===============================
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels exist only from Android 8.0 onward. Creating the channel again with the
			// same id on each push reuses the existing channel.
			NotificationChannel channel = new NotificationChannel(
					"default_channel",
					"Notifikasi",
					NotificationManager.IMPORTANCE_HIGH
			);
			manager.createNotificationChannel(channel);
		}


		// The channel id must match the one created above; setAutoCancel removes the notification
		// once it is tapped.
		Notification notification =
				new NotificationCompat.Builder(this, "default_channel")
						.setSmallIcon(R.mipmap.ic_launcher)
						.setContentTitle(title)
						.setContentText(body)
						.setContentIntent(pendingIntent)
						.setAutoCancel(true)
						.build();

		// notifId is the low 32 bits of the current time in milliseconds, so it can be negative.
		// Pushes received in different milliseconds get separate notifications and separate
		// PendingIntent request codes, so FLAG_UPDATE_CURRENT does not overwrite the extras of an
		// earlier notification's intent.
		manager.notify(notifId, notification);
	}
}
