/*
 * Shows admins a list of manual attendance requests fetched from the server. The admin can narrow
 * the list with spinners, a name or NIP search and a date range, and can approve or reject single
 * rows. loadData fills allData on the UI thread. setupFilterOptions rebuilds the spinner choices
 * from allData. tampilkanSemua or filterData then copies rows into absenList, which is the same
 * list the adapter draws. Button taps in the adapter come back through actionListener to
 * handleAction, which posts to the server and, on success, calls loadData again, so the spinners
 * are rebuilt and the full list is shown.
 */
package com.app.xs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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

public class AbsenManualAdminActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    ProgressBar progressBar;

    Button btnKembali, btnFilter, btnReset;
    Spinner spinnerNama, spinnerDivisi, spinnerLokasi, spinnerStatus;
    EditText editCariNama, editTanggalStart, editTanggalEnd;

    TextView txtJudul;

    /**
     * Bearer token read in onCreate. When the preference is absent it is "", and the requests then
     * carry just "Bearer ".
     */
    String token;

    /**
     * allData holds every row of the last successful load. absenList holds the rows currently
     * shown and is handed to the adapter by reference, so it is always cleared and refilled in
     * place, never reassigned.
     */
    final List<AbsenModel> allData = new ArrayList<>();
    final List<AbsenModel> absenList = new ArrayList<>();

    AbsenManualAdminAdapter adapter;

    // ================= LOCK FONT SCALE TO 1.0 =================
    @Override
    protected void attachBaseContext(Context newBase) {
        // The incoming configuration is copied and a new context is built from the copy. With
        // fontScale fixed at 1.0, the system text size setting does not resize this screen's text.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f;
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absen_manual_admin);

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

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter receives absenList itself, so clear/addAll on that list followed by
        // notifyDataSetChanged is what refreshes the rows. actionListener is a field initializer,
        // so it is already set when onCreate runs.
        adapter = new AbsenManualAdminAdapter(absenList, actionListener);
        recyclerView.setAdapter(adapter);

        headerScroll.setPartner(dataScroll);
        dataScroll.setPartner(headerScroll);

        SharedPreferences sp = getSharedPreferences("app_session", MODE_PRIVATE);
        token = sp.getString("token", "");

        if (txtJudul != null) {
            txtJudul.setText("Daftar Pengajuan Absen Manual");
        }

        btnKembali.setOnClickListener(v -> finish());

        editTanggalStart.setOnClickListener(v -> showDatePicker(editTanggalStart));
        editTanggalEnd.setOnClickListener(v -> showDatePicker(editTanggalEnd));

        btnFilter.setOnClickListener(v -> filterData());
        btnReset.setOnClickListener(v -> resetFilter());

        // This is the only first load. Later reloads come from handleAction after the server
        // accepts an approve or reject.
        loadData();
    }

    /**
     * OkHttp runs these callbacks on a worker thread, so every view or list change is posted
     * through runOnUiThread. The progress bar is hidden on a network failure, or as soon as any
     * response arrives, before parsing starts.
     */
    private void loadData() {

        progressBar.setVisibility(View.VISIBLE);

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url("https://absensi.example/api/admin/semua-pengajuan")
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

                // The body is read into a string before the status check, so it is consumed in
                // both branches even though only the success branch parses it.
                String res = response.body().string();

                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                if (response.isSuccessful()) {
                    try {

                        JsonObject root = JsonParser.parseString(res).getAsJsonObject();

                        // A response without an absen_manual key gives an empty array. A
                        // successful but empty load therefore still clears allData and leaves each
                        // spinner with only its Tampilkan Semua entry.
                        JsonArray array = root.has("absen_manual")
                                ? root.getAsJsonArray("absen_manual")
                                : new JsonArray();

                        // Rows are collected into a local list here off the UI thread, and allData
                        // is replaced with it on the UI thread, where filterData and tampilkanSemua
                        // read it.
                        List<AbsenModel> parsed = new ArrayList<>();

                        for (JsonElement el : array) {

                            JsonObject o = el.getAsJsonObject();
                            AbsenModel m = new AbsenModel();

                            // absen_manual_id is read without a presence check, so a row without
                            // it throws. The catch below then shows "Format Data Error" and drops
                            // the whole load. Rows parsed before the failure are discarded, and
                            // allData, the spinners and the list are not refreshed.
                            m.absen_manual_id = o.get("absen_manual_id").getAsInt();

                            // Without a user object, nip, nama_lengkap and the three name fields
                            // stay null. The adapter shows these as "-" and setupFilterOptions
                            // leaves them out of the spinners. With a user object, a missing nip
                            // or nama_lengkap becomes "" instead.
                            if (o.has("user")) {

                                JsonObject user = o.getAsJsonObject("user");

                                m.nip = user.has("nip") ? user.get("nip").getAsString() : "";
                                m.nama_lengkap = user.has("nama_lengkap") ? user.get("nama_lengkap").getAsString() : "";

                                // isJsonObject also rejects a JSON null divisi, and in that case
                                // divisi_nama stays null. The jabatan and lokasi checks below work
                                // the same way.
                                if (user.has("divisi") && user.get("divisi").isJsonObject()) {
                                    JsonObject d = user.getAsJsonObject("divisi");
                                    m.divisi_nama = d.has("nama") ? d.get("nama").getAsString() : "";
                                }

                                if (user.has("jabatan") && user.get("jabatan").isJsonObject()) {
                                    JsonObject j = user.getAsJsonObject("jabatan");
                                    m.jabatan_nama = j.has("nama") ? j.get("nama").getAsString() : "";
                                }

                                if (user.has("lokasi") && user.get("lokasi").isJsonObject()) {
                                    JsonObject l = user.getAsJsonObject("lokasi");
                                    m.lokasi_nama = l.has("lokasi_nama") ? l.get("lokasi_nama").getAsString() : "";
                                }
                            }

                            m.tanggal = o.has("tanggal") ? o.get("tanggal").getAsString() : "";

                            // The time fields are also checked for JSON null. A null jam_pulang
                            // becomes "", so the adapter's time cell reads "07:30 - " rather than
                            // "07:30 - -".
                            m.jam_masuk = o.has("jam_masuk") && !o.get("jam_masuk").isJsonNull()
                                    ? o.get("jam_masuk").getAsString()
                                    : "";

                            m.jam_pulang = o.has("jam_pulang") && !o.get("jam_pulang").isJsonNull()
                                    ? o.get("jam_pulang").getAsString()
                                    : "";

                            m.alasan = o.has("alasan") ? o.get("alasan").getAsString() : "";
                            // Parsing never leaves status null, and filterData relies on this when
                            // it calls a.status.equals.
                            m.status = o.has("status") ? o.get("status").getAsString() : "";

                            parsed.add(m);
                        }

                        runOnUiThread(() -> {
                            allData.clear();
                            allData.addAll(parsed);
                            // setupFilterOptions replaces all four spinner adapters, which returns
                            // each spinner to its first entry, and it ends by showing the full
                            // list. The tampilkanSemua call after it repeats that step.
                            setupFilterOptions();
                            tampilkanSemua();
                        });

                    } catch (Exception e) {
                        runOnUiThread(() -> showCenterToast("Format Data Error"));
                    }
                } else {
                    runOnUiThread(() -> showCenterToast("Gagal memproses"));
                }
            }
        });
    }

    /**
     * Shows every loaded row. The current spinner and text filter values are ignored but left in
     * the widgets.
     */
    private void tampilkanSemua() {
        absenList.clear();
        absenList.addAll(allData);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds absenList from allData and keeps only the rows that pass every active filter, so
     * the filters combine with AND. It runs only when the filter button is pressed, so changing a
     * spinner alone does not update the list.
     */
    private void filterData() {

        String nama = getSelectedString(spinnerNama);
        String divisi = getSelectedString(spinnerDivisi);
        String lokasi = getSelectedString(spinnerLokasi);
        String status = getSelectedString(spinnerStatus);

        String cariNama = editCariNama.getText().toString().trim().toLowerCase();
        String tglStart = editTanggalStart.getText().toString().trim();
        String tglEnd = editTanggalEnd.getText().toString().trim();

        absenList.clear();

        for (AbsenModel a : allData) {

            // Each filter with an empty value is skipped. getSelectedString maps the "Tampilkan
            // Semua" entries to "", so those entries match everything. The equals calls run on the
            // selected values, so a field left null in the model simply does not match.
            if (!nama.isEmpty() && !nama.equals(a.nama_lengkap)) continue;
            if (!divisi.isEmpty() && !divisi.equals(a.divisi_nama)) continue;
            if (!lokasi.isEmpty() && !lokasi.equals(a.lokasi_nama)) continue;
            if (!status.isEmpty() && !a.status.equals(status)) continue;

            // The search ignores case and matches a substring of either the name or the NIP. For
            // example, "123" keeps a row whose NIP is "0012345" even when the name does not
            // contain it.
            if (!cariNama.isEmpty() &&
                    (a.nama_lengkap == null || !a.nama_lengkap.toLowerCase().contains(cariNama)) &&
                    (a.nip == null || !a.nip.toLowerCase().contains(cariNama))) continue;

            // Dates are compared as strings. The picker writes zero-padded year-month-day, whose
            // text order matches calendar order. Both ends are inclusive: a row dated exactly
            // tglEnd gives compareTo 0 and is kept. Text in any other format is compared character
            // by character.
            if (!tglStart.isEmpty() && a.tanggal.compareTo(tglStart) < 0) continue;
            if (!tglEnd.isEmpty() && a.tanggal.compareTo(tglEnd) > 0) continue;

            absenList.add(a);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns "" when nothing is selected, or when the entry, trimmed and lower-cased, starts with
     * "tampilkan semua". That covers the first entry of all four spinners. Any other entry is
     * returned untrimmed.
     */
    private String getSelectedString(Spinner s) {
        Object obj = s.getSelectedItem();
        if (obj == null) return "";
        String val = obj.toString();
        if (val.trim().toLowerCase().startsWith("tampilkan semua")) return "";
        return val;
    }

    private void resetFilter() {

        // Index 0 is the Tampilkan Semua entry that setupFilterOptions puts first in each spinner.
        spinnerNama.setSelection(0);
        spinnerDivisi.setSelection(0);
        spinnerLokasi.setSelection(0);
        spinnerStatus.setSelection(0);

        editCariNama.setText("");
        editTanggalStart.setText("");
        editTanggalEnd.setText("");

        // The list is refilled directly instead of through filterData. The result is the same as
        // filtering with every field cleared.
        tampilkanSemua();
    }

    private void showDatePicker(EditText target) {

        // The dialog opens on today's date, not on the date already shown in target.
        Calendar c = Calendar.getInstance();

        new DatePickerDialog(this, (view, year, month, day) -> {

            // DatePicker months are zero-based, hence month + 1. Zero padding keeps the text at a
            // fixed width, so March becomes 03 and the strings order correctly in filterData.
            target.setText(
                    String.format("%04d-%02d-%02d",
                            year, month + 1, day)
            );

        },
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
        ).show();
    }

    /**
     * Collects the distinct names, divisions and locations from allData in first-seen order, with
     * each list starting at its Tampilkan Semua entry. List.contains scans the whole list, so each
     * row costs a pass over the values already collected.
     */
    private void setupFilterOptions() {

        List<String> namaList = new ArrayList<>();
        List<String> divisiList = new ArrayList<>();
        List<String> lokasiList = new ArrayList<>();

        // The status choices are fixed instead of taken from the data, and filterData matches them
        // with case-sensitive equals. A row whose status is "Approved", for example, appears only
        // under Tampilkan Semua Status.
        List<String> statusList = new ArrayList<>(
                Arrays.asList("Tampilkan Semua Status","pending","approved","rejected")
        );

        namaList.add("Tampilkan Semua Pegawai");
        divisiList.add("Tampilkan Semua Divisi");
        lokasiList.add("Tampilkan Semua Lokasi");

        for (AbsenModel a : allData) {

            // Null values are skipped but "" is not, so a row with an empty name adds an empty
            // entry. Picking that entry makes getSelectedString return "", and the name filter is
            // then treated as off.
            if (a.nama_lengkap != null && !namaList.contains(a.nama_lengkap))
                namaList.add(a.nama_lengkap);

            if (a.divisi_nama != null && !divisiList.contains(a.divisi_nama))
                divisiList.add(a.divisi_nama);

            if (a.lokasi_nama != null && !lokasiList.contains(a.lokasi_nama))
                lokasiList.add(a.lokasi_nama);
        }

        // A new adapter returns the spinner to its first entry, so an earlier selection is lost
        // every time the data is reloaded.
        spinnerNama.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, namaList));

        spinnerDivisi.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, divisiList));

        spinnerLokasi.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, lokasiList));

        spinnerStatus.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, statusList));

        tampilkanSemua();
    }

    /**
     * Any action other than "approve" goes to the reject endpoint. The request id travels in the
     * path, and the POST carries an empty body with no media type.
     */
    private void handleAction(int id, String action) {

        progressBar.setVisibility(View.VISIBLE);

        String endpoint = "approve".equals(action)
                ? "/api/admin/approve-absen-manual/" + id
                : "/api/admin/reject-absen-manual/" + id;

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

                // On success, loadData runs on the UI thread, shows the progress bar again and
                // refreshes the list. A failed response leaves the list unchanged, so the row
                // keeps its buttons.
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

    /**
     * Although it is declared after onCreate, this field is initialized with the instance before
     * onCreate runs, so the adapter never receives null here.
     */
    private final AbsenManualAdminAdapter.OnAbsenActionListener actionListener =
            new AbsenManualAdminAdapter.OnAbsenActionListener() {
                @Override
                public void onApprove(int absen_manual_id) {
                    handleAction(absen_manual_id, "approve");
                }

                @Override
                public void onReject(int absen_manual_id) {
                    handleAction(absen_manual_id, "reject");
                }
            };

    /**
     * Builds a custom toast view: 50dp of padding converted with the screen density (density 2.0
     * gives 100 px), a dark rounded background whose radius of 40 is in raw pixels, and 24sp white
     * centred text. The toast itself is centred on screen.
     */
    private void showCenterToast(String message) {

        LinearLayout layout = new LinearLayout(this);

        int padding = (int) (50 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        android.graphics.drawable.GradientDrawable bg =
                new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xFF323232);
        bg.setCornerRadius(40f);

        layout.setBackground(bg);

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
