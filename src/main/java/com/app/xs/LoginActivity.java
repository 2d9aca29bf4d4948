/*
 * Handles sign-in. If a session is already saved, the screen is skipped; otherwise the entered
 * credentials are posted together with the device id and push token, and the returned user profile
 * is stored as the session. The shared preferences file "app_session" carries state between runs:
 * onCreate reads its token, a successful login writes the token along with role and profile
 * fields, and the push service reads the same token. The login button first fetches the Firebase
 * messaging token asynchronously and then calls doLogin on the UI thread. OkHttp callbacks arrive
 * on a background thread, so every UI change they make goes through runOnUiThread. Both routes to
 * MainActivity pass role_id and copy the extras of the launching intent.
 */
package com.app.xs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LoginActivity extends AppCompatActivity {

	EditText etUser, etPassword;
	Button btnLogin;
  FrameLayout loadingOverlay;

  ImageView imgShowPassword;

	private static final String BASE_URL =
			"https://attendance.example/api/login";

	boolean isPasswordVisible = false;

	@Override
	protected void attachBaseContext(Context newBase) {
		// The copied configuration keeps every other setting. Only font scaling is overridden, so
		// the system font size setting does not enlarge layouts sized for scale 1.0.
		Configuration config = new Configuration(
				newBase.getResources().getConfiguration());

		config.fontScale = 1.0f; // 🔥 paksa ukuran normal

		Context context = newBase.createConfigurationContext(config);
		super.attachBaseContext(context);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 🔍 CEK SESSION DULU
		SharedPreferences sp = getSharedPreferences("app_session", MODE_PRIVATE);
		// An empty token, including when none was ever stored, means there is no session, and the
		// login form is shown.
		String token = sp.getString("token", "");
		String roleId = sp.getString("role_id", "");

		// A stored token counts as a session without asking the server. Finishing the activity
		// keeps back navigation from returning to the login screen.
		if (!token.isEmpty()) {
			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("role_id", roleId);

			// 🔥 BAWA DATA NOTIF YANG MINTA LOGIN TADI
			if (getIntent() != null && getIntent().getExtras() != null) {
				i.putExtras(getIntent().getExtras());
			}

			startActivity(i);
			finish();
			return; // ⛔ STOP, LOGIN TIDAK JALAN
		}

		setContentView(R.layout.activity_login);
		etUser = findViewById(R.id.etUser);
		etPassword = findViewById(R.id.etPassword);
		imgShowPassword = findViewById(R.id.imgShowPassword);

		btnLogin = findViewById(R.id.btnLogin);

    loadingOverlay = findViewById(R.id.loadingOverlay);

		imgShowPassword.setOnClickListener(v -> {

			// isPasswordVisible records the current mode, so each tap switches between the masked
			// and visible input types and their matching eye icons.
			if (isPasswordVisible) {
				// HIDE PASSWORD
				etPassword.setInputType(InputType.TYPE_CLASS_TEXT |
						InputType.TYPE_TEXT_VARIATION_PASSWORD);
				imgShowPassword.setImageResource(R.drawable.ic_eye_off);
				isPasswordVisible = false;
			} else {
				// SHOW PASSWORD
				etPassword.setInputType(InputType.TYPE_CLASS_TEXT |
						InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				imgShowPassword.setImageResource(R.drawable.ic_eye);
				isPasswordVisible = true;
			}

			// 🔥 WAJIB: jaga posisi cursor
			etPassword.setSelection(etPassword.getText().length());
		});

		btnLogin.setOnClickListener(v -> {
      // The overlay is shown before the token request so it covers the whole asynchronous chain.
      // Every exit path in doLogin and its callbacks hides it again.
      loadingOverlay.setVisibility(View.VISIBLE);

			FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(task -> {

						String fcmToken = "";

						// A failed or empty token fetch does not stop the login; the request is
						// simply sent with an empty fcm_token.
						if (task.isSuccessful() && task.getResult() != null) {
							fcmToken = task.getResult();
						}

						final String finalToken = fcmToken;

						// runOnUiThread keeps doLogin, which reads the EditText fields, on the
						// main thread, whatever thread the listener ran on.
						runOnUiThread(() -> {
							doLogin(finalToken);
						});
					});
		});


	}

	/**
	 * Checks the fields, then sends one asynchronous POST with the JSON fields user, password,
	 * device_id and fcm_token. Its callback completes the flow.
	 */
	private void doLogin(String fcmToken) {

		String user = etUser.getText().toString().trim();
		String password = etPassword.getText().toString().trim();
		String deviceId = getDeviceId(this);


		// If either field is empty after trimming (for example, a password made only of spaces),
		// the method stops here without any network call.
		if (user.isEmpty() || password.isEmpty()) {
      loadingOverlay.setVisibility(View.GONE); // formvalidation dlu
			showCenterToast("Semua field harus diisi");
			return;
		}

		OkHttpClient client = new OkHttpClient();


		JsonObject json = new JsonObject();
		json.addProperty("user", user);
		json.addProperty("password", password);
		json.addProperty("device_id", deviceId);
		json.addProperty("fcm_token", fcmToken);

		RequestBody body = RequestBody.create(
				json.toString(),
				MediaType.parse("application/json")
		);

		Request request = new Request.Builder()
				.url(BASE_URL)
				.post(body)
				.build();

		// enqueue returns at once, and the callbacks below run on an OkHttp background thread.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
        runOnUiThread(() -> loadingOverlay.setVisibility(View.GONE));
				runOnUiThread(() ->
						showCenterToast("Gagal koneksi: " + e.getMessage())
				);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read in full once, before branching, because both the success parser
				// and the error parser need the same text.
				String res = response.body().string();
        runOnUiThread(() -> loadingOverlay.setVisibility(View.GONE)); // ⬅️ CUKUP 1 KALI

        if (response.isSuccessful()) {
          try {
            com.google.gson.JsonObject data =
                JsonParser.parseString(res).getAsJsonObject();
            Log.e("LOGIN_DEBUG", "Resp Server: " + response.code());

            // The fields token, user.role_id, nama_lengkap and nip are required. If any of them is
            // absent, get returns null, the resulting exception is caught below, and the login is
            // reported as a parsing error with nothing saved.
            String token = data.get("token").getAsString();
            JsonObject user = data.getAsJsonObject("user");

            // ===== DATA USER (SESUAI API) =====
            String role_id = user.get("role_id").getAsString();
            String nama = user.get("nama_lengkap").getAsString();
            String nip = user.get("nip").getAsString();
            String roleText = mapRoleFromId(role_id);
            // Optional user fields fall back to an empty string when their key is absent.
            String divisiId = user.has("divisi_id")
                ? user.get("divisi_id").getAsString()
                : "";

            String avatar = user.has("avatar")
                ? user.get("avatar").getAsString()
                : "";

            String divisi = user.has("divisi")
                ? user.get("divisi").getAsString()
                : "";

            String jabatanId = user.has("jabatan_id")
                ? user.get("jabatan_id").getAsString()
                : "";

            String jabatan = user.has("jabatan")
                ? user.get("jabatan").getAsString()
                : "";

            String lokasiId = user.has("lokasi_id")
                ? user.get("lokasi_id").getAsString()
                : "";

            String lokasi = user.has("lokasi")
                ? user.get("lokasi").getAsString()
                : "";

            String statusShift = user.has("status_shift")
                ? user.get("status_shift").getAsString()
                : "";

            // For jadwal, an explicit JSON null is also treated as absent and gives "".
            String jadwal = user.has("jadwal") && !user.get("jadwal").isJsonNull()
                ? user.get("jadwal").getAsString()
                : "";



            SharedPreferences sp =
                getSharedPreferences("app_session", MODE_PRIVATE);
            // apply() writes to disk in the background, but later reads in this process see the
            // new values at once, so MainActivity can read them right away.
            sp.edit()
                .putString("token", token)
                .putString("role_id", role_id)
                .putString("role", roleText)
                .putString("nama_lengkap", nama)
                .putString("avatar", avatar)
                .putString("nip", nip)
                .putString("jadwal", jadwal)
                .putString("divisi_id", divisiId)
                .putString("divisi", divisi)
                .putString("jabatan_id", jabatanId)
                .putString("jabatan", jabatan)
                .putString("lokasi_id", lokasiId)
                .putString("lokasi", lokasi)
                .putString("status_shift", statusShift)
                .apply();


            runOnUiThread(() -> {
              showCenterToast("Login Berhasil!");

              Intent i = new Intent(LoginActivity.this, MainActivity.class);
              i.putExtra("role_id", role_id);

              if (getIntent() != null && getIntent().getExtras() != null) {
                i.putExtras(getIntent().getExtras());
              }

              startActivity(i);
              finish();
            });

            // Returning here keeps the success path from falling through to the error parser
            // below.
            return;

          } catch (Exception e) {
            runOnUiThread(() ->
                showCenterToast("Login gagal (error parsing user)")
            );
            return;
          }
        }

				// =========================
				// PARSE ERROR SERVER
				// =========================
				// ❌ response gagal
        try {
					// For a response without a 2xx code, the server's "message" field is shown
					// when present. A body that is not a JSON object falls back to the generic
					// text.
					JsonObject err = JsonParser.parseString(res).getAsJsonObject();
					Log.e("LOGIN_DEBUG", "Resp Server: " + res);
					String msg = err.has("message")
							? err.get("message").getAsString()
              : "Login gagal";

          runOnUiThread(() -> showCenterToast(msg));

        } catch (Exception e) {
          runOnUiThread(() ->
              showCenterToast("Login gagal")
          );
        }
      }
    });
	}
	/**
	 * Turns a numeric role id string into the role name saved as "role". For example, "3" gives
	 * "sdm", while any unlisted value, such as "6" or "", gives "pegawai".
	 */
	private String mapRoleFromId(String roleId) {
		switch (roleId) {
			case "1": return "admin";
			case "2": return "it";
			case "3": return "sdm";
			case "4": return "manager";
			case "5": return "supervisor";
			default:  return "pegawai";
		}
	}



	/**
	 * Returns Settings.Secure.ANDROID_ID, which is sent as device_id with the login request.
	 */
	private String getDeviceId(Context ctx) {
		return Settings.Secure.getString(
				ctx.getContentResolver(),
				Settings.Secure.ANDROID_ID
		);
	}

	/**
	 * Shows a short toast in the middle of the screen, with a custom black rounded box and large
	 * white text in place of the default style.
	 */
	private void showCenterToast(String msg) {

		LinearLayout layout = new LinearLayout(this);
		// Converts 50 dp to pixels and drops the fraction; at density 2.75 the result is 137.5,
		// which becomes 137.
		int pad = (int) (50 * getResources().getDisplayMetrics().density); // bisa raise/lower px dp
		layout.setPadding(pad, pad, pad, pad);

		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xFF000000); // bg
		bg.setCornerRadius(40f); // bisa raise/lower radius
		layout.setBackground(bg);

		TextView tv = new TextView(this);
		tv.setText(msg);
		tv.setTextSize(24); // bisa raise/lower size text
		tv.setTextColor(0xFFFFFFFF);
		tv.setGravity(Gravity.CENTER);

		layout.addView(tv);

		Toast toast = new Toast(this);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0); // ⬅️ INI YANG BIKIN KE TENGAH
		toast.show();
	}



}
