/*
 * Shows the user's notifications in a list and reloads them from the server each time the fragment
 * resumes. From the list the user can open a notification, mark one or all as read, or delete one
 * or all. Every request reads a bearer token from the "app_session" preferences and is queued
 * through OkHttp. Replies arrive on a background thread and reach views only through
 * runOnUiIfAlive. The fragment and its adapter share one list object: the fragment changes it on
 * the UI thread and then notifies the adapter, which reads it while binding rows. Marking as read
 * is followed by a full refetch, while deletes edit the local list directly.
 */
package com.app.xs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationFragment extends Fragment {

    /**
     * Root that every endpoint path below is appended to.
     */
    private static final String BASE_URL = "https://absensi.example";

    /**
     * View references are bound in onCreateView and are only touched on the UI thread afterwards.
     */
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private MaterialButton btnReadAll, btnDeleteAll;
    private TextView txtKosong;

    // Model notifikasi
    static class NotificationModel {
        /**
         * One row as parsed from the server: judul is read from the JSON field nama and pesan from
         * keterangan, with defaults when those fields are absent.
         */
        int notifikasi_id;
        String judul, pesan, link, tipe, created_at;
        /**
         * Only 0 counts as unread; any other value is styled as read and skips the mark-read
         * request on tap.
         */
        int is_read;

        NotificationModel(int notifikasi_id, String judul, String pesan, String link, String tipe, int is_read, String created_at) {
            this.notifikasi_id = notifikasi_id;
            this.judul = judul;
            this.pesan = pesan;
            this.link = link;
            this.tipe = tipe;
            this.is_read = is_read;
            this.created_at = created_at;
        }
    }

    /**
     * The same instance is handed to the adapter and is cleared and refilled, never reassigned, so
     * the adapter always sees the current rows; every change to it happens on the UI thread.
     */
    private List<NotificationModel> notifikasiList = new ArrayList<>();
    private NotificationAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_notification, container, false);

        recyclerView = view.findViewById(R.id.recyclerViewNotif);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        progressBar = view.findViewById(R.id.progressBarNotif);
        btnReadAll = view.findViewById(R.id.btnReadAll);
        btnDeleteAll = view.findViewById(R.id.btnDeleteAll);
        txtKosong = view.findViewById(R.id.txtKosongNotif);

        // Adapter dengan listener klik & hapus
        adapter = new NotificationAdapter(notifikasiList,
                this::onNotifClick,
                this::onNotifDelete);
        // The adapter reads notifikasiList directly, so each later change to that list must be
        // followed by a notify call.
        recyclerView.setAdapter(adapter);

        btnReadAll.setOnClickListener(v -> bacaSemuaNotifikasi());
        btnDeleteAll.setOnClickListener(v -> konfirmasiHapusSemua());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume means that coming back from a detail screen refreshes read
        // states and the badge count.
        fetchNotifikasi();
    }

    private void fetchNotifikasi() {
        showLoading(true);
        SharedPreferences sharedPref = requireActivity().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        // A missing token falls back to an empty string, and the request is still sent.
        String token = sharedPref.getString("token", "");
        // A new client is built for each request; none is shared between the methods below.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(BASE_URL + "/api/notifikasi")
                .header("Authorization", "Bearer " + token)
                .build();

        // enqueue returns at once, and both callbacks run on an OkHttp background thread, not the
        // main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // The spinner is hidden on failure too, so it never stays visible after a network
                // error.
                showLoading(false);
                runOnUiIfAlive(() ->
                        Toast.makeText(getContext(), "Gagal mengambil notifikasi", Toast.LENGTH_SHORT).show()
                );
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                showLoading(false);
                // A non-success status only hides the spinner, and the previously shown rows stay
                // as they were.
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    try {
                        JSONObject obj = new JSONObject(json);
                        // Both "data" and "unread" are required, as is each row's notifikasi_id.
                        // If any of them is missing, the getter throws, the catch below swallows
                        // it and nothing on screen changes, so one bad row drops the whole reply.
                        JSONArray data = obj.getJSONArray("data");
                        int unread = obj.getInt("unread");

                        // The rows are built on the OkHttp thread and swapped into the shared
                        // list on the UI thread, right before notifyDataSetChanged.
                        List<NotificationModel> parsed = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject n = data.getJSONObject(i);
                            parsed.add(new NotificationModel(
                                    n.getInt("notifikasi_id"),
                                    n.optString("nama", "-"),
                                    n.optString("keterangan", ""),
                                    n.optString("link", ""),
                                    n.optString("tipe", ""),
                                    n.optInt("is_read", 0),
                                    n.optString("created_at", "")
                            ));
                        }

                        // The list, empty label and badge are updated together in one UI-thread
                        // block, so the adapter is notified right after the list changes.
                        runOnUiIfAlive(() -> {
                            notifikasiList.clear();
                            notifikasiList.addAll(parsed);
                            adapter.notifyDataSetChanged();
                            // The empty label follows the new list size, and the badge is set from
                            // the server's unread count, not counted locally.
                            txtKosong.setVisibility(notifikasiList.isEmpty() ? View.VISIBLE : View.GONE);
                            ((MainActivity) requireActivity()).setNotificationBadge(unread);
                        });
                    } catch (Exception ignored) {}
                }
            }
        });
    }

    // Handler klik item Notifikasi
    private void onNotifClick(NotificationModel notif) {
        // Tandai notifikasi sudah dibaca (jika belum dibaca)
        if (notif.is_read == 0) {
            // The mark-read request is sent without waiting for it; its reply triggers a refetch,
            // so the row's styling changes only after the server answers, while navigation below
            // starts at once.
            bacaNotifikasi(notif.notifikasi_id);
        }

        String tipe = notif.tipe;
        String link = notif.link;
        String id = "";

        // The id is the last path segment, so a link of "/izin/42" splits to "", "izin", "42" and
        // gives "42". A link of "/" splits to an empty array, and indexing it throws, which the
        // catch turns into a toast. A link without any slash leaves id empty.
        if (link != null && link.contains("/")) {
            try {
                String[] segmen = link.split("/");
                // Ambil segmen terakhir sebagai ID
                id = segmen[segmen.length - 1];
            } catch (Exception e) {
                Toast.makeText(getContext(), "Link tidak valid", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Context context = requireContext();
        Intent intent = null;
        // Any type not listed here, including an empty one, falls to the default branch and opens
        // nothing.
        switch (tipe) {
            // These three spellings open the same screen, and the id must parse as an int, so an
            // empty id shows a toast instead.
            case "absen-manual":
            case "manual":
            case "absenmanual":
                intent = new Intent(context, AbsenManualDetailActivity.class);
                try {
                    intent.putExtra("id", Integer.parseInt(id));
                } catch (Exception e) {
                    Toast.makeText(getContext(), "ID tidak valid", Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            // izin and cuti pass the id as an unparsed string, so even an empty id opens the
            // detail screen.
            case "izin":
                intent = new Intent(context, IzinDetailActivity.class);
                intent.putExtra("izin_id", id);
                break;
            case "cuti":
                intent = new Intent(context, CutiDetailActivity.class);
                intent.putExtra("cuti_id", id);
                break;
            case "lembur":
                intent = new Intent(context, LemburDetailActivity.class);
                try {
                    // The same parsed id is put under two keys, "overtime_id" and "id".
                    int lemburId = Integer.parseInt(id);
                    intent.putExtra("overtime_id", lemburId);
                    intent.putExtra("id", lemburId);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "ID lembur tidak valid", Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            case "info":
                intent = new Intent(context, InfoDetailActivity.class);
                try {
                    intent.putExtra("info_id", Integer.parseInt(id));
                } catch (Exception e) {
                    Toast.makeText(getContext(), "ID tidak valid", Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            default:
                Toast.makeText(getContext(), "Tipe notifikasi tidak dikenali", Toast.LENGTH_SHORT).show();
                return;
        }
        // intent is non-null here because every branch that does not set it returns first.
        startActivity(intent);
    }

    /**
     * Asks for confirmation before deleting. Only the notification's id is handed on, since the
     * position taken at the tap can be stale by the time the server replies.
     */
    private void onNotifDelete(NotificationModel notif, int position) {
        // Konfirmasi hapus 1 notifikasi
        new AlertDialog.Builder(getContext())
                .setTitle("Hapus Notifikasi")
                .setMessage("Hapus notifikasi ini?")
                .setPositiveButton("Hapus", (d, w) -> {
                    hapusNotifikasi(notif.notifikasi_id);
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * Sends a DELETE for one id; the local list changes only after a success reply.
     */
    private void hapusNotifikasi(int notifikasiId) {
        SharedPreferences sharedPref = requireActivity().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String token = sharedPref.getString("token", "");
        String url = BASE_URL + "/api/notifikasi/hapus/" + notifikasiId;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .delete()
                .header("Authorization", "Bearer " + token)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiIfAlive(() ->
                        Toast.makeText(getContext(), "Gagal menghapus notifikasi", Toast.LENGTH_SHORT).show()
                );
            }
            @Override public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    runOnUiIfAlive(() -> {
                        // The row is found again by its id, since the list may have been refreshed
                        // or changed since the tap; a row that is no longer listed is left alone.
                        for (int i = 0; i < notifikasiList.size(); i++) {
                            if (notifikasiList.get(i).notifikasi_id == notifikasiId) {
                                notifikasiList.remove(i);
                                // notifyItemRemoved with the found index animates just that row
                                // instead of rebinding the whole list.
                                adapter.notifyItemRemoved(i);
                                break;
                            }
                        }
                        // The empty label is re-evaluated because removing the last row leaves
                        // nothing to show.
                        txtKosong.setVisibility(notifikasiList.isEmpty() ? View.VISIBLE : View.GONE);
                        Toast.makeText(getContext(), "Notifikasi dihapus", Toast.LENGTH_SHORT).show();
                    });
                } else {
                    // A non-success status leaves the row in place and only shows the failure
                    // toast.
                    runOnUiIfAlive(() ->
                        Toast.makeText(getContext(), "Gagal menghapus notifikasi", Toast.LENGTH_SHORT).show()
                    );
                }
            }
        });
    }

    /**
     * The bulk delete is only sent after this second confirmation.
     */
    private void konfirmasiHapusSemua() {
        new AlertDialog.Builder(getContext())
                .setTitle("Hapus Semua Notifikasi")
                .setMessage("Yakin hapus SEMUA notifikasi? Tindakan ini tidak dapat dibatalkan.")
                .setPositiveButton("Hapus Semua", (d, w) -> hapusSemuaNotifikasi())
                .setNegativeButton("Batal", null)
                .show();
    }

    private void hapusSemuaNotifikasi() {
        SharedPreferences sharedPref = requireActivity().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String token = sharedPref.getString("token", "");
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(BASE_URL + "/api/notifikasi/hapus-semua")
                .delete()
                .header("Authorization", "Bearer " + token)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiIfAlive(() ->
                        Toast.makeText(getContext(), "Gagal menghapus semua notifikasi", Toast.LENGTH_SHORT).show()
                );
            }
            @Override public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    runOnUiIfAlive(() -> {
                        // The list is cleared locally after success instead of refetching from the
                        // server.
                        notifikasiList.clear();
                        adapter.notifyDataSetChanged();
                        // The label can be shown unconditionally because the list was just
                        // cleared.
                        txtKosong.setVisibility(View.VISIBLE);
                        Toast.makeText(getContext(), "Semua notifikasi dihapus", Toast.LENGTH_SHORT).show();
                    });
                } else {
                    runOnUiIfAlive(() ->
                            Toast.makeText(getContext(), "Gagal menghapus semua notifikasi", Toast.LENGTH_SHORT).show()
                    );
                }
            }
        });
    }

    // Tandai notifikasi sudah dibaca
    private void bacaNotifikasi(int notifikasiId) {
        // Marks one notification as read on the server; the fragment's own list is refreshed only
        // through the refetch in the reply.
        SharedPreferences sharedPref = requireActivity().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String token = sharedPref.getString("token", "");
        String url = BASE_URL + "/api/notifikasi/baca/" + notifikasiId;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(new byte[0]))
                .header("Authorization", "Bearer " + token)
                .build();
        client.newCall(request).enqueue(new Callback() {
            // On failure nothing is shown, and the row keeps its unread styling.
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {}
            @Override public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Any reply, success or not, triggers a refetch. The isAdded check comes first
                // because fetchNotifikasi calls requireActivity, which throws once the fragment is
                // detached.
                if (isAdded()) fetchNotifikasi();
            }
        });
    }

    /**
     * Marks every notification as read, then refreshes the list and badge the same way as
     * bacaNotifikasi.
     */
    private void bacaSemuaNotifikasi() {
        SharedPreferences sharedPref = requireActivity().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String token = sharedPref.getString("token", "");
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(BASE_URL + "/api/notifikasi/baca-semua")
                .post(RequestBody.create(new byte[0]))
                .header("Authorization", "Bearer " + token)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {}
            @Override public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Same detach check as in bacaNotifikasi before refetching.
                if (isAdded()) fetchNotifikasi();
            }
        });
    }

    /**
     * Goes through runOnUiIfAlive because it is called from OkHttp callback threads as well as
     * from the UI thread.
     */
    private void showLoading(boolean show) {
        runOnUiIfAlive(() -> progressBar.setVisibility(show ? View.VISIBLE : View.GONE));
    }

    /**
     * Replies can arrive after the user has left this screen. The action is posted only while
     * the fragment is attached, and checked again inside the posted block, because the fragment
     * can be detached between posting and running; otherwise it is dropped.
     */
    private void runOnUiIfAlive(Runnable action) {
        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded()) return;
        activity.runOnUiThread(() -> {
            if (!isAdded() || getActivity() == null) return;
            action.run();
        });
    }

    // RecyclerView Adapter dengan tombol hapus & waktu WIB
    static class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
        /**
         * The fragment's own list instance, stored by reference, so changes the fragment makes
         * show up here after a notify call.
         */
        private final List<NotificationModel> list;
        private final NotifClickListener listener;
        private final NotifDeleteListener deleteListener;

        /**
         * Gets the tapped row's model; the fragment decides where to navigate.
         */
        interface NotifClickListener {
            void onNotifClick(NotificationModel notif);
        }
        interface NotifDeleteListener {
            void onNotifDelete(NotificationModel notif, int position);
        }

        NotificationAdapter(List<NotificationModel> list, NotifClickListener listener, NotifDeleteListener deleteListener) {
            this.list = list;
            this.listener = listener;
            this.deleteListener = deleteListener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_notification, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // position indexes the shared list, which is why the fragment must notify after every
            // change to it.
            NotificationModel notif = list.get(position);
            holder.txtJudul.setText(notif.judul);
            holder.txtPesan.setText(notif.pesan);

            // Format waktu ke WIB
            holder.txtWaktu.setText(formatWaktuIndonesia(notif.created_at));

            // Tandai notifikasi belum dibaca dengan style beda
            if (notif.is_read == 0) {
                // Both branches set typeface and alpha because holders are recycled; a holder
                // reused from a read row must lose its dimming when it shows an unread one.
                holder.txtJudul.setTypeface(null, android.graphics.Typeface.BOLD);
                holder.layout.setAlpha(1.0f);
            } else {
                holder.txtJudul.setTypeface(null, android.graphics.Typeface.NORMAL);
                holder.layout.setAlpha(0.6f);
            }
            // Listeners are reattached on each bind, so each one captures the model now shown in
            // this holder.
            holder.layout.setOnClickListener(v -> {
                if (listener != null) listener.onNotifClick(notif);
            });
            holder.btnDelete.setOnClickListener(v -> {
                // The position is read at click time, not taken from the bind parameter, which can
                // be out of date after later inserts or removals.
                if (deleteListener != null) deleteListener.onNotifDelete(notif, holder.getAdapterPosition());
            });
        }

        // Format waktu jadi "dd MMM yyyy, HH:mm" (WIB)
        static String formatWaktuIndonesia(String rawDate) {
            // Null or empty input shows "-" instead of being parsed.
            if (rawDate == null || rawDate.isEmpty()) return "-";
            try {
                SimpleDateFormat sdf;
                java.util.Date date;
                // For a form with "T", a trailing "Z" is stripped and only the first 19 characters
                // are parsed as UTC, so fractions or an offset are cut off. Input shorter than 19
                // characters makes substring throw, and the raw text is returned.
                if (rawDate.contains("T")) {
                    String fixed = rawDate.replace("Z", "");
                    sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                    date = sdf.parse(fixed.substring(0, 19));
                } else {
                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC")); // asumsi waktu dari server UTC, convert ke WIB
                    date = sdf.parse(rawDate);
                }
                // Asia/Jakarta is UTC+7, so a server time of 01:30:00 shows as 08:30, with
                // Indonesian month names.
                SimpleDateFormat out = new SimpleDateFormat("dd MMM yyyy, HH:mm", new Locale("id", "ID"));
                out.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Jakarta"));
                return out.format(date);
            } catch (Exception e) {
                // Any parse failure shows the server text unchanged instead of an empty cell.
                return rawDate;
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Looks up the row's views once per holder so binding does not search the layout again.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            FrameLayout layout;
            TextView txtJudul, txtPesan, txtWaktu;
            ImageButton btnDelete;
            ViewHolder(@NonNull View v) {
                super(v);
                layout = v.findViewById(R.id.layoutNotif);
                txtJudul = v.findViewById(R.id.txtJudulNotif);
                txtPesan = v.findViewById(R.id.txtPesanNotif);
                txtWaktu = v.findViewById(R.id.txtWaktuNotif);
                btnDelete = v.findViewById(R.id.btnDeleteNotif);
            }
        }
    }
}
