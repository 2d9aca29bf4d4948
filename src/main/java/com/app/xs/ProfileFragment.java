/*
 * Shows the signed-in employee's profile, fetched as JSON from the backend, and lets the user view
 * the avatar full screen or replace it with a picture from the gallery. onCreateView binds the
 * views, wires the two avatar taps and starts loadProfile. That method runs the request on a plain
 * thread and fills the views on the UI thread. It also saves the resolved avatar URL under
 * "app_session", which showAvatarPopup reads back. A picked image flows from onActivityResult
 * through compressImage into a multipart upload, and a successful upload calls loadProfile again.
 * Every request carries the bearer token that getToken reads from the same preferences file.
 */
package com.app.xs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Views are only touched on the UI thread; the two worker threads hand their results back with
 * runOnUiThread.
 */
public class ProfileFragment extends Fragment {

    private ImageView imgAvatar;
    private TextView txtNama, txtNIP, txtEmail, txtCorp, txtTempatTanggalLahir, txtJenisKelamin, txtTelp, txtAlamat, txtStatus;
    private TextView txtDivisi, txtJabatan, txtLokasi, txtRole, txtJamKerja, txtShift;
    private LinearLayout layoutAtasan, layoutTeam;
    private ProgressBar progressBar;
    private ImageButton btnChangePhoto;
    /**
     * Base address for both API calls; loadProfile also prefixes relative avatar paths with it.
     */
    private String API_URL = "https://absensi.example";
    /**
     * Request code that onActivityResult matches to tell the gallery result apart from any other
     * activity result.
     */
    private static final int PICK_IMAGE_REQUEST = 1001;
    /**
     * Holds the last URI the gallery returned; it is set only after a successful pick.
     */
    private Uri selectedImageUri;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false to inflate lets the fragment manager attach the view to the container
        // instead of the inflater.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        imgAvatar = view.findViewById(R.id.imgAvatar);
        btnChangePhoto = view.findViewById(R.id.btnChangePhoto);
        txtNama = view.findViewById(R.id.txtNama);
        txtNIP = view.findViewById(R.id.txtNIP);
        txtEmail = view.findViewById(R.id.txtEmail);
        txtCorp = view.findViewById(R.id.txtCorp);
        txtTempatTanggalLahir = view.findViewById(R.id.txtTempatTanggalLahir);
        txtJenisKelamin = view.findViewById(R.id.txtJenisKelamin);
        txtTelp = view.findViewById(R.id.txtTelp);
        txtAlamat = view.findViewById(R.id.txtAlamat);
        txtStatus = view.findViewById(R.id.txtStatus);
        txtDivisi = view.findViewById(R.id.txtDivisi);
        txtJabatan = view.findViewById(R.id.txtJabatan);
        txtLokasi = view.findViewById(R.id.txtLokasi);
        txtRole = view.findViewById(R.id.txtRole);
        txtJamKerja = view.findViewById(R.id.txtJamKerja);
        txtShift = view.findViewById(R.id.txtShift);
        layoutAtasan = view.findViewById(R.id.layoutAtasan);
        layoutTeam = view.findViewById(R.id.layoutTeam);
        progressBar = view.findViewById(R.id.progressBar);

        // The button starts the gallery pick, while a tap on the avatar itself only opens the
        // preview dialog.
        btnChangePhoto.setOnClickListener(v -> openImageChooser());
        imgAvatar.setOnClickListener(v -> showAvatarPopup());

        // The first fetch starts here, after every field is bound, because its UI callback writes
        // to all of them.
        loadProfile();

        return view;
    }

    /**
     * Fetches the profile on a new thread and fills every view from the reply; any exception
     * before the UI step shows a toast and hides the spinner instead.
     */
    private void loadProfile() {
        progressBar.setVisibility(View.VISIBLE);
        // The request runs off the main thread because OkHttp's execute blocks until the reply
        // arrives.
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(API_URL + "/api/pegawai/profile")
                        .addHeader("Authorization", "Bearer " + getToken())
                        .get()
                        .build();
                // The HTTP status is not checked, so an error reply whose body is JSON is parsed
                // like a normal one.
                Response response = client.newCall(request).execute();
                // string() reads the whole body and closes it, so the body can only be read once.
                String json = response.body().string();

                Log.d("ProfileFragment", "Profile API response: " + json);

                JSONObject obj = new JSONObject(json);
                // Accepts the profile either wrapped in a "data" object or as the top-level object
                // itself.
                final JSONObject profile = obj.has("data") ? obj.getJSONObject("data") : obj;

                // Skips the UI work if the fragment has left its activity while the request was
                // running.
                if (getActivity() != null && isAdded()) {
                    getActivity().runOnUiThread(() -> {
                        try {
                            String nama = profile.optString("nama_lengkap", "-");
                            String nip = profile.optString("nip", "-");
                            String email = profile.optString("email", "-");
                            String avatarUrl = profile.optString("avatar", "");
                            String corp = profile.optString("corp", "-");
                            String tempatLahir = profile.optString("tempat_lahir", "-");
                            String tanggalLahir = profile.optString("tanggal_lahir", "-");
                            String jenisKelamin = profile.optString("jenis_kelamin", "-");
                            String telp = profile.optString("telp", "-");
                            String alamat = profile.optString("alamat", "-");
                            String statusShift = profile.optString("status_shift", "-");
                            String status = profile.optString("status", "-");

                            // divisi, jabatan, lokasi and role are nested objects, and a missing
                            // or JSON-null entry shows "-". A value of any other type makes
                            // getJSONObject throw, which lands in the "Gagal parsing profil!"
                            // handler.
                            String divisi = (profile.has("divisi") && !profile.isNull("divisi"))
                                ? profile.getJSONObject("divisi").optString("nama", "-") : "-";
                            String jabatan = (profile.has("jabatan") && !profile.isNull("jabatan"))
                                ? profile.getJSONObject("jabatan").optString("nama", "-") : "-";
                            String lokasi = (profile.has("lokasi") && !profile.isNull("lokasi"))
                                ? profile.getJSONObject("lokasi").optString("lokasi_nama", "-") : "-";
                            String role = (profile.has("role") && !profile.isNull("role"))
                                ? profile.getJSONObject("role").optString("nama", "-") : "-";
                            String jamKerja = "-";
                            if (profile.has("jam_kerja") && !profile.isNull("jam_kerja")) {
                                JSONObject jam = profile.getJSONObject("jam_kerja");
                                // Builds the working-hours label from three fields; for example
                                // nama_shift "Pagi", jam_masuk "08:00" and jam_pulang "16:00" give
                                // "Pagi (08:00 - 16:00)".
                                jamKerja = jam.optString("nama_shift", "-") + " (" + jam.optString("jam_masuk", "-") + " - " + jam.optString("jam_pulang", "-") + ")";
                            }

                            txtNama.setText(nama);
                            txtNIP.setText("NIP: " + nip);
                            txtEmail.setText(email);
                            txtCorp.setText(":" + corp);
                            // org.json's optString turns a JSON null into the text "null", so
                            // these fields are compared with "null" to show "-" instead.
                            txtTempatTanggalLahir.setText(":" + (tempatLahir == null || tempatLahir.equals("null") ? "-" : tempatLahir) + ", "
                                    + (tanggalLahir == null || tanggalLahir.equals("null") ? "-" : tanggalLahir));
                            txtJenisKelamin.setText(":" + (jenisKelamin == null || jenisKelamin.equals("null") ? "-" : jenisKelamin));
                            txtTelp.setText(":" + (telp == null || telp.equals("null") ? "-" : telp));
                            txtAlamat.setText(":" + (alamat == null || alamat.equals("null") ? "-" : alamat));
                            txtStatus.setText(":" + (status == null || status.equals("null") ? "-" : status));
                            txtDivisi.setText(":" + divisi);
                            txtJabatan.setText(":" + jabatan);
                            txtLokasi.setText(":" + lokasi);
                            txtRole.setText(":" + role);
                            txtShift.setText(":" + statusShift);
                            txtJamKerja.setText(":" + jamKerja);

                            // Atasan (atasan1, atasan2, atasan3, atasan4)
                            layoutAtasan.removeAllViews();
                            boolean hasAtasan = false;
                            // Supervisors come as up to four separate keys, atasan1 to atasan4,
                            // not as an array; missing or null keys are skipped, so the gaps may
                            // fall anywhere.
                            for (int i = 1; i <= 4; i++) {
                                String key = "atasan" + i;
                                if (profile.has(key) && !profile.isNull(key)) {
                                    JSONObject atasan = profile.getJSONObject(key);
                                    String namaAtasan = atasan.optString("nama_lengkap", "-");
                                    String nipAtasan = atasan.optString("nip", "-");
                                    String roleAtasan = "-";
                                    if (atasan.has("role") && !atasan.isNull("role")) {
                                        Object roleObj = atasan.get("role");
                                        if (roleObj instanceof String) {
                                            roleAtasan = atasan.optString("role", "-");
                                        } else if (roleObj instanceof JSONObject) {
                                            roleAtasan = atasan.getJSONObject("role").optString("nama", "-");
                                        }
                                    }
                                    TextView txt = new TextView(getContext());
                                    txt.setText(
                                        namaAtasan +
                                        " - NIP: " + nipAtasan
                                    );
                                    txt.setTextSize(15);
                                    txt.setTextColor(0xFF1A49C7); // Biru
                                    txt.setPadding(0, 6, 0, 6);
                                    layoutAtasan.addView(txt);
                                    hasAtasan = true;
                                }
                            }
                            // A placeholder row is added only when none of the four keys held an
                            // object.
                            if (!hasAtasan) {
                                TextView txt = new TextView(getContext());
                                txt.setText("Tidak ada atasan.");
                                txt.setTextSize(15);
                                txt.setTextColor(0xFF888888);
                                layoutAtasan.addView(txt);
                            }

                            // Team (array of pegawai)
                            layoutTeam.removeAllViews();
                            // If "team" is absent or null the team area stays empty with no
                            // placeholder; only an empty array shows "Tidak ada team.".
                            if (profile.has("team") && !profile.isNull("team")) {
                                JSONArray teamArr = profile.getJSONArray("team");
                                if (teamArr.length() == 0) {
                                    TextView txt = new TextView(getContext());
                                    txt.setText("Tidak ada team.");
                                    txt.setTextSize(15);
                                    txt.setTextColor(0xFF888888);
                                    layoutTeam.addView(txt);
                                } else {
                                    // Members are listed in array order, one row each with name
                                    // and NIP.
                                    for (int i = 0; i < teamArr.length(); i++) {
                                        JSONObject anggota = teamArr.getJSONObject(i);
                                        String namaAgt = anggota.optString("nama_lengkap", "-");
                                        String nipAgt = anggota.optString("nip", "-");
                                        String roleAgt = "-";
                                        if (anggota.has("role") && !anggota.isNull("role")) {
                                            Object roleObj = anggota.get("role");
                                            if (roleObj instanceof String) {
                                                roleAgt = anggota.optString("role", "-");
                                            } else if (roleObj instanceof JSONObject) {
                                                roleAgt = anggota.getJSONObject("role").optString("nama", "-");
                                            }
                                        }
                                        TextView txt = new TextView(getContext());
                                        txt.setText(
                                            namaAgt +
                                            " - NIP: " + nipAgt
                                        );
                                        txt.setTextSize(15);
                                        txt.setTextColor(0xFF22C55E); // Hijau
                                        txt.setPadding(0, 6, 0, 6);
                                        layoutTeam.addView(txt);
                                    }
                                }
                            }
                            // An empty value, or a JSON null read back as "null", falls back to
                            // the default icon, and the saved avatar_url is left as it was.
                            if (avatarUrl != null && !avatarUrl.isEmpty() && !avatarUrl.equals("null")) {
                                // A value starting with "http" is used as-is; otherwise it is
                                // treated as a storage path, so "avatars/a.jpg" becomes API_URL +
                                // "/storage/avatars/a.jpg".
                                String url = avatarUrl.startsWith("http") ? avatarUrl : API_URL + "/storage/" + avatarUrl;
                                // Saves the resolved URL so showAvatarPopup can load the same
                                // image without another profile request.
                                requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE).edit().putString("avatar_url", url).apply();
                                Glide.with(getContext())
                                    .load(url)
                                    .placeholder(R.drawable.ic_user)
                                    .error(R.drawable.ic_user)
                                    .circleCrop()
                                    .into(imgAvatar);
                            } else {
                                imgAvatar.setImageResource(R.drawable.ic_user);
                            }
                            // The spinner is hidden only after every view is filled, and the catch
                            // below hides it on a parsing failure.
                            progressBar.setVisibility(View.GONE);
                        } catch (Exception e) {
                            // Any JSON type mismatch inside the UI step ends here; views already
                            // set before the failure keep their new text.
                            Toast.makeText(getContext(), "Gagal parsing profil!", Toast.LENGTH_SHORT).show();
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            } catch (Exception e) {
                // Network, I/O and top-level JSON errors from the worker thread end up here.
                if (getActivity() != null && isAdded()) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getContext(), "Gagal memuat profil!", Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                    });
                }
            }
        }).start();
    }
    /**
     * Opens a full-screen dialog with the avatar, using the URL saved by the last profile load
     * that had one, or the default icon if none was ever saved.
     */
    private void showAvatarPopup() {
        // Ambil url avatar dari SharedPreferences
        String avatarUrl = requireContext().getSharedPreferences("app_session", Context.MODE_PRIVATE)
                .getString("avatar_url", "");
        // The full-screen, no-title theme makes the picture fill the screen.
        Dialog builder = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setCancelable(true);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.dialog_avatar_popup, null);

        ImageView imgAvatarPopup = dialogView.findViewById(R.id.imgAvatarPopup);

        // Only an empty value or "-" falls back to the icon here; loadProfile never stores either,
        // so this branch mainly covers a session with no saved URL.
        if (avatarUrl != null && !avatarUrl.isEmpty() && !avatarUrl.equals("-")) {
            Glide.with(this)
                .load(avatarUrl)
                .placeholder(R.drawable.ic_user)
                .error(R.drawable.ic_user)
                .circleCrop()
                .into(imgAvatarPopup);
        } else {
            Glide.with(this)
                .load(R.drawable.ic_user)
                .circleCrop()
                .into(imgAvatarPopup);
        }

        // The content view is set before the click listener so the listener works on the view that
        // is shown.
        builder.setContentView(dialogView);

        // Klik apapun di dialog untuk menutup popup
        dialogView.setOnClickListener(view -> builder.dismiss());

        builder.show();
    }



    /**
     * Opens the gallery picker for images; the result comes back to onActivityResult under
     * PICK_IMAGE_REQUEST.
     */
    private void openImageChooser() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a result without a URI is ignored.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            selectedImageUri = data.getData();
            // Shows the chosen image at once as a preview; a successful upload later replaces it
            // with the server copy through loadProfile.
            imgAvatar.setImageURI(selectedImageUri);
            uploadAvatar(selectedImageUri);
        }
    }

    /**
     * Util kompres gambar ke byte[] (JPEG), diskalakan agar muat dalam maxWidth x maxHeight
     */
    public static byte[] compressImage(Context context, Uri imageUri, int maxWidth, int maxHeight, int quality) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(imageUri);
        Bitmap originalBitmap = BitmapFactory.decodeStream(is);
        is.close();

        // If the stream cannot be decoded, decodeStream gives null and this line throws, which the
        // caller's catch turns into an upload error toast.
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        // The smaller of the two ratios keeps the aspect ratio within both bounds, for example
        // 4000x3000 with 1200x1200 gives min(0.3, 0.4) = 0.3 and 1200x900. A smaller image is
        // enlarged the same way, so 600x400 gives scale 2 and 1200x800.
        float scale = Math.min(((float) maxWidth / width), ((float) maxHeight / height));
        int newWidth = Math.round(width * scale);
        int newHeight = Math.round(height * scale);

        // The filter flag smooths the result while scaling.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);

        // Both bitmaps are recycled only after compress has written the JPEG bytes into the
        // stream.
        originalBitmap.recycle();
        scaledBitmap.recycle();

        return outputStream.toByteArray();
    }

    // Upload ke backend!
    private void uploadAvatar(Uri imageUri) {
        // Shows the spinner on the UI thread before the worker starts; both the success and
        // failure branches hide it again.
        progressBar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                // Panggil utility compress (max 1200px, quality 85%)
                byte[] imageData = compressImage(getContext(), imageUri, 1200, 1200, 85);

                // Sends the compressed JPEG as the "avatar" form part with file name avatar.jpg in
                // a multipart form POST.
                RequestBody fileBody = RequestBody.create(imageData, MediaType.parse("image/jpeg"));
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("avatar", "avatar.jpg", fileBody)
                        .build();

                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(API_URL + "/api/pegawai/update-avatar")
                        .addHeader("Authorization", "Bearer " + getToken())
                        .post(requestBody)
                        .build();
                Response response = client.newCall(request).execute();
                String json = response.body().string();

                Log.d("ProfileFragment", "Profile API response: " + json);

                JSONObject res = new JSONObject(json);
                // A reply without a "success" field, or with a non-boolean one, counts as a
                // failure and shows the server's "message", or "Gagal upload!" if there is none.
                boolean success = res.optBoolean("success", false);

                if (getActivity() != null && isAdded()) {
                    getActivity().runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        if (success) {
                            Toast.makeText(getContext(), "Foto profil berhasil diupdate!", Toast.LENGTH_SHORT).show();
                            // Reloading the profile fetches the new avatar URL, saves it for the
                            // popup and refreshes the picture.
                            loadProfile();
                        } else {
                            Toast.makeText(getContext(), res.optString("message", "Gagal upload!"), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (Exception e) {
                if (getActivity() != null && isAdded()) {
                    getActivity().runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getContext(), "Gagal upload foto!", Toast.LENGTH_SHORT).show();
                    });
                }
            }
        }).start();
    }


    // Ambil token dari session
    private String getToken() {
        // Reads the token from the same "app_session" file that holds avatar_url, and an absent
        // token is sent as an empty bearer value. It is called from worker threads, so a fragment
        // without an activity throws here and the request's catch block handles it.
        SharedPreferences prefs = getActivity().getSharedPreferences("app_session", Context.MODE_PRIVATE);
        return prefs.getString("token", "");
    }
}
