/*
 * Binds each CutiModel row to an item_cuti_row view for the leave-request table. Button clicks are
 * passed back through OnCutiActionListener with the row's cuti_id. Row and detail clicks open
 * CutiDetailActivity with that same id. The list it shows is the caller's own list object, never
 * copied, so the caller's changes appear after a notify call.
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

public class CutiSdmAdapter extends RecyclerView.Adapter<CutiSdmAdapter.ViewHolder> {

    /**
     * The same object as the activity's cutiList, which is cleared and refilled there.
     */
    private List<CutiModel> dataList;
    private OnCutiActionListener actionListener;

    public CutiSdmAdapter(List<CutiModel> dataList, OnCutiActionListener actionListener) {
        this.dataList = dataList;
        this.actionListener = actionListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cuti_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Listeners below capture this item, and binding runs again for each recycled holder. The
        // listeners are reset on every bind so a reused view never acts on a previous row's id.
        CutiModel item = dataList.get(position);

        // ===== NORMAL DATA =====
        holder.txtNip.setText(item.nip != null ? item.nip : "-");
        holder.txtNama.setText(item.nama_lengkap != null ? item.nama_lengkap : "-");

        // ===== IMPORTANT DATA =====
        holder.txtDivisi.setText(item.divisi_nama != null ? item.divisi_nama : "-");
        holder.txtJabatan.setText(item.jabatan_nama != null ? item.jabatan_nama : "-");
        holder.txtLokasi.setText(item.lokasi_nama != null ? item.lokasi_nama : "-");

        // ===== TANGGAL =====
        String tanggal = "-";
        // Both ends must be non-null; with either missing, the whole range shows as "-".
        if (item.tanggal_mulai != null && item.tanggal_selesai != null) {
            tanggal = item.tanggal_mulai + " s/d " + item.tanggal_selesai;
        }
        holder.txtTanggal.setText(tanggal);

        holder.txtJenis.setText(item.jenis != null ? item.jenis : "-");
        holder.txtStatus.setText(item.status != null ? item.status : "-");

        // ===== APPROVER =====
        if (item.approver != null && item.approver.nama_lengkap != null) {
            holder.txtApprover.setText(item.approver.nama_lengkap);
        } else {
            holder.txtApprover.setText("-");
        }

        // ===== BUTTON VISIBILITY =====
        boolean isPending = "pending".equalsIgnoreCase(item.status);

        // Only rows whose status equals "pending", ignoring case, get approve and reject buttons.
        // Processed rows show just the detail button.
        holder.btnApprove.setVisibility(isPending ? View.VISIBLE : View.GONE);
        holder.btnReject.setVisibility(isPending ? View.VISIBLE : View.GONE);
        holder.btnDetail.setVisibility(View.VISIBLE);

        // ===== CLICK ACTION =====
        holder.btnApprove.setOnClickListener(v -> {
            // A null listener makes the buttons do nothing instead of throwing.
            if (actionListener != null)
                actionListener.onApprove(item.cuti_id);
        });

        holder.btnReject.setOnClickListener(v -> {
            if (actionListener != null)
                actionListener.onReject(item.cuti_id);
        });

        // ===== DETAIL (2 CARA SEKALIGUS) =====
        holder.itemView.setOnClickListener(v -> {
            // Row taps and the detail button share the same behavior, both passing cuti_id under
            // the "cuti_id" extra key.
            Context context = v.getContext();
            Intent intent = new Intent(context, CutiDetailActivity.class);
            intent.putExtra("cuti_id", item.cuti_id);
            context.startActivity(intent);
        });

        holder.btnDetail.setOnClickListener(v -> {
            Context context = v.getContext();
            Intent intent = new Intent(context, CutiDetailActivity.class);
            intent.putExtra("cuti_id", item.cuti_id);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows.
        return dataList != null ? dataList.size() : 0;
    }

    // ===== VIEW HOLDER =====
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtNip, txtNama;
        TextView txtDivisi, txtJabatan, txtLokasi;
        TextView txtTanggal, txtJenis, txtStatus, txtApprover;

        Button btnApprove, btnReject, btnDetail;

        /**
         * Views are looked up once per holder here, not on every bind.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            // NORMAL
            txtNip = itemView.findViewById(R.id.txtNip);
            txtNama = itemView.findViewById(R.id.txtNama);

            // IMPORTANT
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

    // ===== INTERFACE =====
    public interface OnCutiActionListener {
        /**
         * Receives the cuti_id of the tapped row; the implementer decides what request to send.
         */
        void onApprove(String cutiId);
        void onReject(String cutiId);
    }
}
