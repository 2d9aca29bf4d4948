/*
 * Shows an employee's pay slips for one chosen month in a list and lets the first slip be
 * downloaded as a PDF. onCreate wires the views, sets the month to the current one and calls
 * loadSlipGaji. That method fetches JSON with the session token and then, on the UI thread, swaps
 * the results into dataList and fields. Those two lists are the same objects the nested adapter
 * holds, so refilling them and calling notifyDataSetChanged redraws the rows. The month picker
 * only changes bulan and its label, and a new fetch waits for the search button.
 */
package com.app.xs;

import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SlipGajiListActivity extends AppCompatActivity {

    RecyclerView rvGaji;
    ProgressBar progressBar;
    TextView txtKosong, txtTitle;
    /**
     * Shared by reference with the adapter, so change it only on the UI thread and follow each
     * change with notifyDataSetChanged.
     */
    List<JsonObject> dataList = new ArrayList<>();
    /**
     * Key names from the response's "fields" array, which the adapter uses to decide which keys
     * become earning or deduction rows.
     */
    List<String> fields = new ArrayList<>();
    SlipGajiAdapter adapter;
    Button btnKembali, btnCari, btnDownloadPdf;
    EditText inputBulan;
    /**
     * Month in yyyy-MM form, sent as the bulan query parameter; when it is empty, no parameter is
     * sent.
     */
    String bulan = "";
    OkHttpClient client;
    final String API_URL = "https://absensi.example/api/slip-gaji";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the base configuration and pins fontScale to 1.0, so sp-based text sizes on this
        // screen ignore the system text-size setting.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f;
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slip_gaji_list);

        rvGaji = findViewById(R.id.rvGaji);
        progressBar = findViewById(R.id.progressBar);
        txtKosong = findViewById(R.id.txtKosong);
        txtTitle = findViewById(R.id.txtTitle);
        btnKembali = findViewById(R.id.btnKembali);
        inputBulan = findViewById(R.id.inputBulan);
        btnCari = findViewById(R.id.btnCari);
        btnDownloadPdf = findViewById(R.id.btnDownloadPdf);

        // The adapter gets the activity's own lists, not copies, so later changes to them show up
        // after notifyDataSetChanged.
        adapter = new SlipGajiAdapter(dataList, fields, this);
        rvGaji.setLayoutManager(new LinearLayoutManager(this));
        rvGaji.setAdapter(adapter);

        client = new OkHttpClient();

        // Set default bulan ke bulan sekarang (format yyyy-MM)
        String nowMonth = new SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(new Date());
        bulan = nowMonth;
        inputBulan.setText(bulanToLabel(bulan)); // Tampilkan label misal Juli 2025
        inputBulan.setFocusable(false); // supaya hanya bisa klik (bukan ketik)
        inputBulan.setOnClickListener(v -> showMonthPicker());

        btnKembali.setOnClickListener(v -> finish());
        // Searching reloads with whatever bulan the picker last set; the picker itself never
        // fetches.
        btnCari.setOnClickListener(v -> {
            loadSlipGaji();
        });

        btnDownloadPdf.setOnClickListener(v -> {
            // Matches the disabled state set by loadSlipGaji: an empty list means there is no slip
            // id to request.
            if (dataList.isEmpty()) {
                showCenterToast("Data kosong, tidak bisa download PDF!");
                return;
            }
            exportPdfSlipGaji();
        });

        // The first fetch runs right away for the current month.
        loadSlipGaji();
    }

    /**
     * Resets the screen before the request: spinner on, message hidden, lists emptied and download
     * disabled, so rows from the previous month are neither visible nor downloadable while the new
     * response is pending.
     */
    private void loadSlipGaji() {
        progressBar.setVisibility(View.VISIBLE);
        txtKosong.setVisibility(View.GONE);
        dataList.clear();
        fields.clear();
        adapter.notifyDataSetChanged();
        btnDownloadPdf.setEnabled(false);

        SharedPreferences sp = getSharedPreferences("app_session", MODE_PRIVATE);
        // A missing token gives an empty string, so the header becomes just "Bearer " and the
        // server decides what to return.
        String token = sp.getString("token", "");

        String url = "https://absensi.example/api/slip-gaji";
        if (bulan != null && !bulan.isEmpty()) {
            url += "?bulan=" + bulan;
        }

        Log.d("SlipGaji", "Requesting: " + url);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // enqueue runs the call off the main thread, so both callbacks go through runOnUiThread
        // before touching views or the shared lists.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    txtKosong.setText("Gagal koneksi!");
                    txtKosong.setVisibility(View.VISIBLE);
                    btnDownloadPdf.setEnabled(false);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body once. A missing body becomes an empty string,
                // which parses to a JSON null; getAsJsonObject then throws and the catch handles
                // it.
                String res = response.body() != null ? response.body().string() : "";
                Log.d("SlipGaji", "Response: " + res);

                // The status code isn't checked. Any body that is a JSON object gets parsed, and a
                // missing "data" key gives an empty list and the empty message.
                try {
                    JsonObject obj = JsonParser.parseString(res).getAsJsonObject();
                    JsonArray arr = obj.has("data") ? obj.getAsJsonArray("data") : new JsonArray();
                    // Parsing happens here on the background thread into temporary lists, so the
                    // shared lists are only changed inside runOnUiThread.
                    List<JsonObject> tmpData = new ArrayList<>();
                    for (JsonElement e : arr) tmpData.add(e.getAsJsonObject());

                    List<String> tmpFields = new ArrayList<>();
                    // Without a "fields" key each slip shows only its header values, a Gaji Kotor
                    // and Total Potongan of 0, and Gaji Bersih read from total_gaji.
                    if (obj.has("fields")) {
                        JsonArray arrFl = obj.getAsJsonArray("fields");
                        for (JsonElement e : arrFl) tmpFields.add(e.getAsString());
                    }

                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        // Download is enabled only when at least one slip came back, since the
                        // export reads the first row.
                        if (tmpData.isEmpty()) {
                            txtKosong.setText("Tidak ada slip gaji.");
                            txtKosong.setVisibility(View.VISIBLE);
                            btnDownloadPdf.setEnabled(false);
                        } else {
                            txtKosong.setVisibility(View.GONE);
                            btnDownloadPdf.setEnabled(true);
                        }
                        // The lists are cleared again here, so if two requests overlap, the
                        // response that arrives last replaces the earlier one.
                        dataList.clear();
                        fields.clear();
                        dataList.addAll(tmpData);
                        fields.addAll(tmpFields);
                        adapter.notifyDataSetChanged();
                    });
                } catch (Exception e) {
                    // Malformed JSON, a non-object body, or a non-object element inside data all
                    // land here, leaving the lists as loadSlipGaji emptied them.
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        txtKosong.setText("Data kosong/format salah");
                        txtKosong.setVisibility(View.VISIBLE);
                        btnDownloadPdf.setEnabled(false);
                    });
                    Log.e("SlipGaji", "Parsing error", e);
                }
            }
        });
    }

    /**
     * Opens the date dialog at the current month, not at the previously chosen one, and on confirm
     * stores only year and month as bulan; the day from the callback is ignored.
     */
    private void showMonthPicker() {
        final Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);

        // Tetap pakai DatePickerDialog, tapi nanti tanggal disembunyikan
        DatePickerDialog dpd = new DatePickerDialog(this,
                (view, year, month, day) -> {
                    // bulan di DatePickerDialog mulai dari 0
                    String selected = String.format(Locale.getDefault(), "%04d-%02d", year, month + 1);
                    // The +1 turns the zero-based month index 0 into "01", keeping the yyyy-MM
                    // form that the query and bulanToLabel expect.
                    bulan = selected;
                    // Label untuk tampilkan ke user, misal "Juli 2025"
                    inputBulan.setText(bulanToLabel(bulan));
                },
                y, m, 1);
        // Hide hari (tanggal)
        try {
            // Reaches into the picker's view tree by child position to hide the day column; if
            // that structure differs, the cast or lookup throws and the full picker stays.
            ViewGroup root = (ViewGroup) dpd.getDatePicker().getChildAt(0);
            View daySpinner = root.getChildAt(2);
            daySpinner.setVisibility(View.GONE);
        } catch (Exception e) {
            // ignore, fallback normal date picker if fail
        }
        dpd.setTitle("Pilih Bulan");
        dpd.show();
    }

    /**
     * Turns yyyy-MM into the Indonesian full month name plus year; input that can't be parsed is
     * returned unchanged.
     */
    private String bulanToLabel(String bulan) {
        // Misal bulan = "2025-07" -> jadi "Juli 2025"
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
            Date d = fmt.parse(bulan);
            SimpleDateFormat out = new SimpleDateFormat("MMMM yyyy", new Locale("id", "ID"));
            return out.format(d);
        } catch (Exception e) {
            return bulan;
        }
    }

    /**
     * Downloads the PDF of the first slip in the list only, and returns without any message if the
     * list is empty or that slip has no id.
     */
    private void exportPdfSlipGaji() {
        if (dataList.isEmpty()) return;
        JsonObject slip = dataList.get(0);
        String slipId = slip.has("id") ? slip.get("id").getAsString() : "";
        if (slipId.isEmpty()) return;

        // A null or missing name falls back to Pegawai and a missing month to empty, so the file
        // name can always be built.
        String nama = slip.has("nama_lengkap") && !slip.get("nama_lengkap").isJsonNull()
                ? slip.get("nama_lengkap").getAsString() : "Pegawai";
        String bulanSlip = slip.has("bulan") && !slip.get("bulan").isJsonNull()
                ? slip.get("bulan").getAsString() : "";
        // Format jadi "Juli_2025"
        try {
            // Rewrites the month as the Indonesian month name and year joined by an underscore. If
            // parsing fails the raw value stays, so an empty month leaves the name ending in an
            // underscore before .pdf.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
            Date d = fmt.parse(bulanSlip);
            SimpleDateFormat out = new SimpleDateFormat("MMMM_yyyy", new Locale("id", "ID"));
            bulanSlip = out.format(d);
        } catch (Exception ignored) {}

        // Format: SlipGaji_Nama_Bulan.pdf
        String namaFile = "SlipGaji_" + nama.replaceAll("\\s+", "_") + "_" + bulanSlip + ".pdf";

        // The same session token as the list request is used; DownloadManager makes the HTTP call
        // itself, so the token is set as that request's own Authorization header.
        SharedPreferences sp = getSharedPreferences("app_session", MODE_PRIVATE);
        String token = sp.getString("token", "");

        String url = "https://absensi.example/slip-gaji/download/" + slipId;

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(namaFile);
        request.setDescription("Mengunduh slip gaji...");
        // The system notification stays visible during the download and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        request.addRequestHeader("Authorization", "Bearer " + token);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, namaFile);

        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        manager.enqueue(request);
        // The toast confirms only that the request was queued; the outcome appears in the system
        // notification.
        showCenterToast("Download slip gaji dimulai...");
    }


    /**
     * Builds a toast with its own view, a rounded dark box centred on screen. Padding is 30 dp
     * converted to pixels (e.g. 30 × density 2.0 gives 60 px per side), while the corner radius of
     * 40 is in raw pixels.
     */
    private void showCenterToast(String msg) {
        LinearLayout layout = new LinearLayout(this);
        layout.setPadding((int)(30 * getResources().getDisplayMetrics().density),
                (int)(30 * getResources().getDisplayMetrics().density),
                (int)(30 * getResources().getDisplayMetrics().density),
                (int)(30 * getResources().getDisplayMetrics().density));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF323232);
        bg.setCornerRadius(40f);
        layout.setBackground(bg);

        TextView tv = new TextView(this);
        tv.setText(msg);
        tv.setTextSize(16f);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        layout.addView(tv);

        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // --------- RecyclerView Adapter & Holder
    public static class SlipGajiAdapter extends RecyclerView.Adapter<SlipGajiAdapter.Holder> {
        /**
         * list and fields are the activity's lists, never copied, so the adapter shows whatever
         * they hold at the last notify.
         */
        List<JsonObject> list;
        List<String> fields;
        Context ctx;
        public SlipGajiAdapter(List<JsonObject> list, List<String> fields, Context ctx) {
            this.list = list;
            this.fields = fields;
            this.ctx = ctx;
        }

        /**
         * Caches the header text views and the two containers that onBindViewHolder empties and
         * refills on every bind.
         */
        public static class Holder extends RecyclerView.ViewHolder {
            TextView txtNip, txtNama, txtDivisi, txtJabatan, txtCorp, txtPeriode;
            LinearLayout layoutPendapatan, layoutPotongan;
            public Holder(@NonNull View itemView) {
                super(itemView);
                txtNip = itemView.findViewById(R.id.txtNip);
                txtNama = itemView.findViewById(R.id.txtNama);
                txtDivisi = itemView.findViewById(R.id.txtDivisi);
                txtJabatan = itemView.findViewById(R.id.txtJabatan);
                txtCorp = itemView.findViewById(R.id.txtCorp);
                txtPeriode = itemView.findViewById(R.id.txtPeriode);
                layoutPendapatan = itemView.findViewById(R.id.layoutPendapatan);
                layoutPotongan = itemView.findViewById(R.id.layoutPotongan);
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(ctx).inflate(R.layout.item_slipgaji, parent, false);
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // Binds one slip in order: header fields, then earning rows with their sum, then
            // deduction rows with their sum and the net pay sent by the server.
            JsonObject o = list.get(position);

            // getSafe yields - for missing or null keys, so every label still gets a value to
            // format.
            holder.txtNip.setText(ctx.getString(R.string.label_nip, getSafe(o, "nip")));
            holder.txtNama.setText(ctx.getString(R.string.label_nama, getSafe(o, "nama_lengkap")));
            holder.txtDivisi.setText(ctx.getString(R.string.label_divisi, getSafe(o, "divisi")));
            holder.txtJabatan.setText(ctx.getString(R.string.label_jabatan, getSafe(o, "jabatan")));
            holder.txtCorp.setText(ctx.getString(R.string.label_corp, getSafe(o, "corp")));
            // The month goes through parsePeriode, so several incoming formats end up as an
            // Indonesian month name and year.
            String periode = parsePeriode(getSafe(o, "bulan"));

            holder.txtPeriode.setText(ctx.getString(R.string.label_periode, periode));

            // Parsing semua key field dari JsonObject
            List<String> pendapatanFields = new ArrayList<>();
            List<String> potonganFields = new ArrayList<>();

            // Field-field utama yang bukan pendapatan
            List<String> mainFields = Arrays.asList("nip", "nama_lengkap", "corp", "divisi", "jabatan", "lokasi", "bulan", "total_gaji", "total_potongan");

            // Sorts every key from the fields list on each bind. A potongan_ prefix makes a key a
            // deduction, the fixed header and total keys are skipped, and all other keys count as
            // earnings; e.g. nip, gaji_pokok, tunjangan and potongan_pajak give two earning rows
            // and one deduction row.
            for (String field : fields) {
                if (field.startsWith("potongan_")) {
                    potonganFields.add(field);
                } else if (!mainFields.contains(field)) {
                    pendapatanFields.add(field);
                }
            }

            // Pendapatan
            int totalPendapatan = 0;
            // Holders are recycled, so old rows must be removed first or they would pile up under
            // the new ones.
            holder.layoutPendapatan.removeAllViews();
            // Gaji Kotor is the sum of the shown earning rows, e.g. 5000000 and 750000 give
            // 5750000, shown with grouping separators.
            for (String key : pendapatanFields) {
                int val = getSafeInt(o, key);
                totalPendapatan += val;
                holder.layoutPendapatan.addView(buildRow(ctx, ucwords(key), numberFormat(val)));
            }
            holder.layoutPendapatan.addView(buildBoldRow(ctx, "Gaji Kotor", numberFormat(totalPendapatan)));

            // Potongan & total
            int totalPotongan = 0;
            holder.layoutPotongan.removeAllViews();
            for (String key : potonganFields) {
                int val = getSafeInt(o, key);
                totalPotongan += val;
                holder.layoutPotongan.addView(buildRow(ctx, ucwords(key), numberFormat(val)));
            }
            holder.layoutPotongan.addView(buildBoldRowRight(ctx, "Total Potongan", numberFormat(totalPotongan)));
            // Gaji Bersih is read from total_gaji as sent, not computed from the two totals above,
            // so it need not equal Gaji Kotor minus Total Potongan.
            holder.layoutPotongan.addView(buildBoldRowRight(ctx, "Gaji Bersih", numberFormat(getSafeInt(o, "total_gaji"))));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Returns - for a null object, a missing key or a JSON null; any other value goes through
         * getAsString.
         */
        private String getSafe(JsonObject o, String key) {
            if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "-";
            return o.get(key).getAsString();
        }
        /**
         * Missing keys, nulls and values getAsInt rejects, such as text or nested objects, all
         * count as 0, so one bad field adds nothing to a total instead of failing the bind.
         */
        private int getSafeInt(JsonObject o, String key) {
            try {
                if (o == null || !o.has(key) || o.get(key).isJsonNull()) return 0;
                return o.get(key).getAsInt();
            } catch (Exception e) {
                return 0;
            }
        }
        /**
         * Tries three patterns with English month names in order and formats the first match as an
         * Indonesian month name and year. Blank or - input returns -, and input that no pattern
         * accepts is shown unchanged.
         */
        private String parsePeriode(String periode) {
            if (periode == null || periode.trim().isEmpty() || periode.equals("-")) {
                return "-"; // fallback
            }
            String[] formats = {"yyyy-MM", "MMM-yy", "MMMM yyyy"};
            Date d = null;
            for (String fmt : formats) {
                try {
                    // parse throws on failure rather than returning null, so the catch moves on to
                    // the next pattern.
                    d = new java.text.SimpleDateFormat(fmt, Locale.ENGLISH).parse(periode);
                    if (d != null) break;
                } catch (Exception ignored) {}
            }
            if (d != null) {
                try {
                    return new java.text.SimpleDateFormat("MMMM yyyy", new Locale("id", "ID")).format(d);
                } catch (Exception ignored) {}
            }
            return periode; // return as-is if cannot parse
        }

        // Helper view
        static LinearLayout buildRow(Context ctx, String label, String value) {
            // The label gets width 0 and weight 1 so it takes all the space left by the
            // right-aligned value; padding is 6 raw pixels at top and bottom.
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, 6, 0, 6);
            TextView t1 = new TextView(ctx);
            t1.setText(label);
            t1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView t2 = new TextView(ctx);
            t2.setText(value);
            t2.setGravity(Gravity.END);
            t2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(t1);
            row.addView(t2);
            return row;
        }
        static LinearLayout buildBoldRow(Context ctx, String label, String value) {
            // Relies on buildRow adding the label as child 0 and the value as child 1.
            LinearLayout row = buildRow(ctx, label, value);
            ((TextView) row.getChildAt(0)).setTypeface(null, android.graphics.Typeface.BOLD);
            ((TextView) row.getChildAt(1)).setTypeface(null, android.graphics.Typeface.BOLD);
            return row;
        }
        static LinearLayout buildBoldRowRight(Context ctx, String label, String value) {
            // Same layout as buildRow but built directly with both texts bold; it is used for the
            // deduction totals and net pay.
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, 6, 0, 6);

            TextView t1 = new TextView(ctx);
            t1.setText(label);
            t1.setTypeface(null, android.graphics.Typeface.BOLD);
            t1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView t2 = new TextView(ctx);
            t2.setText(value);
            t2.setTypeface(null, android.graphics.Typeface.BOLD);
            t2.setGravity(Gravity.END);
            t2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            row.addView(t1);
            row.addView(t2);
            return row;
        }
        static String ucwords(String s) {
            // Underscores become spaces and each word gets an upper-case first letter with the
            // rest left as is, e.g. potongan_pajak becomes Potongan Pajak; empty pieces from
            // repeated underscores are skipped.
            String[] arr = s.replace("_", " ").split(" ");
            StringBuilder sb = new StringBuilder();
            for (String a : arr)
                if (!a.isEmpty()) sb.append(Character.toUpperCase(a.charAt(0))).append(a.substring(1)).append(" ");
            return sb.toString().trim();
        }
        static String numberFormat(int num) {
            // Uses the device locale's grouping separator, e.g. 1500000 shows as 1,500,000 in an
            // English locale.
            return String.format(Locale.getDefault(), "%,d", num);
        }
    }
}
