/*
 * Turns an uploaded image data URL into a compact JPEG data URL. prepare checks the header and
 * size, reads the dimensions, and decodes with power-of-two sampling. It then applies the EXIF
 * orientation and draws the image onto a white canvas whose longest side is at most 1400. The
 * result is encoded at quality 82, retried at 50 if still too large. Every bitmap it creates is
 * recycled in finally, even on failure.
 */
package app.telvemex.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

final class ChatImages {
    /** 原生完成解码、纠正 EXIF 方向、采样和 JPEG 压缩。 */
    static JSONObject prepare(JSONObject args) throws Exception {
        // 校验 dataUrl 的格式和大小上限，拒绝超大 Base64 数据。
        String dataUrl = args.getString("dataUrl");
        int comma = dataUrl.indexOf(',');
        // 27,000,000 Base64 characters decode to about 20.25 MB, so this pre-check matches the 20
        // MB limit on the decoded bytes.
        if (comma < 0 || !dataUrl.substring(0, comma).matches("data:image/(png|jpeg|gif|webp);base64") || dataUrl.length() > 27_000_000) throw new IOException("图片格式无效或超过 20 MB");
        byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
        if (bytes.length == 0 || bytes.length > 20_000_000) throw new IOException("图片格式无效或超过 20 MB");
        // 先只读取尺寸，再按边长和像素数上限选择采样倍数。
        BitmapFactory.Options probe = new BitmapFactory.Options(); probe.inJustDecodeBounds = true;
        // Reads only the dimensions, without allocating pixels. Undecodable data leaves them
        // non-positive, and the next line rejects it.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, probe);
        if (probe.outWidth <= 0 || probe.outHeight <= 0) throw new IOException("无法解码图片");
        int sample = 1;
        while (Math.max((long) probe.outWidth, probe.outHeight) / sample > 2800L || ((long) probe.outWidth * probe.outHeight) / ((long) sample * sample) > 8_000_000L) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (source == null) throw new IOException("无法解码图片");
        Bitmap current = source;
        Bitmap resized = null;
        try {
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // Reading EXIF from a stream needs API 24. Older systems or unreadable EXIF fall back
            // to normal orientation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { try { orientation = new ExifInterface(new ByteArrayInputStream(bytes)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); } catch (IOException ignored) { orientation = ExifInterface.ORIENTATION_NORMAL; } }
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
                case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
                case ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90); matrix.postScale(-1, 1); }
                case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
                case ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90); matrix.postScale(-1, 1); }
                case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90);
                default -> {}
            }
            // A new bitmap is created only for a non-identity matrix. Otherwise current stays
            // source, which the finally block relies on.
            if (!matrix.isIdentity()) { current = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true); }

            // The factor is capped at 1, so small images are never enlarged. 3000x1500 gives
            // 1400/3000, about 0.467, so the result is 1400x700. Each side stays at least 1 pixel.
            double scale = Math.min(1, 1400.0 / Math.max(current.getWidth(), current.getHeight()));
            int width = Math.max(1, (int) Math.round(current.getWidth() * scale));
            int height = Math.max(1, (int) Math.round(current.getHeight() * scale));
            resized = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resized);
            // JPEG has no alpha, so transparent areas come out white, not black.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(current, null, new Rect(0, 0, width, height), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            String data = encode(resized, 82);
            // The limit counts the whole data URL string, prefix included.
            if (data.length() > 1_500_000) data = encode(resized, 50);
            if (data.length() > 1_500_000) throw new IOException("压缩后图片仍过大，请缩小图片");
            return new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("name", args.optString("name", "图片.jpg")).put("mime", "image/jpeg").put("dataUrl", data)
                    .put("width", width).put("height", height);
        } finally {
            if (resized != null) resized.recycle();
            // Comparing against source keeps the source bitmap from being recycled twice.
            if (current != source) current.recycle();
            source.recycle();
        }
    }

    /**
     * Compresses to JPEG at the given quality and returns a data URL. NO_WRAP keeps the Base64 on
     * one line.
     */
    private static String encode(Bitmap bitmap, int quality) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)) throw new IOException("无法编码图片");
        return "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }
}
