/*
 * Shows an IT reviewer the list of manual attendance requests fetched from a server, lets the user
 * narrow it with spinners, a name/NIP search box and a date range, and lets them approve or reject
 * pending rows. loadData fetches JSON on OkHttp's background thread and parses it into AbsenModel
 * objects. Then, on the UI thread, it replaces allData, rebuilds the spinner choices and copies
 * everything into absenList. absenList is the same list object the adapter renders, so every
 * change is made in place and followed by notifyDataSetChanged. Approve and reject taps come back
 * from the adapter through actionListener, are posted to the server and, on success, trigger a
 * full reload.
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

public class AbsenManualItActivity extends AppCompatActivity {

    /**
     * Key under which the session token is read from the "app_session" preferences; when it is
     * absent the token is an empty string, so requests then send "Bearer " with nothing after it.
     */
    private static final String TOKEN_KEY = "token";
    private static final String BASE_URL = "https://absensi.example";

    RecyclerView recyclerView;
    ProgressBar progressBar;
    Button btnKembali, btnReset, btnFilter;
    TextView txtJudul;
    AbsenManualItAdapter adapter;

    Spinner spinnerNama, spinnerDivisi, spinnerLokasi, spinnerStatus;
    EditText editCariNama, editTanggalStart, editTanggalEnd;

    /**
     * Every record from the last successful load. Filtering reads from it and never changes it, so
     * a reset only needs to copy it back into absenList.
     */
    final List<AbsenModel> allData = new ArrayList<>();
    /**
     * The rows currently displayed. The adapter holds this exact list, so it must be cleared and
     * refilled in place; assigning a new list here would leave the adapter showing the old one.
     */
    final List<AbsenModel> absenList = new ArrayList<>();

    String token;

    @Override
    protected void attachBaseContext(Context base) {
        // A copy of the configuration has fontScale pinned to 1.0, so the user's system font size
        // setting does not enlarge text in this screen's table or in the custom toast.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.fontScale = 1.0f;
        Context context = base.createConfigurationContext(configuration);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absen_manual_it);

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
        // The adapter must exist before loadData runs, because the load's callback refreshes it.
        adapter = new AbsenManualItAdapter(absenList, actionListener);
        recyclerView.setAdapter(adapter);

        // Each scroll view is linked to the other in both directions, so scrolling either the
        // header or the data area moves the other and the columns stay aligned.
        headerScroll.setPartner(dataScroll);
        dataScroll.setPartner(headerScroll);

        token = getSharedPreferences("app_session", MODE_PRIVATE).getString(TOKEN_KEY, "");

        if (txtJudul != null) {
            txtJudul.setText("Daftar Pengajuan Absen Manual");
        }

        btnKembali.setOnClickListener(v -> finish());

        // The date fields are filled only through the picker, which writes zero-padded
        // year-month-day text that filterData compares as plain strings.
        editTanggalStart.setOnClickListener(v -> showDatePicker(editTanggalStart));
        editTanggalEnd.setOnClickListener(v -> showDatePicker(editTanggalEnd));

        btnFilter.setOnClickListener(v -> filterData());
        btnReset.setOnClickListener(v -> resetFilter());

        // The load starts last, so every view and listener the callback touches is already set up.
        loadData();
    }

    private void loadData() {
        progressBar.setVisibility(View.VISIBLE);

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(BASE_URL + "/api/it/semua-pengajuan")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("Gagal load data");
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read once here on the callback thread, before any UI work, because
                // an OkHttp response body can only be consumed once.
                String res = response.body().string();

                // The progress bar is hidden for any HTTP response before parsing starts, so it
                // also disappears when parsing later fails.
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                // A non-2xx status shows "Gagal memproses" and leaves the current list and
                // spinners untouched.
                if (response.isSuccessful()) {
                    try {
                        JsonObject root = JsonParser.parseString(res).getAsJsonObject();

                        // A missing "absen_manual" key is treated as an empty result. That clears
                        // the list and leaves only the placeholder entry in each spinner.
                        JsonArray data =
                                root.has("absen_manual")
                                        ? root.getAsJsonArray("absen_manual")
                                        : new JsonArray();

                        // Records are gathered into a local list, so a parse error partway through
                        // leaves allData and the screen exactly as they were.
                        List<AbsenModel> parsed = new ArrayList<>();

                        for (JsonElement element : data) {
                            JsonObject item = element.getAsJsonObject();

                            AbsenModel absen = new AbsenModel();

                            // absen_manual_id is read without a presence check. If it is missing,
                            // an exception is thrown and caught below as "Format Data Error", and
                            // the list is left as it was.
                            absen.absen_manual_id = item.get("absen_manual_id").getAsInt();

                            // Without a "user" object, nip, name, division, position and location
                            // are not set here; the adapter shows "-" for any that are null.
                            if (item.has("user")) {
                                JsonObject user = item.getAsJsonObject("user");

                                absen.nip =
                                        user.has("nip")
                                                ? user.get("nip").getAsString()
                                                : "";

                                absen.nama_lengkap =
                                        user.has("nama_lengkap")
                                                ? user.get("nama_lengkap").getAsString()
                                                : "";

                                // The nested object is read only when it really is a JSON object,
                                // so a null or string "divisi" leaves divisi_nama unset instead of
                                // throwing.
                                if (user.has("divisi") && user.get("divisi").isJsonObject()) {
                                    absen.divisi_nama =
                                            user.getAsJsonObject("divisi").has("nama")
                                                    ? user.getAsJsonObject("divisi").get("nama").getAsString()
                                                    : "";
                                }

                                if (user.has("jabatan") && user.get("jabatan").isJsonObject()) {
                                    absen.jabatan_nama =
                                            user.getAsJsonObject("jabatan").has("nama")
                                                    ? user.getAsJsonObject("jabatan").get("nama").getAsString()
                                                    : "";
                                }

                                if (user.has("lokasi") && user.get("lokasi").isJsonObject()) {
                                    absen.lokasi_nama =
                                            user.getAsJsonObject("lokasi").has("lokasi_nama")
                                                    ? user.getAsJsonObject("lokasi").get("lokasi_nama").getAsString()
                                                    : "";
                                }
                            }

                            absen.tanggal =
                                    item.has("tanggal")
                                            ? item.get("tanggal").getAsString()
                                            : "";

                            // A JSON null time becomes an empty string, not null, so the adapter
                            // prints it blank instead of "-". For example, jam_masuk "08:00" with
                            // a null jam_pulang shows "08:00 - ".
                            absen.jam_masuk =
                                    item.has("jam_masuk")
                                            && !item.get("jam_masuk").isJsonNull()
                                            ? item.get("jam_masuk").getAsString()
                                            : "";

                            absen.jam_pulang =
                                    item.has("jam_pulang")
                                            && !item.get("jam_pulang").isJsonNull()
                                            ? item.get("jam_pulang").getAsString()
                                            : "";

                            absen.alasan =
                                    item.has("alasan")
                                            ? item.get("alasan").getAsString()
                                            : "";

                            absen.status =
                                    item.has("status")
                                            ? item.get("status").getAsString()
                                            : "";

                            parsed.add(absen);
                        }

                        // allData and the spinners are changed only on the UI thread, where
                        // filterData and resetFilter also run, so they never see a half-filled
                        // list.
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

    private void tampilkanSemua() {
        absenList.clear();
        absenList.addAll(allData);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds absenList from allData, keeping only records that pass every active criterion; an
     * empty spinner value or empty text box switches that criterion off. Spinner values must match
     * model fields exactly, case included. The search box instead matches a case-insensitive
     * substring of either the name or the NIP: typing "ANI" becomes "ani" and keeps a row named
     * "Rani".
     */
    private void filterData() {
        String nama = getSelectedString(spinnerNama);
        String divisi = getSelectedString(spinnerDivisi);
        String lokasi = getSelectedString(spinnerLokasi);
        String status = getSelectedString(spinnerStatus);
        String cariNama = editCariNama.getText().toString().trim().toLowerCase();
        String startDate = editTanggalStart.getText().toString().trim();
        String endDate = editTanggalEnd.getText().toString().trim();

        absenList.clear();

        for (AbsenModel absen : allData) {
            if (!nama.isEmpty() && !nama.equals(absen.nama_lengkap)) {
                continue;
            }

            if (!divisi.isEmpty() && !divisi.equals(absen.divisi_nama)) {
                continue;
            }

            if (!lokasi.isEmpty() && !lokasi.equals(absen.lokasi_nama)) {
                continue;
            }

            // status is called on the model side; loadData sets it to "" when absent, so it is
            // never null for loaded rows. Because equals is case-sensitive, choosing "approved"
            // skips a row whose status is "Approved".
            if (!status.isEmpty() && !absen.status.equals(status)) {
                continue;
            }

            if (!cariNama.isEmpty()) {
                boolean cocok =
                        (absen.nama_lengkap != null && absen.nama_lengkap.toLowerCase().contains(cariNama))
                                || (absen.nip != null && absen.nip.toLowerCase().contains(cariNama));

                if (!cocok) {
                    continue;
                }
            }

            // Dates compare as strings, which matches calendar order when tanggal uses the same
            // zero-padded year-month-day layout the picker writes. Both ends are inclusive, since
            // equal strings pass, and a start later than the end leaves the list empty.
            if (!startDate.isEmpty() && absen.tanggal.compareTo(startDate) < 0) {
                continue;
            }

            if (!endDate.isEmpty() && absen.tanggal.compareTo(endDate) > 0) {
                continue;
            }

            absenList.add(absen);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns "" for no selection or for any entry that starts with "tampilkan semua" (ignoring
     * case and surrounding spaces), which filterData treats as no filter. Otherwise it returns the
     * original untrimmed text, so it can equal model fields exactly.
     */
    private String getSelectedString(Spinner spinner) {
        Object selectedItem = spinner.getSelectedItem();

        if (selectedItem == null) {
            return "";
        }

        String text = selectedItem.toString().trim().toLowerCase();

        if (text.startsWith("tampilkan semua")) {
            return "";
        }

        return selectedItem.toString();
    }

    /**
     * Position 0 of each spinner is the show-all entry added by setupFilterOptions. The reset then
     * shows allData directly instead of running filterData.
     */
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
     * The picker opens on today's date. DatePickerDialog counts months from 0, hence the +1:
     * picking the third month reports 2 and writes "03" in the middle field.
     */
    private void showDatePicker(EditText target) {
        Calendar calendar = Calendar.getInstance();

        DatePickerDialog dialog =
                new DatePickerDialog(
                        this,
                        (view, year, month, dayOfMonth) ->
                                target.setText(
                                        String.format(
                                                "%04d-%02d-%02d",
                                                year,
                                                month + 1,
                                                dayOfMonth
                                        )
                                ),
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );

        dialog.show();
    }

    /**
     * Rebuilds all four spinners from allData. Each list starts with its show-all placeholder,
     * followed by distinct names, divisions and locations in first-seen order, with nulls skipped.
     * Replacing the adapters puts every spinner back at position 0. So after any reload, including
     * the one after approve or reject, spinner filters are cleared while the text boxes keep their
     * contents.
     */
    private void setupFilterOptions() {
        List<String> listNama = new ArrayList<>();
        List<String> listDivisi = new ArrayList<>();
        List<String> listLokasi = new ArrayList<>();

        // Status choices are fixed rather than taken from the data, and filterData compares them
        // exactly with each record's status.
        List<String> listStatus =
                new ArrayList<>(
                        Arrays.asList(
                                "Tampilkan Semua Status",
                                "pending",
                                "approved",
                                "rejected"
                        )
                );

        listNama.add("Tampilkan Semua Pegawai");
        listDivisi.add("Tampilkan Semua Divisi");
        listLokasi.add("Tampilkan Semua Lokasi");

        for (AbsenModel absen : allData) {
            // contains on a list is a linear scan, so building these lists grows with the square
            // of the number of records.
            if (absen.nama_lengkap != null && !listNama.contains(absen.nama_lengkap)) {
                listNama.add(absen.nama_lengkap);
            }

            if (absen.divisi_nama != null && !listDivisi.contains(absen.divisi_nama)) {
                listDivisi.add(absen.divisi_nama);
            }

            if (absen.lokasi_nama != null && !listLokasi.contains(absen.lokasi_nama)) {
                listLokasi.add(absen.lokasi_nama);
            }
        }

        spinnerNama.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        listNama
                )
        );

        spinnerDivisi.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        listDivisi
                )
        );

        spinnerLokasi.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        listLokasi
                )
        );

        spinnerStatus.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        listStatus
                )
        );

        tampilkanSemua();
    }

    /**
     * Posts to the approve endpoint when action is "approve" and to the reject endpoint for any
     * other value, with the request id as the last path segment.
     */
    private void handleAction(int id, String action) {
        progressBar.setVisibility(View.VISIBLE);

        String url =
                "approve".equals(action)
                        ? BASE_URL + "/api/it/approve-absen-manual/" + id
                        : BASE_URL + "/api/it/reject-absen-manual/" + id;

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + token)
                .post(RequestBody.create(new byte[0], null))
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("Gagal memproses");
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                // On success the whole list is fetched again, so the row's new status, and with it
                // the hidden buttons, comes from the server rather than from a local edit.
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
     * Bridges the adapter's row buttons to handleAction, passing along the absen_manual_id the
     * adapter supplies.
     */
    private final AbsenManualItAdapter.OnAbsenActionListener actionListener =
            new AbsenManualItAdapter.OnAbsenActionListener() {

                @Override
                public void onApprove(int absenManualId) {
                    handleAction(absenManualId, "approve");
                }

                @Override
                public void onReject(int absenManualId) {
                    handleAction(absenManualId, "reject");
                }
            };

    /**
     * Builds a custom centred toast. The padding is 50 dp converted to pixels, so density 2.0
     * gives 100 px on each side. The corner radius of 40 is in raw pixels and does not scale with
     * density.
     */
    private void showCenterToast(String message) {
        LinearLayout layout = new LinearLayout(this);

        int padding = (int) (50 * getResources().getDisplayMetrics().density);

        layout.setPadding(padding, padding, padding, padding);

        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF323232);
        background.setCornerRadius(40);

        layout.setBackground(background);

        TextView text = new TextView(this);
        text.setText(message);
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
