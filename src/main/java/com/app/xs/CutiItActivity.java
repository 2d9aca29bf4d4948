/*
 * Shows leave requests in a scrollable table, with filters and approve or reject actions on each
 * pending request. loadData fetches all requests with the session token, parses the JSON into
 * CutiModel rows off the UI thread, and then on the UI thread fills allData, rebuilds the filter
 * spinners and shows every row. filterData and resetFilter rebuild cutiList from allData, and
 * cutiList is the list the adapter draws. An approve or reject posts to the server, and when it
 * succeeds loadData runs again, so the table and spinners are rebuilt from fresh data.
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

public class CutiItActivity extends AppCompatActivity {

    // --------------------------------
    // KELOMPOK 1: Referensi View
    // --------------------------------
    RecyclerView recyclerView;
    ProgressBar progressBar;
    Button btnKembali, btnReset, btnFilter;
    Spinner spinnerNama, spinnerDivisi, spinnerLokasi, spinnerJenis, spinnerStatus;
    EditText editCariNama, editTanggalStart, editTanggalEnd;
    TextView txtJudul;

    // --------------------------------
    // KELOMPOK 2: Data
    // --------------------------------
    final List<CutiModel> allData = new ArrayList<>();
    /**
     * This is the list the adapter holds and draws, so it is cleared and refilled in place and
     * never reassigned; each change needs notifyDataSetChanged afterwards.
     */
    final List<CutiModel> cutiList = new ArrayList<>();
    CutiItAdapter adapter;
    /**
     * Read once in onCreate; if no token is stored it is an empty string and requests go out with
     * just "Bearer " in the header.
     */
    String token;

    // --------------------------------
    // KELOMPOK 3: Kunci ukuran font (fontScale tetap 1.0)
    // --------------------------------
    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the current configuration with fontScale forced to 1.0, so text sized in sp keeps
        // the same size whatever system font size the user picks.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        super.attachBaseContext(newBase.createConfigurationContext(override));
    }

    // --------------------------------
    // KELOMPOK 4: onCreate()
    // --------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuti_it);

        // Referensi view UI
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
        // The header and the data area scroll horizontally as separate views.
        SyncHorizontalScrollView headerScroll = findViewById(R.id.headerScroll);
        SyncHorizontalScrollView dataScroll = findViewById(R.id.dataScroll);

        // Layout recycler
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter gets the same cutiList object, so later changes to cutiList show up once the
        // adapter is notified.
        adapter = new CutiItAdapter(cutiList, actionListener);
        recyclerView.setAdapter(adapter);

        // Sync scroll horizontal
        headerScroll.setPartner(dataScroll);
        // The link is set in both directions; setting only one side would leave the other view
        // unlinked.
        dataScroll.setPartner(headerScroll);

        // Ambil token user
        SharedPreferences sharedPref = getSharedPreferences("app_session", Context.MODE_PRIVATE);
        token = sharedPref.getString("token", "");

        // Judul halaman
        if (txtJudul != null) txtJudul.setText("Daftar Pengajuan Cuti Pegawai");

        // Event tombol UI
        btnKembali.setOnClickListener(v -> finish());
        // Both date fields are filled only through the picker, which always writes zero-padded
        // year-month-day text.
        editTanggalStart.setOnClickListener(v -> showDatePicker(editTanggalStart));
        editTanggalEnd.setOnClickListener(v -> showDatePicker(editTanggalEnd));
        btnFilter.setOnClickListener(v -> filterData());
        btnReset.setOnClickListener(v -> resetFilter());

        // Load awal
        loadData();
    }

    // --------------------------------
    // KELOMPOK 5: Load Data
    // --------------------------------
    private void loadData() {
        // Tampilkan loading
        progressBar.setVisibility(View.VISIBLE);

        // A new client is built for each load; the call is enqueued, so the callbacks below run on
        // an OkHttp worker thread and must use runOnUiThread for any view.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://hr-portal.example/api/it/semua-pengajuan")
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
                // The body is read on the worker thread before the status check, because it can be
                // read only once. The progress bar is hidden on both success and error paths.
                String body = response.body().string();
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                if (response.isSuccessful()) {
                    try {
                        JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
                        // A response without a "cuti" key is treated as an empty array, which
                        // clears the table instead of failing.
                        JsonArray arr = obj.has("cuti") ? obj.getAsJsonArray("cuti") : new JsonArray();
                        // Rows are collected into a local list on the worker thread and copied
                        // into allData on the UI thread, so allData is only touched there.
                        List<CutiModel> parsed = new ArrayList<>();

                        // Konversi data JSON ke CutiModel
                        for (JsonElement el : arr) {
                            // getAsJsonObject throws if an element is not an object, which sends
                            // the whole batch to the "Format Data Error" branch.
                            JsonObject o = el.getAsJsonObject();
                            CutiModel m = new CutiModel();

                            // ID pengajuan cuti
                            if (o.has("cuti_id") && !o.get("cuti_id").isJsonNull()) {
                                // Numeric ids become their decimal text, for example 12 becomes
                                // "12"; if getAsInt throws, the raw string value is kept instead.
                                try { m.cuti_id = String.valueOf(o.get("cuti_id").getAsInt()); }
                                catch (Exception e) { m.cuti_id = o.get("cuti_id").getAsString(); }
                            }

                            // Data user/pegawai
                            if (o.has("user") && o.get("user").isJsonObject()) {
                                JsonObject u = o.getAsJsonObject("user");
                                // Each text field uses the same pattern: a missing key or JSON
                                // null becomes an empty string, so later equals and contains calls
                                // on these fields get a value.
                                m.nip = u.has("nip") && !u.get("nip").isJsonNull() ? u.get("nip").getAsString() : "";
                                m.nama_lengkap = u.has("nama_lengkap") && !u.get("nama_lengkap").isJsonNull() ? u.get("nama_lengkap").getAsString() : "";

                                // Divisi
                                if (u.has("divisi") && u.get("divisi").isJsonObject()) {
                                    JsonObject d = u.getAsJsonObject("divisi");
                                    m.divisi_nama = d.has("nama") && !d.get("nama").isJsonNull() ? d.get("nama").getAsString() : "";
                                }
                                // Jabatan
                                if (u.has("jabatan") && u.get("jabatan").isJsonObject()) {
                                    JsonObject j = u.getAsJsonObject("jabatan");
                                    m.jabatan_nama = j.has("nama") && !j.get("nama").isJsonNull() ? j.get("nama").getAsString() : "";
                                }
                                // Lokasi
                                if (u.has("lokasi") && u.get("lokasi").isJsonObject()) {
                                    JsonObject l = u.getAsJsonObject("lokasi");
                                    m.lokasi_nama = l.has("lokasi_nama") && !l.get("lokasi_nama").isJsonNull() ? l.get("lokasi_nama").getAsString() : "";
                                }
                            } else {
                                // fallback kalau tidak ada object user
                                m.nip = o.has("nip") && !o.get("nip").isJsonNull() ? o.get("nip").getAsString() : "";
                                // Without a nested user object, nip and name are read from the top
                                // level, and divisi, jabatan and lokasi stay unset.
                                m.nama_lengkap = o.has("nama_lengkap") && !o.get("nama_lengkap").isJsonNull() ? o.get("nama_lengkap").getAsString() : "";
                            }

                            // Detail cuti
                            m.tanggal_mulai = o.has("tanggal_mulai") && !o.get("tanggal_mulai").isJsonNull() ? o.get("tanggal_mulai").getAsString() : "";
                            m.tanggal_selesai = o.has("tanggal_selesai") && !o.get("tanggal_selesai").isJsonNull() ? o.get("tanggal_selesai").getAsString() : "";
                            m.jenis = o.has("jenis") && !o.get("jenis").isJsonNull() ? o.get("jenis").getAsString() : "";
                            m.keterangan = o.has("keterangan") && !o.get("keterangan").isJsonNull() ? o.get("keterangan").getAsString() : "";
                            m.status = o.has("status") && !o.get("status").isJsonNull() ? o.get("status").getAsString() : "";

                            // Jumlah hari cuti (antisipasi bisa number/string)
                            if (o.has("jumlah") && !o.get("jumlah").isJsonNull()) {
                                // Takes a JSON number first, then tries parsing the string form,
                                // and uses 0 if both fail; if the key is missing or null the field
                                // is not assigned here.
                                try { m.jumlah = o.get("jumlah").getAsInt(); }
                                catch (Exception e) {
                                    try { m.jumlah = Integer.parseInt(o.get("jumlah").getAsString()); }
                                    catch (Exception ex) { m.jumlah = 0; }
                                }
                            }

                            // Approver
                            if (o.has("approver") && o.get("approver").isJsonObject()) {
                                // Only the approver's name is read; without an approver object,
                                // m.approver stays unassigned and the adapter shows "-".
                                JsonObject app = o.getAsJsonObject("approver");
                                CutiModel.Approver apv = new CutiModel.Approver();
                                apv.nama_lengkap = app.has("nama_lengkap") && !app.get("nama_lengkap").isJsonNull() ? app.get("nama_lengkap").getAsString() : "";
                                m.approver = apv;
                            }

                            // Any parse error in one element aborts the whole batch and shows
                            // "Format Data Error"; allData keeps its previous rows.
                            parsed.add(m);
                        }

                        // Setup filter & tampilkan data
                        runOnUiThread(() -> {
                            // allData is replaced as a whole on the UI thread, so filterData never
                            // sees a half-filled list.
                            allData.clear();
                            allData.addAll(parsed);
                            setupFilterOptions();
                            tampilkanSemua();
                        });
                    } catch (Exception e) {
                        // Any exception thrown while parsing lands here; parsed is dropped and
                        // allData keeps its previous rows.
                        runOnUiThread(() -> showCenterToast("Format Data Error"));
                    }
                } else {
                    // A non-2xx status only shows a toast; the rows already on screen stay as they
                    // are.
                    runOnUiThread(() -> showCenterToast("Gagal memproses"));
                }
            }
        });
    }

    // --------------------------------
    // KELOMPOK 6: Tampilkan Data / Filtering
    // --------------------------------
    private void tampilkanSemua() {
        // Shows every loaded row and ignores whatever the filter widgets currently hold.
        cutiList.clear();
        cutiList.addAll(allData);
        adapter.notifyDataSetChanged();
    }

    // Filter data berdasarkan spinner, nama, tanggal
    private void filterData() {
        // An empty string means that filter is off; getSelectedString returns it for the "show
        // all" entries.
        String selNama = getSelectedString(spinnerNama);
        String selDivisi = getSelectedString(spinnerDivisi);
        String selLokasi = getSelectedString(spinnerLokasi);
        String selJenis = getSelectedString(spinnerJenis);
        String selStatus = getSelectedString(spinnerStatus);

        // The name search is lowercased here and matched against lowercased name and nip, so it
        // ignores case. The spinner filters use case-sensitive equals.
        String cariNama = editCariNama.getText().toString().trim().toLowerCase();
        String tanggalStart = editTanggalStart.getText().toString().trim();
        String tanggalEnd = editTanggalEnd.getText().toString().trim();

        cutiList.clear();
        for (CutiModel m : allData) {
            // Each check skips the row on the first mismatch, so a row is kept only if it passes
            // every active filter (logical AND).
            if (!selNama.isEmpty() && !m.nama_lengkap.equals(selNama)) continue;
            if (!selDivisi.isEmpty() && !selDivisi.equals(m.divisi_nama)) continue;
            if (!selLokasi.isEmpty() && !selLokasi.equals(m.lokasi_nama)) continue;
            if (!selJenis.isEmpty() && !m.jenis.equals(selJenis)) continue;
            if (!selStatus.isEmpty() && !m.status.equals(selStatus)) continue;
            // Cari nama/nip
            if (!cariNama.isEmpty() &&
                    !m.nama_lengkap.toLowerCase().contains(cariNama) &&
                    !m.nip.toLowerCase().contains(cariNama)) continue;
            // Filter tanggal
            if (!tanggalStart.isEmpty() && m.tanggal_mulai.compareTo(tanggalStart) < 0 && m.tanggal_selesai.compareTo(tanggalStart) < 0) continue;
            // Dates are compared as strings, which orders them correctly only when both sides use
            // zero-padded year-month-day. A row is dropped only when both its start and end fall
            // before the chosen start, or both fall after the chosen end, so any leave that
            // overlaps the range is kept.
            if (!tanggalEnd.isEmpty() && m.tanggal_mulai.compareTo(tanggalEnd) > 0 && m.tanggal_selesai.compareTo(tanggalEnd) > 0) continue;

            cutiList.add(m);
        }
        adapter.notifyDataSetChanged();
    }

    // Ambil value terpilih dari spinner
    private String getSelectedString(Spinner s) {
        // Returns an empty string when the spinner has no adapter items yet.
        Object selectedObj = s.getSelectedItem();
        if (selectedObj == null) return "";
        // Lowercased only for the prefix test, so "Tampilkan Semua Status" and "-- Semua ..." both
        // count as no filter.
        String selected = selectedObj.toString().trim().toLowerCase();

        // Handle variations of "show all"
        if (selected.startsWith("tampilkan semua") || selected.startsWith("-- semua")) {
            return "";
        }
        // Returns the original text, not the lowercased one, because the filters compare it
        // exactly against model fields.
        return selectedObj.toString();
    }

    // Reset semua field filter
    private void resetFilter() {
        // Position 0 is the "Tampilkan Semua ..." entry that setupFilterOptions always puts first,
        // so this turns every spinner filter off.
        spinnerNama.setSelection(0);
        spinnerDivisi.setSelection(0);
        spinnerLokasi.setSelection(0);
        spinnerJenis.setSelection(0);
        spinnerStatus.setSelection(0);
        editCariNama.setText("");
        editTanggalStart.setText("");
        editTanggalEnd.setText("");
        // Shows all rows directly instead of calling filterData; the result is the same once every
        // filter is empty.
        tampilkanSemua();
    }

    // Pilih tanggal dari dialog
    private void showDatePicker(EditText editText) {
        // The dialog opens on today's date, not on the date already in the field.
        final Calendar c = Calendar.getInstance();
        // Calendar months start at 0, so month + 1 is written; index 0 becomes "01", and %02d pads
        // the day in the same way.
        DatePickerDialog picker = new DatePickerDialog(this,
                (view, year, month, day) ->
                        editText.setText(String.format("%04d-%02d-%02d", year, month + 1, day)),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.show();
    }

    // Isi data ke spinner filter
    private void setupFilterOptions() {
        List<String> namaList = new ArrayList<>();
        List<String> divisiList = new ArrayList<>();
        List<String> lokasiList = new ArrayList<>();
        List<String> jenisList = new ArrayList<>();
        // Status options are fixed values rather than collected from the data, so a status outside
        // these three cannot be chosen in the filter.
        List<String> statusList = new ArrayList<>(Arrays.asList("Tampilkan Semua Status", "pending", "approved", "rejected"));
        namaList.add("Tampilkan Semua Pegawai");
        divisiList.add("Tampilkan Semua Divisi");
        lokasiList.add("Tampilkan Semua Lokasi");
        jenisList.add("Tampilkan Semua Jenis");

        for (CutiModel m : allData) {
            // Values keep their first-seen order and duplicates are dropped with a linear contains
            // check. Null values are skipped, but empty strings from missing JSON fields are added
            // as options.
            if (m.nama_lengkap != null && !namaList.contains(m.nama_lengkap)) namaList.add(m.nama_lengkap);
            if (m.divisi_nama != null && !divisiList.contains(m.divisi_nama)) divisiList.add(m.divisi_nama);
            if (m.lokasi_nama != null && !lokasiList.contains(m.lokasi_nama)) lokasiList.add(m.lokasi_nama);
            if (m.jenis != null && !jenisList.contains(m.jenis)) jenisList.add(m.jenis);
        }

        // Setting new adapters moves every spinner back to its first item, so a reload after
        // approve or reject clears the chosen filters.
        spinnerNama.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, namaList));
        spinnerDivisi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, divisiList));
        spinnerLokasi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, lokasiList));
        spinnerJenis.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, jenisList));
        spinnerStatus.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, statusList));

        // Because the spinners were just reset to "show all", the list is filled with every row to
        // match.
        tampilkanSemua();
    }

    // --------------------------------
    // KELOMPOK 7: Aksi Approve/Reject
    // --------------------------------
    private void handleAction(String id, String aksi) {
        progressBar.setVisibility(View.VISIBLE);
        // Any action other than "approve" goes to the reject endpoint.
        String endpoint = "approve".equals(aksi) ? "/api/it/approve-cuti/" + id : "/api/it/reject-cuti/" + id;
        OkHttpClient client = new OkHttpClient();
        // Sent as a POST with an empty body; the server identifies the request only by the id in
        // the path.
        Request request = new Request.Builder()
                .url("https://hr-portal.example" + endpoint)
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
                // The progress bar is hidden first; on success loadData shows it again for the
                // reload.
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                if (response.isSuccessful()) {
                    runOnUiThread(() -> {
                        showCenterToast("Berhasil diproses");
                        // Reloading fetches the updated status, so the approve and reject buttons
                        // disappear from a row that is no longer pending.
                        loadData();
                    });
                } else {
                    runOnUiThread(() -> showCenterToast("Gagal Memproses"));
                }
            }
        });
    }

    /**
     * Passed to the adapter in onCreate; each button click comes back here with the row's cuti_id.
     */
    private final CutiItAdapter.OnCutiActionListener actionListener =
            new CutiItAdapter.OnCutiActionListener() {
                @Override public void onApprove(String cutiId) { handleAction(cutiId, "approve"); }
                @Override public void onReject(String cutiId) { handleAction(cutiId, "reject"); }
            };

    // --------------------------------
    // KELOMPOK 8: Toast Custom Center
    // --------------------------------
    private void showCenterToast(String message) {
        // Layout custom toast
        LinearLayout layout = new LinearLayout(this);
        // Converts 50 dp to pixels; at a density of 2.0 this gives 100 px of padding on each side.
        int pad = (int)(50 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        // Background rounded + warna
        GradientDrawable bg = new GradientDrawable();
        // Opaque ARGB colour; the alpha byte 0xFF stops the toast from showing through.
        bg.setColor(0xFF323232);  // warna hitam abu
        bg.setCornerRadius(40);
        layout.setBackground(bg);

        // Text
        TextView text = new TextView(this);
        text.setText(message);
        // setTextSize with a single argument uses sp units, which the fixed fontScale keeps at a
        // constant size.
        text.setTextSize(24);
        text.setTextColor(0xFFFFFFFF);
        text.setGravity(Gravity.CENTER);

        layout.addView(text);

        // Builds a toast with a custom view so it can be centred and styled, rather than using
        // Toast.makeText.
        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
