/*
 * Renders each AbsenModel from the list it was given as one table row, showing "-" for null fields
 * and offering approve and reject buttons only for pending requests. Button taps go to an
 * OnAbsenActionListener together with the row's absen_manual_id. A tap on the row or on its detail
 * button opens AbsenManualDetailActivity with that id as the "id" extra. The list is kept by
 * reference, so the owner changes it in place and calls a notify method to refresh.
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

public class AbsenManualItAdapter extends RecyclerView.Adapter<AbsenManualItAdapter.ViewHolder> {

    /**
     * This is the caller's own list, not a copy; its size and contents at bind time decide what is
     * shown.
     */
    private List<AbsenModel> dataList;
    private OnAbsenActionListener actionListener;

    /**
     * Callback for the two row actions; implementations receive the absen_manual_id of the tapped
     * row.
     */
    public interface OnAbsenActionListener {
        void onApprove(int absenId);
        void onReject(int absenId);
    }

    public AbsenManualItAdapter(List<AbsenModel> dataList, OnAbsenActionListener listener) {
        this.dataList = dataList;
        this.actionListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_absen_manual_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // The holder may be a recycled one, so every text, visibility and click listener below is
        // set again on each bind.
        AbsenModel data = dataList.get(position);

        holder.txtNama.setText(data.nama_lengkap != null ? data.nama_lengkap : "-");
        holder.txtNip.setText(data.nip != null ? data.nip : "-");
        holder.txtDivisi.setText(data.divisi_nama != null ? data.divisi_nama : "-");
        holder.txtJabatan.setText(data.jabatan_nama != null ? data.jabatan_nama : "-");
        holder.txtLokasi.setText(data.lokasi_nama != null ? data.lokasi_nama : "-");

        holder.txtTanggal.setText(data.tanggal != null ? data.tanggal : "-");

        // Jam Masuk - Pulang
        String jam = (data.jam_masuk != null ? data.jam_masuk : "-")
                + " - "
                + (data.jam_pulang != null ? data.jam_pulang : "-");

        holder.txtJam.setText(jam);

        holder.txtAlasan.setText(data.alasan != null ? data.alasan : "-");
        holder.txtStatus.setText(data.status != null ? data.status : "-");

        // Tombol Approve & Reject hanya muncul saat status pending
        boolean pending = "pending".equalsIgnoreCase(data.status);

        // Both visibility states are set explicitly, because a recycled holder can carry visible
        // buttons from a pending row into one that is not pending.
        holder.btnApprove.setVisibility(pending ? View.VISIBLE : View.GONE);
        holder.btnReject.setVisibility(pending ? View.VISIBLE : View.GONE);

        // Listener tombol approve
        holder.btnApprove.setOnClickListener(v -> {
            // With a null listener the tap does nothing. The lambda captures the record from this
            // bind, so the id sent belongs to the row as it was displayed.
            if (actionListener != null) {
                actionListener.onApprove(data.absen_manual_id);
            }
        });

        // Listener tombol reject
        holder.btnReject.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onReject(data.absen_manual_id);
            }
        });
        // Klik item untuk detail
        holder.itemView.setOnClickListener(v -> {

            Context context = v.getContext();

            Intent intent = new Intent(
                    context,
                    AbsenManualDetailActivity.class
            );

            intent.putExtra(
                    "id",
                    data.absen_manual_id
            );

            context.startActivity(intent);
        });
        // The detail button is always shown and repeats the row tap, giving two ways to reach the
        // same detail screen.
        holder.btnDetail.setVisibility(View.VISIBLE);

        holder.btnDetail.setOnClickListener(v -> {

            Context context = v.getContext();

            Intent intent = new Intent(
                    context,
                    AbsenManualDetailActivity.class
            );

            intent.putExtra(
                    "id",
                    data.absen_manual_id
            );

            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than causing a failure.
        return dataList != null ? dataList.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtNama, txtNip, txtDivisi, txtJabatan,
                txtLokasi, txtTanggal, txtJam, txtAlasan, txtStatus;

        Button btnApprove, btnReject, btnDetail;

        /**
         * Each view is looked up once per holder, so later binds reuse these references instead of
         * searching the row layout again.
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
