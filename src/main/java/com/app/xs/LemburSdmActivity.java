/*
 * Shows every overtime (lembur) request fetched from the server in a scrolling table, with
 * spinner, text and date filters and approve/reject actions for each row. loadData fetches the
 * JSON on a background thread and parses it into LemburModel rows. On the UI thread it then fills
 * allData, rebuilds the spinner choices from those rows and copies every row into lemburList, the
 * list the adapter draws. filterData and resetFilter only rebuild lemburList from allData and
 * never touch the network. An approve or reject POST that succeeds calls loadData again, which
 * rebuilds the spinners and so clears any filter the user had picked.
 */
package com.app.xs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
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

public class LemburSdmActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    ProgressBar progressBar;
    Button btnKembali, btnReset;
    Button btnFilter;
    LemburSdmAdapter adapter;
    Spinner spinnerNama;
    Spinner spinnerDivisi;
    Spinner spinnerLokasi;
    Spinner spinnerOvertime;
    Spinner spinnerStatus;
    EditText editCariNama;
    EditText editTanggalStart;
    EditText editTanggalEnd;
    TextView txtJudul;

    /**
     * Full result of the last successful load. It is written only on the UI thread inside
     * loadData's callback, and the filters read it but never change it.
     */
    final List<LemburModel> allData = new ArrayList<>();
    /**
     * The same list instance the adapter holds, so it is cleared and refilled in place rather than
     * reassigned; reassigning would leave the adapter drawing the old list.
     */
    final List<LemburModel> lemburList = new ArrayList<>();

    /**
     * Sent as a Bearer token on every request. It is read once in onCreate, so a token saved later
     * is not seen until the activity is recreated.
     */
    String token;

    /**
     * Receives the overtime_id of the tapped row from the adapter and turns it into the matching
     * server action.
     */
    private final LemburSdmAdapter.OnLemburActionListener actionListener =
            new LemburSdmAdapter.OnLemburActionListener() {

                @Override
                public void onApprove(int id) {
                    handleAction(id, "approve");
                }

                @Override
                public void onReject(int id) {
                    handleAction(id, "reject");
                }
            };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the base configuration and pins fontScale to 1.0, so the system font-size setting
        // does not scale the sp text in this screen, including the 24 sp toast text.
        Configuration config = new Configuration(
                newBase.getResources().getConfiguration()
        );
        config.fontScale = 1.0f;
        Context context = newBase.createConfigurationContext(config);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lembur_sdm);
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

        SyncHorizontalScrollView headerScroll =
                findViewById(R.id.headerScroll);
        SyncHorizontalScrollView dataScroll =
                findViewById(R.id.dataScroll);


        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter keeps a reference to lemburList, so later changes to that list show up only
        // after notifyDataSetChanged.
        adapter = new LemburSdmAdapter(
                lemburList,
                actionListener
        );

        recyclerView.setAdapter(adapter);

        // Each scroll view is registered as the other's partner, in both directions, so the header
        // row and the data rows are linked both ways.
        headerScroll.setPartner(dataScroll);
        dataScroll.setPartner(headerScroll);

        SharedPreferences prefs =
                getSharedPreferences(
                        "app_session",
                        MODE_PRIVATE
                );

        // Falls back to an empty string, which still produces the header "Bearer " with nothing
        // after it.
        token = prefs.getString("token", "");

        if (txtJudul != null) {
            txtJudul.setText("Daftar Pengajuan Lembur Pegawai");
        }

        btnKembali.setOnClickListener(v -> finish());

        editTanggalStart.setOnClickListener(v ->
                showDatePicker(editTanggalStart)
        );

        editTanggalEnd.setOnClickListener(v ->
                showDatePicker(editTanggalEnd)
        );

        btnFilter.setOnClickListener(v -> filterData());
        btnReset.setOnClickListener(v -> resetFilter());

        // Starts the first fetch; until its callback runs, the spinners have no adapters and the
        // list is empty.
        loadData();
    }

    /**
     * Shows the progress bar, sends an authorized GET for all overtime rows, and handles the reply
     * asynchronously. Every path in the callback hides the progress bar again, and all view work
     * is posted back to the UI thread.
     */
    private void loadData() {

        progressBar.setVisibility(View.VISIBLE);

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url("https://absensi.example/api/sdm/lembur-all")
                .addHeader(
                        "Authorization",
                        "Bearer " + token
                )
                .build();

        // enqueue runs both callbacks on an OkHttp worker thread, which is why every view or list
        // change below goes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(
                    @NonNull Call call,
                    @NonNull IOException e
            ) {

                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("Gagal load data");
                });
            }

            @Override
            public void onResponse(
                    @NonNull Call call,
                    @NonNull Response response
            ) throws IOException {

                // The body is read on the worker thread before anything is posted, and it is read
                // whether or not the status code is a success.
                String res = response.body().string();

                // The progress bar is hidden for any HTTP response, success or error, before the
                // status is checked.
                runOnUiThread(() ->
                        progressBar.setVisibility(View.GONE)
                );
                System.out.println("Response API: " + res);
                Log.e("API_DEBUG", "Response: " + res);
                // For a non-2xx status, allData and the table stay unchanged and only the "Gagal
                // memproses" toast is shown.
                if (response.isSuccessful()) {

                    try {

                        // The root must be a JSON object; an array or plain value makes
                        // getAsJsonObject throw, which leads to the "Format Data Error" toast.
                        JsonObject obj =
                                JsonParser.parseString(res)
                                        .getAsJsonObject();

                        JsonArray arr;

                        // A reply without a "lembur" key parses as an empty array, so a successful
                        // response of that kind empties the table.
                        if (obj.has("lembur")) {

                            arr =
                                    obj.getAsJsonArray(
                                            "lembur"
                                    );

                        } else {

                            arr = new JsonArray();

                        }

                        // Rows are parsed into a local list on the network thread and moved into
                        // allData on the UI thread; the adapter keeps showing old rows until
                        // tampilkanSemua runs there.
                        List<LemburModel> parsed = new ArrayList<>();

                        for (JsonElement e : arr) {

                            // Each array element must be a JSON object; anything else throws and
                            // the whole load falls to the format error toast, leaving allData
                            // as it was.
                            JsonObject o =
                                    e.getAsJsonObject();

                            LemburModel m =
                                    new LemburModel();

                            // The safeGet helpers turn a missing key or a JSON null into 0, 0.0 or
                            // "", so these model fields are never null after parsing.
                            m.overtime_id = safeGetInt(o,
                                    "overtime_id"
                            );
                            m.nip = safeGetString(o,
                                    "nip"
                            );
                            m.overtime = safeGetString(o,
                                    "overtime"
                            );
                            m.tanggal_in = safeGetString(o,
                                    "tanggal_in"
                            );
                            m.tanggal_out = safeGetString(o,
                                    "tanggal_out"
                            );
                            m.jam_in = safeGetString(o,
                                    "jam_in"
                            );
                            m.jam_out = safeGetString(o,
                                    "jam_out"
                            );
                            m.jumlah_jam = safeGetDouble(o,
                                    "jumlah_jam"
                            );
                            m.keterangan = safeGetString(o,
                                    "keterangan"
                            );
                            m.status = safeGetString(o,
                                    "status"
                            );

                            // Two reply shapes are accepted: person data nested under a "user"
                            // object, or flat *_nama fields on the row itself.
                            if (o.has("user") &&
                                    o.get("user").isJsonObject()) {

                                JsonObject u =
                                        o.getAsJsonObject(
                                                "user"
                                        );

                                m.nama_lengkap =
                                        safeGetString(u, "nama_lengkap");

                                // Divisi, jabatan and lokasi are read only when their sub-object
                                // exists, and lokasi's name is under the key "lokasi_nama" rather
                                // than "nama".
                                if (u.has("divisi") &&
                                        u.get("divisi").isJsonObject()) {

                                    m.divisi_nama =
                                            safeGetString(u.getAsJsonObject("divisi"), "nama");
                                }

                                if (u.has("jabatan") &&
                                        u.get("jabatan").isJsonObject()) {

                                    m.jabatan_nama =
                                            safeGetString(u.getAsJsonObject("jabatan"), "nama");
                                }

                                if (u.has("lokasi") &&
                                        u.get("lokasi").isJsonObject()) {

                                    m.lokasi_nama =
                                            safeGetString(u.getAsJsonObject("lokasi"), "lokasi_nama");
                                }


                            } else {

                                // In the flat shape all four person fields go through
                                // safeGetString, so missing ones become "" rather than staying
                                // unset.
                                m.nama_lengkap =
                                        safeGetString(o, "nama_lengkap");

                                m.divisi_nama =
                                        safeGetString(o, "divisi_nama");

                                m.jabatan_nama =
                                        safeGetString(o, "jabatan_nama");

                                m.lokasi_nama =
                                        safeGetString(o, "lokasi_nama");
                            }

                            // The name of whoever last changed the request comes from the
                            // "updater" object. When that object is absent, updater_nama is not
                            // set here, and the adapter shows "-".
                            if (o.has("updater") &&
                                    o.get("updater").isJsonObject()) {

                                JsonObject u =
                                        o.getAsJsonObject("updater");

                                m.updater_nama =
                                        safeGetString(u, "nama_lengkap");
                            }

                            parsed.add(m);
                        }

                        // allData is swapped and the spinners are rebuilt in one UI-thread step,
                        // so filterData cannot run against a half-filled list.
                        runOnUiThread(() -> {
                            allData.clear();
                            allData.addAll(parsed);

                            setupFilterOptions();
                            tampilkanSemua();

                        });

                    } catch (Exception e) {

                        runOnUiThread(() ->
                                showCenterToast("Format Data Error")
                        );
                    }

                } else {

                    runOnUiThread(() ->
                            showCenterToast("Gagal memproses")
                    );
                }
            }
        });
    }

    /**
     * Returns the value as a string, or "" when the key is missing or JSON null. A nested object
     * as the value makes Gson's getAsString throw, which the caller's catch reports as a format
     * error.
     */
    private String safeGetString(JsonObject obj, String key) {
        if (obj.has(key) && !obj.get(key).isJsonNull()) {
            return obj.get(key).getAsString();
        }
        return "";
    }

    /**
     * Same rule as safeGetString with 0 as the default; a JSON string that is not a number throws
     * NumberFormatException.
     */
    private double safeGetDouble(JsonObject obj, String key) {
        if (obj.has(key) && !obj.get(key).isJsonNull()) {
            return obj.get(key).getAsDouble();
        }
        return 0;
    }

    /**
     * Like safeGetDouble but truncating to int; a value of 0 here means the row had no usable
     * overtime_id.
     */
    private int safeGetInt(JsonObject obj, String key) {
        if (obj.has(key) && !obj.get(key).isJsonNull()) {
            return obj.get(key).getAsInt();
        }
        return 0;
    }

    /**
     * Shows all loaded rows by copying allData into the adapter's list; used after a load and
     * after a reset.
     */
    private void tampilkanSemua() {

        lemburList.clear();

        lemburList.addAll(allData);

        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds lemburList from allData, keeping a row only if it passes every active filter. An
     * empty value means no filter; each spinner's placeholder and an empty text field give one.
     */
    private void filterData() {
        String nama = getSelectedString(spinnerNama);
        String divisi = getSelectedString(spinnerDivisi);
        String lokasi = getSelectedString(spinnerLokasi);
        String overtime = getSelectedString(spinnerOvertime);
        String status = getSelectedString(spinnerStatus);
        String cari = editCariNama.getText().toString().trim().toLowerCase();
        String start = editTanggalStart.getText().toString().trim();
        String end = editTanggalEnd.getText().toString().trim();

        lemburList.clear();

        for (LemburModel m : allData) {
            // nama_lengkap, overtime, status, nip and the dates are always non-null after parsing,
            // which is why they can be the receiver of equals and compareTo here.
            if (!nama.isEmpty() && !m.nama_lengkap.equals(nama)) continue;
            // divisi_nama and lokasi_nama stay null when the nested user object lacks them
            if (!divisi.isEmpty() && !divisi.equals(m.divisi_nama)) continue;
            if (!lokasi.isEmpty() && !lokasi.equals(m.lokasi_nama)) continue;
            // Spinner matches are exact and case-sensitive, so the status choices "pending",
            // "approved" and "rejected" only match rows whose status has exactly that spelling.
            if (!overtime.isEmpty() && !m.overtime.equals(overtime)) continue;
            if (!status.isEmpty() && !m.status.equals(status)) continue;

            // The free-text search is case-insensitive and matches a substring of either the full
            // name or the NIP.
            if (!cari.isEmpty()) {
                if (!m.nama_lengkap.toLowerCase().contains(cari) &&
                        !m.nip.toLowerCase().contains(cari)) {
                    continue;
                }
            }

            // Dates are compared as strings, which orders correctly only when both sides use the
            // zero-padded year-month-day format the date picker writes. A row is dropped only when
            // both its start and end fall before start, so a request spanning the start date is
            // kept.
            if (!start.isEmpty()) {
                if (m.tanggal_in.compareTo(start) < 0 &&
                        m.tanggal_out.compareTo(start) < 0) continue;
            }
            // By the same rule, a row is dropped only when both its dates fall after end.
            if (!end.isEmpty()) {
                if (m.tanggal_in.compareTo(end) > 0 &&
                        m.tanggal_out.compareTo(end) > 0) continue;
            }
            lemburList.add(m);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Turns the selected spinner item into a filter value, or into "" when nothing is selected or
     * the item is a "Tampilkan Semua ..." or "-- Semua" placeholder (prefix checked without regard
     * to case or surrounding spaces).
     */
    private String getSelectedString(Spinner spinner) {
        Object item = spinner.getSelectedItem();
        if (item == null) return "";
        String text = item.toString().trim().toLowerCase();
        if (text.startsWith("tampilkan semua") || text.startsWith("-- semua")) {
            return "";
        }
        // Returns the untrimmed text in its original case, because the filters compare it exactly
        // against model fields.
        return item.toString();
    }

    /**
     * Index 0 is the placeholder that setupFilterOptions puts first in every spinner, so selecting
     * it turns that filter off before all rows are shown again.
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

    /**
     * Opens a date picker set to today and writes the chosen date into target as text; filtering
     * only happens when the filter button is pressed.
     */
    private void showDatePicker(EditText target) {

        Calendar c =
                Calendar.getInstance();

        DatePickerDialog dialog =
                new DatePickerDialog(
                        this,
                        (
                                view,
                                year,
                                month,
                                day
                        ) -> {
                            // DatePickerDialog reports months from 0, hence month + 1. Zero
                            // padding keeps the text sortable as a string; the ninth day of the
                            // third month becomes "…-03-09".
                            String date =
                                    String.format(
                                            "%04d-%02d-%02d",
                                            year,
                                            month + 1,
                                            day
                                    );
                            target.setText(date);
                        },
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH)
                );
        dialog.show();
    }

    /**
     * Builds each spinner's choices from the loaded rows: a placeholder first, then each distinct
     * value in the order it first appears in allData.
     */
    private void setupFilterOptions() {
        List<String> namaList = new ArrayList<>();
        List<String> divisiList = new ArrayList<>();
        List<String> lokasiList = new ArrayList<>();
        List<String> overtimeList = new ArrayList<>();
        // Status choices are fixed instead of taken from the data, so a status outside these three
        // cannot be picked as a filter.
        List<String> statusList = new ArrayList<>(Arrays.asList(
                "Tampilkan Semua Status",
                "pending",
                "approved",
                "rejected"
        ));
        namaList.add("Tampilkan Semua Pegawai");
        divisiList.add("Tampilkan Semua Divisi");
        lokasiList.add("Tampilkan Semua Lokasi");
        overtimeList.add("Tampilkan Semua Judul");

        // contains keeps one entry per distinct value; an empty string from a row that lacks that
        // field is not null, so it also gets its own entry.
        for (LemburModel m : allData) {
            if (m.nama_lengkap != null && !namaList.contains(m.nama_lengkap))
                namaList.add(m.nama_lengkap);
            if (m.divisi_nama != null && !divisiList.contains(m.divisi_nama))
                divisiList.add(m.divisi_nama);
            if (m.lokasi_nama != null && !lokasiList.contains(m.lokasi_nama))
                lokasiList.add(m.lokasi_nama);
            if (m.overtime != null && !overtimeList.contains(m.overtime))
                overtimeList.add(m.overtime);
        }

        // Setting new adapters returns each spinner to its first item, the placeholder, which is
        // why a reload clears any selection the user had made.
        spinnerNama.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, namaList));
        spinnerDivisi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, divisiList));
        spinnerLokasi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, lokasiList));
        spinnerOvertime.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, overtimeList));
        spinnerStatus.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, statusList));
        tampilkanSemua();
    }

    /**
     * Sends the approve or reject request for one overtime_id and, on success, reloads the whole
     * list so the row shows its new status and loses its buttons.
     */
    private void handleAction(
            int id,
            String type
    ) {

        progressBar.setVisibility(View.VISIBLE);

        // Any type other than exactly "approve" goes to the reject endpoint.
        String endpoint =
                "approve".equals(type) ?
                        "/api/sdm/approve-lembur/" + id :
                        "/api/sdm/reject-lembur/" + id;

        OkHttpClient client =
                new OkHttpClient();

        // The action is a POST with an empty body and no content type; the id in the path selects
        // the request.
        Request request =
                new Request.Builder()
                        .url("https://absensi.example" + endpoint)
                        .addHeader(
                                "Authorization",
                                "Bearer " + token
                        )
                        .post(
                                RequestBody.create(
                                        new byte[0],
                                        null
                                )
                        )
                        .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(
                    @NonNull Call call,
                    @NonNull IOException e
            ) {

                runOnUiThread(() -> {
                    progressBar.setVisibility(
                            View.GONE
                    );
                    showCenterToast(
                            "Gagal memproses"
                    );
                });
            }

            @Override
            public void onResponse(
                    @NonNull Call call,
                    @NonNull Response response
            ) throws IOException {

                runOnUiThread(() ->
                        progressBar.setVisibility(
                                View.GONE
                        )
                );

                // The progress bar is hidden first in a separate post; a success shows a toast and
                // then calls loadData, which shows the progress bar again during the refetch.
                if (response.isSuccessful()) {

                    runOnUiThread(() -> {
                        showCenterToast(
                                "Berhasil diproses"
                        );
                        loadData();
                    });

                } else {

                    runOnUiThread(() ->
                            showCenterToast(
                                    "Gagal Memproses"
                            )
                    );
                }
            }
        });
    }

    /**
     * Shows msg in a custom toast at the screen center: white 24 sp text on a black rounded box.
     */
    private void showCenterToast(String msg) {
        LinearLayout layout = new LinearLayout(this);
        // Converts 50 dp to pixels for the padding; on a screen with density 2.0 that is 100 px on
        // each side. The 40 corner radius below is in raw pixels.
        int px = (int) (50 * getResources().getDisplayMetrics().density);
        layout.setPadding(px, px, px, px);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF000000);
        bg.setCornerRadius(40);
        layout.setBackground(bg);

        TextView text = new TextView(this);
        text.setText(msg);
        text.setTextSize(24);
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
