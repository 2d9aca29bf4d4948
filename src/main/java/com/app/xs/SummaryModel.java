/*
 * Plain holder for three public integer counts, with no behavior.
 */
package com.app.xs;

public class SummaryModel {
    public int total_hadir;
    public int total_pegawai;
    public int total_belum_absen;
}
