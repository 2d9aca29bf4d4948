/*
 * Shows a full-screen dialog form for submitting or updating a manual attendance entry: a date,
 * clock-in and clock-out times, a reason, a work-schedule choice from a spinner and an optional
 * proof file. When the view is created it reads a bearer token from shared preferences and fills
 * the fields from the arguments when editing. It then fetches the profile to learn the shift
 * status, and only after that loads the schedule list filtered by that status. Network calls run
 * on OkHttp background threads and pass their UI changes back through runOnUiThread. Submitting
 * validates the fields, builds a multipart form, posts it to either the create or the update
 * endpoint, and dismisses on success, which runs the optional dismiss listener.
 */
package com.app.xs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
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

/**
 * Dialog fragment whose state lives in fields shared between the UI thread and OkHttp callbacks;
 * callbacks change views only through runOnUiThread, while statusShift is written directly on the
 * callback thread before the follow-up work is posted.
 */
public class AbsenManualFormFragmenold extends DialogFragment {

    /**
     * Form inputs whose text is read unchanged at submit time, except that seconds are trimmed
     * from the two time fields.
     */
    private EditText edtTanggal, edtJamMasuk, edtJamPulang, edtAlasan;
    private Button btnFileBukti, btnKirim;
    private TextView txtFileName;
    private ProgressBar progressBar;
    /**
     * Bearer token read from the "app_session" preferences in onViewCreated; when no token is
     * stored it is an empty string and is still sent after "Bearer ".
     */
    private String token;
    private Context context;
    /**
     * Local cache copy of the picked proof file; it stays null until a pick succeeds, and a later
     * failed pick sets it back to null.
     */
    private File fileBukti = null;
    private final String API_URL = "https://absensi.example/api";
    /**
     * Request code that onActivityResult matches to recognise the file-chooser result.
     */
    private final int PICK_FILE_REQUEST = 101;


    private Spinner spinnerJamKerja;
    private ArrayAdapter<String> jamKerjaAdapter;
    /**
     * Schedule id sent as jam_kerja_id; it is set by the spinner listener and by
     * loadJamKerjaListAndSetSpinner, and cleared when nothing is selected.
     */
    private String selectedJamKerjaId = null;
    /**
     * Kept in the same order as the adapter entries, so a spinner position is also an index into
     * this list.
     */
    private List<JamKerja> jamKerjaList = new ArrayList<>();
    /**
     * Query filter for the schedule list; it stays "non-shift" unless the profile response
     * supplies a non-null status_shift.
     */
    private String statusShift = "non-shift";
    /**
     * Values from the arguments when editing; its absen_manual_id decides which endpoint
     * submitAbsenManual uses.
     */
    private AbsenModel dataEdit = null;
    private boolean isEditMode = false;


    /**
     * Optional callback run from onDismiss after the dialog closes.
     */
    private Runnable onDismissListener;

    /**
     * Must be set before the dialog is dismissed to have any effect, because onDismiss reads the
     * field at that moment.
     */
    public void setOnDismissListener(Runnable listener) {
        this.onDismissListener = listener;
    }

    /**
     * Inflates without attaching to the container, because the dialog hosts the view itself.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_absen_manual_form, container, false);
    }

    /**
     * Binds the views, wires the listeners, fills the form in edit mode, and starts the
     * profile-then-schedule loading chain; the listeners are attached before any network data
     * arrives.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = requireContext();

        edtTanggal = view.findViewById(R.id.edtTanggal);
        edtJamMasuk = view.findViewById(R.id.edtJamMasuk);
        edtJamPulang = view.findViewById(R.id.edtJamPulang);
        edtAlasan = view.findViewById(R.id.edtAlasan);
        btnFileBukti = view.findViewById(R.id.btnFileBukti);
        btnKirim = view.findViewById(R.id.btnKirim);
        txtFileName = view.findViewById(R.id.txtFileName);
        spinnerJamKerja = view.findViewById(R.id.spinnerJamKerja);
        progressBar = view.findViewById(R.id.progressBar);

        // The close button is optional in the layout, so it is wired only if the view exists.
        ImageButton btnClose = view.findViewById(R.id.btnClose);
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dismiss());
        }

        // The adapter starts empty and is filled later by loadJamKerjaListAndSetSpinner, so until
        // then the spinner has no selected item and validation fails.
        jamKerjaAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, new ArrayList<>());
        spinnerJamKerja.setAdapter(jamKerjaAdapter);
        spinnerJamKerja.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A position outside the list bounds leaves the previous id unchanged instead of
                // throwing.
                if (position >= 0 && position < jamKerjaList.size()) {
                    selectedJamKerjaId = jamKerjaList.get(position).id;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedJamKerjaId = null;
            }
        });

        SharedPreferences prefs = context.getSharedPreferences("app_session", Context.MODE_PRIVATE);
        token = prefs.getString("token", "");

        edtTanggal.setOnClickListener(v -> {
            showDatePickerWithAutoPrefill();
        });
        edtJamMasuk.setOnClickListener(v -> showTimePicker(edtJamMasuk));
        edtJamPulang.setOnClickListener(v -> showTimePicker(edtJamPulang));
        btnFileBukti.setOnClickListener(v -> pilihFile());

        // Any arguments bundle switches to edit mode; if absen_manual_id is missing, getInt
        // returns 0, and the submit later goes to the create endpoint.
        Bundle args = getArguments();
        if (args != null) {
            isEditMode = true;
            btnKirim.setText("Update");
            dataEdit = new AbsenModel();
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
            // The stored jam_kerja_id is passed on so that the spinner preselects it once the list
            // arrives; the profile is fetched first so the list is filtered by the right shift
            // status.
            loadUserProfile(() -> loadJamKerjaListAndSetSpinner(dataEdit.jam_kerja_id));
        } else {
            btnKirim.setText("Ajukan");
            // Passing null makes the list load select its first entry.
            loadUserProfile(() -> loadJamKerjaListAndSetSpinner(null));
        }

        // Submission goes ahead only when every check in validateForm passes.
        btnKirim.setOnClickListener(v -> {
            if (validateForm()) {
                submitAbsenManual();
            }
        });
    }

    /**
     * Stretches the dialog window to full width and height and makes its background transparent,
     * so only the layout's own background shows.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The dialog or its window can be null here, so both are checked before the layout is set.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Opens a date picker on today's date; the chosen date is written as yyyy-MM-dd and
     * immediately used to prefill the rest of the form.
     */
    private void showDatePickerWithAutoPrefill() {
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                context,
                (view, year, month, dayOfMonth) -> {
                    // The picker's month is zero-based, so it is shifted by one; month index 2 and
                    // day 5 give "-03-05" after the year.
                    String tanggalDipilih = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth);
                    edtTanggal.setText(tanggalDipilih);
                    prefillAbsenManualByTanggal(tanggalDipilih);
                },
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
        );
        datePickerDialog.show();
    }
    /**
     * Asks the server for existing attendance on the given date and fills the times, the reason
     * and the schedule from it. The first manual entry is preferred, then the daily record, and
     * otherwise the fields are cleared. An unsuccessful response or a parse error leaves the
     * fields as they were.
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
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once, on the callback thread, before any UI work is posted.
                String bodyResp = response.body().string();
                // The progress bar is hidden for every response, successful or not.
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                if (response.isSuccessful()) {
                    try {
                        JsonObject obj = JsonParser.parseString(bodyResp).getAsJsonObject();
                        JsonArray manualArr = obj.getAsJsonArray("absen_manual");
                        JsonObject harian = null;
                        // absen_harian may be missing or JSON null; both cases leave harian as
                        // null.
                        if (obj.has("absen_harian") && !obj.get("absen_harian").isJsonNull()) {
                            harian = obj.getAsJsonObject("absen_harian");
                        }
                        // A manual entry for the day takes priority over the daily record.
                        if (manualArr != null && manualArr.size() > 0) {
                            JsonObject manual = manualArr.get(0).getAsJsonObject();
                            // Each key that is missing or JSON null becomes an empty string, so
                            // the later length checks never see null.
                            String jamMasuk = manual.has("jam_masuk") && !manual.get("jam_masuk").isJsonNull() ? manual.get("jam_masuk").getAsString() : "";
                            String jamPulang = manual.has("jam_pulang") && !manual.get("jam_pulang").isJsonNull() ? manual.get("jam_pulang").getAsString() : "";
                            String alasan = manual.has("alasan") && !manual.get("alasan").isJsonNull() ? manual.get("alasan").getAsString() : "";
                            String jamKerjaId = manual.has("jam_kerja_id") && !manual.get("jam_kerja_id").isJsonNull() ? manual.get("jam_kerja_id").getAsString() : "";
                            runOnUiThread(() -> {
                                // Only the HH:mm part is kept: "08:30:00" becomes "08:30", and
                                // anything shorter than five characters becomes empty.
                                edtJamMasuk.setText(jamMasuk.length() >= 5 ? jamMasuk.substring(0, 5) : "");
                                edtJamPulang.setText(jamPulang.length() >= 5 ? jamPulang.substring(0, 5) : "");
                                edtAlasan.setText(alasan);
                                // Reloads the schedule list and selects this id; an empty id
                                // matches no entry, so the spinner keeps its current position.
                                loadJamKerjaListAndSetSpinner(jamKerjaId);
                            });
                        } else if (harian != null) {
                            String jamMasuk = harian.has("jam_masuk") && !harian.get("jam_masuk").isJsonNull() ? harian.get("jam_masuk").getAsString() : "";
                            String jamPulang = harian.has("jam_pulang") && !harian.get("jam_pulang").isJsonNull() ? harian.get("jam_pulang").getAsString() : "";
                            String jamKerjaId = harian.has("jam_kerja_id") && !harian.get("jam_kerja_id").isJsonNull() ? harian.get("jam_kerja_id").getAsString() : "";
                            runOnUiThread(() -> {
                                edtJamMasuk.setText(jamMasuk.length() >= 5 ? jamMasuk.substring(0, 5) : "");
                                edtJamPulang.setText(jamPulang.length() >= 5 ? jamPulang.substring(0, 5) : "");
                                // A daily record has no reason, so any reason typed earlier is
                                // cleared.
                                edtAlasan.setText("");
                                loadJamKerjaListAndSetSpinner(jamKerjaId);
                            });
                        } else {
                            runOnUiThread(() -> {
                                edtJamMasuk.setText("");
                                edtJamPulang.setText("");
                                edtAlasan.setText("");
                                // With no data for the date, null makes the list load select its
                                // first schedule.
                                loadJamKerjaListAndSetSpinner(null);
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Fetches the schedules for the current statusShift and rebuilds the list and the spinner
     * together, then applies the selection rule for selectedId.
     */
    private void loadJamKerjaListAndSetSpinner(String selectedId) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(API_URL + "/jam-kerja-list?status_shift=" + statusShift)
                .addHeader("Authorization", "Bearer " + token)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {}
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String bodyResp = response.body().string();
                    try {
                        JsonObject root = JsonParser.parseString(bodyResp).getAsJsonObject();
                        JsonArray arr = root.getAsJsonArray("data");
                        List<JamKerja> listJamKerja = new ArrayList<>();
                        List<String> spinnerOptions = new ArrayList<>();
                        // Each element goes through org.json so that getString can be used; if a
                        // required key is missing it throws, and the whole rebuild is skipped.
                        for (JsonElement e : arr) {
                            JSONObject json = new JSONObject(e.toString());
                            JamKerja jk = new JamKerja(
                                    json.getString("id"),
                                    json.getString("nama_shift"),
                                    json.getString("jam_masuk"),
                                    json.getString("jam_pulang"),
                                    json.getString("status_shift")
                            );
                            listJamKerja.add(jk);
                            // The spinner label has the form "name (start - end)" and is added at
                            // the same index as its JamKerja.
                            spinnerOptions.add(jk.namaShift + " (" + jk.jamMasuk + " - " + jk.jamPulang + ")");
                        }
                        runOnUiThread(() -> {
                            // The backing list and the adapter are replaced in the same UI-thread
                            // step, so positions keep matching.
                            jamKerjaList.clear();
                            jamKerjaList.addAll(listJamKerja);
                            jamKerjaAdapter.clear();
                            jamKerjaAdapter.addAll(spinnerOptions);
                            jamKerjaAdapter.notifyDataSetChanged();

                            // A given id selects its matching entry; a given id with no match
                            // leaves the selection and selectedJamKerjaId as they were; null
                            // selects the first entry, or clears the id when the list is empty.
                            int indexMatch = -1;
                            if (selectedId != null) {
                                for (int i = 0; i < jamKerjaList.size(); i++) {
                                    if (jamKerjaList.get(i).id.equals(selectedId)) {
                                        indexMatch = i;
                                        break;
                                    }
                                }
                                if (indexMatch >= 0) {
                                    // setSelection may also fire the item listener, which writes
                                    // the same id again.
                                    spinnerJamKerja.setSelection(indexMatch);
                                    selectedJamKerjaId = jamKerjaList.get(indexMatch).id;
                                }
                            } else if (jamKerjaList.size() > 0) {
                                spinnerJamKerja.setSelection(0);
                                selectedJamKerjaId = jamKerjaList.get(0).id;
                            } else {
                                selectedJamKerjaId = null;
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Fetches the profile to update statusShift, then runs the callback on the UI thread after a
     * failure, an unsuccessful response or a parse error alike. That way the schedule list still
     * loads, using the default status if needed.
     */
    private void loadUserProfile(Runnable then) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(API_URL + "/profile")
                .addHeader("Authorization", "Bearer " + token)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnUiThread(then);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String bodyStr = response.body().string();
                        JsonObject obj = JsonParser.parseString(bodyStr).getAsJsonObject();
                        // Some responses wrap the profile in a "data" object; it is unwrapped
                        // before the key is looked up.
                        if (obj.has("data")) obj = obj.getAsJsonObject("data");
                        if (obj.has("status_shift") && !obj.get("status_shift").isJsonNull())
                            statusShift = obj.get("status_shift").getAsString();
                    } catch (Exception e) {}
                }
                runOnUiThread(then);
            }
        });
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, so only one error shows
     * at a time; the spinner check comes first because it has no inline error.
     */
    private boolean validateForm() {
        if (spinnerJamKerja.getSelectedItem() == null) {
            showCenterToast("Pilih jam kerja");
            return false;
        }
        if (edtTanggal.getText().toString().isEmpty()) {
            edtTanggal.setError("Tanggal harus diisi!");
            return false;
        }
        if (edtJamMasuk.getText().toString().isEmpty()) {
            edtJamMasuk.setError("Jam masuk harus diisi!");
            return false;
        }
        if (edtJamPulang.getText().toString().isEmpty()) {
            edtJamPulang.setError("Jam pulang harus diisi!");
            return false;
        }
        if (edtAlasan.getText().toString().isEmpty()) {
            edtAlasan.setError("Alasan harus diisi!");
            return false;
        }
        return true;
    }

    /**
     * Opens a chooser that accepts any content type; the result comes back to onActivityResult
     * with PICK_FILE_REQUEST.
     */
    private void pilihFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "Pilih File"), PICK_FILE_REQUEST);
    }

    /**
     * Only handles a successful result for the file request; the picked content is copied into the
     * cache so it can later be attached as a file part.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_FILE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            fileBukti = copyUriToFile(uri);
            if (fileBukti != null) {
                txtFileName.setText(fileBukti.getName());
            } else {
                txtFileName.setText("Gagal baca file");
            }
        }
    }

    /**
     * Copies the content behind the URI into a new cache file and returns it, or returns null if
     * any exception occurs during the lookup or the copy.
     */
    private File copyUriToFile(Uri uri) {
        File destFile = null;
        try {
            // The current time in milliseconds makes each copy's name distinct, so repeated picks
            // don't overwrite each other.
            String fileName = "bukti_" + System.currentTimeMillis();
            String mimeType = context.getContentResolver().getType(uri);
            String ext = "";
            // The extension comes from the MIME subtype: "image/jpeg" gives ".jpeg", and an
            // unknown type gives no extension.
            if (mimeType != null && mimeType.contains("/")) {
                ext = "." + mimeType.substring(mimeType.indexOf("/") + 1);
            }
            destFile = new File(context.getCacheDir(), fileName + ext);

            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(destFile)) {
                byte[] buf = new byte[4096];
                int len;
                // read returns -1 at the end of the stream, which ends the loop; the buffer holds
                // 4096 bytes at a time.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return destFile;
    }

    /**
     * Collects the form values, builds a multipart body with an optional file part, and posts it
     * to the update URL when an existing id is present or to the create URL otherwise, then
     * reports the result with a toast.
     */
    private void submitAbsenManual() {
        String tanggal = edtTanggal.getText().toString();
        String jamMasuk = edtJamMasuk.getText().toString();
        String jamPulang = edtJamPulang.getText().toString();
        String alasan = edtAlasan.getText().toString();
        // The id is captured when the request is built, so a later spinner change does not alter
        // this request.
        String jamKerjaIdToSend = selectedJamKerjaId;

        progressBar.setVisibility(View.VISIBLE);
        // buang detik bila formatnya HH:mm:00
        if (jamMasuk.length() == 8 && jamMasuk.endsWith(":00")) {
            // Only an exact seconds value of zero is trimmed: "08:30:00" becomes "08:30", while
            // "08:30:15" is sent as it is.
            jamMasuk = jamMasuk.substring(0, 5);
        }
        if (jamPulang.length() == 8 && jamPulang.endsWith(":00")) {
            jamPulang = jamPulang.substring(0, 5);
        }

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("tanggal", tanggal)
                .addFormDataPart("jam_masuk", jamMasuk)
                .addFormDataPart("jam_pulang", jamPulang)
                .addFormDataPart("alasan", alasan)
                .addFormDataPart("jam_kerja_id", jamKerjaIdToSend);

        // The file part is added only when a file was picked and its cache copy still exists; it
        // is sent under its generated cache name.
        if (fileBukti != null && fileBukti.exists()) {
            bodyBuilder.addFormDataPart("file_bukti",
                    fileBukti.getName(),
                    RequestBody.create(fileBukti, MediaType.parse("image/*")));
        }

        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = bodyBuilder.build();
        Request request;
        // An update needs edit mode, the model and a positive id, and it still uses POST with the
        // id in the path; an id of 0 falls back to the create URL.
        if (isEditMode && dataEdit != null && dataEdit.absen_manual_id > 0) {
            request = new Request.Builder()
                    .url(API_URL + "/pegawai/absen-manual/" + dataEdit.absen_manual_id)
                    .addHeader("Authorization", "Bearer " + token)
                    .post(requestBody)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(API_URL + "/pegawai/absen-manual")
                    .addHeader("Authorization", "Bearer " + token)
                    .post(requestBody)
                    .build();
        }

        // Debug payload
        Log.d("AbsenManualPayload",
                "Tanggal: " + tanggal +
                        ", JamMasuk: " + jamMasuk +
                        ", JamPulang: " + jamPulang +
                        ", Alasan: " + alasan +
                        ", JamKerjaId: " + jamKerjaIdToSend +
                        ", EditMode: " + isEditMode
        );

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showCenterToast("Gagal: " + e.getMessage());
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once here and reused by the log line and by the error toast.
                String bodyResp = response.body().string();
                Log.d("AbsenManualResponse", "HTTP: " + response.code() + ", Body: " + bodyResp);
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                // On success the dialog is dismissed, which in turn runs onDismissListener; on
                // failure the raw server body is shown.
                if (response.isSuccessful()) {
                    runOnUiThread(() -> {
                        showCenterToast(isEditMode ? "Berhasil diupdate!" : "Berhasil diajukan!");
                        dismiss();
                    });
                } else {
                    runOnUiThread(() -> showCenterToast("❌Gagal: " + bodyResp));
                }
            }
        });
    }
    /**
     * With null it returns a create form without arguments; otherwise it packs the model into
     * arguments that onViewCreated reads back, and onViewCreated also sets edit mode because
     * arguments are present.
     */
    public static AbsenManualFormFragmenold newInstance(AbsenModel dataEdit) {
        AbsenManualFormFragmenold fragment = new AbsenManualFormFragmenold();
        if (dataEdit != null) {
            Bundle args = new Bundle();
            args.putInt("absen_manual_id", dataEdit.absen_manual_id);
            args.putString("tanggal", dataEdit.tanggal);
            args.putString("jam_masuk", dataEdit.jam_masuk);
            args.putString("jam_pulang", dataEdit.jam_pulang);
            args.putString("alasan", dataEdit.alasan);
            args.putString("jam_kerja_id", dataEdit.jam_kerja_id);
            fragment.setArguments(args);
            fragment.isEditMode = true;
        }
        return fragment;
    }

    // Dismiss Listener
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs the listener after every dismissal, whether it comes from the close button or from
        // a successful submit.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.run();
        }
    }

    /**
     * Posts to the activity's main thread; when the fragment has no activity the action is
     * dropped, so late network callbacks don't touch the views.
     */
    private void runOnUiThread(Runnable action) {
        if (getActivity() != null) getActivity().runOnUiThread(action);
    }

    /**
     * Opens a 24-hour time picker set to the current time and writes the choice into the target
     * field as HH:mm, so hour 7 and minute 5 become "07:05".
     */
    private void showTimePicker(EditText target) {
        Calendar calendar = Calendar.getInstance();
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                getContext(),
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                (TimePicker timePicker, int hourOfDay, int minute) -> {
                    target.setText(String.format("%02d:%02d", hourOfDay, minute));
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true
        );
        // Makes the dialog window transparent so that only the Holo dialog content shows.
        timePickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        timePickerDialog.show();
    }

    /**
     * Builds a centred toast with a custom rounded dark view. The fragment is checked both before
     * posting and again when the action runs, because it may detach in between.
     */
    private void showCenterToast(String message) {
        if (isAdded() && getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                if (isAdded() && getActivity() != null) {
                    android.widget.LinearLayout layout = new android.widget.LinearLayout(requireContext());
                    layout.setPadding(50, 50, 50, 50);

                    android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
                    bg.setColor(0xFF323232); // warna hitam keabu
                    bg.setCornerRadius(40);
                    layout.setBackground(bg);

                    TextView tv = new TextView(requireContext());
                    tv.setText(message);
                    tv.setTextSize(24);
                    tv.setTextColor(0xFFFFFFFF);
                    tv.setGravity(Gravity.CENTER);

                    layout.addView(tv);

                    // The custom view replaces the default toast layout, and the gravity places it
                    // in the middle of the screen.
                    Toast toast = new Toast(requireContext());
                    toast.setView(layout);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }
    /**
     * Plain holder for one schedule entry; id is compared as a string with the ids from the
     * prefill response and from the edit arguments.
     */
    public static class JamKerja {
        public String id;
        public String namaShift;
        public String jamMasuk;
        public String jamPulang;
        public String statusShift;

        public JamKerja(String id, String namaShift, String jamMasuk, String jamPulang, String statusShift) {
            this.id = id;
            this.namaShift = namaShift;
            this.jamMasuk = jamMasuk;
            this.jamPulang = jamPulang;
            this.statusShift = statusShift;
        }
    }

}
