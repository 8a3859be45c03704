package io.lookback.sdk.upload.rest;

import retrofit.client.Response;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
    /**
     * The response body as text in its declared charset (UTF-8 when none is given); "" when there
     * is no body or it cannot be read.
     */
    public static String getBodyAsString(Response response) {
        TypedInput body = response.getBody();
        if (body == null) {
            return "";
        }
        try {
            InputStream in = body.in();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toString(MimeUtil.parseCharset(body.mimeType(), "UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "";
        }
    }
}
