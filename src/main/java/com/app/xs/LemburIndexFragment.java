/*
 * Lists the user's overtime entries and handles create, edit, delete and detail actions on them.
 * loadLembur fetches the list with the session token, caches the raw reply in preferences, and
 * refills lemburList, which is the same list object the adapter draws from. When the request
 * fails, it rebuilds the list from that cache instead. Create and edit open LemburFormFragment
 * with loadLembur as its dismiss listener. Delete asks for confirmation, sends a DELETE and
 * reloads on success, and detail opens a separate activity with the entry's id.
 */
package com.app.xs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class LemburIndexFragment extends Fragment implements LemburAdapter.LemburListener {

    RecyclerView rvLembur;
    Button btnAjukan, btnKembali;
    ProgressBar progressBar;
    TextView txtJudul;
    /**
     * Handed to the adapter by reference, so it is cleared and refilled in place; assigning a new
     * list here would not reach the adapter.
     */
    List<LemburModel> lemburList = new ArrayList<>();
    LemburAdapter adapter;
    /**
     * Read once when the view is created; it is an empty string when no token is stored.
     */
    String token;

    /**
     * Base path shared by the list and delete requests.
     */
    final String API_URL = "https://hr-portal.example/api";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lembur_index, container, false);

        rvLembur = view.findViewById(R.id.rvLembur);
        btnAjukan = view.findViewById(R.id.btnAjukan);
        btnKembali = view.findViewById(R.id.btnKembali);
        progressBar = view.findViewById(R.id.progressBar);
        txtJudul = view.findViewById(R.id.txtJudul);

        rvLembur.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new LemburAdapter(lemburList, requireContext(), this);
        rvLembur.setAdapter(adapter);

        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        token = prefs.getString("token", "");

        btnAjukan.setOnClickListener(v -> {
            // A null entry opens the form in create mode; the reload runs only when the form
            // reports a successful submit.
            LemburFormFragment form = LemburFormFragment.newInstance(null);
            form.setOnDismissListener(this::loadLembur);
            form.show(requireActivity().getSupportFragmentManager(), "LemburFormDialog");
        });

        btnKembali.setOnClickListener(v -> {
            // Pops the back stack, returning to the screen that added this fragment.
            requireActivity().getSupportFragmentManager().popBackStack();
        });

        // The list is loaded each time the view is created.
        loadLembur();

        return view;
    }

    /**
     * Shows progress, then GETs the list; success and failure both hide progress and end with the
     * adapter refreshed from lemburList.
     */
    void loadLembur() {
        progressBar.setVisibility(View.VISIBLE);

        // Captured for the callbacks, which write the cache on success and read it on failure.
        SharedPreferences prefs = requireActivity().getSharedPreferences("app_session", Context.MODE_PRIVATE);

        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(API_URL + "/pegawai/lembur")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
                // UI work is posted to the activity and skipped entirely once the fragment has no
                // activity.
                if (getActivity() != null) {
                    // Load dari cache kalau ada!
                    String localData = prefs.getString("lembur_cache", null);
                    getActivity().runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        if (localData != null) {
                            try {
                                JsonObject obj = JsonParser.parseString(localData).getAsJsonObject();
                                // The cache holds a raw server reply, so it uses the same rule as
                                // the online path: the "lembur" array if present, otherwise
                                // "data".
                                JsonArray arr = obj.getAsJsonArray(obj.has("lembur") ? "lembur" : "data");
                                lemburList.clear();
                                for (JsonElement el : arr) {
                                    JsonObject o = el.getAsJsonObject();
                                    LemburModel l = new com.google.gson.Gson().fromJson(o, LemburModel.class);
                                    // updater_nama comes from the nested updater.nama_lengkap: "-"
                                    // when the updater exists but the name is missing or null, and
                                    // null when there is no updater.
                                    if (o.has("updater") && !o.get("updater").isJsonNull()) {
                                        JsonObject updater = o.getAsJsonObject("updater");
                                        l.updater_nama = updater.has("nama_lengkap") && !updater.get("nama_lengkap").isJsonNull()
                                                ? updater.get("nama_lengkap").getAsString() : "-";
                                    } else {
                                        l.updater_nama = null;
                                    }
                                    lemburList.add(l);
                                }
                                adapter.notifyDataSetChanged();
                                // With a cached but empty array, both this toast and the
                                // empty-list toast are queued.
                                showCenterToast("Mode offline: data dari cache.");
                                if (lemburList.size() == 0) {
                                    showCenterToast("Belum ada pengajuan lembur.");
                                }
                            } catch (Exception ex) {
                                showCenterToast("Tidak ada data lembur offline.");
                                lemburList.clear();
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            showCenterToast("Gagal load data");
                            lemburList.clear();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                // The body is read before posting because string() blocks and can be consumed only
                // once.
                String resp = response.body().string();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        if (response.isSuccessful()) {
                            try {
                                // Simpan ke cache!
                                prefs.edit().putString("lembur_cache", resp).apply();

                                JsonObject obj = JsonParser.parseString(resp).getAsJsonObject();
                                JsonArray arr = obj.has("lembur") ? obj.getAsJsonArray("lembur") : obj.getAsJsonArray("data");
                                lemburList.clear();
                                for (JsonElement el : arr) {
                                    JsonObject o = el.getAsJsonObject();
                                    LemburModel l = new com.google.gson.Gson().fromJson(o, LemburModel.class);
                                    if (o.has("updater") && !o.get("updater").isJsonNull()) {
                                        JsonObject updater = o.getAsJsonObject("updater");
                                        l.updater_nama = updater.has("nama_lengkap") && !updater.get("nama_lengkap").isJsonNull()
                                                ? updater.get("nama_lengkap").getAsString() : "-";
                                    } else {
                                        l.updater_nama = null;
                                    }
                                    lemburList.add(l);
                                }
                                adapter.notifyDataSetChanged();
                                if (lemburList.size() == 0) {
                                    showCenterToast("Belum ada pengajuan lembur.");
                                }
                            } catch (Exception e) {
                                showCenterToast("Format data error");
                                lemburList.clear();
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // A non-2xx reply empties the list instead of falling back to the
                            // cache.
                            showCenterToast("Gagal load data");
                            lemburList.clear();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }


    // Toast custom di tengah layar
    private void showCenterToast(String message) {
        // Returns early when detached; the padding is scaled by display density, so a density of
        // 2.0 gives 100 pixels per side.
        if (!isAdded() || getActivity() == null) return;

        requireActivity().runOnUiThread(() -> {
            LinearLayout layout = new LinearLayout(requireContext());
            int padding = (int) (getResources().getDisplayMetrics().density * 50f);
            layout.setPadding(padding, padding, padding, padding);
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(android.graphics.Color.BLACK);
            shape.setCornerRadius(40f);
            layout.setBackground(shape);

            TextView tv = new TextView(requireContext());
            tv.setText(message);
            tv.setTextSize(24f);
            tv.setTextColor(android.graphics.Color.WHITE);
            tv.setGravity(Gravity.CENTER);

            layout.addView(tv);

            Toast toast = new Toast(requireContext());
            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }

    @Override
    public void onEdit(LemburModel lembur) {
        // newInstance copies the entry into the form's arguments, so the form opens in edit mode
        // and submits a PUT to this entry's id.
        LemburFormFragment form = LemburFormFragment.newInstance(lembur);
        form.setOnDismissListener(this::loadLembur);
        form.show(requireActivity().getSupportFragmentManager(), "LemburFormDialog");
    }

    @Override
    public void onDelete(LemburModel lembur) {
        // Nothing is sent until the positive button is pressed; "Batal" only closes the dialog.
        new AlertDialog.Builder(requireContext())
                .setTitle("Hapus Lembur?")
                .setMessage("Data akan dihapus secara permanen.")
                .setPositiveButton("Ya, Hapus", (dialog, which) -> {
                    progressBar.setVisibility(View.VISIBLE);
                    // Request hapus lembur ke endpoint
                    okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
                    okhttp3.Request request = new okhttp3.Request.Builder()
                            .url(API_URL + "/pegawai/lembur/" + lembur.overtime_id)
                            .addHeader("Authorization", "Bearer " + token)
                            .delete()
                            .build();
                    client.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(okhttp3.Call call, java.io.IOException e) {
                            // This uses getActivity and skips the update if the fragment is
                            // detached before the delete call returns.
                            android.app.Activity activity = getActivity();
                            if (activity == null) return;
                            activity.runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                showCenterToast("Gagal hapus: " + e.getMessage());
                            });
                        }
                        @Override
                        public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                            android.app.Activity activity = getActivity();
                            if (activity == null) return;
                            // Progress is hidden on the main thread whatever the status code.
                            activity.runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                if (response.isSuccessful()) {
                                    showCenterToast("Lembur berhasil dihapus!");
                                    // Refetches the list from the server rather than removing the
                                    // row locally, which also refreshes the cache.
                                    loadLembur();
                                } else {
                                    // On a non-success status the shown list is left unchanged.
                                    showCenterToast("Gagal hapus data");
                                }
                            });
                        }
                    });
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    @Override
    public void onDetail(LemburModel lembur) {
        // Only the entry's id is passed, as an int extra under "id".
        Intent intent = new Intent(requireContext(), LemburDetailActivity.class);
        intent.putExtra("id", lembur.overtime_id);
        startActivity(intent);
    }
}
