/*
 * Binds a list of per-employee attendance summaries into cards, and each card nests a vertical
 * RecyclerView of that employee's daily rows, filled by RekapRowAdapter. onBindViewHolder writes
 * the identity, totals and status counts as labelled text, builds a fresh row adapter for the
 * user's rows, and links the header and body SyncHorizontalScrollView instances to each other
 * through setPartner. A touch listener on the nested list classifies each drag as horizontal or
 * vertical and tells the parent whether it may take over the gesture. A click on a card is
 * forwarded, with the bound user, to an optional listener.
 */
package com.app.xs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class RekapAbsenAdapter extends RecyclerView.Adapter<RekapAbsenAdapter.ViewHolder> {

    Context ctx;
    /**
     * The list is stored as passed in, not copied, and getItemCount reads its size on each call,
     * so later changes to it must be reported to the adapter.
     */
    List<RekapAbsenFragment.RekapAbsenUser> data;

    public interface OnItemClickListener {
        void onItemClick(RekapAbsenFragment.RekapAbsenUser user);
    }
    /**
     * May stay null, in which case card clicks do nothing; it can be set after binding because the
     * click lambda reads this field at click time.
     */
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener l) { listener = l; }

    public RekapAbsenAdapter(Context c, List<RekapAbsenFragment.RekapAbsenUser> d) {
        ctx = c; data = d;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_rekap_absen_user, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RekapAbsenFragment.RekapAbsenUser user = data.get(position);

        // Info user
        holder.txtNama.setText(user.user.nip + " - " + user.user.nama_lengkap);
        // A null divisi or jabatan falls back to "-", so a null divisi and a jabatan named Staff
        // give "Divisi: - | Jabatan: Staff"; nip and nama_lengkap are not checked, and Java string
        // concatenation prints a null as the text null.
        holder.txtDivisi.setText("Divisi: " + (user.user.divisi != null ? user.user.divisi.nama : "-") + " | Jabatan: " + (user.user.jabatan != null ? user.user.jabatan.nama : "-"));
        holder.txtShift.setText("Status Shift: " + (user.user.status_shift != null ? user.user.status_shift : "-"));
        // The three total strings come preformatted on the user object and are shown as given.
        holder.txtJamKerja.setText("Total Jam Kerja: " + user.totalJamKerjaDisplay);
        holder.txtKurangJam.setText("Total Kurang Jam: " + user.totalKurangJamDisplay);
        holder.txtTerlambat.setText("Total Terlambat: " + user.totalTerlambatDisplay);
        // All six counters are always printed in this fixed order, e.g. Hadir 20, Izin 1 and zeros
        // elsewhere give "Status: Hadir 20, Izin 1, Cuti 0, Alpa 0, DTL1 0, Lembur 0".
        holder.txtStatusCounter.setText(
                "Status: Hadir " + user.statusCounter.Hadir +
                        ", Izin " + user.statusCounter.Izin +
                        ", Cuti " + user.statusCounter.Cuti +
                        ", Alpa " + user.statusCounter.Alpa +
                        ", DTL1 " + user.statusCounter.DTL1 +
                        ", Lembur " + user.statusCounter.Lembur
        );
        holder.txtLembur.setText("Total Lembur Jam: " + user.totalLemburJam);

        // Setup tabel harian
        RekapRowAdapter rowAdapter = new RekapRowAdapter(ctx, user.rows);
        holder.rvTabel.setAdapter(rowAdapter);

        // Sync scroll
        if (holder.headerScroll != null && holder.dataScroll != null) {
            holder.headerScroll.setPartner(holder.dataScroll);
            holder.dataScroll.setPartner(holder.headerScroll);
        }

        // Handler klik card
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(user);
        });
    }

    @Override
    public int getItemCount() { return data.size(); }

    /**
     * Looks up every view once per holder and sets up the nested list here, so each later bind
     * only swaps in a new row adapter.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNama, txtDivisi, txtShift, txtJamKerja, txtKurangJam, txtTerlambat, txtStatusCounter, txtLembur;
        RecyclerView rvTabel;
        SyncHorizontalScrollView headerScroll, dataScroll;

        public ViewHolder(View v) {
            super(v);
            txtNama = v.findViewById(R.id.txtNama);
            txtDivisi = v.findViewById(R.id.txtDivisi);
            txtShift = v.findViewById(R.id.txtShift);
            txtJamKerja = v.findViewById(R.id.txtJamKerja);
            txtKurangJam = v.findViewById(R.id.txtKurangJam);
            txtTerlambat = v.findViewById(R.id.txtTerlambat);
            txtStatusCounter = v.findViewById(R.id.txtStatusCounter);
            txtLembur = v.findViewById(R.id.txtLembur);
            rvTabel = v.findViewById(R.id.rvTabel);
            headerScroll = v.findViewById(R.id.headerScroll);
            dataScroll = v.findViewById(R.id.dataScroll);

            rvTabel.setLayoutManager(new LinearLayoutManager(v.getContext()));
            rvTabel.setHasFixedSize(true);
            // With nested scrolling off, the inner list's scrolls are not passed on to the outer
            // RecyclerView through the nested-scrolling mechanism.
            rvTabel.setNestedScrollingEnabled(false);

            // Bedakan geser horizontal dan vertikal pada rvTabel (body)
            rvTabel.setOnTouchListener(new View.OnTouchListener() {
                // This gesture state lives in one listener per holder and is reset on each
                // ACTION_DOWN.
                float startX = 0;
                float startY = 0;
                boolean isHorizontal = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = event.getX();
                            startY = event.getY();
                            isHorizontal = false;
                            // At the start of each touch the parent is blocked from intercepting,
                            // so the nested list sees the gesture first.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            float dx = Math.abs(event.getX() - startX);
                            float dy = Math.abs(event.getY() - startY);
                            // After more than 8 pixels of travel the dominant axis decides, e.g.
                            // dx 12 and dy 5 marks the gesture horizontal and releases the parent,
                            // while dx 3 and dy 10 keeps the parent blocked; once a gesture is
                            // marked horizontal it stays so until the next ACTION_DOWN.
                            if (!isHorizontal && dx > 8 && dx > dy) {
                                isHorizontal = true;
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                            } else if (!isHorizontal && dy > 8 && dy > dx) {
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the RecyclerView's own touch
                    // handling still runs.
                    return false;
                }
            });
        }
    }

    // Adapter Row Harian
    static class RekapRowAdapter extends RecyclerView.Adapter<RekapRowAdapter.ViewHolder> {
        Context ctx;
        List<RekapAbsenFragment.RekapAbsenUser.RekapRow> rows;

        public RekapRowAdapter(Context c, List<RekapAbsenFragment.RekapAbsenUser.RekapRow> r) {
            ctx = c;
            rows = r;
        }

        @Override
        public RekapRowAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(ctx).inflate(R.layout.item_row_tabel, parent, false);
            return new RekapRowAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RekapRowAdapter.ViewHolder holder, int position) {
            // Each field of the row is shown as raw text with no label; only tipeAbsen is mapped
            // from null to an empty string.
            RekapAbsenFragment.RekapAbsenUser.RekapRow d = rows.get(position);
            holder.txtTanggal.setText(d.tgl);
            holder.txtHari.setText(d.hari);
            holder.txtJamIn.setText(d.masuk);
            holder.txtJamOut.setText(d.pulang);
            holder.txtTerlambat.setText(d.terlambat);
            holder.txtShift.setText(d.shift);
            holder.txtJmlJam.setText(d.jumlah_jam);
            holder.txtStatus.setText(d.status);
            holder.txtTipe.setText(d.tipeAbsen == null ? "" : d.tipeAbsen);

            // Striped background
            if (position % 2 == 1) {
                holder.itemView.setBackgroundColor(0xFFFAFAFA);
            } else {
                holder.itemView.setBackgroundColor(0xFFFFFFFF);
            }
        }

        @Override
        public int getItemCount() { return rows.size(); }

        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView txtTanggal, txtHari, txtJamIn, txtJamOut, txtTerlambat, txtShift, txtJmlJam, txtStatus, txtTipe;
            public ViewHolder(View v) {
                super(v);
                txtTanggal = v.findViewById(R.id.txtTanggal);
                txtHari = v.findViewById(R.id.txtHari);
                txtJamIn = v.findViewById(R.id.txtJamIn);
                txtJamOut = v.findViewById(R.id.txtJamOut);
                txtTerlambat = v.findViewById(R.id.txtTerlambat);
                txtShift = v.findViewById(R.id.txtShift);
                txtJmlJam = v.findViewById(R.id.txtJmlJam);
                txtStatus = v.findViewById(R.id.txtStatus);
                txtTipe = v.findViewById(R.id.txtTipe);
            }
        }
    }
}
