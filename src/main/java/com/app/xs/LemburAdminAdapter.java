/*
 * Binds a list of overtime records into rows for an approver's list screen, with a dash shown for
 * any missing value. Approve and reject buttons appear only on rows whose status is pending. Their
 * clicks go to the listener given to the constructor, along with the record's overtime_id. The
 * detail button, or a tap anywhere on the row, opens LemburDetailActivity with that same id under
 * the "overtime_id" extra. The caller's list is held by reference, so later changes to it appear
 * once the caller notifies the adapter.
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

public class LemburAdminAdapter extends RecyclerView.Adapter<LemburAdminAdapter.ViewHolder> {

    /**
     * Shared with the caller rather than copied, and may be null, in which case getItemCount
     * reports zero rows.
     */
    private List<LemburModel> dataList;
    /**
     * May be null; approve and reject clicks then do nothing.
     */
    private OnLemburActionListener actionListener;

    /**
     * Implemented by the host screen; both methods receive the overtime_id of the clicked record.
     */
    public interface OnLemburActionListener {
        void onApprove(int id);
        void onReject(int id);
    }

    public LemburAdminAdapter(List<LemburModel> dataList, OnLemburActionListener actionListener) {
        this.dataList = dataList;
        this.actionListener = actionListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still gives the row its layout params.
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

        // Start date "A" with end date "B" shows "A s/d B". An end date that is blank, null or
        // equal to the start shows just "A". A blank start shows "-", even when an end date
        // exists.
        String tanggal = "-";
        if (m.tanggal_in != null && !m.tanggal_in.isEmpty()) {
            if (m.tanggal_out != null && !m.tanggal_out.isEmpty() && !m.tanggal_out.equals(m.tanggal_in)) {
                tanggal = m.tanggal_in + " s/d " + m.tanggal_out;
            } else {
                tanggal = m.tanggal_in;
            }
        }
        holder.txtTanggal.setText(tanggal);

        // Both ends of the time range are required; if either is null or empty, the whole field is
        // "-".
        String jam = (m.jam_in != null && !m.jam_in.isEmpty() && m.jam_out != null && !m.jam_out.isEmpty())
                ? m.jam_in + " - " + m.jam_out
                : "-";
        holder.txtJam.setText(jam);

        holder.txtJudul.setText(m.overtime != null ? m.overtime : "-");
        holder.txtKeterangan.setText(m.keterangan != null ? m.keterangan : "-");
        holder.txtStatus.setText(m.status != null ? m.status : "-");
        // Zero or negative hours are shown as "-", not as a number.
        holder.txtJumlahJam.setText(m.jumlah_jam > 0 ? String.valueOf(m.jumlah_jam) : "-");
        holder.txtApprover.setText(m.updater_nama != null && !m.updater_nama.isEmpty() ? m.updater_nama : "-");

        // Calling equalsIgnoreCase on the constant keeps a null status from throwing; null counts
        // as not pending.
        boolean isPending = "pending".equalsIgnoreCase(m.status);

        // Visibility is set in both directions because row views are recycled, so a row that was
        // once pending would otherwise keep its buttons.
        holder.btnApprove.setVisibility(isPending ? View.VISIBLE : View.GONE);
        holder.btnReject.setVisibility(isPending ? View.VISIBLE : View.GONE);

        // Listeners are replaced on every bind so each one captures the record currently bound,
        // not one from an earlier position.
        holder.btnApprove.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onApprove(m.overtime_id);
        });

        holder.btnReject.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onReject(m.overtime_id);
        });

        holder.btnDetail.setOnClickListener(v -> openDetail(v.getContext(), m));
        holder.itemView.setOnClickListener(v -> openDetail(v.getContext(), m));
    }

    /**
     * Sends only the id, so the detail screen loads the record again from the server.
     */
    private void openDetail(Context context, LemburModel m) {
        Intent intent = new Intent(context, LemburDetailActivity.class);
        intent.putExtra("overtime_id", m.overtime_id);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // A null list yields an empty list rather than a crash.
        return dataList != null ? dataList.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtNip, txtNama, txtDivisi, txtJabatan, txtLokasi;
        TextView txtTanggal, txtJam, txtJudul, txtKeterangan;
        TextView txtStatus, txtJumlahJam, txtApprover;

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
