/*
 * Binds each CutiModel in a shared list to one table row: text fields, a date range, and approve,
 * reject and detail buttons. The list is the caller's own object, not a copy, so whatever the
 * caller puts in it appears after a notify call. Approve and reject clicks are passed back by id
 * through OnCutiActionListener. Tapping the row or the detail button opens CutiDetailActivity with
 * that id.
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

// ======================================================================
//                  KELOMPOK 1: Adapter Recycler Cuti IT
// ----------------------------------------------------------------------
// Adapter ini dipakai di Recycler View untuk menampilkan daftar cuti.
// Termasuk: bind data, tombol approve/reject/detail, interface callback.
// ======================================================================

public class CutiItAdapter extends RecyclerView.Adapter<CutiItAdapter.ViewHolder> {

    /**
     * Stores the reference it is given; getItemCount and onBindViewHolder read the caller's
     * current contents each time.
     */
    private List<CutiModel> dataList;               // Data pengajuan cuti
    private OnCutiActionListener actionListener;    // Callback tombol aksi

    // --------------------------------------------------------------
    // ViewHolder: menyimpan referensi TextView & tombol di item row
    // --------------------------------------------------------------
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per inflated row, so binding a recycled row needs no further findViewById
         * calls.
         */
        TextView txtNip, txtNama, txtDivisi, txtJabatan, txtLokasi, txtTanggal, txtJenis, txtStatus, txtApprover;
        Button btnApprove, btnReject, btnDetail;

        public ViewHolder(View itemView) {
            super(itemView);
            // Inisialisasi referensi komponen UI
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

    // --------------------------------------------------------------
    // Konstruktor & Interface callback untuk tombol aksi
    // --------------------------------------------------------------
    public CutiItAdapter(List<CutiModel> dataList, OnCutiActionListener actionListener) {
        // A null listener is allowed; the click handlers check for it and then do nothing.
        this.dataList = dataList;
        this.actionListener = actionListener;
    }

    public interface OnCutiActionListener {
        void onApprove(String cutiId); // Dipanggil saat tombol approve diklik
        void onReject(String cutiId);  // Dipanggil saat tombol reject diklik
    }

    // --------------------------------------------------------------
    // Inflate layout untuk tiap row di Recycler View
    // --------------------------------------------------------------
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cuti_row, parent, false);
        return new ViewHolder(view);
    }

    // --------------------------------------------------------------
    // Bind data ke komponen UI tiap item
    // --------------------------------------------------------------
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The row is read at bind time, and every listener below captures this cuti object. A
        // recycled view gets new listeners on each bind, so clicks always belong to the row
        // currently shown.
        CutiModel cuti = dataList.get(position);

        // Tampilkan data umum cuti di TextView
        holder.txtNip.setText(cuti.nip != null ? cuti.nip : "-");
        // Each field shows "-" only for null; an empty string from the parser shows as a blank
        // cell.
        holder.txtNama.setText(cuti.nama_lengkap != null ? cuti.nama_lengkap : "-");
        holder.txtDivisi.setText(cuti.divisi_nama != null ? cuti.divisi_nama : "-");
        holder.txtJabatan.setText(cuti.jabatan_nama != null ? cuti.jabatan_nama : "-");
        holder.txtLokasi.setText(cuti.lokasi_nama != null ? cuti.lokasi_nama : "-");

        // Tampilkan periode tanggal cuti atau "-" jika tidak ada
        String tanggal = (cuti.tanggal_mulai != null && cuti.tanggal_selesai != null) ?
                cuti.tanggal_mulai + " s/d " + cuti.tanggal_selesai : "-";
        // Shown only when both ends are set, as "start s/d end"; otherwise the cell shows "-".
        holder.txtTanggal.setText(tanggal);

        holder.txtJenis.setText(cuti.jenis != null ? cuti.jenis : "-");
        holder.txtStatus.setText(cuti.status != null ? cuti.status : "-");
        holder.txtApprover.setText(cuti.approver != null && cuti.approver.nama_lengkap != null
                ? cuti.approver.nama_lengkap : "-");

        // Tombol Approve/Reject hanya tampil jika status masih pending
        holder.btnApprove.setVisibility("pending".equalsIgnoreCase(cuti.status) ? View.VISIBLE : View.GONE);
        // The match ignores case, so "Pending" also shows the buttons. A null status hides them,
        // because the call is made on the literal "pending".
        holder.btnReject.setVisibility("pending".equalsIgnoreCase(cuti.status) ? View.VISIBLE : View.GONE);

        // Tombol Detail selalu tampil
        holder.btnDetail.setVisibility(View.VISIBLE);

        // Approve/reject klik
        holder.btnApprove.setOnClickListener(v -> {
            // Only the id is passed on; the listener decides what request to send.
            if (actionListener != null) {
                actionListener.onApprove(cuti.cuti_id);
            }
        });

        holder.btnReject.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onReject(cuti.cuti_id);
            }
        });

        // Klik item row
        holder.itemView.setOnClickListener(v -> {
            // The view's own context is used to start the activity, so the adapter holds no
            // context of its own.
            Context context = v.getContext();
            Intent intent = new Intent(context, CutiDetailActivity.class);
            intent.putExtra("cuti_id", cuti.cuti_id);
            context.startActivity(intent);
        });

        // Klik tombol detail
        holder.btnDetail.setOnClickListener(v -> {
            Context context = v.getContext();
            Intent intent = new Intent(context, CutiDetailActivity.class);
            intent.putExtra("cuti_id", cuti.cuti_id);
            context.startActivity(intent);
        });
    }

    // --------------------------------------------------------------
    // Jumlah item = ukuran dataList
    // --------------------------------------------------------------
    @Override
    public int getItemCount() {
        // Returns 0 for a null list, so RecyclerView draws nothing instead of failing.
        return dataList != null ? dataList.size() : 0;
    }
}
