/*
 * Wraps the next response converter so that an empty response body becomes null instead of a parse
 * error. It only works if it is registered before the converter it delegates to.
 */
package com.mitenix.asking.network;

import okhttp3.ResponseBody;

import java.io.EOFException;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Retrofit;

public class NullOnEmptyConverterFactory extends retrofit2.Converter.Factory {
    @Override
    public retrofit2.Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Asks Retrofit for the converter registered after this factory, for example Gson when the
        // factories are added in that order.
        final retrofit2.Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
        return new retrofit2.Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody body) throws IOException {
                // A length of 0 means a known empty body. A length of -1 means the length is
                // unknown, and such a body is passed on to the delegate.
                if (body.contentLength() == 0) return null;
                body.source();
                try {
                    return delegate.convert(body);
                } catch (EOFException e) {
                    // A body of unknown length that turns out to be empty makes the delegate hit
                    // end of stream, and that case is also mapped to null.
                    return null;
                }
            }
        };
    }
}
