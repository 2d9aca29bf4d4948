/*
 * Renders each leave request from the shared list as a table row, shows the approve and reject
 * buttons only on pending rows, and forwards those clicks to the listener by izin_id. The list is
 * not copied: the activity refills the same list object and calls notifyDataSetChanged, and
 * getItemCount reads its size each time. The detail button and a tap anywhere on the row both open
 * IzinDetailActivity with the row's izin_id as the "izin_id" extra.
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

public class IzinItAdapter extends RecyclerView.Adapter<IzinItAdapter.ViewHolder> {

    /**
     * The caller's own list; changes the caller makes show up once it notifies the adapter.
     */
    private List<IzinModel> dataList;
    private OnIzinActionListener actionListener;

    /**
     * Implemented by the screen that performs the request; the adapter only passes the id.
     */
    public interface OnIzinActionListener {
        void onApprove(String izinId);
        void onReject(String izinId);
    }

    public IzinItAdapter(List<IzinModel> izinList, OnIzinActionListener actionListener) {
        this.dataList = izinList;
        this.actionListener = actionListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_izin_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Holders are reused for other positions, so every view and listener is set again on each
        // bind. The click lambdas below capture this item, so a click acts on the row currently
        // shown.
        IzinModel item = dataList.get(position);

        // Null fields show as "-"; an empty string shows as an empty cell.
        holder.txtNip.setText(item.nip != null ? item.nip : "-");
        holder.txtNama.setText(item.nama_lengkap != null ? item.nama_lengkap : "-");
        holder.txtDivisi.setText(item.divisi_nama != null ? item.divisi_nama : "-");
        holder.txtJabatan.setText(item.jabatan_nama != null ? item.jabatan_nama : "-");
        holder.txtLokasi.setText(item.lokasi_nama != null ? item.lokasi_nama : "-");

        String tanggal = "-";
        // The range shows as "start s/d end" only when both ends are non-null; otherwise the cell
        // shows "-".
        if (item.tanggal_mulai != null && item.tanggal_selesai != null) {
            tanggal = item.tanggal_mulai + " s/d " + item.tanggal_selesai;
        }
        holder.txtTanggal.setText(tanggal);

        holder.txtJenis.setText(item.jenis != null ? item.jenis : "-");
        holder.txtStatus.setText(item.status != null ? item.status : "-");

        // Approver name from the updater object, or "-" if missing
        if (item.updater != null && item.updater.nama_lengkap != null) {
            holder.txtApprover.setText(item.updater.nama_lengkap);
        } else {
            holder.txtApprover.setText("-");
        }

        // Show/hide buttons based on status
        holder.btnApprove.setVisibility("pending".equalsIgnoreCase(item.status) ? View.VISIBLE : View.GONE);
        // The status check ignores case, and a null status hides both buttons because
        // equalsIgnoreCase returns false for null.
        holder.btnReject.setVisibility("pending".equalsIgnoreCase(item.status) ? View.VISIBLE : View.GONE);

        // Set button listeners
        holder.btnApprove.setOnClickListener(v -> {
            // Checked on each click, so with a null listener the buttons do nothing.
            if (actionListener != null) {
                actionListener.onApprove(item.izin_id);
            }
        });

        holder.btnReject.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onReject(item.izin_id);
            }
        });

        holder.btnDetail.setOnClickListener(v -> {
            Context ctx = v.getContext();
            Intent intent = new Intent(ctx, IzinDetailActivity.class);
            intent.putExtra("izin_id", item.izin_id);
            ctx.startActivity(intent);
        });

        // Make the entire row clickable
        holder.itemView.setOnClickListener(v -> {
            Context ctx = v.getContext();
            Intent intent = new Intent(ctx, IzinDetailActivity.class);
            intent.putExtra("izin_id", item.izin_id);
            ctx.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return dataList != null ? dataList.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNip, txtNama, txtDivisi, txtJabatan, txtLokasi;
        TextView txtTanggal, txtJenis, txtStatus, txtApprover;
        Button btnApprove, btnReject, btnDetail;

        /**
         * Views are looked up once per holder and reused across binds.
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
