/*
 * Binds each LemburModel in the list it is given to one table row, filling text cells with "-" for
 * missing values and wiring the row's buttons. Approve and reject taps go back to the owner
 * through OnLemburActionListener with the row's overtime_id, while the detail button and a tap
 * anywhere on the row open LemburDetailActivity for that id. The adapter keeps the list reference
 * it was given and never changes it, so the owner updates that list and calls
 * notifyDataSetChanged.
 */
package com.app.xs;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class LemburItAdapter extends RecyclerView.Adapter<LemburItAdapter.ViewHolder> {

    private List<LemburModel> dataList;
    private OnLemburActionListener actionListener;

    // Interface callback untuk approve/reject
    public interface OnLemburActionListener {
        void onApprove(int overtimeId);
        void onReject(int overtimeId);
    }

    public LemburItAdapter(List<LemburModel> dataList, OnLemburActionListener listener) {
        this.dataList = dataList;
        this.actionListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_lembur_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LemburModel item = dataList.get(position);

        holder.txtNip.setText(item.nip != null ? item.nip : "-");
        holder.txtNama.setText(item.nama_lengkap != null ? item.nama_lengkap : "-");
        holder.txtDivisi.setText(item.divisi_nama != null ? item.divisi_nama : "-");
        holder.txtJabatan.setText(item.jabatan_nama != null ? item.jabatan_nama : "-");
        holder.txtLokasi.setText(item.lokasi_nama != null ? item.lokasi_nama : "-");

        // Gabungkan tanggal_in dan tanggal_out
        String tanggal = "-";
        // Equal in and out dates show once, different ones show as "in s/d out", and an empty
        // tanggal_in shows "-" even when tanggal_out is set.
        if (item.tanggal_in != null && !item.tanggal_in.isEmpty()) {
            if (item.tanggal_out != null && !item.tanggal_out.isEmpty()
                    && !item.tanggal_out.equals(item.tanggal_in)) {
                tanggal = item.tanggal_in + " s/d " + item.tanggal_out;
            } else {
                tanggal = item.tanggal_in;
            }
        }
        holder.txtTanggal.setText(tanggal);

        // Gabungkan jam_in dan jam_out
        String jamText = (item.jam_in != null && !item.jam_in.isEmpty()
                && item.jam_out != null && !item.jam_out.isEmpty())
                ? item.jam_in + " - " + item.jam_out
                : "-";
        // Hours show only when both jam_in and jam_out are non-empty; otherwise the cell shows
        // "-".
        holder.txtJam.setText(jamText);

        holder.txtJudul.setText(item.overtime != null ? item.overtime : "-");
        holder.txtKeterangan.setText(item.keterangan != null ? item.keterangan : "-");
        holder.txtStatus.setText(item.status != null ? item.status : "-");
        // 0, which parsing also uses for a missing value, shows "-", while 2.5 shows "2.5".
        holder.txtJumlahJam.setText(item.jumlah_jam > 0 ? String.valueOf(item.jumlah_jam) : "-");
        holder.txtApprover.setText(item.updater_nama != null && !item.updater_nama.isEmpty()
                ? item.updater_nama : "-");

        // Tampilkan tombol approve/reject hanya untuk status pending
        boolean isPending = "pending".equalsIgnoreCase(item.status);
        // A null status does not match "pending", so its buttons are hidden.
        holder.btnApprove.setVisibility(isPending ? View.VISIBLE : View.GONE);
        holder.btnReject.setVisibility(isPending ? View.VISIBLE : View.GONE);

        // Listeners are set again on every bind because holders are recycled; each lambda captures
        // this row's item, so a tap acts on the row currently shown.
        holder.btnApprove.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onApprove(item.overtime_id);
        });

        holder.btnReject.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onReject(item.overtime_id);
        });

        holder.btnDetail.setOnClickListener(v -> openDetail(v.getContext(), item));
        holder.itemView.setOnClickListener(v -> openDetail(v.getContext(), item));
    }

    /**
     * Passes only the id, as an int extra named "overtime_id".
     */
    private void openDetail(Context context, LemburModel item) {
        Intent intent = new Intent(context, LemburDetailActivity.class);
        intent.putExtra("overtime_id", item.overtime_id);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return dataList != null ? dataList.size() : 0;
    }

    /**
     * Looks up every cell once when the row view is created, so binding does not search the view
     * tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNip, txtNama, txtDivisi, txtJabatan, txtLokasi,
                txtTanggal, txtJam, txtJudul, txtKeterangan,
                txtStatus, txtJumlahJam, txtApprover;
        Button btnApprove, btnReject, btnDetail;

        public ViewHolder(View itemView) {
            super(itemView);
            txtNip        = itemView.findViewById(R.id.txtNip);
            txtNama       = itemView.findViewById(R.id.txtNama);
            txtDivisi     = itemView.findViewById(R.id.txtDivisi);
            txtJabatan    = itemView.findViewById(R.id.txtJabatan);
            txtLokasi     = itemView.findViewById(R.id.txtLokasi);
            txtTanggal    = itemView.findViewById(R.id.txtTanggal);
            txtJam        = itemView.findViewById(R.id.txtJam);
            txtJudul      = itemView.findViewById(R.id.txtJudul);
            txtKeterangan = itemView.findViewById(R.id.txtKeterangan);
            txtStatus     = itemView.findViewById(R.id.txtStatus);
            txtJumlahJam  = itemView.findViewById(R.id.txtJumlahJam);
            txtApprover   = itemView.findViewById(R.id.txtApprover);
            btnApprove    = itemView.findViewById(R.id.btnApprove);
            btnReject     = itemView.findViewById(R.id.btnReject);
            btnDetail     = itemView.findViewById(R.id.btnDetail);
        }
    }
}
