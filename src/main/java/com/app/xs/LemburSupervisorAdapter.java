/*
 * Binds each LemburModel in the shared list to an item_lembur_row view and shows "-" where a field
 * has no usable value. Approve and reject buttons appear only on pending rows and pass the row's
 * overtime_id to the listener; the listener carries out the request. Tapping the row or its detail
 * button opens LemburDetailActivity with the row's fields as extras. The adapter reads the list it
 * was given without copying it, so the owner must change that same list and then call a notify
 * method.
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

public class LemburSupervisorAdapter extends RecyclerView.Adapter<LemburSupervisorAdapter.ViewHolder> {

    /**
     * The caller's list itself; getItemCount and onBindViewHolder read it on each call.
     */
    private List<LemburModel> dataList;
    private OnLemburActionListener actionListener;

    /**
     * Callbacks get only the id, so the receiver must find or refetch the row itself.
     */
    public interface OnLemburActionListener {
        void onApprove(int overtimeId);
        void onReject(int overtimeId);
    }

    public LemburSupervisorAdapter(List<LemburModel> dataList, OnLemburActionListener listener) {
        this.dataList = dataList;
        this.actionListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_lembur_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LemburModel item = dataList.get(position);

        // Only null becomes "-". An empty string, which is how the activity's parser stores
        // missing JSON values, shows as a blank cell.
        holder.txtNip.setText(item.nip != null ? item.nip : "-");
        holder.txtNama.setText(item.nama_lengkap != null ? item.nama_lengkap : "-");
        holder.txtDivisi.setText(item.divisi_nama != null ? item.divisi_nama : "-");
        holder.txtJabatan.setText(item.jabatan_nama != null ? item.jabatan_nama : "-");
        holder.txtLokasi.setText(item.lokasi_nama != null ? item.lokasi_nama : "-");

        // One date when there is no end date or it equals the start; otherwise "start s/d end". No
        // start date gives "-" even if an end date exists.
        String tanggalTeks = "-";
        if (item.tanggal_in != null && !item.tanggal_in.isEmpty()) {
            tanggalTeks = item.tanggal_in;
            if (item.tanggal_out != null && !item.tanggal_out.isEmpty() && !item.tanggal_out.equals(item.tanggal_in)) {
                tanggalTeks += " s/d " + item.tanggal_out;
            }
        }
        holder.txtTanggal.setText(tanggalTeks);

        // Shown only when both times are non-empty, for example "17:00 - 20:00"; otherwise "-".
        String jamTeks = (item.jam_in != null && !item.jam_in.isEmpty() && item.jam_out != null && !item.jam_out.isEmpty()) ?
                         item.jam_in + " - " + item.jam_out : "-";
        holder.txtJam.setText(jamTeks);

        holder.txtJudul.setText(item.overtime != null ? item.overtime : "-");
        holder.txtKeterangan.setText(item.keterangan != null ? item.keterangan : "-");
        holder.txtStatus.setText(item.status != null ? item.status : "-");
        
        if (item.jumlah_jam > 0) {
            // Zero or below shows "-". String.valueOf on a double gives "2.0" for two hours.
            holder.txtJumlahJam.setText(String.valueOf(item.jumlah_jam));
        } else {
            holder.txtJumlahJam.setText("-");
        }

        if (item.updater_nama != null && !item.updater_nama.isEmpty()) {
            holder.txtApprover.setText(item.updater_nama);
        } else {
            holder.txtApprover.setText("-");
        }

        // This check ignores case, so "Pending" also shows the buttons. A null status counts as
        // not pending.
        boolean isPending = "pending".equalsIgnoreCase(item.status);
        holder.btnApprove.setVisibility(isPending ? View.VISIBLE : View.GONE);
        holder.btnReject.setVisibility(isPending ? View.VISIBLE : View.GONE);

        // Listeners are set on every bind because holders are recycled. Each lambda captures the
        // item of this bind, so a recycled view acts on its current row.
        holder.btnApprove.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onApprove(item.overtime_id);
        });

        holder.btnReject.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onReject(item.overtime_id);
        });

        holder.btnDetail.setOnClickListener(v -> openDetail(v.getContext(), item));
        holder.itemView.setOnClickListener(v -> openDetail(v.getContext(), item));
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return dataList != null ? dataList.size() : 0;
    }

    /**
     * Passes each field as a separate extra. jumlah_jam goes as a double, and null strings are put
     * as null extras.
     */
    private void openDetail(Context context, LemburModel item) {
        Intent intent = new Intent(context, LemburDetailActivity.class);
        intent.putExtra("overtime_id", item.overtime_id);
        intent.putExtra("nip", item.nip);
        intent.putExtra("nama", item.nama_lengkap);
        intent.putExtra("divisi", item.divisi_nama);
        intent.putExtra("jabatan", item.jabatan_nama);
        intent.putExtra("lokasi", item.lokasi_nama);
        intent.putExtra("tanggal_in", item.tanggal_in);
        intent.putExtra("tanggal_out", item.tanggal_out);
        intent.putExtra("jam_in", item.jam_in);
        intent.putExtra("jam_out", item.jam_out);
        intent.putExtra("jumlah_jam", item.jumlah_jam);
        intent.putExtra("overtime", item.overtime);
        intent.putExtra("keterangan", item.keterangan);
        intent.putExtra("status", item.status);
        intent.putExtra("approver", item.updater_nama);
        context.startActivity(intent);
    }

    /**
     * Looks up each row view once when the row is inflated; onBindViewHolder then only sets
     * values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNip, txtNama, txtDivisi, txtJabatan, txtLokasi;
        TextView txtTanggal, txtJam, txtJudul, txtKeterangan, txtStatus, txtJumlahJam, txtApprover;
        Button btnApprove, btnReject, btnDetail;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtNip = itemView.findViewById(R.id.txtNip);
            txtNama = itemView.findViewById(R.id.txtNama);
            txtDivisi = itemView.findViewById(R.id.txtDivisi);
            txtJabatan = itemView.findViewById(R.id.txtJabatan);
            txtLokasi = itemView.findViewById(R.id.txtLokasi);
            txtTanggal = itemView.findViewById(R.id.txtTanggal);
            txtJam = itemView.findViewById(R.id.txtJam);
            txtJudul = itemView.findViewById(R.id.txtJudul);
            txtKeterangan = itemView.findViewById(R.id.txtKeterangan);
            txtStatus = itemView.findViewById(R.id.txtStatus);
            txtJumlahJam = itemView.findViewById(R.id.txtJumlahJam);
            txtApprover = itemView.findViewById(R.id.txtApprover);
            btnApprove = itemView.findViewById(R.id.btnApprove);
            btnReject = itemView.findViewById(R.id.btnReject);
            btnDetail = itemView.findViewById(R.id.btnDetail);
        }
    }
}
