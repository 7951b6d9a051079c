/*
 * Keeps one image in three linked forms as LiveData: raw bytes, a decoded Bitmap and a Base64
 * string. setByte and setBitmap each take one form and derive the other two from it, and a null
 * input clears all three. getExifRotation is a separate static helper that turns a file's EXIF
 * orientation tag into degrees.
 */
package garsavo.scpinas.viewmodel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Base64;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.ByteArrayOutputStream;

public class ImageViewModel extends ViewModel {
    private MutableLiveData<byte[]> imgByte = new MutableLiveData<>();
    private MutableLiveData<Bitmap> imgBitmap = new MutableLiveData<>();
    private MutableLiveData<String> imgEncoded = new MutableLiveData<>();

    public void init() {
        imgBitmap.setValue(null);
        imgByte.setValue(null);
        imgEncoded.setValue(null);
    }


    public void setByte(byte[] img) {
        imgByte.setValue(img);
        if(img == null) {
            imgBitmap.setValue(null);
            imgEncoded.setValue(null);
            return;
        }
        // decodeByteArray yields null for bytes that are not a decodable image, so the bitmap can
        // be null while the bytes and the Base64 string are set.
        imgBitmap.setValue(BitmapFactory.decodeByteArray(img, 0, img.length));
        imgEncoded.setValue(Base64.encodeToString(img, Base64.DEFAULT));
    }

    /**
     * Returns 0, 90, 180 or 270. A missing tag, an unreadable file, a non-numeric value or any
     * other orientation such as a mirrored one gives 0.
     */
    public static int getExifRotation(String imgPath){
        try{
            ExifInterface exif = new ExifInterface(imgPath);
            String rotationAmount = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if(!TextUtils.isEmpty(rotationAmount)){
                int rotationParam = Integer.parseInt(rotationAmount);
                switch(rotationParam){
                    case ExifInterface.ORIENTATION_NORMAL:
                        return 0;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            } else{
                return 0;
            }
        }
        catch(Exception ex){
            return 0;
        }
    }

    public void setBitmap(Bitmap img) {
        imgBitmap.setValue(img);
        if(img == null) {
            imgByte.setValue(null);
            imgEncoded.setValue(null);
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The bitmap is re-encoded as JPEG at quality 100, so the stored bytes and Base64 string
        // are this JPEG and not the bytes of whatever file produced the bitmap.
        img.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        imgByte.setValue(stream.toByteArray());
        imgEncoded.setValue(Base64.encodeToString(imgByte.getValue(), Base64.DEFAULT));
    }

    public LiveData<byte[]> getByte() { return imgByte; }

    public LiveData<Bitmap> getBitmap() { return imgBitmap; }

    public LiveData<String> getEncoded() { return imgEncoded; }
}
