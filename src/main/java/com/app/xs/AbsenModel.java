/*
 * Public, mutable data holder for one manual attendance request and its user's details; string
 * fields stay null until assigned.
 */
package com.app.xs;

public class AbsenModel {

    // Primary key
    public int absen_manual_id;

    // Data user (relasi)
    public String nip;
    public String nama_lengkap;
    public String divisi_nama;
    public String jabatan_nama;
    public String lokasi_nama;

    // Data utama
    public String tanggal;
    public String jam_masuk;
    public String jam_pulang;
    public String alasan;
    public String status;

    // Extra data
    public String jam_kerja_id;
    public String file_bukti;
    public String updater_nama;
}
