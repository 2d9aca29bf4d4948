/*
 * Exercises the attendance views against the stub server: the employee's own calendar and list,
 * the admin's and supervisor's monthly recap, the attendance log with its photo, and resetting an
 * employee's registered device. A @Before fixes the server clock so that today and BULAN are the
 * same in every run. Tests then write check-ins, leave, permits and overtime straight into
 * server.store(), log in, and read the rendered views. The helpers reach into views the app does
 * not expose directly: cell walks the view tree for a calendar day, and dot draws a day's DotSpan
 * onto a recording Canvas to learn its colour.
 */
package com.app.xs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import stubserver.Store;

/** The attendance calendar, the employee recap, the attendance log and the employee list with device reset. */
public class RekapLogUserTest extends AppTest {

    /** The month before the server's fixed day: all its working days are past. */
    private static final YearMonth BULAN = YearMonth.of(2025, 2);

    /**
     * Every working day of BULAN lies before this fixed day, so days without a record count as
     * absent rather than still to come.
     */
    @Before
    public void fixTheDay() {
        // Monday 3 March 2025, 09:00 WIB.
        server.store().setClock(Clock.fixed(Instant.parse("2025-03-03T02:00:00Z"), Store.ZONE));
    }

    /** The working days (Mon-Fri) of BULAN. */
    private static List<LocalDate> hariKerja() {
        // Walks each date of BULAN from the first to the last day inclusive and keeps Monday to
        // Friday in order. Tests index the result, so get(0) is the first working day.
        List<LocalDate> days = new ArrayList<>();
        for (LocalDate d = BULAN.atDay(1); !d.isAfter(BULAN.atEndOfMonth()); d = d.plusDays(1)) {
            if (d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY) days.add(d);
        }
        return days;
    }

    /**
     * Writes an in and an out record on the same day, which the views pair into one attended day
     * with its work time.
     */
    private void checkIn(String nip, LocalDate day, String in, String out) {
        server.store().absen.addRecord(nip, day, LocalTime.parse(in), "in");
        server.store().absen.addRecord(nip, day, LocalTime.parse(out), "out");
    }

    private void cutiApproved(String nip, LocalDate day) {
        // The leave starts and ends on the same day and is marked approved, so it covers exactly
        // that working day.
        server.store().cuti.add(nip, day, day, "tahunan", "Urusan keluarga").status = "approved";
    }

    private Object shown(MainActivity main) {
        // Idling commits the fragment transaction the shortcut started, so fragment_container
        // holds the newly shown fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View row(RecyclerView rv, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Same layout step as in the other tests, since holders exist only after a layout pass.
        // The 4000 height leaves room for later rows such as position 4 of the detail dialog.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown day cell of the calendar for this date (the library's package-private DayView). */
    private static TextView cell(View v, LocalDate date) throws Exception {
        // Matches a day cell by its simple class name, since the class is not public. Only shown
        // views are considered, so hidden cells cannot match.
        if (v instanceof TextView && v.isShown() && v.getClass().getSimpleName().equals("DayView")) {
            // getMethod finds the public getDate, but invoking it on a package-private class needs
            // setAccessible.
            Method getDate = v.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            // CalendarDay.from is given a zero-based month here, hence the minus one; for BULAN
            // that is 1.
            if (CalendarDay.from(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth()).equals(getDate.invoke(v))) {
                return (TextView) v;
            }
        }
        // Depth-first search through the children: the first match wins, and null means the date
        // has no shown cell.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = cell(((ViewGroup) v).getChildAt(i), date);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The colour of the dot under the day, or null without one. */
    private static Integer dot(MaterialCalendarView calendar, LocalDate date) throws Exception {
        CharSequence label = cell(calendar, date).getText();
        // The dot lives as a DotSpan on the cell's text; plain text, or text without the span,
        // means no dot.
        DotSpan[] dots = label instanceof Spanned ? ((Spanned) label).getSpans(0, label.length(), DotSpan.class) : new DotSpan[0];
        if (dots.length == 0) return null;
        int[] color = new int[1];
        // The span's colour is not read directly: the span is drawn onto a Canvas whose drawCircle
        // only records the paint colour. The zero arguments place the drawing, which does not
        // matter here.
        dots[0].drawBackground(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                color[0] = paint.getColor();
            }
        }, new Paint(), 0, 0, 0, 0, 0, label, 0, label.length(), 0);
        return color[0];
    }

    @Test
    public void calendarMarksTheCheckInLeaveAndAbsentDaysAndATapFiltersTheList() throws Exception {
        List<LocalDate> kerja = hariKerja();
        checkIn("PEG001", kerja.get(0), "07:50", "17:05");
        cutiApproved("PEG001", kerja.get(1));
        MainActivity main = login("andi", "andi123");
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.shortcutRekap).performClick();
        FragmentMyAttendance fragment = (FragmentMyAttendance) shown(main);
        // The fragment first loads the device's own month; waiting for an adapter makes sure that
        // load is done before switching months.
        waitUntil("the device month's recap", () -> fragment.rvAttendance.getAdapter() != null);

        // Switching the calendar to BULAN triggers a reload. The poll waits until the first
        // working day's dot appears, rethrowing the reflective helper's checked exceptions as an
        // AssertionError.
        fragment.calendarView.setCurrentDate(CalendarDay.from(BULAN.getYear(), BULAN.getMonthValue() - 1, 1));
        waitUntil("dots of BULAN", () -> {
            try {
                return dot(fragment.calendarView, kerja.get(0)) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Three consecutive working days, an attended one, one of approved leave and one with no
        // record, each get their own colour.
        assertEquals(Color.rgb(76, 175, 80), (int) dot(fragment.calendarView, kerja.get(0)));
        assertEquals(Color.rgb(33, 150, 243), (int) dot(fragment.calendarView, kerja.get(1)));
        assertEquals(Color.rgb(229, 57, 53), (int) dot(fragment.calendarView, kerja.get(2)));
        // with(SUNDAY) moves to the Sunday of the same Monday-based week, which may fall after the
        // month's end, so one week earlier is a Sunday inside BULAN; weekend days get no dot.
        assertNull(dot(fragment.calendarView, BULAN.atEndOfMonth().with(DayOfWeek.SUNDAY).minusWeeks(1)));
        // Unfiltered, the list has one row per working day of BULAN.
        assertEquals(kerja.size(), fragment.rvAttendance.getAdapter().getItemCount());

        // Tapping a day filters the list down to that date's single row.
        cell(fragment.calendarView, kerja.get(0)).performClick();
        View hadir = row(fragment.rvAttendance, 0);
        assertEquals(1, fragment.rvAttendance.getAdapter().getItemCount());
        assertEquals("Status: Hadir", text(hadir, R.id.txtStatus));
        assertEquals("Clock In: 07:50:00", text(hadir, R.id.txtClockIn));
        // Work hour is out minus in: 07:50 to 17:05 is 9 hours 15 minutes.
        assertEquals("Work Hour: 09:15", text(hadir, R.id.txtJamKerja));
        cell(fragment.calendarView, kerja.get(1)).performClick();
        assertEquals("Status: Cuti", text(row(fragment.rvAttendance, 0), R.id.txtStatus));
    }

    @Test
    public void recapShowsTheTotalsOfAnEmployeeAndItsDaysInTheDetail() {
        List<LocalDate> kerja = hariKerja();
        checkIn("PEG002", kerja.get(0), "06:55", "15:00");
        checkIn("PEG002", kerja.get(1), "07:20", "15:00");
        cutiApproved("PEG002", kerja.get(2));
        server.store().izin.add("PEG002", kerja.get(3), kerja.get(3), "Sakit", "Demam").status = "approved";
        LocalDateTime sore = kerja.get(0).atTime(15, 0);
        server.store().lembur.add("PEG002", "Stock opname", sore, sore.plusHours(2), "Akhir bulan").status = "approved";
        MainActivity main = login("admin", "admin123");
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.shortcutAbsenPegawai).performClick();
        RekapAbsenFragment fragment = (RekapAbsenFragment) shown(main);
        // The admin's first recap covers every user, so its size matching the store's user count
        // marks that load as done.
        waitUntil("everyone's recap", () -> fragment.dataList.size() == server.store().users.size());

        ((Spinner) main.findViewById(R.id.spinnerBulan)).setSelection(BULAN.getMonthValue() - 1);
        ((EditText) main.findViewById(R.id.editTahun)).setText(String.valueOf(BULAN.getYear()));
        ((Spinner) main.findViewById(R.id.spinnerLokasi)).setSelection(2); // Gudang Bekasi: only PEG002
        // Idle so the selections and their listeners settle before the filter reads them.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnFilter).performClick();
        // The location at index 2 has only PEG002, so the filtered recap is a single card.
        waitUntil("PEG002's recap", () -> fragment.dataList.size() == 1 && fragment.dataList.get(0).user.nip.equals("PEG002"));

        View card = row(fragment.rvRekapAbsen, 0);
        // Alpa is the working days left after the four covered ones: two attended, one on leave
        // and one on permit.
        assertEquals("Status: Hadir 2, Izin 1, Cuti 1, Alpa " + (kerja.size() - 4) + ", DTL1 1, Lembur 1",
                text(card, R.id.txtStatusCounter));
        // Work time sums both attended days: 06:55 to 15:00 is 8:05 and 07:20 to 15:00 is 7:40,
        // together 15 hours 45 minutes. Only the second day is late, by 20 minutes, and the same
        // 20 minutes also appear as the shortfall.
        assertEquals("Total Jam Kerja: 15 jam 45 menit", text(card, R.id.txtJamKerja));
        assertEquals("Total Terlambat: 0 jam 20 menit", text(card, R.id.txtTerlambat));
        assertEquals("Total Kurang Jam: 0 jam 20 menit", text(card, R.id.txtKurangJam));
        // Overtime comes from the approved 15:00 to 17:00 record, two hours.
        assertEquals("Total Lembur Jam: 2", text(card, R.id.txtLembur));

        // Tapping the card opens an AlertDialog with one row per working day of BULAN, in date
        // order.
        card.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("PEG002 - Siti Rahmawati", text(dialog.getWindow().getDecorView(), R.id.txtNamaHeader));
        RecyclerView days = dialog.findViewById(R.id.rvDetailAbsen);
        assertEquals(kerja.size(), days.getAdapter().getItemCount());
        View late = row(days, 1);
        // Position 1 is the second working day, checked in at 07:20 and shown 00:20 late.
        assertEquals("07:20:00", text(late, R.id.txtJamIn));
        assertEquals("00:20", text(late, R.id.txtTerlambat));
        assertEquals("Shift Pagi", text(late, R.id.txtShift));
        // Position 3 is the approved permit day, shown as Izin, and position 4 is the first
        // working day with no record, shown as Alpa.
        assertEquals("Izin", text(row(days, 3), R.id.txtStatus));
        assertEquals("Alpa", text(row(days, 4), R.id.txtStatus));
    }

    @Test
    public void supervisorsRecapIsLockedToItsDivision() {
        MainActivity main = login("supervisor", "supervisor123");
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.shortcutAbsenPegawai).performClick();
        RekapAbsenFragment fragment = (RekapAbsenFragment) shown(main);
        // Any data is enough here, since the supervisor's list is restricted and never reaches the
        // store's user count.
        waitUntil("the division's recap", () -> !fragment.dataList.isEmpty());
        assertArrayEquals(new String[]{"MGR001", "SPV001", "PEG001"},
                fragment.dataList.stream().map(u -> u.user.nip).toArray());
        // The division spinner is disabled with the supervisor's division preselected, so the
        // recap cannot be widened to other divisions.
        assertFalse(main.findViewById(R.id.spinnerDivisi).isEnabled());
        assertEquals("Operasional", ((Spinner) main.findViewById(R.id.spinnerDivisi)).getSelectedItem().toString());
    }

    @Test
    public void logShowsTheCheckInWithItsPhoto() throws Exception {
        byte[] selfie = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        // putFile stores the bytes and returns the storage path that the check-in record refers
        // to.
        String path = server.store().putFile("absen/PEG001/selfie-in.jpg", selfie);
        Store.Lokasi kantor = server.store().lokasi(1);
        server.store().absen.add("PEG001", server.store().today(), LocalTime.of(7, 58), "in", 1, kantor.lat(), kantor.lng(), 8, 1, path);
        MainActivity main = login("andi", "andi123");
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.shortcutLog).performClick();
        LogAbsenFragment fragment = (LogAbsenFragment) shown(main);
        // The log first shows the device's month, which is empty here; waiting for the empty label
        // makes sure that load is done before filtering.
        waitUntil("the device month's empty log", () -> fragment.txtKosong.getVisibility() == View.VISIBLE);
        ((Spinner) main.findViewById(R.id.spinnerBulan)).setSelection(2);
        ((EditText) main.findViewById(R.id.editTahun)).setText("2025");
        // Month index 2 with the year 2025 selects the fixed day's month, where the check-in lies.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnFilter).performClick();
        waitUntil("own log of March 2025", () -> fragment.dataList.size() == 1);

        View card = row(fragment.rvLogAbsen, 0);
        assertEquals("PEG001 - Andi Pratama", text(card, R.id.txtNama));
        assertEquals("Total IN: 1", text(card, R.id.txtCountIn));
        View log = row(card.findViewById(R.id.rvLog), 0);
        assertEquals("IN", text(log, R.id.txtStatus));
        assertEquals("07:58:00", text(log, R.id.txtJam));
        String url = fragment.dataList.get(0).logs.get(0).foto;
        // The app builds the photo's full location by prefixing Store.STORAGE_URL to the stored
        // path.
        assertEquals(Store.STORAGE_URL + path, url);
        // Tapping the thumbnail opens a dialog with the photo.
        log.findViewById(R.id.imgFoto).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void resetDeviceLetsTheEmployeeLogInFromANewDevice() {
        // Logging in registers the device's ANDROID_ID on the user. Changing that ID and clearing
        // the session makes the next login come from another device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "HP-LAMA");
        login("andi", "andi123");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "HP-BARU");
        app.getSharedPreferences("app_session", Context.MODE_PRIVATE).edit().clear().commit();
        LoginActivity refused = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) refused.findViewById(R.id.etUser)).setText("andi");
        ((EditText) refused.findViewById(R.id.etPassword)).setText("andi123");
        refused.findViewById(R.id.btnLogin).performClick();
        // The server refuses the second device, and the login screen shows its message.
        waitForToast("Akun sudah terdaftar di perangkat lain. Hubungi admin untuk reset device.");

        MainActivity main = login("admin", "admin123");
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.shortcutMasterPegawai).performClick();
        UserListActivity list = nextActivity(UserListActivity.class);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // The list first shows every user; the name filter then narrows it to one row showing the
        // registered device ID.
        waitUntil("all users", () -> rv.getAdapter().getItemCount() == server.store().users.size());
        ((EditText) list.findViewById(R.id.editCariNama)).setText("andi");
        list.findViewById(R.id.btnFilter).performClick();
        waitUntil("andi only", () -> rv.getAdapter().getItemCount() == 1);
        assertEquals("HP-LAMA", text(row(rv, 0), R.id.txtFields));

        // The reset asks for confirmation through an androidx AlertDialog, and its positive button
        // sends the reset.
        row(rv, 0).findViewById(R.id.btnResetDevice).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Device ID berhasil direset");
        // The row reloads showing - once the device ID is cleared on the server.
        waitUntil("cleared device id", () -> text(row(rv, 0), R.id.txtFields).equals("-"));
        assertNull(server.store().user("PEG001").deviceId);

        // With the ID cleared, logging in again succeeds and binds the new device ID.
        app.getSharedPreferences("app_session", Context.MODE_PRIVATE).edit().clear().commit();
        login("andi", "andi123");
        assertEquals("HP-BARU", server.store().user("PEG001").deviceId);
    }
}
