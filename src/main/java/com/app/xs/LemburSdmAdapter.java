/*
 * Fills each item_lembur_row view from one LemburModel in a list it shares with its owner, and
 * shows "-" for values that are missing or empty. Approve and reject buttons appear only on
 * pending rows. Taps on them send the row's overtime_id to an OnLemburActionListener. Tapping the
 * row or its detail button opens LemburDetailActivity with the row's fields as intent extras.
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

public class LemburSdmAdapter extends RecyclerView.Adapter<LemburSdmAdapter.ViewHolder> {

    public interface OnLemburActionListener {
        void onApprove(int id);
        void onReject(int id);
    }

    /**
     * Not copied; the owner changes this list and must then call a notify method before the rows
     * show the change.
     */
    private List<LemburModel> dataList;
    private OnLemburActionListener actionListener;

    public LemburSdmAdapter(List<LemburModel> dataList, OnLemburActionListener actionListener) {
        this.dataList = dataList;
        this.actionListener = actionListener;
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
        LemburModel m = dataList.get(position);

        holder.txtNip.setText(m.nip != null ? m.nip : "-");
        holder.txtNama.setText(m.nama_lengkap != null ? m.nama_lengkap : "-");
        holder.txtDivisi.setText(m.divisi_nama != null ? m.divisi_nama : "-");
        holder.txtJabatan.setText(m.jabatan_nama != null ? m.jabatan_nama : "-");
        holder.txtLokasi.setText(m.lokasi_nama != null ? m.lokasi_nama : "-");

        // A date range is shown only when tanggal_out is present and differs from tanggal_in;
        // otherwise only tanggal_in is shown, and "-" appears when tanggal_in is empty.
        String tanggal;
        if (m.tanggal_in != null && !m.tanggal_in.isEmpty()) {
            if (m.tanggal_out != null && !m.tanggal_out.isEmpty() && !m.tanggal_out.equals(m.tanggal_in)) {
                tanggal = m.tanggal_in + " s/d " + m.tanggal_out;
            } else {
                tanggal = m.tanggal_in;
            }
        } else {
            tanggal = "-";
        }
        holder.txtTanggal.setText(tanggal);

        String jam;
        // Both times must be present; a start time without an end time shows "-".
        if (m.jam_in != null && !m.jam_in.isEmpty() && m.jam_out != null && !m.jam_out.isEmpty()) {
            jam = m.jam_in + " - " + m.jam_out;
        } else {
            jam = "-";
        }
        holder.txtJam.setText(jam);

        holder.txtJudul.setText(m.overtime != null ? m.overtime : "-");
        holder.txtKeterangan.setText(m.keterangan != null ? m.keterangan : "-");
        holder.txtStatus.setText(m.status != null ? m.status : "-");
        // Zero or a negative value shows "-". Other values use Double's text form, so two hours
        // reads "2.0".
        holder.txtJumlahJam.setText(m.jumlah_jam > 0 ? String.valueOf(m.jumlah_jam) : "-");

        if (m.updater_nama != null && !m.updater_nama.isEmpty()) {
            holder.txtApprover.setText(m.updater_nama);
        } else {
            holder.txtApprover.setText("-");
        }

        // The status check ignores case here, so "Pending" also shows the buttons.
        boolean isPending = "pending".equalsIgnoreCase(m.status);
        holder.btnApprove.setVisibility(isPending ? View.VISIBLE : View.GONE);
        holder.btnReject.setVisibility(isPending ? View.VISIBLE : View.GONE);

        // Click listeners are set again on every bind because holders are reused; each lambda
        // captures the model for this position.
        holder.btnApprove.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onApprove(m.overtime_id);
        });

        holder.btnReject.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onReject(m.overtime_id);
        });

        holder.btnDetail.setOnClickListener(v -> openDetail(v.getContext(), m));
        holder.itemView.setOnClickListener(v -> openDetail(v.getContext(), m));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return dataList != null ? dataList.size() : 0;
    }

    /**
     * Passes every displayed field as an extra; null strings go in as null extras. jumlah_jam goes
     * in as a double and overtime_id as an int.
     */
    private void openDetail(Context context, LemburModel m) {
        Intent intent = new Intent(context, LemburDetailActivity.class);
        intent.putExtra("overtime_id", m.overtime_id);
        intent.putExtra("nip", m.nip);
        intent.putExtra("nama", m.nama_lengkap);
        intent.putExtra("divisi", m.divisi_nama);
        intent.putExtra("jabatan", m.jabatan_nama);
        intent.putExtra("lokasi", m.lokasi_nama);
        intent.putExtra("tanggal_in", m.tanggal_in);
        intent.putExtra("tanggal_out", m.tanggal_out);
        intent.putExtra("jam_in", m.jam_in);
        intent.putExtra("jam_out", m.jam_out);
        intent.putExtra("jumlah_jam", m.jumlah_jam);
        intent.putExtra("overtime", m.overtime);
        intent.putExtra("keterangan", m.keterangan);
        intent.putExtra("status", m.status);
        intent.putExtra("approver", m.updater_nama);

        context.startActivity(intent);
    }

    /**
     * Looks up the row's child views once, when the view is inflated, so binding only sets text,
     * visibility and listeners.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNip, txtNama, txtDivisi, txtJabatan, txtLokasi;
        TextView txtTanggal, txtJam, txtJudul, txtKeterangan;
        TextView txtStatus, txtJumlahJam, txtApprover;
        Button btnApprove, btnReject, btnDetail;

        public ViewHolder(View itemView) {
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
