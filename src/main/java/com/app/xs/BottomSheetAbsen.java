/*
 * Runs a bottom sheet that takes a front-camera selfie and checks the device position against a
 * set of points, each with a radius in metres, then hands the photo and coordinates to an
 * AbsenListener at most once per sheet. onCreateView binds the views, starts a one-second clock
 * and asks for permissions, then starts the camera and a staged location search. Every location
 * fix goes through processLocation, and every saved photo goes through ambilFoto. Both end in
 * autoKirimAbsen, which submits only when the flags lokasiSiap, fotoSiap and isDiDalamRadius are
 * all true and absenTerkirim is still false.
 */
package com.app.xs;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * All sheet data lives in plain fields set by the argument constructor and is not written to a
 * Bundle, so only an instance built with that constructor can run.
 */
public class BottomSheetAbsen extends BottomSheetDialogFragment {

    private PreviewView previewView;
    private ImageView imgPreview;
    private ImageButton btnCapture;
    private TextView txtLokasi, txtTipe, txtWarningRadius, txtDatetime;

    /**
     * Stays visible until the first fix reaches processLocation, and is shown again by
     * handleLocationError.
     */
    private LinearLayout locationLoadingContainer;
    private ProgressBar progressLocation;
    private TextView txtLoadingLocation;

    /**
     * First holds the watermarked selfie shown in imgPreview, then the resized copy that is
     * written back to fotoFile.
     */
    private Bitmap bitmapSelfie;
    /**
     * Built in bindCameraUseCases; ambilFoto calls takePicture on it.
     */
    private ImageCapture imageCapture;
    private ProcessCameraProvider cameraProvider;

    /**
     * Reassigned by getLastKnownLocation and requestLocationRealtime; useFallbackLocation and
     * switchToNetworkProvider use whichever client was stored last.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Shared by the realtime and network requests, and the only callback that onDestroyView
     * unregisters. The fallback callback is local and removes itself after its first result.
     */
    private LocationCallback locationCallback;

    /**
     * Used only by handleCameraSecurityException. checkAndRequestPermissions asks for camera and
     * location together under REQUEST_LOCATION_PERMISSION, which is the code
     * onRequestPermissionsResult reacts to.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 101;
    private static final int REQUEST_LOCATION_PERMISSION = 102;
    /**
     * One-second update interval for the high-accuracy request in requestLocationRealtime.
     */
    private static final long LOCATION_UPDATE_INTERVAL = 1000;
    private static final long LOCATION_FASTEST_INTERVAL = 1000;
    /**
     * Used twice in a chain: 5 s without a fix starts the network request, and 5 s more starts the
     * low-power fallback, so the fallback begins about 10 s after getCachedOrNewLocation.
     */
    private static final long LOCATION_TIMEOUT_MS = 5000;

    /**
     * All three hold 0.0 until the first fix. A submission needs lokasiSiap, so the values sent
     * always come from a real fix.
     */
    private double latitude = 0.0, longitude = 0.0, accuracy = 0.0;

    /**
     * Drives the on-screen clock. timeUpdater reposts itself on this handler every second until
     * onDestroyView removes it.
     */
    private Handler handler = new Handler();
    private Runnable timeUpdater;
    /**
     * Holds only the staged location timeouts, so processLocation can cancel all of them with
     * removeCallbacksAndMessages(null).
     */
    private Handler locationTimeoutHandler = new Handler();

    /**
     * The first entry is the main point and any extra coordinates follow. The list is empty only
     * for a system-recreated instance, which closes before it uses the list.
     */
    private List<TitikLokasi> semuaTitikLokasi = new ArrayList<>();
    /**
     * -1 until the first fix, then the distance in metres to the nearest point.
     */
    private double jarakKeLokasi = -1;
    /**
     * Radius of the nearest point, used only for the distance text; the inside check uses each
     * point's own radius.
     */
    private double radiusValidasi = 0;

    /**
     * lokasiSiap becomes true on every processed fix, even outside all radii, and becomes false
     * again in handleLocationError.
     */
    private boolean lokasiSiap = false;
    private boolean fotoSiap = false;
    /**
     * Never reset, so a sheet instance submits at most once.
     */
    private boolean absenTerkirim = false;
    private boolean isDiDalamRadius = false;
    /**
     * Set when the first timeout stage fires and cleared by processLocation.
     */
    private boolean isLocationTimeout = false;

    /**
     * The cache file selfie.jpg. CameraX writes it first, then ambilFoto overwrites it with the
     * compressed, watermarked JPEG.
     */
    private File fotoFile;

    /**
     * The value "in" selects the arriving label, and any other value selects the leaving label.
     * Null marks an instance built by the no-argument constructor.
     */
    private String tipe;
    private String namaNip;
    private String serverDatetime;
    private String lokasiId;
    private String token;
    private String jamKerjaId;

    /**
     * Called from onDismiss each time the dialog is dismissed, whatever the reason.
     */
    public interface OnAbsenSheetDismissListener {
        void onAbsenSheetDismiss();
    }

    /**
     * kirimAbsen always passes null as fotoFile2, passes lokasiId as lokasi, and turns the
     * coordinates into text with String.valueOf.
     */
    public interface AbsenListener {
        void onSubmitAbsen(
                File fotoFile,
                File fotoFile2,
                String tipe,
                String lokasi,
                String latitude,
                String longitude,
                String accuracy,
                String token,
                String jamKerjaId
        );
    }

    /**
     * A point to check against, with lat and lng in degrees and radius in metres, the unit that
     * hitungJarakMeter returns.
     */
    public static class TitikLokasi {
        public double lat, lng, radius;
        public TitikLokasi(double lat, double lng, double radius) {
            this.lat = lat;
            this.lng = lng;
            this.radius = radius;
        }
    }

    private AbsenListener absenListener;
    /**
     * Must be set before the photo and fix are both ready. If it is still null at that moment,
     * nothing is sent, but absenTerkirim stays true.
     */
    public void setAbsenListener(AbsenListener l) { this.absenListener = l; }

    /**
     * Used only when the system recreates the sheet, for example after a rotation. The data and
     * listeners are not kept, so onCreateView closes such a sheet and the user opens it again.
     */
    public BottomSheetAbsen() {
    }

    public BottomSheetAbsen(
            String tipe,
            String serverDatetime,
            String namaNip,
            String lokasiId,
            String token,
            String jamKerjaId,
            LokasiModel lokasiUtama
    ) {
        this.tipe = tipe;
        this.serverDatetime = serverDatetime;
        this.namaNip = namaNip;
        this.lokasiId = lokasiId;
        this.token = token;
        this.jamKerjaId = jamKerjaId;

        // lokasiUtama must be non-null. Its main point always comes first, so a main point plus
        // two extra coordinates gives three points.
        semuaTitikLokasi.add(new TitikLokasi(lokasiUtama.lat, lokasiUtama.lng, lokasiUtama.radius));
        // A null extra list is skipped, leaving only the main point.
        if (lokasiUtama.koordinat_tambahan != null) {
            for (LokasiModel.KoordinatTambahan kt : lokasiUtama.koordinat_tambahan) {
                semuaTitikLokasi.add(new TitikLokasi(kt.lat, kt.lng, kt.radius));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning without a view means no camera, location or clock work starts for such an
        // instance.
        if (tipe == null) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.activity_bottom_sheet_absen, container, false);

        previewView = view.findViewById(R.id.previewView);
        imgPreview = view.findViewById(R.id.imgPreview);
        btnCapture = view.findViewById(R.id.btnCapture);
        txtLokasi = view.findViewById(R.id.txtLokasi);
        txtTipe = view.findViewById(R.id.txtTipe);
        txtWarningRadius = view.findViewById(R.id.txtWarningRadius);
        txtDatetime = view.findViewById(R.id.txtDatetime);

        locationLoadingContainer = view.findViewById(R.id.locationLoadingContainer);
        progressLocation = view.findViewById(R.id.progressLocation);
        txtLoadingLocation = view.findViewById(R.id.txtLoadingLocation);

        // The loader is shown and capture is disabled and dimmed until processLocation finds a fix
        // inside some radius.
        locationLoadingContainer.setVisibility(View.VISIBLE);
        btnCapture.setEnabled(false);
        btnCapture.setAlpha(0.5f);

        // Any tipe other than "in" is treated as the leaving type.
        txtTipe.setText(tipe.equals("in") ? "Absen Masuk" : "Absen Pulang");
        // serverDatetime shows only until the first timeUpdater tick replaces it with the device
        // clock. The watermark still uses serverDatetime.
        txtDatetime.setText("Tanggal: " + serverDatetime);
        imgPreview.setVisibility(View.GONE);
        // Must be set before startCamera or ambilFoto run. Because it is the main-thread executor,
        // camera callbacks can touch views directly.
        cameraExecutor = ContextCompat.getMainExecutor(requireContext());
        btnCapture.setOnClickListener(v -> ambilFoto());

        // Formats the device's local time each second and schedules the next tick. This continues
        // until onDestroyView.
        timeUpdater = () -> {
            String datetime = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
            txtDatetime.setText("Tanggal: " + datetime);
            handler.postDelayed(timeUpdater, 1000);
        };
        handler.post(timeUpdater);

        // Runs after every view is bound, because startCamera and the location callbacks write to
        // those views.
        checkAndRequestPermissions();
        return view;
    }

    /**
     * When both permissions are held, camera and location start at once. Otherwise every missing
     * permission is requested in one dialog, with location asking for both fine and coarse.
     */
    private void checkAndRequestPermissions() {
        boolean hasCamera = checkCameraPermission();
        boolean hasLocation = hasLocationPermission();

        if (hasCamera && hasLocation) {
            startCamera();
            getCachedOrNewLocation();
        } else {
            List<String> permissionsNeeded = new ArrayList<>();

            if (!hasCamera) {
                permissionsNeeded.add(Manifest.permission.CAMERA);
            }
            if (!hasLocation) {
                permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (!permissionsNeeded.isEmpty()) {
                requestPermissions(permissionsNeeded.toArray(new String[0]), REQUEST_LOCATION_PERMISSION);
            }
        }
    }

    private boolean checkCameraPermission() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Either fine or coarse location is enough for every location step here.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasFineLocationPermission() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts both parts only when every permission in this result was granted. Any single denial
     * goes to handlePermissionsDenied, which re-reads the grants the app holds now instead of
     * reading this result array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            boolean allGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                startCamera();
                getCachedOrNewLocation();
            } else {
                handlePermissionsDenied();
            }
        }
    }

    /**
     * With neither permission the sheet closes. With one of them, only the permitted part starts.
     * Without the camera no photo can be taken, so fotoSiap never becomes true and nothing is
     * submitted.
     */
    private void handlePermissionsDenied() {
        boolean hasCamera = checkCameraPermission();
        boolean hasLocation = hasLocationPermission();

        if (!hasCamera && !hasLocation) {
            Toast.makeText(getContext(), "Izin kamera dan lokasi diperlukan untuk absen!", Toast.LENGTH_LONG).show();
            dismiss();
        } else if (!hasCamera) {
            Toast.makeText(getContext(), "Izin kamera diperlukan untuk selfie absen!", Toast.LENGTH_LONG).show();
            getCachedOrNewLocation();
        } else if (!hasLocation) {
            Toast.makeText(getContext(), "Izin lokasi diperlukan untuk verifikasi absen!", Toast.LENGTH_LONG).show();
            startCamera();
        }
    }

    /**
     * Staged search: at 0 s the cached fix is checked and realtime updates start; at 5 s with no
     * fix a balanced-power request takes over; at 10 s with still no fix a low-power one-shot
     * request is added. A fix at any stage cancels the stages still pending.
     */
    private void getCachedOrNewLocation() {
        updateLoadingText("Mendapatkan lokasi...");

        getLastKnownLocation();

        locationTimeoutHandler.postDelayed(() -> {
            // The inner stage is scheduled only from here, so it runs only after the first stage
            // has fired without a fix.
            if (!lokasiSiap && !isLocationTimeout) {
                isLocationTimeout = true;
                updateLoadingText("Menggunakan jaringan untuk lokasi lebih cepat...");
                switchToNetworkProvider();

                locationTimeoutHandler.postDelayed(() -> {
                    if (!lokasiSiap) {
                        updateLoadingText("Lokasi timeout, menggunakan cache terakhir...");
                        useFallbackLocation();
                    }
                }, LOCATION_TIMEOUT_MS);
            }
        }, LOCATION_TIMEOUT_MS);
    }

    /**
     * A cached fix is processed at once only when it is fresh. Realtime updates are requested in
     * every outcome, so even a fresh cached fix is refined later.
     */
    private void getLastKnownLocation() {
        if (!hasLocationPermission()) {
            updateLoadingText("Menunggu izin lokasi...");
            return;
        }

        try {
            locationClient = LocationServices.getFusedLocationProviderClient(requireContext());

            locationClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        if (location != null) {
                            // 300000 ms is five minutes: a fix taken 4 minutes ago is used, and
                            // one taken 6 minutes ago is not.
                            if (location.getTime() > System.currentTimeMillis() - 300000) {
                                updateLoadingText("Lokasi ditemukan, memperbarui...");
                                processLocation(location);

                                requestLocationRealtime();
                            } else {
                                updateLoadingText("Mencari sinyal GPS...");
                                requestLocationRealtime();
                            }
                        } else {
                            updateLoadingText("Mencari sinyal GPS...");
                            requestLocationRealtime();
                        }
                    })
                    .addOnFailureListener(e -> {
                        updateLoadingText("Mencari sinyal GPS...");
                        requestLocationRealtime();
                    });

        } catch (SecurityException e) {
            handleSecurityException(e);
        }
    }

    /**
     * One-shot low-power request: it polls every 10 s and may batch results for up to 15 s. The
     * callback processes the first usable fix and then unregisters itself.
     */
    private void useFallbackLocation() {
        if (!hasLocationPermission()) return;

        try {
            LocationRequest fallbackRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                    .setInterval(10000)
                    .setFastestInterval(5000)
                    .setMaxWaitTime(15000);

            LocationCallback fallbackCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null || locationResult.getLastLocation() == null) return;

                    Location location = locationResult.getLastLocation();
                    processLocation(location);

                    try {
                        locationClient.removeLocationUpdates(this);
                    } catch (SecurityException e) {
                        handleSecurityException(e);
                    }
                }
            };

            locationClient.requestLocationUpdates(fallbackRequest, fallbackCallback, null);

        } catch (SecurityException e) {
            handleSecurityException(e);
        }
    }

    /**
     * Reuses the shared callback. Unregistering it first ends the high-accuracy registration, so
     * the balanced-power request replaces realtime updates instead of running beside them.
     */
    private void switchToNetworkProvider() {
        if (!hasLocationPermission()) return;

        try {
            LocationRequest networkRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(3000)
                    .setFastestInterval(1000)
                    .setMaxWaitTime(8000);

            if (locationCallback != null) {
                locationClient.removeLocationUpdates(locationCallback);
            } else {
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult == null || locationResult.getLastLocation() == null) return;
                        processLocation(locationResult.getLastLocation());
                    }
                };
            }
            locationClient.requestLocationUpdates(networkRequest, locationCallback, null);

        } catch (SecurityException e) {
            handleSecurityException(e);
        }
    }

    /**
     * Returns false when the fragment is detached, which leads requestLocationRealtime to show the
     * GPS dialog path.
     */
    private boolean isGPSEnabled() {
        if (getContext() == null) return false;

        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Opening settings does not start a new request here. The timeouts already scheduled by
     * getCachedOrNewLocation still run the network and fallback stages.
     */
    private void showGPSSettingsDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle("GPS Tidak Aktif")
                .setMessage("GPS diperlukan untuk presensi. Aktifkan GPS?")
                .setPositiveButton("Ya", (dialog, which) -> {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                })
                .setNegativeButton("Tidak", (dialog, which) -> {
                    updateLoadingText("Menunggu lokasi dari jaringan...");
                    switchToNetworkProvider();
                })
                .show();
    }

    /**
     * Does nothing once the fragment is detached. It posts to the UI thread because callers
     * include Task listeners and Handler runnables.
     */
    private void updateLoadingText(String message) {
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                txtLoadingLocation.setText(message);
            });
        }
    }

    /**
     * With GPS off, no high-accuracy request is made and the user gets the settings dialog
     * instead. Each call stores a new callback in locationCallback.
     */
    private void requestLocationRealtime() {
        if (!isGPSEnabled()) {
            showGPSSettingsDialog();
            return;
        }

        if (!hasLocationPermission()) {
            updateLoadingText("Menunggu izin lokasi...");
            return;
        }

        locationClient = LocationServices.getFusedLocationProviderClient(requireContext());

        // Asks for a fix every second without waiting for an accurate first fix, and lets results
        // be batched for up to 10 s.
        LocationRequest realtimeRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(LOCATION_UPDATE_INTERVAL)
                .setFastestInterval(LOCATION_FASTEST_INTERVAL)
                .setWaitForAccurateLocation(false)
                .setMaxWaitTime(10000);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) return;

                Location location = locationResult.getLastLocation();
                if (location != null) {
                    processLocation(location);
                } else {
                    // A result without a location clears lokasiSiap, disables capture and shows
                    // the loader again.
                    handleLocationError();
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability availability) {
                super.onLocationAvailability(availability);

                // Only the loading text changes; the last fix and the button state stay as they
                // were.
                if (!availability.isLocationAvailable()) {
                    updateLoadingText("Sinyal lokasi tidak tersedia...");
                }
            }
        };

        try {
            locationClient.requestLocationUpdates(realtimeRequest, locationCallback, null);
        } catch (SecurityException e) {
            handleSecurityException(e);
        }
    }

    /**
     * Stores the fix, cancels pending timeouts, and finds both the nearest point and whether any
     * point's radius covers the fix. These can differ: with point A 40 m away (radius 30) and
     * point B 60 m away (radius 100), the text reads 40 m (max 30 m) but the fix counts as inside
     * because of B.
     */
    private void processLocation(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();

        locationTimeoutHandler.removeCallbacksAndMessages(null);
        isLocationTimeout = false;

        double minJarak = Double.MAX_VALUE;
        double radiusTerdekat = 0;
        boolean dalamRadius = false;

        for (TitikLokasi titik : semuaTitikLokasi) {
            // Result is in metres, the same unit as titik.radius.
            double jarak = hitungJarakMeter(latitude, longitude, titik.lat, titik.lng);

            if (jarak < minJarak) {
                minJarak = jarak;
                radiusTerdekat = titik.radius;
            }

            if (jarak <= titik.radius) {
                dalamRadius = true;
            }
        }

        jarakKeLokasi = minJarak;
        radiusValidasi = radiusTerdekat;

        // Rounded for display only, so 12.6 m shows as 13.
        final String lokasiText = "Jarak: " + Math.round(jarakKeLokasi) + " m (max " + Math.round(radiusValidasi) + " m)";
        final boolean finalDalamRadius = dalamRadius;

        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                txtLokasi.setText(lokasiText);
                // Uses the primary colour inside a radius and opaque red outside all radii.
                txtLokasi.setTextColor(finalDalamRadius ? ContextCompat.getColor(requireContext(), R.color.primary) : 0xFFFF0000);

                lokasiSiap = true;
                locationLoadingContainer.setVisibility(View.GONE);

                // Every fix checks the position again, so leaving every radius disables capture.
                // If the photo is already taken, a later fix inside a radius triggers the
                // submission through autoKirimAbsen.
                if (finalDalamRadius) {
                    isDiDalamRadius = true;
                    txtWarningRadius.setVisibility(View.GONE);
                    btnCapture.setEnabled(true);
                    btnCapture.setAlpha(1.0f);
                } else {
                    isDiDalamRadius = false;
                    txtWarningRadius.setText("Anda berada di luar area presensi kantor!");
                    txtWarningRadius.setVisibility(View.VISIBLE);
                    btnCapture.setEnabled(false);
                    btnCapture.setAlpha(0.5f);
                }

                // Runs on every fix, so a fix that arrives after the photo can complete the
                // submission.
                autoKirimAbsen();
            });
        }
    }

    private void handleLocationError() {
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                txtLokasi.setTextColor(0xFF000000);
                txtLokasi.setText("Jarak: Tidak ditemukan!");
                lokasiSiap = false;
                isDiDalamRadius = false;

                txtWarningRadius.setText("Lokasi belum ditemukan!");
                txtWarningRadius.setVisibility(View.VISIBLE);
                btnCapture.setEnabled(false);
                btnCapture.setAlpha(0.5f);

                locationLoadingContainer.setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * Shows the loading text and toast, and requests location again only if it is really missing.
     */
    private void handleSecurityException(SecurityException e) {
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                updateLoadingText("Izin lokasi ditolak");
                Toast.makeText(getContext(), "Izin lokasi diperlukan untuk absen", Toast.LENGTH_LONG).show();

                if (!hasLocationPermission()) {
                    requestPermissions(
                            new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                            },
                            REQUEST_LOCATION_PERMISSION
                    );
                }
            });
        }
    }

    /**
     * Gets the camera provider asynchronously and binds the use cases from a listener on the main
     * executor. A failure of the future only shows a toast.
     */
    private void startCamera() {
        if (!checkCameraPermission()) {
            updateLoadingText("Menunggu izin kamera...");
            return;
        }

        try {
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                    ProcessCameraProvider.getInstance(requireContext());
            cameraProviderFuture.addListener(() -> {
                try {
                    cameraProvider = cameraProviderFuture.get();
                    bindCameraUseCases();
                } catch (Exception e) {
                    if (isAdded() && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "Gagal akses kamera!", Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            }, cameraExecutor);
        } catch (SecurityException e) {
            handleCameraSecurityException(e);
        }
    }

    /**
     * unbindAll comes first, so a second call from the permission result path replaces the earlier
     * binding instead of adding to it.
     */
    private void bindCameraUseCases() {
        if (cameraProvider == null) return;

        try {
            cameraProvider.unbindAll();

            Preview preview = new Preview.Builder().build();

            // Rotation is read from the display when binding, so the saved JPEG carries the
            // orientation the screen had at that moment.
            imageCapture = new ImageCapture.Builder()
                    .setTargetRotation(requireActivity().getWindowManager().getDefaultDisplay().getRotation())
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build();

            CameraSelector cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;
            preview.setSurfaceProvider(previewView.getSurfaceProvider());

            // Bound to the fragment's lifecycle; onDestroyView also unbinds explicitly when the
            // view goes away.
            cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageCapture
            );

        } catch (SecurityException e) {
            handleCameraSecurityException(e);
        } catch (Exception e) {
            Toast.makeText(getContext(), "Error setup kamera: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void handleCameraSecurityException(SecurityException e) {
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                Toast.makeText(getContext(), "Izin kamera ditolak", Toast.LENGTH_LONG).show();
                if (!checkCameraPermission()) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                }
            });
        }
    }

    /**
     * Main-thread executor assigned in onCreateView.
     */
    private Executor cameraExecutor;

    /**
     * Pipeline: save to cache, decode, fix EXIF rotation, mirror, watermark, show, shrink, save
     * again as JPEG, then set fotoSiap and call autoKirimAbsen.
     */
    private void ambilFoto() {
        if (!checkCameraPermission()) {
            Toast.makeText(getContext(), "Izin kamera diperlukan", Toast.LENGTH_SHORT).show();
            return;
        }

        // Blocks repeated taps while a capture is in progress; onError enables the button again.
        btnCapture.setEnabled(false);

        File photoFile = new File(requireContext().getCacheDir(), "selfie.jpg");
        ImageCapture.OutputFileOptions outputOptions =
                new ImageCapture.OutputFileOptions.Builder(photoFile).build();

        try {
            imageCapture.takePicture(
                    outputOptions,
                    cameraExecutor,
                    new ImageCapture.OnImageSavedCallback() {
                        @Override
                        public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                            fotoFile = photoFile;

                            if (isAdded() && getActivity() != null) {
                                requireActivity().runOnUiThread(() -> {
                                    Bitmap rawBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                                    Bitmap fixedBitmap = rotateBitmapIfNeeded(photoFile, rawBitmap);

                                    Matrix matrix = new Matrix();
                                    // A horizontal flip so the saved photo matches the mirrored
                                    // front-camera preview the user saw.
                                    matrix.preScale(-1f, 1f);
                                    Bitmap mirroredBitmap = Bitmap.createBitmap(
                                            fixedBitmap,
                                            0, 0,
                                            fixedBitmap.getWidth(),
                                            fixedBitmap.getHeight(),
                                            matrix,
                                            true
                                    );

                                    // Stamps serverDatetime, not the ticking device clock shown on
                                    // screen.
                                    bitmapSelfie = addWatermark(
                                            mirroredBitmap,
                                            tipe.equals("in") ? "Absen Masuk" : "Absen Pulang",
                                            namaNip,
                                            serverDatetime
                                    );

                                    imgPreview.setImageBitmap(bitmapSelfie);
                                    imgPreview.setVisibility(View.VISIBLE);
                                    previewView.setVisibility(View.GONE);
                                    // The button stays hidden from here on, so this sheet takes
                                    // one photo.
                                    btnCapture.setVisibility(View.GONE);

                                    try {
                                        FileOutputStream outputStream = new FileOutputStream(fotoFile);
                                        // Resizing after the watermark shrinks the text with the
                                        // image. A 1080×1920 image gives ratio min(0.948, 0.533) =
                                        // 0.533, which yields 576×1024.
                                        bitmapSelfie = resizeBitmap(bitmapSelfie, 1024);
                                        // Overwrites the camera's file with a JPEG at quality 50,
                                        // and that file is what gets submitted.
                                        bitmapSelfie.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
                                        outputStream.close();
                                    } catch (Exception e) {
                                        Toast.makeText(getContext(), "Gagal menyimpan foto", Toast.LENGTH_SHORT).show();
                                    }

                                    fotoSiap = true;
                                    autoKirimAbsen();
                                });
                            }
                        }

                        @Override
                        public void onError(@NonNull ImageCaptureException exception) {
                            // Enables the button again so the user can retry the capture.
                            if (isAdded() && getActivity() != null) {
                                requireActivity().runOnUiThread(() -> {
                                    btnCapture.setEnabled(true);
                                    Toast.makeText(getContext(),
                                            "Gagal mengambil foto: " + exception.getMessage(),
                                            Toast.LENGTH_SHORT).show();
                                });
                            }
                        }
                    }
            );
        } catch (SecurityException e) {
            handleCameraSecurityException(e);
        }
    }

    /**
     * Haversine distance in metres on a sphere of radius 6,371,000 m. A 0.001° difference in
     * latitude alone gives about 111 m.
     */
    private static double hitungJarakMeter(double lat1, double lon1, double lat2, double lon2) {
        final int R = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    /**
     * Called from both processLocation and ambilFoto. absenTerkirim is set before kirimAbsen, so
     * later fixes cannot submit a second time.
     */
    private void autoKirimAbsen() {
        if (fotoSiap && lokasiSiap && !absenTerkirim && isDiDalamRadius) {
            absenTerkirim = true;
            kirimAbsen();
        }
    }

    /**
     * Coordinates are sent as Java double text, so 1.5 becomes "1.5".
     */
    private void kirimAbsen() {
        if (absenListener != null) {
            absenListener.onSubmitAbsen(
                    fotoFile,
                    null,
                    tipe,
                    lokasiId,
                    String.valueOf(latitude),
                    String.valueOf(longitude),
                    String.valueOf(accuracy),
                    token,
                    jamKerjaId
            );
        }
    }

    /**
     * Only EXIF rotations of 90, 180 and 270 degrees and a horizontal flip are applied; every
     * other orientation value keeps the identity matrix. Any exception returns the input bitmap
     * unchanged.
     */
    public static Bitmap rotateBitmapIfNeeded(File photoFile, Bitmap bitmap) {
        try {
            ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );

            Matrix matrix = new Matrix();

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.preScale(-1f, 1f);
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
            }

            Bitmap rotatedBitmap = Bitmap.createBitmap(
                    bitmap,
                    0, 0,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    matrix,
                    true
            );

            // createBitmap can return the source itself when nothing changes, and this check keeps
            // that returned bitmap from being recycled.
            if (!bitmap.equals(rotatedBitmap)) {
                bitmap.recycle();
            }

            return rotatedBitmap;
        } catch (Exception e) {
            return bitmap;
        }
    }

    /**
     * maxWidth bounds both sides and the image is never enlarged: 800×600 with 1024 gives ratio
     * 1.28 and returns the original.
     */
    public static Bitmap resizeBitmap(Bitmap original, int maxWidth) {
        int width = original.getWidth();
        int height = original.getHeight();

        float ratio = Math.min(
                (float) maxWidth / width,
                (float) maxWidth / height
        );

        if (ratio >= 1) return original;

        int newWidth = Math.round(ratio * width);
        int newHeight = Math.round(ratio * height);

        return Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
    }

    /**
     * Draws onto an ARGB_8888 copy, so the input bitmap is left unchanged. A translucent band at
     * the bottom holds two lines: namaNip above, and tipe with the date and time below. Returns
     * null for a null bitmap.
     */
    public static Bitmap addWatermark(
            Bitmap bitmap,
            String tipe,
            String namaNip,
            String datetime
    ) {
        if (bitmap == null) return null;

        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAlpha(230);
        // Text is 4% of the image height, with a floor of 22 px. A height of 1920 gives 76.8 px,
        // padding 54, line height 90.6 and a band 235.2 px tall.
        float textSize = Math.max(mutableBitmap.getHeight() * 0.04f, 22f);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setShadowLayer(2f, 1f, 1f, Color.BLACK);

        int padding = Math.round(textSize * 0.7f);

        if (datetime == null || datetime.isEmpty()) {
            datetime = new SimpleDateFormat(
                    "dd-MM-yyyy HH:mm",
                    Locale.getDefault()
            ).format(new Date());
        }

        // Splits at spaces into date and time. A value without a space puts the whole string in
        // dateOnly and leaves the time empty.
        String[] dt = datetime.split(" ");
        String dateOnly = dt[0];
        String timeOnly = dt.length > 1 ? dt[1] : "";

        // A null name is drawn as an empty first line.
        if (namaNip == null) namaNip = "";

        String absenText = tipe + " " + dateOnly + " jam " + timeOnly;

        float lineHeight = textSize * 1.18f;
        float blockHeight = padding + (lineHeight * 2);

        Paint bgPaint = new Paint();
        bgPaint.setColor(Color.argb(120, 0, 0, 0));

        canvas.drawRect(
                0,
                mutableBitmap.getHeight() - blockHeight,
                mutableBitmap.getWidth(),
                mutableBitmap.getHeight(),
                bgPaint
        );

        // The first baseline sits one line height below the top of the band. The second baseline
        // sits two line heights below it, which leaves exactly padding beneath the lower line.
        canvas.drawText(
                namaNip,
                padding,
                mutableBitmap.getHeight() - blockHeight + lineHeight,
                textPaint
        );

        canvas.drawText(
                absenText,
                padding,
                mutableBitmap.getHeight() - blockHeight + (lineHeight * 2),
                textPaint
        );

        return mutableBitmap;
    }

    /**
     * Stops the clock, the pending location timeouts, the camera binding and updates on the shared
     * locationCallback when the view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(timeUpdater);
        locationTimeoutHandler.removeCallbacksAndMessages(null);

        if (cameraProvider != null) {
            try {
                cameraProvider.unbindAll();
            } catch (Exception ignored) {}
        }

        if (locationClient != null && locationCallback != null) {
            try {
                locationClient.removeLocationUpdates(locationCallback);
            } catch (SecurityException ignored) {}
        }
    }

    private OnAbsenSheetDismissListener absenSheetDismissListener;

    /**
     * Calls the dismiss listener after the framework has handled the dismissal.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (absenSheetDismissListener != null) absenSheetDismissListener.onAbsenSheetDismiss();
    }

    public void setOnAbsenSheetDismissListener(OnAbsenSheetDismissListener l) {
        this.absenSheetDismissListener = l;
    }
}
