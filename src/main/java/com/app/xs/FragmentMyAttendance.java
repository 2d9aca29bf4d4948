/*
 * Shows one user's attendance for the month visible in a calendar, as a list of rows plus colored
 * day markers. The name and nip come from the "app_session" preferences, and the token is sent as
 * a Bearer header. loadAbsenFromApi runs once when the view is created and again on every month
 * change. It fetches the month on an OkHttp worker thread, parses the rows, and then on the UI
 * thread replaces allRows, fills the list and adds one EventDecorator per status. Tapping a day
 * filters allRows in memory without a new request, so filtering only sees the month loaded last.
 */
package com.app.xs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FragmentMyAttendance extends Fragment {

    MaterialCalendarView calendarView;
    RecyclerView rvAttendance;
    TextView txtNamaLengkap, txtNipView;

    RekapAbsenHarianAdapter adapter;

    /**
     * Holds the rows of the month loaded last, and the date listener filters this list. It is only
     * reassigned on the UI thread, and each load replaces the whole list rather than adding to it.
     */
    List<RekapAbsenFragment.RekapAbsenUser.RekapRow> allRows = new ArrayList<>();

    OkHttpClient client = new OkHttpClient();
    String token;
    String nip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_attendance, container, false);

        calendarView = view.findViewById(R.id.calendarView);
        rvAttendance = view.findViewById(R.id.rvAttendance);
        txtNamaLengkap = view.findViewById(R.id.txtNamaLengkap);
        txtNipView = view.findViewById(R.id.txtNip);

        rvAttendance.setLayoutManager(new LinearLayoutManager(getContext()));

        // getContext() is non-null here because onCreateView runs while the fragment is attached;
        // "app_session" is the preferences file the token, nip and name are read from.
        SharedPreferences sharedPref = getContext().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        token = sharedPref.getString("token", null);
        nip = sharedPref.getString("nip", null);
        String namaLengkap = sharedPref.getString("nama_lengkap", "-");

        txtNamaLengkap.setText(namaLengkap);
        txtNipView.setText("NIP: " + nip);

        // GANTI bulan → ambil data dari API
        calendarView.setOnMonthChangedListener((widget, date) -> {
            loadAbsenFromApi();
        });

        // Klik 1 hari (filter dari allRows)
        calendarView.setOnDateChangedListener((widget, date, selected) -> {
            // The widget's month is zero-based, so it is shifted to match the API's yyyy-MM-dd
            // text; for example month index 2 and day 5 become "03" and "05".
            String selectedDate = String.format("%04d-%02d-%02d",
                    date.getYear(),
                    date.getMonth() + 1,
                    date.getDay());

            List<RekapAbsenFragment.RekapAbsenUser.RekapRow> filtered = new ArrayList<>();

            for (RekapAbsenFragment.RekapAbsenUser.RekapRow row : allRows) {
                // An exact string match, so a row only appears if its tgl is zero-padded in the
                // same form; a tgl of "-" (JSON null) never matches.
                if (row.tgl.equals(selectedDate)) {
                    filtered.add(row);
                }
            }

            // Each tap builds a new adapter over the filtered list, so allRows itself is not
            // changed and the full month list returns on the next load.
            RekapAbsenHarianAdapter adapterDetail =
                    new RekapAbsenHarianAdapter(getContext(), filtered);
            rvAttendance.setAdapter(adapterDetail);
        });

        loadAbsenFromApi();
        return view;
    }


    // ===============================================================
    // LOAD API STATE BULAN
    // ===============================================================
    private void loadAbsenFromApi() {

        // The month is taken from the page the calendar currently shows, not from a selected day,
        // so paging months drives what is requested.
        CalendarDay current = calendarView.getCurrentDate();
        Calendar cal = current.getCalendar();

        // Calendar.MONTH is zero-based; adding 1 sends 1 to 12 to the API, for example index 11 is
        // sent as 12.
        int bulan = cal.get(Calendar.MONTH) + 1;
        int tahun = cal.get(Calendar.YEAR);

        String url = "https://portal.example/api/rekap-absen?nip="
                + nip + "&bulan=" + bulan + "&tahun=" + tahun;

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // enqueue runs the call off the main thread, so neither callback may touch views directly;
        // on failure only a log is written and the shown data stays as it was.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.e("API_ERROR", "Network failure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // ❗ PENTING: HTTP TIDAK OK → bukan JSON
                if (!response.isSuccessful()) {
                    Log.e("API_ERROR", "HTTP Error " + response.code());
                    return;
                }

                // The body can only be read once, so it is kept as a string for both the log and
                // the parse.
                String body = response.body().string();
                Log.d("API_RESPONSE", body);

                // Jika API mengembalikan HTML → berhenti
                if (!body.trim().startsWith("{")) {
                    Log.e("API_ERROR", "Bukan JSON valid. Kemungkinan HTML (Token invalid?)");
                    return;
                }

                // A body that starts with "{" but is not valid JSON, or that has no "data" array,
                // throws here and the callback ends without updating anything.
                JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
                JsonArray dataArray = obj.getAsJsonArray("data");

                // Only the first element of "data" is read; an empty array leaves allRows, the
                // list and the markers unchanged.
                if (dataArray.size() > 0) {
                    JsonArray rowsArray = dataArray.get(0).getAsJsonObject()
                            .getAsJsonArray("rows");

                    // Built into a fresh list on the worker thread; allRows is swapped on the UI
                    // thread, so the list a displayed adapter holds is never mutated here.
                    List<RekapAbsenFragment.RekapAbsenUser.RekapRow> newRows = new ArrayList<>();

                    for (JsonElement el : rowsArray) {
                        JsonObject rowObj = el.getAsJsonObject();
                        RekapAbsenFragment.RekapAbsenUser.RekapRow row = new RekapAbsenFragment.RekapAbsenUser.RekapRow();

                        // Every field is required; a missing one throws and aborts the whole
                        // response. A JSON null field is shown as "-".
                        row.tgl = stringOrDash(rowObj, "tgl");
                        row.hari = stringOrDash(rowObj, "hari");
                        row.masuk = stringOrDash(rowObj, "masuk");
                        row.pulang = stringOrDash(rowObj, "pulang");
                        row.terlambat = stringOrDash(rowObj, "terlambat");
                        row.jumlah_jam = stringOrDash(rowObj, "jumlah_jam");
                        row.status = stringOrDash(rowObj, "status");

                        row.tipeAbsen = rowObj.get("tipeAbsen").isJsonNull()
                                ? "-"
                                : rowObj.get("tipeAbsen").getAsString();

                        newRows.add(row);
                    }

                    // The response can arrive after the fragment is detached; without this check
                    // requireActivity() would throw.
                    if (isAdded() && getActivity() != null) {
                        requireActivity().runOnUiThread(() -> {
                            allRows = newRows;

                            // load semua detail ke RecyclerView
                            rvAttendance.setAdapter(new RekapAbsenHarianAdapter(getContext(), allRows));

                            // kumpulkan tanggal per status untuk marker kalender
                            HashSet<CalendarDay> hadirDays = new HashSet<>();
                            HashSet<CalendarDay> izinDays = new HashSet<>();
                            HashSet<CalendarDay> cutiDays = new HashSet<>();
                            HashSet<CalendarDay> alpaDays = new HashSet<>();
                            HashSet<CalendarDay> dtlDays = new HashSet<>();

                            // Each day is collected into at most one set per status, and the
                            // HashSet drops repeated rows for the same day.
                            for (RekapAbsenFragment.RekapAbsenUser.RekapRow r : allRows) {
                                try {
                                    // Splits yyyy-MM-dd and subtracts 1 from the month because
                                    // CalendarDay.from takes a zero-based month here, for example
                                    // "03" becomes 2. A tgl of "-" or a malformed value throws and
                                    // lands in the catch.
                                    String[] dp = r.tgl.split("-");
                                    CalendarDay cd = CalendarDay.from(
                                            Integer.parseInt(dp[0]),
                                            Integer.parseInt(dp[1]) - 1,
                                            Integer.parseInt(dp[2])
                                    );

                                    // Matching ignores case. "hadir" and "masuk" share one marker,
                                    // and a status that is not listed gets no marker, although its
                                    // row still appears in the list.
                                    switch (r.status.toLowerCase()) {
                                        case "hadir":
                                        case "masuk":
                                            hadirDays.add(cd);
                                            break;
                                        case "izin":
                                            izinDays.add(cd);
                                            break;
                                        case "cuti":
                                            cutiDays.add(cd);
                                            break;
                                        case "alpa":
                                            alpaDays.add(cd);
                                            break;
                                        case "dtl1":
                                            dtlDays.add(cd);
                                            break;
                                    }
                                } catch (Exception e) {
                                    Log.e("DATE_PARSE", "Gagal parsing tanggal: " + r.tgl);
                                }
                            }

                            // ======= TAMBAHKAN DECORATOR KE KALENDER =======
                            calendarView.addDecorator(new EventDecorator(Color.rgb(76, 175, 80), hadirDays));    // Hijau
                            calendarView.addDecorator(new EventDecorator(Color.rgb(255, 193, 7), izinDays));     // Kuning
                            calendarView.addDecorator(new EventDecorator(Color.rgb(33, 150, 243), cutiDays));    // Biru
                            calendarView.addDecorator(new EventDecorator(Color.rgb(229, 57, 53), alpaDays));     // Merah
                            calendarView.addDecorator(new EventDecorator(Color.rgb(158, 158, 158), dtlDays));    // Abu-abu
                        });
                    }
                }
            }
        });
    }

    /**
     * Turns a JSON null into "-" and returns any other primitive as text, for example the number 8
     * becomes "8"; a nested object or array throws.
     */
    private static String stringOrDash(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        return el.isJsonNull() ? "-" : el.getAsString();
    }
}
