/*
 * Runs the supervisor home screen: the user's profile, leave and permission counters, today's
 * clock-in and clock-out times, a staff attendance summary and a grid of menu shortcuts. Each load
 * method first paints values cached in the "app_session" SharedPreferences. It then refreshes them
 * over OkHttp and writes the new values back, so the screen fills at once and stays usable
 * offline. A clock-in or clock-out passes through openAbsen, fetchJamKerjaList, the shift dialog,
 * openAbsenBottomSheet, ambilDetailLokasi, getServerDatetime and BottomSheetAbsen, then back
 * through onSubmitAbsen to uploadAbsen. Network callbacks run on OkHttp threads, reach the UI only
 * through runOnUiIfAlive, and share the fields isAbsenProcessing, jamKerjaList,
 * selectedJamKerjaId, lokasiId, statusShift and namaLengkap with the click handlers.
 */
package com.app.xs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.google.gson.JsonElement;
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
 * Implementing BottomSheetAbsen.AbsenListener lets the attendance sheet hand the captured selfies,
 * coordinates and chosen shift back through onSubmitAbsen once the user confirms.
 */
public class DashboardSupervisorFragment extends Fragment implements BottomSheetAbsen.AbsenListener {
    /**
     * Base address for every request in this class; each method appends its own path, such as
     * "/profile" or "/absen", to it.
     */
    String API_URL = "https://attendance.example/api";
    /**
     * A Handler built with the no-argument constructor binds to the Looper of the thread that
     * creates the fragment, normally the main thread. That is why timeUpdater can touch views from
     * it.
     */
    private final Handler handler = new Handler();
    private Runnable timeUpdater;
    /**
     * Set to true by either attendance button and back to false by each path that ends the flow.
     * While it is true, further taps on either button return at once, so two uploads cannot
     * overlap.
     */
    private boolean isAbsenProcessing = false;
    /**
     * Static, so every instance of this fragment shares one client and its connection pool and
     * threads instead of building new ones on each screen creation.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    TextView txtNama, txtNip, txtCorp, txtLokasi, txtDivisi, txtShift, txtNamaShift, txtJabatan, edtdate, txtSisaCuti, txtCutiTerpakai, txtSisaIzin, txtTotalAbsen;
    TextView txtTotalPegawai, txtTotalHadir, txtTotalBelumAbsen;
    LinearLayout shortcutPresensi, shortcutCuti, shortcutIzin, shortcutLembur, shortcutPresensiPegawai, shortcutCutiPegawai, shortcutIzinPegawai,
            shortcutLemburPegawai, shortcutAbsenPegawai, shortcutLog, shortcutRekap, shortcutGaji, shortcutInfo;
    ImageView imgAvatar; Button btnAbsenIn, btnAbsenOut;    ProgressBar progressBar;
    /**
     * Filled by fetchJamKerjaList, first from cache and then from the network, and read by the
     * openAbsen callback once loading has finished.
     */
    String token; private File absenFotoFile = null;    private List<PilihJamKerjaDialog.JamKerja> jamKerjaList = new ArrayList<>();
    /**
     * selectedJamKerjaId preselects the last chosen shift in the dialog. namaLengkap is set only
     * by the network profile response, so it stays empty until that response arrives. statusShift
     * picks which shift list is fetched.
     */
    private String selectedJamKerjaId; private String lokasiId = "";  private String namaLengkap = ""; private String statusShift = "non-shift";
    /**
     * The listener is set only when the host activity implements OnMenuShortcutListener.
     * toastLayout is built on first use and reused for every later centered toast.
     */
    private OnMenuShortcutListener menuShortcutListener;    private LinearLayout toastLayout = null;

    /**
     * Checks twice that the fragment is attached: once before posting and again when the action
     * runs. The fragment can detach in between, and requireContext or view access would then
     * throw. If either check fails, the action is dropped without notice.
     */
    private void runOnUiIfAlive(Runnable action) {
        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded()) return;
        activity.runOnUiThread(() -> {
            if (isAdded() && getActivity() != null) {
                action.run();
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves the listener null.
        if (context instanceof OnMenuShortcutListener) {
            menuShortcutListener = (OnMenuShortcutListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep a reference to an activity it no longer belongs
        // to.
        menuShortcutListener = null;
    }

    public interface OnMenuShortcutListener {
        void onMenuShortcutSelected(String menu);
    }

    /**
     * Receives the datetime text for the attendance sheet, taken from the server or from the local
     * clock if the server fails.
     */
    private interface OnServerDatetimeCallback {
        void onResult(String datetime);
    }

    /**
     * The toast view is built once and kept in toastLayout. Later calls only replace the text of
     * its TextView, while a new Toast object is made each time. All of this runs through
     * runOnUiIfAlive, so callers on any thread may use it.
     */
    private void showCenterToast(String message) {
        runOnUiIfAlive(() -> {
            if (toastLayout == null) {
                toastLayout = new LinearLayout(requireContext());
                toastLayout.setPadding(50, 50, 50, 50);
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(0xFF323232);
                shape.setCornerRadius(40);
                toastLayout.setBackground(shape);
                TextView tv = new TextView(requireContext());
                tv.setTextSize(20);
                tv.setTextColor(0xFFFFFFFF);
                tv.setGravity(Gravity.CENTER);
                toastLayout.addView(tv);
            }
            // Child 0 is always the TextView added when the layout was built, since nothing else
            // is ever added to toastLayout.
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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Binds every view, wires the click handlers and the clock, and then starts the five data
        // loads. Any view used later by a network callback must already be bound here, because
        // those callbacks run after this method returns.
        View view = inflater.inflate(R.layout.fragment_dashboard_supervisor, container, false);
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
        LinearLayout layoutSummary = view.findViewById(R.id.layoutSummary);
        // Tapping the staff summary block opens the daily attendance list screen.
        layoutSummary.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), AbsenHarianListActivity.class);
            startActivity(intent);
        });

        LinearLayout layoutMenuRole = view.findViewById(R.id.layoutMenuRole);
        LinearLayout layoutRoleMenu = view.findViewById(R.id.layoutRoleMenu);
        TextView txtArrow = view.findViewById(R.id.txtArrow);
        // The role menu starts collapsed with a down arrow. Each tap on the header flips its
        // visibility and arrow, so the arrow always matches the menu state.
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
        // Fallback label used only if the package lookup throws NameNotFoundException.
        String versionName = "1.0.0";
        try {
            versionName = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tvVersion.setText("App Absensi V" + versionName);
        // The token read here goes into the Authorization header of every request. If no session
        // is stored it is an empty string and requests go out with a bare "Bearer " header.
        // lokasi_id falls back to "1".
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        token = prefs.getString("token", "");
        lokasiId = prefs.getString("lokasi_id", "1");
        btnAbsenIn.setOnClickListener(v -> {
            // A second tap while a flow is running, on either button, is ignored.
            if (isAbsenProcessing) return;
            isAbsenProcessing = true;
            // Both buttons are disabled, not just the tapped one, so clock-in and clock-out cannot
            // run at the same time. They are re-enabled by the empty-list branch, the dialog and
            // sheet dismiss listeners, or the upload callbacks.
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
        // Both buttons stay disabled until loadProfile posts its cached profile to the UI and
        // enables them, which avoids a clock-in before lokasiId and selectedJamKerjaId are loaded.
        btnAbsenIn.setEnabled(false);
        btnAbsenOut.setEnabled(false);
        // Both formats use the device locale, so day and month names show in the user's language.
        SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String initialDate = sdfDate.format(new Date());
        String initialTime = sdfTime.format(new Date());
        edtdate.setText(initialDate + "\n" + initialTime);
        // Each run formats the current time and posts itself again 1000 ms later, so the clock
        // updates about once a second until onDestroyView removes the callback.
        timeUpdater = new Runnable() {
            @Override
            public void run() {
                String currentDate = sdfDate.format(new Date());
                String currentTime = sdfTime.format(new Date());
                edtdate.setText(currentDate + " " + currentTime);
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(timeUpdater);
        androidx.core.widget.NestedScrollView scrollView = view.findViewById(R.id.scrollView);
        // The bottom navigation is looked up in the host activity's layout, not in this fragment's
        // view, so this code needs a host whose layout has bottom_navigation.
        com.google.android.material.bottomnavigation.BottomNavigationView bottomNavigationView = requireActivity().findViewById(R.id.bottom_navigation);
        // Posting waits for the navigation bar to be laid out, since getHeight is still 0 before
        // layout. The bottom padding then keeps the last row of the scroll content from sitting
        // under the bar.
        bottomNavigationView.post(() -> {
            if (!isAdded()) return;
            int bottomNavHeight = bottomNavigationView.getHeight();
            scrollView.setPadding(0, 0, 0, bottomNavHeight);
        });
        // The five loads start together and finish in any order. Each paints its cached values
        // first, so they do not depend on one another except that loadSummary and loadCutiTerpakai
        // both write sisa_cuti.
        loadProfile();
        loadSummary();
        loadCutiTerpakai();
        loadAbsenToday();
        loadAbsenpegawaiSummary();
        return view;
    }
    /**
     * Shows the cached avatar in a fullscreen dialog with no title. A tap anywhere on the content,
     * or the back button since the dialog is cancelable, dismisses it.
     */
    private void showAvatarPopup() {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String avatarUrl = prefs.getString("avatar_url", "");
        Dialog popup = new Dialog(requireContext(),android.R.style.Theme_Black_NoTitleBar_Fullscreen );
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.setCancelable(true);
        View popupView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_avatar_popup, null);
        ImageView imgPopup = popupView.findViewById(R.id.imgAvatarPopup);
        // "-" is treated like an empty URL because getOrDash stores "-" for missing profile
        // values. Either case falls back to the ic_user drawable.
        if (avatarUrl != null && !avatarUrl.isEmpty() && !avatarUrl.equals("-")) {
            Glide.with(this)
                    .load(avatarUrl)
                    .placeholder(R.drawable.ic_user)
                    .error(R.drawable.ic_user)
                    .circleCrop()
                    .into(imgPopup);
        } else {
            Glide.with(this)
                    .load(R.drawable.ic_user)
                    .circleCrop()
                    .into(imgPopup);
        }
        popup.setContentView(popupView);
        popupView.setOnClickListener(v -> popup.dismiss());
        popup.show();
    }
    /**
     * Uses a cache key per shift status: for statusShift "non-shift" the key is
     * "jam_kerja_list_non-shift". The list is filled from the cache right away, then the network
     * result replaces it. afterLoad runs once on the UI thread after the request ends, whether it
     * succeeded, failed or could not be parsed, so a cached list still serves when offline.
     */
    private void fetchJamKerjaList(String statusShift, Runnable afterLoad) {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String cacheKey = "jam_kerja_list_" + statusShift;
        String cached = prefs.getString(cacheKey, null);
        if (cached != null) {
            try {
                // The cache holds only the bare JSON array. Wrapping it as the value of a "data"
                // key lets the same JSONObject parsing read it.
                org.json.JSONObject json = new org.json.JSONObject("{\"data\":" + cached + "}");
                JSONArray nested = json.getJSONArray("data");
                // Clearing first keeps entries from an earlier call from being repeated.
                jamKerjaList.clear();
                for (int i = 0; i < nested.length(); i++) {
                    org.json.JSONObject item = nested.getJSONObject(i);
                    jamKerjaList.add(new PilihJamKerjaDialog.JamKerja(
                            item.getString("id"),
                            item.getString("nama_shift"),
                            item.getString("jam_masuk"),
                            item.getString("jam_pulang"),
                            item.getString("status_shift")
                    ));
                }
            } catch (Exception e) {
                // A corrupt cache entry is only logged; the network request below still runs and
                // may fill the list.
                Log.e("Dashboard", "Parse jam kerja dari cache gagal: " + e.getMessage());
            }
        }
        // The status is added as an encoded query parameter, for example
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
                // A non-2xx reply leaves whatever the cache put in jamKerjaList and still runs
                // afterLoad, so the dialog can open with cached shifts.
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Response jam kerja tidak sukses: " + response.code());
                    runOnUiIfAlive(afterLoad);
                    return;
                }
                try {
                    // The response body can be read only once, so it is held in resBody for
                    // parsing.
                    String resBody = response.body().string();
                    JSONObject json = new JSONObject(resBody);
                    JSONArray dataArray = json.getJSONArray("data");
                    SharedPreferences.Editor editor = prefs.edit();
                    // Only the "data" array is cached, in the same form the cache branch above
                    // expects to wrap.
                    editor.putString(cacheKey, dataArray.toString());
                    editor.apply();

                    // The list is changed on the OkHttp thread, but the UI reads it only in
                    // afterLoad, which is posted after this loop ends. If parsing fails before
                    // this point, the cached entries stay; if it fails inside the loop, the
                    // entries added so far stay.
                    jamKerjaList.clear();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject jamKerjaObj = dataArray.getJSONObject(i);
                        PilihJamKerjaDialog.JamKerja jamKerja = new PilihJamKerjaDialog.JamKerja(
                                jamKerjaObj.getString("id"),
                                jamKerjaObj.getString("nama_shift"),
                                jamKerjaObj.getString("jam_masuk"),
                                jamKerjaObj.getString("jam_pulang"),
                                jamKerjaObj.getString("status_shift")
                        );
                        jamKerjaList.add(jamKerja);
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
     * Loads the counts of staff, present staff and staff not yet clocked in for the supervisor.
     * Gson maps the reply into SummaryModel, whose field names must match the JSON keys
     * total_pegawai, total_hadir and total_belum_absen. There is no cached copy, so the fields
     * stay as laid out until this reply arrives.
     */
    private void loadAbsenpegawaiSummary() {
        progressBar.setVisibility(View.VISIBLE);
        Request request = new Request.Builder()
                .url(API_URL + "/supervisor/summary")
                .addHeader("Authorization", "Bearer " + token)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiIfAlive(() -> progressBar.setVisibility(View.GONE));
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read before the success check, and the progress bar is hidden
                // whatever the status.
                String resBody = response.body().string();
                runOnUiIfAlive(() -> progressBar.setVisibility(View.GONE));
                if (!response.isSuccessful()) return;
                try {
                    Gson gson = new Gson();
                    SummaryModel summary = gson.fromJson(resBody, SummaryModel.class);
                    runOnUiIfAlive(() -> {
                        // Concatenating with an empty string turns each count into text, so a
                        // number is never passed to setText as a resource id.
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
     * Works in two phases. First it paints the profile stored in preferences and enables the
     * attendance buttons. Then it fetches "/profile", stores every field back into preferences and
     * paints again. The locals here shadow the fields of the same name, so only lokasiId,
     * statusShift and selectedJamKerjaId change state in the first phase.
     */
    private void loadProfile() {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        lokasiId = prefs.getString("lokasi_id", "1");
        this.statusShift = prefs.getString("status_shift", this.statusShift);
        String namaLengkap = prefs.getString("nama_lengkap", "-");
        String nip = prefs.getString("nip", "-");
        String corp = prefs.getString("corp", "-");
        String lokasi = prefs.getString("lokasi", "-");
        String divisi = prefs.getString("divisi", "-");
        String jabatan = prefs.getString("jabatan", "-");
        // This local falls back to "-" only for the label. The statusShift field above keeps
        // "non-shift" when nothing is cached.
        String statusShift = prefs.getString("status_shift", "-");
        String namaShift = prefs.getString("nama_shift", "-");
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
            // Set inside the UI runnable, so the shift dialog gets the cached shift id as its
            // preselection.
            this.selectedJamKerjaId = jamKerjaId;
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
            // The buttons are enabled once the cached profile is painted, even when preferences
            // hold only the "-" fallbacks.
            btnAbsenIn.setEnabled(true);
            btnAbsenOut.setEnabled(true);
        });
        // The statusShift field takes the cached status_shift, or keeps its default "non-shift"
        // when none is cached, until the network profile arrives.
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
                // The body is read on the OkHttp thread before any UI work, and the progress bar
                // is hidden whatever the status.
                String resBody = response.body().string();
                runOnUiIfAlive(() -> progressBar.setVisibility(View.GONE));
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Profile tidak sukses: " + response.code());
                    return;
                }
                try {
                    JsonElement root = JsonParser.parseString(resBody);
                    JsonObject obj = root.getAsJsonObject();
                    // Accepts both a reply that wraps the fields in a "user" object and a flat
                    // reply with the fields at the top level.
                    if (obj.has("user")) obj = obj.getAsJsonObject("user");
                    SharedPreferences.Editor editor = prefs.edit();
                    String namaLengkap = getOrDash(obj, "nama_lengkap");
                    // The fields are written on the OkHttp thread before the UI post, so a later
                    // openAbsenBottomSheet sees the network name, location and shift status.
                    DashboardSupervisorFragment.this.namaLengkap = namaLengkap;
                    String nip = getOrDash(obj, "nip");
                    String corp = getOrDash(obj, "corp");
                    String lokasi = getOrDash(obj, "lokasi");
                    // A missing or null lokasi_id becomes "-". That value is then stored in
                    // preferences and used as the location path segment by ambilDetailLokasi.
                    String lokasiId = getOrDash(obj, "lokasi_id");
                    DashboardSupervisorFragment.this.lokasiId = lokasiId; 
                    String divisi = getOrDash(obj, "divisi");
                    String jabatan = getOrDash(obj, "jabatan");
                    String statusShift = getOrDash(obj, "status_shift");
                    DashboardSupervisorFragment.this.statusShift = statusShift; 
                    // A missing or JSON-null jam_kerja gives "-", a missing jam_kerja_id gives
                    // null, and a missing avatar_url gives an empty string, which the avatar code
                    // below treats as no avatar.
                    String namaShift = obj.has("jam_kerja") && !obj.get("jam_kerja").isJsonNull() ? obj.get("jam_kerja").getAsString() : "-";
                    String jamKerjaId = obj.has("jam_kerja_id") && !obj.get("jam_kerja_id").isJsonNull() ? obj.get("jam_kerja_id").getAsString() : null;
                    String avatarUrl = obj.has("avatar_url") && !obj.get("avatar_url").isJsonNull() ? obj.get("avatar_url").getAsString() : "";
                    editor.putString("nama_lengkap", namaLengkap);
                    editor.putString("nip", nip);
                    editor.putString("corp", corp);
                    editor.putString("lokasi", lokasi);
                    editor.putString("lokasi_id", lokasiId);
                    editor.putString("divisi", divisi);
                    editor.putString("jabatan", jabatan);
                    editor.putString("status_shift", statusShift);
                    editor.putString("nama_shift", namaShift);
                    // By the SharedPreferences contract, putString with null removes the key. The
                    // next cached read of jam_kerja_id then returns its null default.
                    editor.putString("jam_kerja_id", jamKerjaId);  
                    editor.putString("avatar_url", avatarUrl);      
                    editor.apply();
                    String finalNamaShift = namaShift;
                    String finalJamKerjaId = jamKerjaId;
                    runOnUiIfAlive(() -> {
                        txtNama.setText(namaLengkap.toUpperCase());
                        txtNip.setText(nip.toUpperCase());
                        txtCorp.setText(("Unit Kerja : " + corp).toUpperCase());
                        txtLokasi.setText(("Lokasi : " + lokasi).toUpperCase());
                        txtDivisi.setText(("Divisi : " + divisi).toUpperCase());
                        txtJabatan.setText(("Jabatan : " + jabatan).toUpperCase());
                        txtShift.setText(("Shift : " + statusShift).toUpperCase());
                        txtNamaShift.setText(("Jam Kerja : " + finalNamaShift).toUpperCase());
                        // The network phase uses flow_absen as placeholder and fallback, while the
                        // cached phase and the popup use ic_user. The avatar can therefore change
                        // drawable once the network reply arrives.
                        if (avatarUrl != null && !avatarUrl.isEmpty() && !avatarUrl.equals("-")) {
                            Log.d("AVATAR_URL", avatarUrl);
                            Glide.with(requireContext())
                                    .load(avatarUrl)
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
                        // The profile's shift id replaces the cached preselection, and the buttons
                        // are enabled again in case the cached phase was skipped because the
                        // fragment was not yet attached.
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
     * Returns "-" for a missing key or a JSON null, so {"nip":null} and {} both give "-". A value
     * that is an object or array makes getAsString throw, and the calling try block catches it.
     */
    private String getOrDash(JsonObject obj, String key) {
        if (obj.has(key) && !obj.get(key).isJsonNull()) return obj.get(key).getAsString();
        return "-";
    }
    /**
     * Paints the cached leave balance, permission balance and attendance total, then fetches
     * "/pegawai/summary". It expects the three values inside a "data" object. A missing object or
     * key throws inside the try, so the cached values stay on screen.
     */
    private void loadSummary() {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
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
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Gagal summary: " + e.getMessage());
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String resBody = response.body().string();
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Summary tidak sukses: " + response.code());
                    return;
                }
                try {
                    JsonObject res = JsonParser.parseString(resBody).getAsJsonObject();
                    JsonObject data = res.getAsJsonObject("data");
                    String sisaCuti = data.get("sisa_cuti").getAsString();
                    String sisaIzin = data.get("sisa_izin").getAsString();
                    String totalAbsen = data.get("total_absen").getAsString();

                    // SIMPAN KE SHARED PREFS!
                    SharedPreferences.Editor editor = requireContext()
                            .getSharedPreferences("app_session", Context.MODE_PRIVATE)
                            .edit();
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
     * Reads its keys from the top level of the reply, unlike loadSummary, which reads them under
     * "data". It also writes sisa_cuti, so whichever of the two replies arrives last sets both the
     * cached value and txtSisaCuti.
     */
    private void loadCutiTerpakai() {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String cachedCutiTerpakai = prefs.getString("cuti_terpakai", "-");
        String cachedSisaCuti = prefs.getString("sisa_cuti", "-");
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
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("Dashboard", "Gagal cuti summary: " + e.getMessage());
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String resBody = response.body().string();
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Cuti summary tidak sukses: " + response.code());
                    return;
                }
                try {
                    JsonObject res = JsonParser.parseString(resBody).getAsJsonObject();
                    // Missing keys become "-". A JSON null value makes getAsString throw, which is
                    // caught below and keeps the cached values.
                    String cutiTerpakai = res.has("cuti_terpakai") ? res.get("cuti_terpakai").getAsString() : "-";
                    String sisaCuti = res.has("sisa_cuti") ? res.get("sisa_cuti").getAsString() : "-";
                    SharedPreferences.Editor editor = requireContext()
                            .getSharedPreferences("app_session", Context.MODE_PRIVATE)
                            .edit();
                    editor.putString("cuti_terpakai", cutiTerpakai);
                    editor.putString("sisa_cuti", sisaCuti);
                    editor.apply();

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
     * Puts today's clock-in and clock-out times on the buttons, first from cache and then from
     * "/pegawai/absen-today". Only the first five characters are shown: "08:15:30" becomes
     * "08:15", while "-" or any value shorter than five characters is shown as is.
     */
    private void loadAbsenToday() {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String cachedAbsenIn = prefs.getString("absen_in_today", "-");
        String cachedAbsenOut = prefs.getString("absen_out_today", "-");
        runOnUiIfAlive(() -> {
            btnAbsenIn.setText("🔒IN\n" + (cachedAbsenIn.length() >= 5 ? cachedAbsenIn.substring(0, 5) : cachedAbsenIn));
            btnAbsenOut.setText("🔓OUT\n" + (cachedAbsenOut.length() >= 5 ? cachedAbsenOut.substring(0, 5) : cachedAbsenOut));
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
                String resBody = response.body().string();
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Absen today tidak sukses: " + response.code());
                    return;
                }
                try {
                    JsonObject res = JsonParser.parseString(resBody).getAsJsonObject();
                    // A missing or JSON-null "in" or "out" becomes "-", and that "-" is cached
                    // too, so a day with no attendance yet shows "-".
                    String timeIn = res.has("in") && !res.get("in").isJsonNull() ? res.get("in").getAsString() : "-";
                    String timeOut = res.has("out") && !res.get("out").isJsonNull() ? res.get("out").getAsString() : "-";
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("absen_in_today", timeIn);
                    editor.putString("absen_out_today", timeOut);
                    editor.apply();
                    runOnUiIfAlive(() -> {
                        btnAbsenIn.setText("🔒IN\n" + (timeIn.length() >= 5 ? timeIn.substring(0, 5) : timeIn));
                        btnAbsenOut.setText("🔓OUT\n" + (timeOut.length() >= 5 ? timeOut.substring(0, 5) : timeOut));
                    });
                } catch (Exception e) {
                    Log.e("Dashboard", "Parse absen today gagal: " + e.getMessage());
                }
            }
        });
    }
    /**
     * Starts one attendance flow for type "in" or "out". The shift list for the current
     * statusShift is loaded first, then the shift picker opens, preselecting selectedJamKerjaId.
     */
    private void openAbsen(final String type) {
        // The processing flag and disabled buttons set by the click handlers are reset by a
        // dismiss listener, by the upload callbacks, or by the early return for an empty list.
        fetchJamKerjaList(statusShift, () -> {
            // Runs only when neither the cache nor the network gave any shift. The flow stops here
            // and the screen returns to idle.
            if (jamKerjaList.isEmpty()) {
                showCenterToast("Jam kerja belum tersedia!");
                progressBar.setVisibility(View.GONE);
                btnAbsenIn.setEnabled(true);
                btnAbsenOut.setEnabled(true);
                isAbsenProcessing = false;
                return;
            }
            PilihJamKerjaDialog dialog = new PilihJamKerjaDialog(jamKerjaList, new PilihJamKerjaDialog.Listener() {
                @Override
                public void onJamKerjaSelected(String id, String namaShift, String jamMasuk, String jamPulang) {
                    // The chosen id is remembered so the next dialog preselects it. The flow then
                    // moves on to the attendance sheet with that shift.
                    selectedJamKerjaId = id;
                    openAbsenBottomSheet(type, id);
                }
            }, selectedJamKerjaId);
            // The runnable is wrapped in runOnUiIfAlive, so the reset is skipped if the fragment
            // has already gone.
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
     * The label passed to the sheet joins the name from the network profile and the NIP as shown,
     * which is upper-cased: name "A" and NIP "12345" give "A / 12345". The location detail is
     * fetched first, then the server time, and the sheet opens only after both have been received.
     */
    private void openAbsenBottomSheet(String tipe, String jamKerjaId) {
        String nip = txtNip.getText().toString();
        String namaNip = namaLengkap + " / " + nip;
        ambilDetailLokasi(lokasiId, new LokasiDetailCallback() {
            @Override
            public void onSukses(LokasiModel lokasi) {
                getServerDatetime(datetime -> {
                    BottomSheetAbsen sheet = new BottomSheetAbsen(
                            tipe, datetime, namaNip, lokasiId, token, jamKerjaId, lokasi
                    );
                    sheet.setAbsenListener(DashboardSupervisorFragment.this);
                    // When the sheet closes, the processing state is reset and the four personal
                    // loads run again. The supervisor summary is not reloaded.
                    sheet.setOnAbsenSheetDismissListener(() -> {
                        runOnUiIfAlive(() -> {
                            progressBar.setVisibility(View.GONE);
                            btnAbsenIn.setEnabled(true);
                            btnAbsenOut.setEnabled(true);
                            isAbsenProcessing = false;
                        });
                        refreshDashboard();
                    });

                    // The tag "BottomSheetAbsen" is what uploadAbsen uses to find this sheet and
                    // close it after an upload.
                    sheet.show(getParentFragmentManager(), "BottomSheetAbsen");
                });
            }
            @Override
            public void onFailed(String msg) {
                showCenterToast(msg);
            }
        });
    }
    /**
     * Calls the callback once on the UI thread, and only while the fragment is attached. It passes
     * the server's "datetime" value, or getLocalDatetime when the request fails, returns non-2xx,
     * cannot be parsed or has no such key.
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
                String resBody = response.body().string();
                try {
                    JsonObject json = JsonParser.parseString(resBody).getAsJsonObject();
                    final String dt = json.has("datetime")
                            ? json.get("datetime").getAsString()
                            : getLocalDatetime();
                    runOnUiIfAlive(() -> callback.onResult(dt));
                } catch (Exception e) {
                    Log.e("Dashboard", "Parse server time gagal: " + e.getMessage());
                    runOnUiIfAlive(() -> callback.onResult(getLocalDatetime()));
                }
            }
        });
    }

    /**
     * Formats device time as day-month-year and 24-hour time to the minute in the device locale.
     * This format can differ from what the server sends, so the sheet must accept both.
     */
    private String getLocalDatetime() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        return sdf.format(new Date());
    }
    /**
     * Called by BottomSheetAbsen once the user submits.
     */
    @Override
    public void onSubmitAbsen(File selfieFile,File selfie2, String tipe, String lokasi, String latitude, String longitude, String radius, String statusRadius,String jamKerjaId) {
        submitAbsen(selfieFile,selfie2, tipe, lokasi, latitude, longitude, radius, statusRadius, jamKerjaId);
    }
    /**
     * The coordinate and radius strings are parsed as doubles here. A non-numeric or null value
     * throws before any request is built.
     */
    private void submitAbsen(File selfie1,File selfie2, String tipe, String lokasi, String latitude, String longitude, String radius, String statusRadius ,String jamKerjaId) {
        uploadAbsen(selfie1, tipe, jamKerjaId, Double.parseDouble(latitude), Double.parseDouble(longitude),Double.parseDouble(radius));
    }
    /**
     * Sends the attendance as a multipart POST to "/absen" with the NIP as shown, type, location
     * id, coordinates, radius and shift id. The progress bar shows until a callback hides it.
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
        // The photo part is added only if a file was given and it exists on disk; otherwise the
        // form goes without a photo.
        if (fotoFile != null && fotoFile.exists()) {
            builder.addFormDataPart("foto", fotoFile.getName(),
                    RequestBody.create(fotoFile, MediaType.parse("image/jpeg")));
        }
        RequestBody body = builder.build();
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
                    btnAbsenIn.setEnabled(true);
                    btnAbsenOut.setEnabled(true);
                    isAbsenProcessing = false;
                });
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read on the OkHttp thread before posting to the UI, since the UI
                // runnable must not do network input.
                String resBody = response.body().string();
                runOnUiIfAlive(() -> {
                    // The buttons and processing flag are reset before parsing, so even an
                    // unreadable reply leaves the screen usable.
                    progressBar.setVisibility(View.GONE);
                    btnAbsenIn.setEnabled(true);
                    btnAbsenOut.setEnabled(true);
                    isAbsenProcessing = false;
                    try {
                        JsonObject json = JsonParser.parseString(resBody).getAsJsonObject();
                        // The server's "message" is shown if present; otherwise the raw body is
                        // shown as is.
                        String msg = json.has("message") ? json.get("message").getAsString() : resBody;
                        showCenterToast(msg);
                        // Today's times are reloaded only for a 2xx reply, while the message is
                        // shown for any status.
                        if (response.isSuccessful()) loadAbsenToday(); 
                        // The open sheet is found by its tag and closed 1000 ms later, leaving
                        // time to read the toast. Closing it triggers its dismiss listener, which
                        // refreshes the dashboard.
                        Fragment fragment = getParentFragmentManager().findFragmentByTag("BottomSheetAbsen");
                        if (fragment instanceof BottomSheetAbsen) {
                            new Handler().postDelayed(() -> {
                                ((BottomSheetAbsen) fragment).dismiss();
                            }, 1000);  
                        }
                    } catch (Exception e) {
                        Log.e("Dashboard", "Parse absen upload gagal: " + e.getMessage());
                        showCenterToast("❌ Absen Gagal !!!");
                    }
                });
            }
        });
    }
    public interface LokasiDetailCallback {
        void onSukses(LokasiModel lokasi);
        void onFailed(String msg);
    }
    /**
     * Fetches "/lokasi/{id}". A network failure falls back to the cached copy under
     * "lokasi_detail_{id}", while a non-2xx reply fails at once without trying the cache. The
     * callback runs on the UI thread with onSukses or onFailed, and only while the fragment is
     * attached.
     */
    private void ambilDetailLokasi(String lokasiId, LokasiDetailCallback callback) {
        SharedPreferences prefs =requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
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
                        LokasiModel lokasiModel = parseLokasiFromJson(cached);
                        runOnUiIfAlive(() -> callback.onSukses(lokasiModel));
                    } catch (Exception ex) {
                        Log.e("Dashboard", "Parse cache lokasi gagal: " + ex.getMessage());
                        runOnUiIfAlive(() -> callback.onFailed("❌Gagal ambil lokasi dan cache invalid: " + ex.getMessage()));
                    }
                } else {
                    runOnUiIfAlive(() -> callback.onFailed("❌Gagal ambil lokasi: " + e.getMessage()));
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e("Dashboard", "Lokasi tidak sukses: " + response.code());
                    runOnUiIfAlive(() -> callback.onFailed("❌Gagal ambil lokasi, code: " + response.code()));
                    return;
                }
                try {
                    String resBody = response.body().string();
                    // The raw body is cached before it is parsed, so the cache is replaced even
                    // when parsing then fails.
                    prefs.edit().putString(cacheKey, resBody).apply();
                    LokasiModel lokasiModel = parseLokasiFromJson(resBody);
                    runOnUiIfAlive(() -> callback.onSukses(lokasiModel));
                } catch (Exception e) {
                    Log.e("Dashboard", "Parse lokasi gagal: " + e.getMessage());
                    String cached = prefs.getString(cacheKey, null);
                    if (cached != null) {
                        try {
                            LokasiModel lokasiModel = parseLokasiFromJson(cached);
                            runOnUiIfAlive(() -> callback.onSukses(lokasiModel));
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
     * Missing fields get defaults: 0 for id and coordinates, an empty name and a radius of 100.
     * koordinat_tambahan is optional, but if it is present and not an array of objects,
     * getJSONArray or getJSONObject throws to the caller.
     */
    private LokasiModel parseLokasiFromJson(String json) throws Exception {
        JSONObject obj = new JSONObject(json);
        LokasiModel lokasi = new LokasiModel();
        lokasi.id = obj.optInt("id", 0);
        lokasi.nama = obj.optString("nama", "");
        lokasi.lat = obj.optDouble("lat", 0.0);
        lokasi.lng = obj.optDouble("lng", 0.0);
        lokasi.radius = obj.optDouble("radius", 100);
        // Always set to a new list, so readers get an empty list rather than null when the reply
        // has no extra coordinates.
        lokasi.koordinat_tambahan = new ArrayList<>();
        if (obj.has("koordinat_tambahan")) {
            JSONArray arr = obj.getJSONArray("koordinat_tambahan");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject k = arr.getJSONObject(i);
                LokasiModel.KoordinatTambahan kt = new LokasiModel.KoordinatTambahan();
                kt.id = k.optInt("id", 0);
                kt.lat = k.optDouble("lat", 0.0);
                kt.lng = k.optDouble("lng", 0.0);
                kt.radius = k.optDouble("radius", 100);
                lokasi.koordinat_tambahan.add(kt);
            }
        }
        return lokasi;
    }
    /**
     * Reloads the profile, balances, leave summary and today's times after an attendance sheet
     * closes. The supervisor staff summary is not part of this refresh.
     */
    private void refreshDashboard() {
        loadProfile();
        loadSummary();
        loadCutiTerpakai();
        loadAbsenToday();
    }
    /**
     * Entries that open a separate screen start an Activity. The others pick a fragment that then
     * replaces this dashboard. A menu string that matches no case does nothing.
     */
    private void openMenu(String menu) {
        Fragment fragment = null;
        switch (menu) {
            case "presensi pegawai":
                Intent absenIntent = new Intent(getActivity(), AbsenManualSupervisorActivity.class);
                startActivity(absenIntent);
                break;
            case "cuti pegawai":
                Intent supervisorIntent = new Intent(getActivity(), CutiSupervisorActivity.class);
                startActivity(supervisorIntent);
                break;
            case "izin pegawai":
                Intent izinIntent = new Intent(getActivity(), IzinSupervisorActivity.class);
                startActivity(izinIntent);
                break;
            case "lembur pegawai":
                Intent lemburIntent = new Intent(getActivity(), LemburSupervisorActivity.class);
                startActivity(lemburIntent);
                break;
            case "master pegawai":
                Intent masterIntent = new Intent(getActivity(), UserListActivity.class);
                startActivity(masterIntent);
                break;
            case "presensi":
                fragment = new AbsenManualIndexFragment();
                break;
            case "absen pegawai":
                fragment = new RekapAbsenFragment();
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
            case "log":
                fragment = new LogAbsenFragment();
                break;
            case "rekap":
                fragment = new FragmentMyAttendance();
                break;
            case "gaji":
                Intent gajiIntent = new Intent(getActivity(), SlipGajiListActivity.class);
                startActivity(gajiIntent);
                break;
            case "info":
                Intent infoIntent = new Intent(getActivity(), InfoListActivity.class);
                startActivity(infoIntent);
                break;
        }
        // The new fragment replaces the host's fragment_container and is added to the back stack,
        // so Back returns to this dashboard.
        if (fragment != null) {
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }
    /**
     * Stops the once-a-second clock so the Handler does not keep updating edtdate after the view
     * is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(timeUpdater);
    }
}
