/*
 * Builds an admin dashboard screen that shows cached profile, leave, permission and attendance
 * figures straight from the "app_session" preferences, then replaces them with fresh values from
 * OkHttp calls that finish in any order. A check-in or check-out starts from a button and runs as
 * a chain of asynchronous steps: fetchJamKerjaList, then PilihJamKerjaDialog, then
 * ambilDetailLokasi, then getServerDatetime, then BottomSheetAbsen, whose listener comes back
 * through onSubmitAbsen to uploadAbsen. Each network callback reaches the UI only through
 * runOnUiIfAlive. The fields statusShift, lokasiId, selectedJamKerjaId, jamKerjaList and
 * namaLengkap are written by the loaders and read by the absen chain, and isAbsenProcessing keeps
 * a second absen from starting while one is running.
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
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements BottomSheetAbsen.AbsenListener so the bottom sheet opened in openAbsenBottomSheet can
 * hand its captured photo, position and ids back through onSubmitAbsen.
 */
public class DashboardAdminFragment extends Fragment implements BottomSheetAbsen.AbsenListener {

    /**
     * Bound in onCreateView. The profile TextViews are painted twice by loadProfile, first from
     * the cache and then from the server. edtdate is rewritten every second by timeUpdater.
     */
    TextView txtNama, txtNip, txtCorp, txtLokasi, txtDivisi, txtJabatan, edtdate, txtNamaShift;
    TextView txtSisaCuti, txtSisaIzin, txtShift, txtTotalAbsen, txtCutiTerpakai;
    /**
     * Both buttons are enabled and disabled together. They are turned back on by loadProfile's UI
     * posts and by every path that clears isAbsenProcessing.
     */
    Button btnAbsenIn, btnAbsenOut;
    /**
     * Read once in onCreateView from the session preferences and sent as a Bearer header on every
     * request. It is an empty string when no token is stored.
     */
    String token;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     * timeUpdater is posted and re-posted on it.
     */
    private Handler handler = new Handler();
    private Runnable timeUpdater;
    ImageView imgAvatar;
    /**
     * Lock for the absen chain. A button click sets it. It is cleared when the shift list is
     * empty, when the shift dialog or the absen sheet is dismissed, and when the upload fails or
     * answers. While it is true, both click handlers return at once.
     */
    private boolean isAbsenProcessing = false;
    ProgressBar progressBar;

    // fitur manager
    TextView txtTotalPegawai, txtTotalHadir, txtTotalBelumAbsen;
    /**
     * Base prefix for every endpoint in this class. Each request appends a path such as "/profile"
     * or "/absen" to it.
     */
    String API_URL = "https://app-server.example/api";
    /**
     * Static, so every instance of this fragment shares one client. Its callbacks run on OkHttp
     * worker threads, which is why every view update below is wrapped in runOnUiIfAlive.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    private File absenFotoFile = null;

    /**
     * Holds the preselected shift passed to PilihJamKerjaDialog. It is set from the cached
     * jam_kerja_id, from the profile response and from the dialog's selection. It stays null when
     * none of these has supplied a value.
     */
    private String selectedJamKerjaId; // default pake ini

    /**
     * Refilled by fetchJamKerjaList, first from the cache and then from the server. It is cleared
     * before each fill, so it holds one source's entries rather than both. openAbsen treats an
     * empty list as "no shifts".
     */
    private List<PilihJamKerjaDialog.JamKerja> jamKerjaList = new ArrayList<>(); // data list jkrja
    /**
     * Comes from the "lokasi_id" preference, with "1" when the key is absent. The profile response
     * overwrites it and may set it to "-". It is used as the location path segment and as the
     * upload's lokasi_id part.
     */
    private String lokasiId = ""; // id cabang

    /**
     * Each layout is wired in onCreateView to a fixed menu key that openMenu turns into an
     * activity or a fragment.
     */
    LinearLayout
            shortcutPresensi, shortcutPresensiPegawai, shortcutCutiPegawai,
            shortcutIzinPegawai, shortcutLemburPegawai, shortcutMasterPegawai, shortcutAbsenPegawai,
            shortcutCuti, shortcutIzin, shortcutLembur, shortcutLog,
            shortcutRekap, shortcutGaji, shortcutInfo;

    /**
     * This stays "non-shift" until loadProfile reads the cached value or the profile call succeeds.
     * An absen started earlier fetches jam kerja with this value.
     */
    private String statusShift = "non-shift";
    /**
     * Written only when the profile request succeeds. Until then it is "", so openAbsenBottomSheet
     * builds a namaNip such as " / 12345".
     */
    private String namaLengkap = "";

    /**
     * Lets a host activity receive menu keys. onAttach stores the host only when it implements
     * this interface.
     */
    public interface OnMenuShortcutListener {
        void onMenuShortcutSelected(String menu);
    }

    private OnMenuShortcutListener menuShortcutListener;

    /**
     * The cast is guarded by instanceof, so a host without the interface leaves
     * menuShortcutListener null instead of throwing.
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
        menuShortcutListener = null;
    }


    /**
     * Marshals work from OkHttp threads onto the main thread. The first check avoids posting at
     * all when the fragment is already detached. The inner check covers a detach between posting
     * and running. When either check fails, the action is dropped, not queued, so callers such as
     * fetchJamKerjaList's afterLoad simply never run. Activity.runOnUiThread runs the action at
     * once when it is already called on the main thread.
     */
    private void runOnUiIfAlive(Runnable action) {
        FragmentActivity activity = getActivity();
        if (activity != null && isAdded()) {
            activity.runOnUiThread(() -> {
                if (isAdded() && getActivity() != null) { //  double check saat UI thread udah jalan
                    action.run();
                }
            });
        }
    }

/**
 * Built on the first toast and reused afterwards. It has a single TextView child whose text is
 * replaced on each call.
 */
private LinearLayout toastLayout = null; // tampil Toast

    /**
     * Can be called from any thread because all view work goes through runOnUiIfAlive. Each call
     * creates a new short Toast that is centred on screen and shows the shared layout.
     */
    private void showCenterToast(String message) {
        runOnUiIfAlive(() -> {
            // buat sekali kalau masih null
            if (toastLayout == null) {
                toastLayout = new LinearLayout(requireContext());
                toastLayout.setPadding(50, 50, 50, 50);

                GradientDrawable shape = new GradientDrawable();
                shape.setColor(0xFF323232); // Warna background fixed
                shape.setCornerRadius(40);
                toastLayout.setBackground(shape);

                TextView toastText = new TextView(requireContext());
                toastText.setTextSize(20);
                toastText.setTextColor(0xFFFFFFFF); // Teks putih fixed
                toastText.setGravity(Gravity.CENTER);
                toastLayout.addView(toastText);
            }

            // update text sesuai pesan terbaru
            TextView tv = (TextView) toastLayout.getChildAt(0);
            tv.setText(message);

            Toast toast = new Toast(requireContext());
            toast.setView(toastLayout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_dashboard_admin, container, false);

        imgAvatar = v.findViewById(R.id.imgAvatar);

        txtNama = v.findViewById(R.id.txtNama);
        txtNip = v.findViewById(R.id.txtNip);
        txtCorp = v.findViewById(R.id.txtCorp);
        txtLokasi = v.findViewById(R.id.txtLokasi);
        txtDivisi = v.findViewById(R.id.txtDivisi);
        txtShift = v.findViewById(R.id.txtShift);
        txtNamaShift = v.findViewById(R.id.txtNamaShift);
        txtJabatan = v.findViewById(R.id.txtJabatan);

        edtdate = v.findViewById(R.id.edtdate);

        txtSisaCuti = v.findViewById(R.id.txtSisaCuti);
        txtCutiTerpakai = v.findViewById(R.id.txtCutiTerpakai);
        txtSisaIzin = v.findViewById(R.id.txtSisaIzin);
        txtTotalAbsen = v.findViewById(R.id.txtTotalAbsen);

        btnAbsenIn = v.findViewById(R.id.btnAbsenIn);
        btnAbsenOut = v.findViewById(R.id.btnAbsenOut);

        // Inisialisasi shortcut
        shortcutPresensi = v.findViewById(R.id.shortcutPresensi);
        shortcutPresensiPegawai = v.findViewById(R.id.shortcutPresensiPegawai);
        shortcutCutiPegawai = v.findViewById(R.id.shortcutCutiPegawai);
        shortcutIzinPegawai = v.findViewById(R.id.shortcutIzinPegawai);
        shortcutLemburPegawai = v.findViewById(R.id.shortcutLemburPegawai);
        shortcutMasterPegawai = v.findViewById(R.id.shortcutMasterPegawai);

        shortcutAbsenPegawai = v.findViewById(R.id.shortcutAbsenPegawai);
        shortcutCuti = v.findViewById(R.id.shortcutCuti);
        shortcutIzin = v.findViewById(R.id.shortcutIzin);
        shortcutLembur = v.findViewById(R.id.shortcutLembur);
        shortcutLog = v.findViewById(R.id.shortcutLog);
        shortcutRekap = v.findViewById(R.id.shortcutRekap);
        shortcutGaji = v.findViewById(R.id.shortcutGaji);
        shortcutInfo = v.findViewById(R.id.shortcutInfo);

        progressBar = v.findViewById(R.id.progressBar);

        // fitur manager
        txtTotalPegawai = v.findViewById(R.id.txtTotalPegawai);
        txtTotalHadir = v.findViewById(R.id.txtTotalHadir);
        txtTotalBelumAbsen = v.findViewById(R.id.txtTotalBelumAbsen);

        LinearLayout layoutSummary = v.findViewById(R.id.layoutSummary);

        // Tapping the staff summary panel opens the daily attendance list activity.
        layoutSummary.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), AbsenHarianListActivity.class);
            startActivity(intent);
        });

        LinearLayout layoutMenuRole = v.findViewById(R.id.layoutMenuRole);
        LinearLayout layoutRoleMenu = v.findViewById(R.id.layoutRoleMenu);
        TextView txtArrow = v.findViewById(R.id.txtArrow);

        // Set status awal
            layoutRoleMenu.setVisibility(View.GONE);
            txtArrow.setText("▼");

            // Toggles between VISIBLE and GONE on each tap, so the menu takes no space when
            // collapsed.
            layoutMenuRole.setOnClickListener(view -> {
                if (layoutRoleMenu.getVisibility() == View.VISIBLE) {
                layoutRoleMenu.setVisibility(View.GONE);
                txtArrow.setText("▼");
            } else {
                layoutRoleMenu.setVisibility(View.VISIBLE);
                txtArrow.setText("▲");
            }
        });

        TextView tvVersion = v.findViewById(R.id.tv_version);
        // Used as the label when the package lookup throws. Otherwise it is replaced by the
        // installed versionName.
        String versionName = "1.0.0";
        try {
            PackageInfo pInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tvVersion.setText("App Absensi V" + versionName);

        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        token = prefs.getString("token", "");
        // This and loadProfile both fall back to "1" when no location id has been cached.
        lokasiId = prefs.getString("lokasi_id", "1");

        // The guard and the disabling happen before openAbsen so that a quick second tap, on
        // either button, cannot start a parallel chain. The progress bar stays up until one of the
        // release paths described at isAbsenProcessing runs.
        btnAbsenIn.setOnClickListener(v1 -> {
            if (isAbsenProcessing) return;
            isAbsenProcessing = true;

            // disable button
            btnAbsenIn.setEnabled(false);
            btnAbsenOut.setEnabled(false);

            progressBar.setVisibility(View.VISIBLE);
            openAbsen("in");
        });

        // Same lock sequence as the IN button, with type "out" passed down the chain to the bottom
        // sheet and the upload.
        btnAbsenOut.setOnClickListener(v1 -> {
            if (isAbsenProcessing) return;
            isAbsenProcessing = true;

            btnAbsenIn.setEnabled(false);
            btnAbsenOut.setEnabled(false);

            progressBar.setVisibility(View.VISIBLE);
            openAbsen("out");
        });


        // Klik shortcut
        shortcutPresensi.setOnClickListener(view -> openMenu("presensi"));
        shortcutPresensiPegawai.setOnClickListener(view -> openMenu("presensi pegawai"));
        shortcutCutiPegawai.setOnClickListener(view -> openMenu("cuti pegawai"));
        shortcutMasterPegawai.setOnClickListener(view -> openMenu("master pegawai"));

        shortcutAbsenPegawai.setOnClickListener(view -> openMenu("absen pegawai"));
        shortcutIzinPegawai.setOnClickListener(view -> openMenu("izin pegawai"));
        shortcutLemburPegawai.setOnClickListener(view -> openMenu("lembur pegawai"));
        shortcutCuti.setOnClickListener(view -> openMenu("cuti"));
        shortcutIzin.setOnClickListener(view -> openMenu("izin"));
        shortcutLembur.setOnClickListener(view -> openMenu("lembur"));
        shortcutLog.setOnClickListener(view -> openMenu("log"));
        shortcutRekap.setOnClickListener(view -> openMenu("rekap"));
        shortcutGaji.setOnClickListener(view -> openMenu("gaji"));
        shortcutInfo.setOnClickListener(view -> openMenu("info"));

        // Opens a full-screen preview of the cached avatar.
        imgAvatar.setOnClickListener(v1 -> showAvatarPopup());

        // disable dlu absen
        btnAbsenIn.setEnabled(false);
        btnAbsenOut.setEnabled(false);

        //edtdate
        SimpleDateFormat tanggalFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault());
        SimpleDateFormat jamFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        String tanggalSekarang = tanggalFormat.format(new Date());
        String jamSekarang = jamFormat.format(new Date());

        // The first paint puts the time on a second line, while timeUpdater joins date and time
        // with a space. After the first tick the label therefore shows one line.
        edtdate.setText(tanggalSekarang + "\n" + jamSekarang);

        // Re-posts itself every 1000 ms on handler. onDestroyView removes it, which keeps the loop
        // from outliving the view.
        timeUpdater = new Runnable() {
            @Override
            public void run() {
                String tgl = tanggalFormat.format(new Date());
                String jam = jamFormat.format(new Date());
                edtdate.setText(tgl + " " + jam);
                handler.postDelayed(this, 1000); // Ulangi setiap 1 detik
            }
        };
        handler.post(timeUpdater); // Mulai runnable

        NestedScrollView scrollView = v.findViewById(R.id.scrollView);
        // The bottom navigation belongs to the host activity, not to this fragment's layout.
        BottomNavigationView bottomNav = requireActivity().findViewById(R.id.bottom_navigation);

        // Tambahkan padding bawah sesuai tinggi bottom nav
        bottomNav.post(() -> {
            if (!isAdded()) return;
            int navHeight = bottomNav.getHeight();
            scrollView.setPadding(0, 0, 0, navHeight);
        });

        // Load semua data
        loadProfile();
        loadSummary();
        loadCutiTerpakai();
        loadAbsenToday();
        loadAbsenpegawaiSummary();

        return v;
    }

    /**
     * Reads the avatar URL cached by loadProfile. An empty value or "-" counts as no avatar and
     * shows ic_user. A tap anywhere on the full-screen content dismisses the dialog.
     */
    private void showAvatarPopup() {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String avatarUrl = prefs.getString("avatar_url", "");

        Dialog dialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        View popupView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_avatar_popup, null);
        ImageView imgAvatarPopup = popupView.findViewById(R.id.imgAvatarPopup);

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

        dialog.setContentView(popupView);

        popupView.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Ngambil data jam kerja dari API berdasarkan status_shift dan load jamKerjaList
     * Final agar bisa dipakai di inner class
     */
    private void fetchJamKerjaList(final String statusShift, final Runnable afterLoad) {
        // The cached list is loaded into jamKerjaList synchronously before the request, so
        // afterLoad still sees the last known shifts when the network fails. afterLoad is
        // scheduled through runOnUiIfAlive on every outcome: failure, non-2xx response, success
        // and parse error.
        Context context = requireContext();
        SharedPreferences prefs = context.getSharedPreferences("app_session", Context.MODE_PRIVATE);
        // There is one cache entry per shift status, for example "jam_kerja_list_non-shift", so
        // lists for different statuses do not overwrite each other.
        String cacheKey = "jam_kerja_list_" + statusShift;
        String cachedData = prefs.getString(cacheKey, null);

        if (cachedData != null) {
            try {
                // The cache stores only the bare array, so it is wrapped in an object to reuse the
                // same "data" lookup as the server response.
                JSONObject jsonObject = new JSONObject("{\"data\":" + cachedData + "}");
                JSONArray arr = jsonObject.getJSONArray("data");
                // Clearing first means the cache replaces, rather than extends, the list. If an
                // entry fails to parse, the entries read before it remain.
                jamKerjaList.clear();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    jamKerjaList.add(new PilihJamKerjaDialog.JamKerja(
                            obj.getString("id"),
                            obj.getString("nama_shift"),
                            obj.getString("jam_masuk"),
                            obj.getString("jam_pulang"),
                            obj.getString("status_shift")
                    ));
                }
            } catch (Exception e) {
                android.util.Log.e("Dashboard", "Parse jam kerja dari cache gagal: " + e.getMessage());
            }
        }

        HttpUrl.Builder builder = HttpUrl.parse(API_URL + "/jam-kerja-list").newBuilder();
        // addQueryParameter encodes the value, so a status containing spaces or symbols is sent
        // intact.
        builder.addQueryParameter("status_shift", statusShift);

        Request request = new Request.Builder()
                .url(builder.build())
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                android.util.Log.e("Dashboard", "Gagal fetch jam kerja: " + e.getMessage());
                runOnUiIfAlive(afterLoad);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    android.util.Log.e("Dashboard", "Response jam kerja tidak sukses: " + response.code());
                    runOnUiIfAlive(afterLoad);
                    return;
                }

                try {
                    String body = response.body().string();
                    JSONObject json = new JSONObject(body);
                    JSONArray arr = json.getJSONArray("data");


                    // Only the "data" array is cached. This matches the wrapping done when the
                    // cache is read back.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(cacheKey, arr.toString());
                    editor.apply();

                    // The server list then replaces whatever the cache put in jamKerjaList before
                    // the request.
                    jamKerjaList.clear();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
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
                    android.util.Log.e("Dashboard", "Parse jam kerja gagal: " + e.getMessage());
                    runOnUiIfAlive(afterLoad);
                }
            }
        });
    }


    // ini buat fitur manager
    private void loadAbsenpegawaiSummary() {
        // This staff summary has no cache. The progress bar is hidden on failure and on any
        // response, and a parse failure leaves the three counters at their previous text.
        progressBar.setVisibility(View.VISIBLE);

        Request request = new Request.Builder()
                .url(API_URL + "/admin/summary")
                .addHeader("Authorization", "Bearer " + token)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiIfAlive(() -> progressBar.setVisibility(View.GONE));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // ResponseBody.string() reads the whole body and closes it. Here it happens before
                // the status check, so the body is consumed even on an error status.
                String jsonString = response.body().string();
                runOnUiIfAlive(() -> progressBar.setVisibility(View.GONE));
                if (response.isSuccessful()) {
                    try {
                        Gson gson = new Gson();
                        // Gson maps the JSON keys onto SummaryModel's fields by name. The "" +
                        // concatenation turns the numeric counts into display text.
                        SummaryModel s = gson.fromJson(jsonString, SummaryModel.class);
                        runOnUiIfAlive(() -> {
                            txtTotalPegawai.setText("" + s.total_pegawai);
                            txtTotalHadir.setText("" + s.total_hadir);
                            txtTotalBelumAbsen.setText("" + s.total_belum_absen);
                        });
                    } catch (Exception e) {
                        android.util.Log.e("Dashboard", "Parse summary gagal: " + e.getMessage());
                    }
                }
            }
        });
    }


    private void loadProfile() {
        // Works in two phases. It paints and caches nothing new from the preferences at once and
        // re-enables the absen buttons, then requests /profile. On success it writes every field
        // back to the preferences and repaints. The cached phase uses ic_user as its avatar
        // placeholder, while the server phase uses flow_absen.
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);

        // Reloaded here as well because refreshDashboard calls this method again after each absen
        // sheet closes.
        lokasiId = prefs.getString("lokasi_id", "1");
        // Passing the field as the default keeps its current value, "non-shift" at first, when
        // nothing is cached.
        this.statusShift = prefs.getString("status_shift", this.statusShift);

        String namaLengkap = prefs.getString("nama_lengkap", "-");
        String nip = prefs.getString("nip", "-");
        String corp = prefs.getString("corp", "-");
        String lokasi = prefs.getString("lokasi", "-");
        String divisi = prefs.getString("divisi", "-");
        String jabatan = prefs.getString("jabatan", "-");
        // This shadows the field statusShift, which already took the cached value above, and
        // only feeds the cached display.
        String statusShift = prefs.getString("status_shift", "-");
        String namaShift = prefs.getString("nama_shift", "-");
        // A null default leaves selectedJamKerjaId null when no shift id has been cached, so the
        // dialog opens without a preselection.
        String jamKerjaId = prefs.getString("jam_kerja_id", null);
        String avatarUrl = prefs.getString("avatar_url", "");

        runOnUiIfAlive(() -> {
            txtNama.setText(namaLengkap.toUpperCase());
            txtNip.setText(nip.toUpperCase());
            txtCorp.setText(("Unit Kerja : " + corp).toUpperCase());
            txtLokasi.setText(("Lokasi : " + lokasi).toUpperCase());
            txtDivisi.setText(("Divisi : " + divisi).toUpperCase());
            txtJabatan.setText(("Jabatan : " + jabatan).toUpperCase());
            txtShift.setText(("Shift : " + statusShift).toUpperCase());
            txtNamaShift.setText(("Jam Kerja : " + namaShift).toUpperCase());

            selectedJamKerjaId = jamKerjaId;

            if (avatarUrl != null && !avatarUrl.isEmpty() && !avatarUrl.equals("-")) {
                Glide.with(requireContext())
                        .load(avatarUrl)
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

        // Hidden again in both the failure and the response callbacks.
        runOnUiIfAlive(() -> progressBar.setVisibility(View.VISIBLE));


        Request request = new Request.Builder()
                .url(API_URL + "/profile")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                android.util.Log.e("Dashboard", "Gagal profile: " + e.getMessage());
                runOnUiIfAlive(() -> progressBar.setVisibility(View.GONE));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check, so it is consumed and closed on every
                // response.
                String body = response.body().string();
                runOnUiIfAlive(() -> progressBar.setVisibility(View.GONE));
                if (!response.isSuccessful()) {
                    android.util.Log.e("Dashboard", "Profile tidak sukses: " + response.code());
                    return;
                }

                try {
                    JsonObject jsonObject = JsonParser.parseString(body).getAsJsonObject();

                    // Accepts both a bare profile object and one wrapped in a "user" key.
                    if (jsonObject.has("user")) {
                        jsonObject = jsonObject.getAsJsonObject("user");
                    }

                    SharedPreferences.Editor editor = prefs.edit();

                    // The fields below are assigned on the OkHttp thread before the UI post runs,
                    // so any absen started afterwards already uses the server values.
                    String nama = getOrDash(jsonObject, "nama_lengkap");
                    DashboardAdminFragment.this.namaLengkap = nama;
                    String nip = getOrDash(jsonObject, "nip");
                    String corp = getOrDash(jsonObject, "corp");
                    String lokasi = getOrDash(jsonObject, "lokasi");
                    // Becomes "-" when the key is missing or null. That value is persisted and
                    // later used as the location id by ambilDetailLokasi and uploadAbsen.
                    lokasiId = getOrDash(jsonObject, "lokasi_id");
                    String divisi = getOrDash(jsonObject, "divisi");
                    String jabatan = getOrDash(jsonObject, "jabatan");
                    String status = getOrDash(jsonObject, "status_shift");
                    DashboardAdminFragment.this.statusShift = status;

                    String namaShift = "-";
                    // A missing or null jam_kerja gives "-", the same result getOrDash would give.
                    if (jsonObject.has("jam_kerja") && !jsonObject.get("jam_kerja").isJsonNull()) {
                        namaShift = jsonObject.get("jam_kerja").getAsString();
                    }

                    String jamKerjaId = null;
                    if (jsonObject.has("jam_kerja_id") && !jsonObject.get("jam_kerja_id").isJsonNull()) {
                        jamKerjaId = jsonObject.get("jam_kerja_id").getAsString();
                    }

                    // Unlike the other fields, a missing avatar is stored as "" rather than "-".
                    // Both values select the default image.
                    String avatarUrl = "";
                    if (jsonObject.has("avatar_url") && !jsonObject.get("avatar_url").isJsonNull()) {
                        avatarUrl = jsonObject.get("avatar_url").getAsString();
                    }

                    editor.putString("nama_lengkap", nama);
                    editor.putString("nip", nip);
                    editor.putString("corp", corp);
                    editor.putString("lokasi", lokasi);
                    editor.putString("lokasi_id", lokasiId);
                    editor.putString("divisi", divisi);
                    editor.putString("jabatan", jabatan);
                    editor.putString("status_shift", status);
                    editor.putString("nama_shift", namaShift);
                    // SharedPreferences treats a null value as a removal, so a null jam_kerja_id
                    // clears the key and later cached reads get their null default.
                    editor.putString("jam_kerja_id", jamKerjaId);
                    editor.putString("avatar_url", avatarUrl);
                    editor.apply();
                    // These copies are effectively final because the lambda below cannot capture
                    // the reassigned locals.
                    String finalNamaShift = namaShift;

                    String finalJamKerjaId = jamKerjaId;
                    String finalAvatarUrl = avatarUrl;

                    runOnUiIfAlive(() -> {
                        txtNama.setText(nama.toUpperCase());
                        txtNip.setText(nip.toUpperCase());
                        txtCorp.setText(("Unit Kerja : " + corp).toUpperCase());
                        txtLokasi.setText(("Lokasi : " + lokasi).toUpperCase());
                        txtDivisi.setText(("Divisi : " + divisi).toUpperCase());
                        txtJabatan.setText(("Jabatan : " + jabatan).toUpperCase());
                        txtShift.setText(("Shift : " + status).toUpperCase());
                        txtNamaShift.setText(("Jam Kerja : " + finalNamaShift).toUpperCase());

                        if (finalAvatarUrl != null && !finalAvatarUrl.isEmpty() && !finalAvatarUrl.equals("-")) {
                            android.util.Log.d("AVATAR_URL", finalAvatarUrl);
                            Glide.with(requireContext())
                                    .load(finalAvatarUrl)
                                    .placeholder(R.drawable.flow_absen)
                                    .error(R.drawable.flow_absen)
                                    .circleCrop()
                                    .into(imgAvatar);
                        } else {
                            android.util.Log.d("AVATAR_URL", "Avatar kosong atau null, pakai default.");
                            Glide.with(requireContext())
                                    .load(R.drawable.flow_absen)
                                    .circleCrop()
                                    .into(imgAvatar);
                        }

                        selectedJamKerjaId = finalJamKerjaId;

                        btnAbsenIn.setEnabled(true);
                        btnAbsenOut.setEnabled(true);
                    });
                } catch (Exception e) {
                    android.util.Log.e("Dashboard", "Parse profile gagal: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns "-" for a missing key or a JSON null, and otherwise the element as a string. For
     * example, {"nip":null} gives "-" and {"nip":123} gives "123". An object or array value makes
     * getAsString throw, and the caller's catch handles that.
     */
    private String getOrDash(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : "-";
    }


    /**
     * Shows the cached leave, permission and attendance totals, then replaces them from
     * /pegawai/summary. The values are expected under a "data" object. A missing data object or
     * key throws inside the try, so only a log is written and the cached text stays.
     */
    private void loadSummary() {

        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String cachedCuti = prefs.getString("sisa_cuti", "-");
        String cachedIzin = prefs.getString("sisa_izin", "-");
        String cachedAbsen = prefs.getString("total_absen", "-");

        runOnUiIfAlive(() -> {
            txtSisaCuti.setText(cachedCuti);
            txtSisaIzin.setText(cachedIzin);
            txtTotalAbsen.setText(cachedAbsen);
        });


        Request request = new Request.Builder().url(API_URL + "/pegawai/summary").addHeader("Authorization", "Bearer " + token).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                android.util.Log.e("Dashboard", "Gagal summary: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    android.util.Log.e("Dashboard", "Summary tidak sukses: " + response.code());
                    return;
                }

                try {
                    JsonObject jsonObject = JsonParser.parseString(body).getAsJsonObject();
                    JsonObject data = jsonObject.getAsJsonObject("data");

                    String sisaCuti = data.get("sisa_cuti").getAsString();
                    String sisaIzin = data.get("sisa_izin").getAsString();
                    String totalAbsen = data.get("total_absen").getAsString();

                    // requireContext is called on the OkHttp thread. If the fragment has detached
                    // in the meantime it throws, the catch logs the error, and nothing is cached
                    // or shown.
                    SharedPreferences.Editor editor = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE).edit();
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
                    android.util.Log.e("Dashboard", "Parse summary gagal: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Shows and refreshes used and remaining leave. This method and loadSummary both write
     * "sisa_cuti" and txtSisaCuti, so whichever response arrives last decides what is displayed.
     * Here the keys are read from the top level, not from "data".
     */
    private void loadCutiTerpakai() {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String cachedTerpakai = prefs.getString("cuti_terpakai", "-");
        String cachedSisa = prefs.getString("sisa_cuti", "-");

        runOnUiIfAlive(() -> {
            txtCutiTerpakai.setText(cachedTerpakai);
            txtSisaCuti.setText(cachedSisa);
        });

        Request request = new Request.Builder().url(API_URL + "/pegawai/cuti-summary").addHeader("Authorization", "Bearer " + token).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                android.util.Log.e("Dashboard", "Gagal cuti summary: " + e.getMessage());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    android.util.Log.e("Dashboard", "Cuti summary tidak sukses: " + response.code());
                    return;
                }
                try {
                    JsonObject jsonObject = JsonParser.parseString(body).getAsJsonObject();
                    // has() is true for a key with a JSON null value, and getAsString then throws.
                    // The catch only logs, so the cached values stay on screen.
                    String terpakai = jsonObject.has("cuti_terpakai") ? jsonObject.get("cuti_terpakai").getAsString() : "-";
                    String sisa = jsonObject.has("sisa_cuti") ? jsonObject.get("sisa_cuti").getAsString() : "-";
                    SharedPreferences.Editor editor = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE).edit();
                    editor.putString("cuti_terpakai", terpakai);
                    editor.putString("sisa_cuti", sisa);
                    editor.apply();

                    runOnUiIfAlive(() -> {
                        txtCutiTerpakai.setText(terpakai);
                        txtSisaCuti.setText(sisa);
                    });
                } catch (Exception e) {
                    android.util.Log.e("Dashboard", "Parse cuti summary gagal: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Labels the two buttons with today's check-in and check-out times, first from the cache and
     * then from /pegawai/absen-today.
     */
    private void loadAbsenToday() {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String cachedIn = prefs.getString("absen_in_today", "-");
        String cachedOut = prefs.getString("absen_out_today", "-");

        runOnUiIfAlive(() -> {
            // Only the first five characters are shown. For example, "08:15:30" becomes "08:15",
            // while "-" and other values shorter than five characters are shown whole.
            btnAbsenIn.setText("🔒IN\n" + (cachedIn.length() >= 5 ? cachedIn.substring(0, 5) : cachedIn));
            btnAbsenOut.setText("🔓OUT\n" + (cachedOut.length() >= 5 ? cachedOut.substring(0, 5) : cachedOut));
        });

        Request request = new Request.Builder().url(API_URL + "/pegawai/absen-today").addHeader("Authorization", "Bearer " + token).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                android.util.Log.e("Dashboard", "Gagal absen today: " + e.getMessage());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    android.util.Log.e("Dashboard", "Absen today tidak sukses: " + response.code());
                    return;
                }
                try {
                    JsonObject jsonObject = JsonParser.parseString(body).getAsJsonObject();
                    // Missing or JSON-null times become "-". That value is cached and shown as is.
                    String inTime = jsonObject.has("in") && !jsonObject.get("in").isJsonNull() ? jsonObject.get("in").getAsString() : "-";
                    String outTime = jsonObject.has("out") && !jsonObject.get("out").isJsonNull() ? jsonObject.get("out").getAsString() : "-";

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("absen_in_today", inTime);
                    editor.putString("absen_out_today", outTime);
                    editor.apply();

                    String finalInTime = inTime;
                    String finalOutTime = outTime;

                    runOnUiIfAlive(() -> {
                        btnAbsenIn.setText("🔒IN\n" + (finalInTime.length() >= 5 ? finalInTime.substring(0, 5) : finalInTime));
                        btnAbsenOut.setText("🔓OUT\n" + (finalOutTime.length() >= 5 ? finalOutTime.substring(0, 5) : finalOutTime));
                    });

                } catch (Exception e) {
                    android.util.Log.e("Dashboard", "Parse absen today gagal: " + e.getMessage());
                }
            }
        });
    }

    private void openAbsen(String type) {
        // Uses statusShift as it stands at the moment of the click. The callback runs on the main
        // thread, which is why it can touch views and show dialogs directly.
        fetchJamKerjaList(statusShift, () -> {
            // If the list is empty, no dialog is created and no dismiss listener runs, so the
            // buttons and isAbsenProcessing are released here.
            if (jamKerjaList.isEmpty()) {
                showCenterToast("Jam kerja belum tersedia!");
                progressBar.setVisibility(View.GONE);
                btnAbsenIn.setEnabled(true);
                btnAbsenOut.setEnabled(true);
                isAbsenProcessing = false;
                return;
            }

            // The current selectedJamKerjaId is passed as the dialog's preselection. A choice
            // stores the new id before the chain moves on to the location and time lookups.
            PilihJamKerjaDialog dialog = new PilihJamKerjaDialog(jamKerjaList, new PilihJamKerjaDialog.Listener() {
                @Override
                public void onJamKerjaSelected(String jamKerjaId, String namaShift, String jamMasuk, String jamKeluar) {
                    selectedJamKerjaId = jamKerjaId;
                    openAbsenBottomSheet(type, jamKerjaId);
                }
            }, selectedJamKerjaId);

            // aktifin button lagi kalau dialog ditutup
            dialog.setOnDismissListener(() -> {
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

    private void openAbsenBottomSheet(String type, String jamKerjaId) {
        // The NIP is taken from the displayed text, which is the uppercased value from
        // loadProfile, not the raw stored one.
        String nip = txtNip.getText().toString();
        // For example, namaLengkap "Budi" with NIP "12345" gives "Budi / 12345".
        String namaNip = namaLengkap + " / " + nip;

        // The sheet opens only after the location lookup and then the server-time lookup both
        // finish, in that order. A failed location lookup shows its message as a toast and the
        // sheet is not opened.
        ambilDetailLokasi(lokasiId, new LokasiDetailCallback() {
            @Override
            public void onSukses(LokasiModel lokasi) {
                getServerDatetime(datetime -> {
                    BottomSheetAbsen bottomSheet = new BottomSheetAbsen(type, datetime, namaNip, lokasiId, token, jamKerjaId, lokasi);
                    bottomSheet.setAbsenListener(DashboardAdminFragment.this);

                    // Closing the sheet releases the absen lock and reloads the personal panels,
                    // so the button times and counters reflect a new check-in.
                    bottomSheet.setOnAbsenSheetDismissListener(() -> {
                        runOnUiIfAlive(() -> {
                            progressBar.setVisibility(View.GONE);
                            btnAbsenIn.setEnabled(true);
                            btnAbsenOut.setEnabled(true);
                            isAbsenProcessing = false;
                        });
                        // tambahin refresh data dashboard setelah bottomsheet ditutup
                        refreshDashboard();
                    });

                    bottomSheet.show(getParentFragmentManager(), "BottomSheetAbsen");
                });
            }

            @Override
            public void onFailed(String msg) {
                showCenterToast(msg);
            }
        });
    }

    /**
     * Called through runOnUiIfAlive, so implementations run on the main thread.
     */
    private interface OnServerDatetimeCallback {

        void onResult(String datetime);
    }

    // get server time
    private void getServerDatetime(OnServerDatetimeCallback callback) {
        Request request = new Request.Builder().url(API_URL + "/server-time").addHeader("Authorization", "Bearer " + token).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                android.util.Log.e("Dashboard", "Gagal get server time: " + e.getMessage());
                runOnUiIfAlive(() -> {
                    String fallback = getLocalDatetime();
                    callback.onResult(fallback);
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    android.util.Log.e("Dashboard", "Get server time tidak sukses: " + response.code());
                    runOnUiIfAlive(() -> {
                        String fallback = getLocalDatetime();
                        callback.onResult(fallback);
                    });
                    return;
                }
                String body = response.body().string();
                try {
                    JsonObject jsonObject = JsonParser.parseString(body).getAsJsonObject();
                    String datetime = jsonObject.has("datetime") ? jsonObject.get("datetime").getAsString() : getLocalDatetime();
                    runOnUiIfAlive(() -> callback.onResult(datetime));
                } catch (Exception e) {
                    android.util.Log.e("Dashboard", "Parse server time gagal: " + e.getMessage());
                    runOnUiIfAlive(() -> {
                        String fallback = getLocalDatetime();
                        callback.onResult(fallback);
                    });
                }
            }
        });
    }

    // fallback ke waktu lokal pegawai
    private String getLocalDatetime() {
        // Uses the device clock and locale in day-month-year order with 24-hour minutes. This may
        // differ from the format the server returns.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Called by BottomSheetAbsen with everything it captured. This method only forwards it to
     * submitAbsen.
     */
    @Override
    public void onSubmitAbsen(
            File file,
            File backupFoto,
            String tipe,
            String namaNip,
            String latitude,
            String longitude,
            String radius,
            String lokasiId,
            String jamKerjaId
    ) {
        submitAbsen(file, backupFoto, tipe, namaNip, latitude, longitude, radius, lokasiId, jamKerjaId);
    }

    private void submitAbsen(
            File file,
            File backupFoto,
            String tipe,
            String namaNip,
            String latitude,
            String longitude,
            String radius,
            String lokasiId,
            String jamKerjaId
    ) {
        // Convert String ke double
        double lat = Double.parseDouble(latitude);
        double lng = Double.parseDouble(longitude);
        double rad = Double.parseDouble(radius);

        uploadAbsen(file, tipe, jamKerjaId, lat, lng, rad);
    }


    /**
     * Posts the absen as a multipart form. The NIP comes from the displayed text, the lokasi_id
     * from the field, and each coordinate is written with String.valueOf, for example 100.0
     * becomes "100.0". Every outcome clears the absen lock on the main thread. A successful status
     * also reloads today's times, and the open sheet is dismissed one second after the response.
     */
    private void uploadAbsen(File foto, String tipe, String jamKerjaId, double latitude, double longitude, double radius) {
        runOnUiIfAlive(() -> progressBar.setVisibility(View.VISIBLE));

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("nip", txtNip.getText().toString())
                .addFormDataPart("tipe", tipe)
                .addFormDataPart("lokasi_id", lokasiId)
                .addFormDataPart("latitude", String.valueOf(latitude))
                .addFormDataPart("longitude", String.valueOf(longitude))
                .addFormDataPart("radius", String.valueOf(radius))
                .addFormDataPart("jam_kerja_id", jamKerjaId);
        // kalau ada file foto, upload
        if (foto != null && foto.exists()) {
            // The part is always labelled image/jpeg, whatever the file's real format.
            builder.addFormDataPart("foto", foto.getName(), RequestBody.create(foto, okhttp3.MediaType.parse("image/jpeg")));
        }

        RequestBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(API_URL + "/absen")
                .addHeader("Authorization", "Bearer " + token)
                .post(formBody)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                android.util.Log.e("Dashboard", "Upload absen gagal: " + e.getMessage());
                runOnUiIfAlive(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("❌Gagal mengirim absen: " + e.getMessage());
                    btnAbsenIn.setEnabled(true);
                    btnAbsenOut.setEnabled(true);
                    isAbsenProcessing = false;
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the worker thread because string() blocks while it reads
                // from the network.
                final String respBody = response.body().string();

                runOnUiIfAlive(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnAbsenIn.setEnabled(true);
                    btnAbsenOut.setEnabled(true);
                    isAbsenProcessing = false;
                    // Any response, including an error status, has its body parsed here. A body
                    // that is not JSON goes to the generic failure toast even when the status is
                    // 2xx.
                    try {
                        JsonObject resp = JsonParser.parseString(respBody).getAsJsonObject();
                        // The server's "message" is shown when present. Otherwise the whole raw
                        // body becomes the toast text.
                        String message = resp.has("message") ? resp.get("message").getAsString() : respBody;

                        showCenterToast(message);

                        if (response.isSuccessful()) {
                            loadAbsenToday();  // sukses baru update UI button
                        }

                        // Looks the sheet up by the same tag used when openAbsenBottomSheet showed
                        // it.
                        androidx.fragment.app.Fragment fragment = getParentFragmentManager().findFragmentByTag("BottomSheetAbsen");
                        if (fragment instanceof BottomSheetAbsen) {
                            // This Handler is created inside the UI post, so it uses the main
                            // Looper and the dismissal runs on the main thread after 1000 ms.
                            new Handler().postDelayed(() -> {
                                ((BottomSheetAbsen) fragment).dismiss();
                            }, 1000);  // tunggu 1 detik
                        }

                    } catch (Exception e) {
                        android.util.Log.e("Dashboard", "Parse absen upload gagal: " + e.getMessage());
                        showCenterToast("❌ Absen Gagal !!!");
                    }
                });
            }
        });
    }

    /**
     * Both methods are invoked through runOnUiIfAlive, so handlers run on the main thread and may
     * touch views.
     */
    public interface LokasiDetailCallback {


        void onSukses(LokasiModel lokasi);

        void onFailed(String error);
    }

    // Parsing data lokasi dari JSON
    private LokasiModel parseLokasiFromJson(String json) throws Exception {
        org.json.JSONObject obj = new org.json.JSONObject(json);
        LokasiModel model = new LokasiModel();
        model.id = obj.optInt("id", 0);
        model.nama = obj.optString("nama", "");
        model.lat = obj.optDouble("lat", 0.0);
        model.lng = obj.optDouble("lng", 0.0);
        model.radius = obj.optDouble("radius", 100.0);
        model.koordinat_tambahan = new ArrayList<>();
        if (obj.has("koordinat_tambahan")) {
            JSONArray tambahanArray = obj.getJSONArray("koordinat_tambahan");
            for (int i = 0; i < tambahanArray.length(); i++) {
                org.json.JSONObject koordinatObj = tambahanArray.getJSONObject(i);
                LokasiModel.KoordinatTambahan tambahan = new LokasiModel.KoordinatTambahan();
                tambahan.id = koordinatObj.optInt("id", 0);
                tambahan.lat = koordinatObj.optDouble("lat", 0.0);
                tambahan.lng = koordinatObj.optDouble("lng", 0.0);
                tambahan.radius = koordinatObj.optDouble("radius", 100.0);
                model.koordinat_tambahan.add(tambahan);
            }
        }
        return model;
    }

    /**
     * Tries the network first and falls back to the cached raw body under "lokasi_detail_<id>".
     * This is the reverse of fetchJamKerjaList, which reads its cache before the request. The
     * cache is consulted only on connection failure or a parsing error. A non-2xx status goes
     * straight to onFailed.
     */
    private void ambilDetailLokasi(String lokasiId, LokasiDetailCallback callback) {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String detailKey = "lokasi_detail_" + lokasiId;  // cache key lokasi dashboard

        String url = API_URL + "/lokasi/" + lokasiId;

        Request request = new Request.Builder().url(url).addHeader("Authorization", "Bearer " + token).build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                android.util.Log.e("Dashboard", "Lokasi gagal: " + e.getMessage());

                // Ambil dari cache kalau gagal
                String cachedData = prefs.getString(detailKey, null);
                if (cachedData != null) {
                    try {
                        LokasiModel lokasi = parseLokasiFromJson(cachedData);
                        runOnUiIfAlive(() -> callback.onSukses(lokasi));
                    } catch (Exception ex) {
                        android.util.Log.e("Dashboard", "Parse cache lokasi gagal: " + ex.getMessage());
                        runOnUiIfAlive(() -> callback.onFailed("❌Gagal ambil lokasi dan cache invalid: " + ex.getMessage()));
                    }
                } else {
                    runOnUiIfAlive(() -> callback.onFailed("❌Gagal ambil lokasi: " + e.getMessage()));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    android.util.Log.e("Dashboard", "Lokasi tidak sukses: " + response.code());
                    runOnUiIfAlive(() -> callback.onFailed("❌Gagal ambil lokasi, code: " + response.code()));
                    return;
                }
                try {
                    String body = response.body().string();
                    // The raw body is cached before it is parsed. If reading the body throws
                    // first, the previous cache is untouched and the fallback below can still use
                    // it.
                    prefs.edit().putString(detailKey, body).apply();  // Simpan cache lokasi

                    LokasiModel lokasi = parseLokasiFromJson(body);
                    runOnUiIfAlive(() -> callback.onSukses(lokasi));
                } catch (Exception e) {
                    android.util.Log.e("Dashboard", "Parse lokasi gagal: " + e.getMessage());

                    String cachedData = prefs.getString(detailKey, null);
                    if (cachedData != null) {
                        try {
                            LokasiModel lokasi = parseLokasiFromJson(cachedData);
                            runOnUiIfAlive(() -> callback.onSukses(lokasi));
                        } catch (Exception ex) {
                            android.util.Log.e("Dashboard", "Parse cache lokasi gagal: " + ex.getMessage());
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
     * Reloads only the four personal panels. The staff summary from loadAbsenpegawaiSummary keeps
     * its previous values.
     */
    private void refreshDashboard() {
        loadProfile();
        loadSummary();
        loadCutiTerpakai();
        loadAbsenToday();
    }

    /**
     * Keys for admin lists and payslips start an activity. Keys for personal records and the
     * attendance recap swap a fragment into the host's container. For example, "rekap" pushes
     * FragmentMyAttendance, and "absen pegawai" pushes RekapAbsenFragment. A key that matches no
     * case does nothing.
     */
    private void openMenu(String menu) {
        Fragment fragment = null;

        switch (menu) {
            case "absen pegawai":
                fragment = new RekapAbsenFragment();
                break;
            case "cuti pegawai":
                startActivity(new Intent(getActivity(), CutiAdminActivity.class));
                break;
            case "izin pegawai":
                startActivity(new Intent(getActivity(), IzinAdminActivity.class));
                break;
            case "lembur pegawai":
                startActivity(new Intent(getActivity(), LemburAdminActivity.class));
                break;
            case "master pegawai":
                startActivity(new Intent(getActivity(), UserListActivity.class));
                break;
            case "gaji":
                startActivity(new Intent(getActivity(), SlipGajiListActivity.class));
                break;
            case "info":
                startActivity(new Intent(getActivity(), InfoListActivity.class));
                break;

            case "presensi pegawai":
                startActivity(new Intent(getActivity(), AbsenManualAdminActivity.class));
                break;
            case "presensi":
                fragment = new AbsenManualIndexFragment();
                break;
            case "cuti":
                fragment = new CutiIndexFragment();
                break;
            case "izin":
                fragment = new IzinIndexFragment();
                break;
            case "lembur":
                fragment = new LemburIndexFragment();
                break;
            case "rekap":
                fragment = new FragmentMyAttendance();
                break;
            case "log":
                fragment = new LogAbsenFragment();
                break;
        }

        // Only the fragment keys reach this point. addToBackStack lets Back return to this
        // dashboard, whose view is recreated and reloaded through onCreateView.
        if (fragment != null) {
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * A replace transaction destroys this view, so this is where the self-re-posting clock must
     * stop. Without that it would keep writing to a stale edtdate once a second.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(timeUpdater); // Hentikan update waktu saat view fragment dihancurkan
    }
}
