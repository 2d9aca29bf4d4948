/*
 * Binds each LemburModel in the list it is given to one item_lembur_row view, showing - for
 * missing values. Approve and reject clicks on pending rows are forwarded to the
 * OnLemburActionListener with the row's overtime_id. Tapping a row or its detail button opens
 * LemburDetailActivity with the row's fields as intent extras. The adapter keeps the caller's list
 * reference, so the caller changes that list and notifies the adapter instead of passing in a new
 * one.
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

public class LemburManagerAdapter
        extends RecyclerView.Adapter<LemburManagerAdapter.ViewHolder> {

    /**
     * Callback for row actions. Each method receives the row's overtime_id, not its adapter
     * position.
     */
    public interface OnLemburActionListener {
        void onApprove(int overtimeId);
        void onReject(int overtimeId);
    }

    /**
     * List owned by the caller; it is read on every bind and count and never modified here.
     */
    private List<LemburModel> dataList;
    private OnLemburActionListener actionListener;

    public LemburManagerAdapter(List<LemburModel> dataList,
                                OnLemburActionListener actionListener) {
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

        LemburModel item = dataList.get(position);

        // ================= BIND DATA =================
        holder.txtNip.setText(item.nip != null ? item.nip : "-");
        holder.txtNama.setText(item.nama_lengkap != null ? item.nama_lengkap : "-");
        holder.txtDivisi.setText(item.divisi_nama != null ? item.divisi_nama : "-");
        holder.txtJabatan.setText(item.jabatan_nama != null ? item.jabatan_nama : "-");
        holder.txtLokasi.setText(item.lokasi_nama != null ? item.lokasi_nama : "-");

        // ================= TANGGAL =================
        String tanggal = "-";
        // A range shows as start s/d end. When the end is empty or equal to the start, only the
        // start is shown. When there is no start, - is shown even if an end exists.
        if (item.tanggal_in != null && !item.tanggal_in.isEmpty()) {
            if (item.tanggal_out != null
                    && !item.tanggal_out.isEmpty()
                    && !item.tanggal_out.equals(item.tanggal_in)) {
                tanggal = item.tanggal_in + " s/d " + item.tanggal_out;
            } else {
                tanggal = item.tanggal_in;
            }
        }
        holder.txtTanggal.setText(tanggal);

        // ================= JAM =================
        String jam = "-";
        // Both times are required; one without the other shows -.
        if (item.jam_in != null && !item.jam_in.isEmpty()
                && item.jam_out != null && !item.jam_out.isEmpty()) {
            jam = item.jam_in + " - " + item.jam_out;
        }
        holder.txtJam.setText(jam);

        holder.txtJudul.setText(item.overtime != null ? item.overtime : "-");
        holder.txtKeterangan.setText(item.keterangan != null ? item.keterangan : "-");
        holder.txtStatus.setText(item.status != null ? item.status : "-");

        // ================= TOTAL JAM =================
        holder.txtJumlahJam.setText(item.jumlah_jam > 0 ? String.valueOf(item.jumlah_jam) : "-");

        // ================= APPROVER =================
        if (item.updater_nama != null && !item.updater_nama.isEmpty()) {
            holder.txtApprover.setText(item.updater_nama);
        } else {
            holder.txtApprover.setText("-");
        }

        // ================= BUTTON VISIBILITY =================
        boolean isPending = "pending".equalsIgnoreCase(item.status);
        // The buttons show only when the status is pending, in any letter case. GONE is set
        // explicitly for every other row, because a recycled view may still be VISIBLE from an
        // earlier pending row.
        holder.btnApprove.setVisibility(isPending ? View.VISIBLE : View.GONE);
        holder.btnReject.setVisibility(isPending ? View.VISIBLE : View.GONE);

        // ================= ACTION LISTENER =================
        holder.btnApprove.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onApprove(item.overtime_id);
        });

        holder.btnReject.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onReject(item.overtime_id);
        });

        // Both the detail button and the whole row open the detail screen. Like the buttons above,
        // these listeners are set on every bind and capture the current item, so a recycled view
        // always acts on its current row.
        holder.btnDetail.setOnClickListener(v -> openDetail(v.getContext(), item));
        holder.itemView.setOnClickListener(v -> openDetail(v.getContext(), item));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return dataList != null ? dataList.size() : 0;
    }

    // ================= DETAIL =================
    private void openDetail(Context context, LemburModel item) {
        // Each field goes under its own key. nama carries nama_lengkap, overtime_id is put as an
        // int and jumlah_jam as a double, so the reader must use the matching typed getter. Null
        // fields are stored as null extras.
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

        // approver diambil dari updater_nama
        intent.putExtra("approver", item.updater_nama);

        context.startActivity(intent);
    }

    // ================= VIEWHOLDER =================
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNip, txtNama, txtDivisi, txtJabatan, txtLokasi,
                txtTanggal, txtJam, txtJudul, txtKeterangan, txtStatus, txtJumlahJam, txtApprover;
        Button btnApprove, btnReject, btnDetail;

        /**
         * Looks up every row view once when the holder is created, so binding does no view
         * searches.
         */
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
