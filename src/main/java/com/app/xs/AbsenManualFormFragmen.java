/*
 * Builds a full-screen dialog form for filing or updating a manual attendance request: date,
 * check-in and/or check-out time, work schedule, reason and an optional proof file, sent as one
 * multipart POST. onViewCreated binds the views, reads the session token, fills the form from the
 * arguments when editing, then loads the user profile so the shift status is known before the
 * schedule list is fetched into the spinner. Picking a date asks the server for existing records
 * on that day and prefills times, reason, mode and schedule. The selected mode controls which time
 * fields show, what validation requires and which time is blanked on submit. OkHttp callbacks run
 * off the main thread and hand UI work back through runOnUiThread, which drops it once the
 * fragment has no activity.
 */
package com.app.xs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class AbsenManualFormFragmen extends DialogFragment {
    // Mode Absen Manual
    private static final String MODE_IN = "in";
    /**
     * These mode strings are compared in the switch statements and also sent unchanged to the
     * backend as the "mode" form field, so their values must match what the server expects.
     */
    private static final String MODE_OUT = "out";
    private static final String MODE_IN_OUT = "in-out";

    // UI Components
    private EditText edtTanggal, edtJamMasuk, edtJamPulang, edtAlasan;
    private Button btnFileBukti, btnKirim;
    private Context context;
    private TextView txtFileName;
    /**
     * Stays null until a picked file has been copied into the cache directory; submit attaches it
     * only when it is non-null and still exists.
     */
    private File fileBukti = null;

    // Radio Button Components
    private RadioGroup rgMode;
    private RadioButton rbModeIn, rbModeOut, rbModeInOut;

    // Layout Components
    private LinearLayout layoutJamMasuk, layoutJamPulang;
    private TextView txtModeTitle;

    private ProgressBar progressBar;
    /**
     * Run from onDismiss on every dismissal, whether after a successful submit or through the
     * close button.
     */
    private Runnable onDismissListener;
    private final String API_URL = "https://app-server.example/api";
    /**
     * Request code that lets onActivityResult tell the file chooser result apart from others.
     */
    private final int PICK_FILE_REQUEST = 101;

    // Jam Kerja Spinner
    private Spinner spinnerJamKerja;
    private ArrayAdapter<String> jamKerjaAdapter;
    /**
     * Set both by the spinner listener and directly by loadJamKerjaListAndSetSpinner; sent as
     * jam_kerja_id on submit.
     */
    private String selectedJamKerjaId = null;
    /**
     * Kept parallel to the adapter entries index by index, so a spinner position maps straight to
     * a JamKerja here.
     */
    private List<JamKerja> jamKerjaList = new ArrayList<>();
    /**
     * Read once in onViewCreated, an empty string when no session token is stored; sent as the
     * Bearer header on every request.
     */
    private String token;
    /**
     * Used as the status_shift query parameter for the schedule list; keeps this default when the
     * profile call fails or lacks the field.
     */
    private String statusShift = "non-shift";

    // Mode absensi aktif
    private String currentMode = MODE_IN_OUT;

    // Data edit jika ada
    private AbsenModel dataEdit = null;
    /**
     * Decides the button label, the submit URL and the success toast; re-derived in onViewCreated
     * from the arguments.
     */
    private boolean isEditMode = false;

    /**
     * With null data the fragment gets no arguments and opens in create mode; otherwise the
     * record's fields are copied into the argument Bundle, which onViewCreated reads back.
     */
    public static AbsenManualFormFragmen newInstance(AbsenModel data) {
        AbsenManualFormFragmen fragment = new AbsenManualFormFragmen();
        if (data != null) {
            Bundle args = new Bundle();
            args.putInt("absen_manual_id", data.absen_manual_id);
            args.putString("tanggal", data.tanggal);
            args.putString("jam_masuk", data.jam_masuk);
            args.putString("jam_pulang", data.jam_pulang);
            args.putString("alasan", data.alasan);
            args.putString("jam_kerja_id", data.jam_kerja_id);
            fragment.setArguments(args);
            // This instance field is not kept if the system recreates the fragment, but the
            // arguments are, which is why onViewCreated sets edit mode again from them.
            fragment.isEditMode = true;
        }
        return fragment;
    }

    public void setOnDismissListener(Runnable listener) {
        this.onDismissListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_absen_manual_form, container, false);
    }

    /**
     * Wires every listener before filling the form, so the radio listener is already active when
     * edit data or the create default checks a mode button.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = requireContext();
        // Inisialisasi UI
        edtTanggal = view.findViewById(R.id.edtTanggal);
        edtJamMasuk = view.findViewById(R.id.edtJamMasuk);
        edtJamPulang = view.findViewById(R.id.edtJamPulang);
        edtAlasan = view.findViewById(R.id.edtAlasan);
        btnFileBukti = view.findViewById(R.id.btnFileBukti);
        btnKirim = view.findViewById(R.id.btnKirim);
        txtFileName = view.findViewById(R.id.txtFileName);
        spinnerJamKerja = view.findViewById(R.id.spinnerJamKerja);
        progressBar = view.findViewById(R.id.progressBar);
        // Komponen pilihan mode
        rgMode = view.findViewById(R.id.rgMode);
        rbModeIn = view.findViewById(R.id.rbModeIn);
        rbModeOut = view.findViewById(R.id.rbModeOut);
        rbModeInOut = view.findViewById(R.id.rbModeInOut);
        layoutJamMasuk = view.findViewById(R.id.layoutJamMasuk);
        layoutJamPulang = view.findViewById(R.id.layoutJamPulang);
        txtModeTitle = view.findViewById(R.id.txtModeTitle);
        // Setup close button
        ImageButton btnClose = view.findViewById(R.id.btnClose);
        // Closing here goes through dismiss, so onDismiss and the registered listener still run.
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dismiss());
        }
        // Setup radio button listener
        rgMode.setOnCheckedChangeListener((group, checkedId) -> {
            // Each branch stores the mode and redraws the time fields; an id outside these three
            // leaves the mode unchanged.
            if (checkedId == R.id.rbModeIn) {
                currentMode = MODE_IN;
                updateUIForMode();
            } else if (checkedId == R.id.rbModeOut) {
                currentMode = MODE_OUT;
                updateUIForMode();
            } else if (checkedId == R.id.rbModeInOut) {
                currentMode = MODE_IN_OUT;
                updateUIForMode();
            }
        });
        // Setup adapter spinner
        jamKerjaAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, new ArrayList<>());
        // The adapter starts empty and is filled later by loadJamKerjaListAndSetSpinner.
        spinnerJamKerja.setAdapter(jamKerjaAdapter);
        spinnerJamKerja.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Bounds check guards against a position that does not exist in jamKerjaList while
                // the adapter and list are being refilled.
                if (position >= 0 && position < jamKerjaList.size()) {
                    selectedJamKerjaId = jamKerjaList.get(position).id;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { selectedJamKerjaId = null; }
        });
        // Token dari SharedPreferences
        SharedPreferences sp = context.getSharedPreferences("app_session", Context.MODE_PRIVATE);
        // Missing token yields an empty string, so requests still go out with a bare "Bearer "
        // header.
        token = sp.getString("token", "");
        // Pilihan tanggal dengan auto-prefill
        edtTanggal.setOnClickListener(v -> showDatePickerWithAutoPrefill());
        // Pilihan jam
        edtJamMasuk.setOnClickListener(v -> showTimePicker(edtJamMasuk));
        edtJamPulang.setOnClickListener(v -> showTimePicker(edtJamPulang));
        // File Bukti
        btnFileBukti.setOnClickListener(v -> pilihFile());
        // Mode edit jika bundle tidak null
        Bundle args = getArguments();
        // Any arguments at all mean edit mode; newInstance only sets them when a record was given.
        if (args != null) {
            isEditMode = true;
            btnKirim.setText("Update");
            dataEdit = new AbsenModel();
            // getInt returns 0 when the key is absent, and an id of 0 makes submit fall back to
            // the create URL.
            dataEdit.absen_manual_id = args.getInt("absen_manual_id");
            dataEdit.tanggal = args.getString("tanggal", "");
            dataEdit.jam_masuk = args.getString("jam_masuk", "");
            dataEdit.jam_pulang = args.getString("jam_pulang", "");
            dataEdit.alasan = args.getString("alasan", "");
            dataEdit.jam_kerja_id = args.getString("jam_kerja_id", "");
            edtTanggal.setText(dataEdit.tanggal);
            edtJamMasuk.setText(dataEdit.jam_masuk);
            edtJamPulang.setText(dataEdit.jam_pulang);
            edtAlasan.setText(dataEdit.alasan);
            // Determine mode based on data
            determineModeFromData();
            // Load profile and jamkerja
            loadUserProfile(() -> {
                // The profile must finish first because statusShift filters the schedule list;
                // then the record's saved schedule id is selected.
                loadJamKerjaListAndSetSpinner(dataEdit.jam_kerja_id);
            });
        } else {
            // Create mode defaults to both times and lets the schedule list select its first
            // entry.
            btnKirim.setText("Ajukan");
            // Checking the button already fires the radio listener; the explicit redraw keeps the
            // UI right even if the button was already checked.
            rbModeInOut.setChecked(true);
            updateUIForMode();
            loadUserProfile(() -> {
                loadJamKerjaListAndSetSpinner(null);
            });
        }
        // Submit
        btnKirim.setOnClickListener(v -> {
            // Submission only happens after every required field passes; validateForm shows the
            // error itself.
            if (validateForm()) {
                submitAbsenManual();
            }
        });
    }

    /**
     * Picks the mode from which saved times are non-empty, e.g. only jam_masuk filled gives
     * MODE_IN; both empty falls back to MODE_IN_OUT.
     */
    private void determineModeFromData() {
        boolean hasJamMasuk = (dataEdit.jam_masuk != null && !dataEdit.jam_masuk.isEmpty());
        boolean hasJamPulang = (dataEdit.jam_pulang != null && !dataEdit.jam_pulang.isEmpty());

        if (hasJamMasuk && hasJamPulang) {
            currentMode = MODE_IN_OUT;
            rbModeInOut.setChecked(true);
        } else if (hasJamMasuk) {
            currentMode = MODE_IN;
            rbModeIn.setChecked(true);
        } else if (hasJamPulang) {
            currentMode = MODE_OUT;
            rbModeOut.setChecked(true);
        } else {
            // Default ke in-out
            currentMode = MODE_IN_OUT;
            rbModeInOut.setChecked(true);
        }
        updateUIForMode();
    }

    /**
     * Hidden fields keep their text; submit blanks the time that the mode does not cover rather
     * than relying on visibility.
     */
    private void updateUIForMode() {
        switch (currentMode) {
            case MODE_IN:
                layoutJamMasuk.setVisibility(View.VISIBLE);
                layoutJamPulang.setVisibility(View.GONE);
                txtModeTitle.setText("Absen Masuk");
                break;
            case MODE_OUT:
                layoutJamMasuk.setVisibility(View.GONE);
                layoutJamPulang.setVisibility(View.VISIBLE);
                txtModeTitle.setText("Absen Pulang");
                break;
            case MODE_IN_OUT:
                layoutJamMasuk.setVisibility(View.VISIBLE);
                layoutJamPulang.setVisibility(View.VISIBLE);
                txtModeTitle.setText("Absen Manual");
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the dialog window to full screen with a transparent background so the layout
        // draws its own frame.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    // --- Prefill otomatis saat pilih tanggal ---
    private void showDatePickerWithAutoPrefill() {
        // The date picker opens at the current day.
        Calendar c = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, (view, year, month, dayOfMonth) -> {
            // DatePicker months are zero-based, so month index 0 becomes "01"; day 7 becomes "07",
            // giving a yyyy-MM-dd string.
            String selectedDate = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth);
            edtTanggal.setText(selectedDate);
            prefillAbsenManualByTanggal(selectedDate);
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Loads existing data for the chosen date and overwrites the times, reason, mode and schedule
     * with it.
     */
    private void prefillAbsenManualByTanggal(String tanggal) {
        progressBar.setVisibility(View.VISIBLE);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(API_URL + "/pegawai/absen-manual?tanggal=" + tanggal)
                .addHeader("Authorization", "Bearer " + token)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // On network failure the fields keep whatever they held before.
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read on the callback thread, before any UI work is posted.
                String resp = response.body().string();
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                // A non-success status leaves the form untouched with no message.
                if (response.isSuccessful()) {
                    try {
                        JsonObject obj = JsonParser.parseString(resp).getAsJsonObject();
                        JsonArray absenArray = obj.getAsJsonArray("absen_manual");
                        JsonObject absenHarian = obj.has("absen_harian") && !obj.get("absen_harian").isJsonNull() ? obj.getAsJsonObject("absen_harian") : null;

                        // A manual record for the day wins over the daily attendance record; only
                        // the first manual entry is used.
                        if (absenArray != null && absenArray.size() > 0) {
                            JsonObject a = absenArray.get(0).getAsJsonObject();
                            String jamMasuk = a.has("jam_masuk") && !a.get("jam_masuk").isJsonNull() ? a.get("jam_masuk").getAsString() : "";
                            String jamPulang = a.has("jam_pulang") && !a.get("jam_pulang").isJsonNull() ? a.get("jam_pulang").getAsString() : "";
                            String alasan = a.has("alasan") && !a.get("alasan").isJsonNull() ? a.get("alasan").getAsString() : "";
                            String jamKerjaId = a.has("jam_kerja_id") && !a.get("jam_kerja_id").isJsonNull() ? a.get("jam_kerja_id").getAsString() : "";

                            runOnUiThread(() -> {
                                // Server times are cut to HH:mm, e.g. "08:30:00" becomes "08:30";
                                // anything shorter than five characters becomes empty.
                                edtJamMasuk.setText(jamMasuk.length() >= 5 ? jamMasuk.substring(0, 5) : "");
                                edtJamPulang.setText(jamPulang.length() >= 5 ? jamPulang.substring(0, 5) : "");
                                edtAlasan.setText(alasan);

                                // Auto-set mode based on data
                                determineModeFromPrefill(jamMasuk, jamPulang);

                                loadJamKerjaListAndSetSpinner(jamKerjaId);
                            });
                        } else if (absenHarian != null) {
                            String jamMasuk = absenHarian.has("jam_masuk") && !absenHarian.get("jam_masuk").isJsonNull() ? absenHarian.get("jam_masuk").getAsString() : "";
                            String jamPulang = absenHarian.has("jam_pulang") && !absenHarian.get("jam_pulang").isJsonNull() ? absenHarian.get("jam_pulang").getAsString() : "";
                            String jamKerjaId = absenHarian.has("jam_kerja_id") && !absenHarian.get("jam_kerja_id").isJsonNull() ? absenHarian.get("jam_kerja_id").getAsString() : "";

                            runOnUiThread(() -> {
                                edtJamMasuk.setText(jamMasuk.length() >= 5 ? jamMasuk.substring(0, 5) : "");
                                edtJamPulang.setText(jamPulang.length() >= 5 ? jamPulang.substring(0, 5) : "");
                                edtAlasan.setText("");

                                // Auto-set mode based on data
                                determineModeFromPrefill(jamMasuk, jamPulang);

                                loadJamKerjaListAndSetSpinner(jamKerjaId);
                            });
                        } else {
                            // No record of either kind resets times, reason and mode to the create
                            // defaults.
                            runOnUiThread(() -> {
                                edtJamMasuk.setText("");
                                edtJamPulang.setText("");
                                edtAlasan.setText("");
                                // Reset to default mode
                                rbModeInOut.setChecked(true);
                                updateUIForMode();

                                loadJamKerjaListAndSetSpinner(null);
                            });
                        }
                    } catch (Exception ignored) {}
                }
            }
        });
    }

    /**
     * Same rule as determineModeFromData but on the raw server strings, before they are cut to
     * HH:mm.
     */
    private void determineModeFromPrefill(String jamMasuk, String jamPulang) {
        boolean hasJamMasuk = (jamMasuk != null && !jamMasuk.isEmpty());
        boolean hasJamPulang = (jamPulang != null && !jamPulang.isEmpty());

        if (hasJamMasuk && hasJamPulang) {
            currentMode = MODE_IN_OUT;
            rbModeInOut.setChecked(true);
        } else if (hasJamMasuk) {
            currentMode = MODE_IN;
            rbModeIn.setChecked(true);
        } else if (hasJamPulang) {
            currentMode = MODE_OUT;
            rbModeOut.setChecked(true);
        } else {
            // Default ke in-out
            currentMode = MODE_IN_OUT;
            rbModeInOut.setChecked(true);
        }
        updateUIForMode();
    }

    // Load jam_kerja_list sekali, langsung set selected sesuai id (jika edit atau auto prefill)
    private void loadJamKerjaListAndSetSpinner(final String autoSelectId) {
        // Fetches the schedules allowed for statusShift, rebuilds the spinner and selects either
        // the given id or the first entry.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(API_URL + "/jam-kerja-list?status_shift=" + statusShift)
                .addHeader("Authorization", "Bearer " + token)
                .build();
        client.newCall(request).enqueue(new Callback() {
            // Failure is silent; the spinner keeps its previous contents.
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) { }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    try {
                        JsonObject res = JsonParser.parseString(json).getAsJsonObject();
                        JsonArray data = res.getAsJsonArray("data");
                        List<JamKerja> tempJamKerja = new ArrayList<>();
                        List<String> items = new ArrayList<>();
                        // org.json getString throws when a key is missing, and the catch below
                        // then drops the whole list.
                        for (JsonElement el : data) {
                            JSONObject obj = new JSONObject(el.toString());
                            JamKerja jk = new JamKerja(
                                    obj.getString("id"),
                                    obj.getString("nama_shift"),
                                    obj.getString("jam_masuk"),
                                    obj.getString("jam_pulang"),
                                    obj.getString("status_shift")
                            );
                            tempJamKerja.add(jk);
                            // Spinner label is the shift name with its time range, e.g. "Shift 1
                            // (08:00 - 16:00)".
                            items.add(jk.namaShift + " (" + jk.jamMasuk + " - " + jk.jamPulang + ")");
                        }
                        // Both lists are replaced together on the UI thread so positions in the
                        // adapter keep matching jamKerjaList.
                        runOnUiThread(() -> {
                            jamKerjaList.clear();
                            jamKerjaList.addAll(tempJamKerja);
                            jamKerjaAdapter.clear();
                            jamKerjaAdapter.addAll(items);
                            jamKerjaAdapter.notifyDataSetChanged();

                            // When no schedule has this id, the spinner selection and
                            // selectedJamKerjaId stay as they were.
                            if (autoSelectId != null) {
                                int pos = -1;
                                for (int i = 0; i < jamKerjaList.size(); i++) {
                                    if (jamKerjaList.get(i).id.equals(autoSelectId)) {
                                        pos = i;
                                        break;
                                    }
                                }
                                if (pos >= 0) {
                                    spinnerJamKerja.setSelection(pos);
                                    // Set directly so the id is right at once, without waiting for
                                    // the selection listener.
                                    selectedJamKerjaId = jamKerjaList.get(pos).id;
                                }
                            } else if (jamKerjaList.size() > 0) {
                                spinnerJamKerja.setSelection(0);
                                selectedJamKerjaId = jamKerjaList.get(0).id;
                            } else {
                                // An empty list clears the id; validateForm then fails because the
                                // spinner has no selected item.
                                selectedJamKerjaId = null;
                            }
                        });
                    } catch (Exception ignored) { }
                }
            }
        });
    }

    // Ambil status_shift user dari profile API
    private void loadUserProfile(Runnable afterProfile) {
        // Reads status_shift from the profile, then always runs afterProfile on the UI thread,
        // even on failure.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(API_URL + "/profile")
                .addHeader("Authorization", "Bearer " + token)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A failed profile call still continues so the schedule list loads with the
                // default shift status.
                runOnUiThread(afterProfile);
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String json = response.body().string();
                        JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
                        // Accepts the profile either wrapped in a "data" object or at the top
                        // level.
                        if (obj.has("data")) obj = obj.getAsJsonObject("data");
                        if (obj.has("status_shift") && !obj.get("status_shift").isJsonNull())
                            statusShift = obj.get("status_shift").getAsString();
                    } catch (Exception ignored) { }
                }
                // Runs whether or not the response succeeded or parsed.
                runOnUiThread(afterProfile);
            }
        });
    }

    // Validasi form dengan mode support
    private boolean validateForm() {
        // Checks stop at the first failure, in order: schedule, date, the times the mode needs,
        // then reason.
        if (spinnerJamKerja.getSelectedItem() == null) {
            showCenterToast("Pilih jam kerja");
            return false;
        }
        if (edtTanggal.getText().toString().isEmpty()) {
            edtTanggal.setError("Tanggal harus diisi!");
            return false;
        }

        // Validasi berdasarkan mode
        switch (currentMode) {
            // Only the time fields the current mode shows are required.
            case MODE_IN:
                if (edtJamMasuk.getText().toString().isEmpty()) {
                    edtJamMasuk.setError("Jam masuk harus diisi!");
                    return false;
                }
                break;
            case MODE_OUT:
                if (edtJamPulang.getText().toString().isEmpty()) {
                    edtJamPulang.setError("Jam pulang harus diisi!");
                    return false;
                }
                break;
            case MODE_IN_OUT:
                // Both times are required in the combined mode, check-in first.
                if (edtJamMasuk.getText().toString().isEmpty()) {
                    edtJamMasuk.setError("Jam masuk harus diisi!");
                    return false;
                }
                if (edtJamPulang.getText().toString().isEmpty()) {
                    edtJamPulang.setError("Jam pulang harus diisi!");
                    return false;
                }
                break;
        }

        // The reason is required in every mode.
        if (edtAlasan.getText().toString().isEmpty()) {
            edtAlasan.setError("Alasan harus diisi!");
            return false;
        }
        return true;
    }

    // --- Pilih file bukti ---
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and empty results leave the previous file untouched.
        if (requestCode == PICK_FILE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            // A new pick replaces any earlier file; on copy failure fileBukti becomes null, so no
            // file is sent.
            fileBukti = copyUriToFile(uri);
            if (fileBukti != null) {
                txtFileName.setText(fileBukti.getName());
            } else {
                txtFileName.setText("Gagal baca file");
            }
        }
    }

    /**
     * Copies the picked content into the app cache under a timestamped name, returning null on any
     * error so callers can report the failure.
     */
    private File copyUriToFile(Uri uri) {
        File temp = null;
        try {
            String filename = "bukti_" + System.currentTimeMillis();
            String extension = "";
            String type = context.getContentResolver().getType(uri);
            if (type != null && type.contains("/")) {
                // The extension is the MIME subtype, e.g. "image/jpeg" gives ".jpeg"; with no
                // known type the file has no extension.
                extension = "." + type.substring(type.indexOf("/") + 1);
            }
            temp = new File(context.getCacheDir(), filename + extension);

            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(temp)) {
                // Copies in 4 KB chunks until read reports no more data.
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            temp = null;
        }
        return temp;
    }

    // --- Submit ajukan/edit dengan mode support ---
    private void submitAbsenManual() {
        // Collects the form values, sends them as multipart to the create or update endpoint and
        // reports the outcome.
        String tanggal = edtTanggal.getText().toString();

        // Set jam berdasarkan mode
        String jamMasuk = currentMode.equals(MODE_OUT) ? "" : edtJamMasuk.getText().toString();
        // The time not covered by the mode is sent empty: MODE_OUT blanks check-in, MODE_IN blanks
        // check-out.
        String jamPulang = currentMode.equals(MODE_IN) ? "" : edtJamPulang.getText().toString();
        String alasan = edtAlasan.getText().toString();
        String jamKerjaId = selectedJamKerjaId;

        progressBar.setVisibility(View.VISIBLE);
        // Disabled until the response arrives so a second tap cannot send a duplicate request.
        btnKirim.setEnabled(false);

        // Pastikan format jam valid (HH:mm) untuk backend
        if (jamMasuk.length() == 8 && jamMasuk.endsWith(":00")) jamMasuk = jamMasuk.substring(0, 5);
        // Only a seconds part of ":00" is cut, e.g. "17:00:00" becomes "17:00"; "17:00:15" is sent
        // as it is.
        if (jamPulang.length() == 8 && jamPulang.endsWith(":00")) jamPulang = jamPulang.substring(0, 5);

        // Every text field is always sent, including the empty time for single-time modes.
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("tanggal", tanggal)
                .addFormDataPart("jam_masuk", jamMasuk)
                .addFormDataPart("jam_pulang", jamPulang)
                .addFormDataPart("alasan", alasan)
                .addFormDataPart("jam_kerja_id", jamKerjaId)
                .addFormDataPart("mode", currentMode); // Kirim mode ke backend

        if (fileBukti != null && fileBukti.exists())
            multipartBuilder.addFormDataPart("file_bukti", fileBukti.getName(),
                    RequestBody.create(fileBukti, MediaType.parse("image/*")));

        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = multipartBuilder.build();

        Request.Builder requestBuilder;
        // Updates go to the record's own path; a missing edit record or an id of 0 sends a new
        // request instead.
        if (isEditMode && dataEdit != null && dataEdit.absen_manual_id > 0) {
            requestBuilder = new Request.Builder()
                    .url(API_URL + "/pegawai/absen-manual/" + dataEdit.absen_manual_id)
                    .addHeader("Authorization", "Bearer " + token)
                    .post(requestBody);
        } else {
            requestBuilder = new Request.Builder()
                    .url(API_URL + "/pegawai/absen-manual")
                    .addHeader("Authorization", "Bearer " + token)
                    .post(requestBody);
        }
        Request request = requestBuilder.build();

        // Logs the full payload before sending.
        Log.d("AbsenManualPayload",
                "Mode: " + currentMode +
                        ", Tanggal: " + tanggal +
                        ", JamMasuk: " + jamMasuk +
                        ", JamPulang: " + jamPulang +
                        ", Alasan: " + alasan +
                        ", JamKerjaId: " + jamKerjaId +
                        ", EditMode: " + isEditMode);

        client.newCall(request).enqueue(new Callback() {
            // On network failure the form stays open and the button is usable again.
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnKirim.setEnabled(true);
                    showCenterToast("Gagal: " + e.getMessage());
                });
            }
            @Override public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body can only be read once, so it is kept for both the log and the error
                // toast.
                String responseBody = response.body().string();
                Log.d("AbsenManualResponse", "HTTP: " + response.code() + ", Body: " + responseBody);
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                if (response.isSuccessful()) {
                    runOnUiThread(() -> {
                        showCenterToast(isEditMode ? "Berhasil diupdate!" : "Berhasil diajukan!");
                        // Dismissing triggers onDismiss, which runs the registered listener.
                        dismiss();
                    });
                } else {
                    runOnUiThread(() -> {
                        // A server error keeps the form open and shows the raw response body.
                        btnKirim.setEnabled(true);
                        showCenterToast("❌Gagal: " + responseBody);
                    });
                }
            }
        });
    }

    /**
     * Runs the optional listener after every dismissal of the dialog.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if(onDismissListener != null) onDismissListener.run();
    }

    // --- TimePicker ---
    private void showTimePicker(EditText editText) {
        final Calendar c = Calendar.getInstance();
        // A 24-hour picker starting at the current time; 9 and 5 are written as "09:05".
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                (view, hourOfDay, minute) -> editText.setText(String.format("%02d:%02d", hourOfDay, minute)),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
        // The picker's window exists once it is constructed, so its background can be set before
        // show.
        timePickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        timePickerDialog.show();
    }

    /**
     * Opens a chooser for content of any type; the result arrives in onActivityResult under
     * PICK_FILE_REQUEST.
     */
    private void pilihFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT); intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "Pilih File"), PICK_FILE_REQUEST);
    }

    /**
     * Drops the action when the fragment has no activity, so late network callbacks after detach
     * do nothing.
     */
    private void runOnUiThread(Runnable action) { if(getActivity() != null) getActivity().runOnUiThread(action); }

    private void showCenterToast(String message) {
        // Checked again inside the posted action because the fragment may detach between posting
        // and running.
        if (!isAdded() || getActivity() == null) return;
        requireActivity().runOnUiThread(() -> {
            if (!isAdded() || getActivity() == null) return;
            LinearLayout layout = new LinearLayout(requireContext());
            layout.setPadding(50, 50, 50, 50);
            GradientDrawable background = new GradientDrawable();
            // Dark grey rounded box behind large white centred text.
            background.setColor(0xFF323232);
            background.setCornerRadius(40f);
            layout.setBackground(background);
            TextView tv = new TextView(requireContext());
            tv.setText(message); tv.setTextSize(24); tv.setTextColor(Color.WHITE); tv.setGravity(Gravity.CENTER);
            layout.addView(tv);
            Toast toast = new Toast(requireContext());
            toast.setView(layout); toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0); toast.show();
        });
    }
    /**
     * One schedule entry from the list API; id is matched with equals against the wanted id, and
     * statusShift is stored but not read in this class.
     */
    public static class JamKerja {
        public String id; public String namaShift; public String jamMasuk; public String jamPulang; public String statusShift;
        public JamKerja(String id, String namaShift, String jamMasuk, String jamPulang, String statusShift) {
            this.id = id;
            this.namaShift = namaShift;
            this.jamMasuk = jamMasuk;
            this.jamPulang = jamPulang;
            this.statusShift = statusShift;
        }
    }
}
