/*
 * Shows a manager a table of employee leave requests fetched from the server, with spinner, text
 * and date filters, and sends an approve or reject call for a single row. loadData fetches and
 * parses the list on an OkHttp worker thread. Then, on the UI thread, it replaces allData,
 * rebuilds the spinner choices and copies every row into cutiList, the list handed to the adapter.
 * filterData and resetFilter rebuild cutiList from allData, and handleAction posts a decision and
 * calls loadData again when it succeeds. The session token read in onCreate goes out as a bearer
 * header on each request.
 */
package com.app.xs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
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

public class CutiManagerActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    ProgressBar progressBar;
    Button btnKembali, btnReset, btnFilter;
    Spinner spinnerNama, spinnerDivisi, spinnerLokasi, spinnerJenis, spinnerStatus;
    EditText editCariNama, editTanggalStart, editTanggalEnd;
    String token;

    CutiSupervisorAdapter adapter;
    /**
     * Every row from the last successful load. It is replaced only on the UI thread and is the
     * source that filterData and tampilkanSemua copy from.
     */
    final List<CutiModel> allData  = new ArrayList<>();
    /**
     * Rows currently displayed. The methods refill this list in place rather than reassigning it,
     * and final keeps it the same object that was handed to the adapter.
     */
    final List<CutiModel> cutiList = new ArrayList<>();
    TextView txtJudul;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the current configuration and pins fontScale to 1.0, so the system font-size
        // setting does not enlarge or shrink this screen's text.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f;
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuti_manager);

        recyclerView   = findViewById(R.id.recyclerView);
        progressBar    = findViewById(R.id.progressBar);

        btnKembali     = findViewById(R.id.btnKembali);
        btnReset       = findViewById(R.id.btnReset);
        btnFilter      = findViewById(R.id.btnFilter);

        spinnerNama    = findViewById(R.id.spinnerNama);
        spinnerDivisi  = findViewById(R.id.spinnerDivisi);
        spinnerLokasi  = findViewById(R.id.spinnerLokasi);
        spinnerJenis   = findViewById(R.id.spinnerJenis);
        spinnerStatus  = findViewById(R.id.spinnerStatus);

        editCariNama   = findViewById(R.id.editCariNama);
        editTanggalStart = findViewById(R.id.editTanggalStart);
        editTanggalEnd = findViewById(R.id.editTanggalEnd);
        txtJudul= findViewById(R.id.txtJudul);
        SyncHorizontalScrollView headerScroll =
                findViewById(R.id.headerScroll);

        SyncHorizontalScrollView dataScroll =
                findViewById(R.id.dataScroll);

        // === setup RecyclerView & Adapter ===
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // actionListener is a field initialised while the activity is constructed, so it already
        // exists when onCreate passes it here along with the cutiList that later calls refill.
        adapter = new CutiSupervisorAdapter(cutiList, actionListener);
        recyclerView.setAdapter(adapter);

        // Each scroll view is registered as the other's partner, pairing the header with the data
        // rows in both directions.
        headerScroll.setPartner(dataScroll);
        dataScroll.setPartner(headerScroll);
        // === ambil token sesi ===
        SharedPreferences prefs = getSharedPreferences("app_session", MODE_PRIVATE);
        // A missing token falls back to the empty string, so requests then carry just the Bearer
        // prefix.
        token = prefs.getString("token", "");
        if (txtJudul != null) txtJudul.setText("Daftar Pengajuan Cuti Pegawai");
        // === tombol kembali ===
        btnKembali.setOnClickListener(v -> finish());

        // Both date fields open a picker on click, and the picker writes a zero-padded
        // year-month-day string back into the tapped field.
        editTanggalStart.setOnClickListener(v -> showDatePicker(editTanggalStart));
        editTanggalEnd.setOnClickListener(v -> showDatePicker(editTanggalEnd));

        // === set action tombol filter & reset ===
        btnFilter.setOnClickListener(v -> filterData());
        btnReset.setOnClickListener(v -> resetFilter());

        // === load data dari API ===
        loadData();
    }

    // --- load data dari API manager ---
    private void loadData() {
        // Shown before the request; each callback branch below hides it again on the UI thread.
        progressBar.setVisibility(View.VISIBLE);

        OkHttpClient client = new OkHttpClient();

        Request req = new Request.Builder()
                .url("https://app-server.example/api/manager/semua-pengajuan-divisi")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // enqueue runs the callback on an OkHttp worker thread, so every view or list change below
        // is posted through runOnUiThread.
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("Gagal load data: " + e.getMessage());
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resp = null;
                try {
                    // The body is read fully into a string, and the finally block closes the
                    // response even if reading throws.
                    resp = (response.body() != null) ? response.body().string() : null;
                } finally {
                    response.close();
                }

                Log.d("API_RESP", resp != null ? resp : "null body");
                String finalResp = resp;

                // Hidden before the status check, so the spinner disappears on both the error and
                // success paths.
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                // A non-2xx status or an absent body shows a generic toast and leaves allData and
                // the table unchanged.
                if (!response.isSuccessful() || finalResp == null) {
                    runOnUiThread(() -> showCenterToast("Gagal memproses"));
                    return;
                }

                try {
                    JsonObject root = JsonParser.parseString(finalResp).getAsJsonObject();
                    // A response without a cuti key yields an empty array, so the table ends up
                    // empty rather than reporting an error.
                    JsonArray dataArr = root.has("cuti") ? root.getAsJsonArray("cuti") : new JsonArray();

                    // Rows are parsed into a local list on the OkHttp worker thread; allData is
                    // replaced with it in the posted runnable below.
                    List<CutiModel> parsed = new ArrayList<>();
                    for (JsonElement el : dataArr) {
                        // A non-object element throws here and is reported as a format error,
                        // leaving allData as it was.
                        JsonObject o = el.getAsJsonObject();
                        CutiModel m = parseCuti(o);   // <- helper di bawah
                        parsed.add(m);
                    }

                    // All three steps run together on the UI thread, so the spinners and the table
                    // are built from the same snapshot of allData.
                    runOnUiThread(() -> {
                        allData.clear();
                        allData.addAll(parsed);
                        setupFilterOptions();   // isi spinner dari allData
                        tampilkanSemua();       // tampilkan semua (kosong filter)
                    });
                } catch (Exception e) {
                    Log.e("API_PARSE_ERROR", "JSON parsing gagal", e);
                    runOnUiThread(() -> showCenterToast("Format Data Error"));
                }

            }
        });
    }
    /**
     * Maps one JSON row to a CutiModel. Any value that is present but not a primitive makes
     * getAsString throw, and loadData's catch then reports a format error.
     */
    private CutiModel parseCuti(JsonObject o) {
        CutiModel m = new CutiModel();
        m.cuti_id = safeGetString(o, "cuti_id");

        // Employee fields come from the nested user object when it is an object. Otherwise nip and
        // nama_lengkap are read from the top level, and divisi, jabatan and lokasi stay null.
        if (o.has("user") && o.get("user").isJsonObject()) {
            JsonObject u = o.getAsJsonObject("user");
            m.nip          = safeGetString(u, "nip");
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
            m.nip = safeGetString(o, "nip");
            m.nama_lengkap = safeGetString(o, "nama_lengkap");
        }

        m.tanggal_mulai    = safeGetString(o, "tanggal_mulai");
        m.tanggal_selesai  = safeGetString(o, "tanggal_selesai");
        m.jenis            = safeGetString(o, "jenis");
        m.keterangan       = safeGetString(o, "keterangan");
        m.status           = safeGetString(o, "status");
        m.jumlah           = safeGetInt(o, "jumlah");
        // approver stays null unless the row carries an approver object.
        if (o.has("approver") && o.get("approver").isJsonObject()) {
            JsonObject approverObj = o.getAsJsonObject("approver");
            CutiModel.Approver approver = new CutiModel.Approver();
            approver.nama_lengkap = safeGetString(approverObj, "nama_lengkap");
            m.approver = approver;
        }

        return m;
    }

    /**
     * Returns "" for an absent key or a JSON null, so the string fields it fills are never null.
     */
    private String safeGetString(JsonObject o, String key) {
        if (o.has(key) && !o.get(key).isJsonNull())
            return o.get(key).getAsString();
        return "";
    }

    /**
     * Returns 0 for an absent key or a JSON null; a non-numeric value makes getAsInt throw.
     */
    private int safeGetInt(JsonObject o, String key) {
        if (o.has(key) && !o.get(key).isJsonNull())
            return o.get(key).getAsInt();
        return 0;
    }

    /**
     * Shows every loaded row by copying allData into the displayed list and refreshing the
     * adapter.
     */
    private void tampilkanSemua() {
        cutiList.clear();
        cutiList.addAll(allData);
        adapter.notifyDataSetChanged();
    }

    // --- filter ---
    private void filterData() {
        // Each spinner value is "" when its placeholder is selected, and "" means that filter is
        // skipped in the loop below.
        String filterNama    = getSelectedString(spinnerNama);
        String filterDivisi  = getSelectedString(spinnerDivisi);
        String filterLokasi  = getSelectedString(spinnerLokasi);
        String filterJenis   = getSelectedString(spinnerJenis);
        String filterStatus  = getSelectedString(spinnerStatus);
        // Lowercased once here and compared against lowercased names and NIPs, so the search
        // ignores case.
        String cariNama      = editCariNama.getText().toString().trim().toLowerCase();
        String tglStartInput = editTanggalStart.getText().toString().trim();
        String tglEndInput   = editTanggalEnd.getText().toString().trim();

        cutiList.clear();
        for (CutiModel c : allData) {
            // Spinner filters need an exact, case-sensitive match with the stored value.
            if (!filterNama.isEmpty() && !c.nama_lengkap.equals(filterNama)) continue;
            // divisi_nama dan lokasi_nama bisa null jika data user tidak lengkap
            if (!filterDivisi.isEmpty() && !filterDivisi.equals(c.divisi_nama)) continue;
            if (!filterLokasi.isEmpty() && !filterLokasi.equals(c.lokasi_nama)) continue;
            if (!filterJenis.isEmpty() && !c.jenis.equals(filterJenis)) continue;
            if (!filterStatus.isEmpty() && !c.status.equals(filterStatus)) continue;

            // A row is kept if the search text appears anywhere in its name or its NIP; for
            // example, typing 12 keeps any row whose NIP contains 12.
            if (!cariNama.isEmpty()) {
                if (!c.nama_lengkap.toLowerCase().contains(cariNama)
                        && !c.nip.toLowerCase().contains(cariNama)) {
                    continue;
                }
            }

            // Dates are compared as yyyy-MM-dd strings, which sort in calendar order. A row is
            // dropped only when both its start and end fall before the chosen start date.
            if (!tglStartInput.isEmpty() && c.tanggal_mulai.compareTo(tglStartInput) < 0
                    && c.tanggal_selesai.compareTo(tglStartInput) < 0) {
                continue;
            }
            // Likewise, a row is dropped only when both its start and end fall after the chosen
            // end date, so leaves that overlap the range edges stay.
            if (!tglEndInput.isEmpty() && c.tanggal_mulai.compareTo(tglEndInput) > 0
                    && c.tanggal_selesai.compareTo(tglEndInput) > 0) {
                continue;
            }

            cutiList.add(c);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns "" when nothing is selected or the item is a placeholder, detected by a trimmed,
     * lowercased prefix match.
     */
    private String getSelectedString(Spinner spinner) {
        Object selected = spinner.getSelectedItem();
        if (selected == null) return "";
        String val = selected.toString().trim().toLowerCase();
        if (val.startsWith("tampilkan semua") || val.startsWith("-- semua")) {
            return "";
        }
        // Returns the original text rather than the lowercased copy, so filterData can compare it
        // exactly with stored values.
        return selected.toString();
    }

    private void resetFilter() {
        // Index 0 is the placeholder that setupFilterOptions puts first in every spinner, so this
        // clears each spinner filter.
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
        final Calendar cal = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this,
                (view, year, month, dayOfMonth) -> {
                    // DatePickerDialog reports months from 0, hence the +1: month index 0 becomes
                    // 01. Zero padding keeps the string comparisons in filterData in calendar
                    // order.
                    String formatted = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth);
                    target.setText(formatted);
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
        );
        dialog.show();
    }

    // --- setup spinner & filter ---
    private void setupFilterOptions() {
        List<String> namaList   = new ArrayList<>();
        List<String> divisiList = new ArrayList<>();
        List<String> lokasiList = new ArrayList<>();
        List<String> jenisList  = new ArrayList<>();
        // Status choices are fixed rather than collected from the data, and filterData matches
        // them exactly against each row's status.
        List<String> statusList = new ArrayList<>(Arrays.asList(
                "Tampilkan Semua Status", "pending", "approved", "rejected"));

        namaList.add("Tampilkan Semua Pegawai");
        divisiList.add("Tampilkan Semua Divisi");
        lokasiList.add("Tampilkan Semua Lokasi");
        jenisList.add("Tampilkan Semua Jenis");

        // Choices are collected in first-seen order. contains skips duplicates, and null values,
        // such as divisi from rows without a user object, are left out.
        for (CutiModel c : allData) {
            if (c.nama_lengkap != null && !namaList.contains(c.nama_lengkap))
                namaList.add(c.nama_lengkap);
            if (c.divisi_nama != null && !divisiList.contains(c.divisi_nama))
                divisiList.add(c.divisi_nama);
            if (c.lokasi_nama != null && !lokasiList.contains(c.lokasi_nama))
                lokasiList.add(c.lokasi_nama);
            if (c.jenis != null && !jenisList.contains(c.jenis))
                jenisList.add(c.jenis);
        }

        // Each spinner gets a new adapter, which puts its selection back on the first item, the
        // placeholder.
        spinnerNama.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, namaList));
        spinnerDivisi.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, divisiList));
        spinnerLokasi.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, lokasiList));
        spinnerJenis.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, jenisList));
        spinnerStatus.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, statusList));

        tampilkanSemua();
    }

    // --- handle click approve/reject ---
    private void handleAction(String cutiId, String action) {
        // Shown here and hidden by every callback path; a successful call then shows it again
        // through loadData.
        progressBar.setVisibility(View.VISIBLE);

        String url;
        // Any action other than approve goes to the reject endpoint.
        if ("approve".equals(action)) {
            url = "/api/manager/approve-cuti/" + cutiId;
        } else {
            url = "/api/manager/reject-cuti/" + cutiId;
        }

        OkHttpClient client = new OkHttpClient();

        Request.Builder rb = new Request.Builder()
                .url("https://app-server.example" + url)
                .addHeader("Authorization", "Bearer " + token);

        // POST is sent with an empty body, because the request carries only the id in the path and
        // the bearer header.
        Request req = rb.post(RequestBody.create(new byte[0], null)).build();

        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("Gagal memproses");
                });
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                // On success the whole list is fetched again, so the decided row shows its new
                // status and the spinner choices are rebuilt.
                if (response.isSuccessful()) {
                    runOnUiThread(() -> {
                        showCenterToast("Berhasil diproses");
                        loadData(); // refresh data
                    });
                } else {
                    runOnUiThread(() -> showCenterToast("Gagal Memproses"));
                }
            }
        });
    }

    private void showCenterToast(String message) {
        LinearLayout layout = new LinearLayout(this);
        // Converts 50 dp to pixels; for example, a density of 2.0 gives 100 px on each side.
        int padding = (int) (50 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF323232);
        shape.setCornerRadius(40);
        layout.setBackground(shape);

        TextView text = new TextView(this);
        text.setText(message);
        text.setTextSize(24);
        text.setTextColor(0xFFFFFFFF);
        text.setGravity(Gravity.CENTER);
        layout.addView(text);

        // The toast uses the custom rounded layout built above and is centred on screen instead of
        // using the default position.
        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // callback dari adapter
    private final CutiSupervisorAdapter.OnCutiActionListener actionListener =
            new CutiSupervisorAdapter.OnCutiActionListener() {
                // Both adapter callbacks go to handleAction, and the action string picks the
                // endpoint.
                @Override
                public void onApprove(String cutiId) {
                    handleAction(cutiId, "approve");
                }

                @Override
                public void onReject(String cutiId) {
                    handleAction(cutiId, "reject");
                }
            };
}
