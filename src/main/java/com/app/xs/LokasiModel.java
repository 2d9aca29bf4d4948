package com.app.xs;

import java.util.List;

/**
 * Work location: a main point with its radius, plus optional extra points, each with its own
 * radius.
 */
public class LokasiModel {

    public int id;
    public String nama;
    public double lat;
    public double lng;
    public double radius; // <-- ini radius utama
    public String status;

    public List<KoordinatTambahan> koordinat_tambahan;

    public static class KoordinatTambahan {
        public int id;
        public double lat;    // <-- utk koordinat tambahan
        public double lng;    // <-- utk koordinat tambahan
        public double radius; // <-- utk koordinat tambahan
    }
}
