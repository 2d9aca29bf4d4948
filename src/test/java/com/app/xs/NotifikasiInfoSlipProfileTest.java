/*
 * Tests notifications, push messages, announcements, payslips and the profile with its avatar
 * against the stub server. Each test seeds the store, logs in and moves through bottom navigation,
 * lists and detail screens with the helpers, then checks both view text and the store's objects
 * and flags. Two notification tests hold the store's monitor while they act, so a reply that needs
 * the store stays pending. They use callsRunningTo, which scans thread names, to tell when an HTTP
 * call is in flight. Push tests hand the messaging service hand-built RemoteMessage bundles, and
 * the avatar test encodes a real JPEG with native graphics.
 */
package com.app.xs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import stubserver.Store;

/** Notifications, push messages, announcements, payslips, the profile and the avatar. */
public class NotifikasiInfoSlipProfileTest extends AppTest {

    // ---------------------------------------------------------------- notifications

    @Test
    public void notificationListShowsTheCallersNewestFirstAndATapOpensItsDetailAndMarksItRead() {
        // Two notifications for SPV001 and one for PEG001; the supervisor sees only their own two,
        // and the later-created cuti one comes first.
        server.store().notify("SPV001", "Pengajuan Izin", "Andi mengajukan izin", "izin", "/izin/detail/4");
        Store.Notifikasi cuti = server.store().notify("SPV001", "Pengajuan Cuti", "Andi mengajukan cuti", "cuti", "/cuti/detail/7");
        server.store().notify("PEG001", "Cuti disetujui", "Cuti Anda disetujui", "cuti", "/cuti/detail/3");
        MainActivity main = login("supervisor", "supervisor123");
        RecyclerView rv = openNotifications(main);
        // The badge counts unread notifications, so it should match the row count until something
        // is read.
        waitUntil("two rows and badge 2", () -> rv.getAdapter().getItemCount() == 2 && badge(main) == 2);

        View row = row(rv, 0);
        assertEquals("Pengajuan Cuti", text(row, R.id.txtJudulNotif));
        assertEquals("Andi mengajukan cuti", text(row, R.id.txtPesanNotif));
        // Tapping opens CutiDetailActivity with the id taken from the link's last segment, marks
        // that notification read in the store and drops the badge to 1.
        row.findViewById(R.id.layoutNotif).performClick();
        Intent detail = nextStarted();
        assertEquals(CutiDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("7", detail.getStringExtra("cuti_id"));
        waitUntil("badge 1", () -> badge(main) == 1);
        assertTrue(cuti.read);

        // Leaving the tab while the list is loading: the late reply is dropped, and nothing throws.
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.nav_home);
        // Records any uncaught exception from any thread during the race; the earlier handler is
        // restored in finally so later tests are unaffected.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // While the store's monitor is held the list's reply cannot be produced, so the tab is
            // opened and left again before that reply exists.
            synchronized (server.store()) {
                openNotifications(main);
                waitUntil("the list's call sent", () -> callsRunningTo("absensi.example"));
                nav.setSelectedItemId(R.id.nav_home);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // After the monitor is released the late reply completes; the test waits for its
            // OkHttp thread to finish before checking that nothing was thrown.
            waitUntil("the list's reply", () -> !callsRunningTo("absensi.example"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash[0]);
    }

    @Test
    public void readAllAndDeletingChangeOnlyTheCallersNotifications() throws InterruptedException {
        // older is the notification expected to survive both deletes; PEG002's entry checks that
        // changes stay with the caller.
        Store.Notifikasi older = server.store().notify("PEG001", "Izin ditolak", "Izin Anda ditolak", "izin", "/izin/detail/2");
        server.store().notify("PEG001", "Cuti disetujui", "Cuti Anda disetujui", "cuti", "/cuti/detail/1");
        server.store().notify("PEG001", "Lembur disetujui", "Lembur Anda disetujui", "lembur", "/lembur/detail/6");
        Store.Notifikasi siti = server.store().notify("PEG002", "Lembur disetujui", "Lembur Anda disetujui", "lembur", "/lembur/detail/5");
        MainActivity main = login("andi", "andi123");
        RecyclerView rv = openNotifications(main);
        waitUntil("three rows", () -> rv.getAdapter().getItemCount() == 3 && badge(main) == 3);

        main.findViewById(R.id.btnReadAll).performClick();
        waitUntil("badge gone", () -> badge(main) == 0);
        // Read-all marks every PEG001 notification read and leaves PEG002's unread.
        assertTrue(server.store().notifications("PEG001").stream().allMatch(n -> n.read));
        assertFalse(siti.read);

        // The second row's delete is tapped while the first delete's reply waits for the UI
        // thread: each reply removes its own row.
        View first = row(rv, 0);
        View second = row(rv, 1);
        first.findViewById(R.id.btnDeleteNotif).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Polls without idling the main looper, so the first delete's reply stays queued for the
        // UI while the second delete is pressed; the store is read under its monitor and the wait
        // gives up after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            synchronized (server.store()) {
                if (server.store().notifications("PEG001").size() == 2 && !callsRunningTo("absensi.example")) break;
            }
            assertTrue("timed out waiting for the first delete's reply", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        second.findViewById(R.id.btnDeleteNotif).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // From 3 rows, two deletes leave only the oldest.
        waitUntil("both rows removed", () -> rv.getAdapter().getItemCount() == 1);
        assertEquals("Izin ditolak", text(row(rv, 0), R.id.txtJudulNotif));
        assertEquals(List.of(older), server.store().notifications("PEG001"));

        // Delete-all empties PEG001's list and shows the empty text, while PEG002's notification
        // stays, still unread.
        main.findViewById(R.id.btnDeleteAll).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Semua notifikasi dihapus");
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtKosongNotif).getVisibility());
        assertTrue(server.store().notifications("PEG001").isEmpty());
        assertEquals(List.of(siti), server.store().notifications("PEG002"));
        assertFalse(siti.read);
    }

    // ---------------------------------------------------------------- push messages

    @Test
    public void pushPostsANotificationThatOpensTheDetailForItsTipeOrMainForAnUnknownOne() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A push of tipe cuti with link /cuti/detail/7 posts a notification whose tap intent opens
        // CutiDetailActivity with cuti_id 7 and notifikasi_id 5.
        service.onMessageReceived(push("cuti", "/cuti/detail/7", "5"));
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Pengajuan Cuti", posted.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(CutiDetailActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("7", tap.getStringExtra("cuti_id"));
        assertEquals("5", tap.getStringExtra("notifikasi_id"));

        // Cancelling first keeps index 0 pointing at the next notification posted; an unhandled
        // tipe such as gaji opens MainActivity.
        manager.cancelAll();
        service.onMessageReceived(push("gaji", "/slip-gaji/9", "6"));
        tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void tappedPushStartsTheAppThroughSplashAndLoginAndOpensItsDetail() {
        Store.Notifikasi n = server.store().notify("PEG001", "Info baru", "Pembaruan Aturan Absensi", "info", "/info/detail/2");
        // Logging in first leaves a saved session, so the launch below can pass through to the
        // detail.
        login("andi", "andi123");
        // The system opens the launcher activity with the message's data as extras.
        Intent launch = new Intent(app, SplashActivity.class).putExtra("tipe", "info").putExtra("link", "/info/detail/2")
                .putExtra("notifikasi_id", String.valueOf(n.id));
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // Advances two seconds of virtual time so delayed work on the main looper runs. The chain
        // then goes through LoginActivity and MainActivity before InfoDetailActivity, which loads
        // the announcement and marks the notification read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        nextActivity(LoginActivity.class);
        nextActivity(MainActivity.class);
        InfoDetailActivity detail = nextActivity(InfoDetailActivity.class);
        waitUntil("announcement and read mark", () -> "Pembaruan Aturan Absensi".equals(text(detail, R.id.txtJudul)) && n.read);
    }

    // ---------------------------------------------------------------- announcements

    @Test
    public void infoShortcutListsAnnouncementsAndOpensOneWithItsHtmlContent() {
        MainActivity main = login("andi", "andi123");
        main.findViewById(R.id.shortcutInfo).performClick();
        InfoListActivity list = nextActivity(InfoListActivity.class);
        RecyclerView rv = list.findViewById(R.id.rvInfo);
        waitUntil("two announcements", () -> rv.getAdapter().getItemCount() == 2);
        View row = row(rv, 0);
        assertEquals("Pembaruan Aturan Absensi", text(row, R.id.txtJudul));
        // The publish line joins author and formatted publish time.
        assertEquals("Oleh: Rina Wulandari • 01 Sep 2025, 08.30", text(row, R.id.txtPublish));
        // No attachment: the button stays hidden (a JSON null would read as the URL "null").
        assertEquals(View.GONE, row.findViewById(R.id.btnLampiran).getVisibility());

        row.findViewById(R.id.btnDetail).performClick();
        InfoDetailActivity detail = nextActivity(InfoDetailActivity.class);
        waitUntil("detail", () -> "Pembaruan Aturan Absensi".equals(text(detail, R.id.txtJudul)));
        // The HTML content is rendered to plain text, so no tag characters remain.
        String konten = text(detail, R.id.txtKonten);
        assertTrue(konten, konten.startsWith("Mulai bulan ini absensi wajib menyertakan swafoto"));
        assertFalse(konten.contains("<"));
        assertEquals(View.GONE, detail.findViewById(R.id.btnLampiran).getVisibility());
    }

    // ---------------------------------------------------------------- payslip

    @Test
    public void payslipShowsTheMonthsTotalsAndNothingBeforeTheStartMonth() {
        SlipGajiListActivity slip = openPayslips();
        // The deduction rows of the current month's slip: total deductions 370,000, and net pay
        // reads 6,030,000.
        ViewGroup potongan = row(slip.findViewById(R.id.rvGaji), 0).findViewById(R.id.layoutPotongan);
        assertEquals("Potongan Bpjs 220,000", rowText(potongan, 0));
        assertEquals("Total Potongan 370,000", rowText(potongan, 2));
        assertEquals("Gaji Bersih 6,030,000", rowText(potongan, 3));

        // Andi started in March 2021.
        slip.findViewById(R.id.inputBulan).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 1 is February, a month before the employee's start
        // month.
        picker.updateDate(2021, 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Februari 2021", ((TextView) slip.findViewById(R.id.inputBulan)).getText().toString());
        slip.findViewById(R.id.btnCari).performClick();
        TextView kosong = slip.findViewById(R.id.txtKosong);
        // Searching that month gives the empty message and no rows.
        waitUntil("empty message", () -> kosong.getVisibility() == View.VISIBLE);
        assertEquals("Tidak ada slip gaji.", kosong.getText().toString());
        assertEquals(0, ((RecyclerView) slip.findViewById(R.id.rvGaji)).getAdapter().getItemCount());
    }

    @Test
    public void payslipDownloadIsEnqueuedWithTheBearerToken() {
        SlipGajiListActivity slip = openPayslips();
        slip.findViewById(R.id.btnDownloadPdf).performClick();
        waitForToast("Download slip gaji dimulai...");
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Reads the first enqueued download and checks its URL, built from the NIP and slip.bulan,
        // and its Authorization header, built from the token in the session.
        Cursor enqueued = manager.query(new DownloadManager.Query());
        assertTrue(enqueued.moveToFirst());
        long id = enqueued.getLong(enqueued.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        assertEquals("https://absensi.example/slip-gaji/download/PEG001-" + slip.bulan, request.getUri().toString());
        Pair<String, String> header = request.getRequestHeaders().get(0);
        assertEquals("Authorization", header.first);
        assertEquals("Bearer " + session().getString("token", ""), header.second);
    }

    // ---------------------------------------------------------------- profile and avatar

    @Test
    public void profileShowsPersonalDataSuperiorsAndTeam() {
        MainActivity main = login("andi", "andi123");
        // Besides the personal fields, the profile lists 4 superiors with SPV001 first and ADM001
        // last, and a team of 2 starting with MGR001.
        openProfile(main);
        assertEquals("NIP: PEG001", text(main, R.id.txtNIP));
        assertEquals(":Bogor, 1996-02-28", text(main, R.id.txtTempatTanggalLahir));
        assertEquals(":Operasional", text(main, R.id.txtDivisi));
        assertEquals(":Reguler (08:00:00 - 17:00:00)", text(main, R.id.txtJamKerja));
        ViewGroup atasan = main.findViewById(R.id.layoutAtasan);
        assertEquals(4, atasan.getChildCount());
        assertEquals("Dewi Lestari - NIP: SPV001", ((TextView) atasan.getChildAt(0)).getText().toString());
        assertEquals("Rina Wulandari - NIP: ADM001", ((TextView) atasan.getChildAt(3)).getText().toString());
        ViewGroup team = main.findViewById(R.id.layoutTeam);
        assertEquals(2, team.getChildCount());
        assertEquals("Budi Santoso - NIP: MGR001", ((TextView) team.getChildAt(0)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarFromTheGalleryIsUploadedAndBecomesTheProfilesAvatar() {
        MainActivity main = login("andi", "andi123");
        openProfile(main);
        main.findViewById(R.id.btnChangePhoto).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://gallery.example/images/31");
        byte[] jpeg = jpeg();
        // The picked gallery URI is backed by an in-memory JPEG, and the pick result is then
        // delivered to the activity.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        waitForToast("Foto profil berhasil diupdate!");

        Store.User andi = server.store().user("PEG001");
        // The server stores the avatar under the NIP with a counter suffix, and the saved file
        // starts with the JPEG marker.
        assertEquals("avatars/PEG001_1.jpg", andi.avatar);
        byte[] stored = server.store().file(andi.avatar);
        assertEquals((byte) 0xFF, stored[0]);
        assertEquals((byte) 0xD8, stored[1]);

        // The dashboard's /api/profile now gives the new URL, which its avatar popup shows.
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_home);
        String url = "https://attendance.example/storage/avatars/PEG001_1.jpg";
        waitUntil("avatar_url", () -> url.equals(session().getString("avatar_url", "")));
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.imgAvatar).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.imgAvatarPopup));
    }

    // ---------------------------------------------------------------- helpers

    private SharedPreferences session() {
        // The same preferences file the app keeps its session in, holding the token and
        // avatar_url.
        return app.getSharedPreferences("app_session", Context.MODE_PRIVATE);
    }

    private RecyclerView openNotifications(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_notifikasi);
        // Idling lets the fragment attach before its RecyclerView is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.recyclerViewNotif);
    }

    private void openProfile(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_biodata);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for the name and at least one team row, as the profile fills in from replies that
        // may come at different times.
        waitUntil("profile", () -> "Andi Pratama".equals(text(main, R.id.txtNama))
                && ((ViewGroup) main.findViewById(R.id.layoutTeam)).getChildCount() > 0);
    }

    private SlipGajiListActivity openPayslips() {
        MainActivity main = login("andi", "andi123");
        main.findViewById(R.id.shortcutGaji).performClick();
        SlipGajiListActivity slip = nextActivity(SlipGajiListActivity.class);
        RecyclerView rv = slip.findViewById(R.id.rvGaji);
        // The list opens on the current month, which has exactly one slip.
        waitUntil("this month's slip", () -> rv.getAdapter().getItemCount() == 1);
        return slip;
    }

    /** OkHttp names the thread of a running call after its host. */
    private static boolean callsRunningTo(String host) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp https://" + host));
    }

    private static int badge(MainActivity main) {
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        // A missing badge means no unread notifications, counted as 0.
        return nav.getBadge(R.id.nav_notifikasi) == null ? 0 : nav.getBadge(R.id.nav_notifikasi).getNumber();
    }

    private View row(RecyclerView rv, int position) {
        // Waits until the row is laid out, because findViewHolderForAdapterPosition returns null
        // for rows not yet bound.
        waitUntil("row " + position, () -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** "label value" of a two-text row of the payslip. */
    private static String rowText(ViewGroup rows, int i) {
        LinearLayout row = (LinearLayout) rows.getChildAt(i);
        // Joins the label and the value with a space, for example "Total Potongan 370,000".
        return ((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText();
    }

    private Intent nextStarted() {
        Intent[] next = new Intent[1];
        // The started intent is assigned inside the condition, so the intent that ends the wait is
        // the one returned.
        waitUntil("a started activity", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A message as FCM delivers it: notification title/body plus the data keys. */
    private static RemoteMessage push(String tipe, String link, String notifikasiId) {
        Bundle b = new Bundle();
        // The gcm.n.* keys carry the notification part with a fixed title and body; tipe, link and
        // notifikasi_id become the message's data.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "Pengajuan Cuti");
        b.putString("gcm.n.body", "Andi mengajukan cuti");
        b.putString("tipe", tipe);
        b.putString("link", link);
        b.putString("notifikasi_id", notifikasiId);
        return new RemoteMessage(b);
    }

    private static byte[] jpeg() {
        // A solid 64×48 bitmap compressed as JPEG at quality 90, so the upload carries a valid
        // image.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF1A49C7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
