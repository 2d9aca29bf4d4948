/*
 * Binds a list of CutiModel leave entries to RecyclerView rows inflated from item_cuti. Each row
 * shows the dates, type, note, status and approver. The Edit, Delete and Detail taps on a row go
 * to a CutiListener supplied by the host. Rows with status "pending" get all three buttons side by
 * side. Any other status shows only Detail, spanning the full width.
 */
package com.app.xs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CutiAdapter extends RecyclerView.Adapter<CutiAdapter.ViewHolder> {

    /**
     * Read by reference in getItemCount and onBindViewHolder, so whoever changes this list must
     * call a RecyclerView notify method afterwards.
     */
    List<CutiModel> data;
    Context ctx;
    CutiListener listener;

    /**
     * Host callbacks. Each receives the CutiModel that was bound to the tapped row.
     */
    public interface CutiListener {
        void onEdit(CutiModel c);
        void onDelete(CutiModel c);
        void onDetail(CutiModel c);
    }

    public CutiAdapter(List<CutiModel> data, Context ctx, CutiListener listener) {
        this.data = data;
        this.ctx = ctx;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cuti, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder h, int pos) {

        CutiModel c = data.get(pos);

        h.txtTanggal.setText(c.tanggal_mulai + " s/d " + c.tanggal_selesai);
        h.txtJenis.setText(c.jenis);
        h.txtKet.setText(c.keterangan);
        h.txtStatus.setText("Status: " + c.status);

        // The approver line appears only when the status is present, is not "pending", and an
        // approver exists. Otherwise it is cleared so a recycled row does not keep an earlier
        // name.
        if (c.status != null && !c.status.equals("pending") && c.approver != null) {
            h.txtApprover.setText("Diproses oleh: " + c.approver.nama_lengkap);
        } else {
            h.txtApprover.setText("");
        }

        // Calling equals on the literal handles a null status, which falls to the Detail-only
        // branch.
        if ("pending".equals(c.status)) {

            h.btnEdit.setVisibility(View.VISIBLE);
            h.btnDelete.setVisibility(View.VISIBLE);
            h.btnDetail.setVisibility(View.VISIBLE);

            // Width 0 with weight 1 splits the row evenly among the three buttons, each 32 dp
            // high.
            LinearLayout.LayoutParams p =
                    new LinearLayout.LayoutParams(0, dpToPx(ctx, 32), 1f);

            h.btnEdit.setLayoutParams(p);
            h.btnDelete.setLayoutParams(p);
            h.btnDetail.setLayoutParams(p);

        } else {

            h.btnEdit.setVisibility(View.GONE);
            h.btnDelete.setVisibility(View.GONE);
            h.btnDetail.setVisibility(View.VISIBLE);

            // Detail is alone here, so it takes the full width.
            LinearLayout.LayoutParams p =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dpToPx(ctx, 32)
                    );

            h.btnDetail.setLayoutParams(p);
        }

        // Listeners are set on every bind because holders are reused. Each lambda captures this
        // position's c, so a tap reports the currently shown item.
        h.btnEdit.setOnClickListener(v -> listener.onEdit(c));
        h.btnDelete.setOnClickListener(v -> listener.onDelete(c));
        h.btnDetail.setOnClickListener(v -> listener.onDetail(c));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Scales dp by the screen density and rounds. For example, 32 dp at density 2.75 gives 88 px.
     */
    private int dpToPx(Context ctx, int dp) {
        return Math.round(dp *
                ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Looks up the row's views once when the holder is created, so binding only sets values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtTanggal, txtJenis, txtKet, txtStatus, txtApprover;
        Button btnEdit, btnDelete, btnDetail;

        public ViewHolder(View v) {
            super(v);

            txtTanggal = v.findViewById(R.id.txtTanggal);
            txtJenis = v.findViewById(R.id.txtJenis);
            txtKet = v.findViewById(R.id.txtKet);
            txtStatus = v.findViewById(R.id.txtStatus);
            txtApprover = v.findViewById(R.id.txtApprover);

            btnEdit = v.findViewById(R.id.btnEdit);
            btnDelete = v.findViewById(R.id.btnDelete);
            btnDetail = v.findViewById(R.id.btnDetail);
        }
    }
}
