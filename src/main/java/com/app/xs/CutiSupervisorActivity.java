/*
 * Shows a supervisor a table of leave requests fetched over HTTP, lets them narrow it with
 * spinners, a text search and a date range, and approve or reject pending rows. onCreate binds the
 * views, hands cutiList to the adapter and starts loadData. loadData fetches on OkHttp's
 * background thread, parses each entry with parseCuti, then on the UI thread replaces allData,
 * rebuilds the spinner choices and shows every row. filterData and resetFilter refill cutiList
 * from allData in place, because the adapter holds that same list instance. Approve and reject
 * taps come back from the adapter through actionListener into handleAction, which posts to the
 * server and reloads everything on success.
 */
package com.app.xs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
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

public class CutiSupervisorActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    ProgressBar progressBar;
    /**
     * Session token from the app_session preferences, or an empty string when none is stored;
     * every request sends it as a Bearer header.
     */
    String token;
    TextView txtJudul;
    Button btnFilter, btnReset, btnKembali;
    Spinner spinnerNama, spinnerDivisi, spinnerLokasi, spinnerJenis, spinnerStatus;
    EditText editCariNama, editTanggalStart, editTanggalEnd;

    /**
     * Master copy of the fetched rows. loadData parses into a local list on the OkHttp callback
     * thread and swaps it in on the UI thread, where filters also read it.
     */
    final List<CutiModel> allData = new ArrayList<>();
    /**
     * Rows currently shown. The adapter holds this exact list, so it is cleared and refilled in
     * place, never reassigned, and each change is followed by notifyDataSetChanged.
     */
    final List<CutiModel> cutiList = new ArrayList<>();
    CutiSupervisorAdapter adapter; 
    
    /**
     * Forwards the adapter's row button taps to handleAction; the action string picks the approve
     * or reject endpoint.
     */
    private final CutiSupervisorAdapter.OnCutiActionListener actionListener = new CutiSupervisorAdapter.OnCutiActionListener() {
        @Override
        public void onApprove(String cutiId) {
            handleAction(cutiId, "approve");
        }

        @Override
        public void onReject(String cutiId) {
            handleAction(cutiId, "reject");
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the device configuration with fontScale forced to 1.0, so the system text-size
        // setting does not scale text on this screen.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f;
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuti_supervisor);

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

        // Each scroll view is registered as the other's partner, linking the header and the data
        // area in both directions.
        SyncHorizontalScrollView headerScroll = findViewById(R.id.headerScroll);
        SyncHorizontalScrollView dataScroll = findViewById(R.id.dataScroll);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CutiSupervisorAdapter(cutiList, actionListener);
        recyclerView.setAdapter(adapter);

        headerScroll.setPartner(dataScroll);
        dataScroll.setPartner(headerScroll);

        SharedPreferences prefs = getSharedPreferences("app_session", Context.MODE_PRIVATE);
        token = prefs.getString("token", "");
        
        if (txtJudul != null) {
            txtJudul.setText("Daftar Pengajuan Cuti Pegawai");
        }
        
        btnKembali.setOnClickListener(v -> finish());
        editTanggalStart.setOnClickListener(v -> showDatePicker(editTanggalStart));
        editTanggalEnd.setOnClickListener(v -> showDatePicker(editTanggalEnd));
        btnFilter.setOnClickListener(v -> filterData());
        btnReset.setOnClickListener(v -> resetFilter());

        loadData();
    }

    private void loadData() {
        progressBar.setVisibility(View.VISIBLE);
        OkHttpClient client = new OkHttpClient();
        String apiUrl = "https://attendance.example/api/supervisor/semua-pengajuan-divisi";
        Request request = new Request.Builder().url(apiUrl).addHeader("Authorization", "Bearer " + token).build();

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> { progressBar.setVisibility(View.GONE); showCenterToast("Gagal load data: " + e.getMessage()); });
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                String res = null;
                // The body can be read only once, so it is copied into res and the response is
                // closed in finally; a missing body leaves res null and falls through to the
                // failure toast.
                try { if(response.body() != null) res = response.body().string(); } finally { response.close(); }
                Log.d("API_RESP", res != null ? res : "null body");
                String finalRes = res;
                // OkHttp calls back on a background thread, so view changes are posted to the UI
                // thread; the bar is hidden before parsing so it also disappears when parsing
                // fails.
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                if (response.isSuccessful() && finalRes != null) {
                    try {
                        JsonObject json = JsonParser.parseString(finalRes).getAsJsonObject();
                        // A reply without a cuti key counts as an empty list, which clears the
                        // table instead of showing an error; a cuti value that is not an array
                        // throws and lands in the catch below.
                        JsonArray cutiArray = json.has("cuti") ? json.getAsJsonArray("cuti") : new JsonArray();

                        // Parsed into a local list here, then swapped into allData on the UI
                        // thread; a reload after approve/reject replaces the previous data entirely.
                        List<CutiModel> parsed = new ArrayList<>();

                        for (JsonElement el : cutiArray) {
                            JsonObject obj = el.getAsJsonObject();
                            CutiModel cuti = parseCuti(obj);
                            parsed.add(cuti);
                        }

                        runOnUiThread(() -> {
                            allData.clear();
                            allData.addAll(parsed);
                            setupFilterOptions();
                            tampilkanSemua();
                        });
                    } catch (Exception e) {
                        Log.e("API_PARSE_ERROR", "JSON parsing gagal", e);
                        runOnUiThread(() -> showCenterToast("Format Data Error"));
                    }
                } else { runOnUiThread(() -> showCenterToast("Gagal memproses")); }
            }
        });
    }

    /**
     * Builds one model from an entry in either of two shapes: user fields nested under a user
     * object, or nip and nama_lengkap directly on the entry. Leave fields are always read from the
     * top level, and approver stays unset unless an approver object is present.
     */
    private CutiModel parseCuti(JsonObject obj) {
        CutiModel cuti = new CutiModel();
        cuti.cuti_id = safeGetString(obj, "cuti_id");

        // Divisi, jabatan and lokasi are read only from the nested shape. With the flat shape they
        // stay at CutiModel's defaults, which may be null, and filterData compares them.
        if (obj.has("user") && obj.get("user").isJsonObject()) {
            JsonObject u = obj.getAsJsonObject("user");
            cuti.nip = safeGetString(u, "nip");
            cuti.nama_lengkap = safeGetString(u, "nama_lengkap");

            if (u.has("divisi") && u.get("divisi").isJsonObject())
                cuti.divisi_nama = safeGetString(u.getAsJsonObject("divisi"), "nama");

            if (u.has("jabatan") && u.get("jabatan").isJsonObject())
                cuti.jabatan_nama = safeGetString(u.getAsJsonObject("jabatan"), "nama");

            if (u.has("lokasi") && u.get("lokasi").isJsonObject())
                cuti.lokasi_nama = safeGetString(u.getAsJsonObject("lokasi"), "lokasi_nama");

        } else {
            cuti.nip = safeGetString(obj, "nip");
            cuti.nama_lengkap = safeGetString(obj, "nama_lengkap");
        }

        cuti.tanggal_mulai = safeGetString(obj, "tanggal_mulai");
        cuti.tanggal_selesai = safeGetString(obj, "tanggal_selesai");
        cuti.jenis = safeGetString(obj, "jenis");
        cuti.keterangan = safeGetString(obj, "keterangan");
        cuti.status = safeGetString(obj, "status");
        // A missing or null jumlah becomes 0, so a zero here cannot be told apart from an absent
        // value.
        cuti.jumlah = safeGetInt(obj, "jumlah");

        if (obj.has("approver") && obj.get("approver").isJsonObject()) {
            JsonObject app = obj.getAsJsonObject("approver");
            CutiModel.Approver approver = new CutiModel.Approver();
            approver.nama_lengkap = safeGetString(app, "nama_lengkap");
            cuti.approver = approver;
        }

        return cuti;
    }

    /**
     * Missing keys and JSON null both give an empty string, so filterData can call equals and
     * toLowerCase on these fields; an object value makes gson throw, which loadData reports as a
     * format error.
     */
    private String safeGetString(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : "";
    }

    private int safeGetInt(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsInt() : 0;
    }

    /**
     * Copies every fetched row into the shown list and drops any active filter; the spinners and
     * text fields are not touched here.
     */
    private void tampilkanSemua() {
        cutiList.clear();
        cutiList.addAll(allData);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds cutiList from allData, keeping a row only when every non-empty criterion holds.
     * Spinner choices must match exactly. The search text is matched as a substring of either the
     * name or the nip, so a query of 12 keeps any row whose name or nip contains 12.
     */
    private void filterData() {
        String nama = getSelectedString(spinnerNama);
        String divisi = getSelectedString(spinnerDivisi);
        String lokasi = getSelectedString(spinnerLokasi);
        String jenis = getSelectedString(spinnerJenis);
        String status = getSelectedString(spinnerStatus);
        // The free-text query is lowercased once here and compared below against lowercased name
        // and nip.
        String nip = editCariNama.getText().toString().trim().toLowerCase();
        String startDate = editTanggalStart.getText().toString().trim();
        String endDate = editTanggalEnd.getText().toString().trim();

        // Dates are compared as text, which orders correctly for zero-padded year-month-day
        // strings like the ones showDatePicker writes. A row passes the start bound when its start
        // or its end date is on or after it, and the end bound when either is on or before it.
        cutiList.clear();
        for (CutiModel c : allData) {
            // The selected divisi and lokasi strings are the receivers of equals, because those
            // model fields can be null. nama, jenis and status are filled by safeGetString, so
            // they are never null after parseCuti. The status choices are fixed lowercase words,
            // and equals is case-sensitive.
            if ((nama.isEmpty() || c.nama_lengkap.equals(nama)) &&
                    (divisi.isEmpty() || divisi.equals(c.divisi_nama)) &&
                    (lokasi.isEmpty() || lokasi.equals(c.lokasi_nama)) &&
                    (jenis.isEmpty() || c.jenis.equals(jenis)) &&
                    (status.isEmpty() || c.status.equals(status)) &&
                    (nip.isEmpty() || c.nama_lengkap.toLowerCase().contains(nip) || c.nip.toLowerCase().contains(nip)) &&
                    (startDate.isEmpty() || (c.tanggal_mulai.compareTo(startDate) >= 0 || c.tanggal_selesai.compareTo(startDate) >= 0)) &&
                    (endDate.isEmpty() || (c.tanggal_mulai.compareTo(endDate) <= 0 || c.tanggal_selesai.compareTo(endDate) <= 0))) {
                cutiList.add(c);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Maps a spinner selection to a filter value, where an empty string means no filter. A missing
     * selection or a placeholder row gives that empty string. The prefix check is done on
     * lowercased text, so Tampilkan Semua Status becomes tampilkan semua status and matches. A
     * real value such as approved is returned in its original, untrimmed form.
     */
    private String getSelectedString(Spinner spinner) {
        Object raw = spinner.getSelectedItem();
        if (raw == null) return "";
        String val = raw.toString().trim().toLowerCase();
        if (val.startsWith("tampilkan semua") || val.startsWith("-- semua")) return "";
        return raw.toString();
    }

    /**
     * Index 0 of each spinner is the placeholder added by setupFilterOptions, so selecting it
     * clears that filter; the text fields are emptied and all rows shown.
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
     * Opens on today's date and writes the pick as yyyy-MM-dd; DatePickerDialog months are
     * zero-based, so March arrives as 2 and is written as 03.
     */
    private void showDatePicker(EditText targetField) {
        Calendar c = Calendar.getInstance();
        DatePickerDialog dpd = new DatePickerDialog(this, (view, year, month, day) ->
                targetField.setText(String.format("%04d-%02d-%02d", year, month + 1, day)),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dpd.show();
    }

    /**
     * Rebuilds each spinner from allData with a placeholder first, followed by distinct non-null
     * values in first-seen order; the status choices are fixed rather than collected. Setting new
     * adapters moves each spinner back to its placeholder, so a reload after approve or reject
     * drops the spinner filters.
     */
    private void setupFilterOptions() {
        List<String> listNama = new ArrayList<>();
        List<String> listDivisi = new ArrayList<>();
        List<String> listLokasi = new ArrayList<>();
        List<String> listJenis = new ArrayList<>();
        List<String> listStatus = new ArrayList<>(Arrays.asList(
                "Tampilkan Semua Status",
                "pending",
                "approved",
                "rejected"
        ));

        listNama.add("Tampilkan Semua Pegawai");
        listDivisi.add("Tampilkan Semua Divisi");
        listLokasi.add("Tampilkan Semua Lokasi");
        listJenis.add("Tampilkan Semua Jenis");

        for (CutiModel c : allData) {
            if (c.nama_lengkap != null && !listNama.contains(c.nama_lengkap)) listNama.add(c.nama_lengkap);
            if (c.divisi_nama != null && !listDivisi.contains(c.divisi_nama)) listDivisi.add(c.divisi_nama);
            if (c.lokasi_nama != null && !listLokasi.contains(c.lokasi_nama)) listLokasi.add(c.lokasi_nama);
            if (c.jenis != null && !listJenis.contains(c.jenis)) listJenis.add(c.jenis);
        }

        spinnerNama.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listNama));
        spinnerDivisi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listDivisi));
        spinnerLokasi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listLokasi));
        spinnerJenis.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listJenis));
        spinnerStatus.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listStatus));

        tampilkanSemua();
    }

    /**
     * Sends an empty POST to the approve or reject path for the given id; any action value other
     * than approve takes the reject path. Only a 2xx reply triggers loadData, which refetches the
     * whole list so the row's new status comes from the server.
     */
    private void handleAction(String cutiId, String action) {
        progressBar.setVisibility(View.VISIBLE);
        String url = "approve".equals(action) ? "/api/supervisor/approve-cuti/" + cutiId : "/api/supervisor/reject-cuti/" + cutiId;
        OkHttpClient client = new OkHttpClient();
        // RequestBody.create with an empty byte array and no media type gives a zero-length body,
        // since OkHttp requires a body for POST.
        Request request = new Request.Builder().url("https://attendance.example" + url).addHeader("Authorization", "Bearer " + token).post(RequestBody.create(new byte[0], null)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { runOnUiThread(() -> { progressBar.setVisibility(View.GONE); showCenterToast("Gagal memproses"); }); }
            @Override public void onResponse(Call call, Response response) throws IOException {
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                if (response.isSuccessful()) { runOnUiThread(() -> { showCenterToast("Berhasil diproses"); loadData(); }); }
                else { runOnUiThread(() -> showCenterToast("Gagal Memproses")); }
            }
        });
    }

    /**
     * Shows the message in a custom dark, rounded view at screen center. The padding is 50dp
     * converted to pixels, so at a density of 2.0 it is 100 px on each side, while the corner
     * radius of 40 is in raw pixels.
     */
    private void showCenterToast(String message) {
        LinearLayout layout = new LinearLayout(this);
        float density = getResources().getDisplayMetrics().density;
        int p = (int)(50 * density);
        layout.setPadding(p, p, p, p);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF323232);
        background.setCornerRadius(40);
        layout.setBackground(background);
        TextView text = new TextView(this);
        text.setText(message);
        text.setTextSize(24f);
        text.setTextColor(0xFFFFFFFF);
        text.setGravity(android.view.Gravity.CENTER);
        layout.addView(text);
        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(android.view.Gravity.CENTER, 0, 0);
        toast.show();
    }
}
