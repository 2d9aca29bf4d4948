/*
 * Binds each leave request in the shared list to one table row and forwards the row's actions. The
 * list passed to the constructor is kept by reference, so the activity updates the table by
 * changing that list in place and calling notifyDataSetChanged. Approve and reject buttons show
 * only for pending rows and report the row's izin_id to the listener. The detail button and the
 * row itself both open IzinDetailActivity with that id.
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

public class IzinManagerAdapter extends RecyclerView.Adapter<IzinManagerAdapter.ViewHolder> {

    /**
     * The same instance as the activity's izinList; it is never copied here.
     */
    private List<IzinModel> dataList;

    // Alat komunikasi ke Activity
    public interface OnIzinActionListener {
        void onApprove(String izinId);
        void onReject(String izinId);
    }
    /**
     * May be null; the click handlers check it before calling.
     */
    private OnIzinActionListener actionListener;

    // Konstruktor menerima data dan alat komunikasinya
    public IzinManagerAdapter(List<IzinModel> data, OnIzinActionListener listener) {
        dataList = data;
        actionListener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtNip, txtNama, txtDivisi, txtJabatan, txtLokasi,
                txtTanggal, txtJenis, txtStatus, txtApprover;

        Button btnApprove, btnReject, btnDetail;

        public ViewHolder(View v) {
            super(v);

            // Sambungin sama ID layout XML lu
            txtNip = v.findViewById(R.id.txtNip);
            txtNama = v.findViewById(R.id.txtNama);
            txtDivisi = v.findViewById(R.id.txtDivisi);
            txtJabatan = v.findViewById(R.id.txtJabatan);
            txtLokasi = v.findViewById(R.id.txtLokasi);
            txtTanggal = v.findViewById(R.id.txtTanggal);
            txtJenis = v.findViewById(R.id.txtJenis);
            txtStatus = v.findViewById(R.id.txtStatus);
            txtApprover = v.findViewById(R.id.txtApprover);

            btnApprove = v.findViewById(R.id.btnApprove);
            btnReject = v.findViewById(R.id.btnReject);
            btnDetail = v.findViewById(R.id.btnDetail);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_izin_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder h, int pos) {
        // Null fields show as -, while an empty string from a missing JSON key shows as blank
        // text.
        IzinModel item = dataList.get(pos);

        h.txtNip.setText(item.nip != null ? item.nip : "-");
        h.txtNama.setText(item.nama_lengkap != null ? item.nama_lengkap : "-");
        h.txtDivisi.setText(item.divisi_nama != null ? item.divisi_nama : "-");
        h.txtJabatan.setText(item.jabatan_nama != null ? item.jabatan_nama : "-");
        h.txtLokasi.setText(item.lokasi_nama != null ? item.lokasi_nama : "-");

        // The range shows only when both ends are non-null, so a start A and an end B become "A
        // s/d B".
        String tanggal = (item.tanggal_mulai != null && item.tanggal_selesai != null)
                ? item.tanggal_mulai + " s/d " + item.tanggal_selesai : "-";
        h.txtTanggal.setText(tanggal);

        h.txtJenis.setText(item.jenis != null ? item.jenis : "-");
        h.txtStatus.setText(item.status != null ? item.status : "-");

        // 🌟 Tampilkan updater/approver
        if (item.updater != null && item.updater.nama_lengkap != null) {
            h.txtApprover.setText(item.updater.nama_lengkap);
        } else {
            h.txtApprover.setText("-");
        }

        // 🌟 Logika Button Approve/Reject (Sembunyikan kalau status bukan pending)
        if ("pending".equalsIgnoreCase(item.status)) {
            h.btnApprove.setVisibility(View.VISIBLE);
            h.btnReject.setVisibility(View.VISIBLE);
        } else {
            h.btnApprove.setVisibility(View.GONE);
            h.btnReject.setVisibility(View.GONE);
        }

        // 🌟 Klik: memicu fungsi di Activity
        h.btnApprove.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onApprove(item.izin_id);
        });

        h.btnReject.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onReject(item.izin_id);
        });

        // 🌟 Detail juga bisa diklik
        h.btnDetail.setOnClickListener(v -> {
            Context context = v.getContext();
            Intent intent = new Intent(context, IzinDetailActivity.class);
            intent.putExtra("izin_id", item.izin_id);
            context.startActivity(intent);
        });

        // Biar 1 baris juga bisa diklik buat buka detail
        h.itemView.setOnClickListener(v -> {
            Context context = v.getContext();
            Intent intent = new Intent(context, IzinDetailActivity.class);
            intent.putExtra("izin_id", item.izin_id);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return dataList != null ? dataList.size() : 0;
    }
}
