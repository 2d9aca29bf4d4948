/*
 * Binds IzinModel records to item_izin rows, showing the date range, type, note, an optional
 * attachment link and a coloured status label. Actions go through the IzinListener given to the
 * constructor. A tap anywhere on a row calls onDetail, while the edit and delete buttons, which
 * call onEdit and onDelete, appear only when the status is "pending". The adapter keeps the
 * caller's list by reference.
 */
package com.app.xs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class IzinAdapter extends RecyclerView.Adapter<IzinAdapter.ViewHolder> {
    /**
     * Held by reference, not copied; callers change it and then notify the adapter.
     */
    private List<IzinModel> izinList;
    private Context context;
    /**
     * May be null; each click handler checks it first, so taps do nothing when no listener was
     * given.
     */
    private IzinListener listener;

    /**
     * Each callback receives the bound IzinModel itself rather than an adapter position.
     */
    public interface IzinListener {
        void onEdit(IzinModel izin);
        void onDelete(IzinModel izin);
        void onDetail(IzinModel izin);
    }

    public IzinAdapter(List<IzinModel> izinList, Context context, IzinListener listener) {
        this.izinList = izinList;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_izin, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        IzinModel izin = izinList.get(position);
        // Dates are shown exactly as stored, joined by " s/d ", with no parsing or reformatting.
        holder.txtTanggal.setText(izin.tanggal_mulai + " s/d " + izin.tanggal_selesai);
        holder.txtJenis.setText(izin.jenis);
        holder.txtKeterangan.setText(izin.keterangan);

        // Tampilkan lampiran jika ada
        if (izin.lampiran != null && !izin.lampiran.isEmpty()) {
            // Visibility is set in each branch because holders are reused across rows with and
            // without attachments.
            holder.txtLampiran.setVisibility(View.VISIBLE);
            holder.txtLampiran.setText("Lihat Lampiran");
            holder.txtLampiran.setOnClickListener(v -> Utils.openUrl(context, izin.lampiran));
        } else {
            holder.txtLampiran.setVisibility(View.GONE);
        }

        // Status
        switch (izin.status) {
            // Three known codes map to Indonesian labels and colours; any other value is shown as
            // it is in black, so "cancelled" appears as "cancelled".
            case "pending":
                holder.txtStatus.setText("Pending");
                holder.txtStatus.setTextColor(context.getResources().getColor(android.R.color.holo_orange_dark));
                break;
            case "approved":
                holder.txtStatus.setText("Disetujui");
                holder.txtStatus.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
                break;
            case "rejected":
                holder.txtStatus.setText("Ditolak");
                holder.txtStatus.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                break;
            default:
                holder.txtStatus.setText(izin.status);
                holder.txtStatus.setTextColor(context.getResources().getColor(android.R.color.black));
                break;
        }

        // Diproses oleh
        if (izin.status != null && !"pending".equals(izin.status)) {
            // Shown only when the status is set, is not "pending" and a processor name is present;
            // "approved" with a name shows the line, "approved" without a name hides it.
            if (izin.updater_nama_lengkap != null && !izin.updater_nama_lengkap.isEmpty()) {
                holder.txtDiprosesOleh.setVisibility(View.VISIBLE);
                holder.txtDiprosesOleh.setText("Diproses oleh: " + izin.updater_nama_lengkap);
            } else {
                holder.txtDiprosesOleh.setVisibility(View.GONE);
            }
        } else {
            holder.txtDiprosesOleh.setVisibility(View.GONE);
        }

        // Tombol edit/delete hanya jika status pending
        if ("pending".equals(izin.status)) {
            // Listeners are attached only for pending rows; for other rows the buttons are hidden,
            // so a listener left from an earlier bind cannot be tapped.
            holder.btnEdit.setVisibility(View.VISIBLE);
            holder.btnDelete.setVisibility(View.VISIBLE);
            holder.btnEdit.setOnClickListener(v -> {
                if (listener != null) listener.onEdit(izin);
            });
            holder.btnDelete.setOnClickListener(v -> {
                if (listener != null) listener.onDelete(izin);
            });
        } else {
            holder.btnEdit.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.GONE);
        }

        // Klik untuk detail
        holder.itemView.setOnClickListener(v -> {
            // Set again on every bind so a reused row reports its current model and not the one it
            // showed before.
            if (listener != null) listener.onDetail(izin);
        });
    }

    @Override
    public int getItemCount() {
        return izinList.size();
    }

    /**
     * Finds all of the row's views once per inflated layout, so binding does no lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtTanggal, txtJenis, txtKeterangan, txtStatus, txtLampiran, txtDiprosesOleh;
        Button btnEdit, btnDelete;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtTanggal = itemView.findViewById(R.id.txtTanggal);
            txtJenis = itemView.findViewById(R.id.txtJenis);
            txtKeterangan = itemView.findViewById(R.id.txtKeterangan);
            txtLampiran = itemView.findViewById(R.id.txtLampiran);
            txtStatus = itemView.findViewById(R.id.txtStatus);
            txtDiprosesOleh = itemView.findViewById(R.id.txtDiprosesOleh);
            btnEdit = itemView.findViewById(R.id.btnEdit);
            btnDelete = itemView.findViewById(R.id.btnDelete);
        }
    }
}
