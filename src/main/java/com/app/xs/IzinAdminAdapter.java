/*
 * Binds each leave request in a shared list to one table row, showing '-' for missing values.
 * Approve and reject taps go to a listener, while detail taps open IzinDetailActivity directly.
 * The list is held by reference, so the owner changes it in place and then calls a notify method.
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

public class IzinAdminAdapter extends RecyclerView.Adapter<IzinAdminAdapter.ViewHolder> {

    /**
     * Shared with the caller, not copied.
     */
    private List<IzinModel> dataList;
    private OnIzinActionListener actionListener;

    /**
     * Receives the izin_id of the row whose approve or reject button was tapped.
     */
    public interface OnIzinActionListener {
        void onApprove(String izinId);
        void onReject(String izinId);
    }

    public IzinAdminAdapter(List<IzinModel> dataList, OnIzinActionListener listener) {
        this.dataList = dataList;
        this.actionListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_izin_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        IzinModel model = dataList.get(position);
        holder.txtNip.setText(model.nip != null ? model.nip : "-");
        holder.txtNama.setText(model.nama_lengkap != null ? model.nama_lengkap : "-");
        holder.txtDivisi.setText(model.divisi_nama != null ? model.divisi_nama : "-");
        holder.txtJabatan.setText(model.jabatan_nama != null ? model.jabatan_nama : "-");
        holder.txtLokasi.setText(model.lokasi_nama != null ? model.lokasi_nama : "-");
        
        // The range text needs both dates; with start A and end B it reads 'A s/d B'. An empty
        // string, which the activity stores for an absent date, still passes this check.
        String tanggal = "-";
        if (model.tanggal_mulai != null && model.tanggal_selesai != null) {
            tanggal = model.tanggal_mulai + " s/d " + model.tanggal_selesai;
        }
        holder.txtTanggal.setText(tanggal);
        holder.txtJenis.setText(model.jenis != null ? model.jenis : "-");
        
        String statusStr = model.status != null ? model.status : "-";
        holder.txtStatus.setText(statusStr);

        // The approver comes from the nested updater object; without it the column shows '-'.
        if (model.updater != null && model.updater.nama_lengkap != null) {
            holder.txtApprover.setText(model.updater.nama_lengkap);
        } else {
            holder.txtApprover.setText("-");
        }

        // Hide approve/reject buttons if not pending
        if ("pending".equalsIgnoreCase(model.status)) {
            holder.btnApprove.setVisibility(View.VISIBLE);
            holder.btnReject.setVisibility(View.VISIBLE);
        } else {
            // Also reached for a null status, since equalsIgnoreCase(null) is false.
            holder.btnApprove.setVisibility(View.GONE);
            holder.btnReject.setVisibility(View.GONE);
        }

        // Listeners are set on every bind because row views are recycled; each lambda captures
        // this position's model, so a tap reports the id of the row currently shown. A null
        // listener makes the buttons do nothing.
        holder.btnApprove.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onApprove(model.izin_id);
        });

        holder.btnReject.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onReject(model.izin_id);
        });

        // The detail button and a tap on the whole row both start IzinDetailActivity with the
        // request id as the 'izin_id' extra.
        holder.btnDetail.setOnClickListener(v -> {
            Context context = v.getContext();
            Intent intent = new Intent(context, IzinDetailActivity.class);
            intent.putExtra("izin_id", model.izin_id);
            context.startActivity(intent);
        });

        holder.itemView.setOnClickListener(v -> {
            Context context = v.getContext();
            Intent intent = new Intent(context, IzinDetailActivity.class);
            intent.putExtra("izin_id", model.izin_id);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return dataList != null ? dataList.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNip, txtNama, txtDivisi, txtJabatan, txtLokasi, txtTanggal, txtJenis, txtStatus, txtApprover;
        Button btnApprove, btnReject, btnDetail;

        /**
         * Looks each view up once when the row is inflated, so binding does no further lookups.
         */
        public ViewHolder(@NonNull View itemView) {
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
