/*
 * Shows a full-screen dialog form for creating or editing one overtime entry and sends it to the
 * server as JSON. newInstance packs an existing entry into the arguments, and onViewCreated
 * rebuilds it and prefills the fields. Prefilling fires the shared text watcher, so the hour total
 * appears at once. The date and time fields are filled through pickers, and every change reruns
 * hitungJumlahJam, whose error text validateForm later reads. submitLembur sends a PUT or POST
 * with the session token and, on success, dismisses the dialog and runs the listener set by the
 * caller.
 */
package com.app.xs;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.OkHttpClient;

public class LemburFormFragment extends DialogFragment {

    private EditText edtOvertime, edtTanggalIn, edtTanggalOut, edtJamIn, edtJamOut, edtKeterangan;
    private Button btnKirim;
    private ProgressBar progressBar;
    private TextView txtJumlahJam, txtJamError;
    /**
     * Null in create mode; otherwise it holds the entry rebuilt from the arguments, and its
     * overtime_id selects the PUT endpoint.
     */
    private LemburModel dataEdit = null;
    /**
     * Set in newInstance and set again in onViewCreated from the arguments; it picks the success
     * message and, together with dataEdit, the request method.
     */
    private boolean isEditMode = false;
    /**
     * Session token read in onViewCreated; it is an empty string when none is stored and is sent
     * as-is after "Bearer ".
     */
    private String token;
    private Context context;
    /**
     * Run only after a successful submit, right after dismiss(); the list screen passes its reload
     * here.
     */
    private Runnable onDismissListener;

    /**
     * A null entry yields an empty bundle, so onViewCreated finds no "overtime_id" and the form
     * opens blank; a non-null entry copies each field under the same keys onViewCreated reads
     * back.
     */
    public static LemburFormFragment newInstance(LemburModel lembur) {
        LemburFormFragment f = new LemburFormFragment();
        Bundle args = new Bundle();
        if (lembur != null) {
            args.putInt("overtime_id", lembur.overtime_id);
            args.putString("overtime", lembur.overtime);
            args.putString("tanggal_in", lembur.tanggal_in);
            args.putString("tanggal_out", lembur.tanggal_out);
            args.putString("jam_in", lembur.jam_in);
            args.putString("jam_out", lembur.jam_out);
            args.putString("keterangan", lembur.keterangan);
            f.isEditMode = true;
        }
        // Arguments are set even when empty, so getArguments() later returns a bundle rather than
        // null.
        f.setArguments(args);
        return f;
    }
    public void setOnDismissListener(Runnable listener) {
        this.onDismissListener = listener;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lembur_form, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cached because the picker dialogs and toasts need a context after the view exists.
        context = requireContext();
        edtOvertime = view.findViewById(R.id.edtOvertime);
        edtTanggalIn = view.findViewById(R.id.edtTanggalIn);
        edtTanggalOut = view.findViewById(R.id.edtTanggalOut);
        edtJamIn = view.findViewById(R.id.edtJamIn);
        edtJamOut = view.findViewById(R.id.edtJamOut);
        edtKeterangan = view.findViewById(R.id.edtKeterangan);
        btnKirim = view.findViewById(R.id.btnKirim);
        progressBar = view.findViewById(R.id.progressBar);
        txtJumlahJam = view.findViewById(R.id.txtJumlahJam);
        txtJamError = view.findViewById(R.id.txtJamError);
        ImageButton btnClose = view.findViewById(R.id.btnClose);
        if (btnClose != null)
            btnClose.setOnClickListener(v -> dismiss());

        // Reads the same "app_session" preferences as the list screen, so both screens send the
        // same token.
        SharedPreferences prefs = context.getSharedPreferences("app_session", Context.MODE_PRIVATE);
        token = prefs.getString("token", "");

        // These fields open pickers on click, which keeps dates in yyyy-MM-dd and times in HH:mm
        // for both the parser and the request body.
        edtTanggalIn.setOnClickListener(v -> showDatePicker(edtTanggalIn));
        edtTanggalOut.setOnClickListener(v -> showDatePicker(edtTanggalOut));
        edtJamIn.setOnClickListener(v -> showTimePicker(edtJamIn));
        edtJamOut.setOnClickListener(v -> showTimePicker(edtJamOut));

        // Ubah setiap ada perubahan input
        SimpleTextWatcher tw = new SimpleTextWatcher(this::hitungJumlahJam);
        // One watcher instance is shared by all four date and time fields, so any single change
        // recomputes from the current text of all four.
        edtTanggalIn.addTextChangedListener(tw);
        edtTanggalOut.addTextChangedListener(tw);
        edtJamIn.addTextChangedListener(tw);
        edtJamOut.addTextChangedListener(tw);

        // Submission goes ahead only when validateForm passes, and that check includes the error
        // text left by the last hour calculation.
        btnKirim.setOnClickListener(v -> {
            if (validateForm())
                submitLembur();
        });

        Bundle args = getArguments();
        // Edit mode depends on the presence of the "overtime_id" key, not on its value; any
        // missing string defaults to "".
        if (args != null && args.containsKey("overtime_id")) {
            isEditMode = true;
            dataEdit = new LemburModel();
            dataEdit.overtime_id = args.getInt("overtime_id", 0);
            dataEdit.overtime = args.getString("overtime", "");
            dataEdit.tanggal_in = args.getString("tanggal_in", "");
            dataEdit.tanggal_out = args.getString("tanggal_out", "");
            dataEdit.jam_in = args.getString("jam_in", "");
            dataEdit.jam_out = args.getString("jam_out", "");
            dataEdit.keterangan = args.getString("keterangan", "");

            // Set ke form
            edtOvertime.setText(dataEdit.overtime);
            // Each setText fires the watcher, so the hour total and any order error are shown
            // before the user touches anything.
            edtTanggalIn.setText(dataEdit.tanggal_in);
            edtTanggalOut.setText(dataEdit.tanggal_out);
            edtJamIn.setText(dataEdit.jam_in);
            edtJamOut.setText(dataEdit.jam_out);
            edtKeterangan.setText(dataEdit.keterangan);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog and its window are null-checked; sizing the window here stretches the form
        // over the whole screen with no visible dialog frame.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent); // opsional
        }
    }

    /**
     * Presets the picker to the date already in the field, or to today when the field is empty or
     * does not split into three numbers; the swallowed exception only loses the preset.
     */
    private void showDatePicker(EditText target) {
        final Calendar calendar = Calendar.getInstance();
        String tgl = target.getText().toString();
        if (tgl != null && !tgl.isEmpty()) {
            try {
                // parsing YYYY-MM-DD
                String[] split = tgl.split("-");
                int y = Integer.parseInt(split[0]);
                // Calendar months are zero-based, so a stored month of 1 becomes index 0; the
                // listener adds 1 back when writing.
                int m = Integer.parseInt(split[1]) - 1;
                int d = Integer.parseInt(split[2]);
                calendar.set(y, m, d);
            } catch (Exception ignored) {}
        }
        // The chosen date is written zero-padded; for example, month index 0 and day 5 give
        // "-01-05", matching both the split above and the pattern in hitungJumlahJam.
        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                (view, year, month, dayOfMonth) -> target.setText(String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
        );
        datePickerDialog.show();
    }

    private void showTimePicker(EditText target) {
        final Calendar calendar = Calendar.getInstance();
        // The picker always starts at the current time, not at the field's value; 24-hour mode
        // with "%02d:%02d" writes values like "07:05".
        TimePickerDialog timePickerDialog = new TimePickerDialog(context,
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                (view, hour, minute) -> target.setText(String.format("%02d:%02d", hour, minute)),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        timePickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        timePickerDialog.show();
    }

    // Watcher helper
    public static class SimpleTextWatcher implements android.text.TextWatcher {
        /**
         * Run on every onTextChanged, including changes made by setText, so the callback has to
         * cope with empty or partial input.
         */
        private Runnable r;
        public SimpleTextWatcher(Runnable r) { this.r = r; }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) { r.run(); }
        public void afterTextChanged(android.text.Editable s) {}
    }

    // Fungsi utama hitung jumlah jam lembur (PAKAI TANGGAL)
    private void hitungJumlahJam() {
        // Reads the raw text of all four fields; the pickers guarantee their formats, but the
        // parse below still guards against anything else.
        String tanggalIn = edtTanggalIn.getText().toString();
        String tanggalOut = edtTanggalOut.getText().toString();
        String jamIn = edtJamIn.getText().toString();
        String jamOut = edtJamOut.getText().toString();

        // The previous error is cleared first, so validateForm sees only the result of this run.
        txtJamError.setText("");
        // Any empty field resets the total without setting an error; validateForm's own
        // empty-field checks then report which field is missing.
        if (tanggalIn.isEmpty() || jamIn.isEmpty() || tanggalOut.isEmpty() || jamOut.isEmpty()) {
            txtJumlahJam.setText("Jumlah jam lembur: 0");
            return;
        }
        try {
            String dttIn = tanggalIn + "T" + jamIn + ":00";
            String dttOut = tanggalOut + "T" + jamOut + ":00";
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Date dIn = fmt.parse(dttIn);
            Date dOut = fmt.parse(dttOut);
            // The millisecond gap is divided by 3,600,000. For example, 18:00 to 21:30 on the same
            // day is 12,600,000 ms and shows "3.5 jam", while 22:00 to 02:00 on the next day shows
            // "4.0 jam".
            double jam = (dOut.getTime() - dIn.getTime()) / (1000.0 * 60 * 60);
            // An end equal to or before the start gives zero or less, so the order error is set
            // and the total shows 0.
            if (jam <= 0) {
                txtJamError.setText("Jam selesai harus setelah jam mulai");
                txtJumlahJam.setText("Jumlah jam lembur: 0");
            } else {
                txtJumlahJam.setText("Jumlah jam lembur: " + jam + " jam");
            }
        } catch (Exception e) {
            // An unparseable value shows a total of 0 and leaves the error text cleared.
            txtJumlahJam.setText("Jumlah jam lembur: 0");
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first empty one, putting the error on
     * that field; only after that does it block on the order error, shown as a toast.
     */
    private boolean validateForm() {
        if (edtOvertime.getText().toString().isEmpty()) {
            edtOvertime.setError("Judul/Deskripsi harus diisi!");
            return false;
        }
        if (edtTanggalIn.getText().toString().isEmpty()) {
            edtTanggalIn.setError("Tanggal mulai harus diisi!");
            return false;
        }
        if (edtJamIn.getText().toString().isEmpty()) {
            edtJamIn.setError("Jam mulai harus diisi!");
            return false;
        }
        if (edtTanggalOut.getText().toString().isEmpty()) {
            edtTanggalOut.setError("Tanggal selesai harus diisi!");
            return false;
        }
        if (edtJamOut.getText().toString().isEmpty()) {
            edtJamOut.setError("Jam selesai harus diisi!");
            return false;
        }
        // This depends on hitungJumlahJam having run after the latest change, which the shared
        // watcher ensures.
        String errJam = txtJamError.getText().toString();
        if (!errJam.isEmpty()) {
            showCenterToast(errJam);
            return false;
        }
        return true;
    }

    /**
     * Shows progress and disables the button before the request, so a second tap cannot send a
     * duplicate; both failure paths re-enable it.
     */
    private void submitLembur() {
        progressBar.setVisibility(View.VISIBLE);
        btnKirim.setEnabled(false);
        String overtime = edtOvertime.getText().toString();
        String tanggalIn = edtTanggalIn.getText().toString(); // sudah format Y-m-d
        String tanggalOut = edtTanggalOut.getText().toString();
        String jamIn = edtJamIn.getText().toString();
        String jamOut = edtJamOut.getText().toString();
        String keterangan = edtKeterangan.getText().toString();

        // Request body sesuai API: YYYY-MM-DD untuk tanggal, HH:mm untuk jam
        JsonObject json = new JsonObject();
        json.addProperty("overtime", overtime);
        json.addProperty("tanggal_in", tanggalIn);
        // An empty end date would be replaced by the start date, although validateForm already
        // requires an end date.
        json.addProperty("tanggal_out", tanggalOut.isEmpty() ? tanggalIn : tanggalOut);
        json.addProperty("jam_in", jamIn);
        json.addProperty("jam_out", jamOut);
        json.addProperty("keterangan", keterangan);

        OkHttpClient client = new OkHttpClient();

// Buat body
        okhttp3.RequestBody body = okhttp3.RequestBody.create(
                json.toString(),
                okhttp3.MediaType.parse("application/json")
        );

// Pilih method dan endpoint sesuai mode edit atau tambah
        okhttp3.Request.Builder requestBuilder;
        // A PUT to the entry's own path is sent only when editing with a positive id; any other
        // case, including an id defaulted to 0, posts to the collection.
        if (isEditMode && dataEdit != null && dataEdit.overtime_id > 0) {
            // PUT untuk edit
            requestBuilder = new okhttp3.Request.Builder()
                    .url("https://hr-portal.example/api/pegawai/lembur/" + dataEdit.overtime_id)
                    .addHeader("Authorization", "Bearer " + token)
                    .put(body);
        } else {
            // POST untuk tambah baru
            requestBuilder = new okhttp3.Request.Builder()
                    .url("https://hr-portal.example/api/pegawai/lembur")
                    .addHeader("Authorization", "Bearer " + token)
                    .post(body);
        }

        okhttp3.Request request = requestBuilder.build();

// Eksekusi request
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnKirim.setEnabled(true);
                    showCenterToast("Gagal: " + e.getMessage());
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                // Progress is hidden as soon as any response arrives; the body is read on the
                // callback thread because string() blocks.
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                String resp = response.body().string();
                if (response.isSuccessful()) {
                    runOnUiThread(() -> {
                        showCenterToast(isEditMode ? "Lembur berhasil diupdate!" : "Pengajuan lembur berhasil!");
                        dismiss();
                        // The listener runs after dismiss, so the caller refreshes its list once
                        // the dialog has closed.
                        if (onDismissListener != null) onDismissListener.run();
                    });
                } else {
                    runOnUiThread(() -> {
                        btnKirim.setEnabled(true);
                        // A non-2xx reply shows the raw response body text in the toast.
                        showCenterToast("❌Gagal: " + resp);
                    });
                }
            }
        });

    }

    /**
     * Drops the action when the fragment has no activity, for example after the dialog closed
     * while a request was pending.
     */
    private void runOnUiThread(Runnable action) {
        if (getActivity() != null) getActivity().runOnUiThread(action);
    }
    /**
     * Builds a custom toast: a black rounded box with 50 raw pixels of padding and 24sp white
     * text, centered on screen.
     */
    private void showCenterToast(String message) {
        if (isAdded() && getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                // Attachment is checked again inside the posted runnable because the fragment may
                // be removed between posting and running.
                if (!isAdded() || getActivity() == null) return;
                android.widget.LinearLayout layout = new android.widget.LinearLayout(requireContext());
                layout.setPadding(50, 50, 50, 50);
                android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
                shape.setColor(android.graphics.Color.BLACK);
                shape.setCornerRadius(40f);
                layout.setBackground(shape);
                android.widget.TextView tv = new android.widget.TextView(requireContext());
                tv.setText(message);
                tv.setTextSize(24f);
                tv.setTextColor(android.graphics.Color.WHITE);
                tv.setGravity(android.view.Gravity.CENTER);
                layout.addView(tv);
                android.widget.Toast toast = new android.widget.Toast(requireContext());
                toast.setView(layout);
                toast.setDuration(android.widget.Toast.LENGTH_SHORT);
                toast.setGravity(android.view.Gravity.CENTER, 0, 0);
                toast.show();
            });
        }
    }

}
