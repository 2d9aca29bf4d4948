/*
 * Shows every leave request to an administrator. loadData fetches the list with the stored bearer
 * token and parses it on the OkHttp thread. Then, on the UI thread, it fills allData, rebuilds the
 * spinner choices and copies everything into izinList. izinList is the same list object the
 * adapter renders, so filterData and tampilkanSemua only clear and refill it and then notify the
 * adapter. Approve and reject taps on rows come back through actionListener to handleAction, which
 * posts to the server and reloads the whole list on success; filtering itself sends no request and
 * works only on allData in memory.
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

public class IzinAdminActivity extends AppCompatActivity {

    RecyclerView recyclerView;

    ProgressBar progressBar;

    Button btnKembali, btnReset, btnFilter;

    Spinner spinnerNama, spinnerDivisi, spinnerLokasi, spinnerJenis, spinnerStatus;

    EditText editCariNama, editTanggalStart, editTanggalEnd;

    IzinAdminAdapter adapter;

    /**
     * Replaced on the UI thread in loadData once the OkHttp callback thread has parsed the whole
     * reply, so a filter run while parsing is in progress sees the previous list.
     */
    final List<IzinModel> allData = new ArrayList<>();

    /**
     * What the RecyclerView shows; the adapter holds this exact object, so it is only cleared and
     * refilled, never reassigned, otherwise the adapter would keep drawing the old list.
     */
    final List<IzinModel> izinList = new ArrayList<>();

    String token;

    TextView txtJudul;

    /**
     * Adapter callbacks; each maps a row button to handleAction with the action word that picks
     * the endpoint.
     */
    private final IzinAdminAdapter.OnIzinActionListener actionListener = new IzinAdminAdapter.OnIzinActionListener() {
        @Override
        public void onApprove(String id) {
            handleAction(id, "approve");
        }

        @Override
        public void onReject(String id) {
            handleAction(id, "reject");
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the real configuration but pins fontScale to 1.0, so the user's system font size
        // setting does not enlarge sp-based text in this screen, including the toast text.
        Configuration overrideConfiguration = new Configuration(newBase.getResources().getConfiguration());
        overrideConfiguration.fontScale = 1.0f;
        Context context = newBase.createConfigurationContext(overrideConfiguration);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_izin_admin);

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

        adapter = new IzinAdminAdapter(izinList, actionListener);

        recyclerView.setAdapter(adapter);

// Each scroll view gets the other as partner, in both directions, so the column header and the
// rows are linked whichever one the user drags.
headerScroll.setPartner(dataScroll);
dataScroll.setPartner(headerScroll);

        SharedPreferences prefs = getSharedPreferences("app_session", MODE_PRIVATE);

        // Falls back to an empty string when no session value is stored, in which case requests go
        // out with just the 'Bearer ' prefix.
        token = prefs.getString("token", "");

        if (txtJudul != null) txtJudul.setText("Daftar Pengajuan Izin Pegawai");

        btnKembali.setOnClickListener(v -> finish());

        editTanggalStart.setOnClickListener(v -> showDatePicker(editTanggalStart));
        editTanggalEnd.setOnClickListener(v -> showDatePicker(editTanggalEnd));

        btnFilter.setOnClickListener(v -> filterData());

        btnReset.setOnClickListener(v -> resetFilter());

        // The data arrives asynchronously; until it does, the list stays empty.
        loadData();
    }

    private void loadData() {

        // Hidden again on every outcome: network failure, or any HTTP reply before parsing starts.
        progressBar.setVisibility(View.VISIBLE);

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url("https://attendance.example/api/admin/semua-pengajuan")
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

                // The body is read here on the OkHttp callback thread; string() consumes it, so it
                // can be read only once.
                String json = response.body().string();

                // Hidden as soon as the body is read, whether or not the status is a success.
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                if (response.isSuccessful()) {

                    try {

                        JsonObject root = JsonParser.parseString(json).getAsJsonObject();

                        // A reply without an 'izin' key yields an empty array rather than an
                        // error, which then empties the table.
                        JsonArray izinArr = root.has("izin") ? root.getAsJsonArray("izin") : new JsonArray();

                        // Rows are collected in a local list, so a parse error part way through
                        // leaves allData and the table untouched and only the error toast appears.
                        List<IzinModel> parsed = new ArrayList<>();

                        for (JsonElement el : izinArr) {

                            JsonObject obj = el.getAsJsonObject();

                            IzinModel izin = new IzinModel();

// Read without a presence check; a missing izin_id throws and sends the whole reply to the 'Format
// Data Error' branch.
izin.izin_id = obj.get("izin_id").getAsString();

                            boolean hasUser = obj.has("user");

                            // Nested user data takes priority. The flat nip/nama_lengkap fallback
                            // leaves divisi, jabatan and lokasi null, and filterData compares
                            // those fields.
                            if (hasUser && obj.get("user").isJsonObject()) {

                                JsonObject user = obj.getAsJsonObject("user");

izin.nip = user.has("nip") ? user.get("nip").getAsString() : "";
                                izin.nama_lengkap = user.has("nama_lengkap") ? user.get("nama_lengkap").getAsString() : "";

                                // Each nested name is taken only when its key holds an object;
                                // otherwise the field is left unset here.
                                if (user.has("divisi") && user.get("divisi").isJsonObject()) {

                                    JsonObject divisi = user.getAsJsonObject("divisi");

izin.divisi_nama = divisi.has("nama") ? divisi.get("nama").getAsString() : "";
                                }

                                if (user.has("jabatan") && user.get("jabatan").isJsonObject()) {

                                    JsonObject jabatan = user.getAsJsonObject("jabatan");

izin.jabatan_nama = jabatan.has("nama") ? jabatan.get("nama").getAsString() : "";
                                }

                                if (user.has("lokasi") && user.get("lokasi").isJsonObject()) {

                                    JsonObject lokasi = user.getAsJsonObject("lokasi");

izin.lokasi_nama = lokasi.has("lokasi_nama") ? lokasi.get("lokasi_nama").getAsString() : "";
                                }

                            } else {

                                izin.nip = obj.has("nip") ? obj.get("nip").getAsString() : "";

                                izin.nama_lengkap = obj.has("nama_lengkap") ? obj.get("nama_lengkap").getAsString() : "";
                            }

// Dates are kept as the server's strings; filterData compares them lexically, which follows date
// order only for zero-padded year-month-day text like the date picker writes.
izin.tanggal_mulai = obj.has("tanggal_mulai") ? obj.get("tanggal_mulai").getAsString() : "";
                            izin.tanggal_selesai = obj.has("tanggal_selesai") ? obj.get("tanggal_selesai").getAsString() : "";

izin.jenis = obj.has("jenis") ? obj.get("jenis").getAsString() : "";
                            // Only keterangan accepts an explicit JSON null, mapping it to an
                            // empty string.
                            izin.keterangan = obj.has("keterangan") && !obj.get("keterangan").isJsonNull() ? obj.get("keterangan").getAsString() : "";
                            izin.status = obj.has("status") ? obj.get("status").getAsString() : "";
                            // A missing jumlah becomes 0.
                            izin.jumlah = obj.has("jumlah") ? obj.get("jumlah").getAsInt() : 0;

                            // The updater name is stored twice: in the nested object, which the
                            // adapter reads for the approver column, and in the flat
                            // updater_nama_lengkap.
                            if (obj.has("updater") && !obj.get("updater").isJsonNull()) {

                                JsonObject upJson = obj.getAsJsonObject("updater");

                                IzinModel.Updater updater = new IzinModel.Updater();

                                updater.nama_lengkap = upJson.has("nama_lengkap") ? upJson.get("nama_lengkap").getAsString() : "";

                                izin.updater = updater;

                                izin.updater_nama_lengkap = updater.nama_lengkap;
                            }

                            parsed.add(izin);
                        }

                        // Shared state changes only on the UI thread, in this order: allData
                        // first, because setupFilterOptions builds the spinner choices from it,
                        // then tampilkanSemua copies it into the visible list.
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

                    runOnUiThread(() -> showCenterToast("Gagal memproses"));
                }
            }
        });
    }

    /**
     * Shows the unfiltered data by copying allData into the adapter's list.
     */
    private void tampilkanSemua() {

        izinList.clear();

        izinList.addAll(allData);

        adapter.notifyDataSetChanged();
    }

    private void filterData() {

        // An empty value means that filter is off; getSelectedString returns empty for the
        // placeholder entries.
        String nama = getSelectedString(spinnerNama);
        String divisi = getSelectedString(spinnerDivisi);
        String lokasi = getSelectedString(spinnerLokasi);
        String jenis = getSelectedString(spinnerJenis);
        String status = getSelectedString(spinnerStatus);
        // Only the free-text search is lowercased; spinner values are compared exactly as shown,
        // so the status choice 'approved' keeps only items whose status is exactly 'approved'.
        String cari = editCariNama.getText().toString().trim().toLowerCase();
        String startDate = editTanggalStart.getText().toString().trim();
        String endDate = editTanggalEnd.getText().toString().trim();

        izinList.clear();

        // An item is kept only if it passes every active filter; each failing check skips it with
        // continue.
        for (IzinModel item : allData) {

            // These exact-match checks compare model fields with the selected value; a null
            // divisi or lokasi from a partially filled record simply does not match.
            if (!nama.isEmpty() && !item.nama_lengkap.equals(nama))
                continue;

            if (!divisi.isEmpty() && !divisi.equals(item.divisi_nama))
                continue;

            if (!lokasi.isEmpty() && !lokasi.equals(item.lokasi_nama))
                continue;

            if (!jenis.isEmpty() && !item.jenis.equals(jenis))
                continue;

            if (!status.isEmpty() && !item.status.equals(status))
                continue;

            // Case-insensitive substring match on name or NIP: typing '12' keeps an item whose NIP
            // is '0123'.
            if (!cari.isEmpty()) {

                if (!item.nama_lengkap.toLowerCase().contains(cari) &&
                        !item.nip.toLowerCase().contains(cari))
                    continue;
            }

            // Together with the end check, this keeps requests whose period touches the chosen
            // range. An item is dropped only when both its dates lie before the start, or both lie
            // after the end. With a range from day 10 to day 20 of one month, a request from day 5
            // to day 12 stays, and one from day 1 to day 8 is dropped.
            if (!startDate.isEmpty()) {

                if (item.tanggal_mulai.compareTo(startDate) < 0 &&
                        item.tanggal_selesai.compareTo(startDate) < 0)
                    continue;
            }

            if (!endDate.isEmpty()) {

                if (item.tanggal_mulai.compareTo(endDate) > 0 &&
                        item.tanggal_selesai.compareTo(endDate) > 0)
                    continue;
            }

            izinList.add(item);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns '' for no selection or a placeholder entry. The placeholder check works on trimmed
     * lowercase text, but a real value is returned untrimmed and in its original case, so
     * filterData compares it exactly.
     */
    private String getSelectedString(Spinner spinner) {

        Object item = spinner.getSelectedItem();

        if (item == null) return "";

        String text = item.toString().trim().toLowerCase();

        // Both placeholder styles mean 'show all': the 'Tampilkan Semua ...' entries from
        // setupFilterOptions and any entry starting with '-- semua'.
        if (text.startsWith("tampilkan semua") ||
                text.startsWith("-- semua")) {

            return "";
        }

        return item.toString();
    }

    private void resetFilter() {

        // Index 0 is the placeholder that setupFilterOptions puts first in each spinner, so this
        // turns every spinner filter off.
        spinnerNama.setSelection(0);
        spinnerDivisi.setSelection(0);
        spinnerLokasi.setSelection(0);
        spinnerJenis.setSelection(0);
        spinnerStatus.setSelection(0);

        editCariNama.setText("");
        editTanggalStart.setText("");
        editTanggalEnd.setText("");

        // Clearing the fields alone would not refresh the table; this restores the full list.
        tampilkanSemua();
    }

    private void showDatePicker(EditText target) {

        // The dialog opens on today's date.
        Calendar c = Calendar.getInstance();

        // DatePicker months run 0 to 11, hence month + 1. Zero padding gives fixed-width text,
        // e.g. month 0 and day 5 end as '-01-05', which keeps the string comparisons in filterData
        // in date order.
        DatePickerDialog dialog = new DatePickerDialog(
                this,
                (view, year, month, day) ->
                        target.setText(String.format("%04d-%02d-%02d", year, month + 1, day)),
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
        );

        dialog.show();
    }

    /**
     * Each spinner lists a placeholder first, then each distinct non-null value in order of first
     * appearance in allData; the status choices are a fixed set instead.
     */
    private void setupFilterOptions() {

        List<String> namaList = new ArrayList<>();
        List<String> divisiList = new ArrayList<>();
        List<String> lokasiList = new ArrayList<>();
        List<String> jenisList = new ArrayList<>();

        List<String> statusList = new ArrayList<>(
                Arrays.asList(
                        "Tampilkan Semua Status",
                        "pending",
                        "approved",
                        "rejected"));

        namaList.add("Tampilkan Semua Pegawai");

        divisiList.add("Tampilkan Semua Divisi");

        lokasiList.add("Tampilkan Semua Lokasi");

        jenisList.add("Tampilkan Semua Jenis");

        // List.contains is a linear scan, so building these lists costs time proportional to
        // records times distinct values.
        for (IzinModel item : allData) {

            if (item.nama_lengkap != null &&
                    !namaList.contains(item.nama_lengkap))
                namaList.add(item.nama_lengkap);

            if (item.divisi_nama != null &&
                    !divisiList.contains(item.divisi_nama))
                divisiList.add(item.divisi_nama);

            if (item.lokasi_nama != null &&
                    !lokasiList.contains(item.lokasi_nama))
                lokasiList.add(item.lokasi_nama);

            if (item.jenis != null &&
                    !jenisList.contains(item.jenis))
                jenisList.add(item.jenis);
        }

        // Setting a new adapter drops the previous selection, so after a reload each spinner shows
        // its placeholder again.
        spinnerNama.setAdapter(
                new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item,
                        namaList));

        spinnerDivisi.setAdapter(
                new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item,
                        divisiList));

        spinnerLokasi.setAdapter(
                new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item,
                        lokasiList));

        spinnerJenis.setAdapter(
                new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item,
                        jenisList));

        spinnerStatus.setAdapter(
                new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item,
                        statusList));

        // Shows the full list, matching the spinners that were just set back to their
        // placeholders.
        tampilkanSemua();
    }

    /**
     * Any action other than 'approve' goes to the reject endpoint.
     */
    private void handleAction(String id, String action) {

        progressBar.setVisibility(View.VISIBLE);

        String url = "approve".equals(action) ? "/api/admin/approve-izin/" + id :
                "/api/admin/reject-izin/" + id;

        OkHttpClient client = new OkHttpClient();

        // The POST body is empty; the request id travels in the path.
        Request request = new Request.Builder()
                .url("https://attendance.example" + url)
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

                    // After a success, the whole list is fetched again, which also rebuilds the
                    // spinners and shows everything unfiltered, while the search and date fields
                    // keep their text.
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
     * Builds a centered toast view in code instead of using the default toast layout.
     */
    private void showCenterToast(String message) {
        LinearLayout layout = new LinearLayout(this);
        // 50 dp converted to pixels: on a screen with density 2.0 this is 100 px on each side.
        int padding = (int) (50 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF323232); // Dark grey
        // The corner radius is in raw pixels, not scaled by density.
        shape.setCornerRadius(40);
        layout.setBackground(shape);

        TextView textView = new TextView(this);
        textView.setText(message);
        // 24 sp, which equals 24 dp here because attachBaseContext fixes fontScale at 1.0.
        textView.setTextSize(24);
        textView.setTextColor(0xFFFFFFFF);
        textView.setGravity(Gravity.CENTER);
        layout.addView(textView);

        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
