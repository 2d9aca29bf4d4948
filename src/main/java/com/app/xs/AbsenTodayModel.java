/*
 * Plain holder of seven public String fields, all null until assigned; it has no methods.
 */
package com.app.xs;

public class AbsenTodayModel {
    public String nip;
    public String nama;
    public String jabatan;
    public String divisi_nama;
    public String jam_in;
    public String jam_out;
    public String lokasi_nama;
}
