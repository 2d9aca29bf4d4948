/*
 * Binds each daily attendance row to a card of labelled text: the date with its weekday, status,
 * clock-in and clock-out times, hours worked and attendance type. The row list is kept by
 * reference, and getItemCount reads its size on each call.
 */
package com.app.xs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class RekapAbsenHarianAdapter extends RecyclerView.Adapter<RekapAbsenHarianAdapter.ViewHolder> {

    Context ctx;
    List<RekapAbsenFragment.RekapAbsenUser.RekapRow> rows;

    public RekapAbsenHarianAdapter(Context c, List<RekapAbsenFragment.RekapAbsenUser.RekapRow> d) {
        this.ctx = c;
        this.rows = d;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_rekap_harian, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int pos) {
        RekapAbsenFragment.RekapAbsenUser.RekapRow d = rows.get(pos);
        // Date and weekday are joined as tgl followed by hari in parentheses, e.g. tgl 01-05 with
        // hari Senin gives "01-05 (Senin)".
        holder.txtTanggal.setText(d.tgl + " (" + d.hari + ")");
        holder.txtStatus.setText("Status: " + d.status);
        holder.txtClockIn.setText("Clock In: " + d.masuk);
        holder.txtClockOut.setText("Clock Out: " + d.pulang);
        holder.txtJamKerja.setText("Work Hour: " + d.jumlah_jam);
        // Unlike RekapRowAdapter, tipeAbsen is not checked here, so a null value prints as "Tipe:
        // null".
        holder.txtTipe.setText("Tipe: " + d.tipeAbsen);
    }

    @Override
    public int getItemCount() { return rows.size(); }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtTanggal, txtStatus, txtClockIn, txtClockOut, txtJamKerja, txtTipe;
        public ViewHolder(View v) {
            super(v);
            txtTanggal = v.findViewById(R.id.txtTanggal);
            txtStatus = v.findViewById(R.id.txtStatus);
            txtClockIn = v.findViewById(R.id.txtClockIn);
            txtClockOut = v.findViewById(R.id.txtClockOut);
            txtJamKerja = v.findViewById(R.id.txtJamKerja);
            txtTipe = v.findViewById(R.id.txtTipe);
        }
    }
}
