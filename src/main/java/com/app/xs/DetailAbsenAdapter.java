/*
 * Shows one attendance recap row per list item, copying each RekapRow field as text into its own
 * column. The list is kept as passed, so the owner must notify the adapter after changing it.
 */
package com.app.xs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class DetailAbsenAdapter extends RecyclerView.Adapter<DetailAbsenAdapter.ViewHolder> {
    /**
     * Held by reference and must not be null, since getItemCount calls size on it directly.
     */
    List<RekapAbsenFragment.RekapAbsenUser.RekapRow> rows;

    public DetailAbsenAdapter(List<RekapAbsenFragment.RekapAbsenUser.RekapRow> rows) {
        this.rows = rows;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detail_absen_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RekapAbsenFragment.RekapAbsenUser.RekapRow row = rows.get(position);
        holder.txtTanggal.setText(row.tgl);
        holder.txtHari.setText(row.hari);
        holder.txtJamIn.setText(row.masuk);
        holder.txtJamOut.setText(row.pulang);
        holder.txtTerlambat.setText(row.terlambat);
        holder.txtShift.setText(row.shift);
        holder.txtJmlJam.setText(row.jumlah_jam);
        holder.txtStatus.setText(row.status);
        // Only tipeAbsen is guarded, so a null value shows as an empty cell; the other fields go
        // to setText as they are.
        holder.txtTipe.setText(row.tipeAbsen == null ? "" : row.tipeAbsen);
        // Stripes the rows by position: 0 is white, 1 light gray, 2 white again. Both branches set
        // a color because recycled rows would otherwise keep their previous background.
        if (position % 2 == 1) {
            holder.itemView.setBackgroundColor(0xFFF2F4F7); 
        } else {
            holder.itemView.setBackgroundColor(0xFFFFFFFF); 
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Looks up every cell once per inflated row, so binding does no view searches.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        MultiSyncHorizontalScrollView dataScroll;
        TextView txtTanggal, txtHari, txtJamIn, txtJamOut, txtTerlambat, txtShift, txtJmlJam, txtStatus, txtTipe;
        public ViewHolder(View itemView) {
            super(itemView);
            txtTanggal = itemView.findViewById(R.id.txtTanggal);
            txtHari = itemView.findViewById(R.id.txtHari);
            txtJamIn = itemView.findViewById(R.id.txtJamIn);
            txtJamOut = itemView.findViewById(R.id.txtJamOut);
            txtTerlambat = itemView.findViewById(R.id.txtTerlambat);
            txtShift = itemView.findViewById(R.id.txtShift);
            txtJmlJam = itemView.findViewById(R.id.txtJmlJam);
            txtStatus = itemView.findViewById(R.id.txtStatus);
            txtTipe = itemView.findViewById(R.id.txtTipe);
            dataScroll = itemView.findViewById(R.id.dataScroll);
        }
    }
}
