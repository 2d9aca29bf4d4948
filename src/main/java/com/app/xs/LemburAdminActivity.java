/*
 * An admin screen that fetches every overtime request with a bearer token, shows them in a
 * table-like RecyclerView, and lets the admin narrow the list locally or approve and reject
 * entries. loadData parses the response off the UI thread, then on the UI thread replaces allData,
 * rebuilds the filter spinners from the values found and shows everything. Filtering never calls
 * the server: filterData copies matching rows from allData into lemburList, the list the adapter
 * was given. Approve and reject go through handleAction, which posts to the server and on success
 * calls loadData again, so spinners return to their first entries.
 */
package com.app.xs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LemburAdminActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    ProgressBar progressBar;
    LemburAdminAdapter adapter;

    Button btnKembali, btnReset, btnFilter;
    Spinner spinnerNama, spinnerDivisi, spinnerLokasi, spinnerOvertime, spinnerStatus;
    EditText editCariNama, editTanggalStart, editTanggalEnd;
    String token;

    /**
     * allData is the full server result and lemburList the subset on screen; both are final and
     * changed in place because the adapter keeps the lemburList reference handed over in onCreate.
     */
    final List<LemburModel> allData = new ArrayList<>();
    final List<LemburModel> lemburList = new ArrayList<>();

    TextView txtJudul;

    // ================= FONT FIX =================
    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the incoming configuration with fontScale forced to 1; as this runs before
        // onCreate, every view inflated later ignores the device's font size setting.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1f; // FONT TIDAK DIPENGARUHI PENGATURAN HP
        Context context = newBase.createConfigurationContext(config);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lembur_admin);

        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);
        btnKembali = findViewById(R.id.btnKembali);
        btnReset = findViewById(R.id.btnReset);
        btnFilter = findViewById(R.id.btnFilter);

        spinnerNama = findViewById(R.id.spinnerNama);
        spinnerDivisi = findViewById(R.id.spinnerDivisi);
        spinnerLokasi = findViewById(R.id.spinnerLokasi);
        spinnerOvertime = findViewById(R.id.spinnerOvertime);
        spinnerStatus = findViewById(R.id.spinnerStatus);

        editCariNama = findViewById(R.id.editCariNama);
        editTanggalStart = findViewById(R.id.editTanggalStart);
        editTanggalEnd = findViewById(R.id.editTanggalEnd);
        txtJudul = findViewById(R.id.txtJudul);

        // Each scroll view is given the other as partner, linking the header row and the data rows
        // in both directions.
        SyncHorizontalScrollView headerScroll = findViewById(R.id.headerScroll);
        SyncHorizontalScrollView dataScroll = findViewById(R.id.dataScroll);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter must exist before loadData runs, because the response handlers call
        // notifyDataSetChanged on it.
        adapter = new LemburAdminAdapter(lemburList, actionListener);
        recyclerView.setAdapter(adapter);

        headerScroll.setPartner(dataScroll);
        dataScroll.setPartner(headerScroll);

        token = getSharedPreferences("app_session", MODE_PRIVATE).getString("token", "");

        // ====== JUDUL ======
        if (txtJudul != null) {
            txtJudul.setText("Daftar Pengajuan Lembur Pegawai");
        }

        btnKembali.setOnClickListener(v -> finish());

        editTanggalStart.setOnClickListener(v -> showDatePicker(editTanggalStart));
        editTanggalEnd.setOnClickListener(v -> showDatePicker(editTanggalEnd));
        btnFilter.setOnClickListener(v -> filterData());
        btnReset.setOnClickListener(v -> resetFilter());

        // Called last, once the views, adapter and token are ready for the response handlers.
        loadData();
    }

    private void loadData() {
        progressBar.setVisibility(View.VISIBLE);
        Request request = new Request.Builder()
                .url("https://attendance-api.example/api/admin/lembur-all")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // A new client is built per call; enqueue runs the request and its callbacks off the UI
        // thread, so every view change below is wrapped in runOnUiThread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("Gagal load data");
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response)
                    throws IOException {
                // The body is read here on the background thread before any other step, and the
                // progress bar is hidden whatever the status code turns out to be.
                String json = response.body().string();
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                if (response.isSuccessful()) {
                    try {
                        JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
                        // A response without a lembur key yields an empty list rather than an
                        // error.
                        JsonArray arr = obj.has("lembur")
                                ? obj.getAsJsonArray("lembur") : new JsonArray();

                        // Rows are parsed into a local list here, off the UI thread, and moved into
                        // allData on the UI thread. The adapter sees the change only after
                        // tampilkanSemua runs there.
                        List<LemburModel> parsed = new ArrayList<>();
                        for (JsonElement e : arr) {
                            JsonObject l = e.getAsJsonObject();
                            LemburModel m = new LemburModel();

                            // The safeGet helpers turn absent or null fields into "", 0 or 0.0,
                            // which lets filterData call methods on these strings without null
                            // checks.
                            m.overtime_id = safeGetInt(l, "overtime_id");
                            m.nip = safeGetString(l, "nip");
                            m.overtime = safeGetString(l, "overtime");
                            m.tanggal_in = safeGetString(l, "tanggal_in");
                            m.tanggal_out = safeGetString(l, "tanggal_out");
                            m.jam_in = safeGetString(l, "jam_in");
                            m.jam_out = safeGetString(l, "jam_out");
                            m.jumlah_jam = safeGetDouble(l, "jumlah_jam");
                            m.keterangan = safeGetString(l, "keterangan");
                            m.status = safeGetString(l, "status");

                            // Employee data comes either nested under user, with divisi, jabatan
                            // and lokasi as sub-objects, or flat on the row; the nested form wins
                            // when user is an object. In that form a missing sub-object leaves its
                            // name null rather than "".
                            if (l.has("user") && l.get("user").isJsonObject()) {
                                JsonObject u = l.getAsJsonObject("user");
                                m.nama_lengkap = safeGetString(u, "nama_lengkap");
                                if (u.has("divisi") && u.get("divisi").isJsonObject()) {
                                    m.divisi_nama = safeGetString(u.getAsJsonObject("divisi"), "nama");
                                }
                                if (u.has("jabatan") && u.get("jabatan").isJsonObject()) {
                                    m.jabatan_nama = safeGetString(u.getAsJsonObject("jabatan"), "nama");
                                }
                                if (u.has("lokasi") && u.get("lokasi").isJsonObject()) {
                                    m.lokasi_nama = safeGetString(u.getAsJsonObject("lokasi"), "lokasi_nama");
                                }
                            } else {
                                m.nama_lengkap = safeGetString(l, "nama_lengkap");
                                m.divisi_nama = safeGetString(l, "divisi_nama");
                                m.jabatan_nama = safeGetString(l, "jabatan_nama");
                                m.lokasi_nama = safeGetString(l, "lokasi_nama");
                            }

                            // updater_nama stays null unless an updater object is present.
                            if (l.has("updater") && l.get("updater").isJsonObject()) {
                                JsonObject upd = l.getAsJsonObject("updater");
                                m.updater_nama = safeGetString(upd, "nama_lengkap");
                            }

                            parsed.add(m);
                        }

                        // allData and the spinners are touched only on the UI thread, so the list
                        // the adapter reads never changes while it draws.
                        runOnUiThread(() -> {
                            allData.clear();
                            allData.addAll(parsed);
                            setupFilterOptions();
                            tampilkanSemua();
                        });

                    } catch (Exception e) {
                        // Any parse failure, such as a row that is not an object or a field of the
                        // wrong type, leaves allData as it was and only shows a toast.
                        runOnUiThread(() -> showCenterToast("Format Data Error"));
                    }
                } else {
                    runOnUiThread(() -> showCenterToast("Gagal memproses"));
                }
            }
        });
    }

    /**
     * An absent key or JSON null gives ""; a numeric value comes back as its text form through
     * getAsString.
     */
    private String safeGetString(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : "";
    }

    private double safeGetDouble(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsDouble() : 0.0;
    }

    /**
     * A non-numeric value makes getAsInt throw, which lands in the catch block of loadData.
     */
    private int safeGetInt(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsInt() : 0;
    }

    /**
     * Shows every row with no criteria applied, bypassing filterData.
     */
    private void tampilkanSemua() {
        lemburList.clear();
        lemburList.addAll(allData);
        adapter.notifyDataSetChanged();
    }

    /**
     * A row is kept only if it passes every active criterion; a spinner on its show-all entry or
     * an empty text field switches that criterion off. Spinner values must match exactly and with
     * the same case, while the keyword is lowercased and matched as a substring of nama_lengkap or
     * nip.
     */
    private void filterData() {
        String nama = getSelectedString(spinnerNama);
        String divisi = getSelectedString(spinnerDivisi);
        String lokasi = getSelectedString(spinnerLokasi);
        String overtime = getSelectedString(spinnerOvertime);
        String status = getSelectedString(spinnerStatus);
        String keyword = editCariNama.getText().toString().trim().toLowerCase();
        String dari = editTanggalStart.getText().toString().trim();
        String sampai = editTanggalEnd.getText().toString().trim();

        lemburList.clear();
        for (LemburModel m : allData) {
            if (!nama.isEmpty() && !m.nama_lengkap.equals(nama)) continue;
            // The selected value sits on the left for divisi and lokasi because those model fields
            // can be null when the nested user object lacked the sub-object.
            if (!divisi.isEmpty() && !divisi.equals(m.divisi_nama)) continue;
            if (!lokasi.isEmpty() && !lokasi.equals(m.lokasi_nama)) continue;
            if (!overtime.isEmpty() && !m.overtime.equals(overtime)) continue;
            if (!status.isEmpty() && !m.status.equals(status)) continue;

            // A keyword of "12" keeps a row whose nip is "0123" even if the name does not contain
            // it.
            if (!keyword.isEmpty() &&
                    !m.nama_lengkap.toLowerCase().contains(keyword) &&
                    !m.nip.toLowerCase().contains(keyword)) continue;

            // rentang tanggal: buang jika tanggal mulai dan selesai sama-sama di luar batas
            if (!dari.isEmpty() &&
                    m.tanggal_in.compareTo(dari) < 0 &&
                    m.tanggal_out.compareTo(dari) < 0) continue;

            // Dates compare as strings, which orders them correctly while both sides use
            // zero-padded year-month-day, as showDatePicker writes. A row is dropped only when
            // both ends lie before dari or both lie after sampai, so one that spans the whole
            // range stays; an empty tanggal_out sorts before any date.
            if (!sampai.isEmpty() &&
                    m.tanggal_in.compareTo(sampai) > 0 &&
                    m.tanggal_out.compareTo(sampai) > 0) continue;

            lemburList.add(m);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns "" for no selection or a show-all entry, detected by a lowercase prefix; otherwise
     * the original, unlowercased text, which filterData then compares exactly with model values.
     */
    private String getSelectedString(Spinner s) {
        Object obj = s.getSelectedItem();
        if (obj == null) return "";
        String txt = obj.toString().trim().toLowerCase();
        if (txt.startsWith("tampilkan semua") || txt.startsWith("-- semua"))
            return "";
        return obj.toString();
    }

    /**
     * Index 0 is the show-all entry that setupFilterOptions puts first in each spinner.
     */
    private void resetFilter() {
        spinnerNama.setSelection(0);
        spinnerDivisi.setSelection(0);
        spinnerLokasi.setSelection(0);
        spinnerOvertime.setSelection(0);
        spinnerStatus.setSelection(0);
        editCariNama.setText("");
        editTanggalStart.setText("");
        editTanggalEnd.setText("");
        tampilkanSemua();
    }

    /**
     * The dialog opens on today's date; month is zero-based in the callback, so month 0 is written
     * as "01", always zero-padded to yyyy-MM-dd.
     */
    private void showDatePicker(EditText target) {
        Calendar c = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(
                this,
                (v, year, month, day) -> target.setText(String.format("%04d-%02d-%02d", year, month + 1, day)),
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
        );
        dialog.show();
    }

    /**
     * Builds spinner choices from allData: a show-all label first, then each distinct non-null
     * value in first-seen order. Setting fresh adapters puts every spinner back on index 0, so
     * earlier filter choices are lost and tampilkanSemua is called to match.
     */
    private void setupFilterOptions() {
        List<String> listNama = new ArrayList<>();
        List<String> listDivisi = new ArrayList<>();
        List<String> listLokasi = new ArrayList<>();
        List<String> listOvertime = new ArrayList<>();
        // Status choices are fixed and lowercase; since filterData compares exactly, rows whose
        // status uses other casing match none of them.
        List<String> listStatus = new ArrayList<>(Arrays.asList("Tampilkan Semua Status", "pending", "approved", "rejected"));

        listNama.add("Tampilkan Semua Pegawai");
        listDivisi.add("Tampilkan Semua Divisi");
        listLokasi.add("Tampilkan Semua Lokasi");
        listOvertime.add("Tampilkan Semua Judul");

        for (LemburModel m : allData) {
            if (m.nama_lengkap != null && !listNama.contains(m.nama_lengkap)) listNama.add(m.nama_lengkap);
            if (m.divisi_nama != null && !listDivisi.contains(m.divisi_nama)) listDivisi.add(m.divisi_nama);
            if (m.lokasi_nama != null && !listLokasi.contains(m.lokasi_nama)) listLokasi.add(m.lokasi_nama);
            if (m.overtime != null && !listOvertime.contains(m.overtime)) listOvertime.add(m.overtime);
        }

        spinnerNama.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listNama));
        spinnerDivisi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listDivisi));
        spinnerLokasi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listLokasi));
        spinnerOvertime.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listOvertime));
        spinnerStatus.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listStatus));

        tampilkanSemua();
    }

    /**
     * Any action other than "approve" goes to the reject endpoint; the id travels in the path.
     */
    private void handleAction(int id, String action) {
        progressBar.setVisibility(View.VISIBLE);
        String url = "approve".equals(action)
                ? "/api/admin/approve-lembur/" + id
                : "/api/admin/reject-lembur/" + id;

        // The POST carries an empty body with no media type; the id and the token header are all
        // the server receives.
        new OkHttpClient().newCall(
                new Request.Builder()
                        .url("https://attendance-api.example" + url)
                        .addHeader("Authorization", "Bearer " + token)
                        .post(RequestBody.create(new byte[0], null))
                        .build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("Gagal memproses");
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response)
                    throws IOException {
                // On success the toast and the reload run in one UI-thread task; loadData shows
                // the progress bar again and its rebuilt spinners clear any filter the admin had
                // set.
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                if (response.isSuccessful()) {
                    runOnUiThread(() -> {
                        showCenterToast("Berhasil diproses");
                        loadData();
                    });
                } else {
                    runOnUiThread(() -> showCenterToast("Gagal Memproses"));
                }
            }
        });
    }

    /**
     * Field initializers run at construction, so this listener already exists when onCreate passes
     * it to the adapter.
     */
    private final LemburAdminAdapter.OnLemburActionListener actionListener = new LemburAdminAdapter.OnLemburActionListener() {
        @Override
        public void onApprove(int id) {
            handleAction(id, "approve");
        }

        @Override
        public void onReject(int id) {
            handleAction(id, "reject");
        }
    };

    /**
     * The 50 used for padding is in dp, converted to pixels with the display density; density 2.0
     * gives 100 px on each side. setTextSize(24) is in sp, while the corner radius of 40 is in
     * pixels.
     */
    private void showCenterToast(String msg) {
        LinearLayout layout = new LinearLayout(this);
        int pad = (int) (50 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF000000);
        bg.setCornerRadius(40);
        layout.setBackground(bg);

        TextView tv = new TextView(this);
        tv.setText(msg);
        tv.setTextSize(24);
        tv.setTextColor(0xFFFFFFFF);
        tv.setGravity(Gravity.CENTER);
        layout.addView(tv);

        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
