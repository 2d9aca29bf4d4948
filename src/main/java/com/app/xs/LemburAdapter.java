/*
 * Binds each overtime entry to a row of item_lembur, showing its date span, title, hours, note and
 * a status line colored by status, plus who processed it once it is no longer pending. Edit and
 * delete buttons appear only for pending entries, and every button hands the row's model back
 * through LemburListener, so the hosting screen decides what each action does. The list is held by
 * reference, so its owner changes it and then notifies the adapter.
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

public class LemburAdapter extends RecyclerView.Adapter<LemburAdapter.ViewHolder> {

    /**
     * Not copied: getItemCount and onBindViewHolder read the caller's list directly, so the caller
     * must notify after changing it.
     */
    private List<LemburModel> data;
    private Context context;
    private LemburListener listener;

    /**
     * Each callback receives the model captured when the row was bound, not an adapter position.
     */
    public interface LemburListener {
        void onEdit(LemburModel item);
        void onDelete(LemburModel item);
        void onDetail(LemburModel item);
    }

    public LemburAdapter(List<LemburModel> data, Context context, LemburListener listener) {
        this.data = data;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_lembur, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LemburModel m = data.get(position);

        // ===== TANGGAL =====
        String mulai = m.tanggal_in;
        String selesai = m.tanggal_out;
        // A range is shown only when an end date exists and differs from the start; start A with
        // end B gives "A s/d B", while an empty end or one equal to A shows just A.
        String teksTanggal = (selesai != null && !selesai.isEmpty() && !mulai.equals(selesai))
                ? mulai + " s/d " + selesai
                : mulai;
        holder.txtTanggal.setText(teksTanggal);

        // ===== TEKS UTAMA =====
        holder.txtJudul.setText(m.overtime != null ? m.overtime : "-");
        String jam = (m.jam_in != null ? m.jam_in : "-") + " - " + (m.jam_out != null ? m.jam_out : "-");
        holder.txtJam.setText(jam);
        holder.txtKet.setText(m.keterangan != null ? m.keterangan : "-");

        // ===== STATUS + APPROVER =====
        String status = m.status != null ? m.status.toLowerCase() : "";
        holder.txtStatus.setText("Status: " + m.status);

        switch (status) {
            case "pending":
                // Oranye
                holder.txtStatus.setTextColor(0xFFFFA000);
                break;
            case "approved":
                // Hijau
                holder.txtStatus.setTextColor(0xFF388E3C);
                break;
            case "rejected":
                // Merah
                holder.txtStatus.setTextColor(0xFFD32F2F);
                break;
            // Color is set on every bind, including this fallback to black, because a recycled row
            // would otherwise keep the previous row's color.
            default:
                holder.txtStatus.setTextColor(0xFF000000);
        }

        // === nama approver diambil dari updater_nama ===
        String namaApprover = "-";
        // updater_nama wins over updated_by; when both are null or empty the label shows "-".
        if (m.updater_nama != null && !m.updater_nama.isEmpty()) {
            namaApprover = m.updater_nama;
        } else if (m.updated_by != null && !m.updated_by.isEmpty()) {
            // fallback ke updated_by
            namaApprover = m.updated_by;
        }

        // Both branches set text and visibility, since a recycled row may have shown an entry with
        // a different status.
        if (status.equals("pending")) {
            holder.txtApprover.setText("");
            holder.txtApprover.setVisibility(View.GONE);
        } else {
            holder.txtApprover.setText("Diproses oleh: " + namaApprover);
            holder.txtApprover.setVisibility(View.VISIBLE);
        }

        // ===== TOMBOL (hanya muncul pending) =====
        holder.btnEdit.setVisibility(status.equals("pending") ? View.VISIBLE : View.GONE);
        holder.btnDelete.setVisibility(status.equals("pending") ? View.VISIBLE : View.GONE);

        // Listeners are reassigned on each bind so they capture this row's model; the null checks
        // let the adapter run without a listener.
        holder.btnEdit.setOnClickListener(v -> {
            if (listener != null) listener.onEdit(m);
        });
        holder.btnDelete.setOnClickListener(v -> {
            if (listener != null) listener.onDelete(m);
        });
        holder.btnDetail.setOnClickListener(v -> {
            if (listener != null) listener.onDetail(m);
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtTanggal, txtJudul, txtJam, txtKet, txtStatus, txtApprover;
        Button btnEdit, btnDelete, btnDetail;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtTanggal = itemView.findViewById(R.id.txtTanggal);
            txtJudul = itemView.findViewById(R.id.txtJudul);
            txtJam = itemView.findViewById(R.id.txtJam);
            txtKet = itemView.findViewById(R.id.txtKet);
            txtStatus = itemView.findViewById(R.id.txtStatus);
            txtApprover = itemView.findViewById(R.id.txtApprover);
            btnEdit = itemView.findViewById(R.id.btnEdit);
            btnDelete = itemView.findViewById(R.id.btnDelete);
            btnDetail = itemView.findViewById(R.id.btnDetail);
        }
    }
}
