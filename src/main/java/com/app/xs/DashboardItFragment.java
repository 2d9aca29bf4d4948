/*
 * Renders an attendance dashboard that first fills each panel from the "app_session" preferences,
 * then refreshes it from the REST API with the stored bearer token and writes the fresh values
 * back to those preferences. A check-in or check-out runs as a chain: a button tap sets a busy
 * flag, work hours are fetched, a shift picker opens, then location detail and server time are
 * loaded and a bottom sheet opens, whose submit reaches onSubmitAbsen and posts a multipart form.
 * OkHttp callbacks run off the main thread and reach views only through runOnUiIfAlive. Shortcut
 * tiles open either a fragment in fragment_container or an activity.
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

import okhttp3.Call;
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
 * Implementing BottomSheetAbsen.AbsenListener lets openAbsenBottomSheet register this fragment
 * with the sheet, so the sheet's submit arrives in onSubmitAbsen below.
 */
public class DashboardItFragment extends Fragment implements BottomSheetAbsen.AbsenListener {

    ImageView imgAvatar;
    TextView txtNama;
    TextView txtNip;
    TextView txtCorp;
    TextView txtLokasi;
    TextView txtDivisi;
    TextView txtShift;
    TextView txtNamaShift;
    TextView txtJabatan;

    TextView txtSisaCuti;
    TextView txtCutiTerpakai;
    TextView txtSisaIzin;
    TextView txtTotalAbsen;

    Button btnAbsenIn;
    Button btnAbsenOut;

    LinearLayout shortcutPresensi;
    LinearLayout shortcutPresensiPegawai;
    LinearLayout shortcutCutiPegawai;
    LinearLayout shortcutIzinPegawai;
    LinearLayout shortcutLemburPegawai;
    LinearLayout shortcutMasterPegawai;
    LinearLayout shortcutAbsenPegawai;
    LinearLayout shortcutCuti;
    LinearLayout shortcutIzin;
    LinearLayout shortcutLembur;
    LinearLayout shortcutLog;
    LinearLayout shortcutRekap;
    LinearLayout shortcutGaji;
    LinearLayout shortcutInfo;

    TextView txtTotalPegawai;
    TextView txtTotalHadir;
    TextView txtTotalBelumAbsen;
    TextView edtdate;
    ProgressBar progressBar;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment; timeUpdater writes to edtdate through this handler, so the fragment
     * must be built on the main thread.
     */
    private Handler handler = new Handler();
    private Runnable timeUpdater;
    /**
     * Busy flag for the whole check-in/out chain. The button listeners set it, and it is cleared
     * in the empty shift list branch, in the picker's dismiss listener, in the bottom sheet's
     * dismiss listener and in both upload callbacks. While it is true, further taps on IN or OUT
     * return at once.
     */
    private boolean isAbsenProcessing = false;

    /**
     * Read from preferences in onCreateView, with an empty string when none is stored; every
     * request below sends it as "Bearer " plus this value.
     */
    String token;

    String API_URL = "https://app.example/api";
    /**
     * Static, so one client and its connection pool serve every request from every instance of
     * this fragment.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    private File absenFotoFile = null;
    /**
     * Filled by fetchJamKerjaList, first from cache and then from the network response, and read
     * by openAbsen after the load finishes. It is cleared and refilled on each fetch, also from an
     * OkHttp background thread.
     */
    private List<PilihJamKerjaDialog.JamKerja> jamKerjaList = new ArrayList<>();
    /**
     * Starts empty, is set from preferences in onCreateView and loadProfile (default "1"), and is
     * overwritten by the profile response, where a missing lokasi_id yields "-". It selects the
     * location detail URL, that URL's cache key and the lokasi_id form field.
     */
    private String lokasiId = "";

    /**
     * Shift id last chosen in the picker or loaded with the profile, handed to PilihJamKerjaDialog
     * as its final constructor argument; it can be null when no jam_kerja_id is stored.
     */
    private String selectedJamKerjaId;
    /**
     * Set only from the profile response, so until that arrives the label built in
     * openAbsenBottomSheet starts with an empty name, such as " / 12345".
     */
    private String namaLengkap = "";
    /**
     * Shift type that picks the jam-kerja list and its cache key; "non-shift" stays in force until
     * the stored status_shift or the profile response replaces it.
     */
    private String statusShift = "non-shift";

    /**
     * Built on first use by showCenterToast and reused for every later toast; its only child is
     * the message TextView.
     */
    private LinearLayout toastLayout = null;

    /**
     * Receives either the server's datetime string or the local fallback from getLocalDatetime, on
     * the main thread.
     */
    private interface OnServerDatetimeCallback {
        void onResult(String datetime);
    }

    /**
     * A host activity that implements this is stored in onAttach and cleared in onDetach.
     */
    public interface OnMenuShortcutListener {
        void onMenuShortcutSelected(String menu);
    }

    private OnMenuShortcutListener menuShortcutListener;

    /**
     * Network callbacks reach the UI only through this. It returns early when the fragment has no
     * activity or is not added, and checks again inside the posted task because the fragment can
     * be detached between posting and running; in either case the action is dropped without
     * notice. Called on the main thread, runOnUiThread runs the action at once instead of queuing
     * it.
     */
    private void runOnUiIfAlive(Runnable action) {
        final FragmentActivity activity = getActivity();
        if (activity == null || !isAdded()) return;

        activity.runOnUiThread(() -> {
            if (!isAdded() || getActivity() == null) return;
            action.run();
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only a host that implements the interface is kept; any other host leaves the listener
        // null.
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
     * Shows a message centred on screen for Toast.LENGTH_SHORT. It may be called from any thread
     * because the whole body goes through runOnUiIfAlive; nothing is shown once the fragment is
     * detached.
     */
    private void showCenterToast(String message) {
        runOnUiIfAlive(() -> {
            if (toastLayout == null) {
                toastLayout = new LinearLayout(requireContext());
                toastLayout.setPadding(50, 50, 50, 50);
                GradientDrawable background = new GradientDrawable();
                background.setColor(0xFF323232);
                background.setCornerRadius(40f);
                toastLayout.setBackground(background);

                TextView textView = new TextView(requireContext());
                textView.setTextSize(20f);
                textView.setTextColor(0xFFFFFFFF);
                textView.setGravity(Gravity.CENTER);

                toastLayout.addView(textView);
            }

            // Index 0 is the TextView added when the layout was built; each call creates a new
            // Toast, but all of them share this one layout.
            TextView textView = (TextView) toastLayout.getChildAt(0);
            textView.setText(message);

            Toast toast = new Toast(requireContext());
            toast.setView(toastLayout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard_it, container, false);

        // Every view is bound here once; the click handlers and network callbacks below use these
        // fields, so binding must finish before any load method runs.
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
        shortcutMasterPegawai = view.findViewById(R.id.shortcutMasterPegawai);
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

        LinearLayout layoutSummary = view.findViewById(R.id.layoutSummary);
        // Tapping the summary panel opens AbsenHarianListActivity.
        layoutSummary.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), AbsenHarianListActivity.class);
            startActivity(intent);
        });

        LinearLayout layoutMenuRole = view.findViewById(R.id.layoutMenuRole);
        LinearLayout layoutRoleMenu = view.findViewById(R.id.layoutRoleMenu);
        TextView txtArrow = view.findViewById(R.id.txtArrow);

        // The role menu starts collapsed; each tap on its header flips it between VISIBLE and GONE
        // and swaps the arrow between ▼ and ▲.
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
        // If the package lookup fails, the label falls back to "1.0.0" and reads "App Absensi
        // V1.0.0".
        try {
            PackageInfo pInfo = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "1.0.0";
        }
        tvVersion.setText("App Absensi V" + versionName);

        SharedPreferences pref = requireContext()
                .getSharedPreferences("app_session", Context.MODE_PRIVATE);

        token = pref.getString("token", "");
        // With no stored location the default "1" applies, so location requests go to "/lokasi/1"
        // until loadProfile or the profile response changes lokasiId.
        lokasiId = pref.getString("lokasi_id", "1");

        // Both buttons share one guard: the first tap sets isAbsenProcessing, disables both
        // buttons and shows the progress bar before the async chain starts, so a double tap, or a
        // tap on the other button, is ignored until the chain ends.
        btnAbsenIn.setOnClickListener(v -> {
            if (isAbsenProcessing) return;
            isAbsenProcessing = true;
            btnAbsenIn.setEnabled(false);
            btnAbsenOut.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            openAbsen("in");
        });

        btnAbsenOut.setOnClickListener(v -> {
            if (isAbsenProcessing) return;
            isAbsenProcessing = true;
            btnAbsenIn.setEnabled(false);
            btnAbsenOut.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            openAbsen("out");
        });

        shortcutPresensi.setOnClickListener(v -> openMenu("presensi"));
        shortcutPresensiPegawai.setOnClickListener(v -> openMenu("presensi pegawai"));
        shortcutCutiPegawai.setOnClickListener(v -> openMenu("cuti pegawai"));
        shortcutMasterPegawai.setOnClickListener(v -> openMenu("master pegawai"));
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

        // Both buttons start disabled; loadProfile enables them once cached profile values are
        // painted and again after a successful profile response.
        btnAbsenIn.setEnabled(false);
        btnAbsenOut.setEnabled(false);

        // Both patterns use the device locale, so day and month names come out localised.
        SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        String dateStr = sdfDate.format(new Date());
        String timeStr = sdfTime.format(new Date());

        // The first text puts the time on a second line; each tick of timeUpdater rewrites it with
        // date and time joined by a space.
        edtdate.setText(dateStr + "\n" + timeStr);

        // Reschedules itself every 1000 ms on handler, and handler.post queues its first run.
        // onDestroyView removes it, which breaks the chain.
        timeUpdater = new Runnable() {
            @Override
            public void run() {
                String newDate = sdfDate.format(new Date());
                String newTime = sdfTime.format(new Date());
                edtdate.setText(newDate + " " + newTime);
                handler.postDelayed(this, 1000);
            }
        };

        handler.post(timeUpdater);

        NestedScrollView scrollView = view.findViewById(R.id.scrollView);
        BottomNavigationView bottomNav =
                requireActivity().findViewById(R.id.bottom_navigation);

        // Posted so it runs after bottomNav has been laid out, when getHeight returns the real
        // height and not 0; the bottom padding keeps the end of the scroll content reachable above
        // the navigation bar. The isAdded check drops the work if the fragment left first.
        bottomNav.post(() -> {
            if (!isAdded()) return;
            int navHeight = bottomNav.getHeight();
            scrollView.setPadding(0, 0, 0, navHeight);
        });

        // Five requests start side by side; each first shows its cached values and none waits for
        // another, so responses can arrive in any order.
        loadProfile();
        loadSummary();
        loadCutiTerpakai();
        loadAbsenToday();
        loadAbsenpegawaiSummary();

        return view;
    }

    /**
     * Opens a full-screen dialog showing the stored avatar; a tap anywhere on it dismisses it, and
     * back also closes it because the dialog is cancelable.
     */
    private void showAvatarPopup() {
        Context context = requireContext();
        SharedPreferences pref = context.getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String avatarUrl = pref.getString("avatar_url", "");

        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_avatar_popup, null);
        ImageView imgAvatarPopup = dialogView.findViewById(R.id.imgAvatarPopup);

        // An empty value or "-" counts as no avatar and shows the ic_user drawable; otherwise
        // Glide loads the URL with ic_user as placeholder and error image.
        if (avatarUrl != null && !avatarUrl.isEmpty() && !avatarUrl.equals("-")) {
            Glide.with(this)
                    .load(avatarUrl)
                    .placeholder(R.drawable.ic_user)
                    .error(R.drawable.ic_user)
                    .circleCrop()
                    .into(imgAvatarPopup);
        } else {
            Glide.with(this)
                    .load(R.drawable.ic_user)
                    .circleCrop()
                    .into(imgAvatarPopup);
        }

        dialog.setContentView(dialogView);
        dialogView.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Loads the work-hour options for one shift type into jamKerjaList, then runs afterLoad on the
     * main thread. The cache is read synchronously first, so if the request fails, returns a
     * non-2xx code or cannot be parsed, afterLoad still sees the cached list; only when neither
     * source yields entries does it find the list empty. Each path of the callback calls afterLoad
     * once, through runOnUiIfAlive.
     */
    private void fetchJamKerjaList(String statusShift, Runnable afterLoad) {
        SharedPreferences pref = requireContext()
                .getSharedPreferences("app_session", Context.MODE_PRIVATE);

        // The cache is per shift type, for example "jam_kerja_list_shift" when statusShift is
        // "shift".
        String cacheKey = "jam_kerja_list_" + statusShift;
        String cachedJson = pref.getString(cacheKey, null);

        if (cachedJson != null) {
            try {
                // The cache holds only the bare data array, so it is wrapped in a {"data": ...}
                // object to be read the same way as the server response.
                JSONObject root = new JSONObject("{\"data\":" + cachedJson + "}");
                JSONArray data = root.getJSONArray("data");

                jamKerjaList.clear();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    jamKerjaList.add(new PilihJamKerjaDialog.JamKerja(
                            obj.getString("id"),
                            obj.getString("nama_shift"),
                            obj.getString("jam_masuk"),
                            obj.getString("jam_pulang"),
                            obj.getString("status_shift")
                    ));
                }
            } catch (Exception e) {
                Log.e("Dashboard", "Parse jam kerja dari cache gagal: " + e.getMessage());
            }
        }

        // The shift type goes in as an encoded query parameter, for example
        // "/jam-kerja-list?status_shift=non-shift".
        HttpUrl.Builder urlBuilder = HttpUrl.parse(API_URL + "/jam-kerja-list").newBuilder();
        urlBuilder.addQueryParameter("status_shift", statusShift);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Gagal fetch jam kerja: " + e.getMessage());
                runOnUiIfAlive(afterLoad);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // On a non-2xx code the body is not read and whatever the cache put into
                // jamKerjaList is kept.
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Response jam kerja tidak sukses: " + response.code());
                    runOnUiIfAlive(afterLoad);
                    return;
                }

                try {
                    String resp = response.body().string();
                    JSONObject jsonObject = new JSONObject(resp);
                    JSONArray data = jsonObject.getJSONArray("data");

                    // Only the data array is stored, which is the form the wrapping at the cache
                    // read expects.
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(cacheKey, data.toString());
                    editor.apply();

                    jamKerjaList.clear();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject obj = data.getJSONObject(i);
                        jamKerjaList.add(new PilihJamKerjaDialog.JamKerja(
                                obj.getString("id"),
                                obj.getString("nama_shift"),
                                obj.getString("jam_masuk"),
                                obj.getString("jam_pulang"),
                                obj.getString("status_shift")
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
/// LOAD
    private void loadAbsenpegawaiSummary() {
        // Fetches staff totals from /it/summary into the three counter views. Unlike the other
        // loaders it shows no cached values first and is not part of refreshDashboard. The
        // progress bar is hidden on failure and on every response, before the status is checked.
        progressBar.setVisibility(View.VISIBLE);

        Request request = new Request.Builder()
                .url(API_URL + "/it/summary")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiIfAlive(() -> progressBar.setVisibility(View.GONE));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String resp = response.body().string();

                runOnUiIfAlive(() -> progressBar.setVisibility(View.GONE));

                if (!response.isSuccessful()) {
                    return;
                }

                try {
                    // Gson maps the body onto SummaryModel; the "" + prefix turns each total into
                    // its string form, for example 42 into "42".
                    SummaryModel summary = new Gson().fromJson(resp, SummaryModel.class);

                    runOnUiIfAlive(() -> {
                        txtTotalPegawai.setText("" + summary.total_pegawai);
                        txtTotalHadir.setText("" + summary.total_hadir);
                        txtTotalBelumAbsen.setText("" + summary.total_belum_absen);
                    });

                } catch (Exception e) {
                    Log.e("Dashboard", "Parse summary gagal: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Shows the profile in two passes. The first reads the "app_session" values, most defaulting
     * to "-", paints them and enables the absen buttons, so they work without waiting for the
     * network. The second requests /profile, writes every field back to preferences and repaints;
     * it also updates lokasiId, statusShift and namaLengkap on the OkHttp thread.
     */
    private void loadProfile() {
        SharedPreferences pref = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);

        lokasiId = pref.getString("lokasi_id", "1");
        // The current statusShift is its own default, so a missing preference keeps whatever value
        // the field already holds.
        this.statusShift = pref.getString("status_shift", this.statusShift);

        String cachedNama = pref.getString("nama_lengkap", "-");
        String cachedNip = pref.getString("nip", "-");
        String cachedCorp = pref.getString("corp", "-");
        String cachedLokasi = pref.getString("lokasi", "-");
        String cachedDivisi = pref.getString("divisi", "-");
        String cachedJabatan = pref.getString("jabatan", "-");
        // The same status_shift key feeds both this label and the statusShift field, but here the
        // default is "-".
        String cachedShift = pref.getString("status_shift", "-");
        String cachedJamKerja = pref.getString("nama_shift", "-");
        String cachedJamKerjaId = pref.getString("jam_kerja_id", null);
        String cachedAvatar = pref.getString("avatar_url", "");

        // Called from onCreateView on the main thread, this runs at once, before the network
        // request below is even built.
        runOnUiIfAlive(() -> {
            txtNama.setText(cachedNama.toUpperCase());
            txtNip.setText(cachedNip.toUpperCase());
            txtCorp.setText(("Unit Kerja : " + cachedCorp).toUpperCase());
            txtLokasi.setText(("Lokasi : " + cachedLokasi).toUpperCase());
            txtDivisi.setText(("Divisi : " + cachedDivisi).toUpperCase());
            txtJabatan.setText(("Jabatan : " + cachedJabatan).toUpperCase());
            txtShift.setText(("Shift : " + cachedShift).toUpperCase());
            txtNamaShift.setText(("Jam Kerja : " + cachedJamKerja).toUpperCase());

            selectedJamKerjaId = cachedJamKerjaId;

            if (cachedAvatar != null && !cachedAvatar.isEmpty() && !cachedAvatar.equals("-")) {
                Glide.with(requireContext())
                        .load(cachedAvatar)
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

            btnAbsenIn.setEnabled(true);
            btnAbsenOut.setEnabled(true);
        });

        runOnUiIfAlive(() -> progressBar.setVisibility(View.VISIBLE));

        Request request = new Request.Builder()
                .url(API_URL + "/profile")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Gagal profile: " + e.getMessage());
                runOnUiIfAlive(() -> progressBar.setVisibility(View.GONE));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read before the status check and the progress bar is hidden for
                // every response; on a non-2xx code nothing else changes and the cached display
                // stays.
                String resp = response.body().string();

                runOnUiIfAlive(() -> progressBar.setVisibility(View.GONE));

                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Profile tidak sukses: " + response.code());
                    return;
                }

                try {
                    // The profile may come as a bare object or wrapped under "user"; after this
                    // step both shapes are read with the same keys, and absent or JSON-null keys
                    // become "-" through getOrDash.
                    JsonObject json = JsonParser.parseString(resp).getAsJsonObject();
                    if (json.has("user")) {
                        json = json.getAsJsonObject("user");
                    }

                    SharedPreferences.Editor editor = pref.edit();

                    String nama = getOrDash(json, "nama_lengkap");
                    namaLengkap = nama;
                    String nip = getOrDash(json, "nip");
                    String corp = getOrDash(json, "corp");
                    String lokasi = getOrDash(json, "lokasi");
                    lokasiId = getOrDash(json, "lokasi_id");
                    String divisi = getOrDash(json, "divisi");
                    String jabatan = getOrDash(json, "jabatan");
                    String shift = getOrDash(json, "status_shift");
                    statusShift = shift;
                    // jam_kerja is saved under the preference key nama_shift, which is the key the
                    // cached pass reads for the Jam Kerja label.
                    String jamKerja = "-";
                    if (json.has("jam_kerja") && !json.get("jam_kerja").isJsonNull()) {
                        jamKerja = json.get("jam_kerja").getAsString();
                    }
                    String jamKerjaId = null;
                    if (json.has("jam_kerja_id") && !json.get("jam_kerja_id").isJsonNull()) {
                        jamKerjaId = json.get("jam_kerja_id").getAsString();
                    }
                    String avatarUrl = "";
                    if (json.has("avatar_url") && !json.get("avatar_url").isJsonNull()) {
                        avatarUrl = json.get("avatar_url").getAsString();
                    }

                    editor.putString("nama_lengkap", nama);
                    editor.putString("nip", nip);
                    editor.putString("corp", corp);
                    editor.putString("lokasi", lokasi);
                    editor.putString("lokasi_id", lokasiId);
                    editor.putString("divisi", divisi);
                    editor.putString("jabatan", jabatan);
                    editor.putString("status_shift", shift);
                    editor.putString("nama_shift", jamKerja);
                    // A null jamKerjaId removes the jam_kerja_id preference, so the cached pass
                    // later reads its null default.
                    editor.putString("jam_kerja_id", jamKerjaId);
                    editor.putString("avatar_url", avatarUrl);
                    editor.apply();

                    // Effectively final copies, so the lambda below can capture them.
                    String finalAvatarUrl = avatarUrl;
                    String finalNama = nama;
                    String finalNip = nip;
                    String finalCorp = corp;
                    String finalLokasi = lokasi;
                    String finalDivisi = divisi;
                    String finalJabatan = jabatan;
                    String finalShift = shift;
                    String finalJamKerja = jamKerja;
                    String finalJamKerjaId = jamKerjaId;

                    runOnUiIfAlive(() -> {
                        txtNama.setText(finalNama.toUpperCase());
                        txtNip.setText(finalNip.toUpperCase());
                        txtCorp.setText(("Unit Kerja : " + finalCorp).toUpperCase());
                        txtLokasi.setText(("Lokasi : " + finalLokasi).toUpperCase());
                        txtDivisi.setText(("Divisi : " + finalDivisi).toUpperCase());
                        txtJabatan.setText(("Jabatan : " + finalJabatan).toUpperCase());
                        txtShift.setText(("Shift : " + finalShift).toUpperCase());
                        txtNamaShift.setText(("Jam Kerja : " + finalJamKerja).toUpperCase());

                        // This network pass uses the flow_absen drawable as placeholder and
                        // fallback, while the cached pass uses ic_user.
                        if (finalAvatarUrl != null && !finalAvatarUrl.isEmpty() && !finalAvatarUrl.equals("-")) {
                            Log.d("AVATAR_URL", finalAvatarUrl);
                            Glide.with(requireContext())
                                    .load(finalAvatarUrl)
                                    .placeholder(R.drawable.flow_absen)
                                    .error(R.drawable.flow_absen)
                                    .circleCrop()
                                    .into(imgAvatar);
                        } else {
                            Log.d("AVATAR_URL", "Avatar kosong atau null, pakai default.");
                            Glide.with(requireContext())
                                    .load(R.drawable.flow_absen)
                                    .circleCrop()
                                    .into(imgAvatar);
                        }

                        // The refreshed shift id is stored and the buttons are enabled again in
                        // the same main-thread step.
                        selectedJamKerjaId = finalJamKerjaId;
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
     * Returns the value as a string, or "-" when the key is absent or holds JSON null; getAsString
     * on a nested object throws, and the callers' catch blocks log that.
     */
    private String getOrDash(JsonObject json, String key) {
        if (json.has(key) && !json.get(key).isJsonNull()) {
            return json.get(key).getAsString();
        }
        return "-";
    }

    /**
     * Leave and absence counters: cached sisa_cuti, sisa_izin and total_absen are painted first,
     * each defaulting to "-", then /pegawai/summary replaces them. The three values sit under a
     * "data" object; if it or any key is missing, the exception is logged and the cached values
     * stay.
     */
    private void loadSummary() {
        SharedPreferences pref = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);

        String cachedCuti = pref.getString("sisa_cuti", "-");
        String cachedIzin = pref.getString("sisa_izin", "-");
        String cachedAbsen = pref.getString("total_absen", "-");

        runOnUiIfAlive(() -> {
            txtSisaCuti.setText(cachedCuti);
            txtSisaIzin.setText(cachedIzin);
            txtTotalAbsen.setText(cachedAbsen);
        });

        Request request = new Request.Builder()
                .url(API_URL + "/pegawai/summary")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Gagal summary: " + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String resp = response.body().string();
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Summary tidak sukses: " + response.code());
                    return;
                }

                try {
                    JsonObject json = JsonParser.parseString(resp).getAsJsonObject();
                    JsonObject data = json.getAsJsonObject("data");

                    String sisaCuti = data.get("sisa_cuti").getAsString();
                    String sisaIzin = data.get("sisa_izin").getAsString();
                    String totalAbsen = data.get("total_absen").getAsString();

                    // requireContext throws once the fragment is no longer attached; that lands in
                    // the catch below, and nothing is saved.
                    SharedPreferences.Editor editor = requireContext()
                            .getSharedPreferences("app_session", Context.MODE_PRIVATE)
                            .edit();
                    // sisa_cuti is also written by loadCutiTerpakai; whichever response is handled
                    // last decides both the stored value and txtSisaCuti.
                    editor.putString("sisa_cuti", sisaCuti);
                    editor.putString("sisa_izin", sisaIzin);
                    editor.putString("total_absen", totalAbsen);
                    editor.apply();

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
     * Reads cuti_terpakai and sisa_cuti from the top level of the /pegawai/cuti-summary body, not
     * from a data object as loadSummary does; a missing key becomes "-".
     */
    private void loadCutiTerpakai() {
        SharedPreferences pref = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);

        String cachedTerpakai = pref.getString("cuti_terpakai", "-");
        String cachedSisa = pref.getString("sisa_cuti", "-");

        runOnUiIfAlive(() -> {
            txtCutiTerpakai.setText(cachedTerpakai);
            txtSisaCuti.setText(cachedSisa);
        });

        Request request = new Request.Builder()
                .url(API_URL + "/pegawai/cuti-summary")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Gagal cuti summary: " + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String resp = response.body().string();
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Cuti summary tidak sukses: " + response.code());
                    return;
                }

                try {
                    JsonObject json = JsonParser.parseString(resp).getAsJsonObject();

                    String terpakai = json.has("cuti_terpakai") ? json.get("cuti_terpakai").getAsString() : "-";
                    String sisa = json.has("sisa_cuti") ? json.get("sisa_cuti").getAsString() : "-";

                    SharedPreferences.Editor editor = requireContext()
                            .getSharedPreferences("app_session", Context.MODE_PRIVATE)
                            .edit();
                    editor.putString("cuti_terpakai", terpakai);
                    editor.putString("sisa_cuti", sisa);
                    editor.apply();

                    runOnUiIfAlive(() -> {
                        txtCutiTerpakai.setText(terpakai);
                        txtSisaCuti.setText(sisa);
                    });

                } catch (Exception e) {
                    Log.e("Dashboard", "Parse cuti summary gagal: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Today's check-in and check-out times, shown inside the IN and OUT button labels. Cached
     * times are painted first, then /pegawai/absen-today replaces them; uploadAbsen and
     * refreshDashboard call this again after a submit.
     */
    private void loadAbsenToday() {
        SharedPreferences pref = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);

        String cachedIn = pref.getString("absen_in_today", "-");
        String cachedOut = pref.getString("absen_out_today", "-");

        runOnUiIfAlive(() -> {
            // Only the first five characters are shown, so "07:45:12" becomes "07:45"; shorter
            // values such as "-" appear whole.
            btnAbsenIn.setText("🔒IN\n" + (cachedIn.length() >= 5 ? cachedIn.substring(0, 5) : cachedIn));
            btnAbsenOut.setText("🔓OUT\n" + (cachedOut.length() >= 5 ? cachedOut.substring(0, 5) : cachedOut));
        });

        Request request = new Request.Builder()
                .url(API_URL + "/pegawai/absen-today")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Gagal absen today: " + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String resp = response.body().string();
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Absen today tidak sukses: " + response.code());
                    return;
                }

                try {
                    JsonObject json = JsonParser.parseString(resp).getAsJsonObject();

                    // A missing or JSON-null "in" or "out" becomes "-", which the button then
                    // shows unchanged.
                    String jamIn = json.has("in") && !json.get("in").isJsonNull() ? json.get("in").getAsString() : "-";
                    String jamOut = json.has("out") && !json.get("out").isJsonNull() ? json.get("out").getAsString() : "-";

                    String finalIn = jamIn;
                    String finalOut = jamOut;

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("absen_in_today", finalIn);
                    editor.putString("absen_out_today", finalOut);
                    editor.apply();

                    runOnUiIfAlive(() -> {
                        btnAbsenIn.setText("🔒IN\n" + (finalIn.length() >= 5 ? finalIn.substring(0, 5) : finalIn));
                        btnAbsenOut.setText("🔓OUT\n" + (finalOut.length() >= 5 ? finalOut.substring(0, 5) : finalOut));
                    });

                } catch (Exception e) {
                    Log.e("Dashboard", "Parse absen today gagal: " + e.getMessage());
                }
            }
        });
    }

/// ABSEN
    private void openAbsen(String type) {
        // The lambda runs once fetchJamKerjaList has loaded the options for the current
        // statusShift, on the main thread, so views and the busy flag can be changed directly.
        fetchJamKerjaList(statusShift, () -> {
            // This early return shows a toast and resets the busy state itself, as the dismiss
            // listener below does.
            if (jamKerjaList.isEmpty()) {
                showCenterToast("Jam kerja belum tersedia!");
                progressBar.setVisibility(View.GONE);
                btnAbsenIn.setEnabled(true);
                btnAbsenOut.setEnabled(true);
                isAbsenProcessing = false;
                return;
            }

            // The picker gets the loaded options and the last chosen id; choosing an entry stores
            // that id and moves on to the location and bottom sheet step.
            PilihJamKerjaDialog dialog = new PilihJamKerjaDialog(
                    jamKerjaList,
                    new PilihJamKerjaDialog.Listener() {
                        @Override
                        public void onJamKerjaSelected(String jamKerjaId, String namaShift,
                                                       String jamMasuk, String jamPulang) {
                            selectedJamKerjaId = jamKerjaId;
                            openAbsenBottomSheet(type, jamKerjaId);
                        }
                    },
                    selectedJamKerjaId
            );

            // Dismissing the picker hides the progress bar, re-enables both buttons and clears
            // isAbsenProcessing; the bottom sheet's own dismiss listener repeats the same reset
            // later in the chain.
            dialog.setOnDismissListener(() -> runOnUiIfAlive(() -> {
                progressBar.setVisibility(View.GONE);
                btnAbsenIn.setEnabled(true);
                btnAbsenOut.setEnabled(true);
                isAbsenProcessing = false;
            }));

            dialog.show(getParentFragmentManager(), "PilihJamKerjaDialog");
        });
    }

    /**
     * Builds the attendance bottom sheet in three async steps: location detail for lokasiId, then
     * server time, then the sheet with type, time, "name / NIP", location id, token, shift id and
     * location. When the location cannot be had, only a toast appears and no sheet opens.
     */
    private void openAbsenBottomSheet(String tipe, String jamKerjaId) {
        // The NIP is taken from the on-screen label, which loadProfile has upper-cased.
        String nip = txtNip.getText().toString();
        String namaNip = namaLengkap + " / " + nip;

        ambilDetailLokasi(lokasiId, new LokasiDetailCallback() {
            @Override
            public void onSukses(LokasiModel lokasi) {
                getServerDatetime(nowNative -> {
                    BottomSheetAbsen bottomSheetAbsen = new BottomSheetAbsen(
                            tipe,
                            nowNative,
                            namaNip,
                            lokasiId,
                            token,
                            jamKerjaId,
                            lokasi
                    );

                    bottomSheetAbsen.setAbsenListener(DashboardItFragment.this);

                    // When the sheet closes, the busy state is reset and refreshDashboard reloads
                    // the profile, the counters and today's times.
                    bottomSheetAbsen.setOnAbsenSheetDismissListener(() -> {
                        runOnUiIfAlive(() -> {
                            progressBar.setVisibility(View.GONE);
                            btnAbsenIn.setEnabled(true);
                            btnAbsenOut.setEnabled(true);
                            isAbsenProcessing = false;
                        });
                        refreshDashboard();
                    });

                    bottomSheetAbsen.show(getParentFragmentManager(), "BottomSheetAbsen");
                });
            }

            @Override
            public void onFailed(String message) {
                showCenterToast(message);
            }
        });
    }

    /**
     * Calls back at most once, on the main thread: with the server's "datetime" value when the
     * request succeeds and the key exists, otherwise with the local time from getLocalDatetime. A
     * network failure, a non-2xx code and an unparseable body all take the local fallback, so the
     * chain into the bottom sheet goes on without the server clock.
     */
    private void getServerDatetime(OnServerDatetimeCallback callback) {
        Request request = new Request.Builder()
                .url(API_URL + "/server-time")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Gagal get server time: " + e.getMessage());

                runOnUiIfAlive(() -> callback.onResult(getLocalDatetime()));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Get server time tidak sukses: " + response.code());
                    runOnUiIfAlive(() -> callback.onResult(getLocalDatetime()));
                    return;
                }

                String resp = response.body().string();
                try {
                    JsonObject json = JsonParser.parseString(resp).getAsJsonObject();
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
     * Local fallback in day-month-year hour:minute form with two-digit fields, built from the
     * device clock and default locale.
     */
    private String getLocalDatetime() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Entry point for the bottom sheet's submit; it only forwards to submitAbsen.
     */
    @Override
    public void onSubmitAbsen(File fotoAbsen, File fotoSelfie, String tipe, String nip, String lat, String lng,
                              String radius, String deviceInfo, String jamKerjaId) {
        submitAbsen(fotoAbsen, fotoSelfie, tipe, nip, lat, lng, radius, deviceInfo, jamKerjaId);
    }

    /**
     * lat, lng and radius arrive as strings and are parsed to doubles here; a null or non-numeric
     * value throws before any request is built.
     */
    private void submitAbsen(File fotoAbsen, File fotoSelfie, String tipe, String nip,
                             String lat, String lng, String radius, String deviceInfo, String jamKerjaId) {

        uploadAbsen(
                fotoAbsen,
                tipe,
                jamKerjaId,
                Double.parseDouble(lat),
                Double.parseDouble(lng),
                Double.parseDouble(radius)
        );
    }

    /**
     * Posts the check-in or check-out as a multipart form to /absen. Both callbacks hide the
     * progress bar, clear the busy state and re-enable the buttons; on a response the server's
     * "message" is shown, a 2xx status reloads today's times, and the open bottom sheet closes one
     * second later.
     */
    private void uploadAbsen(File foto, String tipe, String jamKerjaId,
                             double latitude, double longitude, double radius) {

        runOnUiIfAlive(() -> progressBar.setVisibility(View.VISIBLE));

        // Doubles go in String.valueOf form, so a radius of 100 is sent as "100.0"; the NIP comes
        // from the upper-cased on-screen label.
        MultipartBody.Builder requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("nip", txtNip.getText().toString())
                .addFormDataPart("tipe", tipe)
                .addFormDataPart("lokasi_id", lokasiId)
                .addFormDataPart("latitude", String.valueOf(latitude))
                .addFormDataPart("longitude", String.valueOf(longitude))
                .addFormDataPart("radius", String.valueOf(radius))
                .addFormDataPart("jam_kerja_id", jamKerjaId);

        // The photo part is added only when the file exists; otherwise the form is sent without
        // it.
        if (foto != null && foto.exists()) {
            requestBody.addFormDataPart(
                    "foto",
                    foto.getName(),
                    RequestBody.create(foto, MediaType.parse("image/jpeg"))
            );
        }

        MultipartBody body = requestBody.build();

        Request request = new Request.Builder()
                .url(API_URL + "/absen")
                .addHeader("Authorization", "Bearer " + token)
                .post(body)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // The toast below shows this IOException's message after the failure prefix.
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
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read on the OkHttp thread before switching to the main thread, where
                // only the captured string is used.
                String resp = response.body().string();

                runOnUiIfAlive(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnAbsenIn.setEnabled(true);
                    btnAbsenOut.setEnabled(true);
                    isAbsenProcessing = false;

                    try {
                        JsonObject json = JsonParser.parseString(resp).getAsJsonObject();

                        // Without a "message" key the raw body is shown. A body that is not a JSON
                        // object throws into the catch, which shows a generic failure toast and
                        // leaves the sheet open.
                        String msg = json.has("message") ? json.get("message").getAsString() : resp;

                        showCenterToast(msg);

                        if (response.isSuccessful()) {
                            loadAbsenToday();
                        }

                        // The sheet is found by the tag used in openAbsenBottomSheet, and
                        // dismissing it fires its dismiss listener, which refreshes the dashboard;
                        // with the one-second delay the sheet closes after the toast has appeared.
                        Fragment fragment = getParentFragmentManager().findFragmentByTag("BottomSheetAbsen");
                        if (fragment instanceof BottomSheetAbsen) {
                            new Handler().postDelayed(() -> ((BottomSheetAbsen) fragment).dismiss(), 1000);
                        }

                    } catch (Exception e) {
                        Log.e("Dashboard", "Parse absen upload gagal: " + e.getMessage());
                        showCenterToast("❌ Absen Gagal !!!");
                    }
                });
            }
        });
    }
/// LOKASI
    private void ambilDetailLokasi(String lokasiId, LokasiDetailCallback callback) {
        // Fetches /lokasi/{lokasiId} and hands the parsed LokasiModel to callback.onSukses on the
        // main thread, or an error message to onFailed. A successful body is saved under
        // "lokasi_detail_" plus the id, for example "lokasi_detail_3". On a network failure or a
        // parse error the saved copy is used if present; a non-2xx response goes straight to
        // onFailed without consulting it.
        SharedPreferences pref =
                requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);

        String cacheKey = "lokasi_detail_" + lokasiId;

        Request request = new Request.Builder()
                .url(API_URL + "/lokasi/" + lokasiId)
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Lokasi gagal: " + e.getMessage());

                String cachedJson = pref.getString(cacheKey, null);
                if (cachedJson != null) {
                    try {
                        LokasiModel lokasi = parseLokasiFromJson(cachedJson);
                        runOnUiIfAlive(() -> callback.onSukses(lokasi));
                        return;
                    } catch (Exception parseEx) {
                        Log.e("Dashboard", "Parse cache lokasi gagal: " + parseEx.getMessage());
                        runOnUiIfAlive(() -> callback.onFailed("❌Gagal ambil lokasi dan cache invalid: " + parseEx.getMessage()));
                        return;
                    }
                }

                runOnUiIfAlive(() -> callback.onFailed("❌Gagal ambil lokasi: " + e.getMessage()));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Lokasi tidak sukses: " + response.code());
                    runOnUiIfAlive(() -> callback.onFailed("❌Gagal ambil lokasi, code: " + response.code()));
                    return;
                }

                try {
                    String resp = response.body().string();

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(cacheKey, resp);
                    editor.apply();

                    LokasiModel lokasi = parseLokasiFromJson(resp);
                    runOnUiIfAlive(() -> callback.onSukses(lokasi));

                } catch (Exception e) {
                    Log.e("Dashboard", "Parse lokasi gagal: " + e.getMessage());

                    String cachedJson = pref.getString(cacheKey, null);
                    if (cachedJson != null) {
                        try {
                            LokasiModel lokasi = parseLokasiFromJson(cachedJson);
                            runOnUiIfAlive(() -> callback.onSukses(lokasi));
                        } catch (Exception parseEx) {
                            Log.e("Dashboard", "Parse cache lokasi gagal: " + parseEx.getMessage());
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
     * Missing fields take defaults: id 0, name "", coordinates 0.0 and radius 100.0.
     * koordinat_tambahan always starts as an empty list and is optional, but if present it must be
     * an array of objects, or getJSONArray or getJSONObject throws to the caller.
     */
    private LokasiModel parseLokasiFromJson(String json) throws Exception {
        JSONObject jsonObject = new JSONObject(json);

        LokasiModel lokasi = new LokasiModel();
        lokasi.id = jsonObject.optInt("id", 0);
        lokasi.nama = jsonObject.optString("nama", "");
        lokasi.lat = jsonObject.optDouble("lat", 0.0);
        lokasi.lng = jsonObject.optDouble("lng", 0.0);
        lokasi.radius = jsonObject.optDouble("radius", 100.0);
        lokasi.koordinat_tambahan = new ArrayList<>();

        if (jsonObject.has("koordinat_tambahan")) {
            JSONArray arr = jsonObject.getJSONArray("koordinat_tambahan");

            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonKoor = arr.getJSONObject(i);

                LokasiModel.KoordinatTambahan koor = new LokasiModel.KoordinatTambahan();
                koor.id = jsonKoor.optInt("id", 0);
                koor.lat = jsonKoor.optDouble("lat", 0.0);
                koor.lng = jsonKoor.optDouble("lng", 0.0);
                // Extra points default to a 100.0 radius, the same as the main location.
                koor.radius = jsonKoor.optDouble("radius", 100.0);

                lokasi.koordinat_tambahan.add(koor);
            }
        }

        return lokasi;
    }

    /**
     * Reloads the profile, leave counters, used leave and today's times; the staff totals from
     * loadAbsenpegawaiSummary are not refreshed here.
     */
    private void refreshDashboard() {
        loadProfile();
        loadSummary();
        loadCutiTerpakai();
        loadAbsenToday();
    }

    /**
     * Keys come from the shortcut listeners in onCreateView. Seven keys start an activity directly
     * and seven build a fragment; a key that matches no case does nothing.
     */
    private void openMenu(String menu) {
        Fragment fragment = null;

        switch (menu) {
            case "presensi":
                fragment = new AbsenManualIndexFragment();
                break;
            case "cuti":
                fragment = new CutiIndexFragment();
                break;
            case "izin":
                fragment = new IzinIndexFragment();
                break;
            case "rekap":
                fragment = new FragmentMyAttendance();
                break;

            case "presensi pegawai":
                startActivity(new Intent(getActivity(), AbsenManualItActivity.class));
                break;
            case "cuti pegawai":
                startActivity(new Intent(getActivity(), CutiItActivity.class));
                break;
            case "izin pegawai":
                startActivity(new Intent(getActivity(), IzinItActivity.class));
                break;
            case "lembur pegawai":
                startActivity(new Intent(getActivity(), LemburItActivity.class));
                break;
            case "absen pegawai":
                fragment = new RekapAbsenFragment();
                break;
            case "master pegawai":
                startActivity(new Intent(getActivity(), UserListActivity.class));
                break;
            case "log":
                fragment = new LogAbsenFragment();
                break;
            case "lembur":
                fragment = new LemburIndexFragment();
                break;
            case "gaji":
                startActivity(new Intent(getActivity(), SlipGajiListActivity.class));
                break;
            case "info":
                startActivity(new Intent(getActivity(), InfoListActivity.class));
                break;
        }

        // The fragment replaces the content of fragment_container on the activity's fragment
        // manager and goes on the back stack, so back returns to this dashboard.
        if (fragment != null) {
            requireActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the once-per-second clock; otherwise it would keep rescheduling itself and writing
        // to edtdate after the view is gone.
        handler.removeCallbacks(timeUpdater);
    }

    /**
     * ambilDetailLokasi calls one of these through runOnUiIfAlive, so each runs on the main thread
     * and neither runs once the fragment is detached.
     */
    public interface LokasiDetailCallback {
        void onSukses(LokasiModel lokasi);
        void onFailed(String msg);
    }
}
