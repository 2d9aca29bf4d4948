/*
 * Robolectric tests of the leave screens, run against the stub server that AppTest starts fresh
 * for every test. Each test puts records straight into the store's CutiApi, logs in through the
 * real login screen, and drives the dashboard, the form, the lists and the detail screen by
 * clicking views. Network replies arrive off the main thread, so every helper polls with waitUntil
 * until the screen shows the reply. The assertions check both what the screens show and what the
 * store then holds: statuses, approvers, notifications and approved days.
 */
package com.app.xs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

import stubserver.CutiApi;
import stubserver.Store;

/** Leave (cuti): own list, submit, edit, delete, the quota rules, view, approve and reject by role. */
public class CutiTest extends AppTest {

    @Before
    public void fixTheDay() {
        // Monday 3 March 2025, 09:00 WIB: the quota year is 2025.
        server.store().setClock(Clock.fixed(Instant.parse("2025-03-03T02:00:00Z"), Store.ZONE));
    }

    /**
     * The tests set status on records returned from here, and the server then acts on the new
     * status (see the test where a request is approved while its list is open), so these are the
     * records the server itself reads.
     */
    private CutiApi cuti() {
        return server.store().cuti;
    }

    /**
     * Every seeded request is of type "tahunan"; a non-pending status also gets approver MGR001,
     * so processed requests show an approver, e.g. request("PEG001", "2025-01-06", "2025-01-20",
     * "approved") uses up 11 days of the quota.
     */
    private CutiApi.Cuti request(String nip, String mulai, String selesai, String status) {
        CutiApi.Cuti c = cuti().add(nip, LocalDate.parse(mulai), LocalDate.parse(selesai), "tahunan", "Acara keluarga");
        c.status = status;
        c.approverNip = status.equals("pending") ? null : "MGR001";
        return c;
    }

    /**
     * The stored session is cleared synchronously (commit, not apply) before logging in, so
     * nothing from the previous user's login carries over to the next one.
     */
    private MainActivity loginAgain(String user, String password) {
        app.getSharedPreferences("app_session", Context.MODE_PRIVATE).edit().clear().commit();
        return login(user, password);
    }

    /** The dashboard's "cuti" shortcut, then the loaded own list with {@code rows} rows. */
    private RecyclerView ownList(Activity main, int rows) {
        // The shortcut swaps the list into the dashboard itself, so the list is looked up in main
        // and not in a new activity.
        main.findViewById(R.id.shortcutCuti).performClick();
        return listed(main, rows);
    }

    /** The own list once it is shown (again) with {@code rows} rows; an empty one once its toast says so. */
    private RecyclerView listed(Activity main, int rows) {
        // An adapter count of 0 already holds before the reply arrives, so an empty list is only
        // known to be loaded once its toast appears.
        if (rows == 0) waitForToast("Belum ada pengajuan cuti.");
        // rvCuti is null until the list view is attached, so the null check must come first.
        waitUntil("own list", () -> main.findViewById(R.id.rvCuti) != null
                && ((RecyclerView) main.findViewById(R.id.rvCuti)).getAdapter().getItemCount() == rows);
        return main.findViewById(R.id.rvCuti);
    }

    /** Opens the form of the first row; its duration (2 days in these tests) is computed at once. */
    private void edit(Activity main, RecyclerView rv) {
        // The form opens inside the dashboard; every record edited here spans two working days,
        // e.g. 2025-03-10 to 2025-03-11, which is why the wait expects "2 hari".
        row(rv, 0).findViewById(R.id.btnEdit).performClick();
        waitUntil("edit form", () -> main.findViewById(R.id.txtJumlahHari) != null
                && text(main, R.id.txtJumlahHari).equals("Jumlah hari diambil: 2 hari"));
        assertEquals("Edit Cuti", text(main, R.id.txtTitle));
    }

    /**
     * RecyclerView binds rows on a later layout pass, so the holder can be null just after the
     * adapter changes; this waits until it is bound.
     */
    private View row(RecyclerView rv, int i) {
        waitUntil("row " + i, () -> rv.findViewHolderForAdapterPosition(i) != null);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Searches the window's whole view tree, which covers views the dashboard swaps in at run
     * time.
     */
    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Fills the form once it shows the quota; a changed date asks the server for the duration. */
    private void fill(Activity main, String mulai, String selesai, int jenis, String hari) {
        // Waiting for the quota first keeps its reply from arriving after the date changes.
        // Spinner position 0 is the placeholder (the form then refuses), and position 4 is stored
        // as "pribadi".
        waitUntil("hak cuti", () -> text(main, R.id.txtSisaCuti).endsWith(" hari"));
        ((Spinner) main.findViewById(R.id.spinnerJenis)).setSelection(jenis);
        setDate(main, R.id.edtTanggalMulai, mulai);
        setDate(main, R.id.edtTanggalSelesai, selesai);
        // The duration counts working days: 2025-03-14 (Friday) to 2025-03-17 (Monday) gives 2,
        // because the weekend between them is skipped.
        waitUntil("durasi", () -> text(main, R.id.txtJumlahHari).equals("Jumlah hari diambil: " + hari + " hari"));
    }

    /** Only a changed date is set, so that one duration request is in flight at a time. */
    private static void setDate(Activity main, int id, String value) {
        EditText e = main.findViewById(id);
        // In the edit tests the start date already matches the record, so only the end date
        // changes and only one duration request is sent.
        if (!e.getText().toString().equals(value)) e.setText(value);
    }

    /** Presses the positive button of the confirmation dialog (platform or AppCompat). */
    private void confirm() {
        // Idling first lets the click's dialog be created, so getLatestDialog returns that dialog
        // and not an older one.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
    }

    /**
     * Each role opens its own list activity from the same shortcut. The wait needs a count above
     * zero, so this helper only fits lists expected to hold at least one row.
     */
    private <T extends Activity> RecyclerView roleList(Activity main, Class<T> type, int rows) {
        main.findViewById(R.id.shortcutCutiPegawai).performClick();
        RecyclerView rv = nextActivity(type).findViewById(R.id.recyclerView);
        waitUntil("role list", () -> rv.getAdapter().getItemCount() > 0);
        assertEquals(rows, rv.getAdapter().getItemCount());
        return rv;
    }

    /**
     * The quota of 12 is not reduced by the other employee's pending request; approving the new
     * two-day request brings the dashboard count down to 10.
     */
    @Test
    public void pegawaiSubmitsTwoDaysManagerOfTheDivisionApprovesAndRemainingLeaveDrops() {
        request("PEG002", "2025-03-10", "2025-03-10", "pending");
        MainActivity main = login("andi", "andi123");
        ownList(main, 0);
        main.findViewById(R.id.btnAjukan).performClick();
        fill(main, "2025-03-14", "2025-03-17", 1, "2");
        assertEquals("Sisa cuti: 12 hari", text(main, R.id.txtSisaCuti));
        assertEquals("Tanggal: 2025-03-14, 2025-03-17", text(main, R.id.txtTanggalTerhitung));
        main.findViewById(R.id.btnSubmit).performClick();
        waitForToast("Pengajuan cuti berhasil!");
        assertEquals("Status: pending", text(row(listed(main, 1), 0), R.id.txtStatus));
        CutiApi.Cuti c = cuti().records().get(0);
        // Each of the four superiors' newest notification links to the detail of the new request.
        for (String atasan : List.of("SPV001", "MGR001", "SDM001", "ADM001")) {
            assertEquals("/cuti/detail/" + c.id, server.store().notifications(atasan).get(0).link);
        }

        // The manager's list holds only his division (PEG001), not PEG002 of Keuangan.
        RecyclerView list = roleList(loginAgain("manager", "manager123"), CutiManagerActivity.class, 1);
        assertEquals("PEG001", text(row(list, 0), R.id.txtNip));
        row(list, 0).findViewById(R.id.btnApprove).performClick();
        waitForToast("Berhasil diproses");
        assertEquals("approved", c.status);
        assertEquals("Cuti Disetujui", server.store().notifications("PEG001").get(0).title);

        // On the dashboard the remaining leave appears as a bare number, 12 minus the 2 approved
        // days.
        main = loginAgain("andi", "andi123");
        TextView sisa = main.findViewById(R.id.txtSisaCuti);
        waitUntil("remaining leave 10", () -> sisa.getText().toString().equals("10"));
        View approved = row(ownList(main, 1), 0);
        assertEquals("Status: approved", text(approved, R.id.txtStatus));
        assertEquals("Diproses oleh: Budi Santoso", text(approved, R.id.txtApprover));
    }

    @Test
    public void editChangesTheDatesOfAPendingRequest() {
        // The dates move from 2025-03-10..11 to 2025-03-10..12 (Monday to Wednesday, 3 days), and
        // the record count stays at 1, so editing changes the record and does not add one.
        CutiApi.Cuti c = request("PEG001", "2025-03-10", "2025-03-11", "pending");
        MainActivity main = login("andi", "andi123");
        edit(main, ownList(main, 1));
        fill(main, "2025-03-10", "2025-03-12", 4, "3");
        main.findViewById(R.id.btnSubmit).performClick();
        waitForToast("Cuti berhasil diupdate!");
        waitUntil("new dates listed", () -> text(row(listed(main, 1), 0), R.id.txtTanggal).equals("2025-03-10 s/d 2025-03-12"));
        assertEquals("pribadi", c.jenis);
        assertEquals(1, cuti().records().size());
    }

    @Test
    public void deleteRemovesAPendingRequest() {
        // After deleting, the list reloads empty, so the empty-list toast is what shows the delete
        // went through.
        request("PEG001", "2025-03-10", "2025-03-11", "pending");
        MainActivity main = login("andi", "andi123");
        RecyclerView rv = ownList(main, 1);
        row(rv, 0).findViewById(R.id.btnDelete).performClick();
        confirm();
        waitForToast("Belum ada pengajuan cuti.");
        assertEquals(0, rv.getAdapter().getItemCount());
        assertTrue(cuti().records().isEmpty());
    }

    @Test
    public void aRequestProcessedMeanwhileCanNoLongerBeDeletedOrEdited() {
        CutiApi.Cuti c = request("PEG001", "2025-03-10", "2025-03-11", "pending");
        MainActivity main = login("andi", "andi123");
        RecyclerView rv = ownList(main, 1);
        // The status changes only in the store after the list has loaded, so the screen still
        // offers edit and delete and only the server refuses them; the record keeps its old end
        // date.
        c.status = "approved";
        row(rv, 0).findViewById(R.id.btnDelete).performClick();
        confirm();
        waitForToast("Gagal hapus data");
        edit(main, rv);
        fill(main, "2025-03-10", "2025-03-10", 1, "1");
        main.findViewById(R.id.btnSubmit).performClick();
        waitForToast("Pengajuan cuti yang sudah diproses tidak dapat diubah");
        assertEquals(1, cuti().records().size());
        assertEquals(LocalDate.parse("2025-03-11"), c.selesai);
    }

    @Test
    public void moreDaysThanRemainAreRefusedByTheFormAndByTheServer() {
        // 12 minus 11 leaves 1 day, so a two-day request is refused by the form before anything is
        // sent.
        request("PEG001", "2025-01-06", "2025-01-20", "approved"); // 11 working days: 1 remains
        MainActivity main = login("andi", "andi123");
        ownList(main, 1);
        main.findViewById(R.id.btnAjukan).performClick();
        fill(main, "2025-03-10", "2025-03-11", 1, "2");
        assertEquals("Sisa cuti: 1 hari", text(main, R.id.txtSisaCuti));
        main.findViewById(R.id.btnSubmit).performClick();
        waitForToast("Jumlah hari melebihi sisa cuti.");

        // With none left the form reads 0 as "unknown" and sends; the server refuses.
        request("PEG001", "2025-01-21", "2025-01-21", "approved");
        // Closing and reopening the form makes it fetch the quota again, which now reflects the
        // extra approved day.
        main.findViewById(R.id.btnClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnAjukan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil("no leave left", () -> text(main, R.id.txtSisaCuti).equals("Sisa cuti: 0 hari"));
        fill(main, "2025-03-10", "2025-03-10", 1, "1");
        main.findViewById(R.id.btnSubmit).performClick();
        waitForToast("Jumlah hari melebihi sisa cuti");
        // Both records counted are the seeded ones; the refused submit added nothing.
        assertEquals(2, cuti().records().size());
    }

    @Test
    public void missingTypeOrEndBeforeStartIsRefused() {
        MainActivity main = login("andi", "andi123");
        ownList(main, 0);
        main.findViewById(R.id.btnAjukan).performClick();
        fill(main, "2025-03-10", "2025-03-11", 0, "2");
        main.findViewById(R.id.btnSubmit).performClick();
        waitForToast("Semua field harus diisi.");
        fill(main, "2025-03-12", "2025-03-11", 1, "0");
        main.findViewById(R.id.btnSubmit).performClick();
        waitForToast("Durasi tidak valid.");
        assertTrue(cuti().records().isEmpty());
    }

    /**
     * A rejected request adds no approved days, and the SDM account's NIP becomes the approver;
     * the detail hides the delete button for this role.
     */
    @Test
    public void sdmViewsARequestAndRejectsIt() {
        CutiApi.Cuti c = request("PEG001", "2025-03-10", "2025-03-11", "pending");
        RecyclerView list = roleList(login("sdm", "sdm123"), CutiSdmActivity.class, 1);
        row(list, 0).findViewById(R.id.btnDetail).performClick();
        CutiDetailActivity detail = nextActivity(CutiDetailActivity.class);
        waitUntil("detail", () -> text(detail, R.id.txtNama).equals("Nama: Andi Pratama"));
        assertEquals("Divisi: Operasional", text(detail, R.id.txtDivisi));
        assertEquals("Jumlah Hari: 2", text(detail, R.id.txtJumlah));
        assertEquals(View.GONE, detail.findViewById(R.id.btnHapus).getVisibility());
        detail.findViewById(R.id.btnReject).performClick();
        confirm();
        waitForToast("Berhasil diproses");
        assertTrue(detail.isFinishing());
        assertEquals("rejected", c.status);
        assertEquals("SDM001", c.approverNip);
        assertEquals("Cuti Ditolak", server.store().notifications("PEG001").get(0).title);
        assertEquals(0, cuti().approvedDays("PEG001", 2025));
    }

    /**
     * The request is already processed, so the detail hides approve, yet the admin can still
     * delete it.
     */
    @Test
    public void adminOpensAProcessedRequestAndDeletesIt() {
        request("PEG002", "2025-03-10", "2025-03-11", "approved");
        RecyclerView list = roleList(login("admin", "admin123"), CutiAdminActivity.class, 1);
        row(list, 0).findViewById(R.id.btnDetail).performClick();
        CutiDetailActivity detail = nextActivity(CutiDetailActivity.class);
        waitUntil("detail", () -> text(detail, R.id.txtApprover).equals("Diproses oleh: Budi Santoso"));
        assertEquals(View.GONE, detail.findViewById(R.id.btnApprove).getVisibility());
        detail.findViewById(R.id.btnHapus).performClick();
        confirm();
        waitForToast("Berhasil diproses");
        assertTrue(cuti().records().isEmpty());
    }
}
