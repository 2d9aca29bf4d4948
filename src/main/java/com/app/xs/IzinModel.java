package com.app.xs;

public class IzinModel {
    public String izin_id;
    // --- Info Pegawai ---
    public String nip;
    public String nama_lengkap;
    public String divisi_nama; // Untuk Filter Spinner
    public String jabatan_nama;
    public String lokasi_nama; // Untuk Filter Spinner

    // --- Detail Izin ---
    public String tanggal_mulai;
    public String tanggal_selesai;
    public String jenis;
    public String keterangan;
    public String status;
    public String lampiran;

    // Jumlah dari backend
    public int jumlah;

    // --- High Level Approval ---
    public static class Updater {
        public String nama_lengkap;
    }

    // Ini buat nyimpen "siapa yang approve/reject"
    public Updater updater;

    // Salinan nama updater
    public String updater_nama_lengkap;
}
