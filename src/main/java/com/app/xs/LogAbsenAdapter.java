/*
 * Shows one row per user in an attendance log list, and each row holds its own vertical list of
 * that user's log entries. Binding fills the summary text fields from a
 * LogAbsenFragment.LogAbsenUser and attaches a fresh LogAbsenLogAdapter over that user's logs, so
 * the nested list is rebuilt each time a row is bound or recycled. The ViewHolder sets up the
 * nested RecyclerView once, when the row view is inflated.
 */
package com.app.xs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class LogAbsenAdapter extends RecyclerView.Adapter<LogAbsenAdapter.ViewHolder> {

  List<LogAbsenFragment.LogAbsenUser> data;
  Context ctx;

  public LogAbsenAdapter(Context ctx, List<LogAbsenFragment.LogAbsenUser> data) {
    this.ctx = ctx;
    this.data = data;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater
        .from(ctx)
        .inflate(R.layout.item_log_absen_user, parent, false);
    return new ViewHolder(v);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    LogAbsenFragment.LogAbsenUser u = data.get(position);

    // For nip "1001" the title reads "1001 - " followed by the name, and a countIn of 3 is shown
    // as "Total IN: 3".
    holder.txtNama.setText(u.nip + " - " + u.nama);
    holder.txtDivisi.setText("Divisi: " + u.divisi + " | Jabatan: " + u.jabatan);
    holder.txtShift.setText("Status Shift: " + u.statusShift);
    holder.txtCountIn.setText("Total IN: " + u.countIn);
    holder.txtCountOut.setText("Total OUT: " + u.countOut);

    // A recycled row still shows the previous user's logs until this new adapter replaces the old
    // one.
    LogAbsenLogAdapter la = new LogAbsenLogAdapter(ctx, u.logs);
    holder.rvLog.setAdapter(la);
  }

  @Override
  public int getItemCount() {
    return data.size();
  }

  class ViewHolder extends RecyclerView.ViewHolder {

    TextView txtNama, txtDivisi, txtShift, txtCountIn, txtCountOut;
    RecyclerView rvLog;

    public ViewHolder(View v) {
      super(v);

      txtNama = v.findViewById(R.id.txtNama);
      txtDivisi = v.findViewById(R.id.txtDivisi);
      txtShift = v.findViewById(R.id.txtShift);
      txtCountIn = v.findViewById(R.id.txtCountIn);
      txtCountOut = v.findViewById(R.id.txtCountOut);

      rvLog = v.findViewById(R.id.rvLog);

      rvLog.setLayoutManager(new LinearLayoutManager(v.getContext()));
      rvLog.setHasFixedSize(true);
      rvLog.setNestedScrollingEnabled(false);

      // cegah parent mengambil alih sentuhan saat list log digulir
      rvLog.setOnTouchListener((view, event) -> {
        view.getParent().requestDisallowInterceptTouchEvent(true);
        // Returning false leaves the event unconsumed, so the nested list still scrolls itself
        // after its ancestors have been told not to intercept.
        return false;
      });
    }
  }
}
