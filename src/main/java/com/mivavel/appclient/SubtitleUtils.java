/*
 * Turns subtitle streams into cached UTF-8 files and describes them to the player as Media3
 * subtitle configurations. convertInputStreamToUTF produces the local file Uri, which
 * buildSubtitle can then wrap, taking the MIME type from its extension.
 */
package com.mivavel.appclient;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class SubtitleUtils {

    /**
     * Writes the subtitle to the cache, re-encoded to UTF-8: text that is not valid UTF-8 is read
     * as Windows-1252 (Latin-1). Returns the cached file's Uri, or null when it can't be written.
     */
    public static Uri convertInputStreamToUTF(Context context, Uri uri, InputStream inputStream) {
        try {
            // The whole stream is buffered in memory before decoding, because the charset can only
            // be judged once every byte is in. The caller keeps the input stream, which is not
            // closed here.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) != -1) bytes.write(buffer, 0, len);

            String text;
            try {
                // A fresh decoder reports malformed input as an exception instead of replacing it,
                // and that exception is what triggers the fallback below.
                text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
            } catch (CharacterCodingException e) {
                text = new String(bytes.toByteArray(), Charset.forName("windows-1252"));
            }

            File dir = new File(context.getCacheDir(), "subtitles");
            dir.mkdirs();
            // The cached file is named after the subtitle Uri's last path segment, so a later
            // subtitle with the same name overwrites the earlier one.
            File file = new File(dir, uri.getLastPathSegment());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return Uri.fromFile(file);
        } catch (IOException e) {
            Utils.log("Subtitle conversion failed: " + e);
            return null;
        }
    }

    public static MediaItem.SubtitleConfiguration buildSubtitle(Context context, Uri uri, String name, boolean selected) {
        // The player looks for .srt, then .vtt.
        boolean srt = String.valueOf(uri.getPath()).toLowerCase(Locale.ROOT).endsWith(".srt");
        // Any path not ending in .srt, in any case, is labelled WebVTT; a null path becomes the
        // string "null" and so also falls to WebVTT. The selected subtitle gets the default
        // selection flag, and any other gets no flags.
        return new MediaItem.SubtitleConfiguration.Builder(uri)
                .setMimeType(srt ? MimeTypes.APPLICATION_SUBRIP : MimeTypes.TEXT_VTT)
                .setLabel(name)
                .setSelectionFlags(selected ? C.SELECTION_FLAG_DEFAULT : 0)
                .build();
    }
}
