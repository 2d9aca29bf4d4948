/*
 * Shows the signed-in employee's leave requests from the server and lets them add, edit, view or
 * delete one. onCreateView sets up the list, reads the bearer token from the app_session
 * preferences and starts loadCuti. loadCuti's OkHttp callback reads the reply on a worker thread
 * and posts the list update to the main thread. Adding and editing both go through openForm, and
 * editing only adds an argument bundle. Deleting asks for confirmation, sends a DELETE and reloads
 * the whole list on success, and each network outcome is reported through showCenterToast.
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
 * Lists the user's own leave requests and opens CutiFormFragment to add or edit one.
 */
public class CutiIndexFragment extends Fragment implements CutiAdapter.CutiListener {

    RecyclerView rvCuti;
    Button btnAjukan, btnKembali;
    ProgressBar progressBar;
    /**
     * Filled in place by loadCuti and never reassigned, so the list object given to the adapter
     * stays the one being refreshed.
     */
    List<CutiModel> cutiList = new ArrayList<>();
    CutiAdapter adapter;
    String token;

    /**
     * Base for both endpoints: the list is this plus /pegawai/cuti, and a delete appends the
     * request id to that path.
     */
    final String API_URL = "https://attendance.example/api";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cuti_index, container, false);

        rvCuti = view.findViewById(R.id.rvCuti);
        btnAjukan = view.findViewById(R.id.btnAjukan);
        btnKembali = view.findViewById(R.id.btnKembali);
        progressBar = view.findViewById(R.id.progressBar);

        rvCuti.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new CutiAdapter(cutiList, requireContext(), this);
        rvCuti.setAdapter(adapter);

        // This is the same app_session store that MainActivity clears on logout, so after logout
        // this lookup returns the default.
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        token = prefs.getString("token", "");

        btnAjukan.setOnClickListener(v -> openForm(new CutiFormFragment()));

        btnKembali.setOnClickListener(v -> {
            requireActivity().getSupportFragmentManager().popBackStack();
        });

        // Runs on every view creation, so coming back from the form (which pops back here)
        // re-creates the view and fetches fresh data.
        loadCuti();

        return view;
    }

    void loadCuti() {
        progressBar.setVisibility(View.VISIBLE);

        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(API_URL + "/pegawai/cuti")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // enqueue runs the call off the main thread, and both callbacks arrive on an OkHttp worker
        // thread, hence the runOnUiThread hops.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
                // The fragment may be detached by the time the reply comes back; then there is no
                // activity to post to and the result is dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        showCenterToast("Gagal load data");
                    });
                }
            }
            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                // Read here, on the worker thread, because reading the body is blocking I/O and
                // can be done only once; the UI lambda uses the captured string.
                String resp = response.body().string();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        if (response.isSuccessful()) {
                            try {
                                // Expects an object holding a cuti array; a missing key gives
                                // null, and the loop's NullPointerException, like malformed JSON,
                                // lands in the catch as a format error.
                                JsonArray arr = JsonParser.parseString(resp).getAsJsonObject().getAsJsonArray("cuti");
                                cutiList.clear();
                                // Each element becomes one CutiModel via Gson, kept in the
                                // server's order.
                                for (JsonElement el : arr) {
                                    cutiList.add(new Gson().fromJson(el, CutiModel.class));
                                }
                                adapter.notifyDataSetChanged();
                                // An empty but valid reply still clears the list on screen and
                                // adds a toast explaining the blank screen.
                                if (cutiList.size() == 0) {
                                    showCenterToast("Belum ada pengajuan cuti.");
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
    private void openForm(CutiFormFragment form) {
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, form)
                .addToBackStack(null)
                .commit();
    }

    // Toast custom di tengah layar
    private void showCenterToast(String message) {
        // requireContext and requireActivity below throw once the fragment is detached, so the
        // toast is skipped instead of crashing.
        if (!isAdded() || getActivity() == null) return;

        requireActivity().runOnUiThread(() -> {
            LinearLayout layout = new LinearLayout(requireContext());
            // 50 dp converted to pixels: at density 2.0 this is 100 px of padding on every side.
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
    public void onEdit(CutiModel cuti) {
        // The edit path differs from the add button only in this bundle, which carries the row's
        // id and four other fields.
        Bundle args = new Bundle();
        args.putString("cuti_id", cuti.cuti_id);
        args.putString("tanggal_mulai", cuti.tanggal_mulai);
        args.putString("tanggal_selesai", cuti.tanggal_selesai);
        args.putString("keterangan", cuti.keterangan);
        args.putString("jenis", cuti.jenis);
        CutiFormFragment form = new CutiFormFragment();
        form.setArguments(args);
        openForm(form);
    }

    @Override
    public void onDelete(CutiModel cuti) {
        // Nothing is sent until the positive button is tapped; the negative button has no listener
        // and only dismisses the dialog.
        new AlertDialog.Builder(requireContext())
                .setTitle("Hapus Cuti?")
                .setMessage("Data akan dihapus secara permanen.")
                .setPositiveButton("Ya, Hapus", (dialog, which) -> {
                    progressBar.setVisibility(View.VISIBLE);
                    okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
                    okhttp3.Request request = new okhttp3.Request.Builder()
                            .url(API_URL + "/pegawai/cuti/" + cuti.cuti_id)
                            .addHeader("Authorization", "Bearer " + token)
                            .delete()
                            .build();
                    client.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(okhttp3.Call call, java.io.IOException e) {
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                // Transport failures show the exception message, while a
                                // non-success HTTP status shows the fixed message below.
                                showCenterToast("Gagal hapus: " + e.getMessage());
                            });
                        }
                        @Override
                        public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                if (response.isSuccessful()) {
                                    showCenterToast("Cuti berhasil dihapus!");
                                    // The row is not removed locally; reloading from the server
                                    // keeps the list in step with what was actually deleted.
                                    loadCuti();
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
    public void onDetail(CutiModel cuti) {
        // Only the id goes to the detail activity, not the loaded model.
        Intent intent = new Intent(requireContext(), CutiDetailActivity.class);
        intent.putExtra("cuti_id", cuti.cuti_id);
        startActivity(intent);
    }
}
