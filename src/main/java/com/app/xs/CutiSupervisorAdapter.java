/*
 * Binds leave-request models to table rows and sends approve, reject and detail taps out of each
 * row. It keeps the list it was given at construction instead of copying it, so the owner changes
 * that list and then calls notifyDataSetChanged. Approve and reject go through
 * OnCutiActionListener, while detail opens CutiDetailActivity directly with the row's cuti_id.
 */
package com.app.xs;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CutiSupervisorAdapter extends RecyclerView.Adapter<CutiSupervisorAdapter.ViewHolder> {

    private List<CutiModel> dataList;
    private OnCutiActionListener actionListener;

    /**
     * Callbacks receive only the row's cuti_id; the implementer does the network work and any
     * refresh.
     */
    public interface OnCutiActionListener {
        void onApprove(String cutiId);
        void onReject(String cutiId);
    }

    public CutiSupervisorAdapter(List<CutiModel> dataList, OnCutiActionListener listener) {
        this.dataList = dataList;
        this.actionListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cuti_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Null fields show as a dash, but empty strings from the activity's parser show as blank
        // cells; the date cell needs both dates to be non-null.
        CutiModel data = dataList.get(position);

        holder.txtNip.setText(data.nip != null ? data.nip : "-");
        holder.txtNama.setText(data.nama_lengkap != null ? data.nama_lengkap : "-");
        holder.txtDivisi.setText(data.divisi_nama != null ? data.divisi_nama : "-");
        holder.txtJabatan.setText(data.jabatan_nama != null ? data.jabatan_nama : "-");
        holder.txtLokasi.setText(data.lokasi_nama != null ? data.lokasi_nama : "-");
        String isiTanggal = (data.tanggal_mulai != null && data.tanggal_selesai != null)
                ? data.tanggal_mulai + " s/d " + data.tanggal_selesai
                : "-";
        holder.txtTanggal.setText(isiTanggal);
        holder.txtJenis.setText(data.jenis != null ? data.jenis : "-");
        holder.txtStatus.setText(data.status != null ? data.status : "-");
        if (data.approver != null && data.approver.nama_lengkap != null) {
            holder.txtApprover.setText(data.approver.nama_lengkap);
        } else {
            holder.txtApprover.setText("-");
        }
        // Approve and reject appear only for pending status, matched case-insensitively. Both
        // branches set visibility because recycled holders would otherwise keep the previous row's
        // buttons.
        if ("pending".equalsIgnoreCase(data.status)) {
            holder.btnApprove.setVisibility(View.VISIBLE);
            holder.btnReject.setVisibility(View.VISIBLE);
        } else {
            holder.btnApprove.setVisibility(View.GONE);
            holder.btnReject.setVisibility(View.GONE);
        }
        holder.btnDetail.setVisibility(View.VISIBLE);

        // Listeners are reassigned on every bind so a recycled holder acts on its current row's
        // data; with a null listener the taps do nothing.
        holder.btnApprove.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onApprove(data.cuti_id);
        });

        holder.btnReject.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onReject(data.cuti_id);
        });

        // Tapping the row and tapping the detail button both start the same detail screen, with
        // cuti_id as the extra.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), CutiDetailActivity.class);
            intent.putExtra("cuti_id", data.cuti_id);
            v.getContext().startActivity(intent);
        });

        holder.btnDetail.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), CutiDetailActivity.class);
            intent.putExtra("cuti_id", data.cuti_id);
            v.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return dataList != null ? dataList.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNip, txtNama, txtDivisi, txtJabatan, txtLokasi, txtTanggal, txtJenis, txtStatus, txtApprover;
        Button btnApprove, btnReject, btnDetail;

        public ViewHolder(View itemView) {
            super(itemView);
            txtNip = itemView.findViewById(R.id.txtNip);
            txtNama = itemView.findViewById(R.id.txtNama);
            txtDivisi = itemView.findViewById(R.id.txtDivisi);
            txtJabatan = itemView.findViewById(R.id.txtJabatan);
            txtLokasi = itemView.findViewById(R.id.txtLokasi);
            txtTanggal = itemView.findViewById(R.id.txtTanggal);
            txtJenis = itemView.findViewById(R.id.txtJenis);
            txtStatus = itemView.findViewById(R.id.txtStatus);
            txtApprover = itemView.findViewById(R.id.txtApprover);
            btnApprove = itemView.findViewById(R.id.btnApprove);
            btnReject = itemView.findViewById(R.id.btnReject);
            btnDetail = itemView.findViewById(R.id.btnDetail);
        }
    }
}
