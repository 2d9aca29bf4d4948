/*
 * Shows a filterable list of users and lets the operator clear a user's stored device id, all
 * through an HTTP API authorized with the bearer token from the app_session preferences. onCreate
 * wires the views and calls loadMasterData, which fills the division, position and location
 * spinners and then calls loadUsers from both its failure and response paths. loadUsers turns the
 * spinner selections and search text into query parameters and swaps the fetched rows into the
 * list shared with UserAdapter, on the UI thread. The adapter's reset callback goes through a
 * confirmation dialog to doResetDevice, which posts the reset and reloads the list on success.
 */
package com.app.xs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UserListActivity extends AppCompatActivity {

    /**
     * Base address; each request appends its endpoint path to it.
     */
    static final String API_URL = "https://api.example";
    RecyclerView recyclerView;
    /**
     * Backing list for UserAdapter; it is only cleared and refilled in place on the UI thread, so
     * the list object handed to the adapter stays the one being updated.
     */
    List<UserModel> users = new ArrayList<>();
    UserAdapter adapter;
    ProgressBar progressBar;

    Spinner spinnerNama, spinnerDivisi, spinnerJabatan, spinnerLokasi;
    EditText editCariNama;
    Button btnFilter, btnReset,btnKembali;;

    SyncHorizontalScrollView headerScroll;
    SyncHorizontalScrollView dataScroll;

    /**
     * Server ids kept parallel to each spinner's entries: index i holds the id for spinner
     * position i, and index 0 holds an empty string for the "all" entry, which loadUsers treats as
     * no filter.
     */
    List<String> divisiIdList = new ArrayList<>();
    List<String> jabatanIdList = new ArrayList<>();
    List<String> lokasiIdList = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {

        // A copy is edited so that the Configuration held by the incoming Resources is not
        // changed.
        Configuration config = new Configuration(
                newBase.getResources().getConfiguration()
        );

        // PAKSA ukuran font normal
        config.fontScale = 1.0f;

        // The new context's resources use the overridden font scale, and passing it to super makes
        // every layout this activity inflates use it.
        Context context =
                newBase.createConfigurationContext(config);

        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_user_list);

        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);
        spinnerDivisi = findViewById(R.id.spinnerDivisi);
        spinnerJabatan = findViewById(R.id.spinnerJabatan);
        spinnerLokasi = findViewById(R.id.spinnerLokasi);
        editCariNama = findViewById(R.id.editCariNama);
        btnFilter = findViewById(R.id.btnFilter);
        btnReset = findViewById(R.id.btnReset);
        btnKembali = findViewById(R.id.btnKembali);
        headerScroll = findViewById(R.id.headerScroll);
        dataScroll = findViewById(R.id.dataScroll);
        // The two scroll views are given each other as partners, one link in each direction.
        headerScroll.setPartner(dataScroll);
        dataScroll.setPartner(headerScroll);

        btnKembali.setOnClickListener(v -> {
            finish();
        });

        // The adapter gets the shared users list and resetDeviceId as its callback, so a row
        // action opens the confirmation dialog instead of sending the request directly.
        adapter = new UserAdapter(this, users, this::resetDeviceId);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Spinner changes and typed text have no effect until Filter is pressed, because loadUsers
        // reads them only when it runs.
        btnFilter.setOnClickListener(v -> loadUsers());

        btnReset.setOnClickListener(v -> {
            // spinnerNama is checked for null because onCreate never looks it up. The name filter
            // comes from editCariNama instead.
            if (spinnerNama != null) spinnerNama.setSelection(0);
            // Position 0 is the "all" entry, whose id is empty, so the reload below requests the
            // list with no filters.
            spinnerDivisi.setSelection(0);
            spinnerJabatan.setSelection(0);
            spinnerLokasi.setSelection(0);
            editCariNama.setText("");
            loadUsers();
        });

        // The first user request is made from the master-data callback, after that callback has
        // queued its spinner adapters on the UI thread.
        loadMasterData();
    }

    /**
     * Fetches all three option lists in a single GET. For each list it rebuilds the id field on
     * the network thread and posts a matching spinner adapter to the UI thread.
     */
    private void loadMasterData() {

        OkHttpClient client = new OkHttpClient();

        SharedPreferences prefs =
                getSharedPreferences("app_session", MODE_PRIVATE);

        String token = prefs.getString("token", "");

        Request request = new Request.Builder()
                .url(API_URL + "/api/user/master-data")
                .header("Authorization", "Bearer " + token)
                .build();

        // enqueue runs both callbacks on an OkHttp background thread, so every view or Toast call
        // is wrapped in runOnUiThread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                runOnUiThread(() ->
                        Toast.makeText(
                                UserListActivity.this,
                                "Gagal koneksi master: " + e.getMessage(),
                                Toast.LENGTH_SHORT
                        ).show());

                // The user list is still requested without master data. With no adapter, a
                // spinner's position is -1, and selectedId maps that to no filter.
                runOnUiThread(() -> loadUsers());
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {

                // A non-2xx status skips parsing but still reaches the loadUsers call at the end.
                if (response.isSuccessful()) {

                    // string() consumes the body, so it is read once here and parsed from the
                    // resulting text.
                    String json = response.body().string();

                    try {

                        // A missing array or a missing id or name throws into the catch below.
                        // Spinners whose adapters were already posted keep them: if "jabatan" is
                        // absent, the division spinner is still filled.
                        JsonObject obj =
                                JsonParser.parseString(json)
                                        .getAsJsonObject();

                        /*
                        =========================
                        DIVISI
                        =========================
                        */

                        List<String> divisiNama = new ArrayList<>();

                        // Clearing and then adding the empty id first keeps index 0 aligned with
                        // the "Semua Divisi" entry.
                        divisiIdList.clear();

                        divisiNama.add("Semua Divisi");
                        divisiIdList.add("");

                        for (JsonElement el :
                                obj.getAsJsonArray("divisi")) {

                            JsonObject d =
                                    el.getAsJsonObject();

                            divisiNama.add(
                                    d.get("nama")
                                            .getAsString()
                            );

                            // Ids are read as ints and stored as decimal strings: id 7 becomes
                            // "7", which loadUsers appends to the query as is.
                            divisiIdList.add(
                                    String.valueOf(
                                            d.get("id")
                                                    .getAsInt()
                                    )
                            );
                        }

                        // The adapter wraps the local name list built above, so it must be created
                        // after the loop finishes.
                        runOnUiThread(() -> {

                            ArrayAdapter<String> adapterDivisi =
                                    new ArrayAdapter<>(
                                            UserListActivity.this,
                                            android.R.layout.simple_spinner_item,
                                            divisiNama
                                    );

                            adapterDivisi.setDropDownViewResource(
                                    android.R.layout.simple_spinner_dropdown_item
                            );

                            spinnerDivisi.setAdapter(adapterDivisi);
                        });

                        /*
                        =========================
                        JABATAN
                        =========================
                        */

                        List<String> jabatanNama = new ArrayList<>();

                        // Same alignment as for divisions: index 0 of the ids matches "Semua
                        // Jabatan".
                        jabatanIdList.clear();

                        jabatanNama.add("Semua Jabatan");
                        jabatanIdList.add("");

                        for (JsonElement el :
                                obj.getAsJsonArray("jabatan")) {

                            JsonObject j =
                                    el.getAsJsonObject();

                            jabatanNama.add(
                                    j.get("nama")
                                            .getAsString()
                            );

                            jabatanIdList.add(
                                    String.valueOf(
                                            j.get("id")
                                                    .getAsInt()
                                    )
                            );
                        }

                        runOnUiThread(() -> {

                            ArrayAdapter<String> adapterJabatan =
                                    new ArrayAdapter<>(
                                            UserListActivity.this,
                                            android.R.layout.simple_spinner_item,
                                            jabatanNama
                                    );

                            adapterJabatan.setDropDownViewResource(
                                    android.R.layout.simple_spinner_dropdown_item
                            );

                            spinnerJabatan.setAdapter(adapterJabatan);
                        });

                        /*
                        =========================
                        LOKASI
                        =========================
                        */

                        List<String> lokasiNama = new ArrayList<>();

                        // Index 0 stays the empty id matching "Semua Lokasi".
                        lokasiIdList.clear();

                        lokasiNama.add("Semua Lokasi");
                        lokasiIdList.add("");

                        for (JsonElement el :
                                obj.getAsJsonArray("lokasi")) {

                            JsonObject l =
                                    el.getAsJsonObject();

                            // Location entries use the keys lokasi_nama and lokasi_id rather than
                            // nama and id.
                            lokasiNama.add(
                                    l.get("lokasi_nama")
                                            .getAsString()
                            );

                            lokasiIdList.add(
                                    String.valueOf(
                                            l.get("lokasi_id")
                                                    .getAsInt()
                                    )
                            );
                        }

                        runOnUiThread(() -> {

                            ArrayAdapter<String> adapterLokasi =
                                    new ArrayAdapter<>(
                                            UserListActivity.this,
                                            android.R.layout.simple_spinner_item,
                                            lokasiNama
                                    );

                            adapterLokasi.setDropDownViewResource(
                                    android.R.layout.simple_spinner_dropdown_item
                            );

                            spinnerLokasi.setAdapter(adapterLokasi);
                        });

                    } catch (Exception e) {

                        // After this message, control still falls through to the loadUsers call
                        // below.
                        runOnUiThread(() ->
                                Toast.makeText(
                                        UserListActivity.this,
                                        "Gagal parsing master: "
                                                + e.getMessage(),
                                        Toast.LENGTH_SHORT
                                ).show());
                    }
                }

                // loadUsers reads spinners and the progress bar, so it is posted to the UI thread.
                // It runs after the adapter updates queued above.
                runOnUiThread(() -> loadUsers());
            }
        });
    }

    /**
     * Builds a filtered GET from the current UI state and replaces the shown rows with the result.
     * It must run on the UI thread because it reads widgets before the request starts.
     */
    private void loadUsers() {

        progressBar.setVisibility(View.VISIBLE);

        SharedPreferences prefs = getSharedPreferences("app_session", MODE_PRIVATE);
        String token = prefs.getString("token", "");

        // ambil ID dari spinner
        String selectedDivisi = selectedId(divisiIdList, spinnerDivisi);
        String selectedJabatan = selectedId(jabatanIdList, spinnerJabatan);
        String selectedLokasi = selectedId(lokasiIdList, spinnerLokasi);
        String selectedNama = editCariNama.getText().toString().trim();

        // build URL dengan query param
        StringBuilder urlBuilder = new StringBuilder(API_URL + "/api/users?");
        if (!selectedDivisi.isEmpty())
            urlBuilder.append("divisi_id=").append(selectedDivisi).append("&");
        if (!selectedJabatan.isEmpty())
            urlBuilder.append("jabatan_id=").append(selectedJabatan).append("&");
        if (!selectedLokasi.isEmpty())
            urlBuilder.append("lokasi_id=").append(selectedLokasi).append("&");
        if (!selectedNama.isEmpty())
            urlBuilder.append("search=").append(Uri.encode(selectedNama)).append("&");

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(urlBuilder.toString())
                .header("Authorization", "Bearer " + token)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(UserListActivity.this, "Gagal koneksi: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // The progress bar is hidden before the status check, so it disappears for error
                // statuses too. A non-2xx status leaves the list unchanged and shows no message.
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                if (response.isSuccessful()) {
                    try {
                        // Reading the body inside the try means an IOException while reading also
                        // lands in the catch.
                        String json = response.body().string();
                        Log.d("API_USERS_RESPONSE", json);

                        JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
                        // If "data" is missing, the loop below throws and the previous rows stay
                        // on screen.
                        JsonArray dataArray = obj.getAsJsonArray("data");

                        // The rows are built on the network thread and swapped into the shared
                        // list on the UI thread before notifyDataSetChanged.
                        List<UserModel> newUsers = new ArrayList<>();
                        for (JsonElement el : dataArray) {
                            UserModel u = new UserModel();
                            JsonObject f = el.getAsJsonObject();

                            // Absent or JSON-null values become "-". For nested objects only one
                            // name field is read: "divisi": {"nama": "HR"} gives "HR", and
                            // "divisi": null gives "-". A nested name that is itself JSON null
                            // makes getAsString throw, which sends the whole response to the
                            // catch.
                            u.fields.put("nip", f.has("nip") && !f.get("nip").isJsonNull() ? f.get("nip").getAsString() : "-");
                            u.fields.put("nama_lengkap", f.has("nama_lengkap") && !f.get("nama_lengkap").isJsonNull() ? f.get("nama_lengkap").getAsString() : "-");
                            u.fields.put("divisi", f.has("divisi") && f.get("divisi").isJsonObject() && f.getAsJsonObject("divisi").has("nama") ? f.getAsJsonObject("divisi").get("nama").getAsString() : "-");
                            u.fields.put("jabatan", f.has("jabatan") && f.get("jabatan").isJsonObject() && f.getAsJsonObject("jabatan").has("nama") ? f.getAsJsonObject("jabatan").get("nama").getAsString() : "-");
                            u.fields.put("lokasi", f.has("lokasi") && f.get("lokasi").isJsonObject() && f.getAsJsonObject("lokasi").has("lokasi_nama") ? f.getAsJsonObject("lokasi").get("lokasi_nama").getAsString() : "-");
                            u.fields.put("role", f.has("role") && f.get("role").isJsonObject() && f.getAsJsonObject("role").has("nama") ? f.getAsJsonObject("role").get("nama").getAsString() : "-");
                            u.fields.put("status", f.has("status") && !f.get("status").isJsonNull() ? f.get("status").getAsString() : "-");
                            u.fields.put("status_shift", f.has("status_shift") && !f.get("status_shift").isJsonNull() ? f.get("status_shift").getAsString() : "-");
                            u.fields.put("jam_kerja", f.has("jam_kerja") && f.get("jam_kerja").isJsonObject() && f.getAsJsonObject("jam_kerja").has("nama_shift") ? f.getAsJsonObject("jam_kerja").get("nama_shift").getAsString() : "-");
                            // "-" is the same placeholder that UserModel.get returns for keys that
                            // were never stored.
                            u.fields.put("device_id", f.has("device_id") && !f.get("device_id").isJsonNull() ? f.get("device_id").getAsString() : "-");

                            newUsers.add(u);
                        }
                        // The swap happens in one UI-thread runnable, so the adapter never sees a
                        // half-filled list.
                        runOnUiThread(() -> {
                            users.clear();
                            users.addAll(newUsers);
                            adapter.notifyDataSetChanged();
                        });
                    } catch (Exception e) {
                        Log.e("GSON_ERROR", e.getMessage());
                        // Only a generic message is shown, and the previous rows remain.
                        runOnUiThread(() -> Toast.makeText(UserListActivity.this, "Gagal parsing data", Toast.LENGTH_SHORT).show());
                    }
                }
            }
        });
    }

    /**
     * Maps a spinner position to its server id. It returns "" when nothing is selected (position
     * -1) or when the position is past the end of the id list, so the caller adds no filter.
     */
    private String selectedId(List<String> ids, Spinner spinner) {
        int pos = spinner.getSelectedItemPosition();
        return pos >= 0 && pos < ids.size() ? ids.get(pos) : "";
    }

    /**
     * Invoked through the adapter with a user id. Only the positive button leads to the request,
     * and the null negative listener just dismisses the dialog.
     */
    private void resetDeviceId(String userId) {
        // Tampilkan konfirmasi dialog
        new AlertDialog.Builder(this)
                .setTitle("Konfirmasi Reset")
                .setMessage("Yakin reset Device ID user ini?")
                .setPositiveButton("Ya, Reset", (dialog, which) -> {
                    doResetDevice(userId);
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * POSTs the reset for one user, then shows the outcome and, on success, reloads the list with
     * the current filters.
     */
    private void doResetDevice(String userId) {
        OkHttpClient client = new OkHttpClient();

        SharedPreferences prefs = getSharedPreferences("app_session", MODE_PRIVATE);
        String token = prefs.getString("token", "");

        // The user id is inserted into the path as given. An empty body with a JSON media type is
        // supplied because OkHttp's post requires a RequestBody.
        Request request = new Request.Builder()
                .url(API_URL + "/api/user/" + userId + "/reset-device")
                .post(RequestBody.create("", MediaType.parse("application/json")))
                .header("Authorization", "Bearer " + token)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() ->
                        Toast.makeText(UserListActivity.this, "Gagal reset: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the network thread because string() blocks. The UI runnable
                // below only consults the response status.
                String responseBody = response.body().string();
                Log.d("RESET_DEVICE_RESP", "Status: " + response.code() + " | Body: " + responseBody);

                runOnUiThread(() -> {
                    // The message depends only on the HTTP status. The body is used only for the
                    // log line above.
                    String msg = response.isSuccessful() ? "Device ID berhasil direset" : "Gagal reset device";
                    Toast.makeText(UserListActivity.this, msg, Toast.LENGTH_SHORT).show();

                    if (response.isSuccessful()) {
                        // The reload keeps the current spinner and search selections, so the
                        // refreshed rows match the same filter.
                        loadUsers(); // reload otomatis
                    }
                });
            }
        });
    }
}
