/*
 * Robolectric tests of the permission-request screens, run against a fresh stub server from
 * AppTest. Tests seed records into the store's IzinApi, log in through the login screen as
 * different roles, and click through the dashboard list, the form, the approver lists and the
 * detail screen. Unlike the leave tests, the row helpers here return null while a row is unbound
 * instead of waiting, and waitForRow polls them until the expected text appears. Assertions
 * compare the screens with the store's records and notifications after each step.
 */
package com.app.xs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;

import stubserver.IzinApi;
import stubserver.Store;

/** Permission requests (izin): the pegawai's own list and form, the detail screen and the approver screens. */
public class IzinTest extends AppTest {

    /**
     * The same Monday that the fixed clock below reports as today, so seeded requests start on the
     * current day.
     */
    private static final LocalDate MON = LocalDate.of(2025, 3, 3);

    @Before
    public void fixTheDate() {
        // JUnit runs AppTest's @Before first, so the server is already running when its store
        // clock is fixed.
        server.store().setClock(Clock.fixed(Instant.parse("2025-03-03T02:00:00Z"), Store.ZONE));
    }

    private MainActivity loginAs(String user, String password) {
        // Clears the stored session synchronously so the next login starts without the previous
        // user's session.
        app.getSharedPreferences("app_session", Context.MODE_PRIVATE).edit().clear().commit();
        return login(user, password);
    }

    /**
     * Seeded requests are of type "Pribadi" and start out pending, as the detail test shows with
     * "Status: pending".
     */
    private IzinApi.Izin seed(String nip, LocalDate mulai, LocalDate selesai) {
        return server.store().izin.add(nip, mulai, selesai, "Pribadi", "Urusan keluarga");
    }

    /** The view of row pos of a RecyclerView, or null while it is not bound. */
    private View row(Activity a, int list, int pos) {
        // Idling on every call lets pending adapter updates bind, so a polling caller sees new
        // rows.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = a.findViewById(list);
        RecyclerView.ViewHolder h = rv == null ? null : rv.findViewHolderForAdapterPosition(pos);
        return h == null ? null : h.itemView;
    }

    private String text(Activity a, int list, int pos, int view) {
        View row = row(a, list, pos);
        // Returns null while the row is unbound; waitForRow then compares expected.equals(null),
        // gets false and keeps polling.
        return row == null ? null : ((TextView) row.findViewById(view)).getText().toString();
    }

    private void waitForRow(Activity a, int list, int view, String expected) {
        waitUntil("row text " + expected, () -> expected.equals(text(a, list, 0, view)));
    }

    private void click(Activity a, int list, int view) {
        // Calls findViewById on the row straight away, so it needs row 0 bound; callers run
        // waitForRow on the same list first.
        row(a, list, 0).findViewById(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the own list from the dashboard and waits for its reply: its rows, or its empty toast. */
    private void openOwnList(MainActivity main, int rows) {
        main.findViewById(R.id.shortcutIzin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list is fetched once after idling, so the shortcut must attach rvIzin synchronously.
        RecyclerView rv = main.findViewById(R.id.rvIzin);
        // A count of 0 already holds before the reply, so an empty list is only known to be loaded
        // once its toast appears.
        if (rows == 0) waitForToast("Belum ada pengajuan izin.");
        waitUntil(rows + " rows", () -> rv.getAdapter().getItemCount() == rows);
    }

    /** Selects the type by its label, or the placeholder for null. */
    private void select(Activity a, String jenis) {
        Spinner spinner = a.findViewById(R.id.spinnerJenis);
        // Resetting to the placeholder first means a null or unknown label leaves no type chosen,
        // because no item equals it.
        spinner.setSelection(0);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(jenis)) spinner.setSelection(i);
        }
    }

    /**
     * Unlike the leave form helper, this sets both dates even when they are unchanged.
     */
    private void fill(Activity a, String jenis, String mulai, String selesai) {
        select(a, jenis);
        ((EditText) a.findViewById(R.id.edtTanggalMulai)).setText(mulai);
        ((EditText) a.findViewById(R.id.edtTanggalSelesai)).setText(selesai);
    }

    private String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pegawaiSubmitsFromTheDashboardAndSdmRejectsIt() {
        MainActivity main = loginAs("PEG001", "andi123");
        openOwnList(main, 0);
        main.findViewById(R.id.btnAjukan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fill(main, "Sakit", "2025-03-03", "2025-03-04");
        ((EditText) main.findViewById(R.id.edtKeterangan)).setText("Demam");
        waitUntil("duration", () -> shown(main, R.id.txtJumlahHari).equals("Jumlah hari izin: 2 hari"));
        main.findViewById(R.id.btnSubmit).performClick();
        // Both taps come without idling in between, so the second one lands before any reply to
        // the first.
        main.findViewById(R.id.btnSubmit).performClick();
        waitForToast("Pengajuan izin berhasil!");
        waitForRow(main, R.id.rvIzin, R.id.txtStatus, "Pending");
        assertEquals("a second tap during the duration check saves nothing", 1, server.store().izin.items(u -> true).size());
        assertEquals("2025-03-03 s/d 2025-03-04", text(main, R.id.rvIzin, 0, R.id.txtTanggal));
        assertEquals("Sakit", text(main, R.id.rvIzin, 0, R.id.txtJenis));
        // Submitting also leaves an izin-type notification for the supervisor.
        assertEquals("izin", server.store().notifications("SPV001").get(0).tipe);

        MainActivity sdm = loginAs("sdm", "sdm123");
        sdm.findViewById(R.id.shortcutIzinPegawai).performClick();
        IzinSdmActivity list = nextActivity(IzinSdmActivity.class);
        waitForRow(list, R.id.recyclerView, R.id.txtNama, "Andi Pratama");
        click(list, R.id.recyclerView, R.id.btnReject);
        waitForRow(list, R.id.recyclerView, R.id.txtStatus, "rejected");
        assertEquals("Fitri Handayani", text(list, R.id.recyclerView, 0, R.id.txtApprover));

        MainActivity again = loginAs("PEG001", "andi123");
        openOwnList(again, 1);
        waitForRow(again, R.id.rvIzin, R.id.txtStatus, "Ditolak");
        assertEquals("Diproses oleh: Fitri Handayani", text(again, R.id.rvIzin, 0, R.id.txtDiprosesOleh));
        // Once the request is processed its row hides the edit button.
        assertEquals(View.GONE, row(again, R.id.rvIzin, 0).findViewById(R.id.btnEdit).getVisibility());
        assertEquals("Izin ditolak", server.store().notifications("PEG001").get(0).title);
    }

    @Test
    public void pegawaiEditsAPendingRequestButNotOneProcessedMeanwhile() {
        IzinApi.Izin izin = seed("PEG001", MON, MON);
        MainActivity main = loginAs("PEG001", "andi123");
        openOwnList(main, 1);
        waitForRow(main, R.id.rvIzin, R.id.txtJenis, "Pribadi");
        click(main, R.id.rvIzin, R.id.btnEdit);
        assertEquals("Edit Izin", shown(main, R.id.txtTitle));
        assertEquals("Pribadi", ((Spinner) main.findViewById(R.id.spinnerJenis)).getSelectedItem());
        waitUntil("duration", () -> shown(main, R.id.txtJumlahHari).equals("Jumlah hari izin: 1 hari"));
        select(main, "Dinas");
        ((EditText) main.findViewById(R.id.edtTanggalSelesai)).setText("2025-03-05");
        waitUntil("duration", () -> shown(main, R.id.txtJumlahHari).equals("Jumlah hari izin: 3 hari"));
        main.findViewById(R.id.btnSubmit).performClick();
        waitForToast("Izin berhasil diupdate!");
        waitForRow(main, R.id.rvIzin, R.id.txtTanggal, "2025-03-03 s/d 2025-03-05");
        assertEquals("Dinas", izin.jenis);

        click(main, R.id.rvIzin, R.id.btnEdit);
        // The status changes after the form has loaded, so only the server refuses the submit, and
        // the form stays open with its title unchanged.
        izin.status = "approved";
        main.findViewById(R.id.btnSubmit).performClick();
        waitForToast("Izin yang sudah diproses tidak bisa diubah atau dihapus");
        assertEquals("Edit Izin", shown(main, R.id.txtTitle));
    }

    @Test
    public void pegawaiDeletesAPendingRequest() {
        seed("PEG001", MON, MON);
        MainActivity main = loginAs("PEG001", "andi123");
        openOwnList(main, 1);
        waitForRow(main, R.id.rvIzin, R.id.txtJenis, "Pribadi");
        click(main, R.id.rvIzin, R.id.btnDelete);
        // This confirmation is a platform AlertDialog, so ShadowAlertDialog can reach it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Belum ada pengajuan izin.");
        assertEquals(0, server.store().izin.items(u -> true).size());
    }

    @Test
    public void formRefusesAMissingTypeOrDatesAndAnEndBeforeTheStart() {
        MainActivity main = loginAs("PEG001", "andi123");
        openOwnList(main, 0);
        main.findViewById(R.id.btnAjukan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fill(main, "Sakit", "2025-03-03", "");
        main.findViewById(R.id.btnSubmit).performClick();
        // Asserted without waiting, so the missing-field check runs on the main thread before
        // anything is sent.
        assertEquals("Semua field wajib diisi.", lastToast());
        // Both refusals show the same text, so the reset makes sure the second assertion sees a
        // new toast and not the first one.
        ShadowToast.reset();
        fill(main, null, "2025-03-03", "2025-03-04");
        main.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Semua field wajib diisi.", lastToast());
        fill(main, "Sakit", "2025-03-04", "2025-03-03");
        main.findViewById(R.id.btnSubmit).performClick();
        // Unlike the missing fields, the invalid duration is only shown after waiting.
        waitForToast("Durasi izin tidak valid.");
        assertEquals(0, server.store().izin.items(u -> true).size());
    }

    @Test
    public void supervisorApprovesWithinItsDivisionAndThePegawaiSeesTheApprover() {
        // Two requests from different employees; the supervisor's list must show only the one from
        // its own division, so it has exactly one row.
        seed("PEG002", MON, MON);
        seed("PEG001", MON, MON.plusDays(1));
        MainActivity spv = loginAs("supervisor", "supervisor123");
        spv.findViewById(R.id.shortcutIzinPegawai).performClick();
        IzinSupervisorActivity list = nextActivity(IzinSupervisorActivity.class);
        waitForRow(list, R.id.recyclerView, R.id.txtNama, "Andi Pratama");
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        click(list, R.id.recyclerView, R.id.btnApprove);
        waitForRow(list, R.id.recyclerView, R.id.txtStatus, "approved");
        assertEquals("Dewi Lestari", text(list, R.id.recyclerView, 0, R.id.txtApprover));

        MainActivity main = loginAs("PEG001", "andi123");
        // After the two-day request is approved, the dashboard's remaining izin count reads 4.
        waitUntil("remaining izin", () -> shown(main, R.id.txtSisaIzin).equals("4"));
        openOwnList(main, 1);
        waitForRow(main, R.id.rvIzin, R.id.txtStatus, "Disetujui");
        assertEquals("Diproses oleh: Dewi Lestari", text(main, R.id.rvIzin, 0, R.id.txtDiprosesOleh));
    }

    @Test
    public void detailShowsTheButtonsOfTheRoleAndStatus() {
        IzinApi.Izin izin = seed("PEG001", MON, MON);
        MainActivity main = loginAs("PEG001", "andi123");
        openOwnList(main, 1);
        waitForRow(main, R.id.rvIzin, R.id.txtJenis, "Pribadi");
        row(main, R.id.rvIzin, 0).performClick();
        IzinDetailActivity own = nextActivity(IzinDetailActivity.class);
        waitUntil("detail", () -> shown(own, R.id.txtStatus).equals("Status: pending"));
        assertEquals("Nama: Andi Pratama", shown(own, R.id.txtNama));
        assertEquals("Divisi: Operasional", shown(own, R.id.txtDivisi));
        assertEquals(View.VISIBLE, own.findViewById(R.id.btnHapus).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.btnApprove).getVisibility());

        MainActivity mgr = loginAs("manager", "manager123");
        mgr.findViewById(R.id.shortcutIzinPegawai).performClick();
        IzinManagerActivity list = nextActivity(IzinManagerActivity.class);
        waitForRow(list, R.id.recyclerView, R.id.txtNama, "Andi Pratama");
        click(list, R.id.recyclerView, R.id.btnDetail);
        IzinDetailActivity detail = nextActivity(IzinDetailActivity.class);
        waitUntil("approve button", () -> detail.findViewById(R.id.btnApprove).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.btnHapus).getVisibility());
        detail.findViewById(R.id.btnApprove).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The detail closes itself once the server confirms, so finishing is the sign that the
        // approval is done.
        waitUntil("detail closed", detail::isFinishing);
        assertEquals("approved", izin.status);

        MainActivity adm = loginAs("admin", "admin123");
        adm.findViewById(R.id.shortcutIzinPegawai).performClick();
        IzinAdminActivity all = nextActivity(IzinAdminActivity.class);
        waitForRow(all, R.id.recyclerView, R.id.txtStatus, "approved");
        click(all, R.id.recyclerView, R.id.btnDetail);
        IzinDetailActivity byAdmin = nextActivity(IzinDetailActivity.class);
        waitUntil("detail", () -> shown(byAdmin, R.id.txtApprover).equals("Diproses oleh: Budi Santoso"));
        assertEquals(View.GONE, byAdmin.findViewById(R.id.btnApprove).getVisibility());
        byAdmin.findViewById(R.id.btnHapus).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("detail closed", byAdmin::isFinishing);
        // Deleting the approved request leaves PEG001 with no approved dates in the store.
        assertTrue(server.store().izin.approvedDates("PEG001").isEmpty());
    }
}
