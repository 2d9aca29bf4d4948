/*
 * Shows manual attendance requests to a reviewer, lets them narrow the list with dropdowns, a name
 * or NIP search and a date range, and sends approve or reject calls. onCreate wires the views and
 * reads the bearer token from shared preferences. loadData then fetches every request on an OkHttp
 * worker thread, parses it into AbsenModel rows and hands them to the UI thread. allData holds the
 * full result, while absenList is the visible subset that tampilkanSemua or filterData rebuild;
 * the adapter holds absenList directly. An approve or reject goes through handleAction and, on
 * success, calls loadData again so the rows and filter options are rebuilt from the server.
 */
package com.app.xs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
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

public class AbsenManualSdmActivity extends AppCompatActivity {

    /* =============================
       KONSTANTA
       ============================= */
    private static final String PREF_NAME = "app_session";
    /**
     * A missing entry under this key gives an empty token, so requests then go out with the header
     * value "Bearer " and nothing after it.
     */
    private static final String KEY_TOKEN = "token";
    private static final String BASE_URL = "https://api.example";

    /* =============================
       VIEW
       ============================= */
    RecyclerView recyclerView;
    ProgressBar progressBar;
    Button btnKembali, btnReset,btnFilter;
    /**
     * Each spinner's first item is a "Tampilkan Semua ..." label, which getSelectedString turns
     * into an empty string meaning no filter.
     */
    Spinner spinnerNama, spinnerDivisi, spinnerLokasi, spinnerStatus;
    EditText editCariNama, editTanggalStart, editTanggalEnd;
    TextView txtJudul;

    /* =============================
       DATA
       ============================= */
    AbsenManualSdmAdapter adapter;
    /**
     * Full result of the last successful load; it is replaced only on the UI thread and is the
     * source for both the spinner options and filtering.
     */
    final List<AbsenModel> allData = new ArrayList<>();
    /**
     * The adapter is constructed with this exact list instance, so it must be changed in place
     * with clear and addAll, followed by notifyDataSetChanged, and never reassigned.
     */
    final List<AbsenModel> absenList = new ArrayList<>();

    String token;

    /* =============================
       FONT FIX
       ============================= */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the current configuration and pins fontScale to 1.0 so the layout ignores the
        // user's font size setting; resources are then read through the wrapped context.
        Configuration conf = new Configuration(newBase.getResources().getConfiguration());
        conf.fontScale = 1.0f;
        super.attachBaseContext(newBase.createConfigurationContext(conf));
    }

    /* =============================
       LIFECYCLE
       ============================= */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absen_manual_sdm);

        // findView must run first because it assigns the view fields and creates the adapter that
        // the listeners below rely on; loadToken must run before loadData because the request
        // header reads token.
        findView();
        loadToken();

        if (txtJudul != null)
            txtJudul.setText("Daftar Pengajuan Absen Manual");

        btnKembali.setOnClickListener(v -> finish());
        editTanggalStart.setOnClickListener(v -> showDatePicker(editTanggalStart));
        editTanggalEnd.setOnClickListener(v -> showDatePicker(editTanggalEnd));

        btnFilter.setOnClickListener(v -> filterData());
        btnReset.setOnClickListener(v -> resetFilter());

        // Starts the asynchronous fetch; the list stays empty until the response is posted to the
        // UI thread.
        loadData();
    }

    /* =============================
       SETUP
       ============================= */
    private void findView() {
        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);

        btnKembali = findViewById(R.id.btnKembali);
        btnReset = findViewById(R.id.btnReset);
        btnFilter = findViewById(R.id.btnFilter);

        spinnerNama = findViewById(R.id.spinnerNama);
        spinnerDivisi = findViewById(R.id.spinnerDivisi);
        spinnerLokasi = findViewById(R.id.spinnerLokasi);
        spinnerStatus = findViewById(R.id.spinnerStatus);

        editCariNama = findViewById(R.id.editCariNama);
        editTanggalStart = findViewById(R.id.editTanggalStart);
        editTanggalEnd = findViewById(R.id.editTanggalEnd);

        txtJudul = findViewById(R.id.txtJudul);

        SyncHorizontalScrollView headerScroll =
                findViewById(R.id.headerScroll);
        SyncHorizontalScrollView dataScroll =
                findViewById(R.id.dataScroll);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // actionListener is a field initializer, so it is already set when onCreate calls findView
        // and the adapter receives a non-null listener.
        adapter = new AbsenManualSdmAdapter(absenList, actionListener);
        recyclerView.setAdapter(adapter);

        // The header and data scroll views are registered as each other's partner, one call in
        // each direction.
        headerScroll.setPartner(dataScroll);
        dataScroll.setPartner(headerScroll);
    }

    private void loadToken() {
        // Read once per activity creation; both loadData and handleAction reuse this value.
        token = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .getString(KEY_TOKEN, "");
    }

    /* =============================
       API LOAD
       ============================= */
    private void loadData() {

        progressBar.setVisibility(View.VISIBLE);

        // A new client is built for each request, and because the call is enqueued its callbacks
        // run on a background thread, so each view update below is posted with runOnUiThread.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(BASE_URL + "/api/sdm/semua-pengajuan")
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
            public void onResponse(Call call, Response response)
                    throws IOException {

                // The body is read before the status check, so the stream is consumed on both
                // paths; string() also closes the body.
                String jsonString = response.body().string();
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                // On a non-2xx status the previously loaded rows stay on screen and only a toast
                // is shown.
                if (!response.isSuccessful()) {
                    runOnUiThread(() ->
                            showCenterToast("Gagal memproses"));
                    return;
                }

                // Any parse problem, such as a non-object root, a missing absen_manual_id or
                // getAsString on a JSON null, lands in the catch below and leaves allData
                // unchanged.
                try {
                    JsonObject json =
                            JsonParser.parseString(jsonString).getAsJsonObject();

                    // A response without the absen_manual key counts as an empty list, which
                    // empties the table once the UI update runs.
                    JsonArray array = json.has("absen_manual")
                            ? json.getAsJsonArray("absen_manual")
                            : new JsonArray();

                    // Rows are collected into a local list here and moved into allData on the UI
                    // thread, where filterData also iterates it.
                    List<AbsenModel> hasil = new ArrayList<>();

                    for (JsonElement el : array) {
                        JsonObject obj = el.getAsJsonObject();
                        AbsenModel model = new AbsenModel();

                        model.absen_manual_id =
                                obj.get("absen_manual_id").getAsInt();

                        // Without a "user" object, nip and nama_lengkap stay at the model's
                        // null defaults, which the search in filterData treats as no match.
                        if (obj.has("user")) {
                            JsonObject user = obj.getAsJsonObject("user");

                            // Missing nip or nama_lengkap become empty strings here, unlike the
                            // null left when the whole user object is absent; an empty name is
                            // still offered as a spinner option.
                            model.nip = user.has("nip")
                                    ? user.get("nip").getAsString()
                                    : "";

                            model.nama_lengkap =
                                    user.has("nama_lengkap")
                                            ? user.get("nama_lengkap").getAsString()
                                            : "";

                            // Nested divisi, jabatan and lokasi names are read only when the value
                            // is a JSON object; a JSON null or plain string leaves the field
                            // unset.
                            if (user.has("divisi") &&
                                    user.get("divisi").isJsonObject()) {
                                model.divisi_nama =
                                        user.getAsJsonObject("divisi")
                                                .has("nama")
                                                ? user.getAsJsonObject("divisi")
                                                .get("nama").getAsString()
                                                : "";
                            }

                            if (user.has("jabatan") &&
                                    user.get("jabatan").isJsonObject()) {
                                model.jabatan_nama =
                                        user.getAsJsonObject("jabatan")
                                                .has("nama")
                                                ? user.getAsJsonObject("jabatan")
                                                .get("nama").getAsString()
                                                : "";
                            }

                            if (user.has("lokasi") &&
                                    user.get("lokasi").isJsonObject()) {
                                model.lokasi_nama =
                                        user.getAsJsonObject("lokasi")
                                                .has("lokasi_nama")
                                                ? user.getAsJsonObject("lokasi")
                                                .get("lokasi_nama").getAsString()
                                                : "";
                            }
                        }

                        model.tanggal = obj.has("tanggal")
                                ? obj.get("tanggal").getAsString() : "";

                        // Unlike the other string fields, the two time fields also accept JSON
                        // null and map it to an empty string.
                        model.jam_masuk =
                                obj.has("jam_masuk") &&
                                        !obj.get("jam_masuk").isJsonNull()
                                        ? obj.get("jam_masuk").getAsString()
                                        : "";

                        model.jam_pulang =
                                obj.has("jam_pulang") &&
                                        !obj.get("jam_pulang").isJsonNull()
                                        ? obj.get("jam_pulang").getAsString()
                                        : "";

                        model.alasan = obj.has("alasan")
                                ? obj.get("alasan").getAsString()
                                : "";

                        model.status = obj.has("status")
                                ? obj.get("status").getAsString()
                                : "";

                        hasil.add(model);
                    }

                    // setupFilterOptions gives the spinners new adapters, which puts them back on
                    // their first "show all" entry, so a filter active before a reload is not
                    // reapplied and all rows are shown.
                    runOnUiThread(() -> {
                        allData.clear();
                        allData.addAll(hasil);
                        setupFilterOptions();
                        tampilkanSemua();
                    });

                } catch (Exception e) {
                    runOnUiThread(() ->
                            showCenterToast("Format Data Error"));
                }
            }
        });
    }

    /* =============================
       FILTER
       ============================= */
    private void tampilkanSemua() {
        // Copies every loaded row into the visible list, ignoring the current spinner and text
        // values.
        absenList.clear();
        absenList.addAll(allData);
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs when the filter button is pressed; a criterion with an empty value is skipped, and a
     * row is kept only if it passes all the others.
     */
    private void filterData() {

        String nama = getSelectedString(spinnerNama);
        String divisi = getSelectedString(spinnerDivisi);
        String lokasi = getSelectedString(spinnerLokasi);
        String status = getSelectedString(spinnerStatus);
        String kataCari = editCariNama.getText().toString().trim().toLowerCase();
        String tglStart = editTanggalStart.getText().toString().trim();
        String tglEnd = editTanggalEnd.getText().toString().trim();

        absenList.clear();

        for (AbsenModel m : allData) {
            // Spinner matches are exact and case-sensitive, because getSelectedString returns the
            // original item text and not the lowercased copy it tests.
            if (!nama.isEmpty() && !nama.equals(m.nama_lengkap)) continue;
            if (!divisi.isEmpty() && !divisi.equals(m.divisi_nama)) continue;
            if (!lokasi.isEmpty() && !lokasi.equals(m.lokasi_nama)) continue;
            if (!status.isEmpty() && !status.equals(m.status)) continue;

            // The search term matches as a case-insensitive substring of either the name or the
            // NIP, and the row is dropped only when both fail; for example "ad" keeps a row named
            // "Adi" even if its NIP lacks "ad".
            if (!kataCari.isEmpty() &&
                    (m.nama_lengkap == null || !m.nama_lengkap.toLowerCase().contains(kataCari)) &&
                    (m.nip == null || !m.nip.toLowerCase().contains(kataCari))) continue;

            // Dates are compared as strings, so the order is right only when tanggal uses the same
            // zero-padded year-month-day form the date picker writes; both bounds are inclusive,
            // so a row whose tanggal equals the start text is kept.
            if (!tglStart.isEmpty() && m.tanggal.compareTo(tglStart) < 0) continue;
            if (!tglEnd.isEmpty() && m.tanggal.compareTo(tglEnd) > 0) continue;

            absenList.add(m);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns "" for no selection or for an item whose trimmed, lowercased text starts with
     * "tampilkan semua"; any other item comes back as its original untrimmed text.
     */
    private String getSelectedString(Spinner s) {
        Object o = s.getSelectedItem();

        if (o == null) {
            return "";
        }

        String text = o.toString().trim().toLowerCase();

        // Kalau tombol "Tampilkan Semua", kembalikan string kosong supaya tidak filter
        if (text.startsWith("tampilkan semua")) {
            return "";
        }

        return o.toString();
    }

    private void resetFilter() {
        // Index 0 selects the "show all" entry, which setupFilterOptions places first in each
        // spinner.
        spinnerNama.setSelection(0);
        spinnerDivisi.setSelection(0);
        spinnerLokasi.setSelection(0);
        spinnerStatus.setSelection(0);
        editCariNama.setText("");
        editTanggalStart.setText("");
        editTanggalEnd.setText("");
        tampilkanSemua();
    }

    private void showDatePicker(EditText target) {
        Calendar c = Calendar.getInstance();
        // DatePickerDialog months are zero-based, hence m + 1, and the dialog opens on today's
        // date; with m = 2 and day 5 the text ends in "-03-05".
        DatePickerDialog d = new DatePickerDialog(
                this,
                (v, y, m, d1) ->
                        target.setText(String.format("%04d-%02d-%02d",
                                y, m + 1, d1)),
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
        );
        d.show();
    }

    private void setupFilterOptions() {
        List<String> nama = new ArrayList<>();
        List<String> divisi = new ArrayList<>();
        List<String> lokasi = new ArrayList<>();
        // Status choices are fixed instead of collected from the data, and filterData compares
        // them exactly, so a row can be selected by status only when its status equals one of
        // these lowercase strings.
        List<String> status =
                new ArrayList<>(Arrays.asList("Tampilkan Semua Status",
                        "pending", "approved", "rejected"));

        nama.add("Tampilkan Semua Pegawai");
        divisi.add("Tampilkan Semua Divisi");
        lokasi.add("Tampilkan Semua Lokasi");

        // Distinct non-null values are added in the order they first appear in allData.
        for (AbsenModel m : allData) {
            if (m.nama_lengkap != null &&
                    !nama.contains(m.nama_lengkap))
                nama.add(m.nama_lengkap);

            if (m.divisi_nama != null &&
                    !divisi.contains(m.divisi_nama))
                divisi.add(m.divisi_nama);

            if (m.lokasi_nama != null &&
                    !lokasi.contains(m.lokasi_nama))
                lokasi.add(m.lokasi_nama);
        }

        spinnerNama.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, nama));
        spinnerDivisi.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, divisi));
        spinnerLokasi.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, lokasi));
        spinnerStatus.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, status));

        tampilkanSemua();
    }

    /* =============================
       ACTION APPROVE / REJECT
       ============================= */
    private final AbsenManualSdmAdapter.OnAbsenActionListener actionListener =
            new AbsenManualSdmAdapter.OnAbsenActionListener() {
                // Both adapter callbacks lead to handleAction; the action string only selects the
                // endpoint path.
                @Override
                public void onApprove(int absenManualId) {
                    handleAction(absenManualId, "approve");
                }
                @Override
                public void onReject(int absenManualId) {
                    handleAction(absenManualId, "reject");
                }
            };

    private void handleAction(int id, String action) {

        progressBar.setVisibility(View.VISIBLE);

        // Any action other than "approve" goes to the reject endpoint.
        String path = "approve".equals(action)
                ? "/api/sdm/approve-absen-manual/" + id
                : "/api/sdm/reject-absen-manual/" + id;

        OkHttpClient client = new OkHttpClient();
        // The POST body is empty; the id travels in the path and the token in the Authorization
        // header.
        Request request = new Request.Builder()
                .url(BASE_URL + path)
                .addHeader("Authorization", "Bearer " + token)
                .post(RequestBody.create(new byte[0], null))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("Gagal memproses");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                // On success the whole list is reloaded instead of updating one row, so the
                // handled request gets its new status, and thus its button visibility, from the
                // server.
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

    /* =============================
       TOAST
       ============================= */
    private void showCenterToast(String msg) {
        // Builds a custom view for a toast centred on screen; the padding is 50dp converted to
        // pixels, for example 50 × density 2.0 = 100 px on each side.
        LinearLayout layout = new LinearLayout(this);
        int pad = (int) (50 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF323232);
        bg.setCornerRadius(40f);
        layout.setBackground(bg);

        TextView tv = new TextView(this);
        tv.setText(msg);
        tv.setTextSize(24);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        layout.addView(tv);

        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
