/*
 * Drives the overtime screens end to end against the stub server from AppTest. Each test seeds
 * records straight into server.store(), logs in as a role and clicks through the real activities
 * and fragments. It then checks both the rendered rows and the server's stored records and
 * notifications. The helpers share one pattern: idle the main looper so posted work and fragment
 * transactions run, then poll with waitUntil or waitForToast for the reply. The records returned
 * by seed are the ones the server serves, so tests change them to stand for decisions made
 * elsewhere and read them back to check edits.
 */
package com.app.xs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;

import stubserver.LemburApi.Lembur;

/** Overtime: the own list with its form, the detail screen and the approvers' lists. */
public class LemburTest extends AppTest {

    /**
     * Stores one request for the given NIP from 17:00 to 20:00 on a single day, three hours, the
     * same span the form test enters by hand. The returned record is what the server serves, so
     * later changes to it are seen by the app on its next request.
     */
    private Lembur seed(String nip) {
        return server.store().lembur.add(nip, "Closing bulanan", LocalDateTime.of(2025, 1, 10, 17, 0),
                LocalDateTime.of(2025, 1, 10, 20, 0), "Laporan akhir bulan");
    }

    /**
     * Clearing the stored session first is required: with a token still stored, the login screen
     * forwards straight to the main screen (see StartAndLoginTest), so the new user's login would
     * not run.
     */
    private MainActivity loginAgain(String user, String password) {
        app.getSharedPreferences("app_session", Context.MODE_PRIVATE).edit().clear().commit();
        return login(user, password);
    }

    /** Opens the own list from the dashboard shortcut and waits for its reply: its rows, or its empty toast. */
    private RecyclerView ownList(MainActivity main, int rows) {
        // Idle before the click so pending main-thread work from login has run, and idle after it
        // so the transaction that shows the list commits before rvLembur is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.shortcutLembur).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = main.findViewById(R.id.rvLembur);
        // An empty reply shows no rows, only a toast, so waiting for the toast tells an empty list
        // that has arrived from one still loading; with rows, the count check alone does the
        // waiting.
        if (rows == 0) waitForToast("Belum ada pengajuan lembur.");
        waitUntil(rows + " rows", () -> rv.getAdapter().getItemCount() == rows);
        return rv;
    }

    private View row(RecyclerView rv, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // RecyclerView creates view holders only during layout, and nothing lays it out here, so
        // it is measured and laid out at a fixed 1080 by 2000 size. Without this,
        // findViewHolderForAdapterPosition returns null and the itemView access throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void fill(View form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }

    private LemburFormFragment form(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        // The form is a dialog fragment found by its tag; idling first commits the show
        // transaction so the lookup is not null.
        return (LemburFormFragment) main.getSupportFragmentManager().findFragmentByTag("LemburFormDialog");
    }

    private static void confirm() {
        // Either an android.app or an androidx AlertDialog: both put the positive button at button1.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    @Test
    public void submittedOvertimeIsListedAndItsDetailShowsTheHours() {
        MainActivity main = login("andi", "andi123");
        RecyclerView rv = ownList(main, 0);
        main.findViewById(R.id.btnAjukan).performClick();
        View form = form(main).requireView();
        fill(form, R.id.edtOvertime, "Closing bulanan");
        fill(form, R.id.edtTanggalIn, "2025-01-10");
        fill(form, R.id.edtJamIn, "17:00");
        fill(form, R.id.edtTanggalOut, "2025-01-10");
        fill(form, R.id.edtJamOut, "20:00");
        fill(form, R.id.edtKeterangan, "Laporan akhir bulan");
        // The hours line updates as the fields are filled, before any send: 17:00 to 20:00 on the
        // same date gives 3.0.
        assertEquals("Jumlah jam lembur: 3.0 jam", text(form, R.id.txtJumlahJam));
        form.findViewById(R.id.btnKirim).performClick();
        // The send button must disable itself at once, before the reply, so a second tap cannot
        // post the same request twice.
        assertFalse("no second send while the first is in flight", form.findViewById(R.id.btnKirim).isEnabled());

        waitUntil("new row", () -> rv.getAdapter().getItemCount() == 1);
        View item = row(rv, 0);
        assertEquals("17:00 - 20:00", text(item, R.id.txtJam));
        assertEquals("Status: pending", text(item, R.id.txtStatus));
        // The server keeps the new request pending and sends SPV001 a notification of type lembur.
        assertEquals("pending", server.store().lembur.records("PEG001").get(0).status);
        assertEquals("lembur", server.store().notifications("SPV001").get(0).tipe);

        item.findViewById(R.id.btnDetail).performClick();
        LemburDetailActivity detail = nextActivity(LemburDetailActivity.class);
        waitUntil("detail", () -> text(detail.getWindow().getDecorView(), R.id.txtJumlahJam).equals("Jumlah Jam: 3.0"));
        assertEquals("Nama: Andi Pratama", text(detail.getWindow().getDecorView(), R.id.txtNama));
        // On their own pending request, the employee can delete from the detail screen but cannot
        // approve.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnHapus).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.btnApprove).getVisibility());
    }

    @Test
    public void adminApprovesFromItsListAndThePegawaiSeesItApproved() {
        seed("PEG001");
        MainActivity main = login("admin", "admin123");
        main.findViewById(R.id.shortcutLemburPegawai).performClick();
        LemburAdminActivity list = nextActivity(LemburAdminActivity.class);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        waitUntil("row", () -> rv.getAdapter().getItemCount() == 1);
        // The admin's list shows the hours of the seeded record, 17:00 to 20:00, as 3.0.
        assertEquals("3.0", text(row(rv, 0), R.id.txtJumlahJam));
        row(rv, 0).findViewById(R.id.btnApprove).performClick();
        // Approving updates the row in place; row() sits inside the condition so each poll lays
        // out the list again and reads the fresh holder.
        waitUntil("approved row", () -> text(row(rv, 0), R.id.txtStatus).equals("approved"));
        assertEquals("Rina Wulandari", text(row(rv, 0), R.id.txtApprover));

        // Back as the employee, the decided request shows its approver and hides edit on the list
        // and delete on the detail screen.
        main = loginAgain("andi", "andi123");
        View item = row(ownList(main, 1), 0);
        assertEquals("Status: approved", text(item, R.id.txtStatus));
        assertEquals("Diproses oleh: Rina Wulandari", text(item, R.id.txtApprover));
        assertEquals(View.GONE, item.findViewById(R.id.btnEdit).getVisibility());
        item.findViewById(R.id.btnDetail).performClick();
        LemburDetailActivity detail = nextActivity(LemburDetailActivity.class);
        waitUntil("detail", () -> text(detail.getWindow().getDecorView(), R.id.txtStatus).equals("Status: approved"));
        assertEquals("Jumlah Jam: 3.0", text(detail.getWindow().getDecorView(), R.id.txtJumlahJam));
        assertEquals(View.GONE, detail.findViewById(R.id.btnHapus).getVisibility());
        // Approval sends the employee a notification, read here from the server's store.
        assertEquals("Lembur Disetujui", server.store().notifications("PEG001").get(0).title);
    }

    @Test
    public void editChangesTheTimesAndTheHours() {
        Lembur l = seed("PEG001");
        MainActivity main = login("andi", "andi123");
        RecyclerView rv = ownList(main, 1);
        // Edit opens the same form fragment prefilled from the record, as the start time check
        // shows.
        row(rv, 0).findViewById(R.id.btnEdit).performClick();
        View form = form(main).requireView();
        assertEquals("17:00", text(form, R.id.edtJamIn));
        fill(form, R.id.edtJamOut, "21:30");
        form.findViewById(R.id.btnKirim).performClick();
        waitForToast("Lembur berhasil diupdate!");
        waitUntil("edited row", () -> text(row(rv, 0), R.id.txtJam).equals("17:00 - 21:30"));
        // l is the record the server holds, so its hours reflect the update: 17:00 to 21:30 is 4.5
        // hours.
        assertEquals(4.5, l.jam(), 0);
    }

    @Test
    public void deleteRemovesTheRequest() {
        seed("PEG001");
        MainActivity main = login("andi", "andi123");
        RecyclerView rv = ownList(main, 1);
        row(rv, 0).findViewById(R.id.btnDelete).performClick();
        // Deletion only goes ahead after the confirmation dialog's positive button.
        confirm();
        // Once the only row is gone, the list reloads empty and shows its empty toast.
        waitForToast("Belum ada pengajuan lembur.");
        assertEquals(0, rv.getAdapter().getItemCount());
        assertTrue(server.store().lembur.records("PEG001").isEmpty());
    }

    @Test
    public void deletingARequestDecidedMeanwhileIsRefused() {
        Lembur l = seed("PEG001");
        MainActivity main = login("andi", "andi123");
        RecyclerView rv = ownList(main, 1);
        // The request is approved on the server after the list was loaded, so the row still offers
        // delete. The server's refusal must surface as a toast and leave the record in place.
        l.status = "approved";
        row(rv, 0).findViewById(R.id.btnDelete).performClick();
        confirm();
        waitForToast("Gagal hapus data");
        assertEquals(1, server.store().lembur.records("PEG001").size());
    }

    @Test
    public void formRefusesAnEndBeforeTheStartAndCountsAcrossMidnight() {
        MainActivity main = login("andi", "andi123");
        RecyclerView rv = ownList(main, 0);
        main.findViewById(R.id.btnAjukan).performClick();
        View form = form(main).requireView();
        fill(form, R.id.edtOvertime, "Maintenance server");
        fill(form, R.id.edtTanggalIn, "2025-01-10");
        fill(form, R.id.edtJamIn, "20:00");
        fill(form, R.id.edtTanggalOut, "2025-01-10");
        fill(form, R.id.edtJamOut, "17:00");
        // An end before the start is flagged inline as soon as the fields change. Sending is still
        // refused with the same message, and nothing reaches the server.
        assertEquals("Jam selesai harus setelah jam mulai", text(form, R.id.txtJamError));
        form.findViewById(R.id.btnKirim).performClick();
        waitForToast("Jam selesai harus setelah jam mulai");
        assertTrue(server.store().lembur.records("PEG001").isEmpty());

        // Moving the end to the next day makes the span cross midnight: 20:00 to 01:00 the next
        // day counts 5.0 hours rather than being refused.
        fill(form, R.id.edtTanggalOut, "2025-01-11");
        fill(form, R.id.edtJamOut, "01:00");
        assertEquals("Jumlah jam lembur: 5.0 jam", text(form, R.id.txtJumlahJam));
        form.findViewById(R.id.btnKirim).performClick();
        waitUntil("new row", () -> rv.getAdapter().getItemCount() == 1);
        // A request spanning two dates shows both, joined by s/d.
        assertEquals("2025-01-10 s/d 2025-01-11", text(row(rv, 0), R.id.txtTanggal));
        assertEquals(5.0, server.store().lembur.records("PEG001").get(0).jam(), 0);
    }

    @Test
    public void managerApprovesWithinItsDivisionOnly() {
        Lembur own = seed("PEG001");
        // The second request belongs to an employee outside the manager's division, so the list
        // shows one row and it must be PEG001's.
        seed("PEG002");
        MainActivity main = login("manager", "manager123");
        main.findViewById(R.id.shortcutLemburPegawai).performClick();
        LemburManagerActivity list = nextActivity(LemburManagerActivity.class);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        waitUntil("row", () -> rv.getAdapter().getItemCount() == 1);
        assertEquals("PEG001", text(row(rv, 0), R.id.txtNip));
        row(rv, 0).findViewById(R.id.btnApprove).performClick();
        waitUntil("approved row", () -> text(row(rv, 0), R.id.txtStatus).equals("approved"));
        // The server records the manager's NIP as the one who decided.
        assertEquals("MGR001", own.updatedBy);
    }

    @Test
    public void supervisorRejectsFromTheDetailScreen() {
        Lembur l = seed("PEG001");
        MainActivity main = login("supervisor", "supervisor123");
        main.findViewById(R.id.shortcutLemburPegawai).performClick();
        LemburSupervisorActivity list = nextActivity(LemburSupervisorActivity.class);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        waitUntil("row", () -> rv.getAdapter().getItemCount() == 1);
        row(rv, 0).findViewById(R.id.btnDetail).performClick();
        LemburDetailActivity detail = nextActivity(LemburDetailActivity.class);
        // The detail screen sets its buttons after the reply arrives; for a supervisor, reject
        // appears and delete stays hidden.
        waitUntil("buttons", () -> detail.findViewById(R.id.btnReject).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.btnHapus).getVisibility());
        detail.findViewById(R.id.btnReject).performClick();
        confirm();
        // After confirming, the detail screen closes itself once the server accepts the rejection.
        waitUntil("finished", detail::isFinishing);
        assertEquals("rejected", l.status);
        assertEquals("Lembur Ditolak", server.store().notifications("PEG001").get(0).title);
    }

    @Test
    public void adminDeletesADecidedRequestFromTheDetailScreen() {
        Lembur l = seed("PEG001");
        // Set before login so the request is already decided; unlike the employee's own view, the
        // admin's detail screen still offers delete on it.
        l.status = "approved";
        MainActivity main = login("admin", "admin123");
        main.findViewById(R.id.shortcutLemburPegawai).performClick();
        RecyclerView rv = nextActivity(LemburAdminActivity.class).findViewById(R.id.recyclerView);
        waitUntil("row", () -> rv.getAdapter().getItemCount() == 1);
        row(rv, 0).findViewById(R.id.btnDetail).performClick();
        Activity detail = nextActivity(LemburDetailActivity.class);
        waitUntil("delete button", () -> detail.findViewById(R.id.btnHapus).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.btnHapus).performClick();
        confirm();
        waitUntil("finished", detail::isFinishing);
        assertTrue(server.store().lembur.records("PEG001").isEmpty());
    }

    @Test
    public void ownListFallsBackToItsCacheWhenTheServerIsUnreachable() {
        seed("PEG001");
        MainActivity main = login("andi", "andi123");
        // This first, successful load is what fills the cache used below.
        ownList(main, 1);
        // With the server stopped, pressing btnKembali and reopening the list must show the cached
        // row and an offline toast rather than an error.
        server.stop();
        main.findViewById(R.id.btnKembali).performClick();
        RecyclerView rv = ownList(main, 1);
        waitForToast("Mode offline: data dari cache.");
        assertEquals("Closing bulanan", text(row(rv, 0), R.id.txtJudul));
    }
}
