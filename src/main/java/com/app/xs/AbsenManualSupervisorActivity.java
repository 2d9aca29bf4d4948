/*
 * Shows a supervisor's list of manual attendance requests, lets the user narrow it with spinners,
 * a keyword and a date range, and sends approve or reject actions to the server. onCreate wires
 * the views, reads the saved session token and calls loadData. loadData fetches JSON on an OkHttp
 * background thread, parses it into AbsenModel rows, and on the UI thread replaces allData and
 * rebuilds the spinner options. filterData and tampilkanSemua refill absenList from allData in
 * place, and the adapter renders that shared list. A successful approve or reject calls loadData
 * again, so the list always comes from a fresh fetch.
 */
package com.app.xs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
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

public class AbsenManualSupervisorActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    ProgressBar progressBar;
    Button btnKembali, btnReset, btnFilter;

    Spinner spinnerNama, spinnerDivisi, spinnerLokasi, spinnerStatus;
    EditText editCariNama, editTanggalStart, editTanggalEnd;
    TextView txtJudul;

    /**
     * Read once in onCreate. With no saved session it is the empty string, so requests then carry
     * "Bearer " with nothing after it.
     */
    String token;
    AbsenManualSupervisorAdapter adapter;

    /**
     * Every row from the last successful load. Only the UI-thread block in loadData replaces it;
     * filters only read it.
     */
    final List<AbsenModel> allData = new ArrayList<>();
    /**
     * The same list instance the adapter holds, so it is only cleared and refilled, never
     * reassigned, and each change is followed by notifyDataSetChanged.
     */
    final List<AbsenModel> absenList = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        // The configuration is copied so that changing fontScale does not alter the base context's
        // own configuration object.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.fontScale = 1.0f; // ignore the system font scale
        Context context = base.createConfigurationContext(config);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absen_manual_supervisor);

        // View mapping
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
        // Each scroll view is set as the other's partner, in both directions, so the header row
        // and the data columns are linked.
        SyncHorizontalScrollView headerScroll = findViewById(R.id.headerScroll);
        SyncHorizontalScrollView dataScroll = findViewById(R.id.dataScroll);

        // RecyclerView & Adapter
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // actionListener is a field initializer, so it is already set when onCreate runs and the
        // adapter receives a non-null listener.
        adapter = new AbsenManualSupervisorAdapter(absenList, actionListener);
        recyclerView.setAdapter(adapter);

        // Scroll sinkron header & cell
        headerScroll.setPartner(dataScroll);
        dataScroll.setPartner(headerScroll);

        // Session token
        SharedPreferences prefs = getSharedPreferences("app_session", MODE_PRIVATE);
        token = prefs.getString("token", "");

        // Judul
        if (txtJudul != null) txtJudul.setText("Daftar Pengajuan Absen Manual");

        // Button listeners
        btnKembali.setOnClickListener(v -> finish());
        // Each date field is filled by a picker that writes yyyy-MM-dd text, the format filterData
        // compares as strings.
        editTanggalStart.setOnClickListener(v -> showDatePicker(editTanggalStart));
        editTanggalEnd.setOnClickListener(v -> showDatePicker(editTanggalEnd));
        // Filters take effect only when this button is pressed; changing a spinner or typing a
        // keyword alone does not refresh the list.
        btnFilter.setOnClickListener(v -> filterData());
        btnReset.setOnClickListener(v -> resetFilter());

        // Load data
        loadData();
    }

    /**
     * Called from onCreate and after each successful approve or reject. OkHttp runs the callbacks
     * on a background thread, so every view update is posted with runOnUiThread.
     */
    private void loadData() {
        progressBar.setVisibility(View.VISIBLE);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(AppConfig.BASE_URL + "/api/supervisor/semua-pengajuan-divisi")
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
                // The body is read here, on the callback thread, before any UI work; it is read
                // for failed status codes as well.
                String resp = response.body().string();
                // The spinner is hidden for every response, whether or not it succeeds or parses.
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                if (response.isSuccessful()) {
                    try {
                        JsonObject json = JsonParser.parseString(resp).getAsJsonObject();
                        // A missing "absen_manual" key gives an empty array, so the UI block below
                        // clears allData and the list shows no rows.
                        JsonArray absenManualArray = json.has("absen_manual") ? json.getAsJsonArray("absen_manual") : new JsonArray();

                        // Rows are parsed into a local list here on the background thread; allData
                        // is replaced with it on the UI thread in the runOnUiThread post below.
                        List<AbsenModel> parsed = new ArrayList<>();
                        for (JsonElement el : absenManualArray) {
                            JsonObject obj = el.getAsJsonObject();
                            AbsenModel model = new AbsenModel();

                            // absen_manual_id is required. If it is missing, the
                            // NullPointerException is caught below, and allData and the list keep
                            // their previous rows.
                            model.absen_manual_id = obj.get("absen_manual_id").getAsInt();
                            // Without "user", nip, nama_lengkap and the other user fields stay
                            // null. The adapter shows "-" for them, and filterData treats them as
                            // not matching a non-empty keyword.
                            if (obj.has("user")) {
                                JsonObject user = obj.getAsJsonObject("user");
                                // Unlike the null left when "user" is absent, keys missing inside
                                // "user" become "". A divisi, jabatan or lokasi that is not a JSON
                                // object leaves its field null.
                                model.nip = user.has("nip") ? user.get("nip").getAsString() : "";
                                model.nama_lengkap = user.has("nama_lengkap") ? user.get("nama_lengkap").getAsString() : "";
                                if (user.has("divisi") && user.get("divisi").isJsonObject())
                                    model.divisi_nama = user.getAsJsonObject("divisi").has("nama") ? user.getAsJsonObject("divisi").get("nama").getAsString() : "";
                                if (user.has("jabatan") && user.get("jabatan").isJsonObject())
                                    model.jabatan_nama = user.getAsJsonObject("jabatan").has("nama") ? user.getAsJsonObject("jabatan").get("nama").getAsString() : "";
                                if (user.has("lokasi") && user.get("lokasi").isJsonObject())
                                    model.lokasi_nama = user.getAsJsonObject("lokasi").has("lokasi_nama") ? user.getAsJsonObject("lokasi").get("lokasi_nama").getAsString() : "";
                            }
                            model.tanggal = obj.has("tanggal") ? obj.get("tanggal").getAsString() : "";
                            // The JSON null check matters because getAsString on a JSON null
                            // throws. A JSON null in tanggal, alasan or status has no such check,
                            // so it throws and ends in the catch below.
                            model.jam_masuk = obj.has("jam_masuk") && !obj.get("jam_masuk").isJsonNull() ? obj.get("jam_masuk").getAsString() : "";
                            model.jam_pulang = obj.has("jam_pulang") && !obj.get("jam_pulang").isJsonNull() ? obj.get("jam_pulang").getAsString() : "";
                            model.alasan = obj.has("alasan") ? obj.get("alasan").getAsString() : "";
                            model.status = obj.has("status") ? obj.get("status").getAsString() : "";
                            parsed.add(model);
                        }

                        // Replacing the spinner adapters returns each spinner to its first "show
                        // all" entry. The list then shows every row; keyword and date text stay in
                        // place but are not applied until Filter is pressed.
                        runOnUiThread(() -> {
                            allData.clear();
                            allData.addAll(parsed);
                            setupFilterOptions();
                            tampilkanSemua();
                        });

                    } catch (Exception e) {
                        // Covers any parse error, for example a body that is not a JSON object or
                        // an array element that is not an object.
                        runOnUiThread(() -> showCenterToast("Format Data Error"));
                    }
                } else {
                    // Reached for any non-2xx status; the response body is not shown.
                    runOnUiThread(() -> showCenterToast("Gagal memproses"));
                }
            }
        });
    }

    /**
     * Shows every loaded row and ignores all filter inputs.
     */
    private void tampilkanSemua() {
        absenList.clear();
        absenList.addAll(allData);
        adapter.notifyDataSetChanged();
    }

    /**
     * All conditions must hold for a row to stay; an empty value turns its condition off. Name,
     * division and location must match the spinner text exactly, including case.
     */
    private void filterData() {
        String nama = getSelectedString(spinnerNama);
        String divisi = getSelectedString(spinnerDivisi);
        String lokasi = getSelectedString(spinnerLokasi);
        String status = getSelectedString(spinnerStatus);
        String keyword = editCariNama.getText().toString().trim().toLowerCase();
        String tglDari = editTanggalStart.getText().toString().trim();
        String tglSampai = editTanggalEnd.getText().toString().trim();

        absenList.clear();
        for (AbsenModel a : allData) {
            if (!nama.isEmpty() && !nama.equals(a.nama_lengkap)) continue;
            if (!divisi.isEmpty() && !divisi.equals(a.divisi_nama)) continue;
            if (!lokasi.isEmpty() && !lokasi.equals(a.lokasi_nama)) continue;
            // Status options are lowercase literals, and the match is case-sensitive. loadData
            // always sets status, to "" when the key is missing.
            if (!status.isEmpty() && !a.status.equals(status)) continue;
            // A row stays if the lowercased keyword appears in either the name or the NIP. For
            // example, keyword "12" keeps a row with NIP "0123" even when the name does not match.
            // A null field counts as no match.
            if (!keyword.isEmpty() && (a.nama_lengkap == null || !a.nama_lengkap.toLowerCase().contains(keyword)) && (a.nip == null || !a.nip.toLowerCase().contains(keyword))) continue;
            // Both bounds are inclusive: only rows strictly before the start or strictly after the
            // end are dropped. Comparing yyyy-MM-dd strings character by character gives calendar
            // order.
            if (!tglDari.isEmpty() && a.tanggal.compareTo(tglDari) < 0) continue;
            if (!tglSampai.isEmpty() && a.tanggal.compareTo(tglSampai) > 0) continue;

            absenList.add(a);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Maps the spinner choice to a filter value, where "" means no filter. This happens for no
     * selection, for example an empty spinner before the first load, and for the "Tampilkan Semua
     * ..." entries.
     */
    private String getSelectedString(Spinner spinner) {
        Object value = spinner.getSelectedItem();
        if (value == null) return "";
        // The check is a case-insensitive prefix test after trimming, so any entry that starts
        // with this phrase also counts as "no filter".
        if (value.toString().trim().toLowerCase().startsWith("tampilkan semua")) return "";
        return value.toString();
    }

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
     * Opens on today's date, not on the date already in the field, and overwrites the field when a
     * date is picked.
     */
    private void showDatePicker(EditText target) {
        Calendar c = Calendar.getInstance();
        DatePickerDialog dp = new DatePickerDialog(
                this,
                (view, year, month, day) ->
                        target.setText(String.format("%04d-%02d-%02d", year, month + 1, day)),
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
        );
        dp.show();
    }

    /**
     * Rebuilds the four spinner lists. Each list starts with its "show all" entry, which
     * getSelectedString maps to no filter.
     */
    private void setupFilterOptions() {
        List<String> listNama = new ArrayList<>();
        List<String> listDivisi = new ArrayList<>();
        List<String> listLokasi = new ArrayList<>();
        // Status options are fixed, not taken from the loaded rows.
        List<String> listStatus = new ArrayList<>(Arrays.asList("Tampilkan Semua Status", "pending", "approved", "rejected"));
        listNama.add("Tampilkan Semua Pegawai");
        listDivisi.add("Tampilkan Semua Divisi");
        listLokasi.add("Tampilkan Semua Lokasi");

        // Distinct values are kept in order of first appearance. An empty name or location read as
        // "" becomes a real option, and choosing it also means no filter.
        for (AbsenModel a : allData) {
            if (a.nama_lengkap != null && !listNama.contains(a.nama_lengkap)) listNama.add(a.nama_lengkap);
            if (a.divisi_nama != null && !listDivisi.contains(a.divisi_nama)) listDivisi.add(a.divisi_nama);
            if (a.lokasi_nama != null && !listLokasi.contains(a.lokasi_nama)) listLokasi.add(a.lokasi_nama);
        }

        spinnerNama.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listNama));
        spinnerDivisi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listDivisi));
        spinnerLokasi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listLokasi));
        spinnerStatus.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listStatus));

        tampilkanSemua();
    }

    // -------------------- Approve / Reject Action --------------------
    private void handleAction(int id, String action) {
        // Any action other than "approve" goes to the reject endpoint. The id is the row's
        // absen_manual_id, appended to the path.
        progressBar.setVisibility(View.VISIBLE);
        OkHttpClient client = new OkHttpClient();

        String url;
        if ("approve".equals(action)) {
            url = AppConfig.BASE_URL + "/api/supervisor/approve-absen-manual/" + id;
        } else {
            url = AppConfig.BASE_URL + "/api/supervisor/reject-absen-manual/" + id;
        }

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
                        // Reloading replaces every row, so the acted-on request shows its new
                        // status and loses its buttons if it is no longer pending.
                        loadData();
                    });
                } else runOnUiThread(() -> showCenterToast("Gagal Memproses"));
            }
        });
    }

    // -------------------- Center Toast --------------------
    private void showCenterToast(String text) {
        LinearLayout layout = new LinearLayout(this);
        // Converts 50 dp to pixels, for example density 2.0 gives 100 px of padding on each side.
        int padding = (int) (50 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF323232);
        bg.setCornerRadius(40f);
        layout.setBackground(bg);

        TextView txt = new TextView(this);
        txt.setText(text);
        txt.setTextSize(24f);
        txt.setTextColor(Color.WHITE);
        txt.setGravity(Gravity.CENTER);
        layout.addView(txt);

        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // -------------------- Adapter Listener --------------------
    private final AbsenManualSupervisorAdapter.OnAbsenActionListener actionListener = new AbsenManualSupervisorAdapter.OnAbsenActionListener() {
        // Receives a request's absen_manual_id from the adapter and passes it on with a fixed
        // action string.
        @Override
        public void onApprove(int id) {
            handleAction(id, "approve");
        }

        @Override
        public void onReject(int id) {
            handleAction(id, "reject");
        }
    };
}
