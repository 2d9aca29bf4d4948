/*
 * Builds the manager dashboard: profile details, leave and permit counters, today's clock-in and
 * clock-out times, team attendance totals, a live clock and shortcut tiles. Each loader first
 * paints values cached in the "app_session" SharedPreferences, then refreshes them with an OkHttp
 * call carrying the stored bearer token and writes the new values back to the cache. A clock-in or
 * clock-out runs as a chain: button click, working-hour list, PilihJamKerjaDialog, location
 * detail, server time, BottomSheetAbsen, then onSubmitAbsen and a multipart upload. Network
 * callbacks run on OkHttp threads, so every UI change goes through runOnUiIfAlive, and
 * isAbsenProcessing keeps one chain active at a time.
 */
package com.app.xs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements BottomSheetAbsen.AbsenListener so the sheet opened in openAbsenBottomSheet can hand
 * the captured photo and coordinates back through onSubmitAbsen.
 */
public class DashboardManagerFragment extends Fragment implements BottomSheetAbsen.AbsenListener {

    /**
     * These view references are bound in onCreateView and are null before it runs, so no loader
     * may be called earlier.
     */
    TextView txtSisaCuti, txtSisaIzin, txtTotalAbsen, txtNama, txtNip, txtCorp, txtLokasi, txtDivisi,
            txtShift, txtNamaShift, txtJabatan, edtdate;
    Button btnAbsenIn, btnAbsenOut;
    LinearLayout shortcutPresensi, shortcutCuti, shortcutIzin, shortcutLembur, shortcutLog, shortcutGaji, shortcutInfo,
            shortcutPresensiPegawai, shortcutRekap, shortcutCutiPegawai, shortcutAbsenPegawai, shortcutIzinPegawai, shortcutLemburPegawai;
    /**
     * Read from preferences in onCreateView; an absent token becomes an empty string and requests
     * still send the header "Bearer " with nothing after it.
     */
    String token;
    ProgressBar progressBar;
    TextView txtTotalPegawai, txtTotalHadir, txtTotalBelumAbsen,txtCutiTerpakai;
    ImageView imgAvatar;

    /**
     * Set in onAttach only when the host activity implements OnMenuShortcutListener, otherwise it
     * stays null; onDetach clears it so the activity is not held after detaching.
     */
    private OnMenuShortcutListener menuShortcutListener;

    public interface OnMenuShortcutListener {
        void onMenuShortcutSelected(String menuTitle);
    }
    /**
     * Drives the once-per-second clock through timeUpdater; its callbacks are removed in
     * onDestroyView.
     */
    private Handler handler = new Handler();
    private Runnable timeUpdater;
    /**
     * True while a clock-in or clock-out chain is open, so a second tap returns at once. The click
     * listeners set it; the empty-list branch, the dialog and sheet dismiss listeners and the
     * upload callbacks set it back to false.
     */
    private boolean isAbsenProcessing = false;
    String API_URL = "https://app-backend.example/api";
    /**
     * Static, so every instance of this fragment shares one client and its connection pool.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    private File absenFotoFile = null;
    /**
     * Shared between fetchJamKerjaList, which clears and refills it, and openAbsen, which hands it
     * to PilihJamKerjaDialog.
     */
    private List<PilihJamKerjaDialog.JamKerja> jamKerjaList = new ArrayList<>();
    /**
     * Last working-hour id, first from the cache and profile in loadProfile, then from the user's
     * pick; passed to the dialog as its preselected entry.
     */
    private String selectedJamKerjaId;
    /**
     * Location id sent to the location lookup and the upload; starts from the cached "lokasi_id"
     * (default "1") and is replaced by the profile response.
     */
    private String lokasiId = "";

    /**
     * Network callbacks run on background threads, so UI work is posted to the main thread. The
     * fragment can detach between posting and running, so the check is repeated on the main
     * thread. When either check fails the action is dropped silently, and any flag reset inside it
     * is dropped too.
     */
    private void runOnUiIfAlive(Runnable action) {
        FragmentActivity activity = getActivity();
        if (activity != null && isAdded()) {
            activity.runOnUiThread(() -> {
                // Periksa sekali lagi sebelum menjalankan aksi UI
                if (isAdded() && getActivity() != null) {
                    action.run();
                }
            });
        }
    }

    /**
     * Picks up the shortcut listener from the host activity when that activity implements the
     * interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnMenuShortcutListener) {
            menuShortcutListener = (OnMenuShortcutListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        menuShortcutListener = null;

    }

    /**
     * Filled only from the profile response, never from the cache, so it stays "" until that
     * response is parsed; openAbsenBottomSheet uses it for the "name / nip" label.
     */
    private String namaLengkap = "";
    /**
     * Used as the status_shift query parameter and as the suffix of the working-hour cache key;
     * loadProfile overwrites it from the cache and then from the server.
     */
    private String statusShift = "non-shift";

    /**
     * Built on the first toast and reused afterwards, so only its TextView text changes between
     * messages.
     */
    private LinearLayout toastLayout = null;

    /**
     * Shows a large centered toast with a custom view. The body runs only after runOnUiIfAlive has
     * found the fragment added, so requireContext returns a context here.
     */
    private void showCenterToast(String message) {
        runOnUiIfAlive(() -> {
            // Buat layout hanya sekali
            if (toastLayout == null) {
                toastLayout = new LinearLayout(requireContext());
                toastLayout.setPadding(50, 50, 50, 50);

                GradientDrawable background = new GradientDrawable();
                background.setColor(0xFF323232); // Background Toast
                background.setCornerRadius(40);
                toastLayout.setBackground(background);

                TextView textView = new TextView(requireContext());
                textView.setTextSize(20); // Ukuran teks
                textView.setTextColor(0xFFFFFFFF); // Warna teks putih
                textView.setGravity(Gravity.CENTER);

                toastLayout.addView(textView);
            }

            // Update teks
            TextView textView = (TextView) toastLayout.getChildAt(0);
            textView.setText(message);

            // Buat dan tampilkan Toast
            Toast toast = new Toast(requireContext());
            toast.setView(toastLayout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }

    /**
     * Binds views, wires listeners, starts the clock and fires the dashboard loaders; the clock-in
     * and clock-out buttons start disabled until loadProfile's cached pass enables them.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard_manager, container, false);

        imgAvatar = view.findViewById(R.id.imgAvatar);
        txtNama = view.findViewById(R.id.txtNama);
        txtNip = view.findViewById(R.id.txtNip);
        txtCorp = view.findViewById(R.id.txtCorp);
        txtLokasi = view.findViewById(R.id.txtLokasi);
        txtDivisi = view.findViewById(R.id.txtDivisi);
        txtShift = view.findViewById(R.id.txtShift);
        txtNamaShift = view.findViewById(R.id.txtNamaShift);
        txtJabatan = view.findViewById(R.id.txtJabatan);
        edtdate = view.findViewById(R.id.edtdate);

        txtSisaCuti = view.findViewById(R.id.txtSisaCuti);
        txtCutiTerpakai = view.findViewById(R.id.txtCutiTerpakai);
        txtSisaIzin = view.findViewById(R.id.txtSisaIzin);
        txtTotalAbsen = view.findViewById(R.id.txtTotalAbsen);

        btnAbsenIn = view.findViewById(R.id.btnAbsenIn);
        btnAbsenOut = view.findViewById(R.id.btnAbsenOut);

        shortcutPresensi = view.findViewById(R.id.shortcutPresensi);
        shortcutPresensiPegawai = view.findViewById(R.id.shortcutPresensiPegawai);
        shortcutCutiPegawai = view.findViewById(R.id.shortcutCutiPegawai);
        shortcutIzinPegawai = view.findViewById(R.id.shortcutIzinPegawai);
        shortcutLemburPegawai = view.findViewById(R.id.shortcutLemburPegawai);
        shortcutAbsenPegawai = view.findViewById(R.id.shortcutAbsenPegawai);

        shortcutCuti = view.findViewById(R.id.shortcutCuti);
        shortcutIzin = view.findViewById(R.id.shortcutIzin);
        shortcutLembur = view.findViewById(R.id.shortcutLembur);
        shortcutLog = view.findViewById(R.id.shortcutLog);
        shortcutRekap = view.findViewById(R.id.shortcutRekap);
        shortcutGaji = view.findViewById(R.id.shortcutGaji);
        shortcutInfo = view.findViewById(R.id.shortcutInfo);
        progressBar = view.findViewById(R.id.progressBar);

        txtTotalPegawai = view.findViewById(R.id.txtTotalPegawai);
        txtTotalHadir = view.findViewById(R.id.txtTotalHadir);
        txtTotalBelumAbsen = view.findViewById(R.id.txtTotalBelumAbsen);

        // Aktifkan klik summary untuk pegawai/manager
        LinearLayout layoutSummary = view.findViewById(R.id.layoutSummary);
        // Tapping the summary block opens the daily attendance list activity.
        layoutSummary.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), AbsenHarianListActivity.class));
        });

        // Toggle menu role
        LinearLayout layoutMenuRole = view.findViewById(R.id.layoutMenuRole);
        LinearLayout layoutRoleMenu = view.findViewById(R.id.layoutRoleMenu);
        TextView txtArrow = view.findViewById(R.id.txtArrow);
        // The role menu starts collapsed, and the arrow text mirrors its state: ▼ when hidden, ▲
        // when shown.
        layoutRoleMenu.setVisibility(View.GONE);
        txtArrow.setText("▼");

        layoutMenuRole.setOnClickListener(v -> {
            if (layoutRoleMenu.getVisibility() == View.VISIBLE) {
                layoutRoleMenu.setVisibility(View.GONE);
                txtArrow.setText("▼");
            } else {
                layoutRoleMenu.setVisibility(View.VISIBLE);
                txtArrow.setText("▲");
            }
        });

        TextView tvVersion = view.findViewById(R.id.tv_version);
        String versionName;
        // If the package manager cannot find this package, the label falls back to "1.0.0".
        try {
            PackageInfo pInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "1.0.0";
            e.printStackTrace();
        }
        tvVersion.setText("App Absensi V" + versionName);

        // Same preferences file the loaders read and write, so cached values survive across
        // launches.
        SharedPreferences sharedPreferences = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        token = sharedPreferences.getString("token", "");

        lokasiId = sharedPreferences.getString("lokasi_id", "1");

        // Locks both buttons and shows the progress bar before the chain starts; they are unlocked
        // by whichever exit path the chain ends on.
        btnAbsenIn.setOnClickListener(v -> {
            if (isAbsenProcessing) return;
            isAbsenProcessing = true;

            // Disable tombol
            btnAbsenIn.setEnabled(false);
            btnAbsenOut.setEnabled(false);
            // Tampilkan progressbar loading
            progressBar.setVisibility(View.VISIBLE);

            openAbsen("in");
        });

        btnAbsenOut.setOnClickListener(v -> {
            if (isAbsenProcessing) return;
            isAbsenProcessing = true;

            // Disable tombol
            btnAbsenIn.setEnabled(false);
            btnAbsenOut.setEnabled(false);
            // Tampilkan progressbar loading
            progressBar.setVisibility(View.VISIBLE);

            openAbsen("out");
        });

        // Each label must match a case in openMenu exactly, because an unmatched string does
        // nothing.
        shortcutPresensi.setOnClickListener(v -> openMenu("presensi"));
        shortcutPresensiPegawai.setOnClickListener(v -> openMenu("presensi pegawai"));
        shortcutCutiPegawai.setOnClickListener(v -> openMenu("cuti pegawai"));
        shortcutAbsenPegawai.setOnClickListener(v -> openMenu("absen pegawai"));
        shortcutIzinPegawai.setOnClickListener(v -> openMenu("izin pegawai"));
        shortcutLemburPegawai.setOnClickListener(v -> openMenu("lembur pegawai"));
        shortcutCuti.setOnClickListener(v -> openMenu("cuti"));
        shortcutIzin.setOnClickListener(v -> openMenu("izin"));
        shortcutLembur.setOnClickListener(v -> openMenu("lembur"));
        shortcutLog.setOnClickListener(v -> openMenu("log"));
        shortcutRekap.setOnClickListener(v -> openMenu("rekap"));
        shortcutGaji.setOnClickListener(v -> openMenu("gaji"));
        shortcutInfo.setOnClickListener(v -> openMenu("info"));

        imgAvatar.setOnClickListener(v -> showAvatarPopup());

        // Kept disabled until loadProfile's first UI pass, so a tap cannot start before the cached
        // profile and working-hour id are in place.
        btnAbsenIn.setEnabled(false);
        btnAbsenOut.setEnabled(false);

        // Update tanggal & jam setiap detik
        SimpleDateFormat tanggalFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault());
        SimpleDateFormat jamFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        String tanggalSekarang = tanggalFormat.format(new Date());
        String jamSekarang = jamFormat.format(new Date());
        edtdate.setText(tanggalSekarang + "\n" + jamSekarang);

        // Reposts itself every 1000 ms, so the text stays current until onDestroyView removes the
        // callback.
        timeUpdater = new Runnable() {
            @Override
            public void run() {
                String tanggal = tanggalFormat.format(new Date());
                String jam = jamFormat.format(new Date());
                edtdate.setText(tanggal + " " + jam);
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(timeUpdater);

        NestedScrollView scrollView = view.findViewById(R.id.scrollView);
        // The navigation bar belongs to the host activity, not this layout.
        BottomNavigationView bottomNav = requireActivity().findViewById(R.id.bottom_navigation);

        // Posting waits until the navigation bar has been laid out, so getHeight returns its real
        // size. A bar 168 px tall gives the scroll view 168 px of bottom padding, and the last
        // rows scroll clear of the bar.
        bottomNav.post(() -> {
            if (isAdded()) {
                int navHeight = bottomNav.getHeight();
                scrollView.setPadding(0, 0, 0, navHeight);
            }
        });

        // Panggil semua API
        loadProfile();
        loadSummary();
        loadCutiTerpakai();
        loadAbsenToday();

        loadAbsenpegawaiSummary();

        return view;
    }

    /**
     * Uses the avatar URL cached by loadProfile; an empty value or "-" shows the default user
     * icon.
     */
    private void showAvatarPopup() {
        // Ambil URL avatar
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String avatarUrl = prefs.getString("avatar_url", "");

        // Buat Dialog
        Dialog dialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        // Inflate layout untuk popup avatar
        View popupView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_avatar_popup, null);
        ImageView imageView = popupView.findViewById(R.id.imgAvatarPopup);

        // Tampilkan avatar pakai Glide
        if (avatarUrl != null && !avatarUrl.isEmpty() && !avatarUrl.equals("-")) {
            Glide.with(this)
                    .load(avatarUrl)
                    .placeholder(R.drawable.ic_user)
                    .error(R.drawable.ic_user)
                    .circleCrop()
                    .into(imageView);
        } else {
            Glide.with(this)
                    .load(R.drawable.ic_user)
                    .circleCrop()
                    .into(imageView);
        }

        // Set layout dan klik untuk tutup popup
        dialog.setContentView(popupView);
        // A tap anywhere on the full-screen popup closes it.
        popupView.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Fills jamKerjaList for the given shift status, first from the cache and then from the
     * server. afterLoad is posted once from each branch of the network callback (failure, non-2xx,
     * parse error or success), so the caller always continues with whatever the list holds. If the
     * network fails after a cache hit, the cached entries stay.
     */
    private void fetchJamKerjaList(String statusShift, Runnable afterLoad) {
        Context context = requireContext();
        SharedPreferences prefs = context.getSharedPreferences("app_session", Context.MODE_PRIVATE);

        // 1. Coba gunakan cache dulu jika ada (untuk status shift tertentu)
        String cached = prefs.getString("jam_kerja_list_" + statusShift, null);
        if (cached != null) {
            try {
                // The cache holds a bare JSON array, as saved by the network branch, so it is
                // wrapped in an object to read it back with getJSONArray.
                JSONObject cachedObj = new JSONObject("{\"data\":" + cached + "}");
                JSONArray dataArray = cachedObj.getJSONArray("data");

                // Clearing first stops entries from earlier calls, or another shift status, from
                // mixing in; every entry needs all five string fields, or getString throws and the
                // loop stops partway.
                jamKerjaList.clear();
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject shift = dataArray.getJSONObject(i);
                    jamKerjaList.add(new PilihJamKerjaDialog.JamKerja(
                            shift.getString("id"),
                            shift.getString("nama_shift"),
                            shift.getString("jam_masuk"),
                            shift.getString("jam_pulang"),
                            shift.getString("status_shift")
                    ));
                }
            } catch (Exception e) {
                Log.e("Dashboard", "Parse jam kerja dari cache gagal: " + e.getMessage());
            }
        }

        // 2. Lanjut ambil dari server meskipun cache ada
        HttpUrl httpUrl = HttpUrl.parse(API_URL + "/jam-kerja-list");
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        // The value is URL-encoded by the builder, so "non-shift" is sent as
        // status_shift=non-shift.
        urlBuilder.addQueryParameter("status_shift", statusShift);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Gagal fetch jam kerja: " + e.getMessage());
                runOnUiIfAlive(afterLoad);
            }

            @Override
            public void onResponse(@NonNull okhttp3.Call call, @NonNull Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Response jam kerja tidak sukses: " + response.code());
                    runOnUiIfAlive(afterLoad);
                    return;
                }

                try {
                    String body = response.body().string();
                    JSONObject obj = new JSONObject(body);
                    JSONArray dataArray = obj.getJSONArray("data");

                    // 3. Simpan data terbaru dari server ke cache
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("jam_kerja_list_" + statusShift, dataArray.toString());
                    editor.apply();

                    // 4. Update UI list global
                    jamKerjaList.clear();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject shift = dataArray.getJSONObject(i);
                        jamKerjaList.add(new PilihJamKerjaDialog.JamKerja(
                                shift.getString("id"),
                                shift.getString("nama_shift"),
                                shift.getString("jam_masuk"),
                                shift.getString("jam_pulang"),
                                shift.getString("status_shift")
                        ));
                    }

                    runOnUiIfAlive(afterLoad);

                } catch (Exception e) {
                    Log.e("Dashboard", "Parse jam kerja gagal: " + e.getMessage());
                    runOnUiIfAlive(afterLoad);
                }
            }
        });
    }

    /**
     * Loads the team totals. Gson maps the response onto SummaryModel's total_pegawai, total_hadir
     * and total_belum_absen fields. This loader runs only from onCreateView; refreshDashboard does
     * not call it.
     */
    private void loadAbsenpegawaiSummary() {
        progressBar.setVisibility(View.VISIBLE);

        Request request = new Request.Builder()
                .url(API_URL + "/manager/summary")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                runOnUiIfAlive(() -> progressBar.setVisibility(View.GONE));
            }

            @Override
            public void onResponse(@NonNull okhttp3.Call call, @NonNull Response response) throws IOException {
                // The body is read before the progress bar is hidden so the stream is consumed on
                // this background thread.
                String body = response.body().string();
                runOnUiIfAlive(() -> progressBar.setVisibility(View.GONE));
                if (response.isSuccessful()) {
                    try {
                        // Appending "" turns each numeric field into a String for setText, so 12
                        // shows as "12".
                        SummaryModel model = new Gson().fromJson(body, SummaryModel.class);
                        runOnUiIfAlive(() -> {
                            txtTotalPegawai.setText(model.total_pegawai + "");
                            txtTotalHadir.setText(model.total_hadir + "");
                            txtTotalBelumAbsen.setText(model.total_belum_absen + "");
                        });
                    } catch (Exception e) {
                        Log.e("Dashboard", "Parse summary gagal: " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Shows the cached profile at once, then replaces it with /profile. Both passes enable the
     * clock buttons and set selectedJamKerjaId. The response also overwrites lokasiId and
     * statusShift, which later clock-in flows use.
     */
    private void loadProfile() {
        Context context = requireContext();
        SharedPreferences prefs = context.getSharedPreferences("app_session", Context.MODE_PRIVATE);

        lokasiId = prefs.getString("lokasi_id", "1");
        // Falls back to the field's current value, "non-shift" on first use, when no status was
        // ever cached.
        this.statusShift = prefs.getString("status_shift", this.statusShift);

        // Tampilkan data cache dulu
        String namaCache = prefs.getString("nama_lengkap", "-");
        String nipCache = prefs.getString("nip", "-");
        String corpCache = prefs.getString("corp", "-");
        String lokasiCache = prefs.getString("lokasi", "-");
        String divisiCache = prefs.getString("divisi", "-");
        String jabatanCache = prefs.getString("jabatan", "-");
        String statusShiftCache = prefs.getString("status_shift", "-");
        String namaShiftCache = prefs.getString("nama_shift", "-");
        String jamKerjaIdCache = prefs.getString("jam_kerja_id", null);
        String avatarUrlCache = prefs.getString("avatar_url", "");

        runOnUiIfAlive(() -> {
            txtNama.setText(namaCache.toUpperCase());
            txtNip.setText(nipCache.toUpperCase());
            txtCorp.setText(("Unit Kerja : " + corpCache).toUpperCase());
            txtLokasi.setText(("Lokasi : " + lokasiCache).toUpperCase());
            txtDivisi.setText(("Divisi : " + divisiCache).toUpperCase());
            txtJabatan.setText(("Jabatan : " + jabatanCache).toUpperCase());
            txtShift.setText(("Shift : " + statusShiftCache).toUpperCase());
            txtNamaShift.setText(("Jam Kerja : " + namaShiftCache).toUpperCase());
            // Set on the UI thread from the cache so PilihJamKerjaDialog can preselect a working
            // hour before the network reply.
            selectedJamKerjaId = jamKerjaIdCache;

            if (avatarUrlCache != null && !avatarUrlCache.isEmpty() && !avatarUrlCache.equals("-")) {
                Glide.with(requireContext())
                        .load(avatarUrlCache)
                        .placeholder(R.drawable.ic_user)
                        .error(R.drawable.ic_user)
                        .circleCrop()
                        .into(imgAvatar);
            } else {
                Glide.with(this)
                        .load(R.drawable.ic_user)
                        .circleCrop()
                        .into(imgAvatar);
            }

            // Enabled as soon as cached data is on screen; the network reply does not need to
            // arrive first.
            btnAbsenIn.setEnabled(true);
            btnAbsenOut.setEnabled(true);
        });

        // Tampilkan loading
        runOnUiIfAlive(() -> progressBar.setVisibility(View.VISIBLE));

        Request request = new Request.Builder()
                .url(API_URL + "/profile")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Gagal profile: " + e.getMessage());
                runOnUiIfAlive(() -> progressBar.setVisibility(View.GONE));
            }

            @Override
            public void onResponse(@NonNull okhttp3.Call call, @NonNull Response response) throws IOException {
                // The body is read before the status check; a failed reply only hides the progress
                // bar and logs, and the cached values stay on screen.
                String body = response.body().string();
                runOnUiIfAlive(() -> progressBar.setVisibility(View.GONE));

                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Profile tidak sukses: " + response.code());
                    return;
                }

                try {
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    // Accepts both a response with the profile nested under "user" and a flat
                    // profile object.
                    JsonObject res = json.has("user") ? json.getAsJsonObject("user") : json;

                    SharedPreferences.Editor editor = prefs.edit();

                    String nama = getOrDash(res, "nama_lengkap");
                    namaLengkap = nama;
                    String nip = getOrDash(res, "nip");
                    String corp = getOrDash(res, "corp");
                    String lokasi = getOrDash(res, "lokasi");
                    // getOrDash gives "-" for a missing or null lokasi_id, and that value is
                    // cached and sent on later location lookups and uploads.
                    lokasiId = getOrDash(res, "lokasi_id");
                    String divisi = getOrDash(res, "divisi");
                    String jabatan = getOrDash(res, "jabatan");
                    String statusShift = getOrDash(res, "status_shift");
                    // The local variable shadows the field, so the field is written through the
                    // outer-class reference.
                    DashboardManagerFragment.this.statusShift = statusShift;
                    String namaShift = res.has("jam_kerja") && !res.get("jam_kerja").isJsonNull()
                            ? res.get("jam_kerja").getAsString() : "-";

                    // A missing working-hour id stays null, not "-", and putString with null
                    // removes the cached key.
                    String jamKerjaId = res.has("jam_kerja_id") && !res.get("jam_kerja_id").isJsonNull()
                            ? res.get("jam_kerja_id").getAsString()
                            : null;

                    // An avatar URL that is missing or null becomes "", which the display branch
                    // below treats as "no avatar".
                    String avatarUrl = (res.has("avatar_url") && !res.get("avatar_url").isJsonNull())
                            ? res.get("avatar_url").getAsString()
                            : "";

                    // Simpan ke cache
                    editor.putString("nama_lengkap", nama);
                    editor.putString("nip", nip);
                    editor.putString("corp", corp);
                    editor.putString("lokasi", lokasi);
                    editor.putString("lokasi_id", lokasiId);
                    editor.putString("divisi", divisi);
                    editor.putString("jabatan", jabatan);
                    editor.putString("status_shift", statusShift);
                    editor.putString("nama_shift", namaShift);
                    editor.putString("jam_kerja_id", jamKerjaId);
                    editor.putString("avatar_url", avatarUrl);
                    // apply writes in the background, so the new values are in memory for other
                    // readers at once even before they reach disk.
                    editor.apply();

                    // Update UI
                    runOnUiIfAlive(() -> {
                        txtNama.setText(nama.toUpperCase());
                        txtNip.setText(nip.toUpperCase());
                        txtCorp.setText(("Unit Kerja : " + corp).toUpperCase());
                        txtLokasi.setText(("Lokasi : " + lokasi).toUpperCase());
                        txtDivisi.setText(("Divisi : " + divisi).toUpperCase());
                        txtJabatan.setText(("Jabatan : " + jabatan).toUpperCase());
                        txtShift.setText(("Shift : " + statusShift).toUpperCase());
                        txtNamaShift.setText(("Jam Kerja : " + namaShift).toUpperCase());

                        // Tampilkan Gambar Avatar
                        if (avatarUrl != null && !avatarUrl.isEmpty() && !avatarUrl.equals("-")) {
                            Log.d("AVATAR_URL", avatarUrl); // Biar bisa dicek di Logcat
                            Glide.with(requireContext())
                                    .load(avatarUrl)
                                    .placeholder(R.drawable.flow_absen)  // Placeholder (loading)
                                    .error(R.drawable.flow_absen)         // Error image
                                    .circleCrop()                    // Biar bulet
                                    .into(imgAvatar);
                        } else {
                            Log.d("AVATAR_URL", "Avatar kosong atau null, pakai default.");
                            Glide.with(requireContext())
                                    .load(R.drawable.flow_absen)     // Gambar default
                                    .circleCrop()
                                    .into(imgAvatar);
                        }

                        // Replaces the cached id from the first pass with the server's, so a later
                        // clock-in preselects the current working hour.
                        selectedJamKerjaId = jamKerjaId;
                        btnAbsenIn.setEnabled(true);
                        btnAbsenOut.setEnabled(true);
                    });

                } catch (Exception e) {
                    Log.e("Dashboard", "Parse profile gagal: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns the key as text, or "-" when it is missing or JSON null. Numbers become text, so
     * {"nip":123} gives "123". A nested object makes getAsString throw, and loadProfile's catch
     * then drops the whole profile update.
     */
    private String getOrDash(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : "-";
    }

    /**
     * Refreshes remaining leave, remaining permits and the attendance count. The reply must look
     * like {"data":{"sisa_cuti":..,"sisa_izin":..,"total_absen":..}}; a missing key throws inside
     * the try, and the cached values stay displayed.
     */
    private void loadSummary() {
        Context context = requireContext();
        SharedPreferences prefs = context.getSharedPreferences("app_session", Context.MODE_PRIVATE);

        // Tampilkan data cache dulu (biar cepat muncul)
        String cachedSisaCuti = prefs.getString("sisa_cuti", "-");
        String cachedSisaIzin = prefs.getString("sisa_izin", "-");
        String cachedTotalAbsen = prefs.getString("total_absen", "-");

        runOnUiIfAlive(() -> {
            txtSisaCuti.setText(cachedSisaCuti);
            txtSisaIzin.setText(cachedSisaIzin);
            txtTotalAbsen.setText(cachedTotalAbsen);
        });

        Request request = new Request.Builder()
                .url(API_URL + "/pegawai/summary")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Gagal summary: " + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull okhttp3.Call call, @NonNull Response response) throws IOException {
                String body = response.body().string();

                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Summary tidak sukses: " + response.code());
                    return;
                }

                try {
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    JsonObject data = json.getAsJsonObject("data");

                    String sisaCuti = data.get("sisa_cuti").getAsString();
                    String sisaIzin = data.get("sisa_izin").getAsString();
                    String totalAbsen = data.get("total_absen").getAsString();

                    // Simpan ke cache
                    SharedPreferences.Editor editor = requireContext()
                            .getSharedPreferences("app_session", Context.MODE_PRIVATE)
                            .edit();
                    editor.putString("sisa_cuti", sisaCuti);
                    editor.putString("sisa_izin", sisaIzin);
                    editor.putString("total_absen", totalAbsen);
                    editor.apply();

                    // Update UI realtime
                    runOnUiIfAlive(() -> {
                        txtSisaCuti.setText(sisaCuti);
                        txtSisaIzin.setText(sisaIzin);
                        txtTotalAbsen.setText(totalAbsen);
                    });

                } catch (Exception e) {
                    Log.e("Dashboard", "Parse summary gagal: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Refreshes used and remaining leave from a flat JSON reply, with "-" for a missing key. It
     * also writes sisa_cuti and txtSisaCuti, as loadSummary does, so whichever reply arrives last
     * decides the displayed value.
     */
    private void loadCutiTerpakai() {
        SharedPreferences sp = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);

        // Tampilkan dulu cache
        String cachedCutiTerpakai = sp.getString("cuti_terpakai", "-");
        String cachedSisaCuti = sp.getString("sisa_cuti", "-");

        runOnUiIfAlive(() -> {
            txtCutiTerpakai.setText(cachedCutiTerpakai);
            txtSisaCuti.setText(cachedSisaCuti);
        });

        Request request = new Request.Builder()
                .url(API_URL + "/pegawai/cuti-summary")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Gagal cuti summary: " + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull okhttp3.Call call, @NonNull Response response) throws IOException {
                String body = response.body().string();

                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Cuti summary tidak sukses: " + response.code());
                    return;
                }

                try {
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    String cutiTerpakai = json.has("cuti_terpakai") ? json.get("cuti_terpakai").getAsString() : "-";
                    String sisaCuti = json.has("sisa_cuti") ? json.get("sisa_cuti").getAsString() : "-";

                    // Simpan ke cache
                    SharedPreferences.Editor editor = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE).edit();
                    editor.putString("cuti_terpakai", cutiTerpakai);
                    editor.putString("sisa_cuti", sisaCuti);
                    editor.apply();

                    // Update Realtime
                    runOnUiIfAlive(() -> {
                        txtCutiTerpakai.setText(cutiTerpakai);
                        txtSisaCuti.setText(sisaCuti);
                    });

                } catch (Exception e) {
                    Log.e("Dashboard", "Parse cuti summary gagal: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Shows today's clock-in and clock-out times on the two buttons. Texts of five or more
     * characters are cut to five, so "07:45:12" shows as "07:45", while "-" for no record shows as
     * is.
     */
    private void loadAbsenToday() {
        SharedPreferences sp = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);

        // Tampilkan dulu cache
        String cachedIn = sp.getString("absen_in_today", "-");
        String cachedOut = sp.getString("absen_out_today", "-");

        runOnUiIfAlive(() -> {
            btnAbsenIn.setText("🔒IN\n" + (cachedIn.length() >= 5 ? cachedIn.substring(0, 5) : cachedIn));
            btnAbsenOut.setText("🔓OUT\n" + (cachedOut.length() >= 5 ? cachedOut.substring(0, 5) : cachedOut));
        });

        Request request = new Request.Builder()
                .url(API_URL + "/pegawai/absen-today")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Gagal absen today: " + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull okhttp3.Call call, @NonNull Response response) throws IOException {
                String body = response.body().string();

                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Absen today tidak sukses: " + response.code());
                    return;
                }

                try {
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    // Missing or null times become "-"; they are cached so the next launch shows
                    // them before the network answers.
                    String newAbsenIn = json.has("in") && !json.get("in").isJsonNull() ? json.get("in").getAsString() : "-";
                    String newAbsenOut = json.has("out") && !json.get("out").isJsonNull() ? json.get("out").getAsString() : "-";

                    // Simpan ke cache
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("absen_in_today", newAbsenIn);
                    editor.putString("absen_out_today", newAbsenOut);
                    editor.apply();

                    // Update tampilan
                    runOnUiIfAlive(() -> {
                        btnAbsenIn.setText("🔒IN\n" + (newAbsenIn.length() >= 5 ? newAbsenIn.substring(0, 5) : newAbsenIn));
                        btnAbsenOut.setText("🔓OUT\n" + (newAbsenOut.length() >= 5 ? newAbsenOut.substring(0, 5) : newAbsenOut));
                    });

                } catch (Exception e) {
                    Log.e("Dashboard", "Parse absen today gagal: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Loads working hours for the current shift status, then asks the user to pick one before the
     * bottom sheet opens.
     */
    private void openAbsen(String type) {
        // Fetch jam kerja list
        fetchJamKerjaList(statusShift, () -> {
            // This runs after fetchJamKerjaList finishes, whether from the server or with only the
            // cache filled. An empty list means neither source had data. In that case no dialog
            // exists to trigger the dismiss reset, so it is done here before returning.
            if (jamKerjaList.isEmpty()) {
                showCenterToast("Jam kerja belum tersedia!");
                progressBar.setVisibility(View.GONE);
                btnAbsenIn.setEnabled(true);
                btnAbsenOut.setEnabled(true);
                isAbsenProcessing = false;
                return;
            }

            // Show PilihJamKerjaDialog
            PilihJamKerjaDialog dialog = new PilihJamKerjaDialog(jamKerjaList, new PilihJamKerjaDialog.Listener() {
                @Override
                public void onJamKerjaSelected(String jamKerjaId, String namaShift, String jamMasuk, String jamPulang) {
                    selectedJamKerjaId = jamKerjaId;
                    openAbsenBottomSheet(type, jamKerjaId);
                }
            }, selectedJamKerjaId);
            // Runs however the dialog closes, including after a pick, so the buttons and
            // isAbsenProcessing are released as soon as it closes.
            dialog.setOnDismissListener(() -> {
                // Sembunyikan progressbar dan aktifkan lagi tombol
                runOnUiIfAlive(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnAbsenIn.setEnabled(true);
                    btnAbsenOut.setEnabled(true);
                    isAbsenProcessing = false;
                });
            });
            dialog.show(getParentFragmentManager(), "PilihJamKerjaDialog");
        });
    }

    /**
     * Builds the "name / nip" label from namaLengkap and the displayed NIP, which is uppercased.
     * Before the profile reply it reads " / 123" for NIP 123. It then fetches the location detail
     * and server time before showing BottomSheetAbsen.
     */
    private void openAbsenBottomSheet(String tipe, String jamKerjaId) {
        String nip = txtNip.getText().toString();
        String namaLengkap = this.namaLengkap;
        String namaNip = namaLengkap + " / " + nip;

        ambilDetailLokasi(lokasiId, new LokasiDetailCallback() {
            @Override
            public void onSukses(LokasiModel detailLokasi) {
                // Ambil server date time
                getServerDatetime(serverDatetime -> {
                    // The sheet receives the shift id, location detail and server time chosen
                    // here, and reports back through onSubmitAbsen.
                    BottomSheetAbsen sheet = new BottomSheetAbsen(tipe, serverDatetime, namaNip, lokasiId, token, jamKerjaId, detailLokasi);
                    sheet.setAbsenListener(DashboardManagerFragment.this);
                    // When the sheet closes, the buttons and flag are released and the four
                    // refreshDashboard loaders run again to show the new clock times.
                    sheet.setOnAbsenSheetDismissListener(() -> {
                        // Sembunyikan progressbar
                        runOnUiIfAlive(() -> {
                            progressBar.setVisibility(View.GONE);
                            btnAbsenIn.setEnabled(true);
                            btnAbsenOut.setEnabled(true);
                            isAbsenProcessing = false;
                        });
                        refreshDashboard();
                    });
                    sheet.show(getParentFragmentManager(), "BottomSheetAbsen");
                });
            }

            @Override
            public void onFailed(String errorMsg) {
                showCenterToast(errorMsg);
            }
        });
    }

    /**
     * Calls the callback on the UI thread in each branch, with server time on success and local
     * time on network failure, a non-2xx reply, a parse error or a missing "datetime" key.
     */
    private void getServerDatetime(OnServerDatetimeCallback callback) {
        Request request = new Request.Builder()
                .url(API_URL + "/server-time")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Gagal get server time: " + e.getMessage());
                runOnUiIfAlive(() -> callback.onResult(getLocalDatetime()));
            }

            @Override
            public void onResponse(@NonNull okhttp3.Call call, @NonNull Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Get server time tidak sukses: " + response.code());
                    runOnUiIfAlive(() -> callback.onResult(getLocalDatetime()));
                    return;
                }

                String body = response.body().string();
                try {
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    // A reply without "datetime" falls back to the device clock in
                    // getLocalDatetime's format.
                    String datetime = json.has("datetime") ? json.get("datetime").getAsString() : getLocalDatetime();
                    runOnUiIfAlive(() -> callback.onResult(datetime));

                } catch (Exception e) {
                    Log.e("Dashboard", "Parse server time gagal: " + e.getMessage());
                    runOnUiIfAlive(() -> callback.onResult(getLocalDatetime()));
                }
            }
        });
    }

    /**
     * Formats the device time as day-month-year and hours:minutes, for example 05-03-2024 14:07
     * for that moment.
     */
    private String getLocalDatetime() {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(new Date());
    }

    private interface OnServerDatetimeCallback {
        void onResult(String datetime);
    }

    public interface LokasiDetailCallback {
        void onSukses(LokasiModel lokasiModel);
        void onFailed(String errorMsg);
    }

    /**
     * Entry point used by BottomSheetAbsen; forwards everything, including the chosen working-hour
     * id, to submitAbsen.
     */
    @Override
    public void onSubmitAbsen(File foto, File fotoTambahan, String tipe, String poto, String latitude,
                              String longitude, String radius, String jarak, String jamKerjaId) {

        // Panggil method yang sudah ada, lengkap dengan parameter jamKerjaId
        submitAbsen(foto, fotoTambahan, tipe, poto, latitude, longitude, radius, jarak, jamKerjaId);
    }

    /**
     * Double.parseDouble throws on text that is not a number, such as "", and on null, before any
     * request is built or the progress bar shown.
     */
    private void submitAbsen(File absenFoto, File ajaObj, String tipe, String poto, String latitude, String longitude, String radius, String jarak, String jamKerjaId) {

        double lat = Double.parseDouble(latitude);
        double lng = Double.parseDouble(longitude);
        double radiusValue = Double.parseDouble(radius);

        uploadAbsen(absenFoto, tipe, jamKerjaId, lat, lng, radiusValue);
    }

    /**
     * Posts the attendance as multipart form data to /absen, with the photo attached as an
     * image/jpeg part when it is given. The reply's message is shown as a toast, and the clock
     * buttons and isAbsenProcessing are released on both failure and response.
     */
    private void uploadAbsen(File fotoFile, String tipe, String jamKerjaId, double latitude, double longitude, double radiusValue) {
        runOnUiIfAlive(() -> progressBar.setVisibility(View.VISIBLE));

        // The NIP is read from the displayed text, which loadProfile uppercased.
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("nip", txtNip.getText().toString())
                .addFormDataPart("tipe", tipe)
                .addFormDataPart("lokasi_id", lokasiId)
                .addFormDataPart("latitude", String.valueOf(latitude))
                .addFormDataPart("longitude", String.valueOf(longitude))
                .addFormDataPart("radius", String.valueOf(radiusValue))
                .addFormDataPart("jam_kerja_id", jamKerjaId);

        // The photo part is optional: a null file or one not on disk is left out, and the form
        // goes without it.
        if (fotoFile != null && fotoFile.exists()) {
            bodyBuilder.addFormDataPart("foto", fotoFile.getName(), RequestBody.create(fotoFile, MediaType.parse("image/jpeg")));
        }

        RequestBody requestBody = bodyBuilder.build();

        Request request = new Request.Builder()
                .url(API_URL + "/absen")
                .addHeader("Authorization", "Bearer " + token)
                .post(requestBody)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Upload absen gagal: " + e.getMessage());
                runOnUiIfAlive(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("❌Gagal mengirim absen: " + e.getMessage());
                    btnAbsenIn.setEnabled(true);
                    btnAbsenOut.setEnabled(true);
                    isAbsenProcessing = false;
                });
            }

            @Override
            public void onResponse(@NonNull okhttp3.Call call, @NonNull Response response) throws IOException {
                // The body is read on the OkHttp thread; everything after it runs on the UI
                // thread.
                String resString = response.body().string();
                runOnUiIfAlive(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnAbsenIn.setEnabled(true);
                    btnAbsenOut.setEnabled(true);
                    // The unlock comes before parsing, so an unreadable reply still frees the
                    // buttons.
                    isAbsenProcessing = false;

                    try {
                        JsonObject resJson = JsonParser.parseString(resString).getAsJsonObject();
                        // Baca 'message' dari body JSON
                        String msg = resJson.has("message") ? resJson.get("message").getAsString() : resString;
                        showCenterToast(msg);

                        // The message toast appears for any status, but today's times are reloaded
                        // only on a 2xx reply.
                        if (response.isSuccessful()) {
                            loadAbsenToday();
                        }

                        // Dismiss BottomSheet jika ada
                        Fragment fragment = getParentFragmentManager().findFragmentByTag("BottomSheetAbsen");
                        if (fragment instanceof BottomSheetAbsen) {
                            new Handler().postDelayed(() -> ((BottomSheetAbsen) fragment).dismiss(), 1000);
                        }
                    } catch (Exception ex) {
                        Log.e("Dashboard", "Parse absen upload gagal: " + ex.getMessage());
                        showCenterToast("❌ Absen Gagal !!!");
                    }
                });
            }
        });
    }

    /**
     * Fetches one location's coordinates and radius. The cached copy under this location's key is
     * used only when the request fails or its body cannot be parsed. A non-2xx reply goes straight
     * to onFailed without checking the cache.
     */
    private void ambilDetailLokasi(String lokasiId, LokasiDetailCallback callback) {
        SharedPreferences sp = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        // One cache entry per location, for example "lokasi_detail_1" for id 1.
        String LOCATION_CACHE_KEY = "lokasi_detail_" + lokasiId;

        Request request = new Request.Builder()
                .url(API_URL + "/lokasi/" + lokasiId)
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Lokasi gagal: " + e.getMessage());
                // Ambil dari cache jika gagal
                String cachedJson = sp.getString(LOCATION_CACHE_KEY, null);
                if (cachedJson != null) {
                    try {
                        LokasiModel cached = parseLokasiFromJson(cachedJson);
                        runOnUiIfAlive(() -> callback.onSukses(cached));
                    } catch (Exception ex) {
                        Log.e("Dashboard", "Parse cache lokasi gagal: " + ex.getMessage());
                        runOnUiIfAlive(() -> callback.onFailed("❌Gagal ambil lokasi dan cache invalid: " + ex.getMessage()));
                    }
                } else {
                    runOnUiIfAlive(() -> callback.onFailed("❌Gagal ambil lokasi: " + e.getMessage()));
                }
            }

            @Override
            public void onResponse(@NonNull okhttp3.Call call, @NonNull Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Lokasi tidak sukses: " + response.code());
                    runOnUiIfAlive(() -> callback.onFailed("❌Gagal ambil lokasi, code: " + response.code()));
                    return;
                }

                try {
                    String body = response.body().string();

                    // Simpan ke cache
                    sp.edit().putString(LOCATION_CACHE_KEY, body).apply();

                    LokasiModel detail = parseLokasiFromJson(body);
                    runOnUiIfAlive(() -> callback.onSukses(detail));

                } catch (Exception e) {
                    Log.e("Dashboard", "Parse lokasi gagal: " + e.getMessage());
                    String cachedJson = sp.getString(LOCATION_CACHE_KEY, null);
                    if (cachedJson != null) {
                        try {
                            LokasiModel cached = parseLokasiFromJson(cachedJson);
                            runOnUiIfAlive(() -> callback.onSukses(cached));
                        } catch (Exception ex) {
                            Log.e("Dashboard", "Parse cache lokasi gagal: " + ex.getMessage());
                            runOnUiIfAlive(() -> callback.onFailed("Lokasi tidak valid: " + e.getMessage()));
                        }
                    } else {
                        runOnUiIfAlive(() -> callback.onFailed("Lokasi tidak valid: " + e.getMessage()));
                    }
                }
            }
        });
    }

    /**
     * Uses defaults for missing fields: id 0, name "", coordinates 0.0 and radius 100.0, so
     * {"id":7} gives a location at 0,0 with radius 100. Extra coordinates use the same defaults. A
     * koordinat_tambahan value that is not an array throws, and the caller's catch handles it.
     */
    private LokasiModel parseLokasiFromJson(String body) throws Exception {
        JSONObject json = new JSONObject(body);
        LokasiModel detail = new LokasiModel();
        detail.id = json.optInt("id",0);
        detail.nama = json.optString("nama", "");
        detail.lat = json.optDouble("lat", 0.0);
        detail.lng = json.optDouble("lng", 0.0);
        detail.radius = json.optDouble("radius", 100.0);

        detail.koordinat_tambahan = new ArrayList<>();
        if (json.has("koordinat_tambahan")) {
            JSONArray arr = json.getJSONArray("koordinat_tambahan");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                LokasiModel.KoordinatTambahan ext = new LokasiModel.KoordinatTambahan();
                ext.id = obj.optInt("id", 0);
                ext.lat = obj.optDouble("lat", 0.0);
                ext.lng = obj.optDouble("lng", 0.0);
                ext.radius = obj.optDouble("radius", 100.0);
                detail.koordinat_tambahan.add(ext);
            }
        }
        return detail;
    }

    /**
     * Reloads profile, counters and today's times, but not the team summary from
     * loadAbsenpegawaiSummary.
     */
    private void refreshDashboard() {
        loadProfile();
        loadSummary();
        loadCutiTerpakai();
        loadAbsenToday();
    }

    /**
     * Maps a shortcut label to a screen. Some labels start an activity; the rest replace
     * fragment_container in the host activity and add that to the back stack, so Back returns to
     * this dashboard. An unknown label does nothing.
     */
    private void openMenu(String menu) {
        Fragment selectedFragment = null;
        switch (menu) {
            case "presensi": selectedFragment = new AbsenManualIndexFragment(); break;
            case "presensi pegawai":       startActivity(new Intent(getActivity(), AbsenManualManagerActivity.class)); break;
            case "cuti pegawai":       startActivity(new Intent(getActivity(), CutiManagerActivity.class)); break;
            case "lembur pegawai":       startActivity(new Intent(getActivity(), LemburManagerActivity.class)); break;
            case "izin pegawai":       startActivity(new Intent(getActivity(), IzinManagerActivity.class)); break;
            case "master pegawai":       startActivity(new Intent(getActivity(), UserListActivity.class)); break;
            case "rekap": selectedFragment = new FragmentMyAttendance();break;
            case "cuti": selectedFragment = new CutiIndexFragment(); break;
            case "izin": selectedFragment = new IzinIndexFragment(); break;
            case "lembur": selectedFragment = new LemburIndexFragment(); break;
            case "gaji":       startActivity(new Intent(getActivity(), SlipGajiListActivity.class)); break;
            case "log": selectedFragment = new LogAbsenFragment(); break;
            case "absen pegawai": selectedFragment = new RekapAbsenFragment(); break;
            case "info":       startActivity(new Intent(getActivity(), InfoListActivity.class)); break;
        }
        // Still null after an activity case or an unknown label, so no transaction is made.
        if (selectedFragment != null) {
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, selectedFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Stops the clock runnable, which would otherwise keep writing to edtdate after the view is
     * gone; pending network callbacks still rely on runOnUiIfAlive.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(timeUpdater);
    }
}
