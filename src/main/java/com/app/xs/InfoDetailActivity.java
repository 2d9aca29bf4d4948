/*
 * Shows one info item fetched by id, with a title, publisher line, optional image, HTML content
 * and an optional attachment link. attachBaseContext pins the font scale before any layout is
 * inflated. onCreate first sends a notification-read request if a notification id was passed, then
 * resolves info_id from the intent and closes the screen when it resolves to 0. Otherwise
 * loadDetail fetches and parses the JSON on an OkHttp worker thread and posts the view updates to
 * the UI thread. Errors are reported through showCenterToast, which builds its own centered toast
 * view.
 */
package com.app.xs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class InfoDetailActivity extends AppCompatActivity {
    ImageView imgInfo;
    TextView txtJudul, txtPublish, txtKonten;
    Button btnLampiran, btnKembali;

    /**
     * The trailing slash matters because loadDetail appends the numeric id directly, for example
     * id 42 gives ".../api/info/42".
     */
    final String API_URL = "https://portal.example/api/info/";
    /**
     * 0 means no usable id; every failed parse path sets this value.
     */
    int info_id = 0;

    @Override
    protected void attachBaseContext(Context base) {
        // The configuration is copied with fontScale forced to 1.0 so the user's system text-size
        // setting does not resize this screen; it must wrap the context before
        // super.attachBaseContext to take effect.
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.fontScale = 1.0f; // NORMAL!
        super.attachBaseContext(base.createConfigurationContext(cfg));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_detail);

        // --------------------------------------------
        // Tandai notifikasi sebagai dibaca
        // --------------------------------------------
        String notifId = getIntent().getStringExtra("notifikasi_id");
        Log.d("CEK_EXTRA_NOTIFID", "notifId = " + notifId);

        // This runs before the id check, so the read request is still sent even when the screen
        // then closes for a missing info_id.
        if (notifId != null && !notifId.isEmpty()) {
            markNotificationAsRead(notifId);
        }
        // --------------------------------------------

        imgInfo = findViewById(R.id.imgInfo);
        txtJudul = findViewById(R.id.txtJudul);
        txtPublish = findViewById(R.id.txtPublish);
        txtKonten = findViewById(R.id.txtKonten);
        btnLampiran = findViewById(R.id.btnLampiran);
        btnKembali = findViewById(R.id.btnKembali);

        // The id may arrive as a String or an int extra, and the string wins. When no string is
        // found, the int extra is read, for example "42" gives 42, while "abc" gives 0 and closes
        // the screen.
        String id = getIntent().getStringExtra("info_id");
        if (id == null || id.isEmpty()) {
            info_id = getIntent().getIntExtra("info_id", 0);
        } else {
            try {
                info_id = Integer.parseInt(id);
            } catch (Exception e) {
                info_id = 0;
            }
        }

        // The return stops onCreate so loadDetail is never called after finish().
        if (info_id == 0) {
            showCenterToast("Data tidak ditemukan!");
            finish();
            return;
        }

        btnKembali.setOnClickListener(v -> finish());
        loadDetail();
    }

    private void markNotificationAsRead(String notifId) {
        SharedPreferences sp = getSharedPreferences("app_session", MODE_PRIVATE);
        // The empty default makes a missing token skip the request at the next check.
        String token = sp.getString("token", "");
        Log.d("FCM_TOKEN_CEK", "Token di service: " + (token.isEmpty() ? "kosong" : "ada"));
        if (token.isEmpty()) return;

        String url = "https://portal.example/api/notifikasi/baca/" + notifId;
        OkHttpClient client = new OkHttpClient();
        // The POST carries an empty body and only the Bearer header. Failures are ignored and the
        // response is only logged, so the screen never waits on this call.
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(new byte[0], null))
                .header("Authorization", "Bearer " + token)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                Log.d("NOTIF_BACA_RESPONSE", response.body().string());
            }
        });
    }

    private void loadDetail() {
        OkHttpClient client = new OkHttpClient();
        // This GET sends no Authorization header, unlike the read request.
        Request request = new Request.Builder().url(API_URL + info_id).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> showCenterToast("Gagal load data"));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is parsed whatever the HTTP status. Invalid JSON is caught below and
                // shown as "Format data error!", while a JSON object without the expected keys
                // falls back to the optString defaults.
                String json = response.body().string();
                try {
                    JSONObject obj = new JSONObject(json);
                    String judul = obj.optString("judul", "-");
                    String konten = obj.optString("konten", "");
                    String publish_by = obj.optString("publish_by", "-");
                    String publish_date = obj.optString("created_at_wib", "");
                    String gambar_url = obj.optString("gambar_url", "");
                    String lampiranUrl = obj.optString("dokumen_url", "");
                    // The date is formatted on the worker thread, so the UI lambda only sets
                    // prepared strings.
                    String publish_str = formatTanggalIndonesia(publish_date);

                    runOnUiThread(() -> {
                        // The response can arrive after the user left the screen; the check avoids
                        // updating views and starting Glide on a finished activity.
                        if (isFinishing() || isDestroyed()) return;

                        txtJudul.setText(judul);
                        txtPublish.setText("Oleh: " + publish_by + " • " + publish_str);

                        if (gambar_url != null && !gambar_url.isEmpty()) {
                            imgInfo.setVisibility(View.VISIBLE);
                            try {
                                Glide.with(InfoDetailActivity.this)
                                        .load(gambar_url)
                                        .into(imgInfo);
                            } catch (Exception e) {
                                imgInfo.setVisibility(View.GONE);
                            }
                        } else {
                            imgInfo.setVisibility(View.GONE);
                        }

                        // Set konten HTML (support <a href>)
                        if(konten != null && !konten.isEmpty()) {
                            // FROM_HTML_MODE_LEGACY needs API 24 or later; LinkMovementMethod
                            // makes the resulting links tappable.
                            txtKonten.setText(Html.fromHtml(konten, Html.FROM_HTML_MODE_LEGACY));
                            txtKonten.setMovementMethod(LinkMovementMethod.getInstance());
                        } else {
                            txtKonten.setText("-");
                        }

                        if(lampiranUrl != null && !lampiranUrl.isEmpty()){
                            btnLampiran.setVisibility(View.VISIBLE);
                            // ACTION_VIEW lets whichever installed app handles the URL open it;
                            // when none can, ActivityNotFoundException is caught and a toast is
                            // shown.
                            btnLampiran.setOnClickListener(v -> {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(lampiranUrl));
                                try {
                                    startActivity(intent);
                                } catch(ActivityNotFoundException e){
                                    showCenterToast("Tidak ada lampiran");
                                }
                            });
                        } else {
                            btnLampiran.setVisibility(View.GONE);
                        }
                    });

                } catch (Exception e) {
                    runOnUiThread(() -> showCenterToast("Format data error!"));
                }
            }
        });
    }

    /**
     * Reformats "yyyy-MM-dd HH:mm:ss" into "dd MMM yyyy, HH.mm" with Indonesian month names, so a
     * time of 14:05:00 is shown as "14.05". Empty input gives "-", and text that does not parse is
     * returned unchanged.
     */
    private String formatTanggalIndonesia(String isoDate) {
        if (isoDate == null || isoDate.isEmpty()) return "-";
        try {
            // Both formats use the default time zone, so the hour and minute digits carry over
            // without any shift.
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = input.parse(isoDate);
            SimpleDateFormat output = new SimpleDateFormat("dd MMM yyyy, HH.mm", new Locale("id", "ID"));
            return output.format(date);
        } catch (Exception e) {
            return isoDate;
        }
    }

    private void showCenterToast(String msg) {
        LinearLayout root = new LinearLayout(this);
        // 30 dp are converted to pixels with the screen density, for example a density of 2.0
        // gives 60 px of padding on every side.
        int pad = (int)(30 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF323232);
        bg.setCornerRadius(40f);
        root.setBackground(bg);
        TextView tv = new TextView(this);
        tv.setText(msg);
        tv.setTextSize(18f);
        tv.setTextColor(0xFFFFFFFF);
        tv.setGravity(Gravity.CENTER);
        root.addView(tv);
        Toast toast = new Toast(this);
        // A custom view replaces the default toast layout, giving a dark box with rounded corners,
        // white 18 sp text and a centered position on screen.
        toast.setView(root);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
