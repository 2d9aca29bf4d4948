/*
 * Shows today's attendance list fetched from a server, narrowed by division and position spinners
 * and a name/NIP search box. onCreate reads the token and role_id from the "app_session"
 * preferences and maps the id to a route segment, then fetchData runs an asynchronous GET. On
 * success the parsed rows replace allData on the UI thread, the spinners are rebuilt from the
 * distinct divisi and jabatan values, and filterData copies the matching rows into data. The
 * adapter holds that same data list, so filtering mutates it in place and then notifies the
 * adapter; spinner changes, typing and the filter button all rerun filterData.
 */
package com.app.xs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AbsenHarianListActivity extends AppCompatActivity {
    /**
     * One static client is shared by every instance of this activity; connections time out after
     * 60 s and reads and writes after 120 s.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(120,   TimeUnit.SECONDS)
            .writeTimeout(120,  TimeUnit.SECONDS)
            .build();
    private RecyclerView recyclerView;
    private FrameLayout loadingOverlay;
    private TextView txtKosong;
    private AbsenHarianAdapter adapter;
    /**
     * allData keeps every row from the last successful fetch; it is only cleared and refilled,
     * never reassigned.
     */
    private List<AbsenHarianModel> allData = new ArrayList<>();
    /**
     * data is the filtered subset on screen and is the very list handed to the adapter, so it must
     * be cleared and refilled, never reassigned.
     */
    private List<AbsenHarianModel> data = new ArrayList<>();
    private String API_URL = "https://app-server.example/api";
    private String token = "";
    private String role = "pegawai";

    // ==== Fitur filter ====
    private Spinner spinnerDivisi, spinnerJabatan;
    private EditText editCari;
    private Button btnFilter, btnKembali;
    /**
     * After setup, each list's first entry is the "Semua ..." sentinel, which filterData treats as
     * no restriction.
     */
    private List<String> listDivisi = new ArrayList<>(), listJabatan = new ArrayList<>();
    private ArrayAdapter<String> adapterDivisi, adapterJabatan;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Works on a copy of the configuration with fontScale forced to 1.0, so the system text
        // size setting does not enlarge this screen.
        Configuration conf = new Configuration(newBase.getResources().getConfiguration());
        conf.fontScale = 1.0f;
        super.attachBaseContext(newBase.createConfigurationContext(conf));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absen_harian_list);

        // Findviews
        recyclerView = findViewById(R.id.recyclerView);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        txtKosong = findViewById(R.id.txtKosong);
        spinnerDivisi = findViewById(R.id.spinnerDivisi);
        spinnerJabatan = findViewById(R.id.spinnerJabatan);
        editCari = findViewById(R.id.editCari);
        btnFilter = findViewById(R.id.btnFilter);
        btnKembali = findViewById(R.id.btnKembali);

        // Adapter
        adapter = new AbsenHarianAdapter(data);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        btnKembali.setOnClickListener(v -> finish());
        // A missing role_id defaults to "6", which getEndpointRole turns into "pegawai".
        SharedPreferences pref = getSharedPreferences("app_session", MODE_PRIVATE);
        token = pref.getString("token", "");
        String r = pref.getString("role_id", "6");
        role = getEndpointRole(r);

        btnFilter.setOnClickListener(v -> {
            filterData();
        });

        // Auto-filter saat pencarian berubah
        editCari.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { filterData(); }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Before the first fetch finishes, allData is empty, so any filter pass shows txtKosong.
        spinnerDivisi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) { filterData(); }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        spinnerJabatan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) { filterData(); }
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The list is fetched once per onCreate; nothing here reloads it later.
        fetchData();
    }

    /**
     * Only ids "1" to "5" map to named roles, and any other string falls back to "pegawai"; for
     * example "4" gives "manager" and "6" gives "pegawai".
     */
    private String getEndpointRole(String roleId) {
        switch(roleId) {
            case "1": return "admin";
            case "2": return "it";
            case "3": return "sdm";
            case "4": return "manager";
            case "5": return "supervisor";
            default : return "pegawai";
        }
    }

    // ==== GET Data dari Server
    private void fetchData() {
        // fetchData is called from onCreate on the main thread, so the overlay shows before the
        // request is queued.
        runOnUiThread(() -> loadingOverlay.setVisibility(View.VISIBLE));
        String route;
        // Each named role calls its own segment, for example "sdm" gives API_URL +
        // "/sdm/absen-today-all"; everyone else uses the pegawai segment.
        if (role.equals("admin") || role.equals("it") || role.equals("sdm")) {
            route = API_URL + "/" + role + "/absen-today-all";
        } else if (role.equals("manager") || role.equals("supervisor")) {
            route = API_URL + "/" + role + "/absen-today-all";
        } else {
            route = API_URL + "/pegawai/absen-today-all";
        }

        // With no stored token the header is just "Bearer " followed by nothing.
        Request request = new Request.Builder()
                .url(route)
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // OkHttp runs these callbacks off the main thread, so every view change below is posted
        // through runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    loadingOverlay.setVisibility(View.GONE);
                    Toast.makeText(AbsenHarianListActivity.this, "Gagal koneksi", Toast.LENGTH_SHORT).show();
                });
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status only hides the overlay, with no message, and the previously
                // loaded rows stay on screen.
                if (!response.isSuccessful()) {
                    runOnUiThread(() -> loadingOverlay.setVisibility(View.GONE));
                    return;
                }
                try {
                    // The body must be a JSON array of objects in which nama, nip, divisi, jabatan
                    // and lokasi are present and non-null; otherwise an exception drops the whole
                    // batch into the catch below.
                    JsonArray arr = JsonParser.parseString(response.body().string()).getAsJsonArray();
                    // Rows and distinct values are collected in local structures off the UI thread
                    // and only handed to allData on the UI thread, so filterData never iterates a
                    // list that is being filled.
                    final List<AbsenHarianModel> tempAll = new ArrayList<>();
                    Set<String> divisiSet = new HashSet<>();
                    Set<String> jabatanSet = new HashSet<>();
                    for (JsonElement el : arr) {
                        JsonObject obj = el.getAsJsonObject();
                        AbsenHarianModel item = new AbsenHarianModel();
                        item.nama = obj.get("nama").getAsString();
                        item.nip = obj.get("nip").getAsString();
                        item.divisi = obj.get("divisi").getAsString();
                        item.jabatan = obj.get("jabatan").getAsString();
                        item.lokasi = obj.get("lokasi").getAsString();
                        // Missing or null clock-in and clock-out times become "-", which the
                        // adapter renders as "Belum Absen".
                        item.jam_in = obj.has("jam_in") && !obj.get("jam_in").isJsonNull() ? obj.get("jam_in").getAsString() : "-";
                        item.jam_out = obj.has("jam_out") && !obj.get("jam_out").isJsonNull() ? obj.get("jam_out").getAsString() : "-";
                        tempAll.add(item);
                        // The sets compare exact strings, so values that differ only in case
                        // become separate spinner entries.
                        divisiSet.add(item.divisi);
                        jabatanSet.add(item.jabatan);
                    }
                    runOnUiThread(() -> {
                        loadingOverlay.setVisibility(View.GONE);
                        allData.clear();
                        allData.addAll(tempAll);
                        // The spinners are rebuilt before filterData so it reads selections from
                        // the new adapters.
                        setUpFilterSpinners(divisiSet, jabatanSet);
                        filterData();
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        loadingOverlay.setVisibility(View.GONE);
                        Toast.makeText(AbsenHarianListActivity.this, "Gagal parsing data", Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    // ==== Filter Spinner Setup ====
    private void setUpFilterSpinners(Set<String> divisiSet, Set<String> jabatanSet) {
        // Each list becomes its sentinel followed by the distinct values in case-sensitive natural
        // String order, so uppercase-initial values sort before lowercase ones.
        listDivisi.clear(); listJabatan.clear();
        listDivisi.add("Semua Divisi");
        listJabatan.add("Semua Jabatan");
        List<String> divisiList = new ArrayList<>(divisiSet);
        List<String> jabatanList = new ArrayList<>(jabatanSet);
        Collections.sort(divisiList);
        Collections.sort(jabatanList);
        listDivisi.addAll(divisiList);
        listJabatan.addAll(jabatanList);
        adapterDivisi = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listDivisi);
        adapterJabatan = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listJabatan);
        // Setting new adapters returns both spinners to their first entry, the sentinel, so the
        // earlier selection is not kept after a reload.
        spinnerDivisi.setAdapter(adapterDivisi);
        spinnerJabatan.setAdapter(adapterJabatan);
    }

    private void filterData() {
        // A null selection, such as before any adapter is set, counts as the sentinel.
        String selectedDivisi = spinnerDivisi.getSelectedItem() != null ? spinnerDivisi.getSelectedItem().toString() : "Semua Divisi";
        String selectedJabatan = spinnerJabatan.getSelectedItem() != null ? spinnerJabatan.getSelectedItem().toString() : "Semua Jabatan";
        // The search text is trimmed, lowercased and matched as a substring of the lowercased nama
        // or nip; for example "12" matches NIP "0123".
        String cari = editCari.getText().toString().trim().toLowerCase();

        data.clear();
        for (AbsenHarianModel d : allData) {
            // A row is kept only when all three tests pass, and division and position compare
            // ignoring case.
            boolean divisiMatch = selectedDivisi.equals("Semua Divisi") || d.divisi.equalsIgnoreCase(selectedDivisi);
            boolean jabatanMatch = selectedJabatan.equals("Semua Jabatan") || d.jabatan.equalsIgnoreCase(selectedJabatan);
            boolean cariMatch = (cari.isEmpty() ||
                    d.nama.toLowerCase().contains(cari) ||
                    d.nip.toLowerCase().contains(cari));
            if (divisiMatch && jabatanMatch && cariMatch) {
                data.add(d);
            }
        }
        // A full rebind is needed because data was changed in place, and txtKosong appears
        // whenever no row matches.
        adapter.notifyDataSetChanged();
        txtKosong.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
    }

    // === Adapter & Model ===
    public static class AbsenHarianModel {
        public String nama, nip, divisi, jabatan, lokasi, jam_in, jam_out;
    }
    /**
     * The adapter reads straight from the list it was given, so the owner's changes appear after a
     * notify call.
     */
    public static class AbsenHarianAdapter extends RecyclerView.Adapter<AbsenHarianAdapter.VH> {
        List<AbsenHarianModel> data;
        public AbsenHarianAdapter(List<AbsenHarianModel> data) { this.data = data; }
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_absen_harian, parent, false);
            return new VH(v);
        }
        public void onBindViewHolder(@NonNull VH holder, int position) {
            AbsenHarianModel item = data.get(position);
            // Produces lines such as "name (nip)" and "Divisi: x | Jabatan: y".
            holder.txtNama.setText(item.nama + " (" + item.nip + ")");
            holder.txtDivisi.setText("Divisi: " + item.divisi + " | Jabatan: " + item.jabatan);
            holder.txtLokasi.setText("Lokasi: " + item.lokasi);
            // A null or "-" time shows "Belum Absen" in place of a clock time.
            holder.txtJamIn.setText("IN: " + (item.jam_in != null && !item.jam_in.equals("-") ? item.jam_in : "Belum Absen"));
            holder.txtJamOut.setText("OUT: " + (item.jam_out != null && !item.jam_out.equals("-") ? item.jam_out : "Belum Absen"));
        }
        public int getItemCount() { return data.size(); }
        /**
         * Looks up the five TextViews once per inflated row, so a recycled row only has its text
         * reset in onBindViewHolder.
         */
        static class VH extends RecyclerView.ViewHolder {
            TextView txtNama, txtDivisi, txtLokasi, txtJamIn, txtJamOut;
            public VH(@NonNull View itemView) {
                super(itemView);
                txtNama = itemView.findViewById(R.id.txtNama);
                txtDivisi = itemView.findViewById(R.id.txtDivisi);
                txtLokasi = itemView.findViewById(R.id.txtLokasi);
                txtJamIn = itemView.findViewById(R.id.txtJamIn);
                txtJamOut = itemView.findViewById(R.id.txtJamOut);
            }
        }
    }
}
