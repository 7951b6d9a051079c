/*
 * Shows the photos of the sheet selected in the attendance view model, adds photos taken with the
 * camera, and deletes a photo after a Yes/No prompt. Adding runs in two steps joined by photoPath.
 * First, takePicture creates the target file, records its path and launches the camera with a
 * FileProvider URI to that file. Then, when the camera returns RESULT_OK for REQUEST_TAKE_PHOTO,
 * saveCapturedPhoto decodes the file at that path, fixes its rotation, scales it to 220x280 and
 * hands the JPEG bytes to saveNewPhoto. The list is rebuilt each time the selected sheet changes,
 * which is how both additions and deletions show up.
 */
package garsavo.scpinas.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.ByteArrayOutputStream;
import java.io.File;

import garsavo.scpinas.R;
import garsavo.scpinas.adapter.ListAttendancePhotoAdapter;
import garsavo.scpinas.model.Attendance;
import garsavo.scpinas.model.AttendancePhoto;
import garsavo.scpinas.tools.ActionListener;
import garsavo.scpinas.viewmodel.ImageViewModel;

/**
 * The selected sheet's photos: take a new one with the camera, or delete one.
 */
public class ListAttendancePhoto extends BaseFragment {
    public final static String TAG = "LIST_ATTENDANCE_PHOTO";

    private RecyclerView recyclerView;
    private FloatingActionButton btnAdd;
    private FloatingActionButton btnBack;
    /**
     * Set by takePicture just before the camera starts and read by saveCapturedPhoto when the
     * result comes back; null until a picture has been started.
     */
    private String photoPath = null;

    /**
     * Built before the observer is registered, so every adapter the observer creates gets this
     * non-null listener.
     */
    private ActionListener deleteListener = null;

    public ListAttendancePhoto() {
        setTitle("Photos");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_attendance_photo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        btnAdd = getView().findViewById(R.id.btnAdd);
        btnBack = getView().findViewById(R.id.btnBack);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(new AttendanceDetails());
            }
        });

        deleteListener = new ActionListener() {
            @Override
            public void onClick(Object item) {
                delete((AttendancePhoto) item);
            }
        };

        // saveNewPhoto and deletePhoto reload the selected sheet, which brings its photos along.
        vmAttendance().getSelected().observe(getViewLifecycleOwner(), new Observer<Attendance>() {
            @Override
            public void onChanged(Attendance attendance) {
                // A fresh adapter per change replaces the whole list rather than updating single
                // rows.
                recyclerView.setAdapter(new ListAttendancePhotoAdapter(attendance.getPhotos(), deleteListener));
            }
        });
    }

    private void delete(final AttendancePhoto photo) {
        // Nothing is deleted unless Yes is chosen; deletePhoto acts on the photo's stored id.
        alertDialog("Delete this photo?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    vmAttendance().deletePhoto(photo.getID());
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    }

    private void takePicture() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Null when no app can take the picture; in that case the button does nothing.
        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File imgFile = createJPGFile();
            if (imgFile != null) {
                // The path is kept here because the camera writes into this file rather than
                // returning the image, so onActivityResult needs the path again.
                photoPath = imgFile.getAbsolutePath();
                // The authority must match a FileProvider declared by the app, or getUriForFile
                // throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "garsavo.scpinas.fileprovider",
                        imgFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Scales the captured file the way the forms do (upright, 220x280, JPEG) and stores it.
     */
    private void saveCapturedPhoto() {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without loading pixels, so the sample
        // size can be chosen before the real decode.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, bmOptions);

        int targetW = 220;
        int targetH = 280;
        // Example: a 3000x4000 capture gives min(3000/220, 4000/280) = min(13, 14) = 13. The
        // decoder rounds this down to a power of two, 8, and decodes 375x500, still at least
        // 220x280 before rotation. A capture smaller than the target gives 0, which decodes at
        // full size.
        bmOptions.inSampleSize = Math.min(bmOptions.outWidth / targetW, bmOptions.outHeight / targetH);
        bmOptions.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bmOptions);
        // Null when the file is missing or is not a decodable image; nothing is stored then.
        if (bitmap == null) {
            Log.e(TAG, "Unable to read photo " + photoPath);
            return;
        }

        Matrix matrix = new Matrix();
        // The rotation comes in degrees from the file's EXIF data; 0 leaves the matrix as
        // identity.
        int rotation = ImageViewModel.getExifRotation(photoPath);
        if (rotation != 0) {
            matrix.postRotate(rotation);
        }

        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // This forces exactly 220x280 whatever the shape, so the 375x500 example (3:4) is resized
        // to 11:14.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap, targetW, targetH, true);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        // The one-argument constructor gives id 0, an empty title and the current time as
        // timestamp.
        vmAttendance().saveNewPhoto(new AttendancePhoto(stream.toByteArray()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed capture stores nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_TAKE_PHOTO) {
            saveCapturedPhoto();
        }
    }
}
