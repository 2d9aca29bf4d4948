/*
 * Shows one leave request fetched by its cuti_id and lets the signed-in user approve, reject or
 * delete it, depending on their role and the request's status. onCreate reads the token and a
 * numeric role from the app_session preferences and maps the role to the URL segment used by every
 * action endpoint. It then starts fetchDetail; without a cuti_id the screen closes at once.
 * fetchDetail fills the views on the UI thread, stores status and files, and sets which action
 * buttons are visible. Each action button first opens a confirmation dialog, and only confirming
 * calls handleAksi, which sends the request and, on success, returns RESULT_OK and closes.
 */
package com.app.xs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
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

public class CutiDetailActivity extends AppCompatActivity {

    // Inisialisasi komponen UI dan variabel global
    TextView txtTanggal, txtJenis, txtKet, txtStatus, txtApprover;
    TextView txtNama, txtNip, txtDivisi, txtJumlah, txtFile;
    Button btnKembali, btnApprove, btnReject, btnHapus;
    /**
     * role, token and cutiId are set in onCreate before any request is sent and are read by the
     * network code; status and files are filled from the fetched detail.
     */
    String cutiId, role = "pegawai", token, status, files = "-";

    private static final String API_URL = "https://attendance-server.example";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the current configuration and fixes fontScale at 1.0, so sp sizes here, including
        // the 24sp toast text, render the same whatever the system text size is.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        // Kunci skala font ke 1.0, abaikan perbesaran teks dari OS
        configuration.fontScale = 1.0f;
        super.attachBaseContext(newBase.createConfigurationContext(configuration));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuti_detail);

        // Tandai notifikasi sebagai sudah dibaca (jika dibuka dari klik notifikasi)
        String notifId = getIntent().getStringExtra("notifikasi_id");
        // Runs before the token field is assigned below, which is why markNotificationAsRead reads
        // the token from preferences itself.
        if (notifId != null && !notifId.isEmpty()) {
            markNotificationAsRead(notifId);
        }

        // Mapping komponen layout ke variabel java
        txtTanggal   = findViewById(R.id.txtTanggal);
        txtJenis     = findViewById(R.id.txtJenis);
        txtKet       = findViewById(R.id.txtKet);
        txtStatus    = findViewById(R.id.txtStatus);
        txtApprover  = findViewById(R.id.txtApprover);
        txtNama      = findViewById(R.id.txtNama);
        txtNip       = findViewById(R.id.txtNip);
        txtDivisi    = findViewById(R.id.txtDivisi);
        txtJumlah    = findViewById(R.id.txtJumlah);
        txtFile      = findViewById(R.id.txtFile);
        btnKembali   = findViewById(R.id.btnKembali);
        btnApprove   = findViewById(R.id.btnApprove);
        btnReject    = findViewById(R.id.btnReject);
        btnHapus     = findViewById(R.id.btnHapus);

        // Ambil info pengguna yang sedang login dari local storage
        SharedPreferences sp = getSharedPreferences("app_session", MODE_PRIVATE);
        token        = sp.getString("token", "");
        // A missing role_id defaults to "6", which falls into the pegawai case of getEndpointRole.
        role         = getEndpointRole(sp.getString("role_id", "6"));
        cutiId       = getIntent().getStringExtra("cuti_id");

        // Listener tombol navigasi dan aksi
        btnKembali.setOnClickListener(v -> finish());
        btnApprove.setOnClickListener(v -> showKonfirmasiDialog("approve"));
        btnReject.setOnClickListener(v -> showKonfirmasiDialog("reject"));
        btnHapus.setOnClickListener(v -> showKonfirmasiDialog("delete"));

        // Eksekusi pengambilan detail cuti dari backend
        if (cutiId != null && !cutiId.isEmpty()) {
            fetchDetail();
        } else {
            showCenterToast("Data cuti tidak ditemukan");
            finish();
        }
    }

    /**
     * Fire-and-forget POST with an empty body; with no saved token it sends nothing, and both
     * outcomes are ignored, so it never changes what the screen shows.
     */
    private void markNotificationAsRead(String notifId) {
        SharedPreferences sp = getSharedPreferences("app_session", MODE_PRIVATE);
        String token = sp.getString("token", "");
        if (token.isEmpty()) return;

        String url = API_URL + "/api/notifikasi/baca/" + notifId;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(new byte[0], null))
                .header("Authorization", "Bearer " + token)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { /* Gagal sinkronisasi notifikasi secara diam-diam */ }
            @Override public void onResponse(Call call, Response response) throws IOException { }
        });
    }

    // Pemetaan angka role pengguna ke string identifier untuk menyusun URL API
    private String getEndpointRole(String roleNum) {
        // Any value other than "1" to "5", including the default "6", yields pegawai; the result
        // becomes a URL path segment, e.g. "4" gives /api/manager/approve-cuti/<id>.
        switch (roleNum) {
            case "1": return "admin";
            case "2": return "it";
            case "3": return "sdm";
            case "4": return "manager";
            case "5": return "supervisor";
            default:  return "pegawai";
        }
    }

    // Ambil data detail dari server dan terapkan filter status/role visibilitas tombol
    private void fetchDetail() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(API_URL + "/api/pegawai/cuti/" + cutiId)
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // OkHttp callbacks run off the main thread, so every view change below goes through
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> showCenterToast("Gagal load detail"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                try {
                    JSONObject res = new JSONObject(body);

                    // Validasi respon jika diset success=false oleh server
                    if (res.has("success") && !res.optBoolean("success", true)) {
                        String msg = res.optString("message", "Data tidak ditemukan!");
                        runOnUiThread(() -> showCenterToast(msg));
                        return;
                    }

                    // Data bisa dibungkus dalam kunci "cuti" atau langsung di objek utama
                    JSONObject d = null;
                    // The record may arrive wrapped, e.g. {"cuti":{...}}, or bare; a missing or
                    // null cuti key falls back to the whole response object.
                    if (res.has("cuti") && !res.isNull("cuti")) {
                        d = res.getJSONObject("cuti");
                    } else {
                        d = res;
                    }

                    // An empty object, or one that has a message key, is treated as an error; in
                    // the wrapped form only the inner object is checked for message.
                    if (d == null || d.length() == 0 || d.has("message")) {
                        String errorMsg = d != null ? d.optString("message", "Data tidak ditemukan!") : "Data tidak ditemukan!";
                        runOnUiThread(() -> showCenterToast(errorMsg));
                        return;
                    }

                    // Ekstrak data-data spesifik dari tubuh response
                    String tanggal = d.optString("tanggal_mulai", "-") + " s/d " + d.optString("tanggal_selesai", "-");
                    String jenis   = d.optString("jenis", "-");
                    String nip     = d.optString("nip", "-");
                    String divisi  = "-";
                    if (d.has("user") && !d.isNull("user")) {
                        JSONObject user = d.getJSONObject("user");
                        if (user.has("divisi") && !user.isNull("divisi")) {
                            divisi = user.getJSONObject("divisi").optString("nama", "-");
                        }
                    }
                    String ket     = d.optString("keterangan", "-");
                    status         = d.optString("status", "-");
                    String jumlah  = d.optString("jumlah", "-");

                    // Ekstrak nama pemohon secara aman
                    String nama = d.optString("nama_lengkap", "");
                    if (nama.isEmpty() && d.has("user") && !d.isNull("user")) {
                        nama = d.getJSONObject("user").optString("nama_lengkap", "-");
                    }
                    if (nama.isEmpty()) nama = "-";

                    // Ekstrak nama atasan yang mengurus persetujuan cuti
                    String approverNama = "-";
                    // A pending request has no decider yet, so the approver stays a dash;
                    // otherwise approver.nama_lengkap is used, or the plain updated_by value when
                    // there is no approver object.
                    if (!"pending".equalsIgnoreCase(status) && d.has("approver") && !d.isNull("approver")) {
                        approverNama = d.getJSONObject("approver").optString("nama_lengkap", "-");
                    } else if (!"pending".equalsIgnoreCase(status) && d.has("updated_by")) {
                        approverNama = d.optString("updated_by", "-");
                    }

                    // Ekstrak lampiran bukti cuti / file pendukung
                    files = d.optString("files", "");
                    String filesText = (files.isEmpty() || !files.startsWith("http")) ? "-" : "Lihat Lampiran";

                    // Salin nilai sementara ke variabel final agar bisa ditangkap block lambda UI
                    String fStatus = status, fFiles = files, fNama = nama, fDivisi = divisi, fApprover = approverNama;
                    String fTanggal = tanggal, fJenis = jenis, fKet = ket, fJumlah = jumlah, fNip = nip;

                    // Render layout dan tampilkan tombol aksi sesuai dengan hak akses / wewenang user
                    runOnUiThread(() -> {
                        txtTanggal.setText("Tanggal: " + fTanggal);
                        txtJenis.setText("Jenis Cuti: " + fJenis);
                        txtKet.setText("Keterangan: " + fKet);
                        txtStatus.setText("Status: " + fStatus);
                        txtNama.setText("Nama: " + fNama);
                        txtNip.setText("NIP: " + fNip);
                        txtDivisi.setText("Divisi: " + fDivisi);
                        txtJumlah.setText("Jumlah Hari: " + fJumlah);
                        txtApprover.setText("Diproses oleh: " + fApprover);
                        txtFile.setText(filesText);

                        if (!"-".equals(fFiles) && !fFiles.isEmpty() && fFiles.startsWith("http")) {
                            // Opens the attachment URL with ACTION_VIEW, letting the system choose
                            // an app to handle it.
                            txtFile.setOnClickListener(v -> {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(fFiles));
                                startActivity(intent);
                            });
                        }

                        // Berikan color coding status
                        if ("pending".equalsIgnoreCase(fStatus)) {
                            txtStatus.setTextColor(0xFFFFA000);
                        } else if ("approved".equalsIgnoreCase(fStatus)) {
                            txtStatus.setTextColor(0xFF388E3C);
                        } else {
                            txtStatus.setTextColor(0xFFD32F2F);
                        }

                        // Atur visibilitas tombol aksi berdasarkan otoritas user (Role Based Action)
                        btnApprove.setVisibility(View.GONE);
                        btnReject.setVisibility(View.GONE);
                        btnHapus.setVisibility(View.GONE);

                        if ("admin".equals(role) || "it".equals(role)) {
                            btnHapus.setVisibility(View.VISIBLE);
                        }
                        if ("pending".equalsIgnoreCase(fStatus) && "pegawai".equals(role)) {
                            btnHapus.setVisibility(View.VISIBLE);
                        }
                        if ("pending".equalsIgnoreCase(fStatus) && (
                                "admin".equals(role)     || "it".equals(role)    ||
                                        "sdm".equals(role)       || "manager".equals(role) ||
                                        "supervisor".equals(role)
                        )) {
                            btnApprove.setVisibility(View.VISIBLE);
                            btnReject.setVisibility(View.VISIBLE);
                        }
                    });

                } catch (JSONException e) {
                    runOnUiThread(() -> showCenterToast("Data tidak ditemukan!"));
                }
            }
        });
    }

    // Tampilkan dialog konfirmasi sebelum melakukan operasi kritikal (approve/reject/delete)
    private void showKonfirmasiDialog(String aksi) {
        // An unknown action returns without a dialog; only the positive button calls handleAksi,
        // and Batal just dismisses the dialog.
        String judul, pesan;
        switch (aksi) {
            case "approve": judul = "Konfirmasi Approve"; pesan = "Setujui pengajuan cuti ini?"; break;
            case "reject":  judul = "Konfirmasi Reject";  pesan = "Tolak pengajuan cuti ini?"; break;
            case "delete":  judul = "Konfirmasi Hapus";   pesan = "Hapus pengajuan cuti ini?\nAksi ini tidak bisa dibatalkan."; break;
            default: return;
        }
        new AlertDialog.Builder(this)
                .setTitle(judul)
                .setMessage(pesan)
                .setPositiveButton("Setuju", (d, w) -> handleAksi(aksi))
                .setNegativeButton("Batal", null)
                .show();
    }

    // Eksekusi tindakan ke endpoint spesifik sesuai pilihan aksi dan role
    private void handleAksi(String aksi) {
        // Each action maps to a path prefixed by the role, e.g. role supervisor rejecting id 12
        // gives /api/supervisor/reject-cuti/12; delete uses the same prefix with /cuti/.
        String url;
        if ("approve".equals(aksi)) {
            url = API_URL + "/api/" + role + "/approve-cuti/" + cutiId;
        } else if ("reject".equals(aksi)) {
            url = API_URL + "/api/" + role + "/reject-cuti/" + cutiId;
        } else if ("delete".equals(aksi)) {
            url = API_URL + "/api/" + role + "/cuti/" + cutiId;
        } else {
            return;
        }

        Request req;
        // Delete is sent as HTTP DELETE; approve and reject are POSTs with an empty body, because
        // the id is already in the URL.
        if ("delete".equals(aksi)) {
            req = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + token)
                    .delete()
                    .build();
        } else {
            req = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + token)
                    .post(RequestBody.create(new byte[0], null))
                    .build();
        }

        new OkHttpClient().newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> showCenterToast("Gagal: " + e.getMessage()));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the network thread before switching to the UI thread;
                // on a non-2xx status its raw text is shown as the error message.
                String body = response.body().string();
                runOnUiThread(() -> {
                    if (response.isSuccessful()) {
                        showCenterToast("Berhasil diproses");
                        // RESULT_OK is returned to a caller that started this screen for a result,
                        // and the screen then closes.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        showCenterToast("Gagal: " + body);
                    }
                });
            }
        });
    }

    // Menampilkan toast khusus ukuran besar di pusat layar
    private void showCenterToast(String pesan) {
        LinearLayout toastLayout = new LinearLayout(this);
        // Converts 50dp to pixels, e.g. a density of 2.0 gives 100 px of padding on each side.
        int padding = (int) (50 * getResources().getDisplayMetrics().density);
        toastLayout.setPadding(padding, padding, padding, padding);

        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF323232);
        // The corner radius is in raw pixels and is not scaled by density the way the padding is.
        background.setCornerRadius(40);
        toastLayout.setBackground(background);

        TextView textView = new TextView(this);
        textView.setText(pesan);
        textView.setTextSize(24);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        toastLayout.addView(textView);

        // A custom view is set on the toast and it is centred on screen, instead of appearing at
        // the default bottom position.
        Toast toast = new Toast(this);
        toast.setView(toastLayout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
