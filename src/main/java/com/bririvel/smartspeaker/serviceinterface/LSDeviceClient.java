/*
 * Gives asynchronous access to two pages served by the speaker's web server and hands each
 * response body back as one decoded String. The constructor builds a Retrofit 1 RestAdapter once,
 * with StringConverter in place of a JSON converter, and creates a single proxy for
 * DeviceNameService. Callers get that proxy and pass a Callback to each call. The converter reads
 * the whole body stream, decodes it with the charset named in the response MIME type, and returns
 * the text whatever type the callback declares.
 */
package com.bririvel.smartspeaker.serviceinterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.http.GET;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

/** Retrofit client for the speaker's setup web pages; bodies come back as plain text. */
public class LSDeviceClient {
    /**
     * Endpoint used by the no-argument constructor; the other constructor takes any base URL and
     * ignores this one.
     */
    private static final String SAC_DEVICE_URL = "http://192.168.43.1";
    private final DeviceNameService deviceNameService;

    /**
     * Each method returns void and takes a Callback, so Retrofit runs the request off the caller's
     * thread and delivers either the converted body or a RetrofitError to that callback.
     */
    public interface DeviceNameService {
        @GET("/DeviceName.asp")
        void getSacDeviceName(Callback<String> callback);

        /**
         * Although the callback is typed Object, StringConverter ignores the requested type, so
         * success() still receives a String.
         */
        @GET("/ScanResult.asp")
        void getScanResult(Callback<Object> callback);
    }

    public LSDeviceClient() {
        this(SAC_DEVICE_URL);
    }

    public LSDeviceClient(String baseUrl) {
        // Each client owns its adapter and proxy, so the two constructors never share endpoint
        // state.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(baseUrl)
                .setConverter(new StringConverter())
                .build();
        deviceNameService = restAdapter.create(DeviceNameService.class);
    }

    public DeviceNameService getDeviceNameService() {
        return deviceNameService;
    }

    static class StringConverter implements Converter {
        @Override
        public Object fromBody(TypedInput body, Type type) throws ConversionException {
            try {
                InputStream in = body.in();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                // The charset comes from the Content-Type; for "text/html; charset=ISO-8859-1" it
                // decodes as ISO-8859-1, and with no charset parameter it falls back to UTF-8.
                return out.toString(MimeUtil.parseCharset(body.mimeType(), "UTF-8"));
            } catch (IOException e) {
                // Wrapping the read failure lets Retrofit report it to the callback as a
                // conversion error instead of throwing.
                throw new ConversionException(e);
            }
        }

        @Override
        public TypedOutput toBody(Object object) {
            // String.valueOf turns a null object into the text "null" instead of failing.
            return new TypedString(String.valueOf(object));
        }
    }
}
