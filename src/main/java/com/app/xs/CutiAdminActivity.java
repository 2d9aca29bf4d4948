/*
 * Admin screen that downloads every leave request, keeps the full result in allData, and shows a
 * filtered copy in cutiList through CutiAdminAdapter. loadData parses the JSON on OkHttp's
 * background thread. It then, on the UI thread, replaces allData, rebuilds the spinner choices and
 * shows all rows. filterData rebuilds cutiList from allData using the spinners, a name/NIP search
 * box and a date range. resetFilter returns every control to its first entry. Approve and reject
 * taps from the adapter go through handleAction, which posts to the server and reloads the whole
 * list when the call succeeds.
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

public class CutiAdminActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    ProgressBar progressBar;
    Button btnKembali, btnReset, btnFilter;
    Spinner spinnerNama, spinnerDivisi, spinnerLokasi, spinnerJenis, spinnerStatus;
    EditText editCariNama, editTanggalStart, editTanggalEnd;
    CutiAdminAdapter adapter;
    /**
     * Session token read from the "app_session" preferences. It is an empty string when absent,
     * and every request sends it as a Bearer header.
     */
    String token;
    TextView txtJudul;
    /**
     * Full result of the last successful load. It is only replaced on the UI thread, and both
     * filters and spinner options are built from it.
     */
    final List<CutiModel> allData = new ArrayList<>();
    /**
     * The same instance handed to the adapter in onCreate. It is cleared and refilled, never
     * reassigned, so the adapter keeps seeing its contents.
     */
    final List<CutiModel> cutiList = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the configuration with fontScale fixed at 1.0, so the system font-size setting
        // does not scale this screen's text.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.fontScale = 1.0f;
        super.attachBaseContext(newBase.createConfigurationContext(configuration));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cuti_admin);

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

        adapter = new CutiAdminAdapter(cutiList, actionListener);
        recyclerView.setAdapter(adapter);
        // Each scroll view is given the other as its partner, linking them both ways.
        headerScroll.setPartner(dataScroll);
        dataScroll.setPartner(headerScroll);
        token = getSharedPreferences("app_session", MODE_PRIVATE)
                .getString("token", "");

        // findViewById returns null when the layout has no such view, hence the guard.
        if (txtJudul != null) {
            txtJudul.setText("Daftar Pengajuan Cuti Pegawai");
        }

        btnKembali.setOnClickListener(v -> finish());
        editTanggalStart.setOnClickListener(v -> showDatePicker(editTanggalStart));
        editTanggalEnd.setOnClickListener(v -> showDatePicker(editTanggalEnd));
        btnFilter.setOnClickListener(v -> filterData());
        btnReset.setOnClickListener(v -> resetFilter());

        // The spinners get their choices only after this first load succeeds.
        loadData();
    }

    private void loadData() {

        progressBar.setVisibility(View.VISIBLE);

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url("https://absensi.example/api/admin/semua-pengajuan")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // enqueue runs the call asynchronously and its callbacks run off the main thread, so every
        // view change goes through runOnUiThread.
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

                // The body is read here, on the background thread, for both successful and failed
                // status codes.
                final String res = response.body().string();

                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                if (response.isSuccessful()) {
                    try {
                        JsonObject json = JsonParser.parseString(res).getAsJsonObject();
                        // A missing or non-array "cuti" becomes an empty array, so a successful
                        // response without it empties the list.
                        JsonArray arr = json.has("cuti") && json.get("cuti").isJsonArray()
                                ? json.getAsJsonArray("cuti")
                                : new JsonArray();

                        // Items are collected off the UI thread and copied into allData on the UI
                        // thread, where filterData iterates over it.
                        final List<CutiModel> parsed = new ArrayList<>();
                        for (JsonElement e : arr) {
                            // Non-object elements are skipped rather than failing the whole load.
                            if (!e.isJsonObject()) continue;
                            JsonObject o = e.getAsJsonObject();
                            CutiModel item = new CutiModel();
                            // Each string field falls back to "" when the key is missing or JSON
                            // null. So cuti_id, nip, nama_lengkap, dates, jenis and status are
                            // always non-null strings.
                            item.cuti_id = o.has("cuti_id") && !o.get("cuti_id").isJsonNull()
                                    ? o.get("cuti_id").getAsString() : "";
                            // A nested user object supplies the identity fields. divisi, jabatan
                            // and lokasi are assigned only when their own nested objects exist and
                            // are otherwise left untouched.
                            if (o.has("user") && o.get("user").isJsonObject()) {
                                JsonObject userObj = o.getAsJsonObject("user");
                                item.nip = userObj.has("nip") && !userObj.get("nip").isJsonNull()
                                        ? userObj.get("nip").getAsString() : "";
                                item.nama_lengkap = userObj.has("nama_lengkap") && !userObj.get("nama_lengkap").isJsonNull()
                                        ? userObj.get("nama_lengkap").getAsString() : "";

                                if (userObj.has("divisi") && userObj.get("divisi").isJsonObject()) {
                                    JsonObject divisi = userObj.getAsJsonObject("divisi");
                                    item.divisi_nama = divisi.has("nama") && !divisi.get("nama").isJsonNull()
                                            ? divisi.get("nama").getAsString() : "";
                                }
                                if (userObj.has("jabatan") && userObj.get("jabatan").isJsonObject()) {
                                    JsonObject jabatan = userObj.getAsJsonObject("jabatan");
                                    item.jabatan_nama = jabatan.has("nama") && !jabatan.get("nama").isJsonNull()
                                            ? jabatan.get("nama").getAsString() : "";
                                }
                                if (userObj.has("lokasi") && userObj.get("lokasi").isJsonObject()) {
                                    JsonObject lokasi = userObj.getAsJsonObject("lokasi");
                                    item.lokasi_nama = lokasi.has("lokasi_nama") && !lokasi.get("lokasi_nama").isJsonNull()
                                            ? lokasi.get("lokasi_nama").getAsString() : "";
                                }
                            } else {
                                // In the flat shape, only nip and name come from the item itself.
                                item.nip = o.has("nip") && !o.get("nip").isJsonNull()
                                        ? o.get("nip").getAsString() : "";
                                item.nama_lengkap = o.has("nama_lengkap") && !o.get("nama_lengkap").isJsonNull()
                                        ? o.get("nama_lengkap").getAsString() : "";
                            }

                            item.tanggal_mulai = o.has("tanggal_mulai") && !o.get("tanggal_mulai").isJsonNull()
                                    ? o.get("tanggal_mulai").getAsString() : "";
                            item.tanggal_selesai = o.has("tanggal_selesai") && !o.get("tanggal_selesai").isJsonNull()
                                    ? o.get("tanggal_selesai").getAsString() : "";
                            item.jenis = o.has("jenis") && !o.get("jenis").isJsonNull()
                                    ? o.get("jenis").getAsString() : "";
                            item.keterangan = o.has("keterangan") && !o.get("keterangan").isJsonNull()
                                    ? o.get("keterangan").getAsString() : "";
                            item.status = o.has("status") && !o.get("status").isJsonNull()
                                    ? o.get("status").getAsString() : "";
                            // jumlah is read as an int and falls back to 0.
                            item.jumlah = o.has("jumlah") && !o.get("jumlah").isJsonNull()
                                    ? o.get("jumlah").getAsInt() : 0;

                            // The approver is attached only when it is a JSON object.
                            if (o.has("approver") && o.get("approver").isJsonObject()) {
                                JsonObject a = o.getAsJsonObject("approver");
                                CutiModel.Approver ap = new CutiModel.Approver();
                                ap.nama_lengkap = a.has("nama_lengkap") && !a.get("nama_lengkap").isJsonNull()
                                        ? a.get("nama_lengkap").getAsString() : "";
                                item.approver = ap;
                            }
                            parsed.add(item);
                        }

                        // Options are rebuilt after allData is replaced so the spinners list only
                        // values present in the new data. Setting new spinner adapters puts each
                        // back on its first entry, so an active spinner filter is dropped after a
                        // reload.
                        runOnUiThread(() -> {
                            allData.clear();
                            allData.addAll(parsed);
                            setupFilterOptions();
                            tampilkanSemua();
                        });

                    } catch (Exception e) {
                        // Any parse or type error, such as a non-object root or a non-numeric
                        // jumlah, lands here. allData keeps its previous contents in that case.
                        e.printStackTrace();
                        runOnUiThread(() -> showCenterToast("Format Data Error"));
                    }
                } else {
                    // Non-2xx responses only show a toast and leave the list as it was.
                    runOnUiThread(() -> showCenterToast("Gagal memproses"));
                }
            }
        });
    }

    /**
     * Shows every loaded row and ignores the filter controls.
     */
    private void tampilkanSemua() {
        cutiList.clear();
        cutiList.addAll(allData);
        adapter.notifyDataSetChanged();
    }

    /**
     * A row is kept only if it passes every condition that is set. An empty spinner choice or
     * empty text disables that condition.
     */
    private void filterData() {

        String nama = getSelectedString(spinnerNama);
        String divisi = getSelectedString(spinnerDivisi);
        String lokasi = getSelectedString(spinnerLokasi);
        String jenis = getSelectedString(spinnerJenis);
        String status = getSelectedString(spinnerStatus);
        // The search text is lowercased and matched as a substring of the lowercased name or NIP.
        // For example, "12" keeps a row whose NIP contains 12.
        String cari = editCariNama.getText().toString().trim().toLowerCase();
        String mulai = editTanggalStart.getText().toString().trim();
        String selesai = editTanggalEnd.getText().toString().trim();

        cutiList.clear();

        for (CutiModel c : allData) {

            // Spinner values are compared exactly and case-sensitively with the row's text.
            if (!nama.isEmpty() && !c.nama_lengkap.equals(nama)) continue;
            // divisi_nama and lokasi_nama can be null from the flat fallback, so equals here runs
            // on the selected value.
            if (!divisi.isEmpty() && !divisi.equals(c.divisi_nama)) continue;
            if (!lokasi.isEmpty() && !lokasi.equals(c.lokasi_nama)) continue;
            if (!jenis.isEmpty() && !c.jenis.equals(jenis)) continue;
            if (!status.isEmpty() && !c.status.equals(status)) continue;

            if (!cari.isEmpty() &&
                    !c.nama_lengkap.toLowerCase().contains(cari) &&
                    !c.nip.toLowerCase().contains(cari)) continue;

            // Dates are compared as strings. The picker writes yyyy-MM-dd, and strings in that
            // form sort in calendar order. A row is dropped only when both its start and end fall
            // before the chosen start, so a leave that reaches into the range is kept.
            if (!mulai.isEmpty() &&
                    c.tanggal_mulai.compareTo(mulai) < 0 &&
                    c.tanggal_selesai.compareTo(mulai) < 0) continue;

            // This mirrors the start bound: a row is dropped only when both its dates lie after
            // the chosen end.
            if (!selesai.isEmpty() &&
                    c.tanggal_mulai.compareTo(selesai) > 0 &&
                    c.tanggal_selesai.compareTo(selesai) > 0) continue;

            cutiList.add(c);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns "" for no selection or for a placeholder entry. The trimmed, lowercased copy is used
     * only for that check, and the untrimmed original is returned so it matches the data exactly.
     * For example, "Tampilkan Semua Divisi" lowercases to a "tampilkan semua" prefix and yields
     * "".
     */
    private String getSelectedString(Spinner spinner) {

        Object obj = spinner.getSelectedItem();
        if (obj == null) return "";

        String val = obj.toString().trim().toLowerCase();

        // "show all" entries mean no filter
        if (val.startsWith("tampilkan semua") || val.startsWith("-- semua")) {
            return "";
        }

        return obj.toString();
    }

    /**
     * Position 0 in every spinner is a placeholder, so after this getSelectedString returns "" for
     * all of them. The list is restored directly rather than through filterData.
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

    /**
     * Opens on today's date. Calendar months start at 0, hence month + 1. Values are zero-padded,
     * so month index 2 and day 5 become "-03-05".
     */
    private void showDatePicker(EditText target) {
        Calendar c = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this,
                (view, year, month, dayOfMonth) ->
                        target.setText(String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * Each list starts with its placeholder, followed by the distinct non-null values from allData
     * in order of first appearance. The status choices are fixed and match the strings compared in
     * filterData.
     */
    private void setupFilterOptions() {
        List<String> namaList = new ArrayList<>();
        List<String> divisiList = new ArrayList<>();
        List<String> lokasiList = new ArrayList<>();
        List<String> jenisList = new ArrayList<>();
        List<String> statusList = new ArrayList<>(Arrays.asList(
                "Tampilkan Semua Status", "pending", "approved", "rejected"
        ));

        namaList.add("Tampilkan Semua Pegawai");
        divisiList.add("Tampilkan Semua Divisi");
        lokasiList.add("Tampilkan Semua Lokasi");
        jenisList.add("Tampilkan Semua Jenis");

        for (CutiModel c : allData) {
            if (c.nama_lengkap != null && !namaList.contains(c.nama_lengkap)) namaList.add(c.nama_lengkap);
            if (c.divisi_nama != null && !divisiList.contains(c.divisi_nama)) divisiList.add(c.divisi_nama);
            if (c.lokasi_nama != null && !lokasiList.contains(c.lokasi_nama)) lokasiList.add(c.lokasi_nama);
            if (c.jenis != null && !jenisList.contains(c.jenis)) jenisList.add(c.jenis);
        }

        spinnerNama.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, namaList));
        spinnerDivisi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, divisiList));
        spinnerLokasi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, lokasiList));
        spinnerJenis.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, jenisList));
        spinnerStatus.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, statusList));

        tampilkanSemua();
    }

    /**
     * Initialized during construction, before onCreate runs, so it is already set when passed to
     * the adapter.
     */
    private final CutiAdminAdapter.OnCutiActionListener actionListener = new CutiAdminAdapter.OnCutiActionListener() {
        @Override
        public void onApprove(String id) {
            handleAction(id, "approve");
        }

        @Override
        public void onReject(String id) {
            handleAction(id, "reject");
        }
    };

    /**
     * Any action other than "approve" goes to the reject path. The POST carries an empty body with
     * no media type.
     */
    private void handleAction(String id, String action) {
        progressBar.setVisibility(View.VISIBLE);
        String endpoint = "approve".equals(action)
                ? "/api/admin/approve-cuti/" + id
                : "/api/admin/reject-cuti/" + id;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://absensi.example" + endpoint)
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

                // On success the toast shows and loadData runs again, which shows the progress bar
                // and refetches everything.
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

    private void showCenterToast(String msg) {

        LinearLayout layout = new LinearLayout(this);
        // 50 dp of padding converted to pixels; density 2.0 gives 100 px per side. The cast
        // truncates any fraction.
        int p = (int) (getResources().getDisplayMetrics().density * 50.0f);
        layout.setPadding(p, p, p, p);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF323232);
        bg.setCornerRadius(40f);
        layout.setBackground(bg);

        TextView tv = new TextView(this);
        tv.setText(msg);
        tv.setTextSize(24f);
        tv.setTextColor(0xFFFFFFFF);
        tv.setGravity(Gravity.CENTER);

        layout.addView(tv);

        // A custom-view toast, centred on screen instead of at the default position.
        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
