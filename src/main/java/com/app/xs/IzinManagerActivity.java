/*
 * Shows a manager's list of leave requests fetched from the backend. The user can narrow the list
 * with spinners, a name/NIP search box and a date range, and can approve or reject pending rows.
 * loadData fetches and parses rows on OkHttp's background thread. Then, on the UI thread, it
 * replaces allData, rebuilds the spinner choices and copies every row into izinList, the list the
 * adapter shares. filterData and resetFilter only rebuild izinList from allData, so filtering
 * makes no network call. Approve and reject clicks come back from the adapter through
 * actionListener into handleAction, which posts the action and then calls loadData again.
 */
package com.app.xs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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

public class IzinManagerActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    ProgressBar progressBar;
    EditText editCariNama, editTanggalStart, editTanggalEnd;
    Spinner spinnerNama, spinnerDivisi, spinnerLokasi, spinnerJenis, spinnerStatus;
    Button btnFilter, btnReset, btnKembali;
    /**
     * Holds every parsed row from the last successful load. Only loadData replaces it, and the
     * filter code reads it, so each filter pass starts from the full set.
     */
    final List<IzinModel> allData = new ArrayList<>();
    /**
     * This same instance is handed to the adapter in onCreate, so it must be cleared and refilled
     * in place, never reassigned, and each change is followed by notifyDataSetChanged.
     */
    final List<IzinModel> izinList = new ArrayList<>();
    IzinManagerAdapter adapter;
    /**
     * Read once in onCreate from the app_session preferences; when the key is absent the empty
     * default is still sent after "Bearer ".
     */
    String token;
    TextView txtJudul;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the incoming configuration and pins fontScale to 1.0, so the system font-size
        // setting does not enlarge this screen's text while the other copied settings stay as they
        // were.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f;
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_izin_manager);

        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);
        btnKembali = findViewById(R.id.btnKembali);
        btnReset = findViewById(R.id.btnReset);
        btnFilter = findViewById(R.id.btnFilter);
        spinnerNama = findViewById(R.id.spinnerNama);
        spinnerDivisi = findViewById(R.id.spinnerDivisi);
        spinnerLokasi = findViewById(R.id.spinnerLokasi);
        spinnerJenis = findViewById(R.id.spinnerJenis);
        spinnerStatus = findViewById(R.id.spinnerStatus);
        editCariNama = findViewById(R.id.editCariNama);
        editTanggalStart = findViewById(R.id.editTanggalStart);
        editTanggalEnd = findViewById(R.id.editTanggalEnd);
        txtJudul = findViewById(R.id.txtJudul);

        SyncHorizontalScrollView headerScroll = findViewById(R.id.headerScroll);
        SyncHorizontalScrollView dataScroll = findViewById(R.id.dataScroll);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives izinList itself rather than a copy, which is why later code mutates
        // that list instead of building a new one.
        adapter = new IzinManagerAdapter(izinList, actionListener);
        recyclerView.setAdapter(adapter);

        // The header and data scroll views are each given the other as partner, in both
        // directions.
        headerScroll.setPartner(dataScroll);
        dataScroll.setPartner(headerScroll);

        SharedPreferences prefs = getSharedPreferences("app_session", MODE_PRIVATE);
        token = prefs.getString("token", "");

        if (txtJudul != null) {
            txtJudul.setText("Daftar Pengajuan Izin Pegawai");
        }

        btnKembali.setOnClickListener(v -> finish());

        editTanggalStart.setOnClickListener(v -> showDatePicker(editTanggalStart));
        editTanggalEnd.setOnClickListener(v -> showDatePicker(editTanggalEnd));

        btnFilter.setOnClickListener(v -> filterData());
        btnReset.setOnClickListener(v -> resetFilter());

        // The spinners have no data choices and the table stays empty until this asynchronous load
        // finishes and fills allData.
        loadData();
    }

    /**
     * Fetches all leave requests and shows the progress bar during the call. On a network, HTTP or
     * parse failure it only shows a toast and leaves the current rows untouched.
     */
    private void loadData() {
        progressBar.setVisibility(View.VISIBLE);
        OkHttpClient client = new OkHttpClient();

        // Endpoint manager
        Request request = new Request.Builder()
                .url("https://api.example/api/manager/semua-pengajuan-divisi")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // enqueue runs the call off the main thread, so every view change in these callbacks goes
        // through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("Gagal load data");
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read before the status check, and the progress bar is hidden for
                // every response, successful or not.
                String resStr = response.body().string();
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                if (response.isSuccessful()) {
                    try {
                        // A body that is not a JSON object throws here and lands in the catch,
                        // which shows the format error toast.
                        JsonObject root = JsonParser.parseString(resStr).getAsJsonObject();

                        // Ambil dari root.izin
                        JsonArray arr = root.has("izin")
                                ? root.getAsJsonArray("izin")
                                : new JsonArray();

                        // Rows are parsed into a local list on the background thread and copied
                        // into allData on the UI thread, where filterData reads it. The adapter
                        // itself only sees izinList, which is rebuilt on the UI thread.
                        List<IzinModel> parsed = new ArrayList<>();

                        // Each element must be an object that has izin_id. A non-object element or
                        // a missing izin_id throws, which abandons the whole load, so the previous
                        // rows stay on screen.
                        for (JsonElement e : arr) {
                            JsonObject obj = e.getAsJsonObject();
                            IzinModel i = new IzinModel();

                            i.izin_id = obj.get("izin_id").getAsString();

                            // ==========================
                            // USER DATA (user.nama_lengkap)
                            // ==========================
                            if (obj.has("user") && obj.get("user").isJsonObject()) {
                                // Nested shape: employee fields come from the user object, and
                                // divisi, jabatan and lokasi are each read from their own
                                // sub-object.
                                JsonObject user = obj.getAsJsonObject("user");

                                i.nip = user.has("nip") ? user.get("nip").getAsString() : "";

                                // Nama ada di user, bukan di izin
                                i.nama_lengkap = user.has("nama_lengkap")
                                        ? user.get("nama_lengkap").getAsString()
                                        : "";

                                // DIVISI
                                if (user.has("divisi") && user.get("divisi").isJsonObject()) {
                                    // Division, position and location stay null when their
                                    // sub-object is missing; the adapter then shows - and
                                    // filterData's equals check puts the filter value first.
                                    JsonObject divisi = user.getAsJsonObject("divisi");
                                    i.divisi_nama = divisi.has("nama")
                                            ? divisi.get("nama").getAsString()
                                            : "";
                                }

                                // JABATAN
                                if (user.has("jabatan") && user.get("jabatan").isJsonObject()) {
                                    JsonObject jabatan = user.getAsJsonObject("jabatan");
                                    i.jabatan_nama = jabatan.has("nama")
                                            ? jabatan.get("nama").getAsString()
                                            : "";
                                }

                                // LOKASI
                                if (user.has("lokasi") && user.get("lokasi").isJsonObject()) {
                                    JsonObject lokasi = user.getAsJsonObject("lokasi");
                                    i.lokasi_nama = lokasi.has("lokasi_nama")
                                            ? lokasi.get("lokasi_nama").getAsString()
                                            : "";
                                }

                            } else {
                                // Fallback untuk struktur datar
                                i.nip = obj.has("nip") ? obj.get("nip").getAsString() : "";
                                // Flat shape: only nip and name are read. Division, position and
                                // location stay null, so these rows never pass a chosen division
                                // or location filter.
                                i.nama_lengkap = obj.has("nama_lengkap") ? obj.get("nama_lengkap").getAsString() : "";
                            }

                            // ==========================
                            // DETAIL IZIN (LEVEL ROOT)
                            // ==========================
                            i.tanggal_mulai = obj.has("tanggal_mulai") ? obj.get("tanggal_mulai").getAsString() : "";
                            // Both dates are kept as the raw server strings; filterData compares
                            // them as text against the yyyy-MM-dd values that the date picker
                            // writes.
                            i.tanggal_selesai = obj.has("tanggal_selesai") ? obj.get("tanggal_selesai").getAsString() : "";
                            i.jenis = obj.has("jenis") ? obj.get("jenis").getAsString() : "";
                            // Only keterangan tolerates an explicit JSON null, which becomes an
                            // empty string.
                            i.keterangan = obj.has("keterangan") && !obj.get("keterangan").isJsonNull() ? obj.get("keterangan").getAsString() : "";
                            i.status = obj.has("status") ? obj.get("status").getAsString() : "";

                            // ==========================
                            // EXTRA INFO FLAT
                            // ==========================
                            i.jumlah = obj.has("jumlah") ? obj.get("jumlah").getAsInt() : 0;

                            // Updater object dari backend
                            if (obj.has("updater") && !obj.get("updater").isJsonNull()) {
                                // The updater is attached only when the key is present and not
                                // JSON null; otherwise both updater fields stay null and the
                                // adapter shows -.
                                JsonObject updaterObj = obj.getAsJsonObject("updater");

                                IzinModel.Updater updater = new IzinModel.Updater();
                                updater.nama_lengkap = updaterObj.has("nama_lengkap") ? updaterObj.get("nama_lengkap").getAsString() : "";

                                i.updater = updater;
                                // The name is also copied into the flat field beside the nested
                                // object.
                                i.updater_nama_lengkap = updater.nama_lengkap;
                            }

                            parsed.add(i);
                        }

                        // allData is touched only on the UI thread and only after every row has
                        // parsed, so filterData never sees a half-filled list.
                        runOnUiThread(() -> {
                            allData.clear();
                            allData.addAll(parsed);
                            // New spinner adapters drop any filter chosen before the reload, so
                            // the full unfiltered list is shown afterwards.
                            setupFilterOptions();
                            tampilkanSemua();
                        });

                    } catch (Exception e) {
                        runOnUiThread(() -> showCenterToast("Format Data Error"));
                    }
                } else {
                    runOnUiThread(() -> showCenterToast("Gagal memproses"));
                }
            }
        });
    }

    /**
     * Copies allData into izinList without filtering; used after a load and by resetFilter.
     */
    private void tampilkanSemua() {
        izinList.clear();
        izinList.addAll(allData);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds izinList from allData, keeping only the rows that pass every active criterion. A
     * criterion is skipped when its spinner shows a placeholder or its text field is blank.
     */
    private void filterData() {
        String namaFilter    = getSelectedString(spinnerNama);
        String divisiFilter  = getSelectedString(spinnerDivisi);
        String lokasiFilter  = getSelectedString(spinnerLokasi);
        String jenisFilter   = getSelectedString(spinnerJenis);
        String statusFilter  = getSelectedString(spinnerStatus);
        String cariNama      = editCariNama.getText().toString().trim().toLowerCase();
        String tanggalStart  = editTanggalStart.getText().toString().trim();
        String tanggalEnd    = editTanggalEnd.getText().toString().trim();

        izinList.clear();

        for (IzinModel i : allData) {
            // Spinner criteria use exact, case-sensitive equality. divisi and lokasi call equals
            // on the filter value because those row fields may be null.
            if (!namaFilter.isEmpty() && !i.nama_lengkap.equals(namaFilter)) continue;
            if (!divisiFilter.isEmpty() && !divisiFilter.equals(i.divisi_nama)) continue;
            if (!lokasiFilter.isEmpty() && !lokasiFilter.equals(i.lokasi_nama)) continue;
            if (!jenisFilter.isEmpty() && !i.jenis.equals(jenisFilter)) continue;
            if (!statusFilter.isEmpty() && !i.status.equals(statusFilter)) continue;
            // The search text is matched as a lowercase substring of either the name or the NIP,
            // so "adi" keeps both "Adi Putra" and "Budi".
            if (!cariNama.isEmpty() && (!i.nama_lengkap.toLowerCase().contains(cariNama) && !i.nip.toLowerCase().contains(cariNama))) continue;

            // A row is dropped only when both its start and end sort before the chosen start. Text
            // order matches calendar order only for zero-padded yyyy-MM-dd values.
            if (!tanggalStart.isEmpty() && i.tanggal_mulai.compareTo(tanggalStart) < 0 && i.tanggal_selesai.compareTo(tanggalStart) < 0) continue;
            // The end bound works the same way: a row is dropped only when both its dates sort
            // after it. A row that starts before the range and ends after it passes both checks
            // and is kept.
            if (!tanggalEnd.isEmpty() && i.tanggal_mulai.compareTo(tanggalEnd) > 0 && i.tanggal_selesai.compareTo(tanggalEnd) > 0) continue;

            izinList.add(i);
        }
        adapter.notifyDataSetChanged();
    }

    // Helper: abaikan placeholder "Tampilkan Semua..." dan "-- Semua --"
    private String getSelectedString(Spinner spinner) {
        // A null selection counts as no filter.
        Object selected = spinner.getSelectedItem();
        if (selected == null) return "";
        String s = selected.toString().trim().toLowerCase();
        // Placeholder entries are detected case-insensitively by prefix and mean no filter. Any
        // other entry returns its original text, not the lowercased copy, so the later checks
        // match exactly.
        if (s.startsWith("tampilkan semua") || s.startsWith("-- semua")) {
            return "";
        }
        return selected.toString();
    }

    /**
     * In every spinner built by setupFilterOptions, position 0 is the "Tampilkan Semua"
     * placeholder, so these calls clear all spinner filters.
     */
    private void resetFilter() {
        spinnerNama.setSelection(0);
        spinnerDivisi.setSelection(0);
        spinnerLokasi.setSelection(0);
        spinnerJenis.setSelection(0);
        spinnerStatus.setSelection(0);
        editCariNama.setText("");
        editTanggalStart.setText("");
        editTanggalEnd.setText("");
        tampilkanSemua();
    }

    private void showDatePicker(EditText target) {
        Calendar c = Calendar.getInstance();
        // DatePickerDialog months are zero-based, hence month + 1. The zero-padded yyyy-MM-dd text
        // keeps filterData's string comparison in date order, and the dialog opens on today's
        // date.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                (view, year, month, day) -> target.setText(String.format("%04d-%02d-%02d", year, month + 1, day)),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Builds each spinner's choices from allData: the placeholder comes first, then the distinct
     * values in the order they first appear.
     */
    private void setupFilterOptions() {
        List<String> listNama = new ArrayList<>();
        List<String> listDivisi = new ArrayList<>();
        List<String> listLokasi = new ArrayList<>();
        List<String> listJenis = new ArrayList<>();
        // Status choices are fixed and lowercase, and they are matched exactly against each row's
        // status.
        List<String> listStatus = new ArrayList<>(Arrays.asList(
                "Tampilkan Semua Status", "pending", "approved", "rejected"));

        listNama.add("Tampilkan Semua Pegawai");
        listDivisi.add("Tampilkan Semua Divisi");
        listLokasi.add("Tampilkan Semua Lokasi");
        listJenis.add("Tampilkan Semua Jenis");

        for (IzinModel i : allData) {
            // Null values are skipped, but the empty string stored for a missing key is added as a
            // choice.
            if (i.nama_lengkap != null && !listNama.contains(i.nama_lengkap)) listNama.add(i.nama_lengkap);
            if (i.divisi_nama != null && !listDivisi.contains(i.divisi_nama)) listDivisi.add(i.divisi_nama);
            if (i.lokasi_nama != null && !listLokasi.contains(i.lokasi_nama)) listLokasi.add(i.lokasi_nama);
            if (i.jenis != null && !listJenis.contains(i.jenis)) listJenis.add(i.jenis);
        }

        spinnerNama.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listNama));
        spinnerDivisi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listDivisi));
        spinnerLokasi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listLokasi));
        spinnerJenis.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listJenis));
        spinnerStatus.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listStatus));

        tampilkanSemua();
    }

    // ==========================================
    // 🌟 LOGIKA APPROVE / REJECT
    // ==========================================
    private void handleAction(String izinId, String action) {
        // Posts an empty body to the approve or reject path for the given row; any action other
        // than "approve" takes the reject path.
        progressBar.setVisibility(View.VISIBLE);
        OkHttpClient client = new OkHttpClient();

        // 1. Siapkan Endpoint Manager
        String urlPath = action.equals("approve")
                ? "/api/manager/approve-izin/" + izinId
                : "/api/manager/reject-izin/" + izinId;

        // 2. Buat Body Kosong untuk POST
        RequestBody body = RequestBody.create(new byte[0], null);

        // 3. Susun Request
        Request request = new Request.Builder()
                .url("https://api.example" + urlPath)
                .addHeader("Authorization", "Bearer " + token)
                .post(body)
                .build();

        // 4. Eksekusi
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("Gagal memproses");
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                if (response.isSuccessful()) {
                    // On success, loadData shows the progress bar again and then replaces the
                    // table with fresh rows.
                    runOnUiThread(() -> {
                        showCenterToast("Berhasil diproses");
                        loadData(); // Refresh tabel otomatis!
                    });
                } else {
                    runOnUiThread(() -> showCenterToast("Gagal Memproses"));
                }
            }
        });
    }

    // ==========================================
    // 🌟 ADAPTER CALLBACK
    // ==========================================
    private final IzinManagerAdapter.OnIzinActionListener actionListener = new IzinManagerAdapter.OnIzinActionListener() {
        // The field initializer runs when the activity is constructed, before onCreate, so
        // actionListener already exists when the adapter is built there.
        @Override
        public void onApprove(String izinId) {
            handleAction(izinId, "approve");
        }

        @Override
        public void onReject(String izinId) {
            handleAction(izinId, "reject");
        }
    };
    /**
     * Builds a custom toast view with fixed dp padding, a dark rounded card and large white
     * centred text, and shows it in the middle of the screen.
     */
    private void showCenterToast(String message) {
        // 1. Wadah LinearLayout untuk Toast
        LinearLayout layout = new LinearLayout(this);

        // Padding tetap dalam dp, tidak ikut ukuran font sistem.
        int safePadding = (int) (50 * getResources().getDisplayMetrics().density); // 50dp
        // The padding is converted from dp to px through the display density; at a density of 3.0
        // it becomes 150 px on every side.
        layout.setPadding(safePadding, safePadding, safePadding, safePadding);

        // 2. Latar belakang kartu abu-abu gelap
        android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
        shape.setColor(0xFF323232); // Abu-abu gelap (Hex ARGB: FF = opaque)
        shape.setCornerRadius(40f); // Sudut membulat
        layout.setBackground(shape);

        // 3. Siapkan Kertas Tulisan Putih Mutlak
        TextView text = new TextView(this);
        text.setText(message);
        // The size is in sp, and because attachBaseContext pins fontScale to 1.0, it renders the
        // same whatever the system font setting is.
        text.setTextSize(24);
        text.setTextColor(0xFFFFFFFF); // Putih Penuh Absolut
        text.setGravity(Gravity.CENTER);

        layout.addView(text);

        // 4. Oper kartu ke Sistem Toast
        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);

        // Memaksa selalu di tengah
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


}
