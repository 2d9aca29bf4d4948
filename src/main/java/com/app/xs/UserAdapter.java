/*
 * Binds a list of UserModel rows to item_user views, one text cell per field looked up by key
 * through UserModel.get, plus a reset button per row. When that button is tapped, the owner
 * receives the row's nip through OnResetDeviceListener.
 */
package com.app.xs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * One table row per employee under UserListActivity's synced header; the reset button hands the
 * user's nip (the only key UserModel has) to the activity.
 */
public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {

    /**
     * Callback for the per-row reset button; the argument is whatever the row's nip field holds.
     */
    public interface OnResetDeviceListener {
        void onResetDevice(String userId);
    }

    private final Context context;
    private final List<UserModel> users;
    private final OnResetDeviceListener listener;

    public UserAdapter(Context context, List<UserModel> users, OnResetDeviceListener listener) {
        this.context = context;
        // The list is kept by reference, so the owner must call a notify method after changing it.
        this.users = users;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_user, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Called for each visible position, including when a recycled holder is rebound, so every
        // cell and the click listener are overwritten here.
        UserModel u = users.get(position);
        holder.txtNip.setText(u.get("nip"));
        holder.txtNama.setText(u.get("nama_lengkap"));
        holder.txtDivisi.setText(u.get("divisi"));
        holder.txtJabatan.setText(u.get("jabatan"));
        holder.txtLokasi.setText(u.get("lokasi"));
        holder.txtRole.setText(u.get("role"));
        holder.txtStatus.setText(u.get("status"));
        holder.txtShift.setText(u.get("status_shift"));
        holder.txtJamKerja.setText(u.get("jam_kerja"));
        holder.txtDeviceId.setText(u.get("device_id"));
        // The lambda captures this row's model, and rebinding the holder replaces it, so a click
        // reports the row currently shown.
        holder.btnResetDevice.setOnClickListener(v -> listener.onResetDevice(u.get("nip")));
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Looks up each cell once per inflated row, so binding needs no view searches.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNip, txtNama, txtDivisi, txtJabatan, txtLokasi, txtRole, txtStatus, txtShift, txtJamKerja, txtDeviceId;
        Button btnResetDevice;

        ViewHolder(View v) {
            super(v);
            txtNip = v.findViewById(R.id.txtNip);
            txtNama = v.findViewById(R.id.txtNama);
            txtDivisi = v.findViewById(R.id.txtDivisi);
            txtJabatan = v.findViewById(R.id.txtJabatan);
            txtLokasi = v.findViewById(R.id.txtLokasi);
            txtRole = v.findViewById(R.id.txtRole);
            txtStatus = v.findViewById(R.id.txtStatus);
            txtShift = v.findViewById(R.id.txtShift);
            txtJamKerja = v.findViewById(R.id.txtJamKerja);
            // the device id column
            txtDeviceId = v.findViewById(R.id.txtFields);
            btnResetDevice = v.findViewById(R.id.btnResetDevice);
        }
    }
}
