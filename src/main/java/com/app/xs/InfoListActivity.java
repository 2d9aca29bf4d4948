/*
 * Shows a scrollable list of announcements fetched as a JSON array from a fixed URL. onCreate
 * wires up the views and the adapter, then loadInfoList shows the progress bar and sends an
 * asynchronous OkHttp request. The callback parses each array element into an InfoModel and posts
 * the result back to the UI thread. The activity and InfoAdapter share one list object, so the
 * adapter shows new rows once notifyDataSetChanged runs. Each row opens a detail screen by id and,
 * when a document URL is present, an attachment.
 */
package com.app.xs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoListActivity extends AppCompatActivity {
    /**
     * Fetched with a plain GET and no parameters; the response body must be a top-level JSON
     * array, or the parse step fails.
     */
    final String API_URL = "https://app.example/api/info";

    RecyclerView rvInfo;
    ProgressBar progressBar;
    /**
     * txtKosong is both the empty-list notice and the error message, so its text is set each time
     * before it is made visible.
     */
    TextView txtKosong, txtTitle;
    Button btnKembali;
    /**
     * The same list instance is handed to InfoAdapter and never replaced, only cleared and
     * refilled on the UI thread, so the adapter's reference stays valid.
     */
    List<InfoModel> dataList = new ArrayList<>();
    InfoAdapter adapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Tetapkan skala font seragam untuk semua perangkat, abaikan pengaturan aksesibilitas sistem.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        // The configuration is copied first so the font scale change applies only to the new
        // context and leaves newBase's resources as they were.
        override.fontScale = 1.0f;
        Context context = newBase.createConfigurationContext(override);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_info_list);

        rvInfo = findViewById(R.id.rvInfo);
        progressBar = findViewById(R.id.progressBar);
        txtKosong = findViewById(R.id.txtKosong);
        txtTitle = findViewById(R.id.txtTitle);
        btnKembali = findViewById(R.id.btnKembali);

        // Must exist before loadInfoList runs, because that method calls notifyDataSetChanged on
        // it straight away.
        adapter = new InfoAdapter(dataList, this);
        rvInfo.setLayoutManager(new LinearLayoutManager(this));
        rvInfo.setAdapter(adapter);

        btnKembali.setOnClickListener(v -> finish());

        loadInfoList();
    }

    private void loadInfoList() {
        progressBar.setVisibility(View.VISIBLE);
        txtKosong.setVisibility(View.GONE);
        // Clearing and notifying before the request removes stale rows, so a failed reload shows
        // only the message and not old data.
        dataList.clear();
        adapter.notifyDataSetChanged();

        // enqueue runs the call off the UI thread and invokes both callbacks on an OkHttp thread,
        // which is why every view change below goes through runOnUiThread.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(API_URL).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    txtKosong.setText("Gagal koneksi!");
                    txtKosong.setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and parsed on the OkHttp worker thread; filling dataList and
                // view updates are posted to the UI thread.
                String body = response.body().string();
                try {
                    JSONArray arr = new JSONArray(body);
                    // Rows are collected in a local list and copied into dataList only on the UI
                    // thread, so the adapter never sees a half-filled list.
                    List<InfoModel> parsed = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        // For an element like {"id": 7}, the nested optInt gives info_id 7; with
                        // neither key present it is 0, and that 0 is what the detail button later
                        // sends.
                        InfoModel model = new InfoModel();

                        // Pakai "id" bila "info_id" tidak ada
                        model.info_id = o.optInt("info_id", o.optInt("id", 0));
                        // Missing title or publisher become "-", while text and URL fields become
                        // an empty string, which the adapter treats as absent.
                        model.judul = o.optString("judul", "-");
                        model.konten = o.optString("konten", "");
                        model.gambar_url = o.optString("gambar_url", "");
                        model.dokumen_url = o.optString("dokumen_url", "");
                        model.publish_by = o.optString("publish_by", "-");
                        // Prefers created_at_wib and then created_at; if neither key exists, the
                        // empty string makes the adapter show "-" as the date.
                        model.created_at_wib = o.optString("created_at_wib", o.optString("created_at", ""));
                        parsed.add(model);
                    }
                    runOnUiThread(() -> {
                        dataList.clear();
                        dataList.addAll(parsed);
                        progressBar.setVisibility(View.GONE);
                        // For an empty array the message is shown, but notifyDataSetChanged still
                        // runs so the list redraws with zero rows.
                        if (dataList.isEmpty()) {
                            txtKosong.setText("Tidak ada info/pengumuman.");
                            txtKosong.setVisibility(View.VISIBLE);
                        }
                        adapter.notifyDataSetChanged();
                    });
                } catch (Exception e) {
                    // Reached when the body is not a JSON array or an element is not an object;
                    // the loop stops, and nothing from this response is added to the list.
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        txtKosong.setText("Data kosong atau format salah");
                        txtKosong.setVisibility(View.VISIBLE);
                    });
                }
            }
        });
    }

    /**
     * Inside InfoListActivity the simple name InfoModel resolves to this nested class and not to
     * com.app.xs.InfoModel, which has created_at instead of created_at_wib; onResponse fills the
     * fields and InfoAdapter reads them.
     */
    public static class InfoModel {
        public int info_id;
        public String judul;
        public String konten;
        public String gambar_url;
        public String publish_by;
        public String created_at_wib;
        public String dokumen_url;
    }

    /**
     * Binds each InfoModel to an item_info row and reads the caller's list directly, so callers
     * must notify it after every change to that list.
     */
    public static class InfoAdapter extends RecyclerView.Adapter<InfoAdapter.Holder> {
        List<InfoModel> list;
        Context ctx;

        public InfoAdapter(List<InfoModel> list, Context ctx) {
            this.list = list;
            this.ctx = ctx;
        }

        /**
         * Finds the row's views once per inflated layout; the holder is reused for other
         * positions, so onBindViewHolder resets every view it touches.
         */
        public static class Holder extends RecyclerView.ViewHolder {
            ImageView img;
            TextView txtJudul, txtPublish;
            Button btnDetail, btnLampiran;

            public Holder(@NonNull View v) {
                super(v);
                img = v.findViewById(R.id.imgInfo);
                txtJudul = v.findViewById(R.id.txtJudul);
                txtPublish = v.findViewById(R.id.txtPublish);
                btnDetail = v.findViewById(R.id.btnDetail);
                btnLampiran = v.findViewById(R.id.btnLampiran);
            }
        }
        @NonNull @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            View v = LayoutInflater.from(ctx).inflate(R.layout.item_info, parent, false);
            return new Holder(v);
        }
        @Override
        public void onBindViewHolder(@NonNull Holder h, int i) {
            InfoModel model = list.get(i);
            h.txtJudul.setText(model.judul);
            String tgl = formatTanggalIndonesia(model.created_at_wib);
            h.txtPublish.setText("Oleh: " + model.publish_by + " • " + tgl);
            // Visibility is set in both branches because a recycled holder may still carry the
            // image state of a previous row.
            if (model.gambar_url != null && !model.gambar_url.isEmpty()) {
                h.img.setVisibility(View.VISIBLE);
                Glide.with(ctx).load(model.gambar_url).into(h.img);
            } else {
                h.img.setVisibility(View.GONE);
            }
            // Detail button
            h.btnDetail.setOnClickListener(v -> {
                // The lambda captures this row's model, so a tap sends its info_id as an int extra
                // under the key "info_id".
                Intent intent = new Intent(ctx, InfoDetailActivity.class);
                intent.putExtra("info_id", model.info_id);
                ctx.startActivity(intent);
            });
            // Lampiran button
            if (model.dokumen_url != null && !model.dokumen_url.trim().isEmpty()) {
                // The trim check means a URL made only of whitespace counts as absent and hides
                // the button.
                h.btnLampiran.setVisibility(View.VISIBLE);
                h.btnLampiran.setOnClickListener(v -> {
                    try {
                        // ACTION_VIEW lets the system choose a handler; if none exists,
                        // startActivity throws and the toast is shown instead.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.dokumen_url));
                        ctx.startActivity(browserIntent);
                    } catch (Exception e) {
                        Toast.makeText(ctx, "Tidak ada lampiran", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                h.btnLampiran.setVisibility(View.GONE);
            }
        }
        @Override
        public int getItemCount() { return list.size(); }

        /**
         * Turns a "yyyy-MM-dd HH:mm:ss" string into day, Indonesian short month, year and a dotted
         * time, so hour 14 and minute 7 become "14.07". Null or empty input gives "-", and a
         * string that fails to parse is returned unchanged. Both formats use the device time zone,
         * so the clock time is not shifted.
         */
        private String formatTanggalIndonesia(String tgl) {
            if (tgl == null || tgl.isEmpty()) return "-";
            try {
                SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = inFormat.parse(tgl);
                SimpleDateFormat outFormat = new SimpleDateFormat("dd MMM yyyy, HH.mm", new Locale("id", "ID"));
                return outFormat.format(date);
            } catch (Exception e) {
                return tgl;
            }
        }
    }
}
