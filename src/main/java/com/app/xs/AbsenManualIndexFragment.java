/*
 * Fetches the records under the "absen_manual" key from the server using the saved session token,
 * shows them in a RecyclerView, and lets the user add, edit, delete or open any row. onCreateView
 * wires the views, reads the token and starts the first loadRiwayat. The form dialog, the
 * adapter's edit action and its delete reply all call loadRiwayat again, so the list is refetched
 * rather than patched locally. The fragment and its adapter share one riwayatList object:
 * loadRiwayat replaces its contents in place and the adapter reads it by position. Network
 * callbacks run off the main thread and reach the views through runOnUiThread after checking
 * isAdded.
 */
package com.app.xs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The adapter keeps a reference back to this fragment so delete results can use showCenterToast
 * and loadRiwayat.
 */
public class AbsenManualIndexFragment extends Fragment {

    RecyclerView rvRiwayat;
    Button btnAjukan, btnKembali;
    ProgressBar progressBar;

    /**
     * Read from the "app_session" preferences in onCreateView; when nothing is saved it is the
     * empty string and requests carry a bare "Bearer " header.
     */
    String token;

    final String API_URL = "https://absensi.example/api";

    /**
     * Shared by reference with the adapter, so it must be changed in place with clear and addAll
     * and never reassigned, or the adapter would keep showing the old object.
     */
    List<com.app.xs.AbsenModel> riwayatList = new ArrayList<>();
    AbsenManualIndexFragment.RiwayatAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_absen_manual_index, container, false);

        rvRiwayat = view.findViewById(R.id.rvRiwayat);
        btnAjukan = view.findViewById(R.id.btnAjukan);
        btnKembali = view.findViewById(R.id.btnKembali);
        progressBar = view.findViewById(R.id.progressBar);

        rvRiwayat.setLayoutManager(new LinearLayoutManager(requireContext()));

        // this::loadRiwayat lets the edit and delete actions refetch the list; passing this lets
        // the delete callbacks show toasts through the fragment.
        adapter = new AbsenManualIndexFragment.RiwayatAdapter(riwayatList, requireContext(), this::loadRiwayat, this);
        rvRiwayat.setAdapter(adapter);

        // Must run before the loadRiwayat call below, which puts this token into the Authorization
        // header.
        token = requireContext()
                .getSharedPreferences("app_session", Context.MODE_PRIVATE)
                .getString("token", "");

        btnAjukan.setOnClickListener(v -> {

            // Null is passed here, where the edit button passes the row's model.
            AbsenManualFormFragmen dialog = AbsenManualFormFragmen.newInstance(null);

            dialog.setOnDismissListener(this::loadRiwayat); // callback reload

            dialog.show(requireActivity().getSupportFragmentManager(), "AbsenManualDialog");
        });

        // popBackStack does nothing when the activity's back stack is empty.
        btnKembali.setOnClickListener(v ->
                requireActivity().getSupportFragmentManager().popBackStack()
        );

        // First fetch; later fetches come only from the reload callbacks.
        loadRiwayat();

        return view;
    }

    // ===============================
    // LOAD DATA
    // ===============================
    void loadRiwayat() {

        // Reloads can be requested after the fragment detaches; without this guard requireActivity
        // would throw and the views would be stale.
        if (!isAdded() || getActivity() == null) return;

        // Hidden again on every callback path that still finds the fragment attached.
        progressBar.setVisibility(View.VISIBLE);

        // enqueue runs the request on an OkHttp worker thread, so both callbacks below run off the
        // main thread.
        new OkHttpClient().newCall(
                new Request.Builder()
                        .url(API_URL + "/pegawai/absen-manual")
                        .addHeader("Authorization", "Bearer " + token)
                        .build()
        ).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                if (!isAdded() || getActivity() == null) return;

                requireActivity().runOnUiThread(() -> {
                    // Checked again inside the runnable because the fragment can detach between
                    // posting and running it.
                    if (!isAdded() || getActivity() == null) return;

                    progressBar.setVisibility(View.GONE);
                    showCenterToast("Gagal load data");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // The body is read here on the worker thread because string() blocks and can be
                // read only once, before switching to the UI thread.
                String res = response.body().string();

                if (!isAdded() || getActivity() == null) return;

                requireActivity().runOnUiThread(() -> {
                    if (!isAdded() || getActivity() == null) return;

                    progressBar.setVisibility(View.GONE);

                    // A non-2xx reply gets the same toast as a network failure, and the old rows
                    // stay.
                    if (response.isSuccessful()) {

                        try {
                            JsonArray arr = JsonParser
                                    .parseString(res)
                                    .getAsJsonObject()
                                    .getAsJsonArray("absen_manual");

                            // Rows are collected separately and swapped in only after every
                            // element converts, so a malformed reply keeps the old rows; a missing
                            // "absen_manual" key gives a null array and the loop below throws into
                            // the catch.
                            List<com.app.xs.AbsenModel> parsed = new ArrayList<>();

                            // Gson fills AbsenModel fields whose names match the JSON keys, e.g.
                            // {"nip":"123"} sets model.nip to "123"; unknown keys are ignored.
                            for (JsonElement e : arr) {

                                com.app.xs.AbsenModel model =
                                        new Gson().fromJson(e, com.app.xs.AbsenModel.class);

                                parsed.add(model);
                            }

                            riwayatList.clear();
                            riwayatList.addAll(parsed);

                            // Every row is rebound because the whole list may differ from the
                            // previous fetch.
                            adapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            // Also catches parseString's syntax error and the
                            // IllegalStateException from getAsJsonObject when the reply is not a
                            // JSON object.
                            showCenterToast("Format data error");
                        }

                    } else {
                        showCenterToast("Gagal load data");
                    }
                });
            }
        });
    }

    // ===============================
    // TOAST TENGAH
    // ===============================
    private void showCenterToast(String message) {

        // Callable from any thread; the view is always built on the UI thread.
        if (!isAdded() || getActivity() == null) return;

        requireActivity().runOnUiThread(() -> {

            if (!isAdded() || getActivity() == null) return;

            LinearLayout layout = new LinearLayout(requireContext());

            // 50dp converted to pixels and truncated: density 2.0 gives 100 px, density 1.5 gives
            // 75 px per side.
            int padding = (int)(50 * getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding, padding, padding);

            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFF323232);
            // Corner radius is in raw pixels, not scaled by density like the padding;
            // setTextSize(24) below is in sp.
            bg.setCornerRadius(40);
            layout.setBackground(bg);

            TextView text = new TextView(requireContext());
            text.setText(message);
            text.setTextSize(24);
            text.setTextColor(0xFFFFFFFF);
            text.setGravity(Gravity.CENTER);

            layout.addView(text);

            // A Toast with a custom view, centered on screen with no offset.
            Toast toast = new Toast(requireContext());
            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }

    // ===============================
    // ADAPTER
    // ===============================
    public static class RiwayatAdapter extends RecyclerView.Adapter<AbsenManualIndexFragment.ViewHolder> {

        /**
         * The same list object as the fragment's riwayatList.
         */
        List<com.app.xs.AbsenModel> data;
        Context context;
        /**
         * Run after the edit dialog is dismissed and after any HTTP reply to a delete.
         */
        Runnable reloadCallback;
        /**
         * Used only to reach showCenterToast; if it is not an AbsenManualIndexFragment, the delete
         * gives no toast.
         */
        Fragment fragment;

        public RiwayatAdapter(List<com.app.xs.AbsenModel> data,
                              Context context,
                              Runnable reloadCallback,
                              Fragment fragment) {
            this.data = data;
            this.context = context;
            this.reloadCallback = reloadCallback;
            this.fragment = fragment;
        }

        @NonNull
        @Override
        public AbsenManualIndexFragment.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_absen_manual, parent, false);
            return new AbsenManualIndexFragment.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AbsenManualIndexFragment.ViewHolder h, int pos) {

            // This local shadows the data field and is captured by each click listener below.
            com.app.xs.AbsenModel data = this.data.get(pos);

            h.txtNama.setText(data.nama_lengkap);
            h.txtNip.setText(data.nip);
            h.txtTanggal.setText(data.tanggal);
            h.txtJam.setText("Masuk: " + data.jam_masuk + ", Pulang: " + data.jam_pulang);
            h.txtAlasan.setText("Alasan: " + data.alasan);
            h.txtStatus.setText("Status: " + data.status);

            // Compared case-insensitively, so "Approved" or "REJECTED" lock the row; any other
            // status, including null, leaves it editable.
            boolean isLocked = "approved".equalsIgnoreCase(data.status) || "rejected".equalsIgnoreCase(data.status);

            // Both visibilities are set on every bind because recycled holders keep the state of
            // the row shown before.
            h.btnEdit.setVisibility(isLocked ? View.GONE : View.VISIBLE);
            h.btnDelete.setVisibility(isLocked ? View.GONE : View.VISIBLE);

            h.btnEdit.setOnClickListener(v -> {

                AbsenManualFormFragmen fragment = AbsenManualFormFragmen.newInstance(data);

                fragment.setOnDismissListener(reloadCallback);

                // Only a FragmentActivity context can show the dialog; with any other context the
                // click does nothing.
                if (context instanceof FragmentActivity) {
                    fragment.show(((FragmentActivity) context).getSupportFragmentManager(), "EditDialog");
                }
            });

            h.btnDelete.setOnClickListener(v -> {

                // Read at click time from preferences rather than taken from the fragment's token
                // field.
                String token = context.getSharedPreferences("app_session", Context.MODE_PRIVATE)
                        .getString("token", "");

                // The request is sent only after "Hapus" is pressed; "Batal" has no listener and
                // just closes the dialog.
                new android.app.AlertDialog.Builder(context)
                        .setTitle("Konfirmasi Hapus")
                        .setMessage("Hapus data ini?")
                        .setPositiveButton("Hapus", (d, w) -> {

                            new OkHttpClient().newCall(
                                    new Request.Builder()
                                            .url("https://absensi.example/api/pegawai/absen-manual/" + data.absen_manual_id)
                                            .delete()
                                            .addHeader("Authorization", "Bearer " + token)
                                            .build()
                            ).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // If the context is not an Activity, both results are dropped,
                                    // including the reload.
                                    if (context instanceof Activity) {
                                        ((Activity) context).runOnUiThread(() -> {
                                            if (fragment instanceof AbsenManualIndexFragment) {
                                                ((AbsenManualIndexFragment) fragment).showCenterToast("Gagal hapus");
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (context instanceof Activity) {
                                        ((Activity) context).runOnUiThread(() -> {
                                            // Only a 2xx reply is reported as deleted; an error
                                            // status shows the failure toast. Any HTTP reply
                                            // triggers a reload.
                                            if (fragment instanceof AbsenManualIndexFragment) {
                                                ((AbsenManualIndexFragment) fragment).showCenterToast(response.isSuccessful() ? "Dihapus" : "Gagal hapus");
                                            }
                                            reloadCallback.run();
                                        });
                                    }
                                }
                            });

                        })
                        .setNegativeButton("Batal", null)
                        .show();
            });

            // Opens the detail screen with the row's absen_manual_id under the extra key "id".
            h.btnDetail.setOnClickListener(v -> {
                Intent intent = new Intent(context, AbsenManualDetailActivity.class);
                intent.putExtra("id", data.absen_manual_id);
                context.startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so the count matches the latest fetch once
            // notifyDataSetChanged runs.
            return data.size();
        }
    }

    /**
     * Looks up each row's views once when a row is inflated, so binding does not repeat
     * findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtNama, txtNip, txtTanggal, txtJam, txtAlasan, txtStatus;

        Button btnEdit, btnDelete, btnDetail;

        public ViewHolder(@NonNull View v) {
            super(v);

            txtNama = v.findViewById(R.id.txtNama);
            txtNip = v.findViewById(R.id.txtNip);
            txtTanggal = v.findViewById(R.id.txtTanggal);
            txtJam = v.findViewById(R.id.txtJam);
            txtAlasan = v.findViewById(R.id.txtAlasan);
            txtStatus = v.findViewById(R.id.txtStatus);

            btnEdit = v.findViewById(R.id.btnEdit);
            btnDelete = v.findViewById(R.id.btnDelete);
            btnDetail = v.findViewById(R.id.btnDetail);
        }
    }
}
