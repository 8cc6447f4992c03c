/*
 * Returns a bitmap preview for an image in a content table. For the external images table it first
 * asks MediaStore for a stored thumbnail. If that fails or returns nothing, it reads the source
 * image's size, picks a power-of-two sample size or uses the caller's options, and decodes a
 * reduced copy. Any failure ends in null rather than an exception.
 */
package jp.co.galdarel.AccountBookCore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

/**
 * 画像のサムネイル取得。MediaStore のサムネイルが得られなければ元画像を縮小して読む。
 */
public class ThumbnailUtil {
    private ThumbnailUtil() {
    }

    /**
     * @param id      base 内の画像の ID
     * @param kind    MediaStore.Images.Thumbnails.MINI_KIND / FULL_SCREEN_KIND / MICRO_KIND
     * @param options 読み込みオプション (null 可)
     * @param base    画像のコンテンツ URI (例: Images.Media.EXTERNAL_CONTENT_URI)
     * @return 取得できなければ null
     */
    public static Bitmap getThumbnailBitmap(ContentResolver cr, long id, int kind,
            BitmapFactory.Options options, Uri base) {
        // The thumbnail lookup is only tried for the external images table; other bases go
        // straight to decoding.
        if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(base)) {
            try {
                Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(cr, id, kind, options);
                if (bm != null) {
                    return bm;
                }
            } catch (Throwable t) {
                // 元画像から作る
            }
        }

        Uri uri = ContentUris.withAppendedId(base, id);
        InputStream in = null;
        try {
            // 画像サイズだけ先に読む
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            in = cr.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            // The bounds pass consumes the stream, so the stream is closed and the image is opened
            // again for the real decode.
            in.close();
            in = null;
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }

            // options 指定時はその縮小率で、なければ種類の大きさに合わせて縮小する
            BitmapFactory.Options opts = options;
            if (opts == null) {
                int target = targetSize(kind);
                int sample = 1;
                // Halves the size while both sides stay at or above the target: a 4000x3000 image
                // with MINI_KIND (384) goes to 2000x1500, then 1000x750, then stops because
                // 500x375 is under 384 in height, giving sample 4 and a 1000x750 bitmap.
                while (bounds.outWidth / (sample * 2) >= target
                        && bounds.outHeight / (sample * 2) >= target) {
                    sample *= 2;
                }
                opts = new BitmapFactory.Options();
                opts.inSampleSize = sample;
            }
            in = cr.openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (Throwable t) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // 無視
                }
            }
        }
    }

    /** 種類ごとの短辺の目安 (px) */
    private static int targetSize(int kind) {
        switch (kind) {
        case MediaStore.Images.Thumbnails.MICRO_KIND:
            return 96;
        case MediaStore.Images.Thumbnails.FULL_SCREEN_KIND:
            return 1024;
        default:
            return 384;
        }
    }
}
