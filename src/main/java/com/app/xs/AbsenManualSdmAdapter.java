/*
 * Renders each AbsenModel in the list it is given as one row of item_absen_manual_row, showing "-"
 * for null fields. The list is the caller's own instance, so the activity changes it in place and
 * then calls notifyDataSetChanged. Approve and reject buttons appear only for a "pending" status,
 * compared case-insensitively, and pass the row's absen_manual_id to the OnAbsenActionListener.
 * Tapping the row or its detail button opens AbsenManualDetailActivity with that id as the extra
 * "id".
 */
package com.app.xs;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AbsenManualSdmAdapter
        extends RecyclerView.Adapter<AbsenManualSdmAdapter.ViewHolder> {

    /**
     * Held by reference, not copied; getItemCount reads its current size on each call.
     */
    private List<AbsenModel> dataList;
    private OnAbsenActionListener actionListener;

    public AbsenManualSdmAdapter(List<AbsenModel> dataList, OnAbsenActionListener listener) {
        this.dataList = dataList;
        this.actionListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_absen_manual_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Only null becomes "-"; empty strings from parsing show as blank text.
        AbsenModel model = dataList.get(position);

        // Bind data
        holder.txtNama.setText(model.nama_lengkap != null ? model.nama_lengkap : "-");
        holder.txtNip.setText(model.nip != null ? model.nip : "-");
        holder.txtDivisi.setText(model.divisi_nama != null ? model.divisi_nama : "-");
        holder.txtJabatan.setText(model.jabatan_nama != null ? model.jabatan_nama : "-");
        holder.txtLokasi.setText(model.lokasi_nama != null ? model.lokasi_nama : "-");
        holder.txtTanggal.setText(model.tanggal != null ? model.tanggal : "-");
        holder.txtJam.setText((model.jam_masuk != null ? model.jam_masuk : "-") +
                " - " + (model.jam_pulang != null ? model.jam_pulang : "-"));
        holder.txtAlasan.setText(model.alasan != null ? model.alasan : "-");
        holder.txtStatus.setText(model.status != null ? model.status : "-");

        // Tombol Approve / Reject hanya tampil jika status pending
        holder.btnApprove.setVisibility("pending".equalsIgnoreCase(model.status) ? View.VISIBLE : View.GONE);
        holder.btnReject.setVisibility("pending".equalsIgnoreCase(model.status) ? View.VISIBLE : View.GONE);

        // Approve
        holder.btnApprove.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onApprove(model.absen_manual_id);
            }
        });

        // Reject
        holder.btnReject.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onReject(model.absen_manual_id);
            }
        });

        // Klik item atau tombol Detail
        View.OnClickListener detailClick = v -> {
            Context context = v.getContext();
            Intent intent = new Intent(context, AbsenManualDetailActivity.class);
            intent.putExtra("id", model.absen_manual_id);
            context.startActivity(intent);
        };

        holder.itemView.setOnClickListener(detailClick);
        holder.btnDetail.setVisibility(View.VISIBLE);
        holder.btnDetail.setOnClickListener(detailClick);

    }

    @Override
    public int getItemCount() {
        return dataList != null ? dataList.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtNama, txtNip, txtDivisi, txtJabatan, txtLokasi,
                txtTanggal, txtJam, txtAlasan, txtStatus;
        Button btnApprove, btnReject, btnDetail;

        public ViewHolder(View itemView) {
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

    // Interface listener untuk approve / reject
    public interface OnAbsenActionListener {
        /**
         * Receives the row's server id; the activity maps it to the approve or reject endpoint.
         */
        void onApprove(int absenManualId);
        void onReject(int absenManualId);
    }

}
