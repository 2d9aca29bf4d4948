/*
 * Holds one employee's attendance summary: identity, per-day rows, status counts and totals. The
 * three total fields are ready-made display text, while totalLemburJam is a plain integer count.
 */
package com.app.xs;

import java.util.List;

public class RekapAbsenUser {
    public User user;
    public List<Row> rows;
    public StatusCounter statusCounter;
    public String totalJamKerjaDisplay;
    public String totalKurangJamDisplay;
    public String totalTerlambatDisplay;
    public int totalLemburJam;

    public static class User {
        public String nama_lengkap;
        public String nip;
        public Divisi divisi;
        public Jabatan jabatan;
        public String status_shift;
    }
    public static class Divisi { public String nama; }
    public static class Jabatan { public String nama; }

    public static class Row {
        public String tgl;
        public String hari;
        public String masuk;
        public String pulang;
        public String terlambat;
        public String shift;
        public String jumlah_jam;
        public String status;
        public String tipeAbsen;
        public String keterangan;
        public String kurang_jam;
    }

    /**
     * One integer tally for each attendance status.
     */
    public static class StatusCounter {
        public int Hadir, Izin, Cuti, Alpa, DTL1, Lembur;
    }
}
