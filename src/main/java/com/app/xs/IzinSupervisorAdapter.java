/*
 * Binds leave request rows for a RecyclerView and reports approve or reject taps through the
 * OnIzinActionListener callback, passing the row's izin_id. It reads from the list given to its
 * constructor and holds that list by reference, so the owner changes the rows by editing that list
 * and calling a notify method. The detail button and a tap anywhere on the row both open
 * IzinDetailActivity with the same izin_id extra.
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

public class IzinSupervisorAdapter extends RecyclerView.Adapter<IzinSupervisorAdapter.ViewHolder> {

    /**
     * Held by reference; getItemCount treats a null list as zero rows.
     */
    private List<IzinModel> dataList;
    private OnIzinActionListener actionListener;

    public interface OnIzinActionListener {
        void onApprove(String izinId);
        void onReject(String izinId);
    }

    public IzinSupervisorAdapter(List<IzinModel> dataList, OnIzinActionListener actionListener) {
        this.dataList = dataList;
        this.actionListener = actionListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_izin_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(
            @NonNull ViewHolder holder,
            int position
    ) {

        // Null text fields are shown as "-", while fields holding an empty string are shown blank.
        IzinModel model =
                dataList.get(position);

        // ======================================
        // DATA
        // ======================================

        holder.txtNip.setText(
                model.nip != null
                        ? model.nip
                        : "-"
        );

        holder.txtNama.setText(
                model.nama_lengkap != null
                        ? model.nama_lengkap
                        : "-"
        );

        holder.txtDivisi.setText(
                model.divisi_nama != null
                        ? model.divisi_nama
                        : "-"
        );

        holder.txtJabatan.setText(
                model.jabatan_nama != null
                        ? model.jabatan_nama
                        : "-"
        );

        holder.txtLokasi.setText(
                model.lokasi_nama != null
                        ? model.lokasi_nama
                        : "-"
        );

        // ======================================
        // TANGGAL
        // ======================================

        String tanggal =
                model.tanggal_mulai != null &&
                        model.tanggal_selesai != null
                        ? model.tanggal_mulai +
                        " s/d " +
                        model.tanggal_selesai
                        : "-";

        // The period reads "start s/d end" only when both dates are non-null; otherwise a single
        // "-" stands in for both.
        holder.txtTanggal.setText(tanggal);

        // ======================================
        // JENIS
        // ======================================

        holder.txtJenis.setText(
                model.jenis != null
                        ? model.jenis
                        : "-"
        );

        // ======================================
        // STATUS
        // ======================================

        holder.txtStatus.setText(
                model.status != null
                        ? model.status
                        : "-"
        );

        // ======================================
        // APPROVER
        // ======================================

        if (
                model.updater != null &&
                        model.updater.nama_lengkap != null
        ) {

            // The approver column needs both an updater object and its name; if either is missing,
            // it shows "-".
            holder.txtApprover.setText(
                    model.updater.nama_lengkap
            );

        } else {

            holder.txtApprover.setText("-");
        }

        // ======================================
        // TOMBOL APPROVE & REJECT
        // ======================================

        holder.btnApprove.setVisibility(
                "pending".equalsIgnoreCase(model.status)
                        ? View.VISIBLE
                        : View.GONE
        );

        // Both buttons are set visible or gone on every bind because holders are reused. The
        // status check ignores case, and a null status hides both buttons.
        holder.btnReject.setVisibility(
                "pending".equalsIgnoreCase(model.status)
                        ? View.VISIBLE
                        : View.GONE
        );

        // Listeners are reattached on every bind so the lambdas capture this position's model
        // rather than one left over from an earlier use of the holder; with a null listener the
        // taps do nothing.
        holder.btnApprove.setOnClickListener(v -> {

            if (actionListener != null) {

                actionListener.onApprove(
                        model.izin_id
                );
            }
        });

        holder.btnReject.setOnClickListener(v -> {

            if (actionListener != null) {

                actionListener.onReject(
                        model.izin_id
                );
            }
        });

        // ======================================
        // TOMBOL DETAIL
        // ======================================

        holder.btnDetail.setOnClickListener(v -> {

            // The context is taken from the tapped view, so the adapter keeps no Context of its
            // own.
            Context ctx = v.getContext();

            Intent intent =
                    new Intent(
                            ctx,
                            IzinDetailActivity.class
                    );

            intent.putExtra(
                    "izin_id",
                    model.izin_id
            );

            ctx.startActivity(intent);
        });

        // ======================================
        // KLIK SELURUH ITEM
        // ======================================

        holder.itemView.setOnClickListener(v -> {

            Context ctx = v.getContext();

            Intent intent =
                    new Intent(
                            ctx,
                            IzinDetailActivity.class
                    );

            intent.putExtra(
                    "izin_id",
                    model.izin_id
            );

            ctx.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return dataList != null ? dataList.size() : 0;
    }

    /**
     * Looks up every cell and button once per inflated row, so binding does not search the view
     * tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNip, txtNama, txtDivisi, txtJabatan, txtLokasi, txtTanggal, txtJenis, txtStatus, txtApprover;
        Button btnApprove, btnReject, btnDetail;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtNip       = itemView.findViewById(R.id.txtNip);
            txtNama      = itemView.findViewById(R.id.txtNama);
            txtDivisi    = itemView.findViewById(R.id.txtDivisi);
            txtJabatan   = itemView.findViewById(R.id.txtJabatan);
            txtLokasi    = itemView.findViewById(R.id.txtLokasi);
            txtTanggal   = itemView.findViewById(R.id.txtTanggal);
            txtJenis     = itemView.findViewById(R.id.txtJenis);
            txtStatus    = itemView.findViewById(R.id.txtStatus);
            txtApprover  = itemView.findViewById(R.id.txtApprover);
            btnApprove   = itemView.findViewById(R.id.btnApprove);
            btnReject    = itemView.findViewById(R.id.btnReject);
            btnDetail    = itemView.findViewById(R.id.btnDetail);
        }
    }
}
