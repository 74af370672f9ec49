/*
 * Static helpers that decode an image file and build derived bitmaps: a rounded-corner copy, a
 * centred square crop, a blank image and a ringed circle.
 */
package com.dormevex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dormevex.fileutils.FileEx;

import java.io.InputStream;

public class BitmapUtils {
    public static Bitmap loadBitmap(Context context, FileEx f, BitmapFactory.Options options){
        Bitmap bitmap = null;
        InputStream in;

        // Null options fall back to the same unscaled RGB_565 settings BitmapCache uses.
        if(options == null) {
            options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        try {
            in = f.openInputStream();
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
        }catch(Exception e){
            bitmap = null;
        }
        return bitmap;
    }

    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(0, 0, width, height);

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Integer division happens before the cast: height 100 gives radius 5, while any height
        // below 20 gives 0 and square corners.
        float roundPx = (float)(height / 20);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the rounded mask was drawn; outside it the ARGB
        // output stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    public static Bitmap getSquareBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        Rect rect;

        // Crops the centre square of the shorter side; for example, 300x200 gives the rect from
        // 50,0 to 250,200, a 200x200 square.
        if(width > height){
            rect = new Rect(width/2 - height/2, 0, width/2+height/2, height);
        }else{
            rect = new Rect(0, height/2-width/2, width, height/2+width/2);
        }
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height(), matrix, true);
    }

    public static Bitmap createBlankBitmap(int width, int height){
        //Create a blank image
        return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    }

    public static Bitmap createCircleBitmap(int color, float density){
        // Size scales with density: at density 2 the bitmap is 64 px, the black disc has radius 32
        // and the coloured disc radius 26, leaving a 6 px black rim.
        int size = (int)(32 * density);
        Bitmap circleBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);

        Paint paint = new Paint();
        paint.setStrokeWidth(0);
        paint.setAntiAlias(true);

        Canvas canvasMask = new Canvas(circleBmp);
        paint.setColor(Color.BLACK);
        canvasMask.drawCircle(size/2, size/2, size/2, paint);
        paint.setColor(color);
        canvasMask.drawCircle(size/2, size/2, size/2-(int)(3 * density), paint);

        return circleBmp;
    }
}
