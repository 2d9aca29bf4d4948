/*
 * Shows a monthly attendance recap as a filterable list, and each employee's day-by-day rows in a
 * dialog. onCreateView reads the session from the "app_session" preferences, locks filter widgets
 * according to role, and calls fetchMasterData. That call fills the divisi and lokasi spinners and
 * then calls fetchPegawai(true), which fills the employee autocomplete and, on first load only,
 * runs fetchDataRekapAbsen. Each of the three requests stores its raw body in SharedPreferences on
 * success, and on network failure parses that stored body instead. All list and selection state
 * lives in fragment fields that the callbacks change on the UI thread.
 */
package com.app.xs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Filter state is kept in plain fields. An empty selectedDivisi, selectedLokasi or selectedPegawai
 * means that filter is left out of the recap query and out of nothing else.
 */
public class RekapAbsenFragment extends Fragment {

    Spinner spinnerBulan, spinnerDivisi, spinnerLokasi;
    AutoCompleteTextView autoPegawai;
    EditText editTahun;
    Button btnFilter, btnExport, btnKembali;
    FrameLayout loadingOverlay;
    ProgressBar progressBar;

    RecyclerView rvRekapAbsen;
    TextView txtKosong;

    /**
     * Rows shown by the recap list. It is cleared and refilled in place rather than replaced, and
     * this same list object is what onCreateView passes to the adapter.
     */
    List<RekapAbsenUser> dataList = new ArrayList<>();
    RekapAbsenAdapter adapter;
    /**
     * Counts recap requests. Each fetchDataRekapAbsen takes the incremented value, and a callback
     * whose captured value no longer matches drops its result, so only the newest request fills
     * the list. Example: tapping Filter twice gives seq 1 and then 2; if response 1 arrives last,
     * 1 != 2 and it is ignored.
     */
    int rekapRequestSeq = 0;

    /**
     * Sources for the two spinners and the autocomplete. Every rebuild puts a placeholder with an
     * empty id or nip at index 0 before the parsed entries, and that empty value means "all".
     */
    List<Divisi> divisiList = new ArrayList<>();
    List<Lokasi> lokasiList = new ArrayList<>();
    List<Pegawai> pegawaiList = new ArrayList<>();

    String selectedDivisi = "";
    String selectedLokasi = "";
    String selectedPegawai = "";
    /**
     * The API month is 1-based while Calendar.MONTH is 0-based. In March Calendar.MONTH is 2, so
     * selectedBulan becomes 3 and the month spinner starts at index 2.
     */
    int selectedBulan = Calendar.getInstance().get(Calendar.MONTH) + 1;
    int selectedTahun = Calendar.getInstance().get(Calendar.YEAR);

    /**
     * Base for the three endpoints /user/master-data, /users and /rekap-absen. Every request sends
     * token as a Bearer Authorization header.
     */
    String API_URL = "https://absensi.example/api";
    /**
     * These session values are filled from "app_session" in onCreateView. role decides which
     * filters are locked and which query parameters are added.
     */
    String token;
    String role = "";
    String nipUser = "";
    String divisiIdUser = "";

    /**
     * Inflates the layout, wires the adapter and the month spinner, and loads the session values.
     * The role locks are applied before fetchMasterData because its callbacks and fetchPegawai
     * read role, divisiIdUser and nipUser.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_rekap_absen, container, false);

        spinnerBulan = view.findViewById(R.id.spinnerBulan);
        spinnerDivisi = view.findViewById(R.id.spinnerDivisi);
        spinnerLokasi = view.findViewById(R.id.spinnerLokasi);
        autoPegawai = view.findViewById(R.id.autoPegawai);
        editTahun = view.findViewById(R.id.editTahun);
        btnFilter = view.findViewById(R.id.btnFilter);
        btnExport = view.findViewById(R.id.btnExport);
        btnKembali = view.findViewById(R.id.btnKembali);
        loadingOverlay = view.findViewById(R.id.loadingOverlay);
        progressBar = view.findViewById(R.id.progressBar);
        rvRekapAbsen = view.findViewById(R.id.rvRekapAbsen);
        txtKosong = view.findViewById(R.id.txtKosong);

        adapter = new RekapAbsenAdapter(requireContext(), dataList);
        rvRekapAbsen.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvRekapAbsen.setNestedScrollingEnabled(true);
        rvRekapAbsen.setAdapter(adapter);


        // Tapping a recap row opens the detail dialog with that employee's header fields and
        // already parsed daily rows.
        adapter.setOnItemClickListener(new RekapAbsenAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RekapAbsenUser item) {
                showPegawaiDetailDialog(item.user, item.rows);
            }
        });

        // The year is read from this text field as typed each time a recap is requested. It starts
        // as the current year, but whatever text is there goes into both the URL and the cache
        // key.
        editTahun.setText(String.valueOf(selectedTahun));

        // Month names are in calendar order, so spinner position p maps to month p + 1.
        String[] bulanArr = new String[]{
                "Januari","Februari","Maret","April","Mei","Juni",
                "Juli","Agustus","September","Oktober","November","Desember"
        };
        ArrayAdapter<String> bulanAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, bulanArr);
        bulanAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBulan.setAdapter(bulanAdapter);
        spinnerBulan.setSelection(selectedBulan - 1);

        btnKembali.setOnClickListener(v -> requireActivity().onBackPressed());

        // Missing keys default to empty strings, so a fresh install behaves like a role with no
        // locks and sends an empty token.
        SharedPreferences pref = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        token = pref.getString("token", "");
        role = pref.getString("role", "");
        nipUser = pref.getString("nip", "");
        divisiIdUser = pref.getString("divisi_id", "");

        // Logic Lock Kolom berdasarkan Role
        if (role.equals("manager") || role.equals("supervisor")) {
            spinnerDivisi.setEnabled(false);
            selectedDivisi = divisiIdUser;
        } else if (role.equals("pegawai")) {
            spinnerDivisi.setEnabled(false);
            spinnerLokasi.setEnabled(false);
            autoPegawai.setEnabled(false);
            selectedPegawai = nipUser;
        } else {
            spinnerDivisi.setEnabled(true);
            spinnerLokasi.setEnabled(true);
            autoPegawai.setEnabled(true);
        }

        // fetchMasterData starts the load chain that ends with the first recap. The Filter button
        // reruns only the recap request with the current selections.
        fetchMasterData();
        btnFilter.setOnClickListener(v -> fetchDataRekapAbsen());
        btnExport.setOnClickListener(v -> Toast.makeText(requireContext(), "Export PDF belum tersedia di versi ini", Toast.LENGTH_SHORT).show());

        return view;
    }

    @SuppressLint("SetTextI18n")
    private void showPegawaiDetailDialog(RekapAbsenUser.User user, List<RekapAbsenUser.RekapRow> rows) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_detail_pegawai, null);
        TextView txtNama = view.findViewById(R.id.txtNamaHeader);
        txtNama.setText(user.nip + " - " + user.nama_lengkap);

        RecyclerView rvDetail = view.findViewById(R.id.rvDetailAbsen);
        rvDetail.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvDetail.setAdapter(new DetailAbsenAdapter(rows));

        new AlertDialog.Builder(requireContext()).setTitle("Detail Absensi").setView(view).setPositiveButton("Tutup", null).show();
    }

    private void showLoading(boolean show) {
        // Does nothing when the overlay view was not found in the layout.
        if (loadingOverlay != null) loadingOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("SetTextI18n")
    private void showKosong(String pesan) {
        showLoading(false);
        txtKosong.setText(pesan);
        txtKosong.setVisibility(View.VISIBLE);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void fetchMasterData() {
        showLoading(true);
        SharedPreferences pref = requireActivity().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(API_URL + "/user/master-data").header("Authorization", "Bearer " + token).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The cached master body is read on the network thread. UI work is posted only
                // while the fragment is attached, because requireContext inside the lambda would
                // throw otherwise.
                String cached = pref.getString("master_data_cache", null);
                if (isAdded() && getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        // The offline branch repeats the parsing in onResponse step for step, so a
                        // change to the master JSON layout has to be made in both.
                        if (cached != null) {
                            try {
                                JsonObject root = JsonParser.parseString(cached).getAsJsonObject();

                                // Proses Divisi Offline
                                divisiList.clear();
                                // The placeholder goes first; its empty id makes the divisi filter
                                // drop out of queries.
                                divisiList.add(new Divisi("", "-- Semua Divisi --"));
                                // A missing or non-array "divisi" key leaves only the placeholder
                                // instead of throwing.
                                JsonArray divisiArr = root.has("divisi") && root.get("divisi").isJsonArray() ? root.getAsJsonArray("divisi") : null;
                                if (divisiArr != null) {
                                    for (int i = 0; i < divisiArr.size(); i++) divisiList.add(new Divisi(divisiArr.get(i).getAsJsonObject()));
                                }
                                ArrayAdapter<Divisi> divAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, divisiList);
                                divAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinnerDivisi.setAdapter(divAdapter);

                                // For a manager with divisiIdUser "7" and divisiList [("", all),
                                // ("4", ...), ("7", ...)], the loop finds index 2. If no id
                                // matches, the spinner stays on index 0 while selectedDivisi still
                                // holds the user's divisi, so queries keep that filter. The false
                                // argument selects without animation.
                                if ((role.equals("manager") || role.equals("supervisor")) && divisiIdUser != null && !divisiIdUser.isEmpty()) {
                                    int targetIdx = 0;
                                    for (int i=0; i < divisiList.size(); i++) {
                                        if (divisiList.get(i).id.equals(divisiIdUser)) { targetIdx = i; break; }
                                    }
                                    spinnerDivisi.setSelection(targetIdx, false);
                                    selectedDivisi = divisiIdUser;

                                    // Both branches start the employee load as a first load, and
                                    // that load then triggers the first recap.
                                    fetchPegawai(true);
                                } else {
                                    fetchPegawai(true);
                                }

                                // Proses Lokasi Offline
                                lokasiList.clear();
                                // Lokasi is parsed after the employee request has been sent.
                                // Lokasi does not affect that request.
                                lokasiList.add(new Lokasi("", "-- Semua Lokasi --"));
                                JsonArray lokArr = root.has("lokasi") && root.get("lokasi").isJsonArray() ? root.getAsJsonArray("lokasi") : null;
                                if (lokArr != null) {
                                    for (int i = 0; i < lokArr.size(); i++) lokasiList.add(new Lokasi(lokArr.get(i).getAsJsonObject()));
                                }
                                ArrayAdapter<Lokasi> lokAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, lokasiList);
                                lokAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinnerLokasi.setAdapter(lokAdapter);

                                // Listeners are attached only after the adapters and the preset
                                // selection are in place. A divisi or lokasi change reloads the
                                // employee list without running a recap, and the month listener
                                // only records the 1-based month.
                                spinnerBulan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { selectedBulan = pos + 1; }
                                    @Override public void onNothingSelected(AdapterView<?> p) {}
                                });
                                spinnerDivisi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { selectedDivisi = divisiList.get(pos).id; fetchPegawai(false); }
                                    @Override public void onNothingSelected(AdapterView<?> p) {}
                                });
                                spinnerLokasi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { selectedLokasi = lokasiList.get(pos).id; fetchPegawai(false); }
                                    @Override public void onNothingSelected(AdapterView<?> p) {}
                                });
                            } catch (Exception ex) {
                                // Any parse or type error in the cached text, for example a
                                // non-object array element, ends here with the message shown.
                                showKosong("Format data master offline salah!\n" + ex.getMessage());
                            }
                        } else {
                            showKosong("Gagal koneksi!");
                        }
                    });
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                // The raw body is stored under "master_data_cache" before it is parsed, so the
                // offline branch later parses exactly the text last received here.
                pref.edit().putString("master_data_cache", body).apply();
                if (isAdded() && getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        try {
                            JsonObject root = JsonParser.parseString(body).getAsJsonObject();

                            // Proses Divisi Online
                            divisiList.clear();
                            divisiList.add(new Divisi("", "-- Semua Divisi --"));
                            JsonArray divisiArr = root.has("divisi") && root.get("divisi").isJsonArray() ? root.getAsJsonArray("divisi") : null;
                            if (divisiArr != null) {
                                for (int i = 0; i < divisiArr.size(); i++) divisiList.add(new Divisi(divisiArr.get(i).getAsJsonObject()));
                            }
                            ArrayAdapter<Divisi> divAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, divisiList);
                            divAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinnerDivisi.setAdapter(divAdapter);

                            // Same divisi preselection as in the offline branch: the matching
                            // index, or 0 if no id matches.
                            if ((role.equals("manager") || role.equals("supervisor")) && divisiIdUser != null && !divisiIdUser.isEmpty()) {
                                int targetIdx = 0;
                                for (int i=0; i < divisiList.size(); i++) {
                                    if (divisiList.get(i).id.equals(divisiIdUser)) { targetIdx = i; break; }
                                }
                                spinnerDivisi.setSelection(targetIdx, false);
                                selectedDivisi = divisiIdUser;

                                fetchPegawai(true);
                            } else {
                                fetchPegawai(true);
                            }

                            // Proses Lokasi Online
                            lokasiList.clear();
                            lokasiList.add(new Lokasi("", "-- Semua Lokasi --"));
                            JsonArray lokArr = root.has("lokasi") && root.get("lokasi").isJsonArray() ? root.getAsJsonArray("lokasi") : null;
                            if (lokArr != null) {
                                for (int i = 0; i < lokArr.size(); i++) lokasiList.add(new Lokasi(lokArr.get(i).getAsJsonObject()));
                            }
                            ArrayAdapter<Lokasi> lokAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, lokasiList);
                            lokAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinnerLokasi.setAdapter(lokAdapter);

                            spinnerBulan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { selectedBulan = pos + 1; }
                                @Override public void onNothingSelected(AdapterView<?> p) {}
                            });
                            spinnerDivisi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { selectedDivisi = divisiList.get(pos).id; fetchPegawai(false); }
                                @Override public void onNothingSelected(AdapterView<?> p) {}
                            });
                            spinnerLokasi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { selectedLokasi = lokasiList.get(pos).id; fetchPegawai(false); }
                                @Override public void onNothingSelected(AdapterView<?> p) {}
                            });
                        } catch (Exception e) {
                            // Parse failures, such as a non-object array element or a non-string
                            // id, end here and are shown in txtKosong.
                            showKosong("Format data master salah!\n" + e.getMessage());
                        }
                    });
            }
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void fetchPegawai(boolean isFirstLoad) {
        SharedPreferences pref = requireActivity().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        OkHttpClient client = new OkHttpClient();
        String url = API_URL + "/users";

        if ((role.equals("manager") || role.equals("supervisor")) && selectedDivisi != null && !selectedDivisi.isEmpty()) {
            url += "?divisi_id=" + selectedDivisi;
        }

        Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + token).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OFFLINE MODE FETCH PEGAWAI
                String cacheKey = "pegawai_cache_" + selectedDivisi;
                String cached = pref.getString(cacheKey, null);

                if (isAdded() && getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        if (cached != null) {
                            try {
                                JsonObject root = JsonParser.parseString(cached).getAsJsonObject();
                                pegawaiList.clear();
                                // The placeholder's empty nip lets the user clear the employee
                                // filter by picking it.
                                pegawaiList.add(new Pegawai("", "-- Semua Pegawai --"));

                                JsonArray arr = root.has("data") && root.get("data").isJsonArray() ? root.getAsJsonArray("data") : null;
                                if (arr != null) {
                                    for (int i = 0; i < arr.size(); i++) pegawaiList.add(new Pegawai(arr.get(i).getAsJsonObject()));
                                }

                                // A new adapter over the shared pegawaiList is set on every load.
                                // Pegawai.toString gives the shown text "nip - nama".
                                ArrayAdapter<Pegawai> pegAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_dropdown_item_1line, pegawaiList);
                                autoPegawai.setAdapter(pegAdapter);

                                // Only picking a suggestion changes selectedPegawai. Typed text
                                // that is not picked leaves the previous value, and picking the
                                // placeholder sets it to empty.
                                autoPegawai.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        Pegawai p = (Pegawai) parent.getItemAtPosition(position);
                                        selectedPegawai = p.nip;
                                    }
                                });

                                // For a "pegawai" user the field is filled with their own entry.
                                // setText with false skips filtering, so no suggestion list opens.
                                // If their nip is not in the list, the field stays unchanged, but
                                // selectedPegawai was already preset in onCreateView.
                                if (role.equals("pegawai") && !nipUser.isEmpty()) {
                                    for (int i = 0; i < pegawaiList.size(); i++) {
                                        if (pegawaiList.get(i).nip.equals(nipUser)) { autoPegawai.setText(pegawaiList.get(i).toString(), false); selectedPegawai = nipUser; break; }
                                    }
                                }

                                // Only the first load runs the recap, which is also what finally
                                // hides the loading overlay.
                                if (isFirstLoad) fetchDataRekapAbsen();

                            } catch (Exception ex) {
                                showKosong("Format data pegawai offline salah!\n" + ex.getMessage());
                            }
                        } else {
                            // Without a cached list the first recap is never requested, and the
                            // message replaces the overlay.
                            showKosong("Data pegawai offline tidak tersedia.");
                        }
                    });
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();

                // Simpan ke Cache
                String cacheKey = "pegawai_cache_" + selectedDivisi;
                pref.edit().putString(cacheKey, body).apply();

                if (isAdded() && getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        try {
                            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
                            pegawaiList.clear();
                            pegawaiList.add(new Pegawai("", "-- Semua Pegawai --"));

                            JsonArray arr = root.has("data") && root.get("data").isJsonArray() ? root.getAsJsonArray("data") : null;
                            if (arr != null) {
                                for (int i = 0; i < arr.size(); i++) pegawaiList.add(new Pegawai(arr.get(i).getAsJsonObject()));
                            }

                            ArrayAdapter<Pegawai> pegAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_dropdown_item_1line, pegawaiList);
                            autoPegawai.setAdapter(pegAdapter);

                            autoPegawai.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Pegawai p = (Pegawai) parent.getItemAtPosition(position);
                                    selectedPegawai = p.nip;
                                }
                            });

                            if (role.equals("pegawai") && !nipUser.isEmpty()) {
                                for (int i = 0; i < pegawaiList.size(); i++) {
                                    // Same self-selection as in the offline branch for the
                                    // "pegawai" role.
                                    if (pegawaiList.get(i).nip.equals(nipUser)) { autoPegawai.setText(pegawaiList.get(i).toString(), false); selectedPegawai = nipUser; break; }
                                }
                            }

                            if (isFirstLoad) fetchDataRekapAbsen();
                        } catch (Exception e) {
                            showKosong("Format data pegawai salah!\n" + e.getMessage());
                        }
                    });
            }
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void fetchDataRekapAbsen() {
        showLoading(true);
        txtKosong.setVisibility(View.GONE);
        // Taken before the request is sent, so both callbacks can compare against the latest value
        // later.
        final int seq = ++rekapRequestSeq;
        dataList.clear();
        adapter.notifyDataSetChanged();
        SharedPreferences pref = requireActivity().getSharedPreferences("app_session", Context.MODE_PRIVATE);

        // Month and year are always sent. For example, month 3 with divisi "7" and no other
        // filters gives "/rekap-absen?bulan=3&tahun=<year text>&divisi=7".
        String url = API_URL + "/rekap-absen?bulan=" + selectedBulan + "&tahun=" + editTahun.getText().toString();

        if (!selectedDivisi.isEmpty()) url += "&divisi=" + selectedDivisi;
        if (!selectedLokasi.isEmpty()) url += "&lokasi=" + selectedLokasi;
        if (!selectedPegawai.isEmpty()) url += "&nip=" + selectedPegawai;
        // For the "pegawai" role the session nip is appended after the other filters.
        if (role.equals("pegawai") && !nipUser.isEmpty()) url += "&nip=" + nipUser;

        // The key joins every filter, empty ones included, so each combination is cached
        // separately. Month 3, divisi "7", no lokasi or employee, and nipUser "N1" give
        // "rekapabsen_cache_3_<year text>_7___N1".
        String cacheKey = "rekapabsen_cache_" + selectedBulan + "_" + editTahun.getText().toString() + "_" + selectedDivisi + "_" + selectedLokasi + "_" + selectedPegawai + "_" + nipUser;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + token).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String cached = pref.getString(cacheKey, null);

                if (isAdded() && getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        // A stale callback returns here before touching dataList or the views.
                        if (seq != rekapRequestSeq) return;
                        if (cached != null) {
                            try {
                                JsonObject obj = JsonParser.parseString(cached).getAsJsonObject();
                                // Rows are taken from "data", or else from "rekapUsers". If
                                // neither is an array, the list stays empty and the empty message
                                // shows.
                                JsonArray dataArr = obj.has("data") && obj.get("data").isJsonArray()
                                        ? obj.getAsJsonArray("data")
                                        : (obj.has("rekapUsers") && obj.get("rekapUsers").isJsonArray() ? obj.getAsJsonArray("rekapUsers") : null);

                                if (dataArr != null) for (int i = 0; i < dataArr.size(); i++) dataList.add(new RekapAbsenUser(dataArr.get(i).getAsJsonObject()));

                                adapter.notifyDataSetChanged();
                                showLoading(false);
                                // For an empty result txtKosong keeps whatever text it last had;
                                // only its visibility changes.
                                if (dataList.isEmpty()) txtKosong.setVisibility(View.VISIBLE);

                            } catch (Exception ex) {
                                showKosong("Data rekap kosong/offline! (Parsing Error: " + ex.getMessage() + ")");
                            }
                        } else {
                            // Reached when the network failed and no response was ever stored for
                            // this exact filter combination.
                            showKosong("Gagal koneksi dan data cache tidak ditemukan.");
                        }
                    });
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                // Stored under the filter-specific key before parsing, so a later offline request
                // with the same filters reads this body.
                pref.edit().putString(cacheKey, body).apply();

                if (isAdded() && getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        // Same staleness check as the offline branch, applied after the body has
                        // been cached.
                        if (seq != rekapRequestSeq) return;
                        try {
                            JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
                            JsonArray dataArr = obj.has("data") && obj.get("data").isJsonArray()
                                    ? obj.getAsJsonArray("data")
                                    : (obj.has("rekapUsers") && obj.get("rekapUsers").isJsonArray() ? obj.getAsJsonArray("rekapUsers") : null);

                            if (dataArr != null) for (int i = 0; i < dataArr.size(); i++) dataList.add(new RekapAbsenUser(dataArr.get(i).getAsJsonObject()));

                            adapter.notifyDataSetChanged();
                            showLoading(false);
                            if (dataList.isEmpty()) txtKosong.setVisibility(View.VISIBLE);

                        } catch (Exception e) {
                            showKosong("Data rekap kosong! (Parsing Error: " + e.getMessage() + ")");
                        }
                    });
            }
        });
    }

    /**
     * Spinner entry. Missing or null JSON fields become "-", and toString gives the spinner label.
     */
    public static class Divisi {
        public String id, nama;
        public Divisi(String id, String nama) { this.id = id; this.nama = nama; }
        public Divisi(JsonObject obj) {
            this.id = obj.has("id") && !obj.get("id").isJsonNull() ? obj.get("id").getAsString() : "-";
            this.nama = obj.has("nama") && !obj.get("nama").isJsonNull() ? obj.get("nama").getAsString() : "-";
        }
        @NonNull @Override public String toString() { return nama; }
    }

    /**
     * Reads "lokasi_id" and "lokasi_nama", unlike Divisi, which reads "id" and "nama". Missing or
     * null fields become "-".
     */
    public static class Lokasi {
        public String id, nama;
        public Lokasi(String id, String nama) { this.id = id; this.nama = nama; }
        public Lokasi(JsonObject obj) {
            this.id = obj.has("lokasi_id") && !obj.get("lokasi_id").isJsonNull() ? obj.get("lokasi_id").getAsString() : "-";
            this.nama = obj.has("lokasi_nama") && !obj.get("lokasi_nama").isJsonNull() ? obj.get("lokasi_nama").getAsString() : "-";
        }
        @NonNull @Override public String toString() { return nama; }
    }

    /**
     * Position entry, read here only from a recap user's "jabatan" object.
     */
    public static class Jabatan {
        public String id, nama;
        public Jabatan(String id, String nama) { this.id = id; this.nama = nama; }
        public Jabatan(JsonObject obj) {
            this.id = obj.has("id") && !obj.get("id").isJsonNull() ? obj.get("id").getAsString() : "-";
            this.nama = obj.has("nama") && !obj.get("nama").isJsonNull() ? obj.get("nama").getAsString() : "-";
        }
        @NonNull @Override public String toString() { return nama; }
    }

    /**
     * nip is the value sent as the nip filter. toString gives "nip - nama", for example "N1 - A",
     * which the pegawai self-selection writes into the field.
     */
    public static class Pegawai {
        public String nip, nama;
        public Pegawai(String nip, String nama) { this.nip = nip; this.nama = nama; }
        public Pegawai(JsonObject obj) {
            this.nip = obj.has("nip") && !obj.get("nip").isJsonNull() ? obj.get("nip").getAsString() : "-";
            this.nama = obj.has("nama_lengkap") && !obj.get("nama_lengkap").isJsonNull() ? obj.get("nama_lengkap").getAsString() : "-";
        }
        @NonNull @Override public String toString() { return nip + " - " + nama; }
    }

    /**
     * One employee's monthly recap, parsed from one array element. Missing or null fields get
     * defaults ("-", an empty rows list, 0, a zeroed counter) instead of null.
     */
    public static class RekapAbsenUser {
        public User user;
        public List<RekapRow> rows = new ArrayList<>();
        public StatusCounter statusCounter = new StatusCounter();

        public String totalJamKerjaDisplay;
        public String totalKurangJamDisplay;
        public String totalTerlambatDisplay;
        public int totalLemburJam;

        public RekapAbsenUser(JsonObject obj) {
            // A missing or non-object "user" is parsed from an empty object, so all its fields
            // become "-".
            this.user = obj.has("user") && !obj.get("user").isJsonNull() && obj.get("user").isJsonObject() ? new User(obj.getAsJsonObject("user")) : new User(new JsonObject());
            if (obj.has("rows") && obj.get("rows").isJsonArray()) {
                // Non-object elements of "rows" are skipped rather than failing the whole parse.
                for (JsonElement e : obj.getAsJsonArray("rows")) { if (e.isJsonObject()) rows.add(new RekapRow(e.getAsJsonObject())); }
            }
            this.totalJamKerjaDisplay = obj.has("totalJamKerjaDisplay") && !obj.get("totalJamKerjaDisplay").isJsonNull() ? obj.get("totalJamKerjaDisplay").getAsString() : "-";
            this.totalKurangJamDisplay = obj.has("totalKurangJamDisplay") && !obj.get("totalKurangJamDisplay").isJsonNull() ? obj.get("totalKurangJamDisplay").getAsString() : "-";
            this.totalTerlambatDisplay = obj.has("totalTerlambatDisplay") && !obj.get("totalTerlambatDisplay").isJsonNull() ? obj.get("totalTerlambatDisplay").getAsString() : "-";
            // getAsInt throws on non-numeric text; the caller's catch turns that into the
            // parse-error message.
            this.totalLemburJam = obj.has("totalLemburJam") && !obj.get("totalLemburJam").isJsonNull() ? obj.get("totalLemburJam").getAsInt() : 0;
            if (obj.has("statusCounter") && !obj.get("statusCounter").isJsonNull() && obj.get("statusCounter").isJsonObject()) {
                this.statusCounter = new StatusCounter(obj.getAsJsonObject("statusCounter"));
            } else {
                this.statusCounter = new StatusCounter();
            }
        }
        /**
         * Header data for an employee. The dialog header uses nip and nama_lengkap.
         */
        public static class User {
            public String nip, nama_lengkap, status_shift;
            public Divisi divisi; public Jabatan jabatan;
            public User(JsonObject obj) {
                this.nip = obj.has("nip") && !obj.get("nip").isJsonNull() ? obj.get("nip").getAsString() : "-";
                this.nama_lengkap = obj.has("nama_lengkap") && !obj.get("nama_lengkap").isJsonNull() ? obj.get("nama_lengkap").getAsString() : "-";
                this.status_shift = obj.has("status_shift") && !obj.get("status_shift").isJsonNull() ? obj.get("status_shift").getAsString() : "-";
                // Nested divisi and jabatan are read with the "id" and "nama" keys; when either is
                // missing or not an object, it becomes ("-", "-").
                this.divisi = obj.has("divisi") && !obj.get("divisi").isJsonNull() && obj.get("divisi").isJsonObject() ? new Divisi(obj.get("divisi").getAsJsonObject()) : new Divisi("-", "-");
                this.jabatan = obj.has("jabatan") && !obj.get("jabatan").isJsonNull() && obj.get("jabatan").isJsonObject() ? new Jabatan(obj.get("jabatan").getAsJsonObject()) : new Jabatan("-", "-");
            }
        }
        /**
         * One day in the detail dialog. Every field defaults to an empty string, not "-".
         */
        public static class RekapRow {
            public String tgl, hari, masuk, pulang, terlambat, kurang_jam, shift, jumlah_jam, status, keterangan, tipeAbsen;
            public RekapRow() {
                this.tgl = ""; this.hari = ""; this.masuk = ""; this.pulang = ""; this.terlambat = ""; this.kurang_jam = ""; this.shift = ""; this.jumlah_jam = ""; this.status = ""; this.keterangan = ""; this.tipeAbsen = "";
            }
            public RekapRow(JsonObject obj) {
                this.tgl = obj.has("tgl") && !obj.get("tgl").isJsonNull() ? obj.get("tgl").getAsString() : "";
                this.hari = obj.has("hari") && !obj.get("hari").isJsonNull() ? obj.get("hari").getAsString() : "";
                this.masuk = obj.has("masuk") && !obj.get("masuk").isJsonNull() ? obj.get("masuk").getAsString() : "";
                this.pulang = obj.has("pulang") && !obj.get("pulang").isJsonNull() ? obj.get("pulang").getAsString() : "";
                this.terlambat = obj.has("terlambat") && !obj.get("terlambat").isJsonNull() ? obj.get("terlambat").getAsString() : "";
                this.kurang_jam = obj.has("kurang_jam") && !obj.get("kurang_jam").isJsonNull() ? obj.get("kurang_jam").getAsString() : "";
                this.shift = obj.has("shift") && !obj.get("shift").isJsonNull() ? obj.get("shift").getAsString() : "";
                this.jumlah_jam = obj.has("jumlah_jam") && !obj.get("jumlah_jam").isJsonNull() ? obj.get("jumlah_jam").getAsString() : "";
                this.status = obj.has("status") && !obj.get("status").isJsonNull() ? obj.get("status").getAsString() : "";
                this.keterangan = obj.has("keterangan") && !obj.get("keterangan").isJsonNull() ? obj.get("keterangan").getAsString() : "";
                this.tipeAbsen = obj.has("tipeAbsen") && !obj.get("tipeAbsen").isJsonNull() ? obj.get("tipeAbsen").getAsString() : "";
            }
        }
        /**
         * Day counts per status, read under the exact JSON key names. An absent or null key counts
         * as 0.
         */
        public static class StatusCounter {
            public int Hadir, Izin, Cuti, Alpa, DTL1, Lembur;
            public StatusCounter() { this.Hadir = 0; this.Izin = 0; this.Cuti = 0; this.Alpa = 0; this.DTL1 = 0; this.Lembur = 0; }
            public StatusCounter(JsonObject obj) {
                this.Hadir = obj.has("Hadir") && !obj.get("Hadir").isJsonNull() ? obj.get("Hadir").getAsInt() : 0;
                this.Izin = obj.has("Izin") && !obj.get("Izin").isJsonNull() ? obj.get("Izin").getAsInt() : 0;
                this.Cuti = obj.has("Cuti") && !obj.get("Cuti").isJsonNull() ? obj.get("Cuti").getAsInt() : 0;
                this.Alpa = obj.has("Alpa") && !obj.get("Alpa").isJsonNull() ? obj.get("Alpa").getAsInt() : 0;
                this.DTL1 = obj.has("DTL1") && !obj.get("DTL1").isJsonNull() ? obj.get("DTL1").getAsInt() : 0;
                this.Lembur = obj.has("Lembur") && !obj.get("Lembur").isJsonNull() ? obj.get("Lembur").getAsInt() : 0;
            }
        }
    }
}
