/*
 * Shows a leave-request form that either creates a new request or edits an existing one, depending
 * on whether a non-empty "cuti_id" argument is supplied. While the view is being created, it reads
 * a bearer token from shared preferences, fills the form from the arguments in edit mode, and asks
 * the server for the remaining leave balance. Changing a date sends both dates to a duration
 * endpoint; the returned day count and date list are stored in fields that updateInfoBox displays
 * and handleSubmit checks. Submitting sends PUT for an edit or POST for a new request, then goes
 * back on success. OkHttp callbacks run off the main thread, so they switch to the UI thread with
 * runOnUiThread and first check that the fragment is still attached.
 */
package com.app.xs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.xs.LemburFormFragment.SimpleTextWatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CutiFormFragment extends Fragment {

    /**
     * Base URL that every endpoint path in this fragment is appended to.
     */
    private static final String API_URL = "https://attendance.example";
    private EditText edtTanggalMulai, edtTanggalSelesai, edtKeterangan;
    private Spinner spinnerJenis;
    private TextView txtSisaCuti, txtJumlahCutiAwal, txtPeriodeCuti, txtJumlahHari, txtTanggalTerhitung, txtTitle;
    private ProgressBar progressBar;
    private Button btnSubmit;
    private ImageButton btnClose;

    /**
     * Remaining balance from the server; 0 means unknown or not loaded, and handleSubmit skips the
     * balance check in that case. It is written from the OkHttp callback thread.
     */
    private int sisaCuti = 0;
    /**
     * Day count computed by the server for the chosen range; a value of 0 blocks submission.
     */
    private int jumlahHari = 0;
    /**
     * Dates the server counted toward the duration, shown as a comma-joined line in the info box.
     */
    private List<String> tanggalTerhitung = new ArrayList<>();
    /**
     * jenisList and jenisValue are parallel arrays: the spinner shows jenisList[i], and
     * jenisValue[i] is sent to the server. Index 0 is a placeholder whose empty value handleSubmit
     * treats as missing, so both arrays must keep the same length and order.
     */
    private String[] jenisList = {"-- Pilih Jenis Cuti --", "Tahunan", "Besar", "Melahirkan", "Pribadi", "Lainnya"};
    private String[] jenisValue = {"", "tahunan", "besar", "melahirkan", "pribadi", "lainnya"};
    /**
     * Set while a submit request is in flight and cleared by that request's callbacks.
     */
    private boolean loading = false;
    /**
     * Non-null only in edit mode; it selects the title, the button labels, the success message and
     * PUT versus POST.
     */
    private String cutiId = null;

    /**
     * Holds an empty string when no token is stored; it is still sent as "Bearer " plus that
     * value.
     */
    private String token = "";

    /**
     * Inflates the layout, binds the views, chooses edit or new mode from the arguments, attaches
     * listeners and starts the balance request. The form is prefilled before the text watchers are
     * attached.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cuti_form, container, false);

        edtTanggalMulai = view.findViewById(R.id.edtTanggalMulai);
        edtTanggalSelesai = view.findViewById(R.id.edtTanggalSelesai);
        edtKeterangan = view.findViewById(R.id.edtKeterangan);
        spinnerJenis = view.findViewById(R.id.spinnerJenis);
        txtSisaCuti = view.findViewById(R.id.txtSisaCuti);
        txtJumlahCutiAwal = view.findViewById(R.id.txtJumlahCutiAwal);
        txtPeriodeCuti = view.findViewById(R.id.txtPeriodeCuti);
        txtJumlahHari = view.findViewById(R.id.txtJumlahHari);
        txtTanggalTerhitung = view.findViewById(R.id.txtTanggalTerhitung);
        progressBar = view.findViewById(R.id.progressBar);
        btnSubmit = view.findViewById(R.id.btnSubmit);
        btnClose = view.findViewById(R.id.btnClose);
        txtTitle = view.findViewById(R.id.txtTitle);

        // Ambil token dari SharedPreferences
        SharedPreferences sharedPref = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        token = sharedPref.getString("token", "");

        // The adapter shows jenisList labels; the selected position is later used as an index into
        // jenisValue.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, jenisList);
        spinnerJenis.setAdapter(adapter);

        // Deteksi apakah ini edit atau ajukan baru hanya dari cuti_id
        cutiId = null;

        if (getArguments() != null) {
            Bundle bundle = getArguments();
            String idFromArgs = bundle.getString("cuti_id", null);
            // An empty id is treated the same as a missing one, so the form opens in new mode.
            if (idFromArgs != null && !idFromArgs.isEmpty()) {
                cutiId = idFromArgs;
                edtTanggalMulai.setText(bundle.getString("tanggal_mulai", ""));
                edtTanggalSelesai.setText(bundle.getString("tanggal_selesai", ""));
                edtKeterangan.setText(bundle.getString("keterangan", ""));
                String jenis = bundle.getString("jenis", "");
                // Matches the stored value against jenisValue; for example "besar" selects index
                // 2. A value with no match leaves the placeholder at 0 selected.
                for (int i = 0; i < jenisValue.length; i++) {
                    if (jenisValue[i].equals(jenis)) {
                        spinnerJenis.setSelection(i);
                        break;
                    }
                }
                txtTitle.setText("Edit Cuti");
                btnSubmit.setText("Update");
                // Called directly because the setText calls above ran before any text watcher was
                // attached, so the prefilled range would not otherwise be measured.
                hitungDurasi();
            }
        }

        // Mode ajukan baru: reset form
        if (cutiId == null) {
            txtTitle.setText("Ajukan Cuti");
            btnSubmit.setText("Ajukan");
            edtTanggalMulai.setText("");
            edtTanggalSelesai.setText("");
            edtKeterangan.setText("");
            spinnerJenis.setSelection(0);
        }


        edtTanggalMulai.setOnClickListener(v -> showDatePicker(edtTanggalMulai));
        edtTanggalSelesai.setOnClickListener(v -> showDatePicker(edtTanggalSelesai));

        // Passes hitungDurasi to the shared watcher class, so the duration can be recomputed from
        // text changes as well as from the direct call in the date picker callback.
        edtTanggalMulai.addTextChangedListener(new SimpleTextWatcher(this::hitungDurasi));
        edtTanggalSelesai.addTextChangedListener(new SimpleTextWatcher(this::hitungDurasi));

        fetchSisaCuti();

        btnSubmit.setOnClickListener(v -> handleSubmit());

        // Closing is delegated to the activity's back handling rather than removing the fragment
        // here.
        btnClose.setOnClickListener(v -> requireActivity().onBackPressed());

        return view;
    }

    /**
     * Opens a date picker that starts on the field's current date when it parses as year-month-day
     * separated by "-", and on today otherwise. The picked date is written back and the duration
     * is recomputed.
     */
    private void showDatePicker(EditText target) {
        Calendar c = Calendar.getInstance();
        String val = target.getText().toString();
        if (!TextUtils.isEmpty(val)) {
            try {
                String[] arr = val.split("-");
                // Calendar months are zero-based, so a middle part of "03" becomes month 2. Text
                // with too few parts or non-numeric parts is caught and ignored, and the picker
                // keeps today's date.
                c.set(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]) - 1, Integer.parseInt(arr[2]));
            } catch (Exception ignore) { }
        }
        DatePickerDialog dpd = new DatePickerDialog(getContext(),
                (view, year, month, dayOfMonth) -> {
                    // Converts the month back to one-based and zero-pads each part, producing the
                    // same dash-separated form that the parser above splits.
                    target.setText(String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, dayOfMonth));
                    hitungDurasi();
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dpd.show();
    }

    /**
     * Requests the leave entitlement with a GET call. The numeric "jumlah" is kept in sisaCuti for
     * validation, and the string fields are shown in three labels.
     */
    private void fetchSisaCuti() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(API_URL + "/api/pegawai/hak-cuti")
                .addHeader("Authorization", "Bearer " + token)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (isAdded() && getActivity() != null) {
                    requireActivity().runOnUiThread(() -> {
                        txtSisaCuti.setText("Sisa cuti: -");
                        showCenterToast("Gagal ambil hak cuti: " + e.getMessage());
                    });
                }
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The response status is not checked, so any body, including an error body, goes
                // through the JSON parsing below.
                String responseStr = response.body().string();
                try {
                    JSONObject res = new JSONObject(responseStr);
                    if (res.has("data") && !res.isNull("data")) {
                        JSONObject data = res.getJSONObject("data");
                        // "jumlah" is read twice: as a string for display and as an int for
                        // validation. A non-numeric value is still displayed, but optInt then
                        // returns 0, which turns off the balance check.
                        final String jumlah = data.optString("jumlah", "0");
                        sisaCuti = data.optInt("jumlah", 0);
                        final String jumlah_awal = data.optString("jumlah_awal", "0");
                        final String periode_mulai = data.optString("periode_mulai", "-");
                        final String periode_selesai = data.optString("periode_selesai", "-");
                        if (isAdded() && getActivity() != null) {
                            requireActivity().runOnUiThread(() -> {
                                txtSisaCuti.setText("Sisa cuti: " + jumlah + " hari");
                                txtJumlahCutiAwal.setText("Hak awal: " + jumlah_awal + " hari");
                                txtPeriodeCuti.setText("Periode: " + periode_mulai + " s/d " + periode_selesai);
                            });
                        }
                    } else {
                        if (isAdded() && getActivity() != null) {
                            requireActivity().runOnUiThread(() -> {
                                txtSisaCuti.setText("Sisa cuti: -");
                                txtJumlahCutiAwal.setText("Hak awal: -");
                                txtPeriodeCuti.setText("Periode: -");
                            });
                        }
                    }
                } catch (Exception e) {
                    if (isAdded() && getActivity() != null) {
                        requireActivity().runOnUiThread(() -> {
                            txtSisaCuti.setText("Sisa cuti: -");
                            txtJumlahCutiAwal.setText("Hak awal: -");
                            txtPeriodeCuti.setText("Periode: -");
                            showCenterToast("Gagal parsing data: " + e.getMessage());
                        });
                    }
                }
            }
        });
    }

    /**
     * Asks the server to compute the duration of the entered range. If either date is empty, it
     * resets the duration and date list locally and sends no request.
     */
    private void hitungDurasi() {
        String start = edtTanggalMulai.getText().toString();
        String end = edtTanggalSelesai.getText().toString();
        if (start.isEmpty() || end.isEmpty()) {
            jumlahHari = 0;
            tanggalTerhitung.clear();
            updateInfoBox();
            return;
        }
        OkHttpClient client = new OkHttpClient();
        JSONObject data = new JSONObject();
        try {
            data.put("start", start);
            data.put("end", end);
        } catch (JSONException ignored) {}
        RequestBody body = RequestBody.create(data.toString(), MediaType.parse("application/json"));
        Request req = new Request.Builder()
                .url(API_URL + "/api/pegawai/cuti-hitung-durasi")
                .post(body)
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("Content-Type", "application/json")
                .build();
        // Each call sends a separate request, so when dates change quickly the response that
        // finishes last sets the fields.
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (isAdded() && getActivity() != null) {
                    requireActivity().runOnUiThread(() -> {
                        jumlahHari = 0;
                        tanggalTerhitung.clear();
                        updateInfoBox();
                    });
                }
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String respStr = response.body().string();
                // The fields are changed on the callback thread; only the UI refresh is posted to
                // the main thread.
                try {
                    JSONObject json = new JSONObject(respStr);
                    // A missing "durasi" gives 0, which later blocks submission; "tanggal" is
                    // optional and leaves the list empty when absent.
                    jumlahHari = json.optInt("durasi", 0);
                    tanggalTerhitung.clear();
                    JSONArray arr = json.optJSONArray("tanggal");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            tanggalTerhitung.add(arr.getString(i));
                        }
                    }
                } catch (Exception ignored) {
                    jumlahHari = 0;
                    tanggalTerhitung.clear();
                }
                if (isAdded() && getActivity() != null) {
                    requireActivity().runOnUiThread(() -> updateInfoBox());
                }
            }
        });
    }

    /**
     * Shows the current duration fields and hides the date line when the list is empty. It touches
     * views, so callers must be on the UI thread.
     */
    private void updateInfoBox() {
        txtJumlahHari.setText("Jumlah hari diambil: " + jumlahHari + " hari");
        if (tanggalTerhitung.size() > 0) {
            txtTanggalTerhitung.setVisibility(View.VISIBLE);
            txtTanggalTerhitung.setText("Tanggal: " + TextUtils.join(", ", tanggalTerhitung));
        } else {
            txtTanggalTerhitung.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the form locally, locks the button, then sends the request. The callbacks restore the
     * button and either go back or show an error.
     */
    private void handleSubmit() {
        // The progress bar is shown before the loading check, so a tap during an in-flight request
        // leaves it visible and returns.
        progressBar.setVisibility(View.VISIBLE);
        if (loading) return;
        String tanggalMulai = edtTanggalMulai.getText().toString();
        String tanggalSelesai = edtTanggalSelesai.getText().toString();
        // The placeholder at position 0 maps to "", which fails the emptiness check below.
        String jenis = jenisValue[spinnerJenis.getSelectedItemPosition()];
        String keterangan = edtKeterangan.getText().toString();
        if (tanggalMulai.isEmpty() || tanggalSelesai.isEmpty() || jenis.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            showCenterToast("Semua field harus diisi.");
            return;
        }
        // Zero covers three cases: incomplete dates, a failed duration call, and a response
        // without "durasi".
        if (jumlahHari == 0) {
            progressBar.setVisibility(View.GONE);
            showCenterToast("Durasi tidak valid.");
            return;
        }
        // With a balance of 5 and a duration of 7, the request is rejected; with a balance of 0,
        // any duration passes this check.
        if (sisaCuti != 0 && jumlahHari > sisaCuti) {
            progressBar.setVisibility(View.GONE);
            showCenterToast("Jumlah hari melebihi sisa cuti.");
            return;
        }
        // The loading flag and the disabled button together block a second submit until a callback
        // resets them.
        loading = true;
        btnSubmit.setEnabled(false);
        btnSubmit.setText(cutiId == null ? "Ajukan..." : "Update...");

        JSONObject data = new JSONObject();
        try {
            data.put("tanggal_mulai", tanggalMulai);
            data.put("tanggal_selesai", tanggalSelesai);
            data.put("jenis", jenis);
            data.put("keterangan", keterangan);
        } catch (JSONException ignored) {}

        // Panggil endpoint PUT untuk EDIT, POST untuk AJUKAN
        String url, method;
        // Edit mode appends the id to the path and uses PUT; otherwise it posts to the collection
        // path.
        if (cutiId != null && !cutiId.isEmpty()) {
            url = API_URL + "/api/pegawai/cuti/" + cutiId;
            method = "PUT";
        } else {
            url = API_URL + "/api/pegawai/cuti";
            method = "POST";
        }

        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(data.toString(), MediaType.parse("application/json"));
        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("Content-Type", "application/json");
        if (method.equals("PUT")) {
            builder.put(body);
        } else {
            builder.post(body);
        }

        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (isAdded() && getActivity() != null) {
                    requireActivity().runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                        btnSubmit.setEnabled(true);
                        btnSubmit.setText(cutiId == null ? "Ajukan" : "Update");
                        showCenterToast("Gagal menyimpan data. Coba lagi.");
                    });
                }
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read and handled only while the fragment is attached; otherwise the
                // response is left unread.
                if (isAdded() && getActivity() != null) {
                    requireActivity().runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                    final String respStr = response.body().string();
                    if (isAdded() && getActivity() != null) {
                        requireActivity().runOnUiThread(() -> {
                            loading = false;
                            btnSubmit.setEnabled(true);
                            btnSubmit.setText(cutiId == null ? "Ajukan" : "Update");
                            try {
                                JSONObject json = new JSONObject(respStr);
                                // A missing "success" key counts as success, but an explicit false
                                // rejects even an HTTP 2xx response.
                                boolean success = !json.has("success") || json.optBoolean("success");
                                // Success needs both a 2xx status and the success flag; otherwise
                                // the server's "message" is shown, or the generic text if there is
                                // none.
                                if (response.isSuccessful() && success) {
                                    showCenterToast(cutiId == null ? "Pengajuan cuti berhasil!" : "Cuti berhasil diupdate!");
                                    // Closes the form after a successful save.
                                    requireActivity().onBackPressed();
                                } else {
                                    showCenterToast(json.optString("message", "Gagal menyimpan data. Coba lagi."));
                                }
                            } catch (Exception e) {
                                // A non-JSON body ends up here, and the exception text is appended
                                // directly after the generic message.
                                showCenterToast("Gagal menyimpan data. Coba lagi." + e.getMessage());
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Builds a centered toast with a custom rounded dark view. It posts to the UI thread, so
     * callers on any thread may use it, and it returns silently when the fragment is detached.
     */
    private void showCenterToast(String message) {
        if (!isAdded()) return;
        requireActivity().runOnUiThread(() -> {
            LinearLayout toastLayout = new LinearLayout(requireContext());
            // Padding values are raw pixels, not density-scaled.
            toastLayout.setPadding(50, 50, 50, 50);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(0xFF323232);
            shape.setCornerRadius(40f);
            toastLayout.setBackground(shape);
            TextView textView = new TextView(requireContext());
            textView.setText(message);
            textView.setTextSize(24);
            textView.setTextColor(0xFFFFFFFF);
            textView.setGravity(Gravity.CENTER);
            toastLayout.addView(textView);
            Toast toast = new Toast(requireContext());
            toast.setView(toastLayout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }
}
