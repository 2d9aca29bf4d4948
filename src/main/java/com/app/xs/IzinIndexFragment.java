/*
 * Lists the signed-in employee's permission requests from the server and lets them add, edit,
 * delete or open one. onCreateView builds the RecyclerView around izinList, takes the bearer token
 * from the app_session preferences and calls loadIzin. The OkHttp callbacks read the reply on a
 * worker thread and post every UI change through runOnUiThread. While parsing, each entry's nested
 * updater name is copied to a flat field before the entry is added. Delete confirms first, sends a
 * DELETE and reloads from the server when it succeeds, and each outcome is reported with
 * showCenterToast.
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

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's own permission requests (izin) and opens IzinFormFragment to add or edit one.
 */
public class IzinIndexFragment extends Fragment implements IzinAdapter.IzinListener {

    RecyclerView rvIzin;
    Button btnAjukan, btnKembali;
    ProgressBar progressBar;
    /**
     * Given to the adapter at construction and afterwards only cleared and refilled, never
     * reassigned.
     */
    List<IzinModel> izinList = new ArrayList<>();
    IzinAdapter adapter;
    String token;

    /**
     * Root for /pegawai/izin, used for the list and, with the row's izin_id appended, for
     * deletion.
     */
    final String API_URL = "https://attendance.example/api";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_izin_index, container, false);

        rvIzin = view.findViewById(R.id.rvIzin);
        btnAjukan = view.findViewById(R.id.btnAjukan);
        btnKembali = view.findViewById(R.id.btnKembali);
        progressBar = view.findViewById(R.id.progressBar);

        rvIzin.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new IzinAdapter(izinList, requireContext(), this);
        rvIzin.setAdapter(adapter);

        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        // Read again on each view creation, so a token stored after this fragment was first shown
        // is picked up when the fragment returns.
        token = prefs.getString("token", "");

        btnAjukan.setOnClickListener(v -> openForm(new IzinFormFragment()));

        btnKembali.setOnClickListener(v -> {
            requireActivity().getSupportFragmentManager().popBackStack();
        });

        // Also runs when the user comes back from the form, since popping the back stack
        // re-creates this view.
        loadIzin();

        return view;
    }

    void loadIzin() {
        // Every reply branch below hides it again, including failures, error statuses and parse
        // errors.
        progressBar.setVisibility(View.VISIBLE);

        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(API_URL + "/pegawai/izin")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // Asynchronous: loadIzin returns at once and the callbacks fire later on an OkHttp thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        showCenterToast("Gagal load data");
                    });
                }
            }
            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                // The body string is taken before the activity check, off the main thread, because
                // reading it blocks on the network and can be done only once.
                String resp = response.body().string();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        if (response.isSuccessful()) {
                            try {
                                // Needs a top-level object holding an izin array; any other shape
                                // throws and is reported as a format error by the catch below.
                                JsonArray arr = JsonParser.parseString(resp).getAsJsonObject().getAsJsonArray("izin");
                                izinList.clear();
                                for (JsonElement el : arr) {
                                    IzinModel izin = new Gson().fromJson(el, IzinModel.class);
                                    // updater_nama_lengkap is set from the nested updater object
                                    // when one is present; with a null updater the field keeps
                                    // whatever Gson parsed for it.
                                    if (izin.updater != null) izin.updater_nama_lengkap = izin.updater.nama_lengkap;
                                    izinList.add(izin);
                                }
                                adapter.notifyDataSetChanged();
                                // A successful empty reply gets a toast on top of the now empty
                                // list.
                                if (izinList.size() == 0) {
                                    showCenterToast("Belum ada pengajuan izin.");
                                }
                            } catch (Exception e) {
                                showCenterToast("Format data error");
                            }
                        } else {
                            showCenterToast("Gagal load data");
                        }
                    });
                }
            }
        });
    }

    // The form closes itself with onBackPressed, so it goes on the back stack
    private void openForm(IzinFormFragment form) {
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, form)
                .addToBackStack(null)
                .commit();
    }

    // Toast custom di tengah layar
    private void showCenterToast(String message) {
        // Guards the require calls below, which throw when the fragment is not attached.
        if (!isAdded() || getActivity() == null) return;

        requireActivity().runOnUiThread(() -> {
            LinearLayout layout = new LinearLayout(requireContext());
            // Converts 50 dp to pixels, for example density 3.0 gives 150 px.
            int padding = (int) (getResources().getDisplayMetrics().density * 50f);
            layout.setPadding(padding, padding, padding, padding);
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(android.graphics.Color.BLACK);
            // The corner radius is in raw pixels, not scaled by density like the padding.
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
    public void onEdit(IzinModel izin) {
        // These keys are the only difference from the add button, which opens the form with no
        // arguments.
        Bundle args = new Bundle();
        args.putString("izin_id", izin.izin_id);
        args.putString("tanggal_mulai", izin.tanggal_mulai);
        args.putString("tanggal_selesai", izin.tanggal_selesai);
        args.putString("keterangan", izin.keterangan);
        args.putString("jenis", izin.jenis);
        IzinFormFragment form = new IzinFormFragment();
        form.setArguments(args);
        openForm(form);
    }

    @Override
    public void onDelete(IzinModel izin) {
        // The DELETE request is built only inside the positive-button handler, after the user
        // confirms.
        new AlertDialog.Builder(requireContext())
                .setTitle("Hapus Izin?")
                .setMessage("Data akan dihapus secara permanen.")
                .setPositiveButton("Ya, Hapus", (dialog, which) -> {
                    progressBar.setVisibility(View.VISIBLE);
                    okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
                    okhttp3.Request request = new okhttp3.Request.Builder()
                            .url(API_URL + "/pegawai/izin/" + izin.izin_id)
                            .addHeader("Authorization", "Bearer " + token)
                            .delete()
                            .build();
                    client.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(okhttp3.Call call, java.io.IOException e) {
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                // Network failures include the exception's message, while an error
                                // status from the server gets the fixed text.
                                showCenterToast("Gagal hapus: " + e.getMessage());
                            });
                        }
                        @Override
                        public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                if (response.isSuccessful()) {
                                    showCenterToast("Izin berhasil dihapus!");
                                    // A fresh fetch instead of a local removal, so what is shown
                                    // matches the server.
                                    loadIzin();
                                } else {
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
    public void onDetail(IzinModel izin) {
        // Only izin_id is sent to the detail screen.
        Intent intent = new Intent(requireContext(), IzinDetailActivity.class);
        intent.putExtra("izin_id", izin.izin_id);
        startActivity(intent);
    }
}
