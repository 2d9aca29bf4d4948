/*
 * Shows one manual attendance request fetched from the server by its integer id, and lets the user
 * approve, reject or delete it depending on the role stored in the session. onCreate reads the id
 * and session, may mark a notification as read, wires the buttons, then calls loadDetail.
 * loadDetail's callback parses the JSON, fills the text views and decides which action buttons
 * appear. Each action goes through a confirmation dialog into handleAksi, which builds a
 * role-prefixed URL and closes the screen with RESULT_OK on success. OkHttp callbacks run off the
 * main thread, so all view changes are posted through runOnUiThread.
 */
package com.app.xs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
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

public class AbsenManualDetailActivity extends AppCompatActivity {

    /**
     * Request id taken from the "id" extra; a value of 0 means it was missing, and onCreate closes
     * the screen.
     */
    int absenId;
    String token;
    /**
     * Used as a URL path segment in handleAksi and in the button visibility rules; onCreate
     * overwrites it from role_id before any request is sent.
     */
    String role = "pegawai"; // default

    /**
     * Set on the OkHttp thread in loadDetail and read inside the UI lambda posted from there;
     * stays null until the detail loads.
     */
    String status;

    TextView txtNama, txtNip, txtDivisi, txtTanggal;
    TextView txtJamMasuk, txtJamPulang, txtStatus, txtAlasan;
    TextView txtDiprosesOleh;

    Button btnApprove, btnReject, btnHapus, btnDownloadBukti;
    ProgressBar progressBar;

    final String API_URL = "https://api.example";
    /**
     * Read from preferences with "6" as the default, which getEndpointRole maps to "pegawai".
     */
    String role_id;
    /**
     * Builds a custom dark rounded toast; the runOnUiThread wrapper lets network callbacks call it
     * directly. Padding is 50 dp in pixels, e.g. density 2.0 gives 100 px on each side.
     */
    private void showCenterToast(String message) {
        runOnUiThread(() -> {
            LinearLayout layout = new LinearLayout(this);
            int padding = (int) (50 * getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding, padding, padding);

            GradientDrawable background = new GradientDrawable();
            background.setColor(0xFF323232);
            background.setCornerRadius(40);
            layout.setBackground(background);

            TextView messageText = new TextView(this);
            messageText.setText(message);
            messageText.setTextSize(20f);
            messageText.setTextColor(0xFFFFFFFF);
            messageText.setGravity(Gravity.CENTER);
            layout.addView(messageText);

            Toast toast = new Toast(this);
            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // The configuration is copied so that changing fontScale leaves newBase's own
        // configuration object untouched.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f; // fixed font size regardless of system font scale
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absen_manual_detail);

        // getIntExtra returns the default 0 when the extra is absent, so a missing id is caught by
        // the check below.
        absenId = getIntent().getIntExtra("id", 0);

        if (absenId == 0) {
            showCenterToast("ID tidak valid");
            // The return keeps the rest of onCreate from wiring views or starting a request on a
            // finishing activity.
            finish();
            return;
        }
        // Marking the notification is fire-and-forget and runs independently of the detail load.
        String notifikasiId = getIntent().getStringExtra("notifikasi_id");
        if (notifikasiId != null && !notifikasiId.isEmpty()) {
            markNotificationAsRead(notifikasiId);
        }
        // Ambil token dan role
        SharedPreferences pref = getSharedPreferences("app_session", MODE_PRIVATE);
        // An empty default token is still sent as "Bearer " by loadDetail and handleAksi; only
        // markNotificationAsRead checks for it.
        token = pref.getString("token", "");
        role_id = pref.getString("role_id", "6");
        // Example: role_id "3" gives "sdm", so approving later posts to
        // /api/sdm/approve-absen-manual/{id}.
        role = getEndpointRole(role_id);

        // Inisialisasi views
        txtNama = findViewById(R.id.txtNama);
        txtNip = findViewById(R.id.txtNip);
        txtDivisi = findViewById(R.id.txtDivisi);
        txtTanggal = findViewById(R.id.txtTanggal);
        txtJamMasuk = findViewById(R.id.txtJamMasuk);
        txtJamPulang = findViewById(R.id.txtJamPulang);
        txtStatus = findViewById(R.id.txtStatus);
        txtDiprosesOleh = findViewById(R.id.txtDiprosesOleh);
        txtAlasan = findViewById(R.id.txtAlasan);
        btnApprove = findViewById(R.id.btnApprove);
        btnReject = findViewById(R.id.btnReject);
        btnHapus = findViewById(R.id.btnHapus);
        btnDownloadBukti = findViewById(R.id.btnDownloadBukti);
        progressBar = findViewById(R.id.progressBar);

        Button btnKembali = findViewById(R.id.btnKembali);
        btnKembali.setOnClickListener(v -> onBackPressed());

        // Kept hidden until loadDetail finds a non-blank file_bukti.
        btnDownloadBukti.setVisibility(View.GONE);


        // Listener tombol aksi
        btnApprove.setOnClickListener(v -> showKonfirmasiDialog("approve"));
        btnReject.setOnClickListener(v -> showKonfirmasiDialog("reject"));
        btnHapus.setOnClickListener(v -> showKonfirmasiDialog("delete"));

        loadDetail();
    }

    /**
     * Any unlisted id, including the "6" default, falls through to "pegawai".
     */
    private String getEndpointRole(String role_id) {
        switch(role_id) {
            case "1": return "admin";
            case "2": return "it";
            case "3": return "sdm";
            case "4": return "manager";
            case "5": return "supervisor";
            default: return "pegawai";
        }
    }

    /**
     * Only the three listed actions are passed in by the buttons; the chosen action is captured by
     * the positive-button lambda and handed unchanged to handleAksi.
     */
    private void showKonfirmasiDialog(String aksi) {
        String title = "";
        String message = "";

        switch (aksi) {
            case "approve":
                title = "Konfirmasi Approve";
                message = "Setujui pengajuan absen manual ini?";
                break;
            case "reject":
                title = "Konfirmasi Reject";
                message = "Tolak pengajuan absen manual ini?";
                break;
            case "delete":
                title = "Konfirmasi Hapus";
                message = "Hapus pengajuan absen manual ini?\nAksi ini tidak bisa dibatalkan.";
                break;
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Setuju", (dialog, which) -> handleAksi(aksi))
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * The detail is always fetched from the /api/pegawai/ path, whatever the role, while the
     * actions use the role-specific path.
     */
    private void loadDetail() {
        progressBar.setVisibility(View.VISIBLE);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(API_URL + "/api/pegawai/absen-manual/" + absenId)
                .addHeader("Authorization", "Bearer " + token)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("Gagal: " + e.getMessage());
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is stored and reused for the log, the
                // parse and the error toast.
                String res = response.body().string();
                Log.d("AbsenManualDetail", res);
                // The spinner is hidden for both successful and non-2xx responses.
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                if (response.isSuccessful()) {
                    try {
                        JsonObject obj = JsonParser.parseString(res).getAsJsonObject();

                        // Accepts either a response that wraps the record in "absen_manual" or the
                        // bare record itself.
                        if (obj.has("absen_manual")) obj = obj.getAsJsonObject("absen_manual");

                        // user, nama_lengkap and nip are required; if any is absent or null, an
                        // exception is thrown and the catch below shows "Format data error".
                        String nama = obj.getAsJsonObject("user").get("nama_lengkap").getAsString();
                        String nip = obj.getAsJsonObject("user").get("nip").getAsString();

                        String divisi = "-";
                        JsonObject user = obj.getAsJsonObject("user");
                        // divisi is optional: an absent or null division, or an absent or null
                        // name, keeps the "-" placeholder.
                        if (user.has("divisi") && !user.get("divisi").isJsonNull()) {
                            JsonObject divObj = user.getAsJsonObject("divisi");
                            if (divObj.has("nama") && !divObj.get("nama").isJsonNull()) {
                                divisi = divObj.get("nama").getAsString();
                            }
                        }

                        // These keys must be present. A JSON null becomes "-", but an absent key
                        // makes get return null, and the resulting exception is handled by the
                        // catch below.
                        String tanggal = obj.get("tanggal").isJsonNull() ? "-" : obj.get("tanggal").getAsString();
                        String jamMasuk = obj.get("jam_masuk").isJsonNull() ? "-" : obj.get("jam_masuk").getAsString();
                        String jamPulang = obj.get("jam_pulang").isJsonNull() ? "-" : obj.get("jam_pulang").getAsString();
                        status = obj.get("status").isJsonNull() ? "-" : obj.get("status").getAsString();
                        String alasan = obj.get("alasan").isJsonNull() ? "-" : obj.get("alasan").getAsString();

                        // Unlike the fields above, file_bukti may be absent as well as null; both
                        // cases give null.
                        String fileBukti = obj.has("file_bukti") && !obj.get("file_bukti").isJsonNull()
                                ? obj.get("file_bukti").getAsString()
                                : null;

                        String diprosesOleh = "-";
                        if (obj.has("updater") && !obj.get("updater").isJsonNull()) {
                            JsonObject updater = obj.getAsJsonObject("updater");
                            if (updater.has("nama_lengkap") && !updater.get("nama_lengkap").isJsonNull()) {
                                diprosesOleh = updater.get("nama_lengkap").getAsString();
                            }
                        }

                        // divisi and diprosesOleh are reassigned above, so final copies are needed
                        // before the lambda can capture them.
                        final String divisiText = divisi;
                        final String diprosesOlehText = diprosesOleh;

                        runOnUiThread(() -> {
                            txtNama.setText("Nama: " + nama);
                            txtNip.setText("Nip: " + nip);
                            txtDivisi.setText("Divisi: " + divisiText);
                            txtTanggal.setText("Tanggal: " + tanggal);
                            txtJamMasuk.setText("Jam Masuk: " + jamMasuk);
                            txtJamPulang.setText("Jam Pulang: " + jamPulang);
                            txtStatus.setText("Status: " + status);
                            txtDiprosesOleh.setText("Diproses Oleh: " + diprosesOlehText);
                            txtAlasan.setText("Alasan: " + alasan);

                            // Amber for pending, green for approved, and red for anything else,
                            // including the "-" placeholder.
                            if ("pending".equalsIgnoreCase(status)) {
                                txtStatus.setTextColor(0xFFFFA000);
                            } else if ("approved".equalsIgnoreCase(status)) {
                                txtStatus.setTextColor(0xFF388E3C);
                            } else {
                                txtStatus.setTextColor(0xFFD32F2F);
                            }

                            // All action buttons are hidden first and then re-enabled by the rules
                            // below. Example: sdm with pending shows approve and reject only;
                            // pegawai with pending shows delete only; admin with approved shows
                            // delete only.
                            btnApprove.setVisibility(View.GONE);
                            btnReject.setVisibility(View.GONE);
                            btnHapus.setVisibility(View.GONE);

                            if ("admin".equals(role) || "it".equals(role)) {
                                btnHapus.setVisibility(View.VISIBLE);
                            }

                            if ("pending".equalsIgnoreCase(status) && "pegawai".equals(role)) {
                                btnHapus.setVisibility(View.VISIBLE);
                            }

                            if ("pending".equalsIgnoreCase(status) &&
                                    ("admin".equals(role) || "it".equals(role) || "sdm".equals(role) || "manager".equals(role) || "supervisor".equals(role))) {
                                btnApprove.setVisibility(View.VISIBLE);
                                btnReject.setVisibility(View.VISIBLE);
                            }

                            // A blank path counts as no file. The value is opened as a URI with
                            // ACTION_VIEW, so another app handles the download or display.
                            if (fileBukti != null && !fileBukti.trim().isEmpty()) {
                                btnDownloadBukti.setVisibility(View.VISIBLE);
                                btnDownloadBukti.setOnClickListener(v -> {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fileBukti));
                                    startActivity(intent);
                                });
                            } else {
                                btnDownloadBukti.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception e) {
                        // showCenterToast already posts to the main thread, so it is called
                        // directly from this background thread.
                        showCenterToast("Format data error: " + e.getMessage());
                    }
                } else {
                    runOnUiThread(() -> showCenterToast("Gagal: " + res));
                }
            }
        });
    }

    /**
     * Approve and reject are POSTs with an empty body, and delete is an HTTP DELETE. All three
     * URLs are built from the role and absenId.
     */
    private void handleAksi(String aksi) {
        progressBar.setVisibility(View.VISIBLE);

        String url = "";

        if ("approve".equals(aksi)) {
            url = API_URL + "/api/" + role + "/approve-absen-manual/" + absenId;
        } else if ("reject".equals(aksi)) {
            url = API_URL + "/api/" + role + "/reject-absen-manual/" + absenId;
        } else if ("delete".equals(aksi)) {
            url = API_URL + "/api/" + role + "/absen-manual/" + absenId;
        } else {
            // An unknown action sends nothing and only clears the spinner it just showed.
            progressBar.setVisibility(View.GONE);
            return;
        }

        OkHttpClient client = new OkHttpClient();

        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + token);

        Request request;
        if ("delete".equals(aksi)) {
            request = builder.delete().build();
        } else {
            // OkHttp's post needs a non-null body, so a zero-length body with no media type is
            // used.
            RequestBody body = RequestBody.create(new byte[0], null);
            request = builder.post(body).build();
        }

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("Gagal: " + e.getMessage());
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the background thread before the UI hop, so the lambda only
                // uses the stored string.
                String res = response.body().string();
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        showCenterToast("Berhasil Diproses");
                        // Sets RESULT_OK for whatever started this activity for a result, then
                        // closes the detail screen.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // On a non-2xx response, the raw response body is shown to the user as the
                        // error text.
                        showCenterToast("Gagal: " + res);
                    }
                });
            }
        });
    }
    /**
     * Reads the token from preferences itself because onCreate calls it before the token field is
     * assigned. It skips the call when no token is stored, and its empty callbacks discard both
     * success and failure.
     */
    private void markNotificationAsRead(String notifikasiId) {
        SharedPreferences pref = getSharedPreferences("app_session", MODE_PRIVATE);
        String token = pref.getString("token", "");
        if (token.isEmpty()) return;

        String url = API_URL + "/api/notifikasi/baca/" + notifikasiId;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(new byte[0], null))
                .header("Authorization", "Bearer " + token)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
            }
        });
    }
}
