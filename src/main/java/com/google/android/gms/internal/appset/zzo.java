package com.google.android.gms.internal.appset;

import appsetid.AppSetIdDetails;
import appsetid.AppSetIdResult;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.u_2;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzo extends zze {
    final TaskCompletionSource zza;

    zzo(zzp owner, TaskCompletionSource taskCompletionSource) {
        this.zza = taskCompletionSource;
    }

    @Override
    public final void zzb(Status status, AppSetIdResult result) {
        // A null result still completes the task with null details, so callers must handle no id
        // alongside the status.
        u_2.b(status, result != null ? new AppSetIdDetails(result.getId(), result.getScope()) : null, this.zza);
    }
}
