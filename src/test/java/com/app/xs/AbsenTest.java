/*
 * Drives the attendance screens end to end under Robolectric against a stub server whose store
 * holds the records, the uploaded files and a settable clock. Each test pins the store clock with
 * at, places the simulated GPS fix with standAt, logs in and presses IN or OUT. openSheet answers
 * the shift picker when it appears and returns the attendance sheet, and absen carries that sheet
 * through the capture to the server's toast and the sheet closing. Assertions then read the stored
 * records and selfie files and compare them with the dashboard, the daily list and the team
 * counts.
 */
package com.app.xs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import stubserver.AbsenApi;
import stubserver.Store;

/** Check in / check out with selfie and location, today's attendance list and the team counts. */
public class AbsenTest extends AppTest {

    /**
     * Server time every test starts from; with it a successful IN toasts "pukul 07:55:00" and the
     * IN button text ends in "07:55".
     */
    private static final LocalDateTime MORNING = LocalDateTime.of(2025, 9, 15, 7, 55);

    /**
     * Runs before each test, so every login starts with camera and location granted, the GPS
     * provider enabled and the server clock at MORNING.
     */
    @Before
    public void cameraAndLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        at(MORNING);
    }

    /**
     * Swaps the store's clock for one frozen at this local time in Store.ZONE, so times the server
     * stamps are fixed; at(MORNING.withHour(17).withMinute(5)) makes an OUT record and toast read
     * 17:05.
     */
    private void at(LocalDateTime time) {
        server.store().setClock(Clock.fixed(time.atZone(Store.ZONE).toInstant(), Store.ZONE));
    }

    /** The device's GPS reports this position. */
    private void standAt(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // An 8 m accuracy and time stamps taken from the current clocks make the fix look like a
        // fresh, precise live reading.
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /**
     * Stored records for one NIP as the stub store returns them; tests rely on index 0 being the
     * first record saved and index 1 the next.
     */
    private List<AbsenApi.Absen> records(String nip) {
        return server.store().absen.records(nip);
    }

    /**
     * Blocks until the button is enabled, because the dashboard enables IN and OUT only after its
     * replies arrive; pressing earlier would do nothing.
     */
    private Button button(MainActivity main, int id) {
        Button b = main.findViewById(id);
        waitUntil("enabled buttons", b::isEnabled);
        return b;
    }

    /** Presses IN or OUT (answering the shift picker with its preselection, or else its first entry, if it asks) and waits for the sheet. */
    private View openSheet(MainActivity main, int buttonId) {
        button(main, buttonId).performClick();
        // One-element array so the polling lambda can pass the found fragment out, since a
        // captured local must be effectively final.
        Fragment[] sheet = new Fragment[1];
        waitUntil("absen sheet", () -> {
            DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PilihJamKerjaDialog");
            // The picker is handled inside the poll because it may or may not appear. If it is
            // showing and nothing is checked, the first radio is clicked before OK, so the dialog
            // always confirms with some shift.
            if (picker != null && picker.getDialog() instanceof AlertDialog && picker.getDialog().isShowing()) {
                RadioGroup shifts = picker.getDialog().findViewById(R.id.radioGroupJamKerja);
                if (shifts.getCheckedRadioButtonId() == View.NO_ID) shifts.getChildAt(0).performClick();
                ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            sheet[0] = main.getSupportFragmentManager().findFragmentByTag("BottomSheetAbsen");
            // The sheet counts as open only once its view exists; the fragment alone can be
            // registered before its layout is inflated.
            return sheet[0] != null && sheet[0].getView() != null;
        });
        return sheet[0].getView();
    }

    /** The whole flow inside the radius: the sheet, the selfie, the auto-submit and the server's toast; the sheet closes. */
    private void absen(MainActivity main, int buttonId, String expectedToast) {
        View sheet = openSheet(main, buttonId);
        View capture = sheet.findViewById(R.id.btnCapture);
        // Capture is enabled only while the current fix is within an allowed radius, so waiting on
        // it also waits for the location to arrive.
        waitUntil("position inside the radius", capture::isEnabled);
        capture.performClick();
        waitForToast(expectedToast);
        // Advances the main looper by one second of virtual time, so work posted with a delay
        // after the toast runs before the test waits for the sheet to close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil("sheet closed", () -> main.getSupportFragmentManager().findFragmentByTag("BottomSheetAbsen") == null);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void checkInInsideTheRadiusStoresTheInWithTheSelfieAndShowsItsTime() {
        // A position inside the main point's radius; the toast carries the frozen server time.
        standAt(-6.2089, 106.8457);
        MainActivity main = login("andi", "andi123");
        absen(main, R.id.btnAbsenIn, "Absen masuk berhasil pukul 07:55:00");

        AbsenApi.Absen in = records("PEG001").get(0);
        assertEquals("in", in.tipe());
        assertEquals(LocalTime.of(7, 55), in.jam());
        // Shift 1 is the one chosen in the picker by openSheet, either its preselection or its
        // first entry.
        assertEquals(Integer.valueOf(1), in.jamKerjaId());
        assertEquals(-6.2089, in.lat(), 1e-9);
        // The uploaded selfie is stored as a file; its first two bytes are the JPEG start marker.
        byte[] selfie = server.store().file(in.foto());
        assertEquals((byte) 0xFF, selfie[0]);
        assertEquals((byte) 0xD8, selfie[1]);
        Button btnIn = main.findViewById(R.id.btnAbsenIn);
        TextView totalAbsen = main.findViewById(R.id.txtTotalAbsen);
        // The dashboard refreshes asynchronously, so the test polls until the IN button shows the
        // time and the days-present count reads 1.
        waitUntil("IN time and days present on the dashboard",
                () -> btnIn.getText().toString().endsWith("07:55") && "1".equals(totalAbsen.getText().toString()));
        assertTrue(btnIn.isEnabled());
    }

    @Test
    public void outsideEveryRadiusTheSheetRefusesAndAnExtraPointOfTheLocationAccepts() {
        // Far from every point: the sheet reports 1245 m against the 150 m limit, shows the
        // warning, keeps capture disabled and nothing is stored.
        standAt(-6.1976, 106.8456);
        MainActivity main = login("andi", "andi123");
        View sheet = openSheet(main, R.id.btnAbsenIn);
        waitUntil("distance shown", () -> text(sheet, R.id.txtLokasi).equals("Jarak: 1245 m (max 150 m)"));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.txtWarningRadius).getVisibility());
        assertEquals("Anda berada di luar area presensi kantor!", text(sheet, R.id.txtWarningRadius));
        assertFalse(sheet.findViewById(R.id.btnCapture).isEnabled());
        assertTrue(records("PEG001").isEmpty());

        // 228 m from the main point (radius 150) but on the extra point (radius 100).
        standAt(-6.2101, 106.8472);
        // The same open sheet re-enables capture once the new fix arrives, and it now measures
        // against the extra point's 100 m limit.
        waitUntil("capture allowed", () -> sheet.findViewById(R.id.btnCapture).isEnabled());
        assertEquals("Jarak: 0 m (max 100 m)", text(sheet, R.id.txtLokasi));
        assertEquals(View.GONE, sheet.findViewById(R.id.txtWarningRadius).getVisibility());

        // A rotation closes the sheet, which has lost its data, instead of crashing.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // main is the destroyed instance after recreate, so the resumed MainActivity is found
        // through the lifecycle monitor.
        MainActivity rotated = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).stream().filter(a -> a instanceof MainActivity).findFirst().get();
        assertNull(rotated.getSupportFragmentManager().findFragmentByTag("BottomSheetAbsen"));
    }

    @Test
    public void checkOutAfterTheCheckInShowsBothTimes() {
        // Seeds an IN at 07:30 for SPV001, then moves the clock to 17:05 so the OUT lands later
        // that same day.
        server.store().absen.addRecord("SPV001", MORNING.toLocalDate(), LocalTime.of(7, 30), "in");
        at(MORNING.withHour(17).withMinute(5));
        standAt(-6.2088, 106.8456);
        MainActivity main = login("supervisor", "supervisor123");
        absen(main, R.id.btnAbsenOut, "Absen pulang berhasil pukul 17:05:00");

        // Index 1 is the OUT, after the seeded IN at index 0.
        AbsenApi.Absen out = records("SPV001").get(1);
        assertEquals("out", out.tipe());
        assertNotNull(server.store().file(out.foto()));
        Button btnIn = main.findViewById(R.id.btnAbsenIn);
        Button btnOut = main.findViewById(R.id.btnAbsenOut);
        waitUntil("OUT time on the dashboard", () -> btnOut.getText().toString().endsWith("17:05"));
        assertTrue(btnIn.getText().toString().endsWith("07:30"));
    }

    @Test
    public void theServerRefusesAnOutBeforeTheInWithItsMessage() {
        standAt(-6.2383, 106.9756);
        MainActivity main = login("siti", "siti123");
        // No IN today for PEG002, so the server refuses the OUT; its message arrives as the toast,
        // nothing is stored and IN stays usable.
        absen(main, R.id.btnAbsenOut, "Anda belum absen masuk hari ini");
        assertTrue(records("PEG002").isEmpty());
        assertTrue(main.findViewById(R.id.btnAbsenIn).isEnabled());
    }

    @Test
    public void teamCountsFollowTheCheckInsOfTheDivision() {
        MainActivity main = login("manager", "manager123");
        TextView total = main.findViewById(R.id.txtTotalPegawai);
        TextView hadir = main.findViewById(R.id.txtTotalHadir);
        // The manager's division has 3 staff and nobody has checked in yet.
        waitUntil("counts", () -> "3".equals(total.getText().toString()) && "0".equals(hadir.getText().toString()));

        server.store().absen.addRecord("PEG001", MORNING.toLocalDate(), LocalTime.of(7, 50), "in");
        // PEG001 is in the manager's division and PEG002 is not, so only one check-in should
        // count.
        server.store().absen.addRecord("PEG002", MORNING.toLocalDate(), LocalTime.of(7, 51), "in"); // another division
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.nav_biodata);
        // Leaving and returning to home reloads the dashboard and its counts.
        nav.setSelectedItemId(R.id.nav_home);
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up again instead of reusing hadir, since the home views may have been replaced by
        // the tab switch.
        TextView hadirNow = main.findViewById(R.id.txtTotalHadir);
        waitUntil("counts after the check-in", () -> "1".equals(hadirNow.getText().toString()));
        // Not checked in = 3 staff − 1 present = 2.
        assertEquals("2", ((TextView) main.findViewById(R.id.txtTotalBelumAbsen)).getText().toString());
    }

    @Test
    public void todaysListShowsTheTimesAndFiltersByNameAndDivision() {
        server.store().absen.addRecord("PEG001", MORNING.toLocalDate(), LocalTime.of(7, 50), "in");
        server.store().absen.addRecord("PEG001", MORNING.toLocalDate(), LocalTime.of(17, 2), "out");
        MainActivity main = login("admin", "admin123");
        main.findViewById(R.id.layoutSummary).performClick();
        AbsenHarianListActivity list = nextActivity(AbsenHarianListActivity.class);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // The admin sees all 7 staff before any filter.
        waitUntil("all staff", () -> rv.getAdapter().getItemCount() == 7);

        ((EditText) list.findViewById(R.id.editCari)).setText("andi");
        // The name search narrows the adapter at once, without waiting on the server.
        assertEquals(1, rv.getAdapter().getItemCount());
        // Idling lets the RecyclerView lay out the row before its view holder is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Andi Pratama (PEG001)", text(row, R.id.txtNama));
        assertEquals("IN: 07:50:00", text(row, R.id.txtJamIn));
        assertEquals("OUT: 17:02:00", text(row, R.id.txtJamOut));

        ((EditText) list.findViewById(R.id.editCari)).setText("");
        Spinner divisi = list.findViewById(R.id.spinnerDivisi);
        // Index 2 picks the second real division, after the "Semua Divisi" entry, which has 3
        // staff.
        divisi.setSelection(2); // Semua Divisi, IT, Keuangan, Operasional
        list.findViewById(R.id.btnFilter).performClick();
        assertEquals(3, rv.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IN: Belum Absen", text(rv.findViewHolderForAdapterPosition(0).itemView, R.id.txtJamIn));
    }

    @Test
    public void withoutJamKerjaTheButtonsAreReleased() throws Exception {
        // With no shifts stored, pressing IN must only toast and leave both buttons and the
        // progress bar as they were.
        server.store().jamKerja.clear();
        MainActivity main = login("sdm", "sdm123");
        Button btnIn = button(main, R.id.btnAbsenIn);
        View progress = main.findViewById(R.id.progressBar);
        // Every reply of the dashboard has landed, so none of them enables the buttons later.
        Field httpClient = DashboardSdmFragment.class.getDeclaredField("httpClient");
        httpClient.setAccessible(true);
        Dispatcher calls = ((OkHttpClient) httpClient.get(null)).dispatcher();
        waitUntil("dashboard replies", () -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        btnIn.performClick();
        waitForToast("Jam kerja belum tersedia!");
        assertTrue(btnIn.isEnabled());
        assertTrue(main.findViewById(R.id.btnAbsenOut).isEnabled());
        assertEquals(View.GONE, progress.getVisibility());
    }

    /** Presses IN and waits for the shift picker's dialog; returns its view. */
    private View shiftPicker(MainActivity main) {
        button(main, R.id.btnAbsenIn).performClick();
        DialogFragment[] picker = new DialogFragment[1];
        waitUntil("shift picker", () -> {
            picker[0] = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PilihJamKerjaDialog");
            return picker[0] != null && picker[0].getDialog() instanceof AlertDialog && picker[0].getDialog().isShowing();
        });
        return picker[0].getDialog().getWindow().getDecorView();
    }

    @Test
    public void theShiftPickerSurvivesARotationAndOfflineOffersTheCachedShifts() {
        MainActivity main = login("siti", "siti123");
        shiftPicker(main);
        // Recreating the activity while the picker is open must not crash; the asserted toast is
        // the one shown after recreation.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Data jam kerja tidak tersedia"));

        // With the server stopped, a fresh MainActivity built on the saved session still opens the
        // picker from shifts it has cached.
        server.stop();
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Pilih Jam Kerja Shift", text(shiftPicker(offline), R.id.txtPilihLabel));
    }
}
