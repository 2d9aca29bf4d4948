/*
 * Loads every request record from the server with the saved session token, parses the JSON into
 * IzinModel objects and shows them in a RecyclerView, with spinners, a text search and a date
 * range to narrow the list. allData holds the last successful download and izinList is the
 * filtered copy the adapter reads. loadData fills allData, setupFilterOptions rebuilds the spinner
 * choices from it, and filterData or tampilkanSemua copy rows from allData into izinList before
 * notifying the adapter. The row buttons call back into handleAction, which posts the decision and
 * reloads the whole list on success. OkHttp callbacks arrive on a background thread, so every view
 * change is posted through runOnUiThread.
 */
package com.app.xs;

import android.app.DatePickerDialog;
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

public class IzinSdmActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    ProgressBar progressBar;

    Button btnKembali, btnReset, btnFilter;

    Spinner spinnerNama, spinnerDivisi, spinnerLokasi, spinnerJenis, spinnerStatus;
    EditText editCariNama, editTanggalStart, editTanggalEnd;

    TextView txtJudul;

    /**
     * Read once in onCreate and reused for every request, so a token saved later is not picked up
     * until the activity is recreated.
     */
    String token;

    IzinSdmAdapter adapter;

    /**
     * Full set of records from the last successful load; it is replaced only on the UI thread,
     * after a whole payload has parsed.
     */
    final List<IzinModel> allData = new ArrayList<>();
    /**
     * This exact instance is handed to the adapter, so it is final and only ever mutated in place;
     * assigning a new list here would leave the adapter drawing the old one.
     */
    final List<IzinModel> izinList = new ArrayList<>();

    /**
     * Works on a copy of the incoming configuration with fontScale forced to 1, so text in this
     * activity keeps its layout sizes whatever the system font-size setting is.
     */
    @Override
    protected void attachBaseContext(android.content.Context newBase) {

        android.content.res.Configuration config =
                new android.content.res.Configuration(
                        newBase.getResources().getConfiguration());

        config.fontScale = 1f;

        super.attachBaseContext(
                newBase.createConfigurationContext(config));
    }

    /**
     * Bridges the adapter's row buttons to handleAction, turning each click into the "approve" or
     * "reject" action string that handleAction maps to an endpoint path.
     */
    private final IzinSdmAdapter.OnIzinActionListener actionListener =
            new IzinSdmAdapter.OnIzinActionListener() {

                @Override
                public void onApprove(String izinId) {
                    handleAction(izinId, "approve");
                }

                @Override
                public void onReject(String izinId) {
                    handleAction(izinId, "reject");
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_izin_sdm);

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

        SyncHorizontalScrollView hdr =
                findViewById(R.id.headerScroll);

        SyncHorizontalScrollView data =
                findViewById(R.id.dataScroll);

        recyclerView.setLayoutManager(
                new LinearLayoutManager(this));

        // The adapter is bound to izinList before any data arrives; later loads change that list's
        // contents and call notifyDataSetChanged instead of creating a new adapter.
        adapter = new IzinSdmAdapter(izinList, actionListener);

        recyclerView.setAdapter(adapter);

        // Each scroll view is registered as the other's partner, linking the header row and the
        // data area in both directions.
        hdr.setPartner(data);
        data.setPartner(hdr);

        // Falls back to an empty string when no token is saved; the requests are still sent with
        // that value in the Authorization header.
        token = getSharedPreferences(
                "app_session", MODE_PRIVATE)
                .getString("token", "");

        if (txtJudul != null)
            txtJudul.setText("Daftar Pengajuan Izin Pegawai");

        btnKembali.setOnClickListener(v -> finish());

        editTanggalStart.setOnClickListener(
                v -> showDatePicker(editTanggalStart));

        editTanggalEnd.setOnClickListener(
                v -> showDatePicker(editTanggalEnd));

        btnFilter.setOnClickListener(v -> filterData());

        btnReset.setOnClickListener(v -> resetFilter());

        // Called last so the views, adapter and click listeners exist before the first response
        // arrives; the spinners stay empty until then.
        loadData();
    }

    /**
     * Builds a GET with the bearer token and enqueues it asynchronously; the result reaches the
     * screen only through the runOnUiThread blocks inside the callback.
     */
    private void loadData() {

        progressBar.setVisibility(View.VISIBLE);

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url("https://absensi.example/api/sdm/semua-pengajuan")
                .addHeader("Authorization",
                        "Bearer " + token)
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call,
                                  IOException e) {

                runOnUiThread(() -> {

                    progressBar.setVisibility(View.GONE);

                    showCenterToast(
                            "Gagal load data");
                });
            }

            @Override
            public void onResponse(Call call,
                                   Response response)
                    throws IOException {

                // The body is read on the background thread before the status is checked, because
                // string() blocks on the network and the body can be consumed only once.
                String body =
                        response.body().string();

                // The progress bar is hidden for any HTTP response, successful or not; only
                // onFailure hides it separately.
                runOnUiThread(() ->
                progressBar.setVisibility(View.GONE));

                if (response.isSuccessful()) {

                    try {

                        JsonObject obj =
                                JsonParser.parseString(body)
                                        .getAsJsonObject();

                        // A response without an "izin" key is treated as an empty list, which
                        // clears the table rather than raising an error.
                        JsonArray arr =
                                obj.has("izin")
                                        ? obj.getAsJsonArray("izin")
                                        : new JsonArray();

                        // Rows are parsed into a local list on the background thread, and allData
                        // is replaced on the UI thread only after parsing succeeds. If the payload
                        // fails partway, allData keeps its previous contents.
                        List<IzinModel> parsed = new ArrayList<>();

                        for (JsonElement e : arr) {

                            JsonObject item =
                                    e.getAsJsonObject();

                            IzinModel i =
                                    new IzinModel();

                            // Unlike the other fields, izin_id has no fallback: if it is missing
                            // or not a primitive, this line throws and the whole load ends in the
                            // catch block below.
                            i.izin_id =
                                    item.get("izin_id")
                                            .getAsString();

                            // A nested "user" object is preferred; otherwise nip and nama_lengkap
                            // are read from the record itself, and divisi, jabatan and lokasi are
                            // not assigned in that branch.
                            if (item.has("user") &&
                                    item.get("user").isJsonObject()) {

                                JsonObject user =
                                        item.getAsJsonObject("user");

                                i.nip =
                                        user.has("nip")
                                                ?
                                                user.get("nip")
                                                        .getAsString()
                                                : "";

                                i.nama_lengkap =
                                        user.has("nama_lengkap")
                                                ?
                                                user.get("nama_lengkap")
                                                        .getAsString()
                                                : "";

                                if (user.has("divisi") &&
                                        user.get("divisi")
                                                .isJsonObject()) {

                                    JsonObject d =
                                            user.getAsJsonObject("divisi");

                                    i.divisi_nama =
                                            d.has("nama")
                                                    ?
                                                    d.get("nama")
                                                            .getAsString()
                                                    : "";
                                }

                                if (user.has("jabatan") &&
                                        user.get("jabatan")
                                                .isJsonObject()) {

                                    JsonObject j =
                                            user.getAsJsonObject("jabatan");

                                    i.jabatan_nama =
                                            j.has("nama")
                                                    ?
                                                    j.get("nama")
                                                            .getAsString()
                                                    : "";
                                }

                                if (user.has("lokasi") &&
                                        user.get("lokasi")
                                                .isJsonObject()) {

                                    JsonObject l =
                                            user.getAsJsonObject("lokasi");

                                    i.lokasi_nama =
                                            l.has("lokasi_nama")
                                                    ?
                                                    l.get("lokasi_nama")
                                                            .getAsString()
                                                    : "";
                                }

                            }
                            else {

                                i.nip =
                                        item.has("nip")
                                                ?
                                                item.get("nip")
                                                        .getAsString()
                                                : "";

                                i.nama_lengkap =
                                        item.has("nama_lengkap")
                                                ?
                                                item.get("nama_lengkap")
                                                        .getAsString()
                                                : "";
                            }

                            i.tanggal_mulai =
                                    item.has("tanggal_mulai")
                                            ?
                                            item.get("tanggal_mulai")
                                                    .getAsString()
                                            : "";

                            i.tanggal_selesai =
                                    item.has("tanggal_selesai")
                                            ?
                                            item.get("tanggal_selesai")
                                                    .getAsString()
                                            : "";

                            i.jenis =
                                    item.has("jenis")
                                            ?
                                            item.get("jenis")
                                                    .getAsString()
                                            : "";

                            // keterangan also tolerates an explicit JSON null, mapping it to an
                            // empty string instead of letting getAsString throw.
                            i.keterangan =
                                    item.has("keterangan") && !item.get("keterangan").isJsonNull()
                                            ?
                                            item.get("keterangan")
                                                    .getAsString()
                                            : "";

                            i.status =
                                    item.has("status")
                                            ?
                                            item.get("status")
                                                    .getAsString()
                                            : "";

                            // A missing jumlah becomes 0; a non-numeric value throws and is
                            // handled by the catch block.
                            i.jumlah =
                                    item.has("jumlah")
                                            ?
                                            item.get("jumlah")
                                                    .getAsInt()
                                            : 0;

                            // Fills both the nested Updater and the flat updater_nama_lengkap with
                            // the same name; the adapter reads the nested object for the approver
                            // column.
                            if (item.has("updater") &&
                                    !item.get("updater").isJsonNull()) {

                                JsonObject up =
                                        item.getAsJsonObject("updater");

                                IzinModel.Updater upd =
                                        new IzinModel.Updater();

                                upd.nama_lengkap =
                                        up.has("nama_lengkap")
                                                ?
                                                up.get("nama_lengkap")
                                                        .getAsString()
                                                : "";

                                i.updater = upd;

                                i.updater_nama_lengkap =
                                        upd.nama_lengkap;
                            }

                            parsed.add(i);
                        }

                        // Swapping the data and rebuilding the spinners happen together on the UI
                        // thread, so the spinner choices always come from the current allData.
                        runOnUiThread(() -> {

                            allData.clear();

                            allData.addAll(parsed);

                            // Rebuilding the spinners gives each one a new adapter, so any filter
                            // chosen before a reload is dropped, while the search and date text
                            // fields keep their contents.
                            setupFilterOptions();

                            tampilkanSemua();

                        });

                    }
                    catch (Exception e) {

                        runOnUiThread(() ->
                                showCenterToast(
                                        "Format Data Error"));
                    }
                }
                else {

                    runOnUiThread(() ->
                            showCenterToast(
                                    "Gagal memproses"));
                }
            }
        });
    }

    /**
     * Copies every record into izinList without filtering; because izinList is the adapter's own
     * list, clearing and refilling it before notifyDataSetChanged is what refreshes the table.
     */
    private void tampilkanSemua() {

        izinList.clear();

        izinList.addAll(allData);

        adapter.notifyDataSetChanged();
    }

    /**
     * Applies all active filters together: a record is kept only if it passes every check, and a
     * filter whose value is empty is skipped.
     */
    private void filterData() {

        String fNama =
                getSelectedString(spinnerNama);

        String fDivisi =
                getSelectedString(spinnerDivisi);

        String fLokasi =
                getSelectedString(spinnerLokasi);

        String fJenis =
                getSelectedString(spinnerJenis);

        String fStatus =
                getSelectedString(spinnerStatus);

        // Lowercased so the search below is case-insensitive; the spinner values stay in their
        // original case and are compared exactly.
        String cariNama =
                editCariNama.getText()
                        .toString()
                        .trim()
                        .toLowerCase();

        // Dates are kept as text and compared as strings; for the zero-padded year-month-day form
        // the picker writes, string order matches calendar order when the record dates use the
        // same form.
        String tglStart =
                editTanggalStart.getText()
                        .toString()
                        .trim();

        String tglEnd =
                editTanggalEnd.getText()
                        .toString()
                        .trim();

        izinList.clear();

        for (IzinModel i : allData) {

            // This compares against fields that may be null if the server omitted the divisi,
            // lokasi or nested user objects. A null field with an active filter does not match.
            if (!fNama.isEmpty() &&
                    !i.nama_lengkap.equals(fNama))
                continue;

            // The constant-first equals keeps these two checks from throwing when the record has
            // no divisi or lokasi value.
            if (!fDivisi.isEmpty() &&
                    !fDivisi.equals(i.divisi_nama))
                continue;

            if (!fLokasi.isEmpty() &&
                    !fLokasi.equals(i.lokasi_nama))
                continue;

            if (!fJenis.isEmpty() &&
                    !i.jenis.equals(fJenis))
                continue;

            if (!fStatus.isEmpty() &&
                    !i.status.equals(fStatus))
                continue;

            // Matches a substring of either the name or the nip, so typing part of an ID number
            // finds the record even when the name does not contain it.
            if (!cariNama.isEmpty() &&
                    !i.nama_lengkap
                            .toLowerCase()
                            .contains(cariNama) &&
                    !i.nip
                            .toLowerCase()
                            .contains(cariNama))
                continue;

            // Drops a record only when both its start and end lie before the chosen start date, so
            // a request that runs into or across the range is kept.
            if (!tglStart.isEmpty() &&
                    i.tanggal_mulai.compareTo(tglStart) < 0 &&
                    i.tanggal_selesai.compareTo(tglStart) < 0)
                continue;

            // Mirrors the start check: a record is dropped only when both its dates lie after the
            // chosen end date.
            if (!tglEnd.isEmpty() &&
                    i.tanggal_mulai.compareTo(tglEnd) > 0 &&
                    i.tanggal_selesai.compareTo(tglEnd) > 0)
                continue;

            izinList.add(i);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Turns a spinner choice into a filter value, where an empty string means "no filter".
     */
    private String getSelectedString(Spinner spinner) {

        Object item =
                spinner.getSelectedItem();

        // A spinner with no adapter or no items yet, as before the first load completes, gives no
        // filter.
        if (item == null)
            return "";

        String text =
                item.toString()
                        .trim()
                        .toLowerCase();

        // The first entries built in setupFilterOptions start with "Tampilkan Semua", so
        // lowercased, for example "tampilkan semua divisi", they match here and mean no filter.
        if (text.startsWith("tampilkan semua")
                || text.startsWith("-- semua"))
            return "";

        // Returns the untrimmed original text rather than the lowercased copy, because filterData
        // compares it exactly against the record values.
        return item.toString();
    }

    /**
     * Index 0 is the "Tampilkan Semua" entry in every spinner; the full list is then shown
     * directly instead of running filterData over empty criteria.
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
     * Opens on today's date and writes the pick into the given field; filterData reads that text
     * only when the filter button is pressed.
     */
    private void showDatePicker(EditText target) {

        Calendar cal =
                Calendar.getInstance();

        // DatePickerDialog months count from zero, so m + 1 is written; January, passed as 0,
        // becomes "01", and the zero padding keeps string comparison in date order.
        DatePickerDialog d =
                new DatePickerDialog(
                        this,
                        (view,y,m,day) ->
                                target.setText(
                                        String.format(
                                                "%04d-%02d-%02d",
                                                y,
                                                m + 1,
                                                day)),
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));

        d.show();
    }

    /**
     * Collects the distinct names, divisions, locations and types in allData, in order of first
     * appearance, each behind a leading "show all" entry, and installs them as new spinner
     * adapters.
     */
    private void setupFilterOptions() {

        List<String> nama = new ArrayList<>();
        List<String> divisi = new ArrayList<>();
        List<String> lokasi = new ArrayList<>();
        List<String> jenis = new ArrayList<>();

        // Status choices are fixed instead of collected, so a status value outside these three can
        // be displayed but not picked as a filter.
        List<String> status =
                new ArrayList<>(Arrays.asList(
                        "Tampilkan Semua Status",
                        "pending",
                        "approved",
                        "rejected"));

        nama.add("Tampilkan Semua Pegawai");
        divisi.add("Tampilkan Semua Divisi");
        lokasi.add("Tampilkan Semua Lokasi");
        jenis.add("Tampilkan Semua Jenis");

        // Null values are skipped, but an empty string from parsing is added as a blank choice;
        // getSelectedString returns that as empty, so choosing it applies no filter.
        for (IzinModel i : allData) {

            if (i.nama_lengkap != null &&
                    !nama.contains(i.nama_lengkap))
                nama.add(i.nama_lengkap);

            if (i.divisi_nama != null &&
                    !divisi.contains(i.divisi_nama))
                divisi.add(i.divisi_nama);

            if (i.lokasi_nama != null &&
                    !lokasi.contains(i.lokasi_nama))
                lokasi.add(i.lokasi_nama);

            if (i.jenis != null &&
                    !jenis.contains(i.jenis))
                jenis.add(i.jenis);
        }

        spinnerNama.setAdapter(
                new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item,
                        nama));

        spinnerDivisi.setAdapter(
                new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item,
                        divisi));

        spinnerLokasi.setAdapter(
                new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item,
                        lokasi));

        spinnerJenis.setAdapter(
                new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item,
                        jenis));

        spinnerStatus.setAdapter(
                new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item,
                        status));

        // Ends by showing the unfiltered list, which matches the new spinners all sitting on their
        // "show all" entries.
        tampilkanSemua();
    }

    /**
     * Posts the decision for one record and, on success, reloads everything from the server so the
     * status and approver shown come from the server.
     */
    private void handleAction(String izinId,
                              String action) {

        progressBar.setVisibility(View.VISIBLE);

        // Any action other than "approve" goes to the reject endpoint; the izin_id is appended to
        // the path as given.
        String url =
                "approve".equals(action)
                        ?
                        "/api/sdm/approve-izin/" + izinId
                        :
                        "/api/sdm/reject-izin/" + izinId;

        OkHttpClient client =
                new OkHttpClient();

        // A POST with an empty body and no media type; the action and record are carried entirely
        // by the URL path.
        Request r =
                new Request.Builder()
                        .url("https://absensi.example" + url)
                        .addHeader(
                                "Authorization",
                                "Bearer " + token)
                        .post(
                                RequestBody.create(
                                        new byte[0],
                                        null))
                        .build();

        client.newCall(r)
                .enqueue(new Callback() {

                    @Override
                    public void onFailure(Call c,
                                          IOException e) {

                        runOnUiThread(() -> {

                            progressBar.setVisibility(View.GONE);

                            showCenterToast(
                                    "Gagal memproses");
                        });
                    }

                    @Override
                    public void onResponse(Call c,
                                           Response r)
                            throws IOException {

                        runOnUiThread(() ->
                                progressBar.setVisibility(View.GONE));

                        // On success the toast is shown and loadData runs from the UI thread,
                        // which shows the progress bar again until the fresh list arrives.
                        if (r.isSuccessful())
                            runOnUiThread(() -> {

                                showCenterToast(
                                        "Berhasil diproses");

                                loadData();
                            });
                        else
                            runOnUiThread(() ->
                                    showCenterToast("Gagal Memproses"));
                    }
                });
    }

    /**
     * Builds a custom toast view (white text on a rounded black box) and shows it centered on
     * screen.
     */
    private void showCenterToast(String msg) {

        LinearLayout l =
                new LinearLayout(this);

        // Padding is 50 dp converted to pixels; on a display with density 2.0 this gives 100 px on
        // each side.
        int pad =
                (int)(50 *
                        getResources()
                                .getDisplayMetrics()
                                .density);

        l.setPadding(pad,pad,pad,pad);

        GradientDrawable bg =
                new GradientDrawable();

        bg.setColor(Color.BLACK);

        // The corner radius is in raw pixels, so corners look smaller on denser screens.
        bg.setCornerRadius(40f);

        l.setBackground(bg);

        TextView t =
                new TextView(this);

        t.setText(msg);
        t.setTextSize(24f);
        t.setTextColor(Color.WHITE);
        t.setGravity(Gravity.CENTER);

        l.addView(t);

        Toast to = new Toast(this);
        to.setView(l);
        to.setDuration(Toast.LENGTH_SHORT);
        to.setGravity(Gravity.CENTER, 0, 0);
        to.show();
    }
}
