/*
 * Shows a supervisor the leave requests returned by one server endpoint and lets them narrow the
 * list with spinners, a name/NIP search box and a date range. It also sends approve or reject
 * calls for single requests. onCreate wires views and listeners and starts loadData, whose
 * callback parses JSON on the network thread; on the UI thread it then fills allData, rebuilds the
 * spinner choices in setupFilterOptions and copies everything into izinList. filterData and
 * resetFilter only rebuild izinList from allData and notify the adapter, without a new request.
 * handleAction posts to the server and, on success, calls loadData again, which rebuilds the
 * spinners and so drops any active filter.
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

/**
 * Supervisor screen listing leave requests. allData keeps the last full server result, and
 * izinList is the filtered view that the adapter holds by reference. Both lists are only touched
 * on the UI thread; onResponse parses into a local list first.
 */
public class IzinSupervisorActivity extends AppCompatActivity {

    /**
     * Bearer token read from the app_session preferences in onCreate; loadData and handleAction
     * both send it, so it must be set before loadData runs at the end of onCreate.
     */
    String token;

    RecyclerView recyclerView;
    ProgressBar progressBar;

    Button btnKembali, btnReset, btnFilter;
    Spinner spinnerNama, spinnerDivisi, spinnerLokasi, spinnerJenis, spinnerStatus;
    EditText editCariNama, editTanggalStart, editTanggalEnd;

    TextView txtJudul;

    final List<IzinModel> allData = new ArrayList<>();
    final List<IzinModel> izinList = new ArrayList<>();

    IzinSupervisorAdapter adapter;
    @Override
    protected void attachBaseContext(Context newBase) {

        // Copies the incoming configuration rather than editing it, forces fontScale to 1.0 and
        // builds a context from it before handing that to super, so resources resolved through
        // this activity, including sp text sizes, ignore the system font size; the swap happens
        // here because the base context is fixed once attached.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f;   // nonaktifkan pengaruh font settings
        Context context = newBase.createConfigurationContext(config);

        super.attachBaseContext(context);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_izin_supervisor);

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

        // actionListener is a field initialised at its declaration, so it already exists here even
        // though it is declared further down the class.
        adapter = new IzinSupervisorAdapter(izinList, actionListener);

        recyclerView.setAdapter(adapter);

        // Each scroll view gets the other as partner, linking the header row and the data rows in
        // both directions.
        headerScroll.setPartner(dataScroll);
        dataScroll.setPartner(headerScroll);

        SharedPreferences sp =
                getSharedPreferences("app_session", MODE_PRIVATE);

        token = sp.getString("token", "");

        // The null check lets the same code run with a layout that has no title view.
        if (txtJudul != null) {
            txtJudul.setText("Daftar Pengajuan Izin Pegawai");
        }

        btnKembali.setOnClickListener(v -> finish());

        editTanggalStart.setOnClickListener(v ->
                showDatePicker(editTanggalStart));

        editTanggalEnd.setOnClickListener(v ->
                showDatePicker(editTanggalEnd));

        btnFilter.setOnClickListener(v -> filterData());
        btnReset.setOnClickListener(v -> resetFilter());

        // Fetched once per creation; later refreshes come only from handleAction after a
        // successful approve or reject.
        loadData();
    }

    private void loadData() {

        // The progress bar is hidden again on every path of the callback: network failure, HTTP
        // error, and success, where it is hidden before parsing starts.
        progressBar.setVisibility(View.VISIBLE);

        // A new client is built per call; enqueue runs the request on OkHttp's background threads,
        // so every view change in the callbacks is posted with runOnUiThread.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url("https://attendance-server.example/api/supervisor/semua-pengajuan-divisi")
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
            public void onResponse(Call call, Response response)
                    throws IOException {

                // The body is read fully on the network thread before the status is checked, so
                // error responses are also read as text; the string is only parsed when the status
                // is 2xx.
                String res = response.body().string();

                runOnUiThread(() ->
                        progressBar.setVisibility(View.GONE));

                // Any non-2xx status stops here with a toast, and allData and the visible list
                // keep their previous contents.
                if (!response.isSuccessful()) {

                    runOnUiThread(() ->
                            showCenterToast("Gagal memproses"));

                    return;
                }

                try {

                    JsonObject root =
                            JsonParser.parseString(res)
                                    .getAsJsonObject();

                    // A missing izin key yields an empty array, which ends with allData cleared
                    // and an empty list on screen rather than an error toast.
                    JsonArray izinArr =
                            root.has("izin")
                                    ? root.getAsJsonArray("izin")
                                    : new JsonArray();

                    // Rows are parsed into a local list on the network thread and moved into
                    // allData on the UI thread, where filterData iterates it. A parse error
                    // partway through leaves allData as it was.
                    List<IzinModel> parsed = new ArrayList<>();

                    for (JsonElement el : izinArr) {

                        JsonObject obj =
                                el.getAsJsonObject();

                        IzinModel m = new IzinModel();

                        // izin_id is read without a has check: a row missing it throws a
                        // NullPointerException, caught below as a format error, so the whole
                        // response is dropped.
                        m.izin_id =
                                obj.get("izin_id").getAsString();

                        // Two payload shapes are accepted: an embedded user object carrying nip,
                        // name and nested divisi, jabatan and lokasi objects, or nip and
                        // nama_lengkap placed directly on the row; in the flat shape the three
                        // nested names stay null.
                        if (obj.has("user")
                                && obj.get("user").isJsonObject()) {

                            JsonObject user =
                                    obj.getAsJsonObject("user");

                            m.nip =
                                    user.has("nip")
                                            ? user.get("nip").getAsString()
                                            : "";

                            m.nama_lengkap =
                                    user.has("nama_lengkap")
                                            ? user.get("nama_lengkap").getAsString()
                                            : "";

                            // These nested names stay null when their object is missing. The
                            // adapter shows "-" for null, and filterData compares them with the
                            // selected value, so they simply do not match an active filter.
                            if (user.has("divisi")
                                    && user.get("divisi").isJsonObject()) {

                                JsonObject divisi =
                                        user.getAsJsonObject("divisi");

                                m.divisi_nama =
                                        divisi.has("nama")
                                                ? divisi.get("nama").getAsString()
                                                : "";
                            }

                            if (user.has("jabatan")
                                    && user.get("jabatan").isJsonObject()) {

                                JsonObject jabatan =
                                        user.getAsJsonObject("jabatan");

                                m.jabatan_nama =
                                        jabatan.has("nama")
                                                ? jabatan.get("nama").getAsString()
                                                : "";
                            }

                            if (user.has("lokasi")
                                    && user.get("lokasi").isJsonObject()) {

                                JsonObject lokasi =
                                        user.getAsJsonObject("lokasi");

                                // The location name is read from lokasi_nama, not from nama as for
                                // divisi and jabatan.
                                m.lokasi_nama =
                                        lokasi.has("lokasi_nama")
                                                ? lokasi.get("lokasi_nama").getAsString()
                                                : "";
                            }

                        } else {

                            m.nip =
                                    obj.has("nip")
                                            ? obj.get("nip").getAsString()
                                            : "";

                            m.nama_lengkap =
                                    obj.has("nama_lengkap")
                                            ? obj.get("nama_lengkap").getAsString()
                                            : "";
                        }

                        // Dates are kept as the server's strings; filterData later compares them
                        // as text against yyyy-MM-dd values written by the date picker.
                        m.tanggal_mulai =
                                obj.has("tanggal_mulai")
                                        ? obj.get("tanggal_mulai").getAsString()
                                        : "";

                        m.tanggal_selesai =
                                obj.has("tanggal_selesai")
                                        ? obj.get("tanggal_selesai").getAsString()
                                        : "";

                        m.jenis =
                                obj.has("jenis")
                                        ? obj.get("jenis").getAsString()
                                        : "";

                        // Only keterangan and updater are tested for JSON null; a null in another
                        // field read with getAsString or getAsInt throws and sends the response to
                        // the catch block.
                        m.keterangan =
                                obj.has("keterangan") && !obj.get("keterangan").isJsonNull()
                                        ? obj.get("keterangan").getAsString()
                                        : "";

                        m.status =
                                obj.has("status")
                                        ? obj.get("status").getAsString()
                                        : "";

                        // A missing jumlah becomes 0.
                        m.jumlah =
                                obj.has("jumlah")
                                        ? obj.get("jumlah").getAsInt()
                                        : 0;

                        if (obj.has("updater")
                                && !obj.get("updater").isJsonNull()) {

                            JsonObject upd =
                                    obj.getAsJsonObject("updater");

                            IzinModel.Updater updater =
                                    new IzinModel.Updater();

                            updater.nama_lengkap =
                                    upd.has("nama_lengkap")
                                            ? upd.get("nama_lengkap").getAsString()
                                            : "";

                            // The approver name is stored both inside the Updater object, which
                            // the adapter reads, and in the flat updater_nama_lengkap field.
                            m.updater = updater;

                            m.updater_nama_lengkap =
                                    updater.nama_lengkap;
                        }

                        parsed.add(m);
                    }

                    // Every change to shared state happens here on the UI thread: the list swap,
                    // the spinner rebuild and the copy into izinList.
                    runOnUiThread(() -> {
                        allData.clear();
                        allData.addAll(parsed);

                        setupFilterOptions();
                        tampilkanSemua();
                    });

                } catch (Exception e) {

                    runOnUiThread(() ->
                            showCenterToast("Format Data Error"));
                }
            }
        });
    }

    /**
     * Copies allData into izinList without filtering; used after a load and by resetFilter, and it
     * leaves the spinners and text fields as they are.
     */
    private void tampilkanSemua() {

        izinList.clear();
        izinList.addAll(allData);

        adapter.notifyDataSetChanged();
    }

    /**
     * Each spinner value is empty when its catch-all entry is selected, and an empty value or
     * empty text box skips that test; a row must pass every active test to be kept. Name, jenis
     * and status are matched exactly and case-sensitively against the spinner text, while the
     * search box matches a lower-cased substring of the name or NIP.
     */
    private void filterData() {

        String nama = getSelectedString(spinnerNama);
        String divisi = getSelectedString(spinnerDivisi);
        String lokasi = getSelectedString(spinnerLokasi);
        String jenis = getSelectedString(spinnerJenis);
        String status = getSelectedString(spinnerStatus);

        String search =
                editCariNama.getText()
                        .toString()
                        .trim()
                        .toLowerCase();

        String start = editTanggalStart.getText().toString().trim();
        String end = editTanggalEnd.getText().toString().trim();

        // izinList is cleared before the loop, so with no filter active all of allData is copied
        // back in its original order.
        izinList.clear();

        for (IzinModel m : allData) {

            if (!nama.isEmpty()
                    && !m.nama_lengkap.equals(nama)) continue;

            if (!divisi.isEmpty()
                    && !divisi.equals(m.divisi_nama)) continue;

            if (!lokasi.isEmpty()
                    && !lokasi.equals(m.lokasi_nama)) continue;

            if (!jenis.isEmpty()
                    && !m.jenis.equals(jenis)) continue;

            if (!status.isEmpty()
                    && !m.status.equals(status)) continue;

            if (!search.isEmpty()) {

                boolean cocok =
                        m.nama_lengkap.toLowerCase().contains(search)
                                || m.nip.toLowerCase().contains(search);

                if (!cocok) continue;
            }

            // Dates are compared as text, which orders zero-padded yyyy-MM-dd strings as dates.
            // With only a start S set, a row is kept when its start or its end is on or after S,
            // so a leave that began before S but ends on or after it stays in.
            if (!start.isEmpty()) {

                boolean cocok =
                        m.tanggal_mulai.compareTo(start) >= 0
                                || m.tanggal_selesai.compareTo(start) >= 0;

                if (!cocok) continue;
            }

            // With only an end E set, a row is kept when its start or end is on or before E. With
            // both set, both tests must pass, so a leave running from before S to after E is kept:
            // its end is on or after S and its start is on or before E.
            if (!end.isEmpty()) {

                boolean cocok =
                        m.tanggal_mulai.compareTo(end) <= 0
                                || m.tanggal_selesai.compareTo(end) <= 0;

                if (!cocok) continue;
            }

            izinList.add(m);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the selected item as shown, untrimmed and with its case intact, or an empty string
     * when nothing is selected or the item is a catch-all. The catch-all test trims and lowercases
     * first, so "Tampilkan Semua Divisi" becomes "tampilkan semua divisi" and yields empty;
     * entries starting with "-- semua" are treated the same way.
     */
    private String getSelectedString(Spinner spinner) {

        Object selected =
                spinner.getSelectedItem();

        if (selected == null) {
            return "";
        }

        String s =
                selected.toString()
                        .trim()
                        .toLowerCase();

        if (s.startsWith("tampilkan semua")
                || s.startsWith("-- semua")) {

            return "";
        }

        return selected.toString();
    }

    /**
     * Index 0 of every spinner is the catch-all entry added by setupFilterOptions, so this clears
     * all spinner filters; the list is then refilled directly instead of running filterData.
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
     * Opens on today's date. The callback's month is zero-based, hence the +1: month index 0 and
     * day 5 are written as yyyy-01-05, and the zero padding keeps the text comparison in
     * filterData in date order.
     */
    private void showDatePicker(EditText target) {

        Calendar calendar =
                Calendar.getInstance();

        DatePickerDialog dialog =
                new DatePickerDialog(
                        this,
                        (view, year, month, day) ->
                                target.setText(
                                        String.format(
                                                "%04d-%02d-%02d",
                                                year,
                                                month + 1,
                                                day)),
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    /**
     * Builds each spinner's choices with a catch-all entry first, followed by every distinct
     * non-null value from allData in first-seen order; the status choices are a fixed set instead.
     * Setting a new adapter puts each spinner back at index 0, so every reload drops the user's
     * spinner filters, and the call at the end then shows the whole list.
     */
    private void setupFilterOptions() {

        List<String> namaList = new ArrayList<>();
        List<String> divisiList = new ArrayList<>();

        List<String> lokasiList = new ArrayList<>();
        List<String> jenisList = new ArrayList<>();

        List<String> statusList =
                new ArrayList<>(
                        Arrays.asList(
                                "Tampilkan Semua Status",
                                "pending",
                                "approved",
                                "rejected"));

        namaList.add("Tampilkan Semua Pegawai");
        divisiList.add("Tampilkan Semua Divisi");

        lokasiList.add("Tampilkan Semua Lokasi");
        jenisList.add("Tampilkan Semua Jenis");

        for (IzinModel m : allData) {

            // A name left empty by a missing field is non-null and becomes its own choice; because
            // getSelectedString returns it as an empty string, picking it acts like no name
            // filter.
            if (m.nama_lengkap != null
                    && !namaList.contains(m.nama_lengkap)) {

                namaList.add(m.nama_lengkap);
            }

            if (m.divisi_nama != null
                    && !divisiList.contains(m.divisi_nama)) {

                divisiList.add(m.divisi_nama);
            }

            if (m.lokasi_nama != null
                    && !lokasiList.contains(m.lokasi_nama)) {

                lokasiList.add(m.lokasi_nama);
            }

            if (m.jenis != null
                    && !jenisList.contains(m.jenis)) {

                jenisList.add(m.jenis);
            }
        }

        spinnerNama.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        namaList));

        spinnerDivisi.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        divisiList));

        spinnerLokasi.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        lokasiList));

        spinnerJenis.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        jenisList));

        spinnerStatus.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        statusList));

        tampilkanSemua();
    }

    /**
     * Bridges the adapter's row buttons to handleAction; the adapter passes the izin_id of the row
     * whose button was tapped.
     */
    private final IzinSupervisorAdapter.OnIzinActionListener actionListener =
            new IzinSupervisorAdapter.OnIzinActionListener() {

                @Override
                public void onApprove(String izinId) {

                    handleAction(izinId, "approve");
                }

                @Override
                public void onReject(String izinId) {

                    handleAction(izinId, "reject");
                }
            };

    private void handleAction(String izinId, String action) {

        progressBar.setVisibility(View.VISIBLE);

        // Any action other than "approve" goes to the reject endpoint.
        String url =
                "approve".equals(action)
                        ? "/api/supervisor/approve-izin/" + izinId
                        : "/api/supervisor/reject-izin/" + izinId;

        OkHttpClient client = new OkHttpClient();

        // OkHttp's post requires a body, so an empty byte array with no media type is sent; the
        // request carries only the id in the path and the token.
        Request request = new Request.Builder()
                .url("https://attendance-server.example" + url)
                .addHeader(
                        "Authorization",
                        "Bearer " + token)
                .post(
                        RequestBody.create(
                                new byte[0],
                                null))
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
            public void onResponse(Call call, Response response)
                    throws IOException {

                // The progress bar is hidden before the status is checked; on success, loadData
                // shows it again while the list refreshes.
                runOnUiThread(() ->
                        progressBar.setVisibility(View.GONE));

                if (response.isSuccessful()) {

                    runOnUiThread(() -> {

                        showCenterToast(
                                "Berhasil diproses");

                        // Reloading refreshes row statuses, so the approve and reject buttons
                        // disappear from handled rows, but it also rebuilds the spinners and so
                        // clears the filters.
                        loadData();
                    });

                } else {

                    runOnUiThread(() ->
                            showCenterToast("Gagal Memproses"));
                }
            }
        });
    }

    /**
     * Builds a custom toast view: a rounded dark panel with 50 dp padding converted to pixels (50
     * × density, so 100 px at density 2.0 and 75 px at 1.5 after truncation) holding large centred
     * white text, shown in the middle of the screen.
     */
    private void showCenterToast(String message) {

        LinearLayout layout =
                new LinearLayout(this);

        int paddingPx =
                (int) (50 * getResources()
                        .getDisplayMetrics()
                        .density);

        layout.setPadding(
                paddingPx,
                paddingPx,
                paddingPx,
                paddingPx);

        GradientDrawable gradient =
                new GradientDrawable();

        gradient.setColor(0xFF323232);
        gradient.setCornerRadius(40f);

        layout.setBackground(gradient);

        TextView text =
                new TextView(this);

        text.setText(message);
        text.setTextSize(24f);
        text.setTextColor(0xFFFFFFFF);
        text.setGravity(Gravity.CENTER);

        layout.addView(text);

        Toast toast = new Toast(this);

        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(
                Gravity.CENTER,
                0,
                0);
        toast.show();
    }
}
