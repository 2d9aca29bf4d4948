/*
 * Shows a form for requesting or editing a leave entry and saves it to a backend over HTTP.
 * onCreateView binds the views, reads a bearer token from shared preferences, and uses the
 * fragment arguments to choose create mode (izinId null) or edit mode. When both date fields are
 * filled, hitungDurasi asks the server for the day count and the counted dates and shows them
 * through updateInfoBox. Submitting runs handleSubmit, then hitungDurasiAndSubmit, which repeats
 * the duration request, then submitAfterHitungDurasi, which POSTs or PUTs the form. Along that
 * chain, the loading flag, progress bar and button state are shared.
 */
package com.app.xs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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

public class IzinFormFragment extends Fragment {
    private EditText edtTanggalMulai, edtTanggalSelesai, edtKeterangan;
    private Spinner spinnerJenis;
    private TextView txtJumlahHari, txtTanggalTerhitung, txtTitle;
    private ProgressBar progressBar;
    private Button btnSubmit;
    private ImageButton btnClose;
    /**
     * Day count from the last duration reply. It is 0 when a date is empty, the request fails or
     * the reply cannot be parsed. Only the info box uses it, because submission fetches its own
     * count.
     */
    private int jumlahHari = 0;
    /**
     * Dates the server counted for the current range, shown joined by commas. The list is cleared
     * before each reply is read, so old entries never mix with new ones.
     */
    private List<String> tanggalTerhitung = new ArrayList<>();
    /**
     * Index 0 is a placeholder prompt. handleSubmit rejects it, and edit mode falls back to it
     * when the stored jenis matches no entry. The other strings are sent to the server unchanged
     * as the jenis value.
     */
    private String[] jenisList = {
        "-- Pilih Jenis Izin --",
        "SPPD",
        "Dinas Dalam Kota",
        "Sakit Surat Dokter",
        "Sakit",
        "Melahirkan",
        "Berduka",
        "Menikah",
        "Pribadi",
        "Dinas",
        "Khitanan",
        "Pulang Cepat",
        "Berangkat Telat",
        "Haji",
        "Umroh",
        "Lainnya"
    };
    /**
     * True from the moment a submit is accepted until the chain ends. While it is true,
     * handleSubmit returns at once.
     */
    private boolean loading = false;
    private static final String API_URL = "https://api.example";
    /**
     * Read once in onCreateView and sent as a Bearer header on every request this fragment makes.
     */
    private String token = "";
    /**
     * Non-null only in edit mode. It selects PUT to the item URL instead of POST, and picks the
     * title, button labels and success message.
     */
    private String izinId = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_izin_form, container, false);
        edtTanggalMulai = v.findViewById(R.id.edtTanggalMulai);
        edtTanggalSelesai = v.findViewById(R.id.edtTanggalSelesai);
        edtKeterangan = v.findViewById(R.id.edtKeterangan);
        spinnerJenis = v.findViewById(R.id.spinnerJenis);
        txtJumlahHari = v.findViewById(R.id.txtJumlahHari);
        txtTanggalTerhitung = v.findViewById(R.id.txtTanggalTerhitung);
        progressBar = v.findViewById(R.id.progressBar);
        btnSubmit = v.findViewById(R.id.btnSubmit);
        btnClose = v.findViewById(R.id.btnClose);
        txtTitle = v.findViewById(R.id.txtTitle);

        // Ambil token dari SharedPreferences (App session)
        SharedPreferences sp = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        token = sp.getString("token", "");

        // Setup spinner jenis izin
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, jenisList);
        spinnerJenis.setAdapter(adapter);

        // Cek apakah fragment digunakan untuk edit atau tambah
        Bundle args = getArguments();
        // Pastikan izinId selalu null jika bukan edit
        izinId = null;
        if (args != null) {
            // An empty string is turned into null below, so only a real id switches on edit mode.
            izinId = args.getString("izin_id", null);
            // Jika izinId kosong/null/kosong string, pastikan null agar mode 'Ajukan'
            if (izinId == null || izinId.isEmpty()) {
                izinId = null;
            }
        }
        if (args != null && izinId != null && !izinId.isEmpty()) {
            // Mode edit
            edtTanggalMulai.setText(args.getString("tanggal_mulai", ""));
            edtTanggalSelesai.setText(args.getString("tanggal_selesai", ""));
            edtKeterangan.setText(args.getString("keterangan", ""));
            String jenis = args.getString("jenis", "");
            // Matches by exact string. With no match the spinner keeps its initial position 0, the
            // placeholder.
            for (int i = 0; i < jenisList.length; i++) {
                if (jenisList[i].equals(jenis)) {
                    spinnerJenis.setSelection(i);
                    break;
                }
            }
            txtTitle.setText("Edit Izin");
            btnSubmit.setText("Update");
            // Langsung hitung durasi untuk mode edit
            hitungDurasi();
        }
        // Setelah blok pengisian otomatis (edit), selalu set ulang mode 'Ajukan' jika izinId==null
        if (izinId == null) {
            txtTitle.setText("Ajukan Izin");
            btnSubmit.setText("Ajukan");
            spinnerJenis.setSelection(0);
        }

        // DatePicker
        edtTanggalMulai.setOnClickListener(v1 -> showDatePicker(edtTanggalMulai));
        edtTanggalSelesai.setOnClickListener(v12 -> showDatePicker(edtTanggalSelesai));

        // Listener perubahan tanggal
        edtTanggalMulai.addTextChangedListener(new SimpleTextWatcher(() -> hitungDurasi()));
        edtTanggalSelesai.addTextChangedListener(new SimpleTextWatcher(() -> hitungDurasi()));

        btnSubmit.setOnClickListener(v13 -> handleSubmit());
        // Closing goes through the activity's back handling, the same route used after a
        // successful save.
        btnClose.setOnClickListener(v14 -> requireActivity().onBackPressed());

        return v;
    }

    /**
     * Opens a date picker seeded from the field's text when it parses as year-month-day, otherwise
     * from today. The chosen day is written back as zero-padded yyyy-MM-dd.
     */
    private void showDatePicker(EditText edt) {
        final Calendar c = Calendar.getInstance();
        String val = edt.getText().toString();
        if (!TextUtils.isEmpty(val)) {
            try {
                // Calendar months are zero-based, hence the minus one: a month part of 03 becomes
                // index 2. A missing part or a non-number throws before c.set runs, so the picker
                // falls back to the current date.
                String[] parts = val.split("-");
                c.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
            } catch (Exception ignored) {}
        }
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), (view, year, month, dayOfMonth) -> {
            // The picker also reports a zero-based month, so one is added back. Month 0 with day 7
            // is written as -01-07 after the four-digit year.
            edt.setText(String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, dayOfMonth));
            hitungDurasi();
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * Refreshes the duration box for the current date pair. With either field empty it clears the
     * box locally without a network call. Otherwise it posts start and end to the duration
     * endpoint and fills jumlahHari and tanggalTerhitung from the reply.
     */
    private void hitungDurasi() {
        String tglMulai = edtTanggalMulai.getText().toString();
        String tglSelesai = edtTanggalSelesai.getText().toString();
        if (tglMulai.isEmpty() || tglSelesai.isEmpty()) {
            jumlahHari = 0;
            tanggalTerhitung.clear();
            updateInfoBox();
            return;
        }
        OkHttpClient client = new OkHttpClient();
        JSONObject json = new JSONObject();
        try {
            json.put("start", tglMulai);
            json.put("end", tglSelesai);
        } catch (JSONException ignored) {}
        RequestBody body = RequestBody.create(json.toString(), MediaType.parse("application/json"));
        Request request = new Request.Builder()
            .url(API_URL + "/api/pegawai/izin-hitung-durasi")
            .post(body)
            .addHeader("Authorization", "Bearer " + token)
            .addHeader("Content-Type", "application/json")
            .build();
        // Replies arrive on an OkHttp worker thread, so state and views are touched only inside
        // runOnUiThread. isAdded is checked first because requireActivity throws once the fragment
        // is detached.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    jumlahHari = 0;
                    tanggalTerhitung.clear();
                    updateInfoBox();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read here, off the UI thread, before switching threads. The HTTP
                // status is not checked, so any body is parsed as JSON.
                String resp = response.body().string();
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    try {
                        JSONObject obj = new JSONObject(resp);
                        // A missing or non-integer durasi gives 0, and a missing tanggal array
                        // leaves the date list empty. A body that is not JSON falls into the catch
                        // and resets both.
                        jumlahHari = obj.optInt("durasi", 0);
                        tanggalTerhitung.clear();
                        JSONArray arr = obj.optJSONArray("tanggal");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                tanggalTerhitung.add(arr.getString(i));
                            }
                        }
                    } catch (Exception e) {
                        jumlahHari = 0;
                        tanggalTerhitung.clear();
                    }
                    updateInfoBox();
                });
            }
        });
    }

    /**
     * Always shows the count, even when it is 0. The date line appears only when at least one date
     * came back; two dates give "Tanggal: " followed by both, separated by a comma.
     */
    private void updateInfoBox() {
        txtJumlahHari.setText("Jumlah hari izin: " + jumlahHari + " hari");
        if (tanggalTerhitung.size() > 0) {
            txtTanggalTerhitung.setVisibility(View.VISIBLE);
            txtTanggalTerhitung.setText("Tanggal: " + TextUtils.join(", ", tanggalTerhitung));
        } else {
            txtTanggalTerhitung.setVisibility(View.GONE);
        }
    }

    /**
     * Entry point for the submit button. It reads the form, validates it, and starts the
     * two-request chain.
     */
    private void handleSubmit() {
        // This blocks repeat taps from the start of the duration check until the save finishes.
        if (loading) return;
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        String tglMulai = edtTanggalMulai.getText().toString();
        String tglSelesai = edtTanggalSelesai.getText().toString();
        String jenis = (String) spinnerJenis.getSelectedItem();
        String ket = edtKeterangan.getText().toString();
        // Validasi input
        if (tglMulai.isEmpty() || tglSelesai.isEmpty() || jenis == null || jenis.isEmpty() || jenis.equals(jenisList[0])) {
            showCenterToast("Semua field wajib diisi.");
            progressBar.setVisibility(View.GONE);
            loading = false;
            return;
        }
        // Hitung durasi dulu sebelum submit
        hitungDurasiAndSubmit(tglMulai, tglSelesai, jenis, ket);
    }

    /**
     * Asks the server for the duration again rather than using jumlahHari, so the save uses a
     * count for exactly the dates being submitted. A reply of 0 or below, an unparsable reply or a
     * network failure ends the chain with a toast and restores the button. A positive count passes
     * the same four values to submitAfterHitungDurasi, with loading still true and the progress
     * bar still visible.
     */
    private void hitungDurasiAndSubmit(String tglMulai, String tglSelesai, String jenis, String ket) {
        OkHttpClient client = new OkHttpClient();
        JSONObject json = new JSONObject();
        try {
            json.put("start", tglMulai);
            json.put("end", tglSelesai);
        } catch (JSONException ignored) {}
        RequestBody body = RequestBody.create(json.toString(), MediaType.parse("application/json"));
        Request request = new Request.Builder()
            .url(API_URL + "/api/pegawai/izin-hitung-durasi")
            .post(body)
            .addHeader("Authorization", "Bearer " + token)
            .addHeader("Content-Type", "application/json")
            .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText(izinId == null ? "Ajukan" : "Update");
                    showCenterToast("Gagal menghitung durasi izin.");
                });
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Parsing happens on the worker thread. Any parse error leaves durasi at 0, which
                // the UI branch below treats as invalid.
                String resp = response.body().string();
                int durasi = 0;
                try {
                    JSONObject obj = new JSONObject(resp);
                    durasi = obj.optInt("durasi", 0);
                } catch (Exception ignored) {}
                // Copied into an effectively final local so the lambda can capture it.
                int finalDurasi = durasi;
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    if (finalDurasi <= 0) {
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                        btnSubmit.setEnabled(true);
                        btnSubmit.setText(izinId == null ? "Ajukan" : "Update");
                        showCenterToast("Durasi izin tidak valid.");
                    } else {
                        // Lanjutkan ke submit izin
                        submitAfterHitungDurasi(tglMulai, tglSelesai, jenis, ket);
                    }
                });
            }
        });
    }

    /**
     * Saves the form and reports the result. It builds the JSON body from the four values and
     * sends it as PUT to the item URL in edit mode, or as POST to the collection URL otherwise.
     */
    private void submitAfterHitungDurasi(String tglMulai, String tglSelesai, String jenis, String ket) {
        // The loading flag is already raised in handleSubmit, so no further taps are accepted
        // while the duration check or the save is in flight.
        loading = true;
        // The button stays disabled, with a trailing ellipsis on its label, until a reply or a
        // failure restores it.
        btnSubmit.setEnabled(false);
        btnSubmit.setText(izinId == null ? "Ajukan..." : "Update...");
        JSONObject json = new JSONObject();
        try {
            json.put("tanggal_mulai", tglMulai);
            json.put("tanggal_selesai", tglSelesai);
            json.put("jenis", jenis);
            json.put("keterangan", ket);
        } catch (JSONException ignored) {}
        String url = API_URL;
        String method;
        // Example: with izinId 42 the request goes to API_URL plus /api/pegawai/izin/42 as PUT.
        // With no id it goes to /api/pegawai/izin as POST.
        if (izinId != null && !izinId.isEmpty()) {
            // Update izin
            url += "/api/pegawai/izin/" + izinId;
            method = "PUT";
        } else {
            // Ajukan izin baru
            url += "/api/pegawai/izin";
            method = "POST";
        }
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(json.toString(), MediaType.parse("application/json"));
        Request.Builder builder = new Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer " + token)
            .addHeader("Content-Type", "application/json");
        // OkHttp takes the method on the builder, and the same JSON body serves both.
        if (method.equals("PUT")) builder.put(body);
        else builder.post(body);
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText(izinId == null ? "Ajukan" : "Update");
                    showCenterToast("Gagal menyimpan data. Coba lagi.");
                });
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String resp = response.body().string();
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    // Button and progress state are restored before the body is judged, so they
                    // reset on success, error and parse failure alike.
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText(izinId == null ? "Ajukan" : "Update");
                    try {
                        JSONObject obj = new JSONObject(resp);
                        boolean success = true;
                        // A missing success key counts as success. The save is treated as done
                        // only when the HTTP status is 2xx and that flag is true; for example,
                        // status 200 with success false shows the server's message.
                        if (obj.has("success")) success = obj.optBoolean("success");
                        if (response.isSuccessful() && success) {
                            showCenterToast(izinId == null ? "Pengajuan izin berhasil!" : "Izin berhasil diupdate!");
                            // Leaves the form after the toast is queued, using the same back
                            // handling as the close button.
                            requireActivity().onBackPressed();
                        } else {
                            String msg = obj.optString("message", "Gagal menyimpan data. Coba lagi.");
                            showCenterToast(msg);
                        }
                    } catch (Exception e) {
                        showCenterToast("Gagal menyimpan data. Coba lagi.");
                    }
                });
            }
        });
    }

    /**
     * Shows a large centered toast with a custom black rounded view. It posts itself to the UI
     * thread so callbacks can call it from any thread, and does nothing once the fragment is
     * detached.
     */
    private void showCenterToast(String message) {
        if (!isAdded()) return;
        requireActivity().runOnUiThread(() -> {
            LinearLayout layout = new LinearLayout(requireContext());
            // 50 is converted from dp to pixels by the screen density. At density 2.0 the padding
            // is 100 px on each side.
            int padding = (int) (50 * getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding, padding, padding);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.BLACK);
            // The corner radius is given in pixels and is not scaled by density, unlike the
            // padding above.
            shape.setCornerRadius(40);
            layout.setBackground(shape);

            TextView textView = new TextView(requireContext());
            textView.setText(message);
            // TextView.setTextSize with a single argument uses sp units.
            textView.setTextSize(24);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);

            layout.addView(textView);

            Toast toast = new Toast(requireContext());
            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }
}
