/*
 * Shows one overtime request loaded from the server and lets the signed-in user approve, reject or
 * delete it, depending on their role and the request's status. onCreate takes the id from the
 * intent, optionally marks a notification as read, and reads the token and role_id from the
 * "app_session" preferences. It then starts loadDetail, whose response fills the text views and
 * decides which action buttons show. Each action passes through a confirmation dialog into
 * handleAksi, which calls a role-prefixed endpoint and finishes with RESULT_OK on success. OkHttp
 * callbacks run off the main thread, so every view change is posted through runOnUiThread.
 */
package com.app.xs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LemburDetailActivity extends AppCompatActivity {

    TextView txtNama, txtNip, txtDivisi,
            txtTanggal, txtJam, txtJumlahJam,
            txtStatus, txtDiprosesOleh,
            txtOvertime, txtKeterangan;

    Button btnApprove, btnReject, btnHapus;
    ProgressBar progressBar;

    /**
     * Empty when no session token is stored; it is still sent as "Bearer " followed by nothing.
     */
    String token;
    /**
     * Replaced in onCreate by the path segment from getEndpointRole; it drives both the request
     * URLs and which buttons appear.
     */
    String role = "pegawai";
    int overtimeId;
    /**
     * Written by loadDetail's callback thread and read inside the UI lambda it posts, which runs
     * after the write.
     */
    String status;

    final String API_URL = "https://hr-portal.example";

    /**
     * Maps the stored role_id to the path segment used in URLs. For example, "4" gives "manager",
     * so approving goes to /api/manager/approve-lembur/<id>. Any id not listed, including the
     * default "6", falls to "pegawai".
     */
    private String getEndpointRole(String roleId) {
        switch (roleId) {
            case "1":
                return "admin";
            case "2":
                return "it";
            case "3":
                return "sdm";
            case "4":
                return "manager";
            case "5":
                return "supervisor";
            default:
                return "pegawai";
        }
    }

    /**
     * The configuration is copied with fontScale fixed at 1.0 before the base context is attached,
     * so the system text-size setting does not enlarge this screen's text.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration config =
                new Configuration(newBase.getResources().getConfiguration());

        config.fontScale = 1.0f;

        Context context = newBase.createConfigurationContext(config);

        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lembur_detail);

        // Ambil ID dari "overtime_id", fallback ke "id"
        Intent intent = getIntent();
        // 0 stands for "extra absent", so "id" is tried next. If both are 0 the screen closes, and
        // the return skips all view setup and loading.
        overtimeId = intent.getIntExtra("overtime_id", 0);
        if (overtimeId == 0) {
            overtimeId = intent.getIntExtra("id", 0);
        }

        if (overtimeId == 0) {
            showCenterToast("ID tidak valid");
            finish();
            return;
        }

        // Tandai notifikasi sudah dibaca
        String notifId = getIntent().getStringExtra("notifikasi_id");
        if (notifId != null && !notifId.isEmpty()) {
            markNotificationAsRead(notifId);
        }

        // role_id defaults to "6", which getEndpointRole turns into "pegawai".
        SharedPreferences sp = getSharedPreferences("app_session", MODE_PRIVATE);
        token = sp.getString("token", "");
        role = getEndpointRole(sp.getString("role_id", "6"));

        txtNama = findViewById(R.id.txtNama);
        txtNip = findViewById(R.id.txtNip);
        txtDivisi = findViewById(R.id.txtDivisi);
        txtTanggal = findViewById(R.id.txtTanggal);
        txtJam = findViewById(R.id.txtJam);
        txtJumlahJam = findViewById(R.id.txtJumlahJam);
        txtStatus = findViewById(R.id.txtStatus);
        txtDiprosesOleh = findViewById(R.id.txtDiprosesOleh);
        txtOvertime = findViewById(R.id.txtOvertime);
        txtKeterangan = findViewById(R.id.txtKeterangan);

        btnApprove = findViewById(R.id.btnApprove);
        btnReject = findViewById(R.id.btnReject);
        btnHapus = findViewById(R.id.btnHapus);

        progressBar = findViewById(R.id.progressBar);

        Button btnKembali = findViewById(R.id.btnKembali);

        // The back button behaves like the system back action.
        btnKembali.setOnClickListener(v -> onBackPressed());

        // Called before the click listeners are attached; which buttons are visible is only
        // settled when the response arrives.
        loadDetail();

        btnApprove.setOnClickListener(v ->
                showKonfirmasiDialog("approve"));

        btnReject.setOnClickListener(v ->
                showKonfirmasiDialog("reject"));

        btnHapus.setOnClickListener(v ->
                showKonfirmasiDialog("delete"));
    }

    /**
     * Runs before onCreate stores the token field, so it reads the token from preferences itself.
     * With no token it sends nothing. The request is fire-and-forget: both success and failure are
     * ignored.
     */
    private void markNotificationAsRead(String notifId) {
        SharedPreferences sp = getSharedPreferences("app_session", MODE_PRIVATE);
        String token = sp.getString("token", "");

        if (token.isEmpty()) return;

        String url = API_URL + "/api/notifikasi/baca/" + notifId;

        OkHttpClient client = new OkHttpClient();
        Request req = new Request.Builder()
                .url(url)
                .post(RequestBody.create(new byte[0], null))
                .header("Authorization", "Bearer " + token)
                .build();

        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {}
            @Override
            public void onResponse(Call call, Response response) {}
        });
    }

    /**
     * Maps each action to its dialog title and message; an unknown action returns without showing
     * a dialog. "Setuju" passes the same action string to handleAksi, and "Batal" only dismisses.
     */
    private void showKonfirmasiDialog(String aksi) {
        String judul, pesan;

        switch (aksi) {
            case "approve":
                judul = "Konfirmasi Approve";
                pesan = "Setujui pengajuan lembur ini?";
                break;
            case "reject":
                judul = "Konfirmasi Reject";
                pesan = "Tolak pengajuan lembur ini?";
                break;
            case "delete":
                judul = "Konfirmasi Hapus";
                pesan = "Hapus pengajuan lembur ini?\nAksi ini tidak bisa dibatalkan.";
                break;
            default:
                return;
        }

        new AlertDialog.Builder(this)
                .setTitle(judul)
                .setMessage(pesan)
                .setPositiveButton("Setuju", (dialog, which) -> handleAksi(aksi))
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * Returns "-" for a null object, a missing key, a JSON null, or a value getAsString cannot
     * convert, such as a nested object. For example, {"jumlah_jam": 3} gives "3".
     */
    private String safeGetString(JsonObject obj, String key) {
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) {
            return "-";
        }
        try {
            return obj.get(key).getAsString();
        } catch (Exception e) {
            return "-";
        }
    }

    private void loadDetail() {
        progressBar.setVisibility(View.VISIBLE);

        // The detail is always fetched from the pegawai path, whatever the user's role.
        String url = API_URL + "/api/pegawai/overtime/" + overtimeId;

        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder().url(url);
        builder.addHeader("Authorization", "Bearer " + token);

        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("Gagal Load Data");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Baca body sekali, jangan panggil response.body().string() di dalam runOnUiThread
                String body = response.body().string();

                // The spinner is hidden as soon as any response arrives, whether or not it
                // succeeded.
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                if (response.isSuccessful()) {
                    try {
                        // The server may wrap the record in "lembur" or return it at the top
                        // level; both shapes are accepted.
                        JsonObject root = JsonParser.parseString(body).getAsJsonObject();

                        JsonObject data = root.has("lembur")
                                ? root.getAsJsonObject("lembur")
                                : root;

                        // A missing or null user is replaced by an empty object, so the name and
                        // NIP lookups below give "-".
                        JsonObject user = data.has("user") && !data.get("user").isJsonNull()
                                ? data.getAsJsonObject("user")
                                : new JsonObject();

                        String nama = safeGetString(user, "nama_lengkap");
                        String nip = safeGetString(user, "nip");

                        String divisi = "-";
                        // A divisi that is not an object makes getAsJsonObject throw, which the
                        // catch below shows as a format error.
                        if (user.has("divisi") && !user.get("divisi").isJsonNull()) {
                            JsonObject divisiObj = user.getAsJsonObject("divisi");
                            divisi = safeGetString(divisiObj, "nama");
                        }

                        String tanggalMulai = safeGetString(data, "tanggal_in");
                        String tanggalAkhir = safeGetString(data, "tanggal_out");
                        String jamMulai = safeGetString(data, "jam_in");
                        String jamSelesai = safeGetString(data, "jam_out");
                        String jumlahJam = safeGetString(data, "jumlah_jam");

                        // Status disimpan ke field class, dipakai juga untuk visibilitas tombol
                        status = safeGetString(data, "status");

                        String overtime = safeGetString(data, "overtime");
                        String keterangan = safeGetString(data, "keterangan");

                        // Pakai updater, fallback ke approver
                        String approverNama = "-";
                        // updater is preferred; approver is read only when updater is absent or
                        // null. If neither exists the name stays "-".
                        if (data.has("updater") && !data.get("updater").isJsonNull()) {
                            JsonObject updater = data.getAsJsonObject("updater");
                            approverNama = safeGetString(updater, "nama_lengkap");
                        } else if (data.has("approver") && !data.get("approver").isJsonNull()) {
                            JsonObject approver = data.getAsJsonObject("approver");
                            approverNama = safeGetString(approver, "nama_lengkap");
                        }

                        // divisi and approverNama are reassigned above, so the lambda needs final
                        // copies; the other values are copied the same way for consistency.
                        final String fNama = nama;
                        final String fNip = nip;
                        final String fDivisi = divisi;
                        final String fTanggalMulai = tanggalMulai;
                        final String fTanggalAkhir = tanggalAkhir;
                        final String fJamMulai = jamMulai;
                        final String fJamSelesai = jamSelesai;
                        final String fJumlahJam = jumlahJam;
                        final String fOvertime = overtime;
                        final String fKeterangan = keterangan;
                        final String fApproverNama = approverNama;

                        runOnUiThread(() -> {
                            txtNama.setText("Nama: " + fNama);
                            txtNip.setText("NIP: " + fNip);
                            txtDivisi.setText("Divisi: " + fDivisi);

                            // An end date equal to the start shows only the start. Otherwise " s/d
                            // " is appended, so a missing end shows as "A s/d -".
                            txtTanggal.setText("Tanggal: " +
                                    fTanggalMulai +
                                    (fTanggalAkhir.equals(fTanggalMulai) ? "" : " s/d " + fTanggalAkhir));

                            txtJam.setText("Jam: " +
                                    fJamMulai + " - " + fJamSelesai);

                            // The value is shown exactly as the server's string, including "-"
                            // when absent.
                            txtJumlahJam.setText("Jumlah Jam: " + fJumlahJam);

                            txtStatus.setText("Status: " + status);

                            txtOvertime.setText("Judul: " + fOvertime);
                            txtKeterangan.setText("Keterangan: " + fKeterangan);

                            txtDiprosesOleh.setText("Diproses Oleh: " + fApproverNama);

                            // Button visibility
                            btnApprove.setVisibility(View.GONE);
                            btnReject.setVisibility(View.GONE);
                            btnHapus.setVisibility(View.GONE);

                            // admin and it may delete whatever the status.
                            if ("admin".equals(role) || "it".equals(role)) {
                                btnHapus.setVisibility(View.VISIBLE);
                            }

                            // pegawai may delete only while the request is pending.
                            if ("pending".equalsIgnoreCase(status)
                                    && "pegawai".equals(role)) {
                                btnHapus.setVisibility(View.VISIBLE);
                            }

                            // Every role except pegawai gets approve and reject on pending
                            // requests. A pending request seen by admin or it therefore shows all
                            // three buttons.
                            if ("pending".equalsIgnoreCase(status)
                                    && ("admin".equals(role)
                                    || "it".equals(role)
                                    || "sdm".equals(role)
                                    || "manager".equals(role)
                                    || "supervisor".equals(role))) {
                                btnApprove.setVisibility(View.VISIBLE);
                                btnReject.setVisibility(View.VISIBLE);
                            }
                        });

                    } catch (Exception ex) {
                        // Invalid JSON, or a field of an unexpected type, lands here with the
                        // parser's message.
                        runOnUiThread(() -> showCenterToast("Format data error: " + ex.getMessage()));
                    }

                } else {
                    runOnUiThread(() -> showCenterToast("Gagal Load Data"));
                }
            }
        });
    }

    /**
     * Builds the URL from the role and the id. For example, role "sdm" with id 42 approves via
     * POST /api/sdm/approve-lembur/42. Delete instead sends DELETE to /api/sdm/lembur/42. Any
     * other action string returns before a request is made.
     */
    private void handleAksi(String aksi) {

        progressBar.setVisibility(View.VISIBLE);

        String url = "";

        if ("approve".equals(aksi)) {
            url = API_URL + "/api/" + role + "/approve-lembur/" + overtimeId;
        } else if ("reject".equals(aksi)) {
            url = API_URL + "/api/" + role + "/reject-lembur/" + overtimeId;
        } else if ("delete".equals(aksi)) {
            url = API_URL + "/api/" + role + "/lembur/" + overtimeId;
        } else {
            return;
        }

        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder().url(url);
        builder.addHeader("Authorization", "Bearer " + token);

        Request req;

        // Approve and reject are POSTs with an empty body; only delete uses the DELETE method.
        if ("delete".equals(aksi)) {
            req = builder.delete().build();
        } else {
            req = builder.post(RequestBody.create(new byte[0], null)).build();
        }

        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("Gagal Proses");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // The body is read on the callback thread, before posting to the UI thread.
                String resp = response.body().string();

                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);

                    // An HTML page is checked before the status code, so an HTML reply counts as
                    // an error even with a success status.
                    if (resp.trim().startsWith("<!DOCTYPE html")) {
                        showCenterToast("Error: Response HTML! Cek endpoint API.");
                        return;
                    }

                    if (response.isSuccessful()) {
                        showCenterToast("Berhasil Diproses");
                        // Signals success to the screen that launched this one, then closes it.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        showCenterToast("Gagal Diproses");
                    }
                });
            }
        });
    }

    /**
     * Can be called from any thread, because the toast is built inside runOnUiThread. It shows a
     * rounded black box with white centered text in the middle of the screen.
     */
    private void showCenterToast(String message) {
        runOnUiThread(() -> {
            LinearLayout layout = new LinearLayout(this);
            // 50 dp converted to pixels using the display density.
            int padding = (int) (50 * getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding, padding, padding);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0xFF000000);
            drawable.setCornerRadius(40);
            layout.setBackground(drawable);

            TextView tv = new TextView(this);
            tv.setText(message);
            tv.setTextSize(18);
            tv.setTextColor(0xFFFFFFFF);
            tv.setGravity(Gravity.CENTER);

            layout.addView(tv);

            Toast toast = new Toast(this);
            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }
}
