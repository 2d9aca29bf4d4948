/*
 * Binds each AbsenModel in a list owned by the caller to a table row, printing "-" for null
 * fields. Approve and reject buttons appear only for pending rows and report the row id through
 * OnAbsenActionListener. Tapping the row or its detail button opens AbsenManualDetailActivity with
 * that id. The adapter keeps a reference to the caller's list rather than a copy, so the caller
 * changes that list and then notifies the adapter.
 */
package com.app.xs;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AbsenManualManagerAdapter extends RecyclerView.Adapter<AbsenManualManagerAdapter.ViewHolder> {
    /**
     * The caller's list itself; any change to it must be followed by a notify call before the
     * RecyclerView lays out again.
     */
    private List<AbsenModel> dataList;
    private OnAbsenActionListener actionListener;

    public AbsenManualManagerAdapter(List<AbsenModel> dataList, OnAbsenActionListener actionListener) {
        this.dataList = dataList;
        this.actionListener = actionListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_absen_manual_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AbsenModel item = dataList.get(position);
        holder.txtNama.setText(item.nama_lengkap != null ? item.nama_lengkap : "-");
        holder.txtNip.setText(item.nip != null ? item.nip : "-");
        holder.txtDivisi.setText(item.divisi_nama != null ? item.divisi_nama : "-");
        holder.txtJabatan.setText(item.jabatan_nama != null ? item.jabatan_nama : "-");
        holder.txtLokasi.setText(item.lokasi_nama != null ? item.lokasi_nama : "-");
        holder.txtTanggal.setText(item.tanggal != null ? item.tanggal : "-");
        holder.txtJam.setText((item.jam_masuk != null ? item.jam_masuk : "-") + " - " + (item.jam_pulang != null ? item.jam_pulang : "-"));
        holder.txtAlasan.setText(item.alasan != null ? item.alasan : "-");
        holder.txtStatus.setText(item.status != null ? item.status : "-");

        // Only status "pending", in any case, shows the buttons, and a null status hides them.
        // Visibility is set both ways on every bind because holders are recycled between rows.
        holder.btnApprove.setVisibility("pending".equalsIgnoreCase(item.status) ? View.VISIBLE : View.GONE);
        holder.btnReject.setVisibility("pending".equalsIgnoreCase(item.status) ? View.VISIBLE : View.GONE);

        // Listeners are reattached on every bind and capture this row's item, so a recycled holder
        // never reports an earlier row's id; with a null listener, a tap does nothing.
        holder.btnApprove.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onApprove(item.absen_manual_id);
        });
        holder.btnReject.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onReject(item.absen_manual_id);
        });

        // Klik baris pindah ke detail
        holder.itemView.setOnClickListener(v -> {
            Context context = v.getContext();
            Intent intent = new Intent(context, AbsenManualDetailActivity.class);
            intent.putExtra("id", item.absen_manual_id);
            context.startActivity(intent);
        });
        holder.btnDetail.setVisibility(View.VISIBLE);
        holder.btnDetail.setOnClickListener(v -> {
            Context context = v.getContext();
            Intent intent = new Intent(context, AbsenManualDetailActivity.class);
            intent.putExtra("id", item.absen_manual_id);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return dataList != null ? dataList.size() : 0;
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding only sets their values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNama, txtNip, txtDivisi, txtJabatan, txtLokasi, txtTanggal, txtJam, txtAlasan, txtStatus;
        Button btnApprove, btnReject, btnDetail;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtNama = itemView.findViewById(R.id.txtNama);
            txtNip = itemView.findViewById(R.id.txtNip);
            txtDivisi = itemView.findViewById(R.id.txtDivisi);
            txtJabatan = itemView.findViewById(R.id.txtJabatan);
            txtLokasi = itemView.findViewById(R.id.txtLokasi);
            txtTanggal = itemView.findViewById(R.id.txtTanggal);
            txtJam = itemView.findViewById(R.id.txtJam);
            txtAlasan = itemView.findViewById(R.id.txtAlasan);
            txtStatus = itemView.findViewById(R.id.txtStatus);
            btnApprove = itemView.findViewById(R.id.btnApprove);
            btnReject = itemView.findViewById(R.id.btnReject);
            btnDetail = itemView.findViewById(R.id.btnDetail);
        }
    }

    /**
     * Both callbacks receive the row's absen_manual_id and fire only from the buttons of pending
     * rows.
     */
    public interface OnAbsenActionListener {
        void onApprove(int absenManualId);
        void onReject(int absenManualId);
    }
}
