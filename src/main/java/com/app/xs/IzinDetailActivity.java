/*
 * Shows one leave request loaded from the server and lets the signed-in user approve, reject or
 * delete it, depending on their role and the request's status. onCreate finds the views and, if
 * the screen was opened from a notification, marks that notification as read. It then reads the
 * session token and role id from shared preferences and calls fetchDetail when an izin_id extra is
 * present. fetchDetail parses the JSON on an OkHttp worker thread, stores status and files in
 * fields, and posts the text, colours and button visibility to the UI thread. A button opens
 * showKonfirmasiDialog, whose confirm button calls handleAksi, which builds a role-specific URL
 * and closes the screen on a 2xx reply.
 */
package com.app.xs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class IzinDetailActivity extends AppCompatActivity {

    /**
     * Base URL for the detail and action endpoints; markNotificationAsRead builds its own full
     * URL.
     */
    private static final String API_URL = "https://api.example";

    // Variable Komponen UI
    TextView txtTanggal, txtJenis, txtKet, txtStatus, txtApprover, txtNama, txtNip, txtDivisi, txtFile;

    /**
     * Approve, reject and delete stay as the layout defines them until fetchDetail's UI update
     * hides or shows them.
     */
    Button btnKembali, btnApprove, btnReject, btnHapus;

    // Variable Data
    String izinId, token, role = "pegawai";
    /**
     * Set by fetchDetail on a worker thread and read by the UI lambda it posts afterwards; it
     * stays null until a fetch parses successfully.
     */
    String status;

    // Variable File
    String files = "-";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the current configuration so the shared object is not mutated, then pins
        // fontScale. Text sizes, including the 24sp toast text, then ignore the system font-size
        // setting.
        Configuration conf = new Configuration(newBase.getResources().getConfiguration());
        conf.fontScale = 1.0f; // Memaksa ukuran font 100%
        Context context = newBase.createConfigurationContext(conf);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_izin_detail);

        // 1. Inisialisasi Komponen UI
        txtTanggal = findViewById(R.id.txtTanggal);
        txtJenis = findViewById(R.id.txtJenis);
        txtKet = findViewById(R.id.txtKet);
        txtStatus = findViewById(R.id.txtStatus);
        txtApprover = findViewById(R.id.txtApprover);
        txtNama = findViewById(R.id.txtNama);
        txtNip = findViewById(R.id.txtNip);
        txtDivisi = findViewById(R.id.txtDivisi);
        txtFile = findViewById(R.id.txtFile);

        btnKembali = findViewById(R.id.btnKembali);
        btnApprove = findViewById(R.id.btnApprove);
        btnReject = findViewById(R.id.btnReject);
        btnHapus = findViewById(R.id.btnHapus);

        // --- CEK NOTIFIKASI LEBIH DULU ---
        String notifId = getIntent().getStringExtra("notifikasi_id");
        // Only a non-empty notifikasi_id triggers the read call; it runs alongside the detail
        // fetch and its result is never used.
        if (notifId != null && !notifId.isEmpty()) {
            markNotificationAsRead(notifId); // Tembak API baca notifikasi
        }

        // 2. Ambil Session & Setup Role
        SharedPreferences pref = getSharedPreferences("app_session", MODE_PRIVATE);
        token = pref.getString("token", "");
        // A missing role_id defaults to "6", which falls to the default branch of getEndpointRole
        // and becomes "pegawai".
        String roleId = pref.getString("role_id", "6");
        // role feeds both the URL segment in handleAksi and the button rules in fetchDetail.
        role = getEndpointRole(roleId);

        izinId = getIntent().getStringExtra("izin_id");

        // 3. Setup Button Actions
        btnKembali.setOnClickListener(v -> finish());
        // Each button goes through the confirmation dialog; the action string must match a case in
        // both showKonfirmasiDialog and handleAksi.
        btnApprove.setOnClickListener(v -> showKonfirmasiDialog("approve"));
        btnReject.setOnClickListener(v -> showKonfirmasiDialog("reject"));
        btnHapus.setOnClickListener(v -> showKonfirmasiDialog("delete"));

        // 4. Fetch Data
        if (izinId != null && !izinId.isEmpty()) {
            fetchDetail();
        } else {
            showCenterToast("Data izin tidak ditemukan");
            // Without an id there is nothing to fetch, so the screen closes right after the toast.
            finish();
        }
    }

    // --- HELPER: Tembak API Baca Notifikasi ---
    private void markNotificationAsRead(String notifikasiId) {
        SharedPreferences pref = getSharedPreferences("app_session", MODE_PRIVATE);
        String token = pref.getString("token", "");

        // When no token is stored, no request is made at all.
        if (token.isEmpty()) return;

        String url = "https://api.example/api/notifikasi/baca/" + notifikasiId;

        new OkHttpClient().newCall(new Request.Builder()
                .url(url)
                .post(RequestBody.create(new byte[0], null))
                .header("Authorization", "Bearer " + token)
                .build()).enqueue(new Callback() {
            // Both callbacks are empty, so a failed or refused mark-as-read leaves the screen
            // unchanged.
            @Override public void onFailure(Call call, IOException e) { /* Silent fail */ }
            @Override public void onResponse(Call call, Response response) throws IOException { /* Silent success */ }
        });
    }

    // --- HELPER: Mapping Role ID jadi Endpoint API ---
    private String getEndpointRole(String roleId) {
        // Any id outside "1" to "5", for example "6" or "9", maps to "pegawai".
        switch (roleId) {
            case "1": return "admin";
            case "2": return "it";
            case "3": return "sdm";
            case "4": return "manager";
            case "5": return "supervisor";
            default: return "pegawai";
        }
    }

    // --- LOGIKA: Fetch Detail dari API ---
    private void fetchDetail() {
        // A plain GET on the pegawai path, whatever the user's role.
        Request request = new Request.Builder()
                .url(API_URL + "/api/pegawai/izin/" + izinId)
                .addHeader("Authorization", "Bearer " + token)
                .build();

        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Callbacks run on an OkHttp worker thread, so every toast and view change is
                // posted with runOnUiThread.
                runOnUiThread(() -> showCenterToast("Gagal load detail: " + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads and consumes the body, so it is read exactly once here.
                String res = response.body().string();
                try {
                    JSONObject json = new JSONObject(res);
                    // A one-element array gives the lambdas a final reference to capture, while
                    // its content is set just before each post.
                    final String[] errorMessage = {"Data tidak ditemukan!"};

                    // Only an explicit success=false counts as failure; a reply without a success
                    // key goes on to the checks below.
                    if (json.has("success") && !json.optBoolean("success", true)) {
                        errorMessage[0] = json.optString("message", "Data tidak ditemukan!");
                        runOnUiThread(() -> showCenterToast(errorMessage[0]));
                        return;
                    }

                    // Accepts either a wrapper {"izin": {...}} or the record at the top level; a
                    // null izin falls back to the whole object.
                    JSONObject jsonData = json.has("izin") && !json.isNull("izin") ? json.getJSONObject("izin") : json;

                    // Any "message" key in the chosen object counts as an error reply, so a record
                    // that carries such a field is also shown as an error; an empty object gets
                    // the default text.
                    if (jsonData == null || jsonData.length() == 0 || jsonData.has("message")) {
                        errorMessage[0] = jsonData != null ? jsonData.optString("message", "Data tidak ditemukan!") : "Data tidak ditemukan!";
                        runOnUiThread(() -> showCenterToast(errorMessage[0]));
                        return;
                    }

                    // Parse Data Utama
                    String tgl = jsonData.optString("tanggal_mulai", "-") + " s/d " + jsonData.optString("tanggal_selesai", "-");
                    String jenis = jsonData.optString("jenis", "-");
                    String nip = jsonData.optString("nip", "-");

                    // Parse Divisi
                    String divisi = "-";
                    if (jsonData.has("user") && !jsonData.isNull("user")) {
                        // getJSONObject throws JSONException when "user" or "divisi" is not an
                        // object, which ends in the catch below with the not-found toast.
                        JSONObject u = jsonData.getJSONObject("user");
                        if (u.has("divisi") && !u.isNull("divisi")) {
                            divisi = u.getJSONObject("divisi").optString("nama", "-");
                        }
                    }

                    String ket = jsonData.optString("keterangan", "-");
                    status = jsonData.optString("status", "-");

                    // Parse Nama Lengkap
                    String nama = jsonData.optString("nama_lengkap", "");
                    // The top-level nama_lengkap wins, user.nama_lengkap is the fallback, and a
                    // still-empty name becomes "-".
                    if (nama.isEmpty() && jsonData.has("user") && !jsonData.isNull("user")) {
                        nama = jsonData.getJSONObject("user").optString("nama_lengkap", "-");
                    }
                    if (nama.isEmpty()) nama = "-";

                    // Parse Updater
                    String updaterName = "-";
                    // A pending request always shows "-" as the processor, even if updater data is
                    // present; otherwise the updater object is tried first, then the raw
                    // updated_by value.
                    if ("pending".equalsIgnoreCase(status)) {
                        updaterName = "-";
                    } else if (jsonData.has("updater") && !jsonData.isNull("updater")) {
                        updaterName = jsonData.getJSONObject("updater").optString("nama_lengkap", "-");
                    } else if (jsonData.has("updated_by")) {
                        updaterName = jsonData.optString("updated_by", "-");
                    }

                    // Parse File Lampiran
                    files = jsonData.optString("files", "");
                    String fileText = "-";
                    if (!files.isEmpty() && files.startsWith("http")) {
                        fileText = "Lihat Lampiran";
                    }

                    // Final copies, because the UI lambda can only capture effectively final
                    // locals.
                    final String finalNama = nama;
                    final String finalDivisi = divisi;
                    final String finalUpdater = updaterName;
                    final String finalFileText = fileText;

                    // UPDATE UI DI THREAD UTAMA
                    runOnUiThread(() -> {
                        txtTanggal.setText("Tanggal: " + tgl);
                        txtJenis.setText("Jenis Izin: " + jenis);
                        txtKet.setText("Keterangan: " + ket);
                        txtStatus.setText("Status: " + status);
                        txtNama.setText("Nama: " + finalNama);
                        txtNip.setText("NIP: " + nip);
                        txtDivisi.setText("Divisi: " + finalDivisi);
                        txtApprover.setText("Diproses oleh: " + finalUpdater);
                        txtFile.setText(finalFileText);

                        // The listener is attached only when a link label was set; otherwise the
                        // "-" text is not clickable.
                        if (!finalFileText.equals("-")) {
                            txtFile.setOnClickListener(v -> {
                                // ACTION_VIEW hands the stored URL to whichever app handles it,
                                // such as a browser.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(files));
                                startActivity(intent);
                            });
                        }

                        // --- WARNA STATUS ---
                        if ("pending".equalsIgnoreCase(status)) {
                            // Matching ignores case; any other value, for example "rejected" or
                            // "-", is shown in red.
                            txtStatus.setTextColor(0xFFFFA000); // Oranye
                        } else if ("approved".equalsIgnoreCase(status)) {
                            txtStatus.setTextColor(0xFF388E3C); // Hijau
                        } else {
                            txtStatus.setTextColor(0xFFd32f2f); // Merah
                        }

                        // ================= alur-tombol =================
                        btnApprove.setVisibility(View.GONE);
                        btnReject.setVisibility(View.GONE);
                        btnHapus.setVisibility(View.GONE);

                        // Admin atau IT selalu bisa hapus
                        if ("admin".equals(role) || "it".equals(role)) {
                            btnHapus.setVisibility(View.VISIBLE);
                        }

                        // Pegawai cuma bisa hapus jika masih pending
                        if ("pending".equalsIgnoreCase(status) && "pegawai".equals(role)) {
                            btnHapus.setVisibility(View.VISIBLE);
                        }

                        // Yang punya posisi wewenang (Approve/Reject)
                        if ("pending".equalsIgnoreCase(status) &&
                                ("admin".equals(role) || "it".equals(role) || "sdm".equals(role) ||
                                        "manager".equals(role) || "supervisor".equals(role))) {
                            btnApprove.setVisibility(View.VISIBLE);
                            btnReject.setVisibility(View.VISIBLE);
                        }
                    });

                } catch (JSONException e) {
                    // Malformed JSON or a nested field of the wrong type ends here; no labels or
                    // buttons are changed.
                    runOnUiThread(() -> showCenterToast("Data tidak ditemukan!"));
                }
            }
        });
    }

    // --- LOGIKA: Dialog Konfirmasi ---
    private void showKonfirmasiDialog(String action) {
        String title;
        String message;

        // Any action outside the three known ones returns without showing a dialog.
        switch (action) {
            case "approve":
                title = "Konfirmasi Approve";
                message = "Setujui pengajuan izin ini?";
                break;
            case "reject":
                title = "Konfirmasi Reject";
                message = "Tolak pengajuan izin ini?";
                break;
            case "delete":
                title = "Konfirmasi Hapus";
                message = "Hapus pengajuan izin ini?\nAksi ini tidak bisa dibatalkan.";
                break;
            default: return;
        }

        // handleAksi runs only from "Setuju"; "Batal" has no listener and just dismisses the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Setuju", (dialog, which) -> handleAksi(action))
                .setNegativeButton("Batal", null)
                .show();
    }

    // --- LOGIKA: Handle Aksi API ---
    private void handleAksi(String action) {
        // URLs come from the role loaded in onCreate, for example role manager, izinId 15 and
        // approve give API_URL + "/api/manager/approve-izin/15".
        String currentRole = role;
        String url;

        if ("approve".equals(action)) {
            url = API_URL + "/api/" + currentRole + "/approve-izin/" + izinId;
        } else if ("reject".equals(action)) {
            url = API_URL + "/api/" + currentRole + "/reject-izin/" + izinId;
        } else if ("delete".equals(action)) {
            // Delete uses the role's izin path with the HTTP DELETE method.
            url = API_URL + "/api/" + currentRole + "/izin/" + izinId;
        } else return;

        Request request;
        if ("delete".equals(action)) {
            request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + token)
                    .delete()
                    .build();
        } else {
            // Approve and reject send an empty POST body with no media type.
            request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + token)
                    .post(RequestBody.create(new byte[0], null))
                    .build();
        }

        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> showCenterToast("Gagal" + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the worker thread, because string() does I/O and must not
                // run on the UI thread.
                String responseBody = response.body().string();
                runOnUiThread(() -> {
                    // isSuccessful covers status codes 200 to 299. On success RESULT_OK is set
                    // before finishing; other codes show the raw response body.
                    if (response.isSuccessful()) {
                        showCenterToast("Berhasil diproses");
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        showCenterToast("Gagal: " + responseBody);
                    }
                });
            }
        });
    }

    // --- HELPER: Toast Tengah Layar ---
    private void showCenterToast(String message) {
        LinearLayout layout = new LinearLayout(this);
        // Converts 50dp to pixels, for example density 2.0 gives 100px padding on every side.
        int padding = (int) (50 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF000000);
        // The corner radius is given in pixels, not dp, so it looks smaller on denser screens.
        bg.setCornerRadius(40);
        layout.setBackground(bg);

        TextView text = new TextView(this);
        text.setText(message);
        // 24sp, which stays fixed regardless of the system font setting because of
        // attachBaseContext.
        text.setTextSize(24);
        text.setTextColor(0xFFFFFFFF);
        text.setGravity(Gravity.CENTER);
        layout.addView(text);

        // A toast with a custom view, centred on screen instead of at the default bottom position.
        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
