package com.mitenix.asking.network;

import h.f0;

import java.util.Map;

import k.a0.p;
import k.a0.s;

public interface S3UploadApi {
    @p("{Key}")
    k.d_2<String> putObject(
            @s(encoded = true, value = "Key") String key,
            @k.a0.j_2 Map<String, String> headers,
            @k.a0.a f0 body);
}
