package com.mitenix.asking.network;

import h.f0;
import h.h0;

import java.util.HashMap;
import java.util.Map;

import k.a0.r;
import k.a0.s;
import k.a0.w;
import k.a0.y;
import k.u;

import com.mitenix.asking.AppUtils2;

public interface ApiService {

    public static u retrofit =  AppUtils2.createApiClient();

    @k.a0.f_2("{task}")
    public k.d_2<HashMap<String, Object>> getTask(@s("task") String task, @k.a0.u HashMap<String, Object> args);

    @k.a0.f_2
    k.d_2<h0> getByUrl(@y String fileUrl);

    @k.a0.o("{task}")
    public k.d_2<HashMap<String, Object>> postTask(@s("task") String task, @k.a0.u HashMap<String, Object> args, @k.a0.a HashMap<String, Object> body);

    @k.a0.f_2("{task}")
    k.d_2<h0> getTaskBody(@s("task") String task, @k.a0.u HashMap<String, Object> args);

    @k.a0.l
    @k.a0.o("{task}")
    public k.d_2<HashMap<String, Object>> postMultipart(@s("task") String task, @r Map<String, f0> args);

    @k.a0.f_2("{task}")
    @w
    k.d_2<h0> getStreamed(@s("task") String task, @k.a0.u HashMap<String, Object> args);

}
