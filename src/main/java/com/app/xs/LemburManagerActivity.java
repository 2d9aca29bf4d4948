/*
 * Shows a manager's list of overtime requests, lets the manager filter it, and lets them approve
 * or reject pending ones. loadData fetches the list with the session token over OkHttp and parses
 * each JSON row into a LemburModel off the UI thread. Then, on the UI thread, it replaces allData,
 * rebuilds the spinner choices and shows every row. Filtering and resetting never refetch; they
 * rebuild lemburList, the list the adapter holds, from allData. Approve and reject clicks come
 * back from the adapter through actionListener and are posted to the server; on success they
 * trigger loadData again, so the list and the filter choices reflect the new state.
 */
package com.app.xs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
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

public class LemburManagerActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    ProgressBar progressBar;

    Button btnKembali, btnReset, btnFilter;
    Spinner spinnerNama, spinnerDivisi,
            spinnerLokasi, spinnerOvertime,
            spinnerStatus;

    EditText editCariNama,
            editTanggalStart, editTanggalEnd;
    TextView txtJudul;

    /**
     * Session token read once in onCreate from the app_session preferences and sent as a Bearer
     * header on every request made here; it falls back to an empty string when nothing is stored.
     */
    String token;

    LemburManagerAdapter adapter;

    /**
     * Every row from the last successful load. Only the UI-thread step of loadData replaces it,
     * and filterData, tampilkanSemua and setupFilterOptions read it without changing it.
     */
    final List<LemburModel> allData = new ArrayList<>();
    /**
     * The very list instance handed to the adapter in onCreate. It must be cleared and refilled in
     * place rather than reassigned, or the adapter would keep showing the old list; each change is
     * followed by notifyDataSetChanged.
     */
    final List<LemburModel> lemburList = new ArrayList<>();

    /**
     * Copies the system configuration with fontScale pinned to 1.0 and attaches a context built
     * from it. Text on this screen therefore keeps the sp sizes from layouts and code, whatever
     * font-size setting the user has chosen.
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        Configuration configuration =
                new Configuration(newBase.getResources().getConfiguration());

        configuration.fontScale = 1.0f;

        Context ctx =
                newBase.createConfigurationContext(configuration);

        super.attachBaseContext(ctx);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lembur_manager);

        recyclerView =
                findViewById(R.id.recyclerView);

        progressBar =
                findViewById(R.id.progressBar);

        btnKembali =
                findViewById(R.id.btnKembali);

        btnReset =
                findViewById(R.id.btnReset);

        btnFilter =
                findViewById(R.id.btnFilter);

        spinnerNama =
                findViewById(R.id.spinnerNama);

        spinnerDivisi =
                findViewById(R.id.spinnerDivisi);

        spinnerLokasi =
                findViewById(R.id.spinnerLokasi);

        spinnerOvertime =
                findViewById(R.id.spinnerOvertime);

        spinnerStatus =
                findViewById(R.id.spinnerStatus);

        editCariNama =
                findViewById(R.id.editCariNama);

        editTanggalStart =
                findViewById(R.id.editTanggalStart);

        editTanggalEnd =
                findViewById(R.id.editTanggalEnd);

        txtJudul = findViewById(R.id.txtJudul);


        SyncHorizontalScrollView headerScroll =
                findViewById(R.id.headerScroll);

        SyncHorizontalScrollView dataScroll =
                findViewById(R.id.dataScroll);

        recyclerView.setLayoutManager(
                new LinearLayoutManager(this)
        );

        // The adapter is built around lemburList itself, which is still empty here; rows only
        // appear after loadData completes.
        adapter =
                new LemburManagerAdapter(
                        lemburList,
                        actionListener
                );

        recyclerView.setAdapter(adapter);

        // Each scroll view is given the other as its partner, so the header and the row area are
        // paired in both directions.
        headerScroll.setPartner(dataScroll);

        dataScroll.setPartner(headerScroll);

        token =
                getSharedPreferences(
                        "app_session",
                        MODE_PRIVATE
                ).getString("token", "");

        // The title is set only when the layout provides that view.
        if (txtJudul != null) {
            txtJudul.setText(
                    "Daftar Pengajuan Lembur Pegawai"
            );
        }

        btnKembali.setOnClickListener(
                v -> finish()
        );

        editTanggalStart.setOnClickListener(
                v -> showDatePicker(editTanggalStart)
        );

        editTanggalEnd.setOnClickListener(
                v -> showDatePicker(editTanggalEnd)
        );

        btnFilter.setOnClickListener(
                v -> filterData()
        );

        btnReset.setOnClickListener(
                v -> resetFilter()
        );

        // The first fetch starts at the end of setup, once the adapter, the listeners and the
        // token are all in place.
        loadData();
    }

    // ================= LOAD =================
    private void loadData() {

        // Shows the progress bar; both callbacks below hide it again on the UI thread, whatever
        // the outcome.
        progressBar.setVisibility(
                ProgressBar.VISIBLE
        );

        OkHttpClient client =
                new OkHttpClient();

        Request request =
                new Request.Builder()
                        .url(
                                "https://app.example/api/manager/lembur"
                        )
                        .addHeader(
                                "Authorization",
                                "Bearer " + token
                        )
                        .build();

        // enqueue runs the call on an OkHttp worker thread. Both callbacks therefore route every
        // view change through runOnUiThread.
        client.newCall(request).enqueue(
                new Callback() {

                    @Override
                    public void onFailure(
                            @NonNull Call call,
                            @NonNull IOException e
                    ) {

                        runOnUiThread(() -> {

                            progressBar.setVisibility(
                                    ProgressBar.GONE
                            );

                            showCenterToast(
                                    "Gagal load data"
                            );
                        });
                    }

                    @Override
                    public void onResponse(
                            @NonNull Call call,
                            @NonNull Response response
                    ) throws IOException {

                        // string() reads the whole body into memory and can be consumed only once
                        // per response. It is read before the status check, but it is only parsed
                        // on success.
                        String body =
                                response.body().string();

                        runOnUiThread(() ->
                                progressBar.setVisibility(
                                        ProgressBar.GONE
                                )
                        );

                        // Any status outside 2xx goes to the else branch, which shows a generic
                        // failure toast and leaves the current list untouched.
                        if (response.isSuccessful()) {

                            try {

                                // Parsing throws if the body is not a JSON object. The catch below
                                // turns that, or any row of an unexpected shape, into a
                                // format-error toast, and allData keeps its previous rows.
                                JsonObject root =
                                        JsonParser.parseString(body)
                                                .getAsJsonObject();

                                // A missing lembur key is treated as an empty array, so the table
                                // ends up cleared rather than the load failing.
                                JsonArray data =
                                        root.has("lembur")
                                                ? root.getAsJsonArray("lembur")
                                                : new JsonArray();

                                // Rows are parsed into a local list on the background thread and
                                // moved into allData on the UI thread, where filtering reads it;
                                // the adapter is told to refresh afterwards there.
                                List<LemburModel> parsed = new ArrayList<>();

                                // Each element must be a JSON object; getAsJsonObject throws on
                                // anything else, which rejects the whole response, not just that
                                // row.
                                for (JsonElement element : data) {

                                    JsonObject obj =
                                            element.getAsJsonObject();

                                    LemburModel m =
                                            new LemburModel();

                                    // The safeGet helpers turn a missing key or a JSON null into
                                    // 0, "" or 0.0. Fields filled straight from obj are therefore
                                    // never null on rows built here.
                                    m.overtime_id =
                                            safeGetInt(obj, "overtime_id");

                                    m.nip =
                                            safeGetString(obj, "nip");

                                    m.overtime =
                                            safeGetString(obj, "overtime");

                                    m.tanggal_in =
                                            safeGetString(obj, "tanggal_in");

                                    m.tanggal_out =
                                            safeGetString(obj, "tanggal_out");

                                    m.jam_in =
                                            safeGetString(obj, "jam_in");

                                    m.jam_out =
                                            safeGetString(obj, "jam_out");

                                    m.jumlah_jam =
                                            safeGetDouble(obj, "jumlah_jam");

                                    m.keterangan =
                                            safeGetString(obj, "keterangan");

                                    m.status =
                                            safeGetString(obj, "status");

                                    // =================== USER RELATION ===================
                                    if (obj.has("user") && obj.get("user").isJsonObject()) {

                                        // In the nested form, names come from user and from its
                                        // divisi, jabatan and lokasi objects. A sub-object that is
                                        // missing or not an object leaves that name null, whereas
                                        // the flat fallback below always sets at least an empty
                                        // string.
                                        JsonObject userObj =
                                                obj.getAsJsonObject("user");

                                        m.nama_lengkap =
                                                safeGetString(userObj, "nama_lengkap");

                                        // divisi
                                        if (userObj.has("divisi") &&
                                                userObj.get("divisi").isJsonObject()) {

                                            m.divisi_nama =
                                                    safeGetString(
                                                            userObj.getAsJsonObject("divisi"),
                                                            "nama"
                                                    );
                                        }

                                        // jabatan
                                        if (userObj.has("jabatan") &&
                                                userObj.get("jabatan").isJsonObject()) {

                                            m.jabatan_nama =
                                                    safeGetString(
                                                            userObj.getAsJsonObject("jabatan"),
                                                            "nama"
                                                    );
                                        }

                                        // lokasi
                                        if (userObj.has("lokasi") &&
                                                userObj.get("lokasi").isJsonObject()) {

                                            // The lokasi object is read by its lokasi_nama key,
                                            // not by nama as divisi and jabatan are.
                                            m.lokasi_nama =
                                                    safeGetString(
                                                            userObj.getAsJsonObject("lokasi"),
                                                            "lokasi_nama"
                                                    );
                                        }

                                    } else {

                                        // fallback kalau API flat
                                        m.nama_lengkap =
                                                safeGetString(obj, "nama_lengkap");

                                        m.divisi_nama =
                                                safeGetString(obj, "divisi_nama");

                                        m.jabatan_nama =
                                                safeGetString(obj, "jabatan_nama");

                                        m.lokasi_nama =
                                                safeGetString(obj, "lokasi_nama");
                                    }

                                    // updater
                                    if (obj.has("updater") &&
                                            obj.get("updater").isJsonObject()) {

                                        // updater_nama stays null when no updater object is
                                        // present; the adapter then shows - in the approver
                                        // column.
                                        JsonObject up =
                                                obj.getAsJsonObject("updater");

                                        m.updater_nama =
                                                safeGetString(up, "nama_lengkap");
                                    }

                                    parsed.add(m);
                                }

                                // setupFilterOptions must run after allData is refilled, because
                                // it builds the spinner choices from it. Giving the spinners new
                                // adapters also drops any earlier filter selection, so the full
                                // list is shown.
                                runOnUiThread(() -> {
                                    allData.clear();
                                    allData.addAll(parsed);
                                    setupFilterOptions();
                                    tampilkanSemua();
                                });

                            } catch (Exception e) {

                                // Any exception during parsing lands here, including a nested
                                // value that cannot be read as the requested type.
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
                }
        );
    }

    /**
     * Returns "" for a missing key or a JSON null. A number or boolean primitive is returned as
     * its text, while a nested object value makes getAsString throw and aborts the load.
     */
    private String safeGetString(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull()
                ? obj.get(key).getAsString()
                : "";
    }

    /**
     * Returns 0.0 for a missing key or a JSON null. A numeric string such as "2.5" is also parsed
     * by getAsDouble, but non-numeric text throws NumberFormatException.
     */
    private double safeGetDouble(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull()
                ? obj.get(key).getAsDouble()
                : 0.0;
    }

    /**
     * Returns 0 for a missing key or a JSON null. That 0 is what the approve and reject buttons
     * later pass on as the row id.
     */
    private int safeGetInt(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull()
                ? obj.get(key).getAsInt()
                : 0;
    }

    // ================= FILTER =================
    private void tampilkanSemua() {
        // Copies every loaded row into the displayed list and ignores the current filter inputs.
        // notifyDataSetChanged redraws all rows, since no finer change is tracked.
        lemburList.clear();
        lemburList.addAll(allData);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the five spinners, the keyword and the two date fields, then keeps the rows of allData
     * that pass every active filter; an empty value means that filter is off.
     */
    private void filterData() {

        String nama =
                getSelectedString(spinnerNama);

        String divisi =
                getSelectedString(spinnerDivisi);

        String lokasi =
                getSelectedString(spinnerLokasi);

        String overtime =
                getSelectedString(spinnerOvertime);

        String status =
                getSelectedString(spinnerStatus);

        // The keyword is lowercased and matched as a substring of the lowercased name or NIP. For
        // example, "ani" keeps a row whose name is "Daniel".
        String keyword =
                editCariNama.getText()
                        .toString()
                        .trim()
                        .toLowerCase();

        // The date bounds are compared as text. That follows calendar order for zero-padded
        // year-month-day values like those showDatePicker writes.
        String tanggalStart =
                editTanggalStart.getText()
                        .toString().trim();

        String tanggalEnd =
                editTanggalEnd.getText()
                        .toString().trim();

        // Cleared in place before the refill, because the adapter holds this same list.
        lemburList.clear();

        for (LemburModel m : allData) {

            // A row is skipped as soon as any active filter rejects it. Spinner values need an
            // exact, case-sensitive equals match. The keyword rejects only when neither the name
            // nor the NIP contains it. The date checks reject only when both tanggal_in and
            // tanggal_out fall outside the same bound, so a row is kept if at least one date is on
            // or after the start and at least one is on or before the end.
            if (
                    (!nama.isEmpty() &&
                            !m.nama_lengkap.equals(nama))

                            || (!divisi.isEmpty() &&
                            !divisi.equals(m.divisi_nama))

                            || (!lokasi.isEmpty() &&
                            !lokasi.equals(m.lokasi_nama))

                            || (!overtime.isEmpty() &&
                            !m.overtime.equals(overtime))

                            || (!status.isEmpty() &&
                            !m.status.equals(status))

                            || (!keyword.isEmpty() &&
                            !m.nama_lengkap
                                    .toLowerCase()
                                    .contains(keyword) &&
                            !m.nip
                                    .toLowerCase()
                                    .contains(keyword))

                            || (!tanggalStart.isEmpty() &&
                            m.tanggal_in.compareTo(tanggalStart) < 0 &&
                            m.tanggal_out.compareTo(tanggalStart) < 0)

                            || (!tanggalEnd.isEmpty() &&
                            m.tanggal_in.compareTo(tanggalEnd) > 0 &&
                            m.tanggal_out.compareTo(tanggalEnd) > 0)
            ) {
                continue;
            }

            lemburList.add(m);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Turns the spinner's current item into a filter value. It returns "" when nothing is
     * selected, or when the trimmed, lowercased text starts with tampilkan semua or -- semua, as
     * every first entry from setupFilterOptions does. Otherwise it returns the item text exactly
     * as shown, without trimming or lowercasing, which keeps the equals checks in filterData
     * exact.
     */
    private String getSelectedString(Spinner spinner) {

        Object value = spinner.getSelectedItem();

        if (value == null) {
            return "";
        }

        String text =
                value.toString()
                        .trim()
                        .toLowerCase();

        if (
                text.startsWith("tampilkan semua") ||
                        text.startsWith("-- semua")
        ) {
            return "";
        }

        return value.toString();
    }

    private void resetFilter() {

        // Index 0 is the show-all entry that each spinner gets in setupFilterOptions. The full
        // list is then shown directly, without going through filterData.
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
     * Opens a picker set to today and writes the chosen day into target as year-month-day with
     * zero padding. Calendar months are zero-based, so month index 0 is written as 01 and index 11
     * as 12.
     */
    private void showDatePicker(
            EditText target
    ) {

        Calendar calendar =
                Calendar.getInstance();

        new DatePickerDialog(
                this,
                (view, year, month, day) ->
                        target.setText(
                                String.format(
                                        "%04d-%02d-%02d",
                                        year,
                                        month + 1,
                                        day
                                )
                        ),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        ).show();
    }

    /**
     * Builds the spinner choices. Each spinner gets a show-all entry first, then the distinct
     * non-null values from allData in first-seen order. The status choices are a fixed list rather
     * than values collected from the data.
     */
    private void setupFilterOptions() {

        List<String> namaList =
                new ArrayList<>();

        List<String> divisiList =
                new ArrayList<>();

        List<String> lokasiList =
                new ArrayList<>();

        List<String> overtimeList =
                new ArrayList<>();

        // These status texts must equal the rows' status values exactly, because filterData
        // compares them with equals.
        List<String> statusList =
                new ArrayList<>(
                        Arrays.asList(
                                "Tampilkan Semua Status",
                                "pending",
                                "approved",
                                "rejected"
                        )
                );

        namaList.add(
                "Tampilkan Semua Pegawai"
        );

        divisiList.add(
                "Tampilkan Semua Divisi"
        );

        lokasiList.add(
                "Tampilkan Semua Lokasi"
        );

        overtimeList.add(
                "Tampilkan Semua Judul"
        );

        // An empty string from a flat row is not null, so it is kept as a choice. Picking it turns
        // that filter off, because getSelectedString returns "" for it.
        for (LemburModel m : allData) {

            if (
                    m.nama_lengkap != null &&
                            !namaList.contains(m.nama_lengkap)
            ) {
                namaList.add(m.nama_lengkap);
            }

            if (
                    m.divisi_nama != null &&
                            !divisiList.contains(m.divisi_nama)
            ) {
                divisiList.add(m.divisi_nama);
            }

            if (
                    m.lokasi_nama != null &&
                            !lokasiList.contains(m.lokasi_nama)
            ) {
                lokasiList.add(m.lokasi_nama);
            }

            if (
                    m.overtime != null &&
                            !overtimeList.contains(m.overtime)
            ) {
                overtimeList.add(m.overtime);
            }
        }

        // Setting a new adapter puts each spinner back on its first item, the show-all entry.
        spinnerNama.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        namaList
                )
        );

        spinnerDivisi.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        divisiList
                )
        );

        spinnerLokasi.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        lokasiList
                )
        );

        spinnerOvertime.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        overtimeList
                )
        );

        spinnerStatus.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        statusList
                )
        );

        // Shows every row, matching the show-all selections just set.
        tampilkanSemua();
    }

    /**
     * Declared as an initialized field, so it already exists when onCreate passes it to the
     * adapter. Each row button click arrives here with the row's overtime_id and is mapped to an
     * action word for handleAction.
     */
    private final LemburManagerAdapter
            .OnLemburActionListener actionListener =
            new LemburManagerAdapter.OnLemburActionListener() {

                @Override
                public void onApprove(int id) {
                    handleAction(id, "approve");
                }

                @Override
                public void onReject(int id) {
                    handleAction(id, "reject");
                }
            };

    /**
     * Any status other than approve is sent to the reject endpoint.
     */
    private void handleAction(
            int id,
            String status
    ) {

        progressBar.setVisibility(
                ProgressBar.VISIBLE
        );

        // For example, id 7 with approve gives /api/manager/approve-lembur/7.
        String endpoint =

                "approve".equals(status)
                        ? "/api/manager/approve-lembur/"
                        + id

                        : "/api/manager/reject-lembur/"
                        + id;

        OkHttpClient client =
                new OkHttpClient();

        // Sends a POST with an empty body and no media type; the id is carried only in the path.
        Request request =
                new Request.Builder()
                        .url(
                                "https://app.example" + endpoint
                        )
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

        client.newCall(request).enqueue(
                new Callback() {

                    @Override
                    public void onFailure(
                            @NonNull Call call,
                            @NonNull IOException e
                    ) {

                        // A network failure hides the progress bar and shows a toast; the list
                        // stays as it was.
                        runOnUiThread(() -> {

                            progressBar.setVisibility(
                                    ProgressBar.GONE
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

                        // The progress bar is hidden for any HTTP reply. Only a 2xx status calls
                        // loadData, which shows the bar again, refetches the list and rebuilds the
                        // filter choices, so any active filters are cleared.
                        runOnUiThread(() ->
                                progressBar.setVisibility(
                                        ProgressBar.GONE
                                )
                        );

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
                }
        );
    }

    /**
     * Builds a custom toast view in code: white text centered on a black box with rounded corners,
     * shown in the middle of the screen for the short duration.
     */
    private void showCenterToast(
            String msg
    ) {
        LinearLayout layout = new LinearLayout(this);
        // padding 50dp
        int padding = (int) (getResources().getDisplayMetrics().density * 50);
        // Density converts dp to pixels, so at density 2.0 the 50dp padding becomes 100 px on
        // every side; the int cast drops any fraction.
        layout.setPadding(padding, padding, padding, padding);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.BLACK);
        // The corner radius is given in pixels, not dp.
        bg.setCornerRadius(40);
        layout.setBackground(bg);

        TextView tv = new TextView(this);
        tv.setText(msg);
        // The size is in sp. With fontScale pinned to 1.0 in attachBaseContext, it renders the
        // same as 24dp here.
        tv.setTextSize(24);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);

        layout.addView(tv);

        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
