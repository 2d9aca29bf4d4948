/*
 * Plain data holder for one overtime request: id, employee and organisation names, date and time
 * span, hours, title, note, status, creator and updater fields.
 */
package com.app.xs;

public class LemburModel {

    public int overtime_id;

    public String nip;
    public String nama_lengkap;
    public String divisi_nama;
    public String jabatan_nama;
    public String lokasi_nama;

    public String tanggal_in;
    public String tanggal_out;

    public String jam_in;
    public String jam_out;

    public double jumlah_jam;

    public String overtime;

    public String keterangan;

    public String status;

    public String created_by;
    public String updated_by;

    // nama updater
    public String updater_nama;
}
