/*
 * Runs the home dashboard of an attendance app. On creation it paints the profile, leave balances
 * and today's check-in and check-out times from the "app_session" SharedPreferences, then
 * refreshes each one with an authenticated OkHttp call, writing fresh values back to those
 * preferences. A check-in or check-out tap goes through a work-hour picker, a location lookup and
 * a server-time lookup before opening BottomSheetAbsen; the sheet hands the capture back through
 * onSubmitAbsen, which posts it as multipart form data. The isAbsenProcessing flag and the two
 * buttons' enabled state block a second tap until the flow ends, and every result from a
 * background callback reaches the views through runOnUiIfAlive.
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
 * Implements BottomSheetAbsen.AbsenListener so that the bottom sheet opened in
 * openAbsenBottomSheet can pass its captured photo, coordinates and work-hour id back to this
 * fragment through onSubmitAbsen.
 */
public class DashboardSdmFragment extends Fragment implements BottomSheetAbsen.AbsenListener {

    /**
     * getServerDatetime calls this on the main thread through runOnUiIfAlive. It passes either the
     * server's "datetime" string or the local fallback from getLocalDatetime, so a failed request
     * still yields a value.
     */
    private interface OnServerDatetimeCallback {
        void onResult(String datetime);
    }

    /**
     * A single static client serves every request from every instance of this fragment, so all
     * calls share one OkHttp connection pool and dispatcher. Each enqueue callback runs on an
     * OkHttp worker thread, not the main thread.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * onCreateView binds these views. txtNip matters beyond display, because openAbsenBottomSheet
     * and uploadAbsen read its upper-cased text back as the NIP they send.
     */
    TextView txtNama, txtNip, txtCorp, txtLokasi, txtDivisi, txtShift, txtNamaShift, txtJabatan,
            edtdate, txtSisaCuti, txtCutiTerpakai, txtSisaIzin, txtTotalAbsen;

    /**
     * Both buttons are always enabled and disabled together. A disabled pair, together with
     * isAbsenProcessing, marks a check-in or check-out flow in progress.
     */
    Button btnAbsenIn, btnAbsenOut;

    LinearLayout shortcutPresensi, shortcutPresensiPegawai, shortcutCutiPegawai, shortcutIzinPegawai, shortcutLemburPegawai, shortcutMasterPegawai, shortcutAbsenPegawai,
            shortcutCuti, shortcutIzin, shortcutLembur, shortcutLog, shortcutRekap, shortcutGaji, shortcutInfo;

    ProgressBar progressBar;

    ImageView imgAvatar;

    TextView txtTotalPegawai, txtTotalHadir, txtTotalBelumAbsen;

    /**
     * Bearer token read once in onCreateView. It falls back to an empty string when the preference
     * is missing, and every request's Authorization header uses it.
     */
    String token;
    /**
     * Bound to the Looper of the thread that builds the fragment. It drives the one-second clock
     * runnable, and onDestroyView removes that runnable.
     */
    private Handler handler = new Handler();
    private Runnable timeUpdater;
    /**
     * Set by either button's click handler and cleared on exactly these paths: an empty work-hour
     * list, dismissal of the picker dialog, dismissal of the bottom sheet, or a finished upload
     * attempt.
     */
    private boolean isAbsenProcessing = false;
    String API_URL = "https://api.attendance.example/api";
    private File absenFotoFile = null;
    /**
     * fetchJamKerjaList clears and refills this list from the cache first and then from the
     * network. openAbsen hands it to PilihJamKerjaDialog, and an empty list stops the flow there.
     */
    private List<PilihJamKerjaDialog.JamKerja> jamKerjaList = new ArrayList<>();
    /**
     * The work-hour id preselected in the picker. It comes from the cached profile, then from the
     * network profile (null when absent), and then from the user's last pick in the dialog.
     */
    private String selectedJamKerjaId;
    /**
     * Sent to the location lookup and to the upload form. loadProfile overwrites it with the
     * server's lokasi_id, which getOrDash turns into "-" when the server omits it.
     */
    private String lokasiId = "";
    /**
     * Only the network profile response assigns this. Until that response arrives, the bottom
     * sheet label built in openAbsenBottomSheet starts with an empty name.
     */
    private String namaLengkap = "";
    /**
     * Used both as the status_shift query value and as the suffix of the cache key in
     * fetchJamKerjaList, so each shift status keeps its own cached list.
     */
    private String statusShift = "non-shift";
    /**
     * Built lazily on the first toast and reused afterwards. Only its text changes between toasts.
     */
    private LinearLayout toastLayout = null;
    private OnMenuShortcutListener menuShortcutListener;

    /**
     * The host activity may implement this. onAttach keeps a reference only when the context
     * implements it, and onDetach drops that reference.
     */
    public interface OnMenuShortcutListener {
        void onMenuShortcutSelected(String menu);
    }

    /**
     * OkHttp callbacks arrive on worker threads, so this moves work to the main thread. The
     * fragment state is checked twice: before posting, and again when the runnable actually runs,
     * because the fragment can be detached in between. If either check fails, the action is
     * silently dropped, which means a caller's callback may never fire.
     */
    private void runOnUiIfAlive(Runnable action) {
        FragmentActivity act = getActivity();
        if (act == null || !isAdded()) return;
        act.runOnUiThread(() -> {
            if (isAdded() && getActivity() != null) action.run();
        });
    }

    /**
     * Captures the menu listener only when the hosting context implements it. Otherwise the field
     * stays null.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnMenuShortcutListener) {
            menuShortcutListener = (OnMenuShortcutListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps the fragment from holding onto an activity it no longer
        // belongs to.
        menuShortcutListener = null;
    }

    /**
     * ambilDetailLokasi delivers results through this interface on the main thread. Each lookup
     * calls at most one of the two methods, and calls neither if the fragment detaches first.
     */
    public interface LokasiDetailCallback {
        void onSukses(LokasiModel lokasi);

        void onFailed(String message);
    }

    /**
     * Safe to call from any thread because the body runs through runOnUiIfAlive. A new Toast is
     * created each time, but every Toast wraps the same cached layout.
     */
    private void showCenterToast(String message) {

        runOnUiIfAlive(() -> {
            // The layout is built only once, with the TextView as its only child. The
            // getChildAt(0) cast below depends on that order.
            if (toastLayout == null) {
                toastLayout = new LinearLayout(requireContext());
                toastLayout.setPadding(50, 50, 50, 50);

                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xFF323232);
                bg.setCornerRadius(40);
                toastLayout.setBackground(bg);

                TextView t = new TextView(requireContext());
                t.setTextSize(20);
                t.setTextColor(0xFFFFFFFF);
                t.setGravity(Gravity.CENTER);
                toastLayout.addView(t);
            }

            TextView tv = (TextView) toastLayout.getChildAt(0);
            tv.setText(message);

            Toast toast = new Toast(requireContext());
            toast.setView(toastLayout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_dashboard_sdm, container, false);

        // Inisialisasi View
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
        // Tapping the attendance summary block opens the daily attendance list screen.
        layoutSummary.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), AbsenHarianListActivity.class);
            startActivity(intent);
        });

        LinearLayout layoutMenuRole = view.findViewById(R.id.layoutMenuRole);
        LinearLayout layoutRoleMenu = view.findViewById(R.id.layoutRoleMenu);
        TextView txtArrow = view.findViewById(R.id.txtArrow);

        // The role menu starts collapsed. The arrow text mirrors its state, and each tap on the
        // header flips both.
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
        // Shown if the package lookup throws NameNotFoundException.
        String versionName = "1.0.0";

        try {
            PackageInfo pInfo = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        tvVersion.setText("App Absensi V" + versionName);

        // All loaders share the "app_session" preferences. lokasi_id defaults to "1" when no
        // session value exists.
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        token = prefs.getString("token", "");
        lokasiId = prefs.getString("lokasi_id", "1");

        // The guard and the disabling happen before openAbsen, so a double tap cannot start two
        // flows. The flag is cleared only by the paths listed at the isAbsenProcessing field.
        btnAbsenIn.setOnClickListener(v -> {
            if (isAbsenProcessing) return;
            isAbsenProcessing = true;
            btnAbsenIn.setEnabled(false);
            btnAbsenOut.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            openAbsen("in");
        });

        // Same guard as the IN button. Only the "out" type passed into the flow differs.
        btnAbsenOut.setOnClickListener(v -> {
            if (isAbsenProcessing) return;
            isAbsenProcessing = true;
            btnAbsenIn.setEnabled(false);
            btnAbsenOut.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            openAbsen("out");
        });

        // Each tile passes a label to openMenu. The label must match one of its switch cases
        // exactly, lower-case with a space, or the tap does nothing.
        shortcutPresensi.setOnClickListener(v -> {
            openMenu("presensi");
        });

        shortcutPresensiPegawai.setOnClickListener(v -> {
            openMenu("presensi pegawai");
        });

        shortcutCutiPegawai.setOnClickListener(v -> {
            openMenu("cuti pegawai");
        });

        shortcutMasterPegawai.setOnClickListener(v -> {
            openMenu("master pegawai");
        });

        shortcutAbsenPegawai.setOnClickListener(v -> {
            openMenu("absen pegawai");
        });

        shortcutIzinPegawai.setOnClickListener(v -> {
            openMenu("izin pegawai");
        });

        shortcutLemburPegawai.setOnClickListener(v -> {
            openMenu("lembur pegawai");
        });

        shortcutCuti.setOnClickListener(v -> {
            openMenu("cuti");
        });

        shortcutIzin.setOnClickListener(v -> {
            openMenu("izin");
        });

        shortcutLembur.setOnClickListener(v -> {
            openMenu("lembur");
        });

        shortcutLog.setOnClickListener(v -> {
            openMenu("log");
        });

        shortcutRekap.setOnClickListener(v -> {
            openMenu("rekap");
        });

        shortcutGaji.setOnClickListener(v -> {
            openMenu("gaji");
        });

        shortcutInfo.setOnClickListener(v -> {
            openMenu("info");
        });

        // The avatar opens a full-screen preview built from the cached avatar URL.
        imgAvatar.setOnClickListener(v -> {
            showAvatarPopup();
        });

        // Both buttons start disabled. loadProfile re-enables them in a runnable posted after the
        // cached profile is painted, so a check-in cannot begin before lokasiId and statusShift
        // are loaded.
        btnAbsenIn.setEnabled(false);
        btnAbsenOut.setEnabled(false);

        // Day and month names follow the device locale: a full weekday, two-digit day, full month
        // name and four-digit year, plus 24-hour time with seconds.
        SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String datePart = sdfDate.format(new Date());
        String timePart = sdfTime.format(new Date());
        edtdate.setText(datePart + "\n" + timePart);
        // The runnable reschedules itself every 1000 ms on the fragment's handler. onDestroyView
        // removes it so it stops writing to edtdate once the view is gone.
        timeUpdater = new Runnable() {
            public void run() {
                String date = sdfDate.format(new Date());
                String time = sdfTime.format(new Date());
                edtdate.setText(date + " " + time);
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(timeUpdater);

        // === Tambahkan padding bawah agar konten tidak tertutup BottomNavigationView ===
        NestedScrollView scrollView = view.findViewById(R.id.scrollView);
        // The host activity's layout must contain bottom_navigation, or the post call below
        // dereferences null.
        BottomNavigationView bottomNav = requireActivity().findViewById(R.id.bottom_navigation);

        // post defers the measurement until the navigation bar has been laid out, so getHeight
        // returns its real height. That height becomes bottom padding so the last items can scroll
        // above the bar.
        bottomNav.post(() -> {
            if (!isAdded()) return;
            int navHeight = bottomNav.getHeight();
            scrollView.setPadding(0, 0, 0, navHeight);
        });

        // All five loaders start at once and run independently. Four of them first paint cached
        // preference values and then overwrite them when their request returns;
        // loadAbsenpegawaiSummary has no cache.
        loadProfile();
        loadSummary();
        loadCutiTerpakai();
        loadAbsenToday();
        loadAbsenpegawaiSummary();

        return view;
    }

    /**
     * Uses the avatar_url preference that loadProfile keeps current. An empty value or "-" loads
     * the default user icon instead of a remote image.
     */
    private void showAvatarPopup() {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String avatarUrl = prefs.getString("avatar_url", "");

        Dialog dialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_avatar_popup, null);
        ImageView imgFull = layout.findViewById(R.id.imgAvatarPopup);

        if (avatarUrl != null && !avatarUrl.isEmpty() && !avatarUrl.equals("-")) {
            Glide.with(this)
                    .load(avatarUrl)
                    .placeholder(R.drawable.ic_user)
                    .error(R.drawable.ic_user)
                    .circleCrop()
                    .into(imgFull);
        } else {
            Glide.with(this)
                    .load(R.drawable.ic_user)
                    .circleCrop()
                    .into(imgFull);
        }

        dialog.setContentView(layout);

        // Klik popup → tutup dialog
        layout.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Works in two phases: it first loads the cached list synchronously, then always asks the
     * server. afterLoad runs on the main thread after the network attempt on every outcome
     * (failure, non-2xx, parse error or success), so when offline the caller sees the cached list.
     * For example, statusShift "non-shift" reads and writes the key "jam_kerja_list_non-shift".
     */
    private void fetchJamKerjaList(String statusShift, Runnable afterLoad) {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String cacheKey = "jam_kerja_list_" + statusShift;
        String cachedShift = prefs.getString(cacheKey, null);

        if (cachedShift != null) {
            try {
                // The cache stores only the bare array, so it is wrapped as {"data":[...]} to
                // reuse the same getJSONArray path as the network response.
                JSONObject jsonObject = new JSONObject("{\"data\":" + cachedShift + "}");
                JSONArray dataArray = jsonObject.getJSONArray("data");
                // Clearing first prevents duplicates across calls. A missing field throws partway
                // through the loop, leaving the items added before it in the list.
                jamKerjaList.clear();
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject obj = dataArray.getJSONObject(i);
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

        // addQueryParameter URL-encodes the value, so "non-shift" becomes ?status_shift=non-shift.
        HttpUrl url = HttpUrl.parse(API_URL + "/jam-kerja-list")
                .newBuilder()
                .addQueryParameter("status_shift", statusShift)
                .build();

        Request request = new Request.Builder()
                .url(url)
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
                // On a non-2xx status the list keeps whatever the cache produced, and afterLoad
                // still runs.
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Response jam kerja tidak sukses: " + response.code());
                    runOnUiIfAlive(afterLoad);
                    return;
                }
                try {
                    String responseBody = response.body().string();
                    JSONObject obj = new JSONObject(responseBody);
                    JSONArray dataArray = obj.getJSONArray("data");

                    // Only the data array is stored, which is the form the cache branch above
                    // expects to rewrap.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(cacheKey, dataArray.toString());
                    editor.apply();

                    // The network result replaces the cached entries completely.
                    jamKerjaList.clear();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject objItem = dataArray.getJSONObject(i);
                        jamKerjaList.add(new PilihJamKerjaDialog.JamKerja(
                                objItem.getString("id"),
                                objItem.getString("nama_shift"),
                                objItem.getString("jam_masuk"),
                                objItem.getString("jam_pulang"),
                                objItem.getString("status_shift")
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
     * Fetches organisation-wide totals with no cache. The progress bar is hidden on every outcome,
     * before the body is parsed.
     */
    private void loadAbsenpegawaiSummary() {
        progressBar.setVisibility(View.VISIBLE);

        Request request = new Request.Builder()
                .url(API_URL + "/sdm/summary")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiIfAlive(() -> progressBar.setVisibility(View.GONE));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Reading the body consumes and closes it, so it happens once, before the status
                // check.
                String body = response.body().string();

                runOnUiIfAlive(() -> progressBar.setVisibility(View.GONE));

                if (!response.isSuccessful()) {
                    return;
                }
                try {
                    // Gson maps the top-level JSON keys onto SummaryModel fields by name.
                    // Appending "" turns each field value into text for its TextView.
                    SummaryModel data = new Gson().fromJson(body, SummaryModel.class);

                    runOnUiIfAlive(() -> {
                        txtTotalPegawai.setText(data.total_pegawai + "");
                        txtTotalHadir.setText(data.total_hadir + "");
                        txtTotalBelumAbsen.setText(data.total_belum_absen + "");
                    });

                } catch (Exception e) {
                    Log.e("Dashboard", "Parse summary gagal: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Paints the profile from preferences first and enables the check buttons, then requests
     * /profile. On success it rewrites the preferences and repaints. lokasiId and statusShift are
     * refreshed from preferences here, so a check-in started before the network reply uses the
     * cached values.
     */
    private void loadProfile() {

        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        lokasiId = prefs.getString("lokasi_id", "1");
        // Keeps the current value, initially "non-shift", when the preference does not exist.
        this.statusShift = prefs.getString("status_shift", this.statusShift);

        String nama = prefs.getString("nama_lengkap", "-");
        String nip = prefs.getString("nip", "-");
        String corp = prefs.getString("corp", "-");
        String lok = prefs.getString("lokasi", "-");
        String div = prefs.getString("divisi", "-");
        String jab = prefs.getString("jabatan", "-");
        // The same key is read again with "-" as the default, for display only.
        String shift = prefs.getString("status_shift", "-");
        String namaShift = prefs.getString("nama_shift", "-");
        String jamKerjaId = prefs.getString("jam_kerja_id", null);
        String avatar = prefs.getString("avatar_url", "");

        runOnUiIfAlive(() -> {
            txtNama.setText(nama.toUpperCase());
            txtNip.setText(nip.toUpperCase());
            txtCorp.setText(("Unit Kerja : " + corp).toUpperCase());
            txtLokasi.setText(("Lokasi : " + lok).toUpperCase());
            txtDivisi.setText(("Divisi : " + div).toUpperCase());
            txtJabatan.setText(("Jabatan : " + jab).toUpperCase());
            txtShift.setText(("Shift : " + shift).toUpperCase());
            txtNamaShift.setText(("Jam Kerja : " + namaShift).toUpperCase());

            // Seeds the picker's preselection from the cached profile.
            selectedJamKerjaId = jamKerjaId;

            if (avatar != null && !avatar.isEmpty() && !avatar.equals("-")) {
                Glide.with(requireContext())
                        .load(avatar)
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

            // Enabled right after the cached paint, without waiting for the network reply.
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
                // Body read first, so it is consumed before the status is checked.
                String body = response.body().string();
                runOnUiIfAlive(() -> progressBar.setVisibility(View.GONE));

                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Profile tidak sukses: " + response.code());
                    return;
                }
                try {
                    JsonObject root = JsonParser.parseString(body).getAsJsonObject();
                    // Accepts both {"user":{...}} and a flat profile object.
                    JsonObject user = root.has("user") ? root.getAsJsonObject("user") : root;

                    SharedPreferences.Editor editor = prefs.edit();
                    // getOrDash maps missing or JSON-null fields to "-", so these preferences
                    // never store null.
                    final String newnama = getOrDash(user, "nama_lengkap");
                    namaLengkap = newnama;
                    final String newnip = getOrDash(user, "nip");
                    final String newcorp = getOrDash(user, "corp");
                    final String newlokasi = getOrDash(user, "lokasi");
                    final String newLokasiId = getOrDash(user, "lokasi_id");
                    lokasiId = newLokasiId;
                    final String newdivisi = getOrDash(user, "divisi");
                    final String newjabatan = getOrDash(user, "jabatan");
                    final String newShift = getOrDash(user, "status_shift");
                    // Written on the OkHttp thread. The next openAbsen call picks up the server's
                    // status for its query and cache key.
                    statusShift = newShift;
                    String tempNamaJam = "-";

                    if (user.has("jam_kerja") && !user.get("jam_kerja").isJsonNull()) {
                        tempNamaJam = user.get("jam_kerja").getAsString();
                    }
                    final String newNamaJam = tempNamaJam;

                    String tempJamKerjaId = null;
                    if (user.has("jam_kerja_id") && !user.get("jam_kerja_id").isJsonNull()) {
                        tempJamKerjaId = user.get("jam_kerja_id").getAsString();
                    }
                    final String newJamKerjaId = tempJamKerjaId;

                    String tempAvatar = "";
                    if (user.has("avatar_url") && !user.get("avatar_url").isJsonNull()) {
                        tempAvatar = user.get("avatar_url").getAsString();
                    }
                    final String newAvatar = tempAvatar;

                    editor.putString("nama_lengkap", newnama);
                    editor.putString("nip", newnip);
                    editor.putString("corp", newcorp);
                    editor.putString("lokasi", newlokasi);
                    editor.putString("lokasi_id", newLokasiId);
                    editor.putString("divisi", newdivisi);
                    editor.putString("jabatan", newjabatan);
                    editor.putString("status_shift", newShift);
                    editor.putString("nama_shift", newNamaJam);
                    // Passing null to putString removes the key, so the cached read above then
                    // falls back to its null default.
                    editor.putString("jam_kerja_id", newJamKerjaId);
                    editor.putString("avatar_url", newAvatar);
                    editor.apply();

                    runOnUiIfAlive(() -> {
                        txtNama.setText(newnama.toUpperCase());
                        txtNip.setText(newnip.toUpperCase());
                        txtCorp.setText(("Unit Kerja : " + newcorp).toUpperCase());
                        txtLokasi.setText(("Lokasi : " + newlokasi).toUpperCase());
                        txtDivisi.setText(("Divisi : " + newdivisi).toUpperCase());
                        txtJabatan.setText(("Jabatan : " + newjabatan).toUpperCase());
                        txtShift.setText(("Shift : " + newShift).toUpperCase());
                        txtNamaShift.setText(("Jam Kerja : " + newNamaJam).toUpperCase());

                        // The network path uses flow_absen as its placeholder and fallback image,
                        // while the cached path uses ic_user.
                        if (newAvatar != null && !newAvatar.isEmpty() && !newAvatar.equals("-")) {
                            Log.d("AVATAR_URL", newAvatar);

                            Glide.with(requireContext())
                                    .load(newAvatar)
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

                        selectedJamKerjaId = newJamKerjaId;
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
     * Returns the element's string form, or "-" when the key is absent or JSON null. A numeric 7
     * becomes "7".
     */
    private String getOrDash(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : "-";
    }

    /**
     * Expects {"data":{"sisa_cuti":..,"sisa_izin":..,"total_absen":..}}. A missing key makes
     * data.get return null, and the resulting exception is logged while the cached text stays on
     * screen.
     */
    private void loadSummary() {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        final String cacheCuti = prefs.getString("sisa_cuti", "-");
        final String cacheIzin = prefs.getString("sisa_izin", "-");
        final String cacheAbsen = prefs.getString("total_absen", "-");

        runOnUiIfAlive(() -> {
            txtSisaCuti.setText(cacheCuti);
            txtSisaIzin.setText(cacheIzin);
            txtTotalAbsen.setText(cacheAbsen);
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
                String body = response.body().string();

                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Summary tidak sukses: " + response.code());
                    return;
                }
                try {
                    JsonObject data = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data");
                    final String newCuti = data.get("sisa_cuti").getAsString();
                    final String newIzin = data.get("sisa_izin").getAsString();
                    final String newAbsen = data.get("total_absen").getAsString();

                    // requireContext throws once the fragment is detached. The catch then logs it,
                    // and neither the cache nor the views are updated.
                    SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // loadCutiTerpakai also writes sisa_cuti and txtSisaCuti, so whichever
                    // response arrives last decides what is stored and shown.
                    editor.putString("sisa_cuti", newCuti);
                    editor.putString("sisa_izin", newIzin);
                    editor.putString("total_absen", newAbsen);
                    editor.apply();

                    runOnUiIfAlive(() -> {
                        txtSisaCuti.setText(newCuti);
                        txtSisaIzin.setText(newIzin);
                        txtTotalAbsen.setText(newAbsen);
                    });
                } catch (Exception e) {
                    Log.e("Dashboard", "Parse summary gagal: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Reads a flat object. A missing cuti_terpakai or sisa_cuti key becomes "-" rather than an
     * error.
     */
    private void loadCutiTerpakai() {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        final String cacheCutiTerpakai = prefs.getString("cuti_terpakai", "-");
        final String cacheSisaCuti = prefs.getString("sisa_cuti", "-");

        runOnUiIfAlive(() -> {
            txtCutiTerpakai.setText(cacheCutiTerpakai);
            txtSisaCuti.setText(cacheSisaCuti);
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
                String body = response.body().string();

                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Cuti summary tidak sukses: " + response.code());
                    return;
                }
                try {
                    JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
                    final String newTerpakai = obj.has("cuti_terpakai") ? obj.get("cuti_terpakai").getAsString() : "-";
                    final String newSisa = obj.has("sisa_cuti") ? obj.get("sisa_cuti").getAsString() : "-";

                    SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("cuti_terpakai", newTerpakai);
                    editor.putString("sisa_cuti", newSisa);
                    editor.apply();

                    runOnUiIfAlive(() -> {
                        txtCutiTerpakai.setText(newTerpakai);
                        txtSisaCuti.setText(newSisa);
                    });
                } catch (Exception e) {
                    Log.e("Dashboard", "Parse cuti summary gagal: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Shows today's check-in and check-out times on the buttons, cached value first. Only the
     * first five characters are shown, so "07:45:12" appears as "07:45", while shorter text such
     * as "-" is shown unchanged.
     */
    private void loadAbsenToday() {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        final String cacheIn = prefs.getString("absen_in_today", "-");
        final String cacheOut = prefs.getString("absen_out_today", "-");

        runOnUiIfAlive(() -> {
            btnAbsenIn.setText("\uD83D\uDD12" + "IN" + "\n" + (cacheIn.length() >= 5 ? cacheIn.substring(0, 5) : cacheIn));
            btnAbsenOut.setText("\uD83D\uDD13" + "OUT" + "\n" + (cacheOut.length() >= 5 ? cacheOut.substring(0, 5) : cacheOut));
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
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Absen today tidak sukses: " + response.code());
                    return;
                }
                try {
                    JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
                    // An absent or JSON-null "in" or "out" becomes "-", which is what the label
                    // code above expects.
                    final String inTime = obj.has("in") && !obj.get("in").isJsonNull() ?
                            obj.get("in").getAsString() : "-";
                    final String outTime = obj.has("out") && !obj.get("out").isJsonNull() ?
                            obj.get("out").getAsString() : "-";

                    // Uses the preferences captured before the request, so this path does not call
                    // requireContext from the worker thread.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("absen_in_today", inTime);
                    editor.putString("absen_out_today", outTime);
                    editor.apply();

                    runOnUiIfAlive(() -> {
                        btnAbsenIn.setText("\uD83D\uDD12" + "IN" + "\n" + (inTime.length() >= 5 ? inTime.substring(0, 5) : inTime));
                        btnAbsenOut.setText("\uD83D\uDD13" + "OUT" + "\n" + (outTime.length() >= 5 ? outTime.substring(0, 5) : outTime));
                    });
                } catch (Exception e) {
                    Log.e("Dashboard", "Parse absen today gagal: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Precondition: a click handler has already set isAbsenProcessing and disabled the buttons.
     * The work-hour list loads first. An empty list ends the flow immediately; otherwise the
     * picker opens, and a pick stores the id and continues to openAbsenBottomSheet.
     */
    private void openAbsen(final String tipe) {
        fetchJamKerjaList(statusShift, () -> {
            if (jamKerjaList.isEmpty()) {
                showCenterToast("Jam kerja belum tersedia!");
                // afterLoad already runs on the main thread through runOnUiIfAlive, so these view
                // calls are made directly.
                progressBar.setVisibility(View.GONE);
                btnAbsenIn.setEnabled(true);
                btnAbsenOut.setEnabled(true);
                isAbsenProcessing = false;
                return;
            }
            // The third argument is the id to preselect, which is the last known selection.
            PilihJamKerjaDialog dialog = new PilihJamKerjaDialog(jamKerjaList, (jamKerjaId, namaShift, jamMasuk, jamPulang) -> {
                selectedJamKerjaId = jamKerjaId;
                openAbsenBottomSheet(tipe, jamKerjaId);
            }, selectedJamKerjaId);

            // Whenever the picker closes, the spinner, the buttons and the processing flag are
            // reset.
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
     * Chains three steps: the location lookup, then the server time, then the bottom sheet. The
     * label joins the name and the displayed NIP, so a name "A" and a NIP "123" give "A / 123".
     */
    private void openAbsenBottomSheet(String tipe, String jamKerjaId) {
        String nip = txtNip.getText().toString();
        String namaNip = namaLengkap + " / " + nip;

        ambilDetailLokasi(lokasiId, new LokasiDetailCallback() {
            @Override
            public void onSukses(LokasiModel lokasi) {
                // The sheet opens only after a location is available, whether fresh or cached. The
                // time lookup always answers, falling back to local time.
                getServerDatetime(serverTime -> {
                    BottomSheetAbsen bottom = new BottomSheetAbsen(
                            tipe, serverTime, namaNip, lokasiId, token, jamKerjaId, lokasi
                    );
                    bottom.setAbsenListener(DashboardSdmFragment.this);
                    // When the sheet closes, the flow state is reset and the profile, leave
                    // balances and today's times reload. The organisation summary does not reload.
                    bottom.setOnAbsenSheetDismissListener(() -> {
                        runOnUiIfAlive(() -> {
                            progressBar.setVisibility(View.GONE);
                            btnAbsenIn.setEnabled(true);
                            btnAbsenOut.setEnabled(true);
                            isAbsenProcessing = false;
                        });
                        refreshDashboard();
                    });

                    bottom.show(getParentFragmentManager(), "BottomSheetAbsen");
                });
            }

            @Override
            public void onFailed(String error) {
                showCenterToast(error);
            }
        });
    }

    /**
     * Always answers through the callback unless the fragment detaches. It sends the server's
     * "datetime" when present, and the local time on network failure, a non-2xx status, a missing
     * field or a parse error.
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

                String body = response.body().string();

                try {
                    JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
                    final String serverTime = obj.has("datetime") ?
                            obj.get("datetime").getAsString() :
                            getLocalDatetime();

                    runOnUiIfAlive(() -> callback.onResult(serverTime));
                } catch (Exception e) {
                    Log.e("Dashboard", "Parse server time gagal: " + e.getMessage());
                    runOnUiIfAlive(() -> callback.onResult(getLocalDatetime()));
                }
            }
        });
    }

    /**
     * Local fallback formatted as two-digit day, month and four-digit year, followed by 24-hour
     * hours and minutes without seconds.
     */
    private String getLocalDatetime() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Entry point called by BottomSheetAbsen. It forwards every argument unchanged to submitAbsen.
     */
    @Override
    public void onSubmitAbsen(File fotoAbsen, File tolak_nfcfoto,
                              String tipe,
                              String tipeCamera,
                              String lat,
                              String lng,
                              String radius,
                              String id,
                              String jamKerjaId) {

        submitAbsen(fotoAbsen, tolak_nfcfoto, tipe, tipeCamera, lat, lng, radius, id, jamKerjaId);
    }

    /**
     * lat, lng and radius must be decimal strings such as "-6.2". Non-numeric text throws
     * NumberFormatException and null throws NullPointerException, both before any upload starts.
     */
    private void submitAbsen(File foto,
                             File tolak_nfcFoto,
                             String tipe,
                             String tipecamera,
                             String lat,
                             String lng,
                             String radius,
                             String id,
                             String jamKerjaId) {

        double latitude = Double.parseDouble(lat);
        double longitude = Double.parseDouble(lng);
        double rad = Double.parseDouble(radius);

        uploadAbsen(foto, tipe, jamKerjaId, latitude, longitude, rad);
    }

    /**
     * Posts the check-in or check-out as multipart form data. On any HTTP reply, the flow state is
     * reset, the server's message is shown, today's times reload on a 2xx status, and the open
     * sheet is dismissed after one second. A body that is not JSON shows the failure toast
     * instead, and the sheet is not dismissed.
     */
    private void uploadAbsen(File foto, String tipe, String jamKerjaId, double lat, double lng, double radius) {
        runOnUiIfAlive(() -> progressBar.setVisibility(View.VISIBLE));

        // The NIP sent is the displayed, upper-cased text. Doubles go out through String.valueOf,
        // so a radius of 100 is sent as "100.0".
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("nip", txtNip.getText().toString())
                .addFormDataPart("tipe", tipe)
                .addFormDataPart("lokasi_id", lokasiId)
                .addFormDataPart("latitude", String.valueOf(lat))
                .addFormDataPart("longitude", String.valueOf(lng))
                .addFormDataPart("radius", String.valueOf(radius))
                .addFormDataPart("jam_kerja_id", jamKerjaId);

        // The photo part is added only when the file exists. Otherwise the form is sent without
        // "foto".
        if (foto != null && foto.exists()) {
            builder.addFormDataPart("foto", foto.getName(),
                    RequestBody.create(foto, MediaType.parse("image/jpeg")));
        }

        MultipartBody body = builder.build();

        Request request = new Request.Builder()
                .url(API_URL + "/absen")
                .addHeader("Authorization", "Bearer " + token)
                .post(body)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Upload absen gagal: " + e.getMessage());
                runOnUiIfAlive(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("\u274C" + "Gagal mengirim absen: " + e.getMessage());
                    btnAbsenIn.setEnabled(true);
                    btnAbsenOut.setEnabled(true);
                    isAbsenProcessing = false;
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read before anything else because it can be consumed only once.
                String res = response.body().string();

                // The reset happens for every HTTP status, not only for success.
                runOnUiIfAlive(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnAbsenIn.setEnabled(true);
                    btnAbsenOut.setEnabled(true);
                    isAbsenProcessing = false;
                });

                try {
                    JsonObject json = JsonParser.parseString(res).getAsJsonObject();
                    // Falls back to the raw body text when the JSON has no "message".
                    String pesan = json.has("message") ? json.get("message").getAsString() : res;

                    runOnUiIfAlive(() -> showCenterToast(pesan));

                    if (response.isSuccessful()) {
                        // Only a 2xx reply reloads the check-in and check-out labels.
                        runOnUiIfAlive(() -> loadAbsenToday());
                    }

                    runOnUiIfAlive(() -> {
                        Fragment sheet = getParentFragmentManager().findFragmentByTag("BottomSheetAbsen");
                        if (sheet instanceof BottomSheetAbsen) {
                            // This Handler is created inside a main-thread runnable, so it binds
                            // to the main Looper. The dismissal fires after 1000 ms.
                            new Handler().postDelayed(() -> {
                                ((BottomSheetAbsen) sheet).dismiss();
                            }, 1000);
                        }
                    });

                } catch (Exception e) {
                    Log.e("Dashboard", "Parse absen upload gagal: " + e.getMessage());
                    runOnUiIfAlive(() -> showCenterToast("\u274C" + " Absen Gagal !!!"));
                }
            }
        });
    }

    /**
     * Network first, with a per-location cache as fallback. For example, lokasiId "3" uses the key
     * "lokasi_detail_3". A connection failure or a parse error falls back to the cache, but a
     * non-2xx status reports failure without consulting it.
     */
    private void ambilDetailLokasi(String lokasiId, LokasiDetailCallback callback) {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String cacheKey = "lokasi_detail_" + lokasiId;

        Request request = new Request.Builder()
                .url(API_URL + "/lokasi/" + lokasiId)
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Lokasi gagal: " + e.getMessage());
                String cached = prefs.getString(cacheKey, null);
                if (cached != null) {
                    try {
                        LokasiModel lokasi = parseLokasiFromJson(cached);
                        runOnUiIfAlive(() -> callback.onSukses(lokasi));
                    } catch (Exception ex) {
                        Log.e("Dashboard", "Parse cache lokasi gagal: " + ex.getMessage());
                        runOnUiIfAlive(() -> callback.onFailed("\u274C" + "Gagal ambil lokasi dan cache invalid: " + ex.getMessage()));
                    }
                } else {
                    runOnUiIfAlive(() -> callback.onFailed("\u274C" + "Gagal ambil lokasi: " + e.getMessage()));
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Lokasi tidak sukses: " + response.code());
                    runOnUiIfAlive(() -> callback.onFailed("\u274C" + "Gagal ambil lokasi, code: " + response.code()));
                    return;
                }

                try {
                    String body = response.body().string();

                    // The raw body is cached before it is parsed.
                    prefs.edit().putString(cacheKey, body).apply();
                    LokasiModel lokasi = parseLokasiFromJson(body);

                    runOnUiIfAlive(() -> callback.onSukses(lokasi));

                } catch (Exception e) {
                    Log.e("Dashboard", "Parse lokasi gagal: " + e.getMessage());
                    String cached = prefs.getString(cacheKey, null);
                    if (cached != null) {
                        try {
                            LokasiModel lokasi = parseLokasiFromJson(cached);
                            runOnUiIfAlive(() -> callback.onSukses(lokasi));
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
     * Missing fields get defaults: id 0, nama "", lat and lng 0, radius 100. So
     * {"id":3,"lat":-6.2} yields radius 100 and an empty koordinat_tambahan list. A
     * koordinat_tambahan value that is not an array throws to the caller.
     */
    private LokasiModel parseLokasiFromJson(String json) throws Exception {
        JSONObject obj = new JSONObject(json);
        LokasiModel lokasi = new LokasiModel();
        lokasi.id = obj.optInt("id", 0);
        lokasi.nama = obj.optString("nama", "");
        lokasi.lat = obj.optDouble("lat", 0);
        lokasi.lng = obj.optDouble("lng", 0);
        lokasi.radius = obj.optDouble("radius", 100);

        lokasi.koordinat_tambahan = new ArrayList<>();
        if (obj.has("koordinat_tambahan")) {
            JSONArray arr = obj.getJSONArray("koordinat_tambahan");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject k = arr.getJSONObject(i);
                LokasiModel.KoordinatTambahan kt = new LokasiModel.KoordinatTambahan();
                kt.id = k.optInt("id", 0);
                kt.lat = k.optDouble("lat", 0);
                kt.lng = k.optDouble("lng", 0);
                // Each extra coordinate also defaults to a radius of 100 when the field is
                // missing.
                kt.radius = k.optDouble("radius", 100);
                lokasi.koordinat_tambahan.add(kt);
            }
        }
        return lokasi;
    }

    /**
     * Reloads the four per-user loaders after the bottom sheet closes. The organisation-wide
     * summary is not reloaded.
     */
    private void refreshDashboard() {
        loadProfile();
        loadSummary();
        loadCutiTerpakai();
        loadAbsenToday();
    }


    /**
     * Each label either sets a fragment to swap into the host's fragment_container or starts an
     * activity directly. An unrecognised label matches the default case and does nothing.
     */
    private void openMenu(String menu) {
        Fragment fragment = null;

        switch (menu) {
            case "presensi":
                fragment = new AbsenManualIndexFragment();
                break;

            case "master pegawai":
                startActivity(new Intent(getActivity(), UserListActivity.class));
                break;

            case "cuti":
                fragment = new CutiIndexFragment();
                break;

            case "cuti pegawai":
                startActivity(new Intent(getActivity(), CutiSdmActivity.class));
                break;

            case "presensi pegawai":
                startActivity(new Intent(getActivity(), AbsenManualSdmActivity.class));
                break;

            case "izin pegawai":
                startActivity(new Intent(getActivity(), IzinSdmActivity.class));
                break;

            case "lembur pegawai":
                startActivity(new Intent(getActivity(), LemburSdmActivity.class));
                break;

            case "izin":
                fragment = new IzinIndexFragment();
                break;

            case "lembur":
                fragment = new LemburIndexFragment();
                break;

            case "log":
                fragment = new LogAbsenFragment();
                break;

            case "rekap":
                fragment = new FragmentMyAttendance();
                break;

            case "absen pegawai":
                fragment = new RekapAbsenFragment();
                break;

            case "gaji":
                startActivity(new Intent(getActivity(), SlipGajiListActivity.class));
                break;

            case "info":
                startActivity(new Intent(getActivity(), InfoListActivity.class));
                break;

            default:
                break;
        }

        // addToBackStack lets the back button return to this dashboard after a fragment replaces
        // it.
        if (fragment != null) {
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }


    /**
     * Removing the clock runnable stops it from writing to the destroyed view. Pending network
     * calls are not cancelled; their results are dropped by runOnUiIfAlive once the fragment is
     * detached.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(timeUpdater);
    }
}
