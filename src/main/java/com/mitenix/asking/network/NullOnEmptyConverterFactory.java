package com.mitenix.asking.network;

import h.h0;

import java.io.EOFException;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import k.u;

public class NullOnEmptyConverterFactory extends k.h_2.a {
    @Override
    public k.h_2<h0, ?> d(Type type, Annotation[] annotations, u retrofit) {
        final k.h_2<h0, ?> delegate = retrofit.f(this, type, annotations);
        return new k.h_2<h0, Object>() {
            @Override
            public Object a(h0 body) throws IOException {
                if (body.o() == 0) return null;
                body.M();
                try {
                    return delegate.a(body);
                } catch (EOFException e) {
                    return null;
                }
            }
        };
    }
}
