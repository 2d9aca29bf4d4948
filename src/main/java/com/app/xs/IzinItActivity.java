/*
 * Shows every employee leave request fetched from the IT endpoint in a table. The user can narrow
 * it with spinners, a name or nip search and a date range, and can approve or reject pending
 * requests. loadData parses the JSON on OkHttp's background thread. Then, on the UI thread, it
 * replaces allData, rebuilds the spinner choices from it and copies it into izinList. izinList is
 * the very list the adapter draws from, so filterData, tampilkanSemua and resetFilter all work by
 * refilling it and calling notifyDataSetChanged. Approve and reject clicks come back from the
 * adapter through actionListener, post to the server and reload everything on success.
 */
package com.app.xs;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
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

/**
 * Network callbacks run on OkHttp threads and reach the lists and views only through
 * runOnUiThread.
 */
public class IzinItActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    IzinItAdapter adapter;
    ProgressBar progressBar;

    Button btnKembali, btnReset, btnFilter;

    Spinner spinnerNama, spinnerDivisi, spinnerLokasi, spinnerJenis, spinnerStatus;
    EditText editCariNama, editTanggalStart, editTanggalEnd;
    TextView txtJudul;

    /**
     * Every row from the last successful load, never filtered; it is the source for both the
     * spinner choices and each filter pass.
     */
    final List<IzinModel> allData = new ArrayList<>();
    /**
     * The rows currently shown. The adapter holds this same list object, so it must be cleared and
     * refilled in place, never reassigned, and each change must be followed by
     * notifyDataSetChanged.
     */
    final List<IzinModel> izinList = new ArrayList<>();

    /**
     * Read once in onCreate and an empty string when none is stored, in which case requests still
     * go out with an Authorization value of "Bearer " followed by nothing.
     */
    String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_izin_it);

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
        SyncHorizontalScrollView headerScroll =
                findViewById(R.id.headerScroll);

        SyncHorizontalScrollView dataScroll =
                findViewById(R.id.dataScroll);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is built before any data arrives, while izinList is still empty, and its
        // listener routes approve and reject clicks to handleAction.
        adapter = new IzinItAdapter(izinList, actionListener);
        recyclerView.setAdapter(adapter);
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

        // Runs after every listener is attached; until the response arrives the table stays empty.
        loadData();
    }

    // ================= LOAD =================
    private void loadData() {

        // Hidden again in every callback path, whether the request fails, returns an error status
        // or returns a body that fails to parse.
        progressBar.setVisibility(View.VISIBLE);

        // A new client is created for each load, and the call is queued asynchronously so onCreate
        // returns at once.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url("https://api.example/api/it/semua-pengajuan")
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

                // The body is read fully on the OkHttp worker thread before any branch, so parsing
                // also runs off the main thread and only the finished list is handed to the UI
                // thread.
                String res = response.body().string();
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                if (response.isSuccessful()) {
                    try {
                        JsonObject json = JsonParser.parseString(res).getAsJsonObject();

                        // A response without an "izin" key parses as an empty array, which clears
                        // the table rather than reporting an error.
                        JsonArray arr = json.has("izin") ? json.getAsJsonArray("izin") : new JsonArray();

                        // allData is replaced only after the whole response parses. A failed
                        // request or a non-JSON body therefore leaves the previous rows in place.
                        List<IzinModel> parsed = new ArrayList<>();

                        for (JsonElement el : arr) {
                            JsonObject obj = el.getAsJsonObject();

                            IzinModel item = new IzinModel();
                            // izin_id is the only field read without a has check; a row lacking it
                            // throws, the catch below reports a format error and the whole
                            // response is dropped.
                            item.izin_id = obj.get("izin_id").getAsString();

                            // Three shapes are accepted. A non-object "user" value or no "user"
                            // key at all both take nip and nama_lengkap from the row itself, while
                            // a "user" object supplies them from inside it. Only that nested shape
                            // fills divisi_nama, jabatan_nama and lokasi_nama.
                            if (obj.has("user") && !obj.get("user").isJsonObject()) {
                                item.nip = obj.has("nip") ? obj.get("nip").getAsString() : "";
                                item.nama_lengkap = obj.has("nama_lengkap") ? obj.get("nama_lengkap").getAsString() : "";
                            } else if (obj.has("user") && obj.get("user").isJsonObject()) {
                                // User data nested structure
                                JsonObject u = obj.getAsJsonObject("user");
                                item.nip = u.has("nip") ? u.get("nip").getAsString() : "";
                                item.nama_lengkap = u.has("nama_lengkap") ? u.get("nama_lengkap").getAsString() : "";

                                // Divisi data nested structure
                                if (u.has("divisi") && u.get("divisi").isJsonObject()) {
                                    JsonObject divisi = u.getAsJsonObject("divisi");
                                    item.divisi_nama = divisi.has("nama") ? divisi.get("nama").getAsString() : "";
                                }

                                // Jabatan data nested structure
                                if (u.has("jabatan") && u.get("jabatan").isJsonObject()) {
                                    JsonObject jabatan = u.getAsJsonObject("jabatan");
                                    item.jabatan_nama = jabatan.has("nama") ? jabatan.get("nama").getAsString() : "";
                                }

                                // Lokasi data nested structure
                                if (u.has("lokasi") && u.get("lokasi").isJsonObject()) {
                                    JsonObject lokasi = u.getAsJsonObject("lokasi");
                                    // The lokasi object is read by its "lokasi_nama" key, while
                                    // divisi and jabatan above are read by "nama".
                                    item.lokasi_nama = lokasi.has("lokasi_nama") ? lokasi.get("lokasi_nama").getAsString() : "";
                                }
                            } else {
                                item.nip = obj.has("nip") ? obj.get("nip").getAsString() : "";
                                item.nama_lengkap = obj.has("nama_lengkap") ? obj.get("nama_lengkap").getAsString() : "";
                            }

                            item.tanggal_mulai = obj.has("tanggal_mulai") ? obj.get("tanggal_mulai").getAsString() : "";
                            item.tanggal_selesai = obj.has("tanggal_selesai") ? obj.get("tanggal_selesai").getAsString() : "";
                            item.jenis = obj.has("jenis") ? obj.get("jenis").getAsString() : "";
                            // keterangan is the only field here that turns a JSON null into empty
                            // text; for the others a null value makes Gson's getAsString throw,
                            // which sends the whole load to the format-error branch.
                            item.keterangan = obj.has("keterangan") && !obj.get("keterangan").isJsonNull() ? obj.get("keterangan").getAsString() : "";
                            item.status = obj.has("status") ? obj.get("status").getAsString() : "";
                            // A missing jumlah becomes 0.
                            item.jumlah =
                                    obj.has("jumlah")
                                            ? obj.get("jumlah").getAsInt()
                                            : 0;
                            // Updater
                            if (obj.has("updater") && !obj.get("updater").isJsonNull()) {
                                // The updater name is kept both on the nested object, which the
                                // adapter shows as the approver, and in the flat
                                // updater_nama_lengkap field.
                                JsonObject updaterObj = obj.getAsJsonObject("updater");
                                IzinModel.Updater updater = new IzinModel.Updater();
                                updater.nama_lengkap = updaterObj.has("nama_lengkap") ? updaterObj.get("nama_lengkap").getAsString() : "";
                                item.updater = updater;
                                item.updater_nama_lengkap = updater.nama_lengkap;
                            }

                            parsed.add(item);
                        }

                        // allData is only touched on the UI thread. setupFilterOptions gives every
                        // spinner a new adapter, which moves each back to its placeholder, so a
                        // spinner filter chosen before the reload is lost and the full list is
                        // shown.
                        runOnUiThread(() -> {
                            allData.clear();
                            allData.addAll(parsed);
                            setupFilterOptions();
                            tampilkanSemua();
                        });

                    } catch (Exception e) {
                        // Any exception while parsing lands here, including a non-JSON body or a
                        // field of an unexpected type; allData and the table keep their earlier
                        // contents.
                        runOnUiThread(() -> showCenterToast("Format Data Error"));
                    }

                } else {
                    // A non-success status; the body was read above but is ignored.
                    runOnUiThread(() -> showCenterToast("Gagal memproses"));
                }
            }
        });
    }

    // ================= FILTER =================
    private void tampilkanSemua() {
        // Shows all loaded rows, ignoring the spinner, search and date inputs, which stay as they
        // are on screen.
        izinList.clear();
        izinList.addAll(allData);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds izinList from allData, keeping only rows that pass every condition at once; a
     * condition whose input is empty or on a placeholder counts as passed.
     */
    private void filterData() {
        String namaFilter = getSelectedString(spinnerNama);
        String divisiFilter = getSelectedString(spinnerDivisi);
        String lokasiFilter = getSelectedString(spinnerLokasi);
        String jenisFilter = getSelectedString(spinnerJenis);
        String statusFilter = getSelectedString(spinnerStatus);
        String cariNama = editCariNama.getText().toString().trim().toLowerCase();
        // Dates are kept as text in yyyy-MM-dd form, as written by showDatePicker, so plain string
        // comparison orders them by date.
        String startDate = editTanggalStart.getText().toString().trim();
        String endDate = editTanggalEnd.getText().toString().trim();

        // Cleared before the loop, so a filter matching nothing leaves an empty table.
        izinList.clear();

        for (IzinModel m : allData) {

            boolean namaMatch = namaFilter.isEmpty() || m.nama_lengkap.equals(namaFilter);
            boolean divisiMatch = divisiFilter.isEmpty() || divisiFilter.equals(m.divisi_nama);
            boolean lokasiMatch = lokasiFilter.isEmpty() || lokasiFilter.equals(m.lokasi_nama);
            boolean jenisMatch = jenisFilter.isEmpty() || m.jenis.equals(jenisFilter);
            boolean statusMatch = statusFilter.isEmpty() || m.status.equals(statusFilter);

            // The search is a case-insensitive substring match against nama_lengkap or nip, unlike
            // the spinner filters above, which need exact, case-sensitive equality.
            boolean searchMatch = cariNama.isEmpty()
                    || m.nama_lengkap.toLowerCase().contains(cariNama)
                    || m.nip.toLowerCase().contains(cariNama);

            // A row passes a start bound if it begins or ends on or after that day, and an end
            // bound if it begins or ends on or before it. With bounds from the 10th to the 20th, a
            // row from the 5th to the 12th passes both: it ends on the 12th, after the 10th, and
            // begins on the 5th, before the 20th.
            boolean dateMatch = true;
            if (!startDate.isEmpty()) {
                dateMatch = m.tanggal_mulai.compareTo(startDate) >= 0 ||
                        m.tanggal_selesai.compareTo(startDate) >= 0;
            }
            if (!endDate.isEmpty()) {
                dateMatch = dateMatch && (m.tanggal_mulai.compareTo(endDate) <= 0 ||
                        m.tanggal_selesai.compareTo(endDate) <= 0);
            }

            if (namaMatch && divisiMatch && lokasiMatch && jenisMatch && statusMatch && searchMatch && dateMatch) {
                izinList.add(m);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Maps a spinner's choice to a filter value, where empty means no filter.
     */
    private String getSelectedString(Spinner spinner) {
        Object item = spinner.getSelectedItem();
        // No selected item also counts as no filter.
        if (item == null) return "";
        String text = item.toString().trim().toLowerCase();

        // Trimming and lowercasing let any "Tampilkan Semua ..." placeholder from
        // setupFilterOptions, or an entry starting with "-- semua" in any case, be recognised.
        if (text.startsWith("tampilkan semua") || text.startsWith("-- semua")) {
            return "";
        }
        // The untouched text is returned, not the lowercased copy, because filterData compares it
        // for exact equality with the stored values.
        return item.toString();
    }

    private void resetFilter() {
        // Index 0 is the placeholder in every list built by setupFilterOptions, so each spinner
        // then maps to an empty filter.
        spinnerNama.setSelection(0);
        spinnerDivisi.setSelection(0);
        spinnerLokasi.setSelection(0);
        spinnerJenis.setSelection(0);
        spinnerStatus.setSelection(0);
        editCariNama.setText("");
        editTanggalStart.setText("");
        editTanggalEnd.setText("");
        // Shows every row directly rather than running filterData on the cleared inputs, which
        // would give the same rows.
        tampilkanSemua();
    }

    private void showDatePicker(EditText target) {
        // The dialog opens on today's date, not on the date already in the field.
        Calendar c = Calendar.getInstance();
        new DatePickerDialog(this, (view, y, m, d) -> {
            // DatePickerDialog reports months from 0, hence m + 1; zero padding keeps the text
            // sortable, so month index 2 and day 7 end the text with "-03-07".
            target.setText(String.format("%04d-%02d-%02d", y, m + 1, d));
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
                .show();
    }

    /**
     * Builds the choices for the five spinners, each list starting with its placeholder so that
     * index 0 means no filter.
     */
    private void setupFilterOptions() {
        List<String> namaList = new ArrayList<>();
        List<String> divisiList = new ArrayList<>();
        List<String> lokasiList = new ArrayList<>();
        List<String> jenisList = new ArrayList<>();
        // Status choices are fixed rather than taken from the data, and they match a row only when
        // its status text is exactly one of these three words.
        List<String> statusList = new ArrayList<>(Arrays.asList("Tampilkan Semua Status", "pending", "approved", "rejected"));

        namaList.add("Tampilkan Semua Pegawai");
        divisiList.add("Tampilkan Semua Divisi");
        lokasiList.add("Tampilkan Semua Lokasi");
        jenisList.add("Tampilkan Semua Jenis");

        for (IzinModel m : allData) {
            // Values keep the order they first appear in and are added once each; nulls are
            // skipped.
            if (m.nama_lengkap != null && !namaList.contains(m.nama_lengkap)) {
                namaList.add(m.nama_lengkap);
            }
            if (m.divisi_nama != null && !divisiList.contains(m.divisi_nama)) {
                divisiList.add(m.divisi_nama);
            }
            if (m.lokasi_nama != null && !lokasiList.contains(m.lokasi_nama)) {
                lokasiList.add(m.lokasi_nama);
            }
            if (m.jenis != null && !jenisList.contains(m.jenis)) {
                jenisList.add(m.jenis);
            }
        }

        // Installing a new adapter moves each spinner back to its first item, the placeholder.
        spinnerNama.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, namaList));
        spinnerDivisi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, divisiList));
        spinnerLokasi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, lokasiList));
        spinnerJenis.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, jenisList));
        spinnerStatus.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, statusList));

        tampilkanSemua();
    }

    // ================= ACTION =================
    private final IzinItAdapter.OnIzinActionListener actionListener =
            new IzinItAdapter.OnIzinActionListener() {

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
     * type "approve" selects the approve endpoint; any other value selects the reject one.
     */
    private void handleAction(String izinId, String type) {

        progressBar.setVisibility(View.VISIBLE);

        String url;

        if ("approve".equals(type)) {
            url = "/api/it/approve-izin/" + izinId;
        } else {
            url = "/api/it/reject-izin/" + izinId;
        }

        OkHttpClient client = new OkHttpClient();

        // Both actions are a POST with an empty body and no content type, with the id carried only
        // in the path.
        Request request = new Request.Builder()
                .url("https://api.example" + url)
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

                // Hidden on every response; on success loadData shows it again while the list
                // reloads.
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                if (response.isSuccessful()) {
                    runOnUiThread(() -> {
                        showCenterToast("Berhasil diproses");
                        // Refetches the full list instead of patching the one row, so the new
                        // status and updater come from the server. The reload resets the spinners
                        // to their placeholders, while the search and date fields keep their text
                        // but are not applied to the list then shown.
                        loadData(); // refresh
                    });
                } else {
                    runOnUiThread(() -> showCenterToast("Gagal Memproses"));
                }
            }
        });
    }

    // ================= TOAST =================
    private void showCenterToast(String message) {

        // Builds a custom toast view: a black rounded box with large white centred text.
        LinearLayout layout = new LinearLayout(this);
        // Converts 50 dp to pixels, so density 2.0 gives 100 px of padding on each side.
        int padding = (int) (50 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.BLACK);
        // The radius is in raw pixels, not scaled by density.
        bg.setCornerRadius(40f);
        layout.setBackground(bg);

        TextView textView = new TextView(this);
        textView.setText(message);
        // The single-argument setTextSize takes sp units.
        textView.setTextSize(24);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);

        layout.addView(textView);

        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        // Places the toast in the middle of the screen with no offset.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
