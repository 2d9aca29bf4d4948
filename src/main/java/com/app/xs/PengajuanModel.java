/*
 * Plain holder for one request record, with public string fields and no logic.
 */
package com.app.xs;

public class PengajuanModel {
    public String id;
    public String jenis;
    public String nama_lengkap;
    public String nip;
    public String tanggal_mulai;
    public String tanggal_selesai;
    public String alasan;
    public String status;
}
