package com.google.android.gms.internal.appset;

import appsetid.AppSetIdQuery;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.c_2;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class zzm implements RemoteCall {
    public final zzp zza;

    public zzm(zzp owner) {
        this.zza = owner;
    }

    @Override
    public final void accept(Object clientObject, Object sourceObject) {
        zzp owner = this.zza;
        c_2 client = (zzd) clientObject;
        TaskCompletionSource source = (TaskCompletionSource) sourceObject;
        ((zzg) client.getService()).zzc(new AppSetIdQuery(null, null), new zzo(owner, source));
    }
}
