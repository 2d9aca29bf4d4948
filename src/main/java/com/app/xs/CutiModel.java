/*
 * Mutable holder for one leave request, filled field by field by the parsing code; the nested
 * Approver holds only the approver's full name.
 */
package com.app.xs;

public class CutiModel {
    public String cuti_id;        // ID unik (dipakai untuk approve/reject)
    public String nip;
    public String nama_lengkap;
    public String divisi_nama;
    public String jabatan_nama;
    public String lokasi_nama;
    public String tanggal_mulai;
    public String tanggal_selesai;
    public String jenis;
    public String keterangan;
    public String status;
    public int jumlah;
    public Approver approver;

    public static class Approver {
        public String nama_lengkap;
    }
}
