/*
 * Shows a manager a table of manual-attendance requests fetched from the server, lets them narrow
 * it with dropdown, keyword and date filters, and sends approve or reject calls for pending rows.
 * onCreate wires the views and reads the session token, then loadData fetches the list on an
 * OkHttp worker thread and parses it. Back on the UI thread, it replaces allData, rebuilds the
 * dropdowns and copies every row into absenList. allData keeps the full fetched set, while
 * absenList is what the adapter renders; filterData and resetFilter only rebuild absenList from
 * allData. A successful approve or reject calls loadData again, so rows change by refetching
 * rather than by editing them in place.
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

public class AbsenManualManagerActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    ProgressBar progressBar;
    Button btnKembali, btnReset, btnFilter;
    Spinner spinnerNama, spinnerDivisi, spinnerLokasi, spinnerStatus;
    EditText editCariNama, editTanggalStart, editTanggalEnd;
    String token;
    TextView txtJudul;
    /**
     * Every row from the last successful load, never filtered; only replaced on the UI thread
     * inside loadData.
     */
    final List<AbsenModel> allData = new ArrayList<>();
    /**
     * The same list instance is handed to the adapter, so it is always cleared and refilled in
     * place; assigning a new list here would leave the adapter rendering the old one.
     */
    final List<AbsenModel> absenList = new ArrayList<>();
    AbsenManualManagerAdapter adapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Works on a copy of the current configuration and forces fontScale to 1.0, so text in
        // this screen ignores the system font-size setting while the other settings carry over
        // unchanged.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f;
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absen_manual_manager);

        // INIT VIEW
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
        SyncHorizontalScrollView headerScroll = findViewById(R.id.headerScroll);
        SyncHorizontalScrollView dataScroll = findViewById(R.id.dataScroll);

        // SET RECYCLERVIEW!
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty because absenList has no rows until loadData finishes;
        // actionListener is a field initializer, so it is already set when onCreate runs.
        adapter = new AbsenManualManagerAdapter(absenList, actionListener);
        recyclerView.setAdapter(adapter);

        // SCROLL SINKRON
        headerScroll.setPartner(dataScroll);
        dataScroll.setPartner(headerScroll);

        // Ambil token
        SharedPreferences prefs = getSharedPreferences("app_session", MODE_PRIVATE);
        // With no stored token this is an empty string, and requests are still sent with an empty
        // bearer value; a non-2xx reply ends in the "Gagal memproses" toast.
        token = prefs.getString("token", "");

        if (txtJudul != null) txtJudul.setText("Daftar Pengajuan Absen Manual");
        btnKembali.setOnClickListener(v -> finish());
        editTanggalStart.setOnClickListener(v -> showDatePicker(editTanggalStart));
        editTanggalEnd.setOnClickListener(v -> showDatePicker(editTanggalEnd));

        btnFilter.setOnClickListener(v -> filterData());
        btnReset.setOnClickListener(v -> resetFilter());

        // Besides this first call, loadData runs only after a successful approve or reject.
        loadData();
    }

    // ================= LOAD DATA =================
    private void loadData() {
        progressBar.setVisibility(View.VISIBLE);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://app.example/api/manager/semua-pengajuan-divisi")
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
                // The body is read fully on the OkHttp worker thread before any thread switch, and
                // the progress bar is hidden for every response, successful or not.
                String resStr = response.body().string();
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                if(response.isSuccessful()) {
                    try {
                        JsonObject root = JsonParser.parseString(resStr).getAsJsonObject();
                        // A reply without "absen_manual" counts as an empty list, which clears
                        // allData and the table.
                        JsonArray arr = root.has("absen_manual") ? root.getAsJsonArray("absen_manual") : new JsonArray();
                        // Rows are parsed into a local list on the OkHttp worker thread and moved
                        // into allData on the UI thread; entries are only handed to the list shown
                        // on screen through tampilkanSemua on the UI thread.
                        List<AbsenModel> parsed = new ArrayList<>();
                        for (JsonElement element : arr) {
                            JsonObject obj = element.getAsJsonObject();
                            AbsenModel model = new AbsenModel();
                            // absen_manual_id is required: a missing id throws here and the whole
                            // load falls to "Format Data Error", leaving allData as it was.
                            model.absen_manual_id = obj.get("absen_manual_id").getAsInt();

                            // Rows without a "user" object keep null for nip, name, division,
                            // position and location; the adapter prints "-" for them, and
                            // setupFilterOptions and the keyword filter skip the nulls.
                            if (obj.has("user")) {
                                JsonObject user = obj.getAsJsonObject("user");
                                model.nip = user.has("nip") ? user.get("nip").getAsString() : "";
                                model.nama_lengkap = user.has("nama_lengkap") ? user.get("nama_lengkap").getAsString() : "";
                                // Division, position and location are read only when they are JSON
                                // objects, so a JSON null or a plain string there leaves the field
                                // null.
                                if (user.has("divisi") && user.get("divisi").isJsonObject())
                                    model.divisi_nama = user.getAsJsonObject("divisi").has("nama") ? user.getAsJsonObject("divisi").get("nama").getAsString() : "";
                                if (user.has("jabatan") && user.get("jabatan").isJsonObject())
                                    model.jabatan_nama = user.getAsJsonObject("jabatan").has("nama") ? user.getAsJsonObject("jabatan").get("nama").getAsString() : "";
                                if (user.has("lokasi") && user.get("lokasi").isJsonObject())
                                    model.lokasi_nama = user.getAsJsonObject("lokasi").has("lokasi_nama") ? user.getAsJsonObject("lokasi").get("lokasi_nama").getAsString() : "";
                            }
                            model.tanggal = obj.has("tanggal") ? obj.get("tanggal").getAsString() : "";
                            // Clock times that are JSON null become empty strings rather than
                            // null, so the adapter prints an empty side instead of "-": a null
                            // jam_masuk with jam_pulang "17:00" shows " - 17:00".
                            model.jam_masuk = obj.has("jam_masuk") && !obj.get("jam_masuk").isJsonNull() ? obj.get("jam_masuk").getAsString() : "";
                            model.jam_pulang = obj.has("jam_pulang") && !obj.get("jam_pulang").isJsonNull() ? obj.get("jam_pulang").getAsString() : "";
                            model.alasan = obj.has("alasan") ? obj.get("alasan").getAsString() : "";
                            model.status = obj.has("status") ? obj.get("status").getAsString() : "";
                            parsed.add(model);
                        }
                        // allData must be replaced before setupFilterOptions, because it builds
                        // the dropdowns from allData. Installing new spinner adapters also drops
                        // any earlier filter choices, matching the unfiltered list that
                        // tampilkanSemua shows.
                        runOnUiThread(() -> {
                            allData.clear();
                            allData.addAll(parsed);
                            setupFilterOptions();
                            tampilkanSemua();
                        });
                    } catch (Exception e) {
                        // Any parse failure lands here, including a root that is not an object or
                        // an array element that is not an object; allData and the table stay as
                        // they were.
                        runOnUiThread(() -> showCenterToast("Format Data Error"));
                    }
                } else {
                    runOnUiThread(() -> showCenterToast("Gagal memproses"));
                }
            }
        });
    }

    /**
     * Copies every row of allData into absenList, discarding any active filter; it touches the
     * adapter's list, so it must run on the UI thread.
     */
    private void tampilkanSemua() {
        absenList.clear();
        absenList.addAll(allData);
        adapter.notifyDataSetChanged();
    }

    /**
     * Active criteria combine with AND, and an empty value switches a criterion off. Dropdown
     * values must match exactly, while the keyword is a lowercase substring test against name or
     * NIP. Dates are compared as strings, which orders correctly for the zero-padded yyyy-MM-dd
     * text the picker writes. Both bounds are inclusive, because a row is rejected only when it is
     * strictly before the start or strictly after the end.
     */
    private void filterData() {
        String nama = getSelectedString(spinnerNama);
        String divisi = getSelectedString(spinnerDivisi);
        String lokasi = getSelectedString(spinnerLokasi);
        String status = getSelectedString(spinnerStatus);
        String keyword = editCariNama.getText().toString().trim().toLowerCase();
        String tglStart = editTanggalStart.getText().toString().trim();
        String tglEnd = editTanggalEnd.getText().toString().trim();

        absenList.clear();
        for (AbsenModel item : allData) {
            boolean cocok = true;
            if (!nama.isEmpty() && !nama.equals(item.nama_lengkap)) cocok = false;
            if (!divisi.isEmpty() && !divisi.equals(item.divisi_nama)) cocok = false;
            if (!lokasi.isEmpty() && !lokasi.equals(item.lokasi_nama)) cocok = false;
            if (!status.isEmpty() && !item.status.equals(status)) cocok = false;

            if (!keyword.isEmpty() &&
                    !((item.nama_lengkap != null && item.nama_lengkap.toLowerCase().contains(keyword))
                            || (item.nip != null && item.nip.toLowerCase().contains(keyword))))
                cocok = false;
            if (!tglStart.isEmpty() && item.tanggal.compareTo(tglStart) < 0)
                cocok = false;
            if (!tglEnd.isEmpty() && item.tanggal.compareTo(tglEnd) > 0)
                cocok = false;

            if (cocok) absenList.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns "" when nothing is selected or when the entry starts with "tampilkan semua" in any
     * case, so the first entry of each dropdown means no filter. "Tampilkan Semua Divisi"
     * lowercases to "tampilkan semua divisi" and yields "". Any other entry is returned as its
     * original text, so it can equal the model value exactly.
     */
    private String getSelectedString(Spinner spinner) {
        Object item = spinner.getSelectedItem();
        if (item == null) return "";
        String asStr = item.toString().trim().toLowerCase();
        if (asStr.startsWith("tampilkan semua")) {
            return "";
        }
        return item.toString();
    }

    /**
     * After setupFilterOptions has run, position 0 in every dropdown is the "Tampilkan Semua ..."
     * entry, which getSelectedString turns into no filter.
     */
    private void resetFilter() {
        spinnerNama.setSelection(0);
        spinnerDivisi.setSelection(0);
        spinnerLokasi.setSelection(0);
        spinnerStatus.setSelection(0);
        editCariNama.setText("");
        editTanggalStart.setText("");
        editTanggalEnd.setText("");
        tampilkanSemua();
    }

    /**
     * Opens on today's date. DatePickerDialog reports months from zero, hence month + 1, and the
     * format zero-pads: month index 2 and day 5 are written as "03" and "05", which keeps the
     * string comparisons in filterData in date order.
     */
    private void showDatePicker(EditText editText) {
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePicker = new DatePickerDialog(this,
                (view, year, month, dayOfMonth) -> {
                    String tanggal = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth);
                    editText.setText(tanggal);
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        datePicker.show();
    }

    // ================= SETUP FILTER DROPDOWN =================
    private void setupFilterOptions() {
        List<String> listNama = new ArrayList<>();
        List<String> listDivisi = new ArrayList<>();
        List<String> listLokasi = new ArrayList<>();
        List<String> listStatus = new ArrayList<>(Arrays.asList(
                "Tampilkan Semua Status", "pending", "approved", "rejected"
        ));

        listNama.add("Tampilkan Semua Pegawai");
        listDivisi.add("Tampilkan Semua Divisi");
        listLokasi.add("Tampilkan Semua Lokasi");

        for (AbsenModel item : allData) {
            if (item.nama_lengkap != null && !listNama.contains(item.nama_lengkap)) listNama.add(item.nama_lengkap);
            if (item.divisi_nama != null && !listDivisi.contains(item.divisi_nama)) listDivisi.add(item.divisi_nama);
            if (item.lokasi_nama != null && !listLokasi.contains(item.lokasi_nama)) listLokasi.add(item.lokasi_nama);
        }
        spinnerNama.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listNama));
        spinnerDivisi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listDivisi));
        spinnerLokasi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listLokasi));
        spinnerStatus.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listStatus));
        // Shows every row, which matches the spinners having just been reset to their "show all"
        // entries.
        tampilkanSemua();
    }

    // === Action approve/reject + notif di tengah
    private final AbsenManualManagerAdapter.OnAbsenActionListener actionListener = new AbsenManualManagerAdapter.OnAbsenActionListener() {
        @Override
        public void onApprove(int absenManualId) {
            handleAction(absenManualId, "approve");
        }
        @Override
        public void onReject(int absenManualId) {
            handleAction(absenManualId, "reject");
        }
    };

    /**
     * Sends a POST to the approve or reject URL with the request id appended; any action other
     * than "approve" goes to the reject URL. Both callbacks hide the progress bar, and only a 2xx
     * reply reloads the list.
     */
    private void handleAction(int absenManualId, String action) {
        progressBar.setVisibility(View.VISIBLE);
        String url = "approve".equals(action) ?
                "https://app.example/api/manager/approve-absen-manual/" + absenManualId :
                "https://app.example/api/manager/reject-absen-manual/" + absenManualId;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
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
                if (response.isSuccessful()) {
                    runOnUiThread(() -> {
                        showCenterToast("Berhasil diproses");
                        // Runs on the UI thread and shows the progress bar again; a successful
                        // reload rebuilds the dropdowns, so the current filter choices are lost.
                        loadData();
                    });
                } else {
                    runOnUiThread(() -> showCenterToast("Gagal Memproses"));
                }
            }
        });
    }

    // ==== Untuk notifikasi center (Toast) ====
    private void showCenterToast(String message) {
        // Builds a custom centred toast view. Padding is 50 dp converted to pixels, so a density
        // of 2.0 gives 100 px on each side, and the text is 24 sp white on a dark rounded
        // background.
        LinearLayout layout = new LinearLayout(this);
        int pad = (int)(50 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF323232); shape.setCornerRadius(40f);
        layout.setBackground(shape);

        TextView txt = new TextView(this);
        txt.setText(message); txt.setTextSize(24);
        txt.setTextColor(0xFFFFFFFF); txt.setGravity(Gravity.CENTER);
        layout.addView(txt);

        Toast toast = new Toast(this);
        toast.setView(layout); toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0); toast.show();
    }
}
