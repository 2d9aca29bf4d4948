/*
 * Renders single attendance log entries (date, time, IN/OUT status, type, shift and an optional
 * photo) inside a user's row. Photos load through Glide, which shows a user icon while loading and
 * when loading fails. Tapping a photo opens a full-screen dialog that loads the same URL at a
 * larger size. The list comes from the parent adapter and is only read here.
 */
package com.app.xs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class LogAbsenLogAdapter extends RecyclerView.Adapter<LogAbsenLogAdapter.ViewHolder> {

  List<LogAbsenFragment.LogAbsenUser.LogAbsenLog> data;
  Context ctx;

  public LogAbsenLogAdapter(Context ctx, List<LogAbsenFragment.LogAbsenUser.LogAbsenLog> data) {
    this.ctx = ctx;
    this.data = data;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(ctx)
        .inflate(R.layout.item_log_absen_log, parent, false);
    return new ViewHolder(v);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {

    LogAbsenFragment.LogAbsenUser.LogAbsenLog log = data.get(position);

    holder.txtTanggal.setText(log.tanggal);
    holder.txtJam.setText(log.waktu);

    holder.txtStatus.setText(log.status);
    // Only the exact string "IN" is drawn in green; every other status, such as "OUT", is drawn in
    // blue.
    holder.txtStatus.setTextColor(
        log.status.equals("IN")
            ? 0xFF2E7D32 // hijau tua
            : 0xFF1E40AF // biru tua
    );

    holder.txtTipe.setText(log.tipe);
    holder.txtShift.setText(log.shift);

    // Both branches set visibility because rows are recycled. Without the GONE branch, an entry
    // with no photo would keep showing the image of the entry that used this view before.
    if (log.foto != null && !log.foto.isEmpty()) {
      holder.imgFoto.setVisibility(View.VISIBLE);

      Glide.with(ctx)
          .load(log.foto)
          .placeholder(R.drawable.ic_user)
          .error(R.drawable.ic_user)
          .into(holder.imgFoto);
      holder.imgFoto.setContentDescription("Foto absen");
      // The lambda captures this entry's foto, so a recycled view always opens the photo of the
      // entry it currently shows.
      holder.imgFoto.setOnClickListener(v -> showPopupFoto(log.foto));
    } else {
      holder.imgFoto.setVisibility(View.GONE);
    }
  }

  /**
   * Builds a dialog with no title. Its content is a dark, see-through frame that fills the window,
   * with the image centered on a white padded card. Tapping the frame closes the dialog.
   */
  private void showPopupFoto(String url) {

    Dialog dialog = new Dialog(ctx);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    FrameLayout container = new FrameLayout(ctx);
    container.setBackgroundColor(0xCC000000); // background gelap semi transparan

    ImageView img = new ImageView(ctx);
    img.setLayoutParams(
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
    );

    img.setAdjustViewBounds(true);
    img.setBackgroundColor(Color.WHITE);

    // Converts 16 dp to pixels; at density 2.0 this gives 32 px of padding on each side.
    int padding = (int) (16 * ctx.getResources().getDisplayMetrics().density);
    img.setPadding(padding, padding, padding, padding);

    Glide.with(ctx)
        .load(url)
        .placeholder(R.drawable.ic_user)
        .error(R.drawable.ic_user)
        .into(img);

    container.addView(img);
    dialog.setContentView(container);

    // With a transparent window background, only the container's dark see-through fill shows
    // behind the image.
    dialog.getWindow().setBackgroundDrawable(
        new ColorDrawable(Color.TRANSPARENT)
    );

    container.setOnClickListener(v -> dialog.dismiss());

    dialog.show();
  }

  @Override
  public int getItemCount() {
    return data.size();
  }

  class ViewHolder extends RecyclerView.ViewHolder {

    TextView txtTanggal, txtJam, txtStatus, txtTipe, txtShift;
    ImageView imgFoto;

    public ViewHolder(View itemView) {
      super(itemView);

      txtTanggal = itemView.findViewById(R.id.txtTanggal);
      txtJam = itemView.findViewById(R.id.txtJam);
      txtStatus = itemView.findViewById(R.id.txtStatus);
      txtTipe = itemView.findViewById(R.id.txtTipe);
      txtShift = itemView.findViewById(R.id.txtShift);
      imgFoto = itemView.findViewById(R.id.imgFoto);
    }
  }
}
