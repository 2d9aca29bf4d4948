/*
 * Binds each manual attendance request to one table row, writing "-" for any null field, and shows
 * the approve and reject buttons only for pending rows. Taps on those buttons pass the row's
 * absen_manual_id to the OnAbsenActionListener. Tapping the row or its detail button opens
 * AbsenManualDetailActivity with the same id under the "id" extra. The list is held by reference,
 * so the owner changes it in place and then notifies the adapter.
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

public class AbsenManualAdminAdapter extends RecyclerView.Adapter<AbsenManualAdminAdapter.ViewHolder> {

    public interface OnAbsenActionListener {
        void onApprove(int absen_manual_id);
        void onReject(int absen_manual_id);
    }

    /**
     * The caller's list object itself is stored. The adapter only reads it.
     */
    private List<AbsenModel> dataList;
    private OnAbsenActionListener actionListener;

    public AbsenManualAdminAdapter(List<AbsenModel> dataList, OnAbsenActionListener actionListener) {
        this.dataList = dataList;
        this.actionListener = actionListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_absen_manual_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Fields are shown as they are: only a null becomes "-", and "" shows as a blank cell.
        AbsenModel item = dataList.get(position);

        holder.txtNama.setText(
                item.nama_lengkap != null ? item.nama_lengkap : "-"
        );

        holder.txtNip.setText(
                item.nip != null ? item.nip : "-"
        );

        holder.txtDivisi.setText(
                item.divisi_nama != null ? item.divisi_nama : "-"
        );

        holder.txtJabatan.setText(
                item.jabatan_nama != null ? item.jabatan_nama : "-"
        );

        holder.txtLokasi.setText(
                item.lokasi_nama != null ? item.lokasi_nama : "-"
        );

        // =============================
        // TANGGAL
        // =============================
        holder.txtTanggal.setText(
                item.tanggal != null ? item.tanggal : "-"
        );

        // =============================
        // JAM (Masuk & Pulang)
        // =============================
        holder.txtJam.setText(
                (item.jam_masuk != null ? item.jam_masuk : "-") +
                        " - " +
                        (item.jam_pulang != null ? item.jam_pulang : "-")
        );

        // The time cell above joins both times with " - ". Two null times read "- - -", and one
        // null gives, for example, "07:30 - -".
        holder.txtAlasan.setText(
                item.alasan != null ? item.alasan : "-"
        );

        holder.txtStatus.setText(
                item.status != null ? item.status : "-"
        );

        // The match ignores case, so "PENDING" also shows the buttons, while the activity's status
        // filter is case-sensitive. Visibility is set in both directions because holders are
        // reused: a holder last bound to a pending row would otherwise keep its buttons on an
        // approved row.
        boolean isPending = "pending".equalsIgnoreCase(item.status);
        holder.btnApprove.setVisibility(isPending ? View.VISIBLE : View.GONE);
        holder.btnReject.setVisibility(isPending ? View.VISIBLE : View.GONE);

        // The listeners are set on every bind and capture this item, so a recycled holder always
        // reports the id of the row it now shows.
        holder.btnApprove.setOnClickListener(v -> {
            if (actionListener != null)
                actionListener.onApprove(item.absen_manual_id);
        });

        holder.btnReject.setOnClickListener(v -> {
            if (actionListener != null)
                actionListener.onReject(item.absen_manual_id);
        });

        // 👉 klik item (detail halaman penuh)
        holder.itemView.setOnClickListener(v -> {
            Context ctx = v.getContext();
            Intent i = new Intent(ctx, AbsenManualDetailActivity.class);
            i.putExtra("id", item.absen_manual_id);
            ctx.startActivity(i);
        });
        // =====================================================
        // TOMBOL DETAIL
        // =====================================================
        holder.btnDetail.setVisibility(View.VISIBLE);

        // The detail button opens the same screen with the same extra as a tap anywhere on the
        // row.
        holder.btnDetail.setOnClickListener(v -> {

            Context ctx = v.getContext();

            Intent intent = new Intent(ctx, AbsenManualDetailActivity.class);
            intent.putExtra("id", item.absen_manual_id);

            ctx.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return dataList != null ? dataList.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtNama, txtNip, txtDivisi, txtJabatan, txtLokasi, txtTanggal, txtJam, txtAlasan, txtStatus;
        Button btnApprove, btnReject, btnDetail;

        /**
         * Each view is looked up once per holder, and every bind reuses these fields.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            txtNama = itemView.findViewById(R.id.txtNama);
            txtNip = itemView.findViewById(R.id.txtNip);
            txtDivisi = itemView.findViewById(R.id.txtDivisi);
            txtJabatan = itemView.findViewById(R.id.txtJabatan);
            txtLokasi = itemView.findViewById(R.id.txtLokasi);
            txtTanggal = itemView.findViewById(R.id.txtTanggal);
            txtJam = itemView.findViewById(R.id.txtJam);
            txtAlasan = itemView.findViewById(R.id.txtAlasan);
            txtStatus = itemView.findViewById(R.id.txtStatus);

            btnApprove = itemView.findViewById(R.id.btnApprove);
            btnReject = itemView.findViewById(R.id.btnReject);

            btnDetail = itemView.findViewById(R.id.btnDetail);
        }
    }
}
