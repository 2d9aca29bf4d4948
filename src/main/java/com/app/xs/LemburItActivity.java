/*
 * Shows every overtime request fetched from the server in a scrollable table, lets the user narrow
 * it with spinners, a name or nip search and a date range, and sends approve or reject calls for
 * single requests. loadData parses the JSON on the OkHttp worker thread and hands the result to
 * the UI thread, which fills allData, rebuilds the spinner choices from it and copies it into
 * lemburList. lemburList is the same list object the adapter reads, so filterData, tampilkanSemua
 * and resetFilter change it in place and then notify the adapter. Row buttons call back through
 * actionListener into handleAction, which posts the decision and reloads everything on success.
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

public class LemburItActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    LemburItAdapter adapter;
    ProgressBar progressBar;

    Button btnKembali, btnReset, btnFilter;
    Spinner spinnerNama, spinnerDivisi, spinnerLokasi, spinnerOvertime, spinnerStatus;
    EditText editCariNama, editTanggalStart, editTanggalEnd;
    TextView txtJudul;

    /**
     * Session token read once in onCreate, empty string when none is stored, and sent as a Bearer
     * header on every request.
     */
    String token;

    /**
     * Full result of the last successful load; every filter run starts from this list, and it is
     * never handed to the adapter directly.
     */
    final List<LemburModel> allData = new ArrayList<>();
    /**
     * Rows currently shown; the adapter holds this same instance, so it must be cleared and
     * refilled in place, never reassigned, or the adapter would keep drawing the old list.
     */
    final List<LemburModel> lemburList = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        // Copies the configuration with fontScale fixed at 1.0 so text in this activity keeps its
        // layout sizes whatever system font size the user picked.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.fontScale = 1.0f;
        super.attachBaseContext(base.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lembur_it);

        recyclerView = findViewById(R.id.recyclerView);
        progressBar  = findViewById(R.id.progressBar);

        btnKembali   = findViewById(R.id.btnKembali);
        btnReset     = findViewById(R.id.btnReset);
        btnFilter    = findViewById(R.id.btnFilter);

        spinnerNama     = findViewById(R.id.spinnerNama);
        spinnerDivisi   = findViewById(R.id.spinnerDivisi);
        spinnerLokasi   = findViewById(R.id.spinnerLokasi);
        spinnerOvertime = findViewById(R.id.spinnerOvertime);
        spinnerStatus   = findViewById(R.id.spinnerStatus);

        editCariNama    = findViewById(R.id.editCariNama);
        editTanggalStart = findViewById(R.id.editTanggalStart);
        editTanggalEnd   = findViewById(R.id.editTanggalEnd);

        txtJudul = findViewById(R.id.txtJudul);

        // Sinkronisasi scroll header dan data — agar header ikut bergerak
        // ketika data digeser horizontal
        SyncHorizontalScrollView headerScroll = findViewById(R.id.headerScroll);
        SyncHorizontalScrollView dataScroll   = findViewById(R.id.dataScroll);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // actionListener is a field initializer, so it already exists when onCreate runs and
        // passes it here.
        adapter = new LemburItAdapter(lemburList, actionListener);
        recyclerView.setAdapter(adapter);

        headerScroll.setPartner(dataScroll);
        dataScroll.setPartner(headerScroll);

        token = getSharedPreferences("app_session", MODE_PRIVATE).getString("token", "");
        if (txtJudul != null) {
            txtJudul.setText("Daftar Pengajuan Lembur Pegawai");
        }

        btnKembali.setOnClickListener(v -> finish());
        editTanggalStart.setOnClickListener(v -> showDatePicker(editTanggalStart));
        editTanggalEnd.setOnClickListener(v -> showDatePicker(editTanggalEnd));
        btnFilter.setOnClickListener(v -> filterData());
        btnReset.setOnClickListener(v -> resetFilter());

        // Starts the first fetch; the spinners stay empty until it returns and setupFilterOptions
        // fills them.
        loadData();
    }

    // ================= LOAD DATA =================
    private void loadData() {
        // Shown here and hidden again in each callback path: failure, error status or success.
        progressBar.setVisibility(View.VISIBLE);

        Request request = new Request.Builder()
                .url("https://server.example/api/it/lembur-all")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // The callbacks run on an OkHttp worker thread, so every view or list change below is
        // posted through runOnUiThread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("Gagal load data");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check and can be read only once.
                String body = response.body().string();
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                if (!response.isSuccessful()) {
                    runOnUiThread(() -> showCenterToast("Gagal memproses"));
                    return;
                }

                try {
                    JsonObject root = JsonParser.parseString(body).getAsJsonObject();

                    // A response without a "lembur" key parses as an empty list, which clears the
                    // table instead of failing.
                    JsonArray arr = root.has("lembur")
                            ? root.getAsJsonArray("lembur")
                            : new JsonArray();

                    List<LemburModel> parsed = new ArrayList<>();

                    for (JsonElement el : arr) {
                        // getAsJsonObject throws on an element that is not an object; the catch
                        // below then drops the whole load with one error toast.
                        JsonObject o = el.getAsJsonObject();

                        LemburModel item = new LemburModel();
                        item.overtime_id  = safeGetInt(o, "overtime_id");
                        item.nip          = safeGetString(o, "nip");
                        item.overtime     = safeGetString(o, "overtime");
                        item.tanggal_in   = safeGetString(o, "tanggal_in");
                        item.tanggal_out  = safeGetString(o, "tanggal_out");
                        item.jam_in       = safeGetString(o, "jam_in");
                        item.jam_out      = safeGetString(o, "jam_out");
                        item.jumlah_jam   = safeGetDouble(o, "jumlah_jam");
                        item.keterangan   = safeGetString(o, "keterangan");
                        item.status       = safeGetString(o, "status");

                        // Nama lengkap, divisi, jabatan, lokasi diambil dari
                        // objek "user" bila ada
                        if (o.has("user") && o.get("user").isJsonObject()) {
                            JsonObject user = o.getAsJsonObject("user");
                            item.nama_lengkap = safeGetString(user, "nama_lengkap");
                            if (user.has("divisi") && user.get("divisi").isJsonObject()) {
                                item.divisi_nama = safeGetString(user.getAsJsonObject("divisi"), "nama");
                            }
                            if (user.has("jabatan") && user.get("jabatan").isJsonObject()) {
                                item.jabatan_nama = safeGetString(user.getAsJsonObject("jabatan"), "nama");
                            }
                            if (user.has("lokasi") && user.get("lokasi").isJsonObject()) {
                                item.lokasi_nama = safeGetString(user.getAsJsonObject("lokasi"), "lokasi_nama");
                            }
                        } else {
                            // Fallback: baca langsung dari top-level
                            item.nama_lengkap = safeGetString(o, "nama_lengkap");
                            item.divisi_nama  = safeGetString(o, "divisi_nama");
                            item.jabatan_nama = safeGetString(o, "jabatan_nama");
                            item.lokasi_nama  = safeGetString(o, "lokasi_nama");
                        }

                        // Data approver ada di objek "updater" di dalam response
                        if (o.has("updater") && o.get("updater").isJsonObject()) {
                            JsonObject updater = o.getAsJsonObject("updater");
                            item.updater_nama = safeGetString(updater, "nama_lengkap");
                        }

                        parsed.add(item);
                    }

                    // The lists are replaced only on the UI thread after parsing has finished, so
                    // the adapter never sees a half-built list.
                    runOnUiThread(() -> {
                        allData.clear();
                        allData.addAll(parsed);
                        // Rebuilding the spinners puts each one back on its first, show-all entry,
                        // so a reload after approve or reject also clears the spinner filters,
                        // while the search and date fields keep their text.
                        setupFilterOptions();
                        tampilkanSemua();
                    });

                } catch (Exception e) {
                    runOnUiThread(() -> showCenterToast("Format Data Error"));
                }
            }
        });
    }

    // ================= SAFE GET HELPERS =================

    private String safeGetString(JsonObject obj, String key) {
        // Missing keys and JSON null both give "", so string fields filled through this helper are
        // never null.
        if (obj.has(key) && !obj.get(key).isJsonNull()) {
            return obj.get(key).getAsString();
        }
        return "";
    }

    /**
     * A missing or null value gives 0; a string that is not a number makes Gson throw
     * NumberFormatException, which the catch in onResponse turns into the format error toast.
     */
    private double safeGetDouble(JsonObject obj, String key) {
        if (obj.has(key) && !obj.get(key).isJsonNull()) {
            return obj.get(key).getAsDouble();
        }
        return 0;
    }

    private int safeGetInt(JsonObject obj, String key) {
        if (obj.has(key) && !obj.get(key).isJsonNull()) {
            return obj.get(key).getAsInt();
        }
        return 0;
    }

    // ================= FILTER =================
    private void tampilkanSemua() {
        // Shows all loaded rows with no filter applied.
        lemburList.clear();
        lemburList.addAll(allData);
        adapter.notifyDataSetChanged();
    }

    private void filterData() {
        String fNama     = getSelectedString(spinnerNama);
        String fDivisi   = getSelectedString(spinnerDivisi);
        String fLokasi   = getSelectedString(spinnerLokasi);
        String fOvertime = getSelectedString(spinnerOvertime);
        String fStatus   = getSelectedString(spinnerStatus);
        String cariNama  = editCariNama.getText().toString().trim().toLowerCase();
        String tStart    = editTanggalStart.getText().toString().trim();
        String tEnd      = editTanggalEnd.getText().toString().trim();

        // A row is kept only if it passes every active condition; an empty filter value skips that
        // condition.
        lemburList.clear();
        for (LemburModel item : allData) {
            if (!fNama.isEmpty()   && !item.nama_lengkap.equals(fNama))  continue;
            if (!fDivisi.isEmpty() && !fDivisi.equals(item.divisi_nama)) continue;
            if (!fLokasi.isEmpty() && !fLokasi.equals(item.lokasi_nama)) continue;
            if (!fOvertime.isEmpty() && !item.overtime.equals(fOvertime)) continue;
            if (!fStatus.isEmpty() && !item.status.equals(fStatus))      continue;
            // The search text was lowercased above and is matched as a substring of either the
            // lowercased name or the lowercased nip.
            if (!cariNama.isEmpty()
                    && !item.nama_lengkap.toLowerCase().contains(cariNama)
                    && !item.nip.toLowerCase().contains(cariNama))       continue;
            // Dates are compared as strings, which orders them correctly for the zero-padded
            // yyyy-MM-dd text the picker writes. A row is dropped only when both its dates fall
            // before the start, so a request whose tanggal_in is before the start but whose
            // tanggal_out is on or after it stays in.
            if (!tStart.isEmpty()
                    && item.tanggal_in.compareTo(tStart) < 0
                    && item.tanggal_out.compareTo(tStart) < 0)           continue;
            // Likewise a row is dropped only when both of its dates fall after the end.
            if (!tEnd.isEmpty()
                    && item.tanggal_in.compareTo(tEnd) > 0
                    && item.tanggal_out.compareTo(tEnd) > 0)             continue;

            lemburList.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns "" when nothing is selected or the choice is a show-all placeholder, so filterData
     * treats it as no filter.
     */
    private String getSelectedString(Spinner spinner) {
        Object value = spinner.getSelectedItem();
        if (value == null) return "";
        String text = value.toString().trim().toLowerCase();
        // Placeholders are recognised by their trimmed, lowercased start text, so the first
        // entries built in setupFilterOptions must keep starting with "Tampilkan Semua".
        if (text.startsWith("tampilkan semua") || text.startsWith("-- semua")) return "";
        // The untrimmed original text is returned because filterData compares row values with
        // equals against it.
        return value.toString();
    }

    private void resetFilter() {
        // Position 0 is always the placeholder that setupFilterOptions adds first.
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

    private void showDatePicker(EditText target) {
        Calendar c = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(
                this,
                (view, y, m, d) -> target.setText(String.format("%04d-%02d-%02d", y, m + 1, d)),
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
        );
        dialog.show();
    }

    private void setupFilterOptions() {
        List<String> listPegawai = new ArrayList<>();
        List<String> listDivisi  = new ArrayList<>();
        List<String> listJudul   = new ArrayList<>();
        List<String> listLokasi  = new ArrayList<>();
        // Status choices are fixed rather than taken from the data, and filterData compares them
        // case-sensitively with item.status.
        List<String> listStatus  = new ArrayList<>(Arrays.asList(
                "Tampilkan Semua Status", "pending", "approved", "rejected"));

        listPegawai.add("Tampilkan Semua Pegawai");
        listDivisi.add("Tampilkan Semua Divisi");
        listLokasi.add("Tampilkan Semua Lokasi");
        listJudul.add("Tampilkan Semua Judul");

        // Adds each distinct non-null value once, in the order it first appears in allData;
        // contains is a linear scan, so the cost grows with rows times distinct values.
        for (LemburModel item : allData) {
            if (item.nama_lengkap != null && !listPegawai.contains(item.nama_lengkap))
                listPegawai.add(item.nama_lengkap);
            if (item.divisi_nama != null && !listDivisi.contains(item.divisi_nama))
                listDivisi.add(item.divisi_nama);
            if (item.lokasi_nama != null && !listLokasi.contains(item.lokasi_nama))
                listLokasi.add(item.lokasi_nama);
            if (item.overtime != null && !listJudul.contains(item.overtime))
                listJudul.add(item.overtime);
        }

        spinnerNama.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, listPegawai));
        spinnerDivisi.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, listDivisi));
        spinnerLokasi.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, listLokasi));
        spinnerOvertime.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, listJudul));
        spinnerStatus.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, listStatus));

        tampilkanSemua();
    }

    // ================= ACTION =================
    private void handleAction(int id, String action) {
        progressBar.setVisibility(View.VISIBLE);

        // Any action other than "approve" goes to the reject endpoint.
        String url = "approve".equals(action)
                ? "https://server.example/api/it/approve-lembur/" + id
                : "https://server.example/api/it/reject-lembur/" + id;

        // The POST carries an empty body with no media type; the id travels only in the path.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + token)
                .post(RequestBody.create(new byte[0], null))
                .build();

        new OkHttpClient().newCall(request).enqueue(new Callback() {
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
                // On success the list is fetched again, so the row's new status and hidden buttons
                // come from the server.
                if (response.isSuccessful()) {
                    runOnUiThread(() -> {
                        showCenterToast("Berhasil diproses");
                        loadData();
                    });
                    return;
                }
                runOnUiThread(() -> showCenterToast("Gagal Memproses"));
            }
        });
    }

    // ================= CALLBACK =================
    private final LemburItAdapter.OnLemburActionListener actionListener =
            new LemburItAdapter.OnLemburActionListener() {
                @Override
                public void onApprove(int id) {
                    handleAction(id, "approve");
                }

                @Override
                public void onReject(int id) {
                    handleAction(id, "reject");
                }
            };

    // ================= TOAST =================
    private void showCenterToast(String message) {
        LinearLayout layout = new LinearLayout(this);
        // 50 dp converted to pixels; at density 2.0 this is 100 px on each side.
        int pad = (int)(50 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF000000);
        bg.setCornerRadius(40f);
        layout.setBackground(bg);

        TextView tv = new TextView(this);
        tv.setText(message);
        // setTextSize with one argument uses sp, so this is 24 sp.
        tv.setTextSize(24);
        tv.setTextColor(0xFFFFFFFF);
        tv.setGravity(Gravity.CENTER);
        layout.addView(tv);

        // A Toast with a custom view, centred on screen instead of at the default bottom position.
        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
