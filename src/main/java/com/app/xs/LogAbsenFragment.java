/*
 * Loads and shows monthly attendance logs, filtered by month, year, division, location and
 * employee, according to the role stored in the "app_session" preferences. onCreateView reads the
 * session and locks filters by role, then calls fetchMasterData. That call fills the division and
 * location spinners and then calls fetchPegawai(true), which fills the employee autocomplete and
 * then calls fetchData to load log rows into dataList for the RecyclerView. Every response body is
 * cached in SharedPreferences and reread when the network call fails. An "Unauthenticated."
 * message clears the session and finishes the activity. The selection fields and lists are shared
 * by all callbacks, which touch them only on the UI thread.
 */
package com.app.xs;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network callbacks run on OkHttp threads and post their work back with runOnUiThread, so the
 * fields below are read and written on the main thread.
 */
public class LogAbsenFragment extends Fragment {

    Spinner spinnerBulan, spinnerDivisi, spinnerLokasi;
    AutoCompleteTextView spinnerPegawai;
    EditText editTahun;
    Button btnFilter, btnExport, btnKembali;
    FrameLayout loadingOverlay;
    ProgressBar progressBar;
    RecyclerView rvLogAbsen;
    TextView txtKosong;
    LogAbsenAdapter adapter;
    /**
     * fetchData increments this counter and each of its callbacks captures the new value, so a
     * reply that arrives after a newer request was started is dropped instead of being appended to
     * dataList.
     */
    int logRequestSeq = 0;
    /**
     * The adapter is built over this same list instance, so the list is cleared and appended in
     * place, and every change is followed by notifyDataSetChanged rather than replacing the list.
     */
    List<LogAbsenUser> dataList = new ArrayList<>();
    List<Divisi> divisiList = new ArrayList<>();
    List<Lokasi> lokasiList = new ArrayList<>();
    List<Pegawai> pegawaiList = new ArrayList<>();
    String token;
    /**
     * An empty string means "no filter": fetchData adds a query parameter only for non-empty
     * values, and the "-- Semua --" placeholder entries carry an empty id or nip for this reason.
     */
    String selectedDivisi = "", selectedLokasi = "", selectedPegawai = "";
    /**
     * Calendar.MONTH is zero-based, so one is added to get 1 to 12; in March the value is 2 + 1 =
     * 3, and the month spinner is later set to index 3 - 1 = 2.
     */
    int selectedBulan = Calendar.getInstance().get(Calendar.MONTH) + 1;
    int selectedTahun = Calendar.getInstance().get(Calendar.YEAR);
    String API_URL = "https://attendance-server.example/api";
    /**
     * Copied from the session preferences in onCreateView; role decides which filters are enabled
     * and which query parameters fetchData sends.
     */
    String role = "", nipUser = "", divisiIdUser = "";

    /**
     * Builds a custom view for the toast because the standard text toast cannot be centred with
     * large text; it is used only when cached log rows are shown offline.
     */
    private void showCenterToast(String msg) {
        LinearLayout layout = new LinearLayout(getContext());
        // Converts 50 dp to pixels using the screen density; at density 2.0 the padding is 100 px
        // on each side.
        int pad = (int)(50 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(android.graphics.Color.BLACK);
        bg.setCornerRadius(40f);
        layout.setBackground(bg);
        TextView text = new TextView(getContext());
        text.setText(msg);
        text.setTextSize(24);
        text.setTextColor(android.graphics.Color.WHITE);
        text.setGravity(Gravity.CENTER);
        layout.addView(text);
        Toast toast = new Toast(getContext());
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Wires the views, applies the role rules and starts the fetch chain; the returned view is
     * always the inflated layout, even on the early exit for a missing token.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_absen, container, false);
        spinnerBulan = view.findViewById(R.id.spinnerBulan);
        spinnerDivisi = view.findViewById(R.id.spinnerDivisi);
        spinnerLokasi = view.findViewById(R.id.spinnerLokasi);
        spinnerPegawai = view.findViewById(R.id.spinnerPegawai);
        editTahun = view.findViewById(R.id.editTahun);
        btnFilter = view.findViewById(R.id.btnFilter);
        btnExport = view.findViewById(R.id.btnExport);
        btnKembali = view.findViewById(R.id.btnKembali);
        loadingOverlay = view.findViewById(R.id.loadingOverlay);
        progressBar = view.findViewById(R.id.progressBar);

        rvLogAbsen = view.findViewById(R.id.rvLogAbsen);
        txtKosong = view.findViewById(R.id.txtKosong);
        // requireContext throws if the fragment is not attached, which cannot happen inside
        // onCreateView.
        adapter = new LogAbsenAdapter(requireContext(), dataList);
        rvLogAbsen.setLayoutManager(new LinearLayoutManager(requireContext()));

        rvLogAbsen.setNestedScrollingEnabled(true);
        rvLogAbsen.setAdapter(adapter);

        // Set tahun ke input
        editTahun.setText(String.valueOf(selectedTahun));

        // Spinner Bulan
        String[] bulanNames = {"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus", "September", "Oktober", "November", "Desember"};
        ArrayAdapter<String> bulanAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, bulanNames);
        bulanAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBulan.setAdapter(bulanAdapter);
        // The spinner index is zero-based, so month 1 maps to position 0.
        spinnerBulan.setSelection(selectedBulan - 1);

        btnKembali.setOnClickListener(v -> {
            requireActivity().onBackPressed();
        });

        // The session preferences are written elsewhere; missing keys fall back to empty strings,
        // so role comparisons below never see null.
        SharedPreferences pref = requireContext().getSharedPreferences("app_session", requireContext().MODE_PRIVATE);
        token = pref.getString("token", "");
        role = pref.getString("role", "");
        nipUser = pref.getString("nip", "");
        divisiIdUser = pref.getString("divisi_id", "");
        // Without a token every request would be rejected, so the host activity is finished and no
        // listeners or fetches are set up.
        if (token == null || token.isEmpty()) {
            android.widget.Toast.makeText(requireContext(), "Silakan login ulang", android.widget.Toast.LENGTH_SHORT).show();
            requireActivity().finish();
            return view;
        }
        // Atur enable/disable berdasarkan role
        if (role.equals("manager") || role.equals("supervisor")) {
            spinnerDivisi.setEnabled(false);
            spinnerPegawai.setEnabled(true);
            // Set here so that fetchPegawai can add the divisi_id parameter even before the master
            // data arrives.
            selectedDivisi = divisiIdUser;
        } else if (role.equals("pegawai")) {
            spinnerDivisi.setEnabled(false);
            spinnerLokasi.setEnabled(false);
            spinnerPegawai.setEnabled(false);
            spinnerBulan.setEnabled(true);
            editTahun.setEnabled(true);
            btnFilter.setEnabled(true);
            // Storing the user's own NIP keeps fetchData and the employee list consistent for this
            // role before any list is loaded.
            selectedPegawai = nipUser;
        } else {
            spinnerDivisi.setEnabled(true);
            spinnerLokasi.setEnabled(true);
            spinnerPegawai.setEnabled(true);
        }
        // Fetch master data (divisi, lokasi)
        fetchMasterData();
        // Filter reruns only the log query with the current selections; the master data and
        // employee list are not reloaded.
        btnFilter.setOnClickListener(v -> fetchData());
        btnExport.setOnClickListener(v -> {
            android.widget.Toast.makeText(requireContext(), "Export PDF belum tersedia di versi ini", android.widget.Toast.LENGTH_SHORT).show();
        });
        return view;
    }

    /**
     * The null check allows a call when the layout has no overlay view.
     */
    private void showLoading(boolean show) {
        if (loadingOverlay != null) loadingOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads divisions and locations with one request and fills both spinners. The loading overlay
     * shown here stays visible until fetchData or showKosong hides it.
     */
    private void fetchMasterData() {
        showLoading(true);
        // Captured here so the background callbacks can read and write the cache without touching
        // the fragment context off the main thread.
        SharedPreferences pref = requireActivity().getSharedPreferences("app_session", requireActivity().MODE_PRIVATE);
        // A new client is built for every request, with a 30 second connect timeout and a 60
        // second read timeout.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        Request req = new Request.Builder()
                .url(API_URL + "/user/master-data")
                .header("Authorization", "Bearer " + token)
                .build();
        // enqueue runs the call asynchronously; both callbacks check isAdded and getActivity
        // before posting to the UI thread, so a reply for a detached fragment is dropped.
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure, the body saved by the last successful onResponse is used
                // instead, so the screen still works offline after one online load.
                String cache = pref.getString("master_data_cache", null);
                if (isAdded() && getActivity() != null) requireActivity().runOnUiThread(() -> {
                    if (cache != null) {
                        try {
                            JsonObject obj = JsonParser.parseString(cache).getAsJsonObject();
                            // The cache may hold an unauthenticated reply, because onResponse
                            // saves every body before inspecting it, so the cached copy is checked
                            // for that message too.
                            if (obj.has("message") && obj.get("message").getAsString().equalsIgnoreCase("Unauthenticated.")) {
                                showKosong("Sesi habis, silakan login ulang.");
                                android.content.SharedPreferences.Editor e2 = requireContext().getSharedPreferences("app_session", requireContext().MODE_PRIVATE).edit();
                                // Clears every key in app_session, including the token and role,
                                // so the next launch has to log in again.
                                e2.clear(); e2.apply();
                                requireActivity().finish();
                                return;
                            }
                            divisiList.clear();
                            // The placeholder with an empty id is always at index 0, which is also
                            // the fallback index when the user's division is not in the list.
                            divisiList.add(new Divisi("", "-- Semua Divisi --"));
                            JsonArray divisiArr = obj.getAsJsonArray("divisi");
                            // A missing "divisi" array leaves only the placeholder; any malformed
                            // entry throws and is reported by the catch below.
                            if (divisiArr != null) for (int i = 0; i < divisiArr.size(); i++)
                                divisiList.add(new Divisi(divisiArr.get(i).getAsJsonObject()));
                            ArrayAdapter<Divisi> divisiAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, divisiList);
                            divisiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinnerDivisi.setAdapter(divisiAdapter);
                            // Auto-filter divisi untuk manager/supervisor
                            if ((role.equals("manager") || role.equals("supervisor")) && divisiIdUser != null && !divisiIdUser.isEmpty()) {
                                // Finds the position whose id equals the user's division; if none
                                // matches, idx stays 0 and the placeholder is shown, while
                                // selectedDivisi still holds the user's division.
                                int idx = 0;
                                for (int i = 0; i < divisiList.size(); i++) {
                                    if (divisiList.get(i).id.equals(divisiIdUser)) {
                                        idx = i;
                                        break;
                                    }
                                }
                                // The second argument turns off the selection animation; the item
                                // listener is attached further down, so this selection does not
                                // trigger it.
                                spinnerDivisi.setSelection(idx, false);
                                selectedDivisi = divisiIdUser;
                                // Passing true makes the employee load continue into fetchData,
                                // which performs the first log query for this screen.
                                fetchPegawai(true);
                            } else {
                                fetchPegawai(true);
                            }
                            lokasiList.clear();
                            // Same pattern as divisions: an empty id at index 0 stands for all
                            // locations.
                            lokasiList.add(new Lokasi("", "-- Semua Lokasi --"));
                            JsonArray lokasiArr = obj.getAsJsonArray("lokasi");
                            if (lokasiArr != null) for (int i = 0; i < lokasiArr.size(); i++)
                                lokasiList.add(new Lokasi(lokasiArr.get(i).getAsJsonObject()));
                            ArrayAdapter<Lokasi> lokasiAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, lokasiList);
                            lokasiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinnerLokasi.setAdapter(lokasiAdapter);
                            // Spinner listeners
                            spinnerBulan.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                                @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) { selectedBulan = position + 1; }
                                @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
                            });
                            spinnerDivisi.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                                // Changing the division reloads the employee list with false, so
                                // logs are not fetched until Filter is pressed.
                                @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) { selectedDivisi = divisiList.get(position).id; fetchPegawai(false); }
                                @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
                            });
                            spinnerLokasi.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                                // Changing the location also reloads employees, although
                                // fetchPegawai sends only the division as a parameter.
                                @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) { selectedLokasi = lokasiList.get(position).id; fetchPegawai(false); }
                                @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
                            });
                        } catch (Exception ex) {
                            // Any parsing or structure error in the cached data ends here; the
                            // message is shown in place of the list.
                            showKosong("Format data master offline salah!\n" + ex.getMessage());
                        }
                    } else {
                        // With no cached copy there is nothing to fill the spinners with, so only
                        // the error text is shown.
                        showKosong("Gagal koneksi!");
                    }
                });
            }
            // Identical to the offline path except that the body comes from the server and is
            // written to the cache first.
            @Override public void onResponse(Call call, Response response) throws IOException {
                // The body is read and cached without checking the HTTP status, so an error body
                // is stored and parsed the same way as a valid one.
                String resp = response.body().string();
                pref.edit().putString("master_data_cache", resp).apply();
                if (isAdded() && getActivity() != null) requireActivity().runOnUiThread(() -> {
                    try {
                        JsonObject obj = JsonParser.parseString(resp).getAsJsonObject();
                        if (obj.has("message") && obj.get("message").getAsString().equalsIgnoreCase("Unauthenticated.")) {
                            showKosong("Sesi habis, silakan login ulang.");
                            android.content.SharedPreferences.Editor e2 = requireContext().getSharedPreferences("app_session", requireContext().MODE_PRIVATE).edit();
                            e2.clear(); e2.apply();
                            requireActivity().finish();
                            return;
                        }
                        divisiList.clear();
                        divisiList.add(new Divisi("", "-- Semua Divisi --"));
                        JsonArray divisiArr = obj.getAsJsonArray("divisi");
                        if (divisiArr != null) for (int i = 0; i < divisiArr.size(); i++)
                            divisiList.add(new Divisi(divisiArr.get(i).getAsJsonObject()));
                        ArrayAdapter<Divisi> divisiAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, divisiList);
                        divisiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerDivisi.setAdapter(divisiAdapter);
                        // Auto-filter divisi untuk manager/supervisor
                        if ((role.equals("manager") || role.equals("supervisor")) && divisiIdUser != null && !divisiIdUser.isEmpty()) {
                            int idx = 0;
                            for (int i = 0; i < divisiList.size(); i++) {
                                if (divisiList.get(i).id.equals(divisiIdUser)) {
                                    idx = i;
                                    break;
                                }
                            }
                            spinnerDivisi.setSelection(idx, false);
                            selectedDivisi = divisiIdUser;
                            fetchPegawai(true);
                        } else {
                            fetchPegawai(true);
                        }
                        lokasiList.clear();
                        lokasiList.add(new Lokasi("", "-- Semua Lokasi --"));
                        JsonArray lokasiArr = obj.getAsJsonArray("lokasi");
                        if (lokasiArr != null) for (int i = 0; i < lokasiArr.size(); i++)
                            lokasiList.add(new Lokasi(lokasiArr.get(i).getAsJsonObject()));
                        ArrayAdapter<Lokasi> lokasiAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, lokasiList);
                        lokasiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerLokasi.setAdapter(lokasiAdapter);
                        // Spinner listeners
                        spinnerBulan.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) { selectedBulan = position + 1; }
                            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
                        });
                        spinnerDivisi.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) { selectedDivisi = divisiList.get(position).id; fetchPegawai(false); }
                            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
                        });
                        spinnerLokasi.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) { selectedLokasi = lokasiList.get(position).id; fetchPegawai(false); }
                            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
                        });
                    } catch (Exception ex) {
                        // A body that is not a JSON object, or that lacks the expected fields,
                        // ends here.
                        showKosong("Format data master salah!\n" + ex.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Loads the employee list into the autocomplete field; when autoFillAndFetchData is true, the
     * log query runs after the list is in place, which is how the first load of the screen
     * completes.
     */
    private void fetchPegawai(boolean autoFillAndFetchData) {
        SharedPreferences pref = requireActivity().getSharedPreferences("app_session", requireActivity().MODE_PRIVATE);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        String url = API_URL + "/users";
        // Only manager and supervisor roles restrict the list by division; other roles request all
        // users.
        if ((role.equals("manager") || role.equals("supervisor")) && selectedDivisi != null && !selectedDivisi.isEmpty()) {
            url += "?divisi_id=" + selectedDivisi;
        }
        Request req = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + token)
                .build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // The cache is keyed by division, so division "5" uses "pegawai_cache_5" and no
                // division uses "pegawai_cache_"; the value is read when the callback runs, not
                // when the request was built.
                String cacheKey = "pegawai_cache_" + selectedDivisi;
                String cache = pref.getString(cacheKey, null);
                if (isAdded() && getActivity() != null) requireActivity().runOnUiThread(() -> {
                    if (cache != null) {
                        try {
                            JsonObject obj = JsonParser.parseString(cache).getAsJsonObject();
                            if (obj.has("message") && obj.get("message").getAsString().equalsIgnoreCase("Unauthenticated.")) {
                                showKosong("Sesi habis, silakan login ulang.");
                                android.content.SharedPreferences.Editor e2 = requireContext().getSharedPreferences("app_session", requireContext().MODE_PRIVATE).edit();
                                e2.clear(); e2.apply();
                                requireActivity().finish();
                                return;
                            }
                            pegawaiList.clear();
                            // An empty NIP in the placeholder means no employee filter when this
                            // entry is picked.
                            pegawaiList.add(new Pegawai("", "-- Semua Pegawai --"));
                            // A missing "data" field makes get return null, and the resulting
                            // exception is caught and shown below.
                            JsonArray pegawaiArr = obj.get("data").getAsJsonArray();
                            for (int i = 0; i < pegawaiArr.size(); i++) pegawaiList.add(new Pegawai(pegawaiArr.get(i).getAsJsonObject()));
                            ArrayAdapter<Pegawai> pegawaiAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_dropdown_item_1line, pegawaiList);
                            spinnerPegawai.setAdapter(pegawaiAdapter);
                            // A threshold of 1 shows suggestions after the first typed character;
                            // matching uses Pegawai.toString, so both NIP and name can be typed.
                            spinnerPegawai.setThreshold(1);
                            // selectedPegawai changes only when a suggestion is picked; typing
                            // text without picking one leaves the previous value in place.
                            spinnerPegawai.setOnItemClickListener((parent, view, position, id) -> {
                                Pegawai p = (Pegawai) parent.getItemAtPosition(position);
                                selectedPegawai = p.nip;
                            });
                            // Jika role pegawai, auto select NIP dan disable field
                            if (role.equals("pegawai") && !nipUser.isEmpty()) {
                                for (Pegawai p : pegawaiList) {
                                    if (p.nip.equals(nipUser)) {
                                        spinnerPegawai.setText(p.toString(), false);
                                        selectedPegawai = p.nip;
                                        spinnerPegawai.setEnabled(false);
                                        break;
                                    }
                                }
                            }
                            // Runs after the list and selection are set, so the log query uses the
                            // final selectedPegawai.
                            if (autoFillAndFetchData) fetchData();
                        } catch (Exception ex) {
                            showKosong("Format data pegawai offline salah!\n" + ex.getMessage());
                        }
                    } else {
                        // The offline path without a cached list shows an error and does not
                        // continue to fetchData, so the loading overlay is hidden by showKosong.
                        showKosong("Data pegawai offline tidak tersedia.");
                    }
                });
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                String resp = response.body().string();
                String cacheKey = "pegawai_cache_" + selectedDivisi;
                // The body is stored under the division current when the reply arrives, whatever
                // its status code.
                pref.edit().putString(cacheKey, resp).apply();
                if (isAdded() && getActivity() != null) requireActivity().runOnUiThread(() -> {
                    try {
                        JsonObject obj = JsonParser.parseString(resp).getAsJsonObject();
                        if (obj.has("message") && obj.get("message").getAsString().equalsIgnoreCase("Unauthenticated.")) {
                            showKosong("Sesi habis, silakan login ulang.");
                            android.content.SharedPreferences.Editor e2 = requireContext().getSharedPreferences("app_session", requireContext().MODE_PRIVATE).edit();
                            e2.clear(); e2.apply();
                            requireActivity().finish();
                            return;
                        }
                        pegawaiList.clear();
                        pegawaiList.add(new Pegawai("", "-- Semua Pegawai --"));
                        JsonArray pegawaiArr = obj.get("data").getAsJsonArray();
                        for (int i = 0; i < pegawaiArr.size(); i++) pegawaiList.add(new Pegawai(pegawaiArr.get(i).getAsJsonObject()));
                        ArrayAdapter<Pegawai> pegawaiAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_dropdown_item_1line, pegawaiList);
                        spinnerPegawai.setAdapter(pegawaiAdapter);
                        spinnerPegawai.setThreshold(1);
                        spinnerPegawai.setOnItemClickListener((parent, view, position, id) -> {
                            Pegawai p = (Pegawai) parent.getItemAtPosition(position);
                            selectedPegawai = p.nip;
                        });
                        // Jika role pegawai, auto select NIP dan disable field
                        if (role.equals("pegawai") && !nipUser.isEmpty()) {
                            for (Pegawai p : pegawaiList) {
                                if (p.nip.equals(nipUser)) {
                                    spinnerPegawai.setText(p.toString(), false);
                                    selectedPegawai = p.nip;
                                    spinnerPegawai.setEnabled(false);
                                    break;
                                }
                            }
                        }
                        // Only the initial chain passes true; division and location changes pass
                        // false.
                        if (autoFillAndFetchData) fetchData();
                    } catch (Exception ex) {
                        showKosong("Format data pegawai salah!\n" + ex.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Runs the log query for the current filters and fills dataList; it is the only method that
     * hides the loading overlay on success.
     */
    private void fetchData() {
        showLoading(true);
        txtKosong.setVisibility(View.GONE);
        // The pre-increment gives this call a new number; both callbacks compare it with the field
        // so that only the latest call updates the list.
        final int seq = ++logRequestSeq;
        // The old rows are removed at once, so the list is empty while the request is in flight
        // and no rows are mixed with a later reply.
        dataList.clear();
        adapter.notifyDataSetChanged();
        SharedPreferences pref = requireActivity().getSharedPreferences("app_session", requireActivity().MODE_PRIVATE);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        // The year is taken as typed in the text field, without parsing, so whatever text it holds
        // is sent unchanged.
        String url = API_URL + "/log-absen?bulan=" + selectedBulan + "&tahun=" + editTahun.getText().toString();
        // Only these roles send division, location and employee filters; other roles send just
        // month and year, plus the NIP below for the employee role.
        if (role.equals("admin") || role.equals("sdm") || role.equals("it") || role.equals("manager") || role.equals("supervisor")) {
            if (!selectedDivisi.isEmpty()) url += "&divisi=" + selectedDivisi;
            if (!selectedLokasi.isEmpty()) url += "&lokasi=" + selectedLokasi;
            // The chosen employee's NIP is sent as the search parameter.
            if (!selectedPegawai.isEmpty()) url += "&search=" + selectedPegawai;
        }
        // The employee role is limited to its own NIP through a separate parameter, even though
        // selectedPegawai holds the same value.
        if (role.equals("pegawai") && !nipUser.isEmpty()) {
            url += "&nip=" + nipUser;
        }
        // The key joins every filter with underscores, so each combination gets its own cache
        // entry; for month 3, division "7" and every other filter empty, the key ends "_7___"
        // after the year text.
        String cacheKey = "logabsen_cache_" + selectedBulan + "_" + editTahun.getText().toString() + "_" + selectedDivisi + "_" + selectedLokasi + "_" + selectedPegawai + "_" + nipUser;
        Request req = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + token)
                .build();
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String cache = pref.getString(cacheKey, null);
                if (isAdded() && getActivity() != null) requireActivity().runOnUiThread(() -> {
                    // A failure from an older request is ignored once a newer fetchData has
                    // started.
                    if (seq != logRequestSeq) return;
                    if (cache != null) {
                        try {
                            JsonObject obj = JsonParser.parseString(cache).getAsJsonObject();
                            if (obj.has("message") && obj.get("message").getAsString().equalsIgnoreCase("Unauthenticated.")) {
                                showKosong("Sesi habis, silakan login ulang.");
                                android.content.SharedPreferences.Editor e2 = requireContext().getSharedPreferences("app_session", requireContext().MODE_PRIVATE).edit();
                                e2.clear(); e2.apply();
                                requireActivity().finish();
                                return;
                            }
                            // Rows are appended to the list emptied at the start of fetchData; a
                            // missing "data" field or a malformed row throws and is reported
                            // below.
                            JsonArray data = obj.get("data").getAsJsonArray();
                            for (int i = 0; i < data.size(); i++)
                                dataList.add(new LogAbsenUser(data.get(i).getAsJsonObject()));
                            adapter.notifyDataSetChanged();
                            showLoading(false);
                            // An empty result shows the placeholder text; the toast appears only
                            // when cached rows are actually displayed.
                            if (dataList.isEmpty()) txtKosong.setVisibility(View.VISIBLE);
                            else
                                showCenterToast("Mode offline: data diambil dari cache.");
                        } catch (Exception ex) {
                            showKosong("Data kosong/offline! (Parsing Error: " + ex.getMessage() + ")");
                        }
                    } else {
                        showKosong("Gagal koneksi dan data cache tidak ditemukan.");
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resp = response.body().string();
                // Every reply is cached under the filter key before the freshness check, so a
                // stale reply still refreshes its own cache entry.
                pref.edit().putString(cacheKey, resp).apply();
                if (isAdded() && getActivity() != null) requireActivity().runOnUiThread(() -> {
                    // Stale replies are dropped here, after caching, so they never reach the
                    // shared list.
                    if (seq != logRequestSeq) return;
                    try {
                        JsonObject obj = JsonParser.parseString(resp).getAsJsonObject();
                        if (obj.has("message") && obj.get("message").getAsString().equalsIgnoreCase("Unauthenticated.")) {
                            showKosong("Sesi habis, silakan login ulang.");
                            android.content.SharedPreferences.Editor e2 = requireContext().getSharedPreferences("app_session", requireContext().MODE_PRIVATE).edit();
                            e2.clear(); e2.apply();
                            requireActivity().finish();
                            return;
                        }
                        JsonArray data = obj.get("data").getAsJsonArray();
                        for (int i = 0; i < data.size(); i++)
                            dataList.add(new LogAbsenUser(data.get(i).getAsJsonObject()));
                        adapter.notifyDataSetChanged();
                        showLoading(false);
                        // Empty results show the placeholder view; any text it shows was set by an
                        // earlier showKosong call or by the layout.
                        if (dataList.isEmpty()) txtKosong.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        showKosong("Data kosong! (Parsing Error: " + e.getMessage() + ")");
                    }
                });
            }
        });
    }

    /**
     * Shared error and empty-state display: hides the loading overlay, then shows the message in
     * the placeholder view.
     */
    private void showKosong(String msg) {
        showLoading(false);
        txtKosong.setText(msg);
        txtKosong.setVisibility(View.VISIBLE);
    }

    // Divisi inner class
    public static class Divisi {
        /**
         * An empty id is used by the placeholder entry that means all divisions.
         */
        public String id, nama;
        public Divisi(String id, String nama) { this.id = id; this.nama = nama; }
        /**
         * Reads "id" and "nama"; a missing key makes get return null and the call throws, which
         * the calling callbacks catch.
         */
        public Divisi(JsonObject obj) {
            this.id = obj.get("id").getAsString();
            this.nama = obj.get("nama").getAsString();
        }
        /**
         * ArrayAdapter shows each item using toString, so the spinner shows the name.
         */
        @Override public String toString() { return nama; }
    }

    // Lokasi inner class
    public static class Lokasi {
        public String id, nama;
        public Lokasi(String id, String nama) { this.id = id; this.nama = nama; }
        public Lokasi(JsonObject obj) {
            // The JSON keys for locations are prefixed, unlike those for divisions.
            this.id = obj.get("lokasi_id").getAsString();
            this.nama = obj.get("lokasi_nama").getAsString();
        }
        @Override public String toString() { return nama; }
    }

    // Pegawai inner class
    public static class Pegawai {
        public String nip, nama;
        public Pegawai(String nip, String nama) { this.nip = nip; this.nama = nama; }
        /**
         * Reads "nip" and "nama_lengkap"; a missing key throws and is caught by the callers in
         * fetchPegawai.
         */
        public Pegawai(JsonObject obj) {
            this.nip = obj.get("nip").getAsString();
            this.nama = obj.get("nama_lengkap").getAsString();
        }
        /**
         * Used for both the dropdown text and autocomplete matching; NIP 123 with name X shows as
         * "123 - X".
         */
        @Override public String toString() { return nip + " - " + nama; }
    }

    // Model class
    public static class LogAbsenUser {
        /**
         * One row of the log list per user, with that user's entries nested in logs; text fields
         * that may be absent default to "-".
         */
        public String nip, nama, divisi, jabatan, statusShift;
        /**
         * Read directly from the response, not computed from logs.
         */
        public int countIn, countOut;
        public List<LogAbsenLog> logs = new ArrayList<>();
        /**
         * One attendance entry; only shift and foto may be absent or null, and the other four keys
         * must be present or construction throws.
         */
        public static class LogAbsenLog {
            public String tanggal, waktu, status, tipe, shift, foto;
            public LogAbsenLog(JsonObject obj) {
                tanggal = obj.get("tanggal").getAsString();
                waktu = obj.get("waktu").getAsString();
                status = obj.get("status").getAsString();
                tipe = obj.get("tipe").getAsString();
                shift = obj.has("shift") && !obj.get("shift").isJsonNull() ? obj.get("shift").getAsString() : "-";
                // A null photo, rather than "-", marks an entry without one.
                foto = obj.has("foto") && !obj.get("foto").isJsonNull() ? obj.get("foto").getAsString() : null;
            }
        }
        /**
         * Reads the nested "user" object, the two counts and the "logs" array; a missing user,
         * count or logs field throws and is caught by fetchData's callbacks.
         */
        public LogAbsenUser(JsonObject obj) {
            JsonObject user = obj.getAsJsonObject("user");
            nip = user.get("nip").getAsString();
            nama = user.get("nama_lengkap").getAsString();
            // The division and position come from nested objects' "nama"; if the key is absent or
            // not an object, "-" is used.
            divisi = user.has("divisi") && user.get("divisi").isJsonObject() ? user.get("divisi").getAsJsonObject().get("nama").getAsString() : "-";
            jabatan = user.has("jabatan") && user.get("jabatan").isJsonObject() ? user.get("jabatan").getAsJsonObject().get("nama").getAsString() : "-";
            statusShift = user.has("status_shift") && !user.get("status_shift").isJsonNull() ? user.get("status_shift").getAsString() : "-";
            countIn = obj.get("count_in").getAsInt();
            countOut = obj.get("count_out").getAsInt();
            JsonArray arr = obj.getAsJsonArray("logs");
            // Entries keep the order of the JSON array.
            for (int i = 0; i < arr.size(); i++) logs.add(new LogAbsenLog(arr.get(i).getAsJsonObject()));
        }
    }
}
