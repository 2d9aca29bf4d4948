/*
 * Renders each AbsenModel as a table row and shows "-" for null fields. Approve and reject buttons
 * appear only for pending requests, and their clicks go to the listener. Tapping the row or its
 * detail button opens AbsenManualDetailActivity with the request id. The list is held by
 * reference, so the owner changes it and then calls notifyDataSetChanged.
 */
package com.app.xs;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AbsenManualSupervisorAdapter extends RecyclerView.Adapter<AbsenManualSupervisorAdapter.ViewHolder> {

    /**
     * Shared with the owning activity and not copied; the adapter never changes it.
     */
    private List<AbsenModel> dataList;
    private OnAbsenActionListener actionListener;

    /**
     * Both callbacks receive the request's absen_manual_id, not the adapter position.
     */
    public interface OnAbsenActionListener {
        void onApprove(int id);
        void onReject(int id);
    }

    // Konstruktor
    public AbsenManualSupervisorAdapter(List<AbsenModel> dataList, OnAbsenActionListener actionListener) {
        this.dataList = dataList;
        this.actionListener = actionListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_absen_manual_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The row object is captured by the click lambdas. Because listeners are set on every
        // bind, a recycled holder never keeps a previous row's id.
        AbsenModel m = dataList.get(position);

        // Binding data
        holder.txtNama.setText(m.nama_lengkap != null ? m.nama_lengkap : "-");
        holder.txtNip.setText(m.nip != null ? m.nip : "-");
        holder.txtDivisi.setText(m.divisi_nama != null ? m.divisi_nama : "-");
        holder.txtJabatan.setText(m.jabatan_nama != null ? m.jabatan_nama : "-");
        holder.txtLokasi.setText(m.lokasi_nama != null ? m.lokasi_nama : "-");
        holder.txtTanggal.setText(m.tanggal != null ? m.tanggal : "-");
        // Shown as "in - out". Values loaded as "" stay empty, so a missing jam_pulang with
        // jam_masuk "08:00" renders "08:00 - ".
        holder.txtJam.setText((m.jam_masuk != null ? m.jam_masuk : "-") + " - " + (m.jam_pulang != null ? m.jam_pulang : "-"));
        holder.txtAlasan.setText(m.alasan != null ? m.alasan : "-");
        holder.txtStatus.setText(m.status != null ? m.status : "-");

        // Tombol Approve / Reject hanya tampil jika status pending
        boolean isPending = "pending".equalsIgnoreCase(m.status);
        // The check ignores case, and a null status counts as not pending. Visibility is set both
        // ways because recycled holders can carry the other state.
        holder.btnApprove.setVisibility(isPending ? View.VISIBLE : View.GONE);
        holder.btnReject.setVisibility(isPending ? View.VISIBLE : View.GONE);

        holder.btnApprove.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onApprove(m.absen_manual_id);
        });
        holder.btnReject.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onReject(m.absen_manual_id);
        });

        // ================= Detail Button =================
        holder.itemView.setOnClickListener(v -> {
            // Row taps and the detail button start the same screen with the int extra "id".
            Intent intent = new Intent(v.getContext(), AbsenManualDetailActivity.class);
            intent.putExtra("id", m.absen_manual_id);
            v.getContext().startActivity(intent);
        });


        holder.btnDetail.setVisibility(View.VISIBLE);
        holder.btnDetail.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), AbsenManualDetailActivity.class);
            intent.putExtra("id", m.absen_manual_id);
            v.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return dataList != null ? dataList.size() : 0;
    }

    // ViewHolder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNama, txtNip, txtDivisi, txtJabatan, txtLokasi, txtTanggal, txtJam, txtAlasan, txtStatus;
        Button btnApprove, btnReject, btnDetail;

        /**
         * Each view is looked up once per holder and reused across binds.
         */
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
}
