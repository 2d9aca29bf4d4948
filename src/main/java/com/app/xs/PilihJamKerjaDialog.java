/*
 * Lets the user pick one working-hours entry from a list given at construction and reports the
 * choice through Listener. An empty or missing list shows a toast and dismisses. A single entry is
 * reported at once without asking. Otherwise one radio button is built per entry, with the entry
 * matching defaultJamKerjaId preselected, and OK reports the checked entry. Dismissals reach the
 * optional OnDismissListener through onDismiss.
 */
package com.app.xs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.List;

public class PilihJamKerjaDialog extends DialogFragment {
    /**
     * Held in fields and not in arguments, so they are lost if the system recreates the fragment.
     * The no-argument constructor allows default recreation, with these fields left empty.
     */
    private List<JamKerja> jamKerjaList;
    private Listener listener;
    /**
     * -1 means nothing is chosen yet; any other value is a list index, because each radio button's
     * id is set to its index.
     */
    private int selectedIdx = -1;
    private String defaultJamKerjaId; // Untuk auto select
    private OnDismissListener onDismissListener; // Dismiss callback

    public interface OnDismissListener {
        void onDialogDismissed();
    }

    public void setOnDismissListener(OnDismissListener dismissListener) {
        this.onDismissListener = dismissListener;
    }

    public interface Listener {
        void onJamKerjaSelected(String jamKerjaId, String shift, String jamMasuk, String jamPulang);
    }

    public static class JamKerja {
        public String id, namaShift, jamMasuk, jamPulang, statusShift;
        public JamKerja(String id, String namaShift, String jamMasuk, String jamPulang, String statusShift) {
            this.id = id; this.namaShift = namaShift; this.jamMasuk = jamMasuk; this.jamPulang = jamPulang; this.statusShift = statusShift;
        }
    }

    /**
     * Leaves every field at its default, so onCreateDialog takes the empty-list path.
     */
    public PilihJamKerjaDialog() {
    }

    public PilihJamKerjaDialog(List<JamKerja> jamKerjaList, Listener listener) {
        this(jamKerjaList, listener, null);
    }

    public PilihJamKerjaDialog(List<JamKerja> jamKerjaList, Listener listener, String defaultJamKerjaId) {
        this.jamKerjaList = jamKerjaList;
        this.listener = listener;
        this.defaultJamKerjaId = defaultJamKerjaId;
    }

    @NonNull @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Both early exits still return the default Dialog, since onCreateDialog must return one
        // even while dismissing.
        if (jamKerjaList == null || jamKerjaList.size() == 0) {
            Toast.makeText(getContext(), "Data jam kerja tidak tersedia", Toast.LENGTH_SHORT).show();
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        // With one entry there is nothing to choose, so it is reported straight to the listener
        // without showing any choice.
        if (jamKerjaList.size() == 1) {
            if (listener != null) {
                JamKerja selected = jamKerjaList.get(0);
                listener.onJamKerjaSelected(selected.id, selected.namaShift, selected.jamMasuk, selected.jamPulang);
            }
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        // The parent is null because the AlertDialog supplies the container through setView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pilih_jam_kerja, null);
        RadioGroup rg = view.findViewById(R.id.radioGroupJamKerja);

        TextView txtLabel = view.findViewById(R.id.txtPilihLabel);
        // The label is decided by the first entry alone: statusShift equal to "shift" gives
        // "Shift", and anything else gives "Non-Shift".
        txtLabel.setText("Pilih Jam Kerja " + (jamKerjaList.size() > 0 && jamKerjaList.get(0).statusShift.equals("shift") ? "Shift" : "Non-Shift"));

        for (int i = 0; i < jamKerjaList.size(); i++) {
            JamKerja jk = jamKerjaList.get(i);
            RadioButton rb = new RadioButton(getContext());
            rb.setText(jk.namaShift + " (" + jk.jamMasuk + " - " + jk.jamPulang + ")");
            // Using the index as the id lets the checked-change callback map back to the list
            // entry.
            rb.setId(i);

            // --- Auto select default jam kerja berdasarkan id ---
            if (defaultJamKerjaId != null && defaultJamKerjaId.equals(jk.id)) {
                // The change listener is only attached after this loop, so preselecting does not
                // fire it, and selectedIdx is set by hand here.
                rb.setChecked(true);
                selectedIdx = i;
            }
            rg.addView(rb);
        }
        rg.setOnCheckedChangeListener((group, checkedId) -> selectedIdx = checkedId);

        return new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton("OK", (dialog, which) -> {
                    // Pressing OK with nothing checked closes the dialog without calling the
                    // listener.
                    if (selectedIdx != -1 && listener != null) {
                        JamKerja selected = jamKerjaList.get(selectedIdx);
                        listener.onJamKerjaSelected(selected.id, selected.namaShift, selected.jamMasuk, selected.jamPulang);
                    }
                })
                .setNegativeButton("Batal", null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the base dismissal handling and only if a dismiss listener has been set.
        if (onDismissListener != null) onDismissListener.onDialogDismissed();
    }
}
