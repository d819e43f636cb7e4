/*
 * Measures and draws possibly multi-line white sans-serif text, one line per "\n", at a size of
 * 32. The size is either raw pixels or converted through Utilities.convertToPixels. renderBitmap
 * draws into an 8-bit alpha bitmap and scales it up to power-of-two dimensions. It then passes the
 * raw bytes and size to the native jniBuildTextTexture. The width and height helpers measure
 * without the conversion.
 */
package com.fenvovo.nightsky;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TextRenderer
{
    private static Paint getDefaultPaint(boolean ignoreDPI)
    {
        Paint paint = new Paint();

        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setARGB(255, 255, 255, 255);

        // true gives a fixed 32-pixel size; false converts 32 through Utilities.convertToPixels
        // using MainActivity's instance.
        if (ignoreDPI)
        {
        	paint.setTextSize(32);
        }
        else
        {
        	paint.setTextSize(Utilities.convertToPixels(32, MainActivity.getInstance()));
        }

        return paint;
    }

    @SuppressWarnings("unused")
    private static void renderBitmap(String text)
    {
        Paint paint = getDefaultPaint(false);
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        
        Point textSize = computeTextSize(text, false);
        
        // ALPHA_8 stores one byte per pixel, which is why the buffer below holds exactly width ×
        // height bytes.
        Bitmap textBitmap = Bitmap.createBitmap(textSize.x, textSize.y, Bitmap.Config.ALPHA_8);
        Canvas textCanvas = new Canvas(textBitmap);

        String[] lines = text.split("\n");
        // fontMetrics.top is negative, so the first baseline sits just low enough for the tallest
        // glyphs. Each later line moves down by the same bottom − top height that computeTextSize
        // used.
        int top = -fontMetrics.top;

        for (String line : lines)
        {
            textCanvas.drawText(line, 0, top, paint);
            top += (int)Math.ceil(fontMetrics.bottom - fontMetrics.top);
        }

        // The bitmap is stretched rather than padded, so 300×90 becomes 512×128 and the glyphs are
        // scaled to fit.
        Bitmap bitmapRef = Bitmap.createScaledBitmap(textBitmap, (int)nextPOT(textBitmap.getWidth()), (int)nextPOT(textBitmap.getHeight()), true);

        byte[] bitmapData = new byte[bitmapRef.getWidth() * bitmapRef.getHeight()];
        ByteBuffer byteBuffer = ByteBuffer.wrap(bitmapData);
        byteBuffer.order(ByteOrder.nativeOrder());
        bitmapRef.copyPixelsToBuffer(byteBuffer);

        jniBuildTextTexture(text, bitmapData, bitmapRef.getWidth(), bitmapRef.getHeight());
    }

    private static Point computeTextSize(String text, boolean ignoreDPI)
    {
        Paint paint = getDefaultPaint(ignoreDPI);
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();

        int width = 0;
        int height = 0;

        // Width is the widest line, rounded up. Height is the line count times one line height, so
        // "a\nb" is two line heights tall.
        String[] lines = text.split("\n");
        for (String line : lines)
        {
            int lineWidth = (int)Math.ceil(paint.measureText(line, 0, line.length()));
            if (lineWidth > width)
            {
                width = lineWidth;
            }

            height += (int)Math.ceil(fontMetrics.bottom - fontMetrics.top);
        }

        return new Point(width, height);
    }

    private static int getTextWidth(String text)
    {
        return computeTextSize(text, true).x;
    }

    private static int getTextHeight(String text)
    {
        return computeTextSize(text, true).y;
    }

    private static native void jniBuildTextTexture(String text, byte[] rawImageData, int imageWidth, int imageHeight);

    /**
     * Rounds up to a power of two by spreading the highest set bit of n − 1 into all lower bits
     * and adding one. Example: 100 becomes 99, then 127, then 128, while 64 stays 64. The shifts
     * stop at 16, so the result is only exact for inputs up to 2^32.
     */
    private static long nextPOT(long number)
    {
        number--;
        number |= number >> 1;
        number |= number >> 2;
        number |= number >> 4;
        number |= number >> 8;
        number |= number >> 16;
        number++;

        return number;
    }
}
