/*
 * Adapts a request to the RemoteCall form. accept casts the client to zzd and its service to zzg,
 * then calls zzc with a zza built from two nulls. The callback is a zzo wrapping the
 * TaskCompletionSource, which zzo completes when its zzb method runs.
 */
package com.google.android.gms.internal.appset;

import com.google.android.gms.appset.zza;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class zzm implements RemoteCall {
    public final zzp zza;

    public zzm(zzp owner) {
        this.zza = owner;
    }

    @Override
    public final void accept(Object clientObject, Object sourceObject) throws RemoteException {
        zzp owner = this.zza;
        BaseGmsClient client = (zzd) clientObject;
        TaskCompletionSource source = (TaskCompletionSource) sourceObject;
        ((zzg) client.getService()).zzc(new zza(null, null), new zzo(owner, source));
    }
}
