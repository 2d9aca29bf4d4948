/*
 * Shows every leave request for staff management in a filterable table, with approve and reject
 * actions. loadData fetches all requests with the saved session token and parses each JSON row
 * into a CutiModel on OkHttp's background thread. It then swaps the rows into allData on the UI
 * thread and rebuilds the filter spinners from them. filterData copies the matching rows from
 * allData into cutiList, which the adapter reads directly. Approving or rejecting posts to the
 * server and then calls loadData again, so the table always comes from a fresh fetch.
 */
package com.app.xs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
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

public class CutiSdmActivity extends AppCompatActivity {

    TextView txtJudul;

    RecyclerView recyclerView;
    ProgressBar progressBar;

    Button btnKembali, btnReset, btnFilter;

    Spinner spinnerNama, spinnerDivisi, spinnerLokasi, spinnerJenis, spinnerStatus;
    EditText editCariNama, editTanggalStart, editTanggalEnd;

    /**
     * Built in onCreate over cutiList itself, so every refresh mutates that list in place and then
     * calls notifyDataSetChanged.
     */
    CutiSdmAdapter adapter;

    // ================= METHOD =================
    @Override
    protected void attachBaseContext(Context newBase) {

        // Font tidak ikut system
        Configuration config = new Configuration(
                newBase.getResources().getConfiguration()
        );

        // Pinning the scale at 1.0 stops the system font-size setting from enlarging text in this
        // screen's views.
        config.fontScale = 1.0f;

        Context newContext = newBase.createConfigurationContext(config);
        super.attachBaseContext(newContext);
    }

    String token;

    /**
     * Holds every row from the last successful load and is never shown directly. Filters always
     * start again from it, so an earlier filter does not narrow a later one.
     */
    final List<CutiModel> allData = new ArrayList<>();
    /**
     * The very list the adapter holds, so it must be cleared and refilled, never reassigned; a new
     * list object would never reach the table.
     */
    final List<CutiModel> cutiList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuti_sdm);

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
        // actionListener is a field initializer, so it already exists when onCreate runs.
        adapter = new CutiSdmAdapter(cutiList, actionListener);
        recyclerView.setAdapter(adapter);

        // Each scroll view is given the other as its partner, so the header row and the data rows
        // are linked both ways.
        headerScroll.setPartner(dataScroll);
        dataScroll.setPartner(headerScroll);

        SharedPreferences prefs =
                getSharedPreferences("app_session", MODE_PRIVATE);

        // With no stored token this stays "", so requests still go out carrying just "Bearer ".
        token = prefs.getString("token", "");

        if (txtJudul != null) {
            txtJudul.setText("Daftar Pengajuan Cuti Pegawai");
        }

        btnKembali.setOnClickListener(v -> finish());
        editTanggalStart.setOnClickListener(v -> showDatePicker(editTanggalStart));
        editTanggalEnd.setOnClickListener(v -> showDatePicker(editTanggalEnd));
        btnFilter.setOnClickListener(v -> filterData());
        btnReset.setOnClickListener(v -> resetFilter());

        // The spinners get no adapter until the first load succeeds. Until then getSelectedItem
        // returns null, which getSelectedString treats as "no filter".
        loadData();
    }

    // ================= LOAD =================
    private void loadData() {

        progressBar.setVisibility(View.VISIBLE);

        // A fresh client per call, shared with nothing else in this class.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url("https://api.example/api/sdm/semua-pengajuan")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("Gagal load data");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // The body is read here on the background thread, because it cannot be read inside
                // the runOnUiThread lambdas.
                String json = response.body().string();

                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                if (response.isSuccessful()) {

                    try {
                        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                        // A successful reply with no "cuti" key gives an empty array. The table is
                        // then cleared rather than left unchanged.
                        JsonArray cutis = root.has("cuti")
                                ? root.getAsJsonArray("cuti")
                                : new JsonArray();

                        // Rows are parsed into a local list on the background thread and moved into
                        // allData on the UI thread, where filterData and setupFilterOptions read it.
                        List<CutiModel> parsed = new ArrayList<>();

                        for (JsonElement e : cutis) {

                            JsonObject obj = e.getAsJsonObject();
                            CutiModel m = new CutiModel();

                            // cuti_id has no fallback. A row without it throws, the catch below
                            // shows "Format Data Error", and allData and the table stay as they
                            // were.
                            m.cuti_id = obj.get("cuti_id").getAsString();

                            // Rows can carry the employee either as a nested "user" object or as
                            // flat nip/nama_lengkap fields. Divisi, jabatan and lokasi are read
                            // only in the nested form; otherwise they stay null, and the adapter
                            // shows "-" for them.
                            if (obj.has("user") && obj.get("user").isJsonObject()) {

                                JsonObject u = obj.getAsJsonObject("user");

                                m.nip = u.has("nip") ? u.get("nip").getAsString() : "";
                                m.nama_lengkap = u.has("nama_lengkap") ? u.get("nama_lengkap").getAsString() : "";

                                if (u.has("divisi") && u.get("divisi").isJsonObject()) {
                                    JsonObject d = u.getAsJsonObject("divisi");
                                    m.divisi_nama = d.has("nama") ? d.get("nama").getAsString() : "";
                                }

                                if (u.has("jabatan") && u.get("jabatan").isJsonObject()) {
                                    JsonObject j = u.getAsJsonObject("jabatan");
                                    m.jabatan_nama = j.has("nama") ? j.get("nama").getAsString() : "";
                                }

                                if (u.has("lokasi") && u.get("lokasi").isJsonObject()) {
                                    JsonObject l = u.getAsJsonObject("lokasi");
                                    m.lokasi_nama = l.has("lokasi_nama") ? l.get("lokasi_nama").getAsString() : "";
                                }

                            } else {
                                m.nip = obj.has("nip") ? obj.get("nip").getAsString() : "";
                                m.nama_lengkap = obj.has("nama_lengkap") ? obj.get("nama_lengkap").getAsString() : "";
                            }

                            m.tanggal_mulai = obj.has("tanggal_mulai") ? obj.get("tanggal_mulai").getAsString() : "";
                            m.tanggal_selesai = obj.has("tanggal_selesai") ? obj.get("tanggal_selesai").getAsString() : "";
                            m.jenis = obj.has("jenis") ? obj.get("jenis").getAsString() : "";
                            // keterangan is checked for JSON null as well, because getAsString on
                            // a JsonNull throws. That throw would send the whole load to the catch
                            // block.
                            m.keterangan = obj.has("keterangan") && !obj.get("keterangan").isJsonNull() ? obj.get("keterangan").getAsString() : "";
                            m.status = obj.has("status") ? obj.get("status").getAsString() : "";
                            // A missing jumlah becomes 0 and does not fail the row.
                            m.jumlah = obj.has("jumlah") ? obj.get("jumlah").getAsInt() : 0;

                            // approver stays null when absent or JSON null, and the adapter then
                            // prints "-".
                            if (obj.has("approver") && !obj.get("approver").isJsonNull()) {

                                JsonObject a = obj.getAsJsonObject("approver");

                                CutiModel.Approver ap = new CutiModel.Approver();
                                ap.nama_lengkap = a.has("nama_lengkap") ? a.get("nama_lengkap").getAsString() : "";

                                m.approver = ap;
                            }

                            parsed.add(m);
                        }

                        // Only after every row parses are the results swapped into allData, all at
                        // once. setupFilterOptions then replaces every spinner adapter, which puts
                        // each spinner back on its index-0 placeholder. The full list is shown
                        // even if the search or date fields still hold text.
                        runOnUiThread(() -> {
                            allData.clear();
                            allData.addAll(parsed);
                            setupFilterOptions();
                            tampilkanSemua();
                        });

                    } catch (Exception e) {
                        runOnUiThread(() -> showCenterToast("Format Data Error"));
                    }

                } else {
                    // A non-2xx reply leaves allData and the table as they were.
                    runOnUiThread(() -> showCenterToast("Gagal memproses"));
                }
            }
        });
    }

    // ================= FILTER =================
    private void tampilkanSemua() {
        // Shows all of allData, ignoring every filter field.
        cutiList.clear();
        cutiList.addAll(allData);
        adapter.notifyDataSetChanged();
    }

    private void filterData() {

        String nama = getSelectedString(spinnerNama);
        String divisi = getSelectedString(spinnerDivisi);
        String lokasi = getSelectedString(spinnerLokasi);
        String jenis = getSelectedString(spinnerJenis);
        String status = getSelectedString(spinnerStatus);

        // Lowercased on both sides, so "ani" matches a name containing "Ani" or a nip containing
        // those letters.
        String cari = editCariNama.getText().toString().trim().toLowerCase();
        String start = editTanggalStart.getText().toString().trim();
        String end = editTanggalEnd.getText().toString().trim();

        cutiList.clear();

        for (CutiModel c : allData) {

            // Spinner filters need an exact, case-sensitive match with the value taken from the
            // data. The status spinner's fixed entries therefore match only if the server sends
            // the same lowercase words.
            if (!nama.isEmpty() && !c.nama_lengkap.equals(nama)) continue;
            // divisi_nama / lokasi_nama stay null when the user has no divisi / lokasi
            if (!divisi.isEmpty() && !divisi.equals(c.divisi_nama)) continue;
            if (!lokasi.isEmpty() && !lokasi.equals(c.lokasi_nama)) continue;
            if (!jenis.isEmpty() && !c.jenis.equals(jenis)) continue;
            if (!status.isEmpty() && !c.status.equals(status)) continue;

            if (!cari.isEmpty()) {
                if (!c.nama_lengkap.toLowerCase().contains(cari)
                        && !c.nip.toLowerCase().contains(cari)) continue;
            }

            // Dates are compared as strings, which orders them correctly only in the picker's
            // zero-padded year-month-day form. A row is dropped only when both its start and end
            // come before the start filter. A request with start before the filter and end on or
            // after it still passes.
            if (!start.isEmpty()) {
                if (c.tanggal_mulai.compareTo(start) < 0 && c.tanggal_selesai.compareTo(start) < 0) continue;
            }

            // Symmetric to the start check: a row is dropped only when both of its dates fall
            // after the end filter.
            if (!end.isEmpty()) {
                if (c.tanggal_mulai.compareTo(end) > 0 && c.tanggal_selesai.compareTo(end) > 0) continue;
            }

            cutiList.add(c);
        }

        adapter.notifyDataSetChanged();
    }

    private String getSelectedString(Spinner spinner) {

        Object selectedObj = spinner.getSelectedItem();
        // Null before setupFilterOptions has attached any adapter.
        if (selectedObj == null) return "";

        String selected = selectedObj.toString().trim().toLowerCase();

        // The check is trimmed and case-insensitive, so any placeholder entry counts as "no
        // filter". The index-0 entries built in setupFilterOptions all start with "Tampilkan
        // Semua".
        if (selected.startsWith("tampilkan semua") || selected.startsWith("-- semua")) {
            return "";
        }

        // The untrimmed original text is returned, because filterData compares it exactly against
        // field values.
        return selectedObj.toString();
    }

    private void resetFilter() {

        // Index 0 is always the placeholder, so this clears each spinner filter.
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

        // DatePickerDialog months are 0-based, hence m + 1. The text is zero-padded so that
        // filterData's string comparison orders it correctly; month 3 becomes "03", which sorts
        // before "10".
        new DatePickerDialog(this,
                (v, y, m, d) -> target.setText(String.format("%04d-%02d-%02d", y, m + 1, d)),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)
        ).show();
    }

    // ================= SPINNER =================
    private void setupFilterOptions() {

        List<String> pegawai = new ArrayList<>();
        List<String> divisi = new ArrayList<>();
        List<String> lokasi = new ArrayList<>();
        List<String> jenis = new ArrayList<>();
        // Status choices are fixed, not gathered from the data like the other four lists.
        List<String> status = new ArrayList<>(Arrays.asList(
                "Tampilkan Semua Status", "pending", "approved", "rejected"
        ));

        pegawai.add("Tampilkan Semua Pegawai");
        divisi.add("Tampilkan Semua Divisi");
        lokasi.add("Tampilkan Semua Lokasi");
        jenis.add("Tampilkan Semua Jenis");

        // The contains checks drop duplicates while keeping the order of first appearance. Null
        // divisi or lokasi from flat rows are skipped.
        for (CutiModel c : allData) {
            if (c.nama_lengkap != null && !pegawai.contains(c.nama_lengkap)) pegawai.add(c.nama_lengkap);
            if (c.divisi_nama != null && !divisi.contains(c.divisi_nama)) divisi.add(c.divisi_nama);
            if (c.lokasi_nama != null && !lokasi.contains(c.lokasi_nama)) lokasi.add(c.lokasi_nama);
            if (c.jenis != null && !jenis.contains(c.jenis)) jenis.add(c.jenis);
        }

        spinnerNama.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, pegawai));
        spinnerDivisi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, divisi));
        spinnerLokasi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, lokasi));
        spinnerJenis.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, jenis));
        spinnerStatus.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, status));

        tampilkanSemua();
    }

    // ================= ACTION =================
    private final CutiSdmAdapter.OnCutiActionListener actionListener = new CutiSdmAdapter.OnCutiActionListener() {

        @Override
        public void onApprove(String id) {
            handleAction(id, "approve");
        }

        @Override
        public void onReject(String id) {
            handleAction(id, "reject");
        }
    };

    private void handleAction(String id, String action) {

        progressBar.setVisibility(View.VISIBLE);

        // Any action other than "approve" goes to the reject endpoint.
        String url = "approve".equals(action)
                ? "/api/sdm/approve-cuti/" + id
                : "/api/sdm/reject-cuti/" + id;

        new OkHttpClient().newCall(
                new Request.Builder()
                        .url("https://api.example" + url)
                        .addHeader("Authorization", "Bearer " + token)
                        .post(RequestBody.create(new byte[0], null))
                        .build()
        ).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("Gagal memproses");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Hidden here and then shown again by loadData on success, so the spinner briefly
                // disappears between the two calls.
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                if (response.isSuccessful()) {
                    runOnUiThread(() -> {
                        showCenterToast("Berhasil diproses");
                        // Refetching replaces allData and resets the spinners, so the processed
                        // row reappears with its new status and without buttons.
                        loadData();
                    });
                } else {
                    runOnUiThread(() -> showCenterToast("Gagal Memproses"));
                }
            }
        });
    }

    // ================= TOAST =================
    private void showCenterToast(String message) {

        LinearLayout layout = new LinearLayout(this);

        // 50 dp is turned into pixels; at density 2.0 that is 100 px of padding on every side.
        int pad = (int) (50 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF323232);
        bg.setCornerRadius(40f);
        layout.setBackground(bg);

        TextView text = new TextView(this);
        text.setText(message);
        text.setTextSize(24f);
        text.setTextColor(0xFFFFFFFF);
        text.setGravity(Gravity.CENTER);

        layout.addView(text);

        // A custom view lets the message sit large and centered instead of in the default small
        // toast at the bottom.
        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
