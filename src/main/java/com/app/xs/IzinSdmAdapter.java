/*
 * Binds each IzinModel in the list it was given to a table row, showing "-" for missing values.
 * Approve and reject clicks are passed by izin_id to an OnIzinActionListener, and the detail
 * button or a tap on the row opens IzinDetailActivity with that izin_id. The list is held by
 * reference, so the owner changes its contents and calls a notify method to refresh the rows.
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

public class IzinSdmAdapter extends RecyclerView.Adapter<IzinSdmAdapter.ViewHolder> {

    /**
     * Not copied: this is the caller's list, and the row count and contents follow whatever the
     * caller puts in it.
     */
    private List<IzinModel> dataList;
    private OnIzinActionListener actionListener;

    // ======================== Interface callback ========================
    public interface OnIzinActionListener {
        void onApprove(String izinId);
        void onReject(String izinId);
    }

    // ======================== Constructor ========================
    public IzinSdmAdapter(List<IzinModel> dataList, OnIzinActionListener actionListener) {
        this.dataList = dataList;
        this.actionListener = actionListener;
    }

    // ======================== ViewHolder ========================
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNip, txtNama, txtDivisi, txtJabatan, txtLokasi,
                txtTanggal, txtJenis, txtStatus, txtApprover;
        Button btnApprove, btnReject, btnDetail;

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

    // ======================== Adapter override ========================
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_izin_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // position must be within the current list size; the caller has to notify after changing
        // the list so positions stay valid.
        IzinModel izin = dataList.get(position);

        holder.txtNip.setText(izin.nip != null ? izin.nip : "-");
        holder.txtNama.setText(izin.nama_lengkap != null ? izin.nama_lengkap : "-");
        holder.txtDivisi.setText(izin.divisi_nama != null ? izin.divisi_nama : "-");
        holder.txtJabatan.setText(izin.jabatan_nama != null ? izin.jabatan_nama : "-");
        holder.txtLokasi.setText(izin.lokasi_nama != null ? izin.lokasi_nama : "-");
        // The date range is shown only when both ends are present; if either is null the whole
        // cell shows "-".
        String tanggal = izin.tanggal_mulai != null && izin.tanggal_selesai != null
                ? izin.tanggal_mulai + " s/d " + izin.tanggal_selesai
                : "-";
        holder.txtTanggal.setText(tanggal);
        holder.txtJenis.setText(izin.jenis != null ? izin.jenis : "-");
        holder.txtStatus.setText(izin.status != null ? izin.status : "-");
        // Reads the name from the nested Updater object, not the flat updater_nama_lengkap field.
        if (izin.updater != null && izin.updater.nama_lengkap != null)
            holder.txtApprover.setText(izin.updater.nama_lengkap);
        else
            holder.txtApprover.setText("-");

        // Tombol Approve/Reject hanya muncul jika status pending
        if ("pending".equalsIgnoreCase(izin.status)) {
            holder.btnApprove.setVisibility(View.VISIBLE);
            holder.btnReject.setVisibility(View.VISIBLE);
        } else {
            // Both branches set visibility because holders are recycled: a row reused for a
            // non-pending record would otherwise keep the buttons of an earlier pending one.
            holder.btnApprove.setVisibility(View.GONE);
            holder.btnReject.setVisibility(View.GONE);
        }

        // Klik Approve
        holder.btnApprove.setOnClickListener(v -> {
            // The lambda captures this bind's record, so a recycled holder always reports the
            // izin_id it currently shows.
            if (actionListener != null)
                actionListener.onApprove(izin.izin_id);
        });

        // Klik Reject
        holder.btnReject.setOnClickListener(v -> {
            if (actionListener != null)
                actionListener.onReject(izin.izin_id);
        });

        // Klik Detail
        holder.btnDetail.setOnClickListener(v -> {
            // Starts the detail screen from the clicked view's context, passing only the record's
            // izin_id.
            Context context = v.getContext();
            Intent intent = new Intent(context, IzinDetailActivity.class);
            intent.putExtra("izin_id", izin.izin_id);
            context.startActivity(intent);
        });

        // Klik seluruh item juga membuka detail
        holder.itemView.setOnClickListener(v -> {
            // Same intent as the detail button, so tapping anywhere on the row that is not a
            // button also opens the detail screen.
            Context context = v.getContext();
            Intent intent = new Intent(context, IzinDetailActivity.class);
            intent.putExtra("izin_id", izin.izin_id);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero rows instead of throwing.
        return dataList != null ? dataList.size() : 0;
    }
}
