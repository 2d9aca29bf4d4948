/*
 * Binds a list of leave requests (CutiModel) into rows of item_cuti_row for an admin list, showing
 * a dash for any null value. Approve and Reject buttons appear only on rows whose status is
 * pending. They pass that row's cuti_id to the OnCutiActionListener supplied by the host, which
 * does the actual work, and the adapter itself never changes dataList. Tapping the row or its
 * Detail button opens CutiDetailActivity with the same cuti_id under the "cuti_id" extra, which
 * that activity reads to fetch the record.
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

public class CutiAdminAdapter extends RecyclerView.Adapter<CutiAdminAdapter.ViewHolder> {

    /**
     * Held by reference as passed in; getItemCount treats null as an empty list, so a null list
     * simply gives zero rows.
     */
    private List<CutiModel> dataList;
    /**
     * May be null; both button handlers check it first, so a click then does nothing.
     */
    private OnCutiActionListener actionListener;

    public interface OnCutiActionListener {
        void onApprove(String cutiId);
        void onReject(String cutiId);
    }

    public CutiAdminAdapter(List<CutiModel> dataList, OnCutiActionListener actionListener) {
        this.dataList = dataList;
        this.actionListener = actionListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cuti_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Rows are recycled, so every text, visibility and listener below is set on every bind, to
        // keep a reused row from showing a previous item's state.
        CutiModel item = dataList.get(position);

        holder.txtNip.setText(item.nip != null ? item.nip : "-");
        holder.txtNama.setText(item.nama_lengkap != null ? item.nama_lengkap : "-");
        holder.txtDivisi.setText(item.divisi_nama != null ? item.divisi_nama : "-");
        holder.txtJabatan.setText(item.jabatan_nama != null ? item.jabatan_nama : "-");
        holder.txtLokasi.setText(item.lokasi_nama != null ? item.lokasi_nama : "-");
        // Both dates must be present to build the range, e.g. start "A" and end "B" give "A s/d
        // B"; if either is null the whole field becomes a dash.
        String tanggalFix = (item.tanggal_mulai != null && item.tanggal_selesai != null) ? item.tanggal_mulai + " s/d " + item.tanggal_selesai : "-";
        holder.txtTanggal.setText(tanggalFix);
        holder.txtJenis.setText(item.jenis != null ? item.jenis : "-");
        holder.txtStatus.setText(item.status != null ? item.status : "-");

        if (item.approver != null && item.approver.nama_lengkap != null) {
            holder.txtApprover.setText(item.approver.nama_lengkap);
        } else {
            holder.txtApprover.setText("-");
        }

        // Tombol Approve & Reject hanya aktif jika status masih pending
        boolean isPending = "pending".equalsIgnoreCase(item.status);
        
        // equalsIgnoreCase also matches "Pending" or "PENDING"; a null status is not pending, so
        // both buttons are hidden for it.
        holder.btnApprove.setVisibility(isPending ? View.VISIBLE : View.GONE);
        holder.btnReject.setVisibility(isPending ? View.VISIBLE : View.GONE);
        holder.btnDetail.setVisibility(View.VISIBLE); // Detail selalu muncul

        // Listeners tombol aksi admin
        holder.btnApprove.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onApprove(item.cuti_id);
        });

        holder.btnReject.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onReject(item.cuti_id);
        });

        // Listener buka detail (klik baris atau tombol Detail)
        View.OnClickListener openDetail = v -> {
            // Takes the context from the clicked view instead of storing one in the adapter; the
            // extra key must match the "cuti_id" that CutiDetailActivity reads.
            Context context = v.getContext();
            Intent intent = new Intent(context, CutiDetailActivity.class);
            intent.putExtra("cuti_id", item.cuti_id);
            context.startActivity(intent);
        };

        holder.itemView.setOnClickListener(openDetail);
        holder.btnDetail.setOnClickListener(openDetail);
    }

    @Override
    public int getItemCount() {
        return dataList != null ? dataList.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNip, txtNama, txtDivisi, txtJabatan, txtLokasi, txtTanggal, txtJenis, txtStatus, txtApprover;
        Button btnApprove, btnReject, btnDetail;

        /**
         * Looks up every child view once per inflated row, so binding only sets values on the
         * stored references.
         */
        public ViewHolder(@NonNull View v) {
            super(v);
            txtNip        = v.findViewById(R.id.txtNip);
            txtNama       = v.findViewById(R.id.txtNama);
            txtDivisi     = v.findViewById(R.id.txtDivisi);
            txtJabatan    = v.findViewById(R.id.txtJabatan);
            txtLokasi     = v.findViewById(R.id.txtLokasi);
            txtTanggal    = v.findViewById(R.id.txtTanggal);
            txtJenis      = v.findViewById(R.id.txtJenis);
            txtStatus     = v.findViewById(R.id.txtStatus);
            txtApprover   = v.findViewById(R.id.txtApprover);
            btnApprove    = v.findViewById(R.id.btnApprove);
            btnReject     = v.findViewById(R.id.btnReject);
            btnDetail     = v.findViewById(R.id.btnDetail);
        }
    }
}
