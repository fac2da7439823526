/*
 * Shrinks an image file to a lower-resolution JPEG when the file is larger than a byte limit. It
 * reads the image dimensions first, then decodes with the inherited calculateInSampleSize helper,
 * retrying with smaller targets if decoding runs out of memory.
 */
package cn.valrolor.shopkeeper.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cn.trinea.android.common.util.FileUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ImageUtils extends com.pridevel.util.ImageUtils {

    /**
     * Returns true only when the file exceeded the limit and the bitmap compressed successfully to
     * the output. A file at or under the limit leaves the output untouched and returns false.
     */
    public static boolean compressImageFile(String inputImageFile,long fileSizeLimit,String outputImageFile){
        boolean compressed = false;

        // A zero or negative limit is rejected before any file access.
        if(!(fileSizeLimit>0)) throw  new IllegalArgumentException("fileSizeLimit can not be <=0!");

        final long fileSize = FileUtils.getFileSize(inputImageFile);
        Log.d("ImageUtils", "File Size" + fileSize);
        if(fileSize> fileSizeLimit){
            try{
                FileInputStream fis = new FileInputStream(inputImageFile);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds =true;
                // With inJustDecodeBounds set, only the size fields of options are filled and bm
                // is null, so this pass allocates no pixels.
                Bitmap bm = BitmapFactory.decodeStream(fis,null, options);
                fis.close();

                options.inJustDecodeBounds = false;
                // The bounds pass consumed the first stream, so each decode attempt opens a fresh
                // one.
                fis = new FileInputStream(inputImageFile);
                try{
                    // 内存不足时逐步降低采样尺寸重试
                    options.inSampleSize = calculateInSampleSize(options, 800, 1280);
                    bm = BitmapFactory.decodeStream(fis,null, options);
                }catch(OutOfMemoryError e){
                    try{
                        fis.close();
                        fis = new FileInputStream(inputImageFile);
                        // Each retry asks for smaller targets, first 480x800 and then 240x400.
                        options.inSampleSize = calculateInSampleSize(options, 480, 800);
                        bm = BitmapFactory.decodeStream(fis,null, options);
                    }catch(OutOfMemoryError e1){
                        try{
                            fis.close();
                            fis = new FileInputStream(inputImageFile);
                            options.inSampleSize = calculateInSampleSize(options, 240, 400);
                            bm = BitmapFactory.decodeStream(fis,null, options);
                        }catch(OutOfMemoryError e2){
                        }
                    }
                }

                fis.close();

                if(bm!=null){
                    FileOutputStream fos = new FileOutputStream(outputImageFile);
                    // Writes JPEG at quality 40 in one pass, then recycle releases the bitmap's
                    // pixels once they are written.
                    compressed = bm.compress(Bitmap.CompressFormat.JPEG, 40, fos);
                    fos.flush();
                    fos.close();
                    bm.recycle();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return compressed;
    }
}
