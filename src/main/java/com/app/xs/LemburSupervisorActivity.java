/*
 * Shows a supervisor the overtime requests fetched from a server, lets them narrow the list with
 * spinners, a name or NIP search and a date range, and sends an approve or reject call for a
 * single request. loadData fetches JSON on an OkHttp worker thread and parses each entry into a
 * LemburModel. On the UI thread it then replaces allData, rebuilds the spinner choices and copies
 * every row into lemburList. lemburList is the list object the adapter holds, so filterData,
 * resetFilter and tampilkanSemua only rewrite its contents and notify the adapter. After a
 * successful approve or reject the whole list is fetched again and shown unfiltered.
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

public class LemburSupervisorActivity extends AppCompatActivity {

    ProgressBar progressBar;
    Button btnKembali, btnReset, btnFilter;
    TextView txtJudul;

    Spinner spinnerNama, spinnerDivisi, spinnerLokasi, spinnerOvertime, spinnerStatus;
    EditText editCariNama, editTanggalStart, editTanggalEnd;

    String token;

    RecyclerView recyclerView;
    LemburSupervisorAdapter adapter;

    /**
     * Every row from the last successful load. It is replaced only on the UI thread and is the
     * source for both filtering and the spinner choices.
     */
    final List<LemburModel> allData = new ArrayList<>();
    /**
     * The adapter keeps this exact reference, so the list is cleared and refilled, never
     * reassigned; a new list here would not reach the RecyclerView.
     */
    final List<LemburModel> lemburList = new ArrayList<>();

    /**
     * Turns the adapter's row buttons into handleAction calls; the action word is what
     * handleAction uses to pick the endpoint.
     */
    private final LemburSupervisorAdapter.OnLemburActionListener actionListener =
            new LemburSupervisorAdapter.OnLemburActionListener() {
                @Override
                public void onApprove(int overtimeId) {
                    handleAction(overtimeId, "approve");
                }

                @Override
                public void onReject(int overtimeId) {
                    handleAction(overtimeId, "reject");
                }
            };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Ignore the system font scale so the layout keeps its size
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f;
        Context context = newBase.createConfigurationContext(config);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lembur_supervisor);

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

        SyncHorizontalScrollView headerScroll = findViewById(R.id.headerScroll);
        SyncHorizontalScrollView dataScroll = findViewById(R.id.dataScroll);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LemburSupervisorAdapter(lemburList, actionListener);
        recyclerView.setAdapter(adapter);

        // Each view gets the other as partner, so the link is set in both directions.
        headerScroll.setPartner(dataScroll);
        dataScroll.setPartner(headerScroll);

        SharedPreferences prefs = getSharedPreferences("app_session", MODE_PRIVATE);
        // A missing token gives an empty string, which is then sent as "Bearer " with nothing
        // after it.
        token = prefs.getString("token", "");

        if (txtJudul != null) {
            txtJudul.setText("Daftar Pengajuan Lembur Pegawai");
        }

        btnKembali.setOnClickListener(v -> finish());
        editTanggalStart.setOnClickListener(v -> showDatePicker(editTanggalStart));
        editTanggalEnd.setOnClickListener(v -> showDatePicker(editTanggalEnd));
        btnFilter.setOnClickListener(v -> filterData());
        btnReset.setOnClickListener(v -> resetFilter());

        // Runs last, after the adapter and listeners exist, so the result lands in a list that is
        // already attached.
        loadData();
    }

    /**
     * Shows the progress bar, then fetches asynchronously; every outcome hides the bar again from
     * the callback.
     */
    private void loadData() {
        progressBar.setVisibility(View.VISIBLE);

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://api.example/api/supervisor/lembur")
                .addHeader("Authorization", "Bearer " + token)
                .build();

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
                // The body is read on the worker thread before checking the status, so it is
                // consumed for error responses too.
                String resStr = response.body().string();
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                if (response.isSuccessful()) {
                    try {
                        JsonObject jsonObject = JsonParser.parseString(resStr).getAsJsonObject();
                        // A response without "lembur" counts as an empty list: the table is
                        // cleared and each spinner keeps only its "Tampilkan Semua" entry.
                        JsonArray dataArray = jsonObject.has("lembur") ? jsonObject.getAsJsonArray("lembur") : new JsonArray();
                        // Rows are parsed into a local list on the worker thread; allData is only
                        // replaced on the UI thread, and the adapter only sees it after the copy
                        // in tampilkanSemua.
                        List<LemburModel> parsed = new ArrayList<>();

                        for (JsonElement el : dataArray) {
                            // An element that is not an object throws here. The catch below then
                            // reports a format error and leaves allData as it was, because the
                            // swap happens only at the end.
                            JsonObject obj = el.getAsJsonObject();
                            LemburModel item = new LemburModel();

                            item.overtime_id = safeGetInt(obj, "overtime_id");
                            item.nip = safeGetString(obj, "nip");
                            item.overtime = safeGetString(obj, "overtime");
                            item.tanggal_in = safeGetString(obj, "tanggal_in");
                            item.tanggal_out = safeGetString(obj, "tanggal_out");
                            item.jam_in = safeGetString(obj, "jam_in");
                            item.jam_out = safeGetString(obj, "jam_out");
                            item.jumlah_jam = safeGetDouble(obj, "jumlah_jam");
                            item.keterangan = safeGetString(obj, "keterangan");
                            item.status = safeGetString(obj, "status");

                            // Two row shapes are accepted: a nested user object with divisi,
                            // jabatan and lokasi sub-objects, or flat *_nama fields on the row
                            // itself. In the nested shape a missing sub-object leaves that field
                            // as LemburModel initialises it.
                            if (obj.has("user") && obj.get("user").isJsonObject()) {
                                JsonObject userObj = obj.getAsJsonObject("user");
                                item.nama_lengkap = safeGetString(userObj, "nama_lengkap");

                                if (userObj.has("divisi") && userObj.get("divisi").isJsonObject()) {
                                    item.divisi_nama = safeGetString(userObj.getAsJsonObject("divisi"), "nama");
                                }
                                if (userObj.has("jabatan") && userObj.get("jabatan").isJsonObject()) {
                                    item.jabatan_nama = safeGetString(userObj.getAsJsonObject("jabatan"), "nama");
                                }
                                if (userObj.has("lokasi") && userObj.get("lokasi").isJsonObject()) {
                                    // Inside lokasi the key is "lokasi_nama", while divisi and
                                    // jabatan use "nama".
                                    item.lokasi_nama = safeGetString(userObj.getAsJsonObject("lokasi"), "lokasi_nama");
                                }
                            } else {
                                item.nama_lengkap = safeGetString(obj, "nama_lengkap");
                                item.divisi_nama = safeGetString(obj, "divisi_nama");
                                item.jabatan_nama = safeGetString(obj, "jabatan_nama");
                                item.lokasi_nama = safeGetString(obj, "lokasi_nama");
                            }

                            // updater_nama is set only when an updater object is present.
                            if (obj.has("updater") && obj.get("updater").isJsonObject()) {
                                JsonObject updaterObj = obj.getAsJsonObject("updater");
                                item.updater_nama = safeGetString(updaterObj, "nama_lengkap");
                            }

                            parsed.add(item);
                        }

                        runOnUiThread(() -> {
                            allData.clear();
                            allData.addAll(parsed);
                            // Spinner choices are built from allData, so this must follow the
                            // replacement above.
                            setupFilterOptions();
                            tampilkanSemua();
                        });
                    } catch (Exception e) {
                        // Catches any parse failure, including Gson type errors from the safeGet
                        // helpers.
                        runOnUiThread(() -> showCenterToast("Format Data Error"));
                    }
                } else {
                    // Non-2xx status; the progress bar was already hidden above.
                    runOnUiThread(() -> showCenterToast("Gagal memproses"));
                }
            }
        });
    }

    /**
     * Missing keys and JSON null both become "". A number is returned as its text, and a nested
     * object value makes Gson throw.
     */
    private String safeGetString(JsonObject obj, String key) {
        if (obj.has(key) && !obj.get(key).isJsonNull()) return obj.get(key).getAsString();
        return "";
    }

    private double safeGetDouble(JsonObject obj, String key) {
        // Missing or null gives 0. A numeric string such as "2.5" is also parsed by Gson, giving
        // 2.5.
        if (obj.has(key) && !obj.get(key).isJsonNull()) return obj.get(key).getAsDouble();
        return 0;
    }

    /**
     * Missing or null gives 0, which cannot be told apart from a real id of 0.
     */
    private int safeGetInt(JsonObject obj, String key) {
        if (obj.has(key) && !obj.get(key).isJsonNull()) return obj.get(key).getAsInt();
        return 0;
    }

    /**
     * Shows every row without touching the filter controls.
     */
    private void tampilkanSemua() {
        lemburList.clear();
        lemburList.addAll(allData);
        adapter.notifyDataSetChanged();
    }

    /**
     * A row is kept only if it passes every active condition. An empty selection or empty text
     * field switches that condition off.
     */
    private void filterData() {
        String selectedNama = getSelectedString(spinnerNama);
        String selectedDivisi = getSelectedString(spinnerDivisi);
        String selectedLokasi = getSelectedString(spinnerLokasi);
        String selectedJudul = getSelectedString(spinnerOvertime);
        String selectedStatus = getSelectedString(spinnerStatus);
        String inputCari = editCariNama.getText().toString().trim().toLowerCase();
        String tglStart = editTanggalStart.getText().toString().trim();
        String tglEnd = editTanggalEnd.getText().toString().trim();

        lemburList.clear();

        for (LemburModel item : allData) {
            boolean cocok = true;

            // Name, title and status must match the spinner text exactly and case-sensitively. For
            // example, a row with status "Pending" is dropped when "pending" is selected.
            if (!selectedNama.isEmpty() && !item.nama_lengkap.equals(selectedNama)) cocok = false;
            if (!selectedDivisi.isEmpty() && !selectedDivisi.equals(item.divisi_nama)) cocok = false;
            if (!selectedLokasi.isEmpty() && !selectedLokasi.equals(item.lokasi_nama)) cocok = false;
            if (!selectedJudul.isEmpty() && !item.overtime.equals(selectedJudul)) cocok = false;
            if (!selectedStatus.isEmpty() && !item.status.equals(selectedStatus)) cocok = false;

            if (!inputCari.isEmpty()) {
                // Case-insensitive substring search over name or NIP, so "ani" matches "Daniel"
                // and a NIP fragment matches any NIP that contains it.
                if (!item.nama_lengkap.toLowerCase().contains(inputCari) && !item.nip.toLowerCase().contains(inputCari)) {
                    cocok = false;
                }
            }

            // Dates are yyyy-MM-dd, so string comparison follows calendar order
            if (!tglStart.isEmpty()) {
                // A row is dropped only when both of its dates fall before the start. A request
                // that begins before the start but ends on or after it is kept, so overlapping
                // ranges stay visible.
                if (item.tanggal_in.compareTo(tglStart) < 0 && item.tanggal_out.compareTo(tglStart) < 0) cocok = false;
            }
            if (!tglEnd.isEmpty()) {
                // The same overlap rule for the end date: a row is dropped only if both dates come
                // after it.
                if (item.tanggal_in.compareTo(tglEnd) > 0 && item.tanggal_out.compareTo(tglEnd) > 0) cocok = false;
            }

            if (cocok) lemburList.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns "" for no selection or for a placeholder entry, checked case-insensitively after
     * trimming; otherwise returns the item's original text. For example, "Tampilkan Semua Divisi"
     * gives "", so the divisi condition is skipped.
     */
    private String getSelectedString(Spinner spinner) {
        Object item = spinner.getSelectedItem();
        if (item == null) return "";
        String text = item.toString().trim().toLowerCase();
        if (text.startsWith("tampilkan semua") || text.startsWith("-- semua")) return "";
        return item.toString();
    }

    /**
     * Index 0 is the placeholder in every spinner built by setupFilterOptions. Clearing the texts
     * as well means the next filterData call starts with no conditions.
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

    private void showDatePicker(EditText target) {
        // The dialog opens on today's date.
        final Calendar c = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            // DatePickerDialog months are zero-based, hence +1. Zero padding gives yyyy-MM-dd, so
            // the first month's third day ends in "-01-03", the form that filterData compares as
            // strings.
            target.setText(String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth));
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * Each list starts with its placeholder and then holds distinct values in the order they first
     * appear. Status choices are fixed, not taken from the data. A blank value from safeGetString
     * is non-null, so it becomes a blank choice, and picking it reads as "" in getSelectedString,
     * which means no filter.
     */
    private void setupFilterOptions() {
        List<String> namaList = new ArrayList<>();
        List<String> divisiList = new ArrayList<>();
        List<String> lokasiList = new ArrayList<>();
        List<String> judulList = new ArrayList<>();
        List<String> statusList = new ArrayList<>(Arrays.asList(
                "Tampilkan Semua Status", "pending", "approved", "rejected"
        ));

        namaList.add("Tampilkan Semua Pegawai");
        divisiList.add("Tampilkan Semua Divisi");
        lokasiList.add("Tampilkan Semua Lokasi");
        judulList.add("Tampilkan Semua Judul");

        for (LemburModel item : allData) {
            if (item.nama_lengkap != null && !namaList.contains(item.nama_lengkap)) namaList.add(item.nama_lengkap);
            if (item.divisi_nama != null && !divisiList.contains(item.divisi_nama)) divisiList.add(item.divisi_nama);
            if (item.lokasi_nama != null && !lokasiList.contains(item.lokasi_nama)) lokasiList.add(item.lokasi_nama);
            if (item.overtime != null && !judulList.contains(item.overtime)) judulList.add(item.overtime);
        }

        // A freshly set adapter selects its first item, which puts every spinner back on its
        // placeholder.
        spinnerNama.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, namaList));
        spinnerDivisi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, divisiList));
        spinnerLokasi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, lokasiList));
        spinnerOvertime.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, judulList));
        spinnerStatus.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, statusList));

        // Shows all rows to match the spinners, which now sit on their placeholders; the date and
        // search fields keep their text until the next filter or reset.
        tampilkanSemua();
    }

    /**
     * Sends an empty POST to the approve or reject endpoint for one request. Any action other than
     * "approve" goes to reject.
     */
    private void handleAction(int overtimeId, String action) {
        progressBar.setVisibility(View.VISIBLE);
        String url = "approve".equals(action)
                ? "https://api.example/api/supervisor/approve-lembur/" + overtimeId
                : "https://api.example/api/supervisor/reject-lembur/" + overtimeId;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + token)
                .post(RequestBody.create(new byte[0], null))
                .build();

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
                // Hidden in every case. On success, loadData shows the bar again while it
                // refetches.
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                if (response.isSuccessful()) {
                    runOnUiThread(() -> {
                        showCenterToast("Berhasil diproses");
                        // The refetch brings the new status into the table, so that row's approve
                        // and reject buttons disappear.
                        loadData();
                    });
                } else {
                    runOnUiThread(() -> showCenterToast("Gagal Memproses"));
                }
            }
        });
    }

    /**
     * Builds the toast from a custom view so it appears in the screen centre with large white text
     * on a rounded black box.
     */
    private void showCenterToast(String message) {
        LinearLayout layout = new LinearLayout(this);
        // 50 dp converted to pixels: at density 2.0 this gives 100 px on each side.
        int padding = (int) (50 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF000000);
        // The radius is in raw pixels and is not scaled by density, unlike the padding.
        shape.setCornerRadius(40f);
        layout.setBackground(shape);
        TextView text = new TextView(this);
        text.setText(message);
        text.setTextSize(24f);
        text.setTextColor(0xFFFFFFFF);
        text.setGravity(Gravity.CENTER);
        layout.addView(text);
        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
