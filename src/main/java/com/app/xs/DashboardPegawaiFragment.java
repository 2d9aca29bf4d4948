/*
 * Shows an employee attendance dashboard with the profile, leave and permit balances, today's
 * check-in and check-out times, a live clock and shortcuts to other screens. Each data block is
 * first painted from the "app_session" SharedPreferences cache. An asynchronous OkHttp call then
 * refreshes it, and its callback writes the cache and repaints through runOnUiIfAlive. Checking in
 * or out runs a chain of callbacks: working-hour list, picker dialog, location detail, server
 * time, BottomSheetAbsen, and finally a multipart upload that the sheet triggers through
 * onSubmitAbsen. The isAbsenProcessing flag, the two buttons and the progress bar are shared state
 * that several points in that chain reset.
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
 * Implements BottomSheetAbsen.AbsenListener so the sheet can hand the captured photo and position
 * back through onSubmitAbsen, which performs the upload here.
 */
public class DashboardPegawaiFragment extends Fragment implements BottomSheetAbsen.AbsenListener {

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; it drives the one-second clock in timeUpdater.
     */
    private Handler handler = new Handler();
    /**
     * Self-rescheduling clock task, kept in a field so onDestroyView can remove it from handler.
     */
    private Runnable timeUpdater;
    /**
     * Busy flag for the check-in/out flow. Either button handler sets it, and it is cleared when
     * the flow ends through an empty working-hour list, picker dismissal, sheet dismissal or an
     * upload result. A tap while it is set is ignored.
     */
    private boolean isAbsenProcessing = false;
    /**
     * Static, so every instance shares one client and its connection pool; all requests here are
     * enqueued asynchronously and their callbacks run on OkHttp worker threads, not the UI thread.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Base address that every endpoint path below is appended to.
     */
    String API_URL = "https://attendance.example/api";
    private File absenFotoFile = null;
    /**
     * Filled by fetchJamKerjaList from the cache and then from the server, and read by openAbsen
     * after that load finishes; it is cleared before each refill so entries never accumulate.
     */
    private List<PilihJamKerjaDialog.JamKerja> jamKerjaList = new ArrayList<>();
    /**
     * Id of the working hour last chosen or last known from the profile; passed to
     * PilihJamKerjaDialog as its initial selection.
     */
    private String selectedJamKerjaId;
    /**
     * Location id used for the location lookup and the upload. It comes from preferences (default
     * "1") and is overwritten by the profile response, which stores "-" when the server omits it.
     */
    private String lokasiId= "";
    /**
     * Only set from a successful profile response, because loadProfile reads the cached name into
     * a local of the same name; until then openAbsenBottomSheet builds its label from an empty
     * string.
     */
    private String namaLengkap = "";
    /**
     * Shift type used as the query parameter and cache-key suffix for the working-hour list; stays
     * "non-shift" until loadProfile replaces it.
     */
    private String statusShift="non-shift";

    /**
     * Custom toast view built once by showCenterToast and reused for later messages.
     */
    private LinearLayout toastLayout = null;

    /**
     * Optional interface a hosting activity may implement; onAttach keeps a reference to it and
     * onDetach drops it.
     */
    public interface OnMenuShortcutListener {
        void onMenuShortcutSelected(String menu);
    }

    private OnMenuShortcutListener menuShortcutListener;
    /**
     * Receives the date-time string chosen by getServerDatetime, delivered on the UI thread and
     * only while the fragment is still added.
     */
    private interface OnServerDatetimeCallback {
        void onResult(String datetime);
    }

    /**
     * Runs the action on the UI thread only while the fragment is attached. The check is repeated
     * inside the posted task because the fragment can detach between posting and running, and in
     * either case the action is silently dropped. Network callbacks use this for every view access
     * because they arrive on background threads.
     */
    private void runOnUiIfAlive(Runnable action) {
        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded()) return;
        activity.runOnUiThread(() -> {
            if (!isAdded() || getActivity() == null) return;
            action.run();
        });
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves the field null.
        if (context instanceof OnMenuShortcutListener) {
            menuShortcutListener = (OnMenuShortcutListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference here keeps the detached activity from being held by this
        // fragment.
        menuShortcutListener = null;
    }
    /**
     * Shows the message in a centered toast with a dark rounded background. The layout is built on
     * the first call, and later calls only swap its text, so the child at index 0 must stay the
     * TextView.
     */
    private void showCenterToast(String message) {
        runOnUiIfAlive(() -> {
            if (toastLayout == null) {
                toastLayout = new LinearLayout(requireContext());
                toastLayout.setPadding(50, 50, 50, 50);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xFF323232);
                bg.setCornerRadius(40f);
                toastLayout.setBackground(bg);
                TextView tv = new TextView(requireContext());
                tv.setTextSize(20);
                tv.setTextColor(0xFFFFFFFF);
                tv.setGravity(Gravity.CENTER);
                toastLayout.addView(tv);
            }

            TextView tv = (TextView) toastLayout.getChildAt(0);
            tv.setText(message);

            // A new Toast is created for every message, but each one shows the same cached layout.
            Toast toast = new Toast(requireContext());
            toast.setView(toastLayout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }
    public DashboardPegawaiFragment() {
        // Required empty constructor
    }

    /**
     * View references bound in onCreateView; network callbacks touch them only through
     * runOnUiIfAlive.
     */
    ImageView imgAvatar;
    TextView txtNama, txtNip, txtCorp, txtLokasi, txtDivisi, txtShift,txtNamaShift, txtJabatan,edtdate;
    TextView txtSisaCuti, txtCutiTerpakai, txtSisaIzin, txtTotalAbsen;
    Button btnAbsenIn, btnAbsenOut;
    ProgressBar progressBar;
    // Shortcuts
    LinearLayout shortcutPresensi, shortcutCuti, shortcutIzin, shortcutLembur, shortcutLog, shortcutRekap, shortcutGaji, shortcutInfo;

    /**
     * Bearer token read from preferences in onCreateView and attached to every request; an empty
     * string when no session is stored.
     */
    String token;



    /**
     * Binds the views, wires the buttons and shortcuts, starts the clock and the bottom padding
     * fix, then starts the four cache-then-network loads.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dashboard_pegawai, container, false);

        // Bind View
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

        shortcutPresensi = v.findViewById(R.id.shortcutPresensi);
        shortcutCuti = v.findViewById(R.id.shortcutCuti);
        shortcutIzin = v.findViewById(R.id.shortcutIzin);
        shortcutLembur = v.findViewById(R.id.shortcutLembur);
        shortcutLog = v.findViewById(R.id.shortcutLog);
        shortcutRekap = v.findViewById(R.id.shortcutRekap);
        shortcutGaji = v.findViewById(R.id.shortcutGaji);
        shortcutInfo = v.findViewById(R.id.shortcutInfo);

        progressBar = v.findViewById(R.id.progressBar);

        // Ambil token dari session
        SharedPreferences pref = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        token = pref.getString("token", "");
        // Read again by loadProfile, which may then overwrite it from the server.
        lokasiId=pref.getString("lokasi_id", "1");

        // Listener absen
        btnAbsenIn.setOnClickListener(vI -> {
            // A second tap while a flow is running returns here; both buttons stay disabled and
            // the spinner visible until the flow resets them.
            if (isAbsenProcessing) return;
            isAbsenProcessing = true;
            btnAbsenIn.setEnabled(false);
            btnAbsenOut.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
           // The type string "in" or "out" travels unchanged through openAbsen to the bottom
           // sheet.
           openAbsen("in");
        });

        btnAbsenOut.setOnClickListener(vI -> {
            if (isAbsenProcessing) return;
            isAbsenProcessing = true;
            btnAbsenIn.setEnabled(false);
            btnAbsenOut.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            openAbsen("out");


        });

        TextView ttxtVersion = v.findViewById(R.id.tv_version);
        // Stays "1.0.0" only when the package lookup throws; the label then reads "App Absensi
        // V1.0.0".
        String versionName = "1.0.0"; // default fallback

        try {
            PackageInfo pInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ttxtVersion.setText("App Absensi V" + versionName);

        // Shortcut listener
        shortcutPresensi.setOnClickListener(vI -> {
            // Each shortcut passes a fixed key to openMenu, which decides between a fragment and
            // an activity.
            openMenu("presensi");
        });

        shortcutCuti.setOnClickListener(vI -> {
              openMenu("cuti");
        });
        shortcutIzin.setOnClickListener(vI -> {
                 openMenu("izin");
        });
        shortcutLembur.setOnClickListener(vI -> {
                openMenu("lembur");
        });
        shortcutLog.setOnClickListener(vI -> {
                openMenu("log");
        });
        shortcutRekap.setOnClickListener(vI -> openMenu("rekap"));
        shortcutGaji.setOnClickListener(vI -> openMenu("gaji"));
        shortcutInfo.setOnClickListener(vI -> openMenu("info"));

        imgAvatar.setOnClickListener(vI -> showAvatarPopup());

        // Both buttons start disabled; loadProfile enables them as soon as the cached profile has
        // been applied.
        btnAbsenIn.setEnabled(false);
        btnAbsenOut.setEnabled(false);

        // Both formats follow the device locale, so weekday and month names are localised.
        SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        String initialDate = sdfDate.format(new Date());
        String initialTime = sdfTime.format(new Date());
        edtdate.setText(initialDate + "\n" + initialTime);

        // Rewrites the date and time every second and reposts itself with a 1000 ms delay; it runs
        // until onDestroyView removes it.
        timeUpdater = new Runnable() {
            @Override
            public void run() {
                String currentDate = sdfDate.format(new Date());
                String currentTime = sdfTime.format(new Date());
                edtdate.setText(currentDate + " " + currentTime);
                handler.postDelayed(this, 1000);
            }
        };
        // post rather than run, so the first tick happens after onCreateView has returned.
        handler.post(timeUpdater);
        // Set padding bawah ScrollView setelah BottomNavigationView selesai draw
        NestedScrollView scrollView = v.findViewById(R.id.scrollView);
        BottomNavigationView bottomNav = requireActivity().findViewById(R.id.bottom_navigation);
        // The navigation bar's height is only known after layout, so it is read in a posted task.
        // The padding keeps the last scroll content above that bar, and
        // requireActivity().findViewById assumes the host layout contains bottom_navigation.
        bottomNav.post(() -> {
            // Skips the padding if the fragment was removed before the task ran.
            if (!isAdded()) return;
            int heightBtmNav = bottomNav.getHeight();
            scrollView.setPadding(0, 0, 0, heightBtmNav);
        });
        // The call order only fixes which request goes out first. Responses may arrive in any
        // order, and since loadSummary and loadCutiTerpakai both write the remaining-leave text,
        // whichever answers last wins.
        loadProfile();
        loadSummary();
        loadCutiTerpakai();
        loadAbsenToday();

        return v;
    }
    /**
     * Opens a fullscreen dialog with the cached avatar; tapping anywhere on its content view
     * closes it, and back closes it too because the dialog is cancelable.
     */
    private void showAvatarPopup() {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String avatarUrl = prefs.getString("avatar_url", "");

        Dialog dialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true); // 👈 pastikan bisa ditutup

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_avatar_popup, null);
        ImageView imgAvatar = view.findViewById(R.id.imgAvatarPopup);

        // A missing, empty or "-" URL shows the default drawable; otherwise Glide loads the URL
        // and shows the same drawable while loading or on error.
        if (avatarUrl == null || avatarUrl.isEmpty() || avatarUrl.equals("-")) {
            Glide.with(this)
                    .load(R.drawable.ic_user) // default avatar resource
                    .circleCrop()
                    .into(imgAvatar);
        } else {
            Glide.with(this)
                    .load(avatarUrl)
                    .placeholder(R.drawable.ic_user) // optional placeholder
                    .error(R.drawable.ic_user) // optional error fallback
                    .circleCrop()
                    .into(imgAvatar);
        }

        dialog.setContentView(view);

        // ✅ Tekan gambar → tutup dialog
        view.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Fills jamKerjaList for the given shift type, then runs afterLoad on the UI thread. The
     * cached list is parsed first and synchronously, so a network failure still leaves the last
     * known entries. The server response then replaces both the list and the cache. afterLoad is
     * posted once on every completion path, and it is dropped if the fragment is gone.
     */
    private void fetchJamKerjaList(String statusShift, Runnable afterLoad) {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);

        // ----- Coba ambil cache -----
        String cache = prefs.getString("jam_kerja_list_" + statusShift, null);
        if (cache != null) {
            try {
                // The cache holds only the array text, so it is wrapped as {"data": ...} to reuse
                // JSONObject parsing; a corrupt cache is logged and the list keeps the entries
                // parsed before the error.
                JSONArray dataArray = new JSONObject("{\"data\":" + cache + "}").getJSONArray("data");
                jamKerjaList.clear();
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject o = dataArray.getJSONObject(i);
                    // Every field is read with getString, so an entry missing any of the five keys
                    // throws and stops the parse at that entry.
                    jamKerjaList.add(new PilihJamKerjaDialog.JamKerja(
                            o.getString("id"),
                            o.getString("nama_shift"),
                            o.getString("jam_masuk"),
                            o.getString("jam_pulang"),
                            o.getString("status_shift")
                    ));
                }
            } catch (Exception e) {
                Log.e("Dashboard", "Parse jam kerja dari cache gagal: " + e.getMessage());
            }
        }

        HttpUrl.Builder urlBuilder = HttpUrl.parse(API_URL + "/jam-kerja-list").newBuilder();
        // addQueryParameter encodes the value, so the default shift type produces the query
        // status_shift=non-shift.
        urlBuilder.addQueryParameter("status_shift", statusShift);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Gagal fetch jam kerja: " + e.getMessage());
                // Kalau gagal, tetap panggil afterLoad supaya dialog tidak stuck
                runOnUiIfAlive(afterLoad);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A non-2xx status leaves the cached list in place and still lets the caller
                // continue.
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Response jam kerja tidak sukses: " + response.code());
                    runOnUiIfAlive(afterLoad);
                    return;
                }
                try {
                    String json = response.body().string();
                    // The body must be an object with a data array; anything else throws into the
                    // catch, which still runs afterLoad.
                    JSONArray dataArray = new JSONObject(json).getJSONArray("data");

                    // ----- Simpan ke SharedPreferences -----
                    SharedPreferences.Editor editor = prefs.edit();
                    // Only the array is stored, keyed per shift type, which matches the wrapper
                    // used when reading the cache.
                    editor.putString("jam_kerja_list_" + statusShift, dataArray.toString());
                    editor.apply();

                    // ----- Update list -----
                    jamKerjaList.clear();
                    // The list is rebuilt on the OkHttp thread; afterLoad reads it on the UI
                    // thread and is posted only after this loop finishes.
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
                    runOnUiIfAlive(afterLoad);

                } catch (Exception e) {
                    Log.e("Dashboard", "Parse jam kerja gagal: " + e.getMessage());
                    runOnUiIfAlive(afterLoad);
                }
            }
        });
    }


    /**
     * Shows the cached profile at once and enables the check buttons, then fetches /profile,
     * writes every field back to preferences and repaints. statusShift, lokasiId and
     * selectedJamKerjaId are set first from the cache and later from the server, so a check-in
     * started in between uses the cached values.
     */
    private void loadProfile() {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        lokasiId=prefs.getString("lokasi_id", "1");
        // Falls back to the current field value, so the "non-shift" default survives when nothing
        // is cached.
        this.statusShift = prefs.getString("status_shift", this.statusShift);

        // This local hides the namaLengkap field, so the field stays unchanged until the server
        // response arrives.
        String namaLengkap = prefs.getString("nama_lengkap", "-");
        String nip = prefs.getString("nip", "-");
        String corp = prefs.getString("corp", "-");
        String lokasi = prefs.getString("lokasi", "-");
        String divisi = prefs.getString("divisi", "-");
        String jabatan = prefs.getString("jabatan", "-");
        String statusshift = prefs.getString("status_shift", "-");
        String namaShift = prefs.getString("nama_shift", "-");
        // May be null when nothing is cached, and that null is handed to the picker as the initial
        // selection.
        String jamKerjaIdCache = prefs.getString("jam_kerja_id", null); // ✅ ambil cache lama
        String avatarUrl = prefs.getString("avatar_url", "");

        runOnUiIfAlive(() -> {
            txtNama.setText(namaLengkap.toUpperCase());
            txtNip.setText(nip.toUpperCase());
            txtCorp.setText(("Unit Kerja : " + corp).toUpperCase());
            txtLokasi.setText(("Lokasi : " + lokasi).toUpperCase());
            txtDivisi.setText(("Divisi : " + divisi).toUpperCase());
            txtJabatan.setText(("Jabatan : " + jabatan).toUpperCase());
            txtShift.setText(("Shift : " + statusshift).toUpperCase());
            txtNamaShift.setText(("Jam Kerja : " + namaShift).toUpperCase());

            // ✅ simpan langsung supaya Dialog bisa aktif
            selectedJamKerjaId = jamKerjaIdCache;
            // load avatar cache dulu
            if (avatarUrl == null || avatarUrl.isEmpty() || avatarUrl.equals("-")) {
                Glide.with(this)
                        .load(R.drawable.ic_user) // ✅ pastikan ada file di /res/drawable
                        .circleCrop()
                        .into(imgAvatar);
            } else {
                Glide.with(this)
                        .load(avatarUrl)
                        .placeholder(R.drawable.ic_user) // ditampilkan saat loading
                        .error(R.drawable.ic_user)
                        .circleCrop()
                        .into(imgAvatar);
            }

            // Enabled from cached data alone, without waiting for the network.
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
                // The body is read before the status check so the spinner is hidden for every
                // response; a failed status leaves the cached profile on screen.
                String json = response.body().string();
                runOnUiIfAlive(() -> progressBar.setVisibility(View.GONE));

                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Profile tidak sukses: " + response.code());
                    return;
                }

                try {
                    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                    // Accepts both a wrapped {"user": {...}} response and a bare user object.
                    JsonObject user = root.has("user") ? root.getAsJsonObject("user") : root;

                    SharedPreferences.Editor editor = prefs.edit();

                    // Missing or null fields become "-", the same value the cached pass shows when
                    // a key was never stored.
                    String nama = getOrDash(user, "nama_lengkap");
                    DashboardPegawaiFragment.this.namaLengkap = nama;
                    String nipVal = getOrDash(user, "nip");
                    String corpVal = getOrDash(user, "corp");
                    String lokVal = getOrDash(user, "lokasi");
                    String lokIdVal = getOrDash(user, "lokasi_id");
                    DashboardPegawaiFragment.this.lokasiId = lokIdVal;
                    String divVal = getOrDash(user, "divisi");
                    String jabVal = getOrDash(user, "jabatan");

                    String shiftVal = getOrDash(user, "status_shift");
                    // Changing statusShift here changes which cached working-hour list and query
                    // openAbsen uses next.
                    DashboardPegawaiFragment.this.statusShift = shiftVal;

                    // ✅ ambil nama shift (dari API = "jam_kerja", tapi tetap simpan sebagai nama_shift)
                    String shiftNameVal = "-";
                    // The server's jam_kerja value is stored under the nama_shift key that the
                    // cached display reads.
                    if (user.has("jam_kerja") && !user.get("jam_kerja").isJsonNull()) {
                        shiftNameVal = user.get("jam_kerja").getAsString();
                    }
                    String jamKerjaId = null;
                    if (user.has("jam_kerja_id") && !user.get("jam_kerja_id").isJsonNull()) {
                        jamKerjaId = user.get("jam_kerja_id").getAsString();
                    }

                    String avatar = user.has("avatar_url") && !user.get("avatar_url").isJsonNull()
                            ? user.get("avatar_url").getAsString()
                            : "";

                    // simpan ke prefs
                    editor.putString("nama_lengkap", nama);
                    editor.putString("nip", nipVal);
                    editor.putString("corp", corpVal);
                    editor.putString("lokasi", lokVal);
                    editor.putString("lokasi_id",lokIdVal);
                    editor.putString("divisi", divVal);
                    editor.putString("jabatan", jabVal);
                    editor.putString("status_shift", shiftVal);
                    editor.putString("nama_shift", shiftNameVal);
                    // A null id removes the key, because SharedPreferences treats a null string as
                    // a removal; the next cached read then returns null.
                    editor.putString("jam_kerja_id", jamKerjaId);
                    editor.putString("avatar_url", avatar);
                    editor.apply();

                    // update UI
                    String finalShiftNameVal = shiftNameVal;
                    String finalJamKerjaId = jamKerjaId;
                    runOnUiIfAlive(() -> {
                        txtNama.setText(nama.toUpperCase());
                        txtNip.setText(nipVal.toUpperCase());
                        txtCorp.setText(("Unit Kerja : " + corpVal).toUpperCase());
                        txtLokasi.setText(("Lokasi : " + lokVal).toUpperCase());
                        txtDivisi.setText(("Divisi : " + divVal).toUpperCase());
                        txtJabatan.setText(("Jabatan : " + jabVal).toUpperCase());
                        txtShift.setText(("Shift : " + shiftVal).toUpperCase());
                        txtNamaShift.setText(("Jam Kerja : " + finalShiftNameVal).toUpperCase());
                        // 🔹 Load Avatar After Profile Update

                        if (avatar != null && !avatar.isEmpty() && !avatar.equals("-")) {
                            Log.d("AVATAR_URL", avatar);
                            Glide.with(DashboardPegawaiFragment.this)
                                    .load(avatar)
                                    .placeholder(R.drawable.flow_absen)
                                    .error(R.drawable.flow_absen)
                                    .circleCrop()
                                    .into(imgAvatar);
                        } else {
                            Log.d("AVATAR_URL", "Avatar kosong atau null, pakai default.");
                            Glide.with(DashboardPegawaiFragment.this)
                                    .load(R.drawable.flow_absen) // ✅ pastikan ada file di /res/drawable
                                    .circleCrop()
                                    .into(imgAvatar);
                        }
                        // The server value replaces the cached selection, including with null when
                        // the profile has no id.
                        selectedJamKerjaId = finalJamKerjaId;
                        btnAbsenIn.setEnabled(true);
                        btnAbsenOut.setEnabled(true);
                    });

                } catch (Exception e) {
                    // Any parse or type error keeps whatever the cached pass already displayed.
                    Log.e("Dashboard", "Parse profile gagal: " + e.getMessage());
                }
            }
        });
    }



    // helper
    private String getOrDash(JsonObject obj, String key) {
        // Returns the field as a string, or "-" when it is absent or JSON null; {"nip": null}
        // gives "-", while a nested object or array makes getAsString throw into the caller's
        // catch.
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : "-";
    }



    /**
     * Paints remaining leave, remaining permits and total attendance from the cache, then fetches
     * /pegawai/summary and caches and repaints the three values. Failures are only logged, and the
     * cached values stay on screen.
     */
    private void loadSummary() {
        SharedPreferences pref = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);

        // Ambil cache dulu
        String cachedSisaCuti = pref.getString("sisa_cuti", "-");
        String cachedSisaIzin = pref.getString("sisa_izin", "-");
        String cachedTotalAbsen = pref.getString("total_absen", "-");

        // Tampilkan cache dulu biar cepat keliatan
        runOnUiIfAlive(() -> {
            txtSisaCuti.setText(cachedSisaCuti);
            txtSisaIzin.setText(cachedSisaIzin);
            txtTotalAbsen.setText(cachedTotalAbsen);
        });

        // Request ke server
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
                String json = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                        // Expects the values under a data object; a missing object or key yields
                        // null, which throws and is logged by the catch.
                        JsonObject data = root.getAsJsonObject("data");

                        String sisaCuti = data.get("sisa_cuti").getAsString();
                        String sisaIzin = data.get("sisa_izin").getAsString();
                        String totalAbsen = data.get("total_absen").getAsString();

                        // Simpan cache
                        SharedPreferences.Editor editor = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE).edit();
                        editor.putString("sisa_cuti", sisaCuti);
                        editor.putString("sisa_izin", sisaIzin);
                        editor.putString("total_absen", totalAbsen);
                        editor.apply();

                        // Update UI lagi
                        runOnUiIfAlive(() -> {
                            txtSisaCuti.setText(sisaCuti);
                            txtSisaIzin.setText(sisaIzin);
                            txtTotalAbsen.setText(totalAbsen);
                        });

                    } catch (Exception e) {
                        Log.e("Dashboard", "Parse summary gagal: " + e.getMessage());
                    }
                } else {
                    Log.e("Dashboard", "Summary tidak sukses: " + response.code());
                }
            }
        });
    }


    /**
     * Same cache-then-network pattern for used and remaining leave from /pegawai/cuti-summary,
     * whose fields sit at the top level and default to "-" when missing.
     */
    private void loadCutiTerpakai() {
        SharedPreferences pref = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);

        // Ambil cache dulu biar cepat tampil
        String cachedCutiTerpakai = pref.getString("cuti_terpakai", "-");
        String cachedSisaCuti = pref.getString("sisa_cuti", "-");

        runOnUiIfAlive(() -> {
            txtCutiTerpakai.setText(cachedCutiTerpakai);
            txtSisaCuti.setText(cachedSisaCuti);
        });

        // Request ke server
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
                String json = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        JsonObject root = JsonParser.parseString(json).getAsJsonObject();

                        // Langsung akses field tanpa "data"
                        String cutiTerpakai = root.has("cuti_terpakai") ? root.get("cuti_terpakai").getAsString() : "-";
                        String sisaCuti = root.has("sisa_cuti") ? root.get("sisa_cuti").getAsString() : "-";

                        // Simpan ke SharedPreferences untuk cache
                        SharedPreferences.Editor editor = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE).edit();
                        editor.putString("cuti_terpakai", cutiTerpakai);
                        // Shares the sisa_cuti key with loadSummary, so the cache holds the value
                        // from whichever response was handled last.
                        editor.putString("sisa_cuti", sisaCuti);
                        editor.apply();

                        // Update UI
                        runOnUiIfAlive(() -> {
                            txtCutiTerpakai.setText(cutiTerpakai);
                            txtSisaCuti.setText(sisaCuti);
                        });

                    } catch (Exception e) {
                        Log.e("Dashboard", "Parse cuti summary gagal: " + e.getMessage());
                    }
                } else {
                    Log.e("Dashboard", "Cuti summary tidak sukses: " + response.code());
                }
            }
        });
    }

    /**
     * Shows today's check-in and check-out times on the two buttons, first from the cache and then
     * from /pegawai/absen-today; uploadAbsen calls it again after a successful upload.
     */
    private void loadAbsenToday() {
        SharedPreferences pref = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);

        // Ambil cache dulu biar cepat tampil
        String cachedAbsenIn = pref.getString("absen_in_today", "-");
        String cachedAbsenOut = pref.getString("absen_out_today", "-");

        runOnUiIfAlive(() -> {
            // Only the first five characters are shown, so "07:45:12" becomes "07:45"; shorter
            // values such as "-" are shown whole.
            btnAbsenIn.setText("🔒IN" + "\n" +
                    (cachedAbsenIn.length() >= 5 ? cachedAbsenIn.substring(0, 5) : cachedAbsenIn));
            btnAbsenOut.setText("🔓OUT" + "\n" +
                    (cachedAbsenOut.length() >= 5 ? cachedAbsenOut.substring(0, 5) : cachedAbsenOut));
        });

        // Request ke server untuk data absen hari ini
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
                String json = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        JsonObject root = JsonParser.parseString(json).getAsJsonObject();

                        // Missing or null in/out values are stored and shown as "-".
                        String absenIn = root.has("in") && !root.get("in").isJsonNull() ? root.get("in").getAsString() : "-";
                        String absenOut = root.has("out") && !root.get("out").isJsonNull() ? root.get("out").getAsString() : "-";

                        // Simpan ke cache
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("absen_in_today", absenIn);
                        editor.putString("absen_out_today", absenOut);
                        editor.apply();

                        // Update UI
                        runOnUiIfAlive(() -> {
                            btnAbsenIn.setText("🔒IN" + "\n" +
                                    (absenIn.length() >= 5 ? absenIn.substring(0, 5) : absenIn));
                            btnAbsenOut.setText("🔓OUT" + "\n" +
                                    (absenOut.length() >= 5 ? absenOut.substring(0, 5) : absenOut));
                        });

                    } catch (Exception e) {
                        Log.e("Dashboard", "Parse absen today gagal: " + e.getMessage());
                    }
                } else {
                    Log.e("Dashboard", "Absen today tidak sukses: " + response.code());
                }
            }
        });
    }


    /**
     * Order of the absen flow: fetch the working-hours list, let the user pick one, then load the
     * location and server time, then open the bottom sheet. statusShift is "non-shift" until
     * loadProfile has set it from the cache or the server.
     */
    private void openAbsen(String type) {
        // pastikan statusShift sudah terisi, biasanya dari loadProfile
        fetchJamKerjaList(statusShift, () -> {
            // With no entries the flow stops here, after resetting the busy flag and the buttons
            // set by the button handler.
            if (jamKerjaList.isEmpty()) {
                showCenterToast("Jam kerja belum tersedia!");
                progressBar.setVisibility(View.GONE);
                btnAbsenIn.setEnabled(true);
                btnAbsenOut.setEnabled(true);
                isAbsenProcessing = false;
                return;
            }

            // Selecting a working hour records its id, so the next picker starts from it, and
            // moves on to the location and time lookup for the bottom sheet.
            PilihJamKerjaDialog dialog = new PilihJamKerjaDialog(jamKerjaList, new PilihJamKerjaDialog.Listener() {
                @Override
                public void onJamKerjaSelected(String id, String namaShift, String jamMasuk, String jamPulang) {
                    selectedJamKerjaId = id;
                    openAbsenBottomSheet(type, id);
                }
            }, selectedJamKerjaId);

            // Dismissing the picker resets the spinner, the buttons and the busy flag; the reset
            // goes through runOnUiIfAlive and is skipped once the fragment is gone.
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



    /**
     * Builds the bottom sheet only after two asynchronous steps: the location detail with its
     * coordinates and radius, then the server time. If the location lookup fails, a toast shows
     * the message and no sheet opens.
     */
    private void openAbsenBottomSheet(String tipe, String jamKerjaId) {
        String nipP = txtNip.getText().toString();
        // The NIP comes from the displayed, upper-cased label, so a name "A" and NIP "123" give "A
        // / 123".
        String namaNip = namaLengkap + " / " + nipP;

        // =======================================================
        // == AMBIL RADIUS + LAT + LNG DULU (WAJIB)
        // =======================================================
        ambilDetailLokasi(lokasiId, new LokasiDetailCallback() {
            @Override
            public void onSukses(LokasiModel lokasi) {

                // 🔥 radius sudah terisi dalam object lokasi
                getServerDatetime(serverDatetime -> {

                    // 🔥 pass object lokasi yang sudah lengkap radius, lat, lng
                    BottomSheetAbsen bottomSheet = new BottomSheetAbsen(
                            tipe,
                            serverDatetime,
                            namaNip,
                            lokasiId,
                            token,
                            jamKerjaId,
                            lokasi   // <── MODEL LENGKAP
                    );

                    // This fragment receives the submitted photo and position through
                    // onSubmitAbsen.
                    bottomSheet.setAbsenListener(DashboardPegawaiFragment.this);

                    // On dismissal the busy state is cleared and all four dashboard blocks reload.
                    bottomSheet.setOnAbsenSheetDismissListener(() -> {
                        runOnUiIfAlive(() -> {
                            progressBar.setVisibility(View.GONE);
                            btnAbsenIn.setEnabled(true);
                            btnAbsenOut.setEnabled(true);
                            isAbsenProcessing = false;
                        });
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
     * Resolves the timestamp handed to the bottom sheet. It uses the server's datetime field when
     * present. A network failure, non-2xx status, missing field or unparseable body falls back to
     * the local clock. The callback is always posted through runOnUiIfAlive.
     */
    private void getServerDatetime(OnServerDatetimeCallback callback) {
        String url = API_URL + "/server-time";
        Request request = new Request.Builder()
                .url(url)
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
                String jsonString = response.body().string();
                try {
                    JsonObject jsonObject = JsonParser.parseString(jsonString).getAsJsonObject();
                    String datetime = jsonObject.has("datetime") ? jsonObject.get("datetime").getAsString() : getLocalDatetime();
                    runOnUiIfAlive(() -> callback.onResult(datetime));
                } catch (Exception e) {
                    Log.e("Dashboard", "Parse server time gagal: " + e.getMessage());
                    runOnUiIfAlive(() -> callback.onResult(getLocalDatetime()));
                }
            }
        });
    }

    /**
     * Local fallback in a day-month-year hours:minutes form without seconds, based on the device
     * clock and default time zone.
     */
    private String getLocalDatetime() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        return sdf.format(new Date());
    }
    /**
     * Entry point from BottomSheetAbsen. thumbnailFile, extra1 and extra2 are not passed on; only
     * the photo, type, position, radius and working-hour id go to the upload.
     */
    @Override
    public void onSubmitAbsen(
            File fotoAbsen,
            File thumbnailFile,
            String tipe,
            String extra1,
            String latitude,
            String longitude,
            String radius,
            String extra2,
            String jamKerjaId
    ) {
            submitAbsen(fotoAbsen, thumbnailFile, tipe, extra1, latitude, longitude, radius, extra2, jamKerjaId);

    }

    private void submitAbsen(
            File fotoFile,
            File thumbnailFile,
            String tipe,
            String extra1,
            String latitude,
            String longitude,
            String radius,
            String extra2,
            String jamKerjaId
    ) {



            // Latitude, longitude and radius must be numeric strings: "-6.2" becomes -6.2, while
            // null or non-numeric text throws before any request is built.
            uploadAbsen(fotoFile,
                    tipe,
                    jamKerjaId,
                    Double.parseDouble(latitude),
                    Double.parseDouble(longitude),
                    Double.parseDouble(radius)
            );

    }


    /**
     * Posts the attendance as multipart form data to /absen. The NIP is taken from the displayed
     * label, which holds the upper-cased value. The numbers are sent as Java double text, so a
     * radius of 100 goes out as "100.0".
     */
    private void uploadAbsen(File fotoFile, String tipe, String jamKerjaId, double latitude, double longitude, double radius) {
        runOnUiIfAlive(() -> progressBar.setVisibility(View.VISIBLE));
        MultipartBody.Builder builder = new MultipartBody.Builder()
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
        if (fotoFile != null && fotoFile.exists()) {
            builder.addFormDataPart("foto", fotoFile.getName(), RequestBody.create(fotoFile, MediaType.parse("image/jpeg")));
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
                    showCenterToast("❌Gagal mengirim absen: " + e.getMessage());
                    // ✅ Tambahan: agar dialog dan tombol bisa langsung dipakai lagi
                    btnAbsenIn.setEnabled(true);
                    btnAbsenOut.setEnabled(true);
                    isAbsenProcessing = false;
                });
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String jsonString = response.body().string();
                // The reset runs for any status, so a rejected check-in also frees the buttons.
                runOnUiIfAlive(() -> {

                    progressBar.setVisibility(View.GONE);
                    // ✅ Tambahan: agar dialog dan tombol bisa langsung dipakai lagi
                    btnAbsenIn.setEnabled(true);
                    btnAbsenOut.setEnabled(true);
                    isAbsenProcessing = false;
                    try {
                        JsonObject obj = JsonParser.parseString(jsonString).getAsJsonObject();
                        // The server's message is preferred; without one the raw body text is
                        // shown.
                        String message = obj.has("message") ? obj.get("message").getAsString() : jsonString;
                        showCenterToast(message);
                        // Only a successful status refreshes the check times; the toast is shown
                        // either way.
                        if (response.isSuccessful()) {
                            loadAbsenToday();
                        }
                        // The sheet is found by the tag given in openAbsenBottomSheet and
                        // dismissed after 1000 ms; its dismiss listener then resets the busy state
                        // again and reloads the whole dashboard.
                        Fragment fragmentSheet = getParentFragmentManager().findFragmentByTag("BottomSheetAbsen");
                        if (fragmentSheet instanceof BottomSheetAbsen) {
                            new Handler().postDelayed(() -> {
                                ((BottomSheetAbsen) fragmentSheet).dismiss();
                            }, 1000);
                        }
                    } catch (Exception e) {
                        // A body that is not a JSON object ends up here, after the buttons have
                        // already been reset above.
                        Log.e("Dashboard", "Parse absen upload gagal: " + e.getMessage());
                        showCenterToast("❌ Absen Gagal !!!");
                    }
                });
            }
        });
    }


    /**
     * Loads one location by id, network first. A network failure falls back to the cached JSON for
     * that id. A non-2xx status fails without consulting the cache. A parse error on a 2xx body
     * tries the cache before failing. Every outcome reaches cb through runOnUiIfAlive.
     */
    private void ambilDetailLokasi(String lokasiId, LokasiDetailCallback cb) {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        // One cache entry per location, so id "3" uses the key lokasi_detail_3.
        String cacheKey = "lokasi_detail_" + lokasiId;

        Request request = new Request.Builder()
                .url(API_URL + "/lokasi/" + lokasiId)
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Lokasi gagal: " + e.getMessage());
                // Coba ambil cache kalau gagal
                String cached = prefs.getString(cacheKey, null);
                if (cached != null) {
                    try {
                        LokasiModel lokasi = parseLokasiFromJson(cached);
                        runOnUiIfAlive(() -> cb.onSukses(lokasi));
                    } catch (Exception e2) {
                        Log.e("Dashboard", "Parse cache lokasi gagal: " + e2.getMessage());
                        runOnUiIfAlive(() -> cb.onFailed("❌Gagal ambil lokasi dan cache invalid: " + e2.getMessage()));
                    }
                } else {
                    runOnUiIfAlive(() -> cb.onFailed("❌Gagal ambil lokasi: " + e.getMessage()));
                }
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Lokasi tidak sukses: " + response.code());
                    runOnUiIfAlive(() -> cb.onFailed("❌Gagal ambil lokasi, code: " + response.code()));
                    return;
                }
                try {
                    String json = response.body().string();
                    // Simpan cache
                    prefs.edit().putString(cacheKey, json).apply();
                    LokasiModel lokasi = parseLokasiFromJson(json);
                    runOnUiIfAlive(() -> cb.onSukses(lokasi));
                } catch (Exception e) {
                    Log.e("Dashboard", "Parse lokasi gagal: " + e.getMessage());
                    // fallback ke cache lama kalau parse gagal
                    String cached = prefs.getString(cacheKey, null);
                    if (cached != null) {
                        try {
                            LokasiModel lokasi = parseLokasiFromJson(cached);
                            runOnUiIfAlive(() -> cb.onSukses(lokasi));
                        } catch (Exception e2) {
                            Log.e("Dashboard", "Parse cache lokasi gagal: " + e2.getMessage());
                            runOnUiIfAlive(() -> cb.onFailed("Lokasi tidak valid: " + e.getMessage()));
                        }
                    } else {
                        runOnUiIfAlive(() -> cb.onFailed("Lokasi tidak valid: " + e.getMessage()));
                    }
                }
            }
        });
    }

    // Helper parse JSON ke LokasiModel
    private LokasiModel parseLokasiFromJson(String json) throws Exception {
        // Builds a LokasiModel from a flat JSON object. Missing numbers default to 0 for id and
        // coordinates and to 100 for radius, so {"lat": -6.2} yields lng 0 and radius 100. The
        // extra points in koordinat_tambahan get the same defaults. If that key holds anything
        // other than an array of objects, getJSONArray or getJSONObject throws to the caller.
        JSONObject jo = new JSONObject(json);
        LokasiModel lokasi = new LokasiModel();
        lokasi.id = jo.optInt("id", 0);
        lokasi.nama = jo.optString("nama", "");
        lokasi.lat = jo.optDouble("lat", 0);
        lokasi.lng = jo.optDouble("lng", 0);
        lokasi.radius = jo.optDouble("radius", 100);
        lokasi.koordinat_tambahan = new ArrayList<>();
        if (jo.has("koordinat_tambahan")) {
            JSONArray kArr = jo.getJSONArray("koordinat_tambahan");
            for (int i = 0; i < kArr.length(); i++) {
                JSONObject kObj = kArr.getJSONObject(i);
                LokasiModel.KoordinatTambahan kt = new LokasiModel.KoordinatTambahan();
                kt.id = kObj.optInt("id", 0);
                kt.lat = kObj.optDouble("lat", 0);
                kt.lng = kObj.optDouble("lng", 0);
                kt.radius = kObj.optDouble("radius", 100);
                lokasi.koordinat_tambahan.add(kt);
            }
        }
        return lokasi;
    }





    /**
     * Reloads all four blocks in the same order as onCreateView; loadProfile re-enables the
     * buttons from the cache.
     */
    private void refreshDashboard() {
        loadProfile();
        loadSummary();
        loadCutiTerpakai();
        loadAbsenToday();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the clock; otherwise the task keeps reposting itself and writing to edtdate after
        // the view is gone.
        handler.removeCallbacks(timeUpdater);
    }

    /**
     * Maps a shortcut key to a screen. Most keys replace fragment_container in the activity's
     * fragment manager and add the transaction to the back stack, so back returns to the
     * dashboard. "gaji" and "info" start activities instead, and unknown keys do nothing.
     */
    private void openMenu(String menu) {
        Fragment fragment = null;

        switch (menu) {
            case "absen pegawai":
                fragment = new RekapAbsenFragment();
                break;

            case "log":
                fragment = new LogAbsenFragment();
                break;

            case "cuti":
                fragment = new CutiIndexFragment();
                break;

            case "izin":
                fragment = new IzinIndexFragment();
                break;

            case "presensi":
                fragment = new AbsenManualIndexFragment();
                break;

            case "rekap":
                fragment = new FragmentMyAttendance();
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

        if (fragment != null) {
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Result of ambilDetailLokasi; both methods are invoked on the UI thread through
     * runOnUiIfAlive.
     */
    public interface LokasiDetailCallback {
        void onSukses(LokasiModel lokasi);
        void onFailed(String message);
    }

}
