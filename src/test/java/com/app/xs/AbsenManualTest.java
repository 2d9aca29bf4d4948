/*
 * Robolectric tests that drive manual attendance requests end to end against a stub server whose
 * store the tests seed and inspect directly. A pinned server clock makes KEMARIN the server's
 * yesterday. Helpers open the own list from the dashboard shortcut, find form dialogs by tag once
 * their data has loaded, and read list cells by adapter position. Each test then checks both the
 * screen and the store. Role tests log out by clearing the session and log in again as supervisor
 * or manager to approve or reject.
 */
package com.app.xs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import stubserver.AbsenManualApi.Pengajuan;
import stubserver.Store;

/** Manual attendance requests: the employee's list and form, the detail screen and the approvers' tables. */
public class AbsenManualTest extends AppTest {

    /** The day before the server's fixed day. */
    private static final LocalDate KEMARIN = LocalDate.of(2025, 3, 3);

    /**
     * Pinning the store's clock before every test keeps today and yesterday the same on every run,
     * whatever the machine's date.
     */
    @Before
    public void fixTheDay() {
        // Tuesday 4 March 2025, 09:00 WIB.
        server.store().setClock(Clock.fixed(Instant.parse("2025-03-04T02:00:00Z"), Store.ZONE));
    }

    private Pengajuan pending() {
        // A pending request for yesterday owned by PEG001, created straight in the store without
        // going through the app.
        return server.store().absenManual.add("PEG001", KEMARIN, "08:00", "17:00", "Lupa absen");
    }

    /** The own list, once its reply has landed. */
    private AbsenManualIndexFragment presensi(MainActivity main) {
        main.findViewById(R.id.shortcutPresensi).performClick();
        // Idling the main looper lets the click's fragment transaction commit before the container
        // is queried.
        shadowOf(Looper.getMainLooper()).idle();
        AbsenManualIndexFragment list = (AbsenManualIndexFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Waits for the list's progress bar to be hidden, meaning its first load has ended.
        waitUntil("own list", () -> list.progressBar.getVisibility() == View.GONE);
        return list;
    }

    /** The form dialog with the given tag, once its jam kerja spinner is filled. */
    private AbsenManualFormFragmen form(MainActivity main, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        AbsenManualFormFragmen form = (AbsenManualFormFragmen) main.getSupportFragmentManager().findFragmentByTag(tag);
        Spinner jamKerja = form.requireView().findViewById(R.id.spinnerJamKerja);
        // A selected item exists only once the spinner has data, which marks the form as ready for
        // input.
        waitUntil("jam kerja", () -> jamKerja.getSelectedItem() != null);
        return form;
    }

    private static void set(Fragment f, int id, String text) {
        ((EditText) f.requireView().findViewById(id)).setText(text);
    }

    private static void click(Fragment f, int id) {
        f.requireView().findViewById(id).performClick();
    }

    /** View {@code id} of row i of a list, or null while that row is not bound. */
    private static View cell(View root, int list, int i, int id) {
        // findViewHolderForAdapterPosition returns null for rows not yet laid out, so callers poll
        // with waitUntil instead of failing.
        RecyclerView.ViewHolder h = ((RecyclerView) root.findViewById(list)).findViewHolderForAdapterPosition(i);
        return h == null ? null : h.itemView.findViewById(id);
    }

    private static String text(View root, int list, int i, int id) {
        View v = cell(root, list, i, id);
        // An unbound row reads as empty text, so equality checks inside waitUntil simply keep
        // waiting.
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    private void logout() {
        // commit writes synchronously, so the next login starts from an empty session.
        app.getSharedPreferences("app_session", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private static void confirm() {
        // Taps the positive button of the most recent platform AlertDialog, the kind the delete
        // confirmations use here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void forgottenCheckOutIsRequestedInOutAndListedAsPending() {
        // A check-in at 08:05 yesterday with no check-out, so the form has a time to pre-fill.
        server.store().absen.addRecord("PEG001", KEMARIN, LocalTime.of(8, 5), "in");
        MainActivity main = login("andi", "andi123");
        AbsenManualIndexFragment list = presensi(main);
        click(list, R.id.btnAjukan);
        AbsenManualFormFragmen form = form(main, "AbsenManualDialog");
        click(form, R.id.edtTanggal);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero based, hence getMonthValue() - 1.
        picker.updateDate(KEMARIN.getYear(), KEMARIN.getMonthValue() - 1, KEMARIN.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText masuk = form.requireView().findViewById(R.id.edtJamMasuk);
        waitUntil("pre-fill from the check-in", () -> "08:05".equals(masuk.getText().toString()));
        // The jam pulang field starts hidden and shows only after in-out mode is chosen below.
        assertEquals(View.GONE, form.requireView().findViewById(R.id.layoutJamPulang).getVisibility());

        click(form, R.id.rbModeInOut);
        set(form, R.id.edtJamPulang, "17:00");
        set(form, R.id.edtAlasan, "Lupa absen pulang");
        click(form, R.id.btnKirim);
        // Checked right after the click and before the reply arrives, so a double tap cannot send
        // twice.
        assertFalse("no second send while the first is in flight", form.requireView().findViewById(R.id.btnKirim).isEnabled());
        waitForToast("Berhasil diajukan!");
        View root = list.requireView();
        waitUntil("listed", () -> text(root, R.id.rvRiwayat, 0, R.id.txtStatus).equals("Status: pending"));
        // The list shows times with seconds: the pre-filled 08:05 appears as 08:05:00 and the
        // typed 17:00 as 17:00:00.
        assertEquals("Masuk: 08:05:00, Pulang: 17:00:00", text(root, R.id.rvRiwayat, 0, R.id.txtJam));
        Pengajuan p = server.store().absenManual.requests().get(0);
        assertEquals("in-out", p.mode);
        assertEquals(KEMARIN, p.tanggal);
        // Submitting also notifies SPV001 with a link to the new request's detail page.
        assertEquals("/absen-manual/detail/" + p.id, server.store().notifications("SPV001").get(0).link);
    }

    @Test
    public void editingTurnsTheRequestIntoCheckInOnly() {
        Pengajuan p = pending();
        MainActivity main = login("andi", "andi123");
        View root = presensi(main).requireView();
        waitUntil("listed", () -> cell(root, R.id.rvRiwayat, 0, R.id.btnEdit) != null);
        cell(root, R.id.rvRiwayat, 0, R.id.btnEdit).performClick();
        AbsenManualFormFragmen form = form(main, "EditDialog");
        click(form, R.id.rbModeIn);
        set(form, R.id.edtAlasan, "Lupa absen masuk");
        click(form, R.id.btnKirim);
        waitForToast("Berhasil diupdate!");
        waitUntil("reloaded", () -> text(root, R.id.rvRiwayat, 0, R.id.txtAlasan).equals("Alasan: Lupa absen masuk"));
        // Still the same single request object, so the edit updated it in place instead of
        // creating a second one.
        assertEquals(List.of(p), server.store().absenManual.requests());
        assertEquals("in", p.mode);
        // Switching to check-in-only mode clears the stored check-out time.
        assertNull(p.jamPulang);
    }

    @Test
    public void deletingRemovesTheRequest() {
        pending();
        View root = presensi(login("andi", "andi123")).requireView();
        waitUntil("listed", () -> cell(root, R.id.rvRiwayat, 0, R.id.btnDelete) != null);
        cell(root, R.id.rvRiwayat, 0, R.id.btnDelete).performClick();
        confirm();
        waitForToast("Dihapus");
        RecyclerView rv = root.findViewById(R.id.rvRiwayat);
        // The list is reloaded from the server, so an empty adapter shows the removal reached the
        // screen.
        waitUntil("empty list", () -> rv.getAdapter().getItemCount() == 0);
        assertTrue(server.store().absenManual.requests().isEmpty());
    }

    @Test
    public void anApprovedRequestIsNotDeleted() {
        Pengajuan p = pending();
        View root = presensi(login("andi", "andi123")).requireView();
        waitUntil("listed", () -> cell(root, R.id.rvRiwayat, 0, R.id.btnDelete) != null);
        // Changed in the store after the list loaded, so the row still offers delete and the
        // refusal has to come from the server.
        p.status = "approved"; // meanwhile, by the supervisor
        cell(root, R.id.rvRiwayat, 0, R.id.btnDelete).performClick();
        confirm();
        waitForToast("Gagal hapus");
        assertEquals(List.of(p), server.store().absenManual.requests());
    }

    @Test
    public void anEmptyReasonIsRefusedByTheForm() {
        MainActivity main = login("andi", "andi123");
        click(presensi(main), R.id.btnAjukan);
        AbsenManualFormFragmen form = form(main, "AbsenManualDialog");
        set(form, R.id.edtTanggal, KEMARIN.toString());
        set(form, R.id.edtJamMasuk, "08:00");
        set(form, R.id.edtJamPulang, "17:00");
        click(form, R.id.btnKirim);
        // The refusal appears as an error on the reason field, not as a toast.
        assertEquals("Alasan harus diisi!", ((EditText) form.requireView().findViewById(R.id.edtAlasan)).getError().toString());
        // Drains queued main-thread work before checking that nothing reached the store.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.store().absenManual.requests().isEmpty());
    }

    @Test
    public void theDetailShowsTheRequestAndOpensItsProof() throws Exception {
        MainActivity main = login("andi", "andi123");
        AbsenManualIndexFragment list = presensi(main);
        click(list, R.id.btnAjukan);
        AbsenManualFormFragmen form = form(main, "AbsenManualDialog");
        set(form, R.id.edtTanggal, KEMARIN.toString());
        set(form, R.id.edtJamMasuk, "08:00");
        set(form, R.id.edtJamPulang, "17:00");
        set(form, R.id.edtAlasan, "Lupa absen");
        byte[] photo = {1, 2, 3, 4};
        File bukti = File.createTempFile("bukti", ".jpg");
        Files.write(bukti.toPath(), photo);
        // Feeds the picker result directly, as if request 101 had returned the chosen photo's Uri.
        form.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bukti)));
        click(form, R.id.btnKirim);
        waitForToast("Berhasil diajukan!");
        View root = list.requireView();
        waitUntil("listed", () -> cell(root, R.id.rvRiwayat, 0, R.id.btnDetail) != null);
        cell(root, R.id.rvRiwayat, 0, R.id.btnDetail).performClick();

        AbsenManualDetailActivity detail = nextActivity(AbsenManualDetailActivity.class);
        TextView status = detail.findViewById(R.id.txtStatus);
        waitUntil("detail", () -> status.getText().toString().equals("Status: pending"));
        assertEquals("Nama: Andi Pratama", ((TextView) detail.findViewById(R.id.txtNama)).getText().toString());
        // For the owner of a pending request, delete is offered and approval is not.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnHapus).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.btnApprove).getVisibility());
        detail.findViewById(R.id.btnDownloadBukti).performClick();
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewed URL is STORAGE_URL plus the stored path, so stripping the prefix fetches the
        // uploaded bytes to compare with the photo.
        assertArrayEquals(photo, server.store().file(view.getDataString().substring(Store.STORAGE_URL.length())));
    }

    @Test
    public void supervisorApprovesItsDivisionsRequestAndThePegawaiSeesItApproved() {
        // A request from a different division, which the supervisor's table must not list.
        server.store().absenManual.add("PEG002", KEMARIN, "07:00", "15:00", "Lupa absen"); // another division
        MainActivity main = login("andi", "andi123");
        click(presensi(main), R.id.btnAjukan);
        AbsenManualFormFragmen form = form(main, "AbsenManualDialog");
        set(form, R.id.edtTanggal, KEMARIN.toString());
        set(form, R.id.edtJamMasuk, "08:00");
        set(form, R.id.edtJamPulang, "17:00");
        set(form, R.id.edtAlasan, "Lupa absen");
        click(form, R.id.btnKirim);
        waitForToast("Berhasil diajukan!");

        logout();
        login("supervisor", "supervisor123").findViewById(R.id.shortcutPresensiPegawai).performClick();
        View table = nextActivity(AbsenManualSupervisorActivity.class).getWindow().getDecorView();
        waitUntil("Andi's request", () -> text(table, R.id.recyclerView, 0, R.id.txtNama).equals("Andi Pratama"));
        // Only one row, so the other division's request was filtered out.
        assertEquals(1, ((RecyclerView) table.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        cell(table, R.id.recyclerView, 0, R.id.btnApprove).performClick();
        waitUntil("approved", () -> text(table, R.id.recyclerView, 0, R.id.txtStatus).equals("approved"));
        // Approval writes the requested 08:00 check-in into the attendance records for that day.
        assertEquals(LocalTime.of(8, 0), server.store().absen.jamIn("PEG001", KEMARIN));

        logout();
        View root = presensi(login("andi", "andi123")).requireView();
        waitUntil("approved in the own list", () -> text(root, R.id.rvRiwayat, 0, R.id.txtStatus).equals("Status: approved"));
        // Once approved, the own list hides the delete button.
        assertEquals(View.GONE, cell(root, R.id.rvRiwayat, 0, R.id.btnDelete).getVisibility());
        assertEquals("Absen Manual Disetujui", server.store().notifications("PEG001").get(0).title);
    }

    @Test
    public void managerRejectsFromTheDetailScreen() {
        Pengajuan p = pending();
        login("manager", "manager123").findViewById(R.id.shortcutPresensiPegawai).performClick();
        // Managers reach the requests through their own table activity.
        View table = nextActivity(AbsenManualManagerActivity.class).getWindow().getDecorView();
        waitUntil("Andi's request", () -> cell(table, R.id.recyclerView, 0, R.id.btnDetail) != null);
        cell(table, R.id.recyclerView, 0, R.id.btnDetail).performClick();
        AbsenManualDetailActivity detail = nextActivity(AbsenManualDetailActivity.class);
        waitUntil("buttons", () -> detail.findViewById(R.id.btnReject).getVisibility() == View.VISIBLE);
        // An approver sees reject but not the owner's delete button.
        assertEquals(View.GONE, detail.findViewById(R.id.btnHapus).getVisibility());
        // The reject confirmation is an androidx AlertDialog, so it is fetched through
        // ShadowDialog instead of the confirm helper.
        detail.findViewById(R.id.btnReject).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The detail screen finishes itself once the rejection succeeds.
        waitUntil("closed", detail::isFinishing);
        assertEquals("rejected", p.status);
        // The store records the manager's nip as the one who decided.
        assertEquals("MGR001", p.updaterNip);
        assertEquals("Absen Manual Ditolak", server.store().notifications("PEG001").get(0).title);
    }
}
