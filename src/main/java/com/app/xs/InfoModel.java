/*
 * Plain data holder for one announcement, with public fields only.
 */
package com.app.xs;

public class InfoModel {
    public int info_id;
    public String judul;
    public String konten;
    public String gambar_url;
    public String dokumen_url;
    public String publish_by;
    public String created_at;
}
